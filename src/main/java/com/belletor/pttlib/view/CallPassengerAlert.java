/*
 * Activity prompting a call to a passenger: shows the number from the phone_number extra, offers
 * call and cancel buttons, and closes itself after a ten-second countdown run by CallTimerTask. A
 * wake lock is taken on each resume and released in onDestroy.
 */
package com.belletor.pttlib.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.belletor.pttlib.R;

@Keep
public class CallPassengerAlert
extends Activity
{
    private TextView mTVPhone;
    private ImageView mIVCancel, mIVAccept;
    private PowerManager.WakeLock mWakeLock;
    TextView mTVTimer;
    /**
     * Seconds left; CallTimerTask decrements it once per second and finishes the activity when it
     * reaches 0, which is ten ticks after onCreate.
     */
    int mTimer = 10;
    
    public CallPassengerAlert()
    {
    }
    
    /**
     * Package-private so CallNowListener can read it to build the tel: URI.
     */
    String phoneCaller = null;
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(4718592);
        phoneCaller = getIntent().getExtras().getString("phone_number");
        
        setContentView(R.layout.call_passenger_alert);
        
        mTVPhone = (TextView) findViewById(R.id.tv_passenger_phone);
        mTVPhone.setText(phoneCaller);
        
        mIVAccept = (ImageView) findViewById(R.id.iv_call_now);
        
        mTVTimer = (TextView) findViewById(R.id.tv_delaytimer);
        
        final Handler countDownHandler = new Handler();
        // The first tick comes one second in, so the timer label keeps the layout's own text until
        // then and reads 9s after that tick.
        countDownHandler.postDelayed(new CallTimerTask(this, countDownHandler), 1000L);
        
        mIVAccept.setOnClickListener(new CallNowListener(this));
        
        mIVCancel = (ImageView) findViewById(R.id.iv_cancel_call);
        mIVCancel.setOnClickListener(new CancelCallListener(this));
    }
    
    protected void onDestroy()
    {
    	getWindow().clearFlags(4718592);
        mWakeLock.release();
        super.onDestroy();
    }
    
    protected void onResume()
    {
    	super.onResume();
        // A lock taken at an earlier resume is released first, so onDestroy frees the only one held.
        if (mWakeLock != null)
            mWakeLock.release();
        mWakeLock = ((PowerManager)getSystemService("power")).newWakeLock(268435462, "SimpleTimer");
        mWakeLock.acquire();
    }
}
