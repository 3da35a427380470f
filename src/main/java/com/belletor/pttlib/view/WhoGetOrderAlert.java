/*
 * Notice activity showing the nickname from the NickName extra and closing itself about five
 * seconds later; a wake lock is held from each resume until onDestroy.
 */
package com.belletor.pttlib.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.belletor.pttlib.R;

@Keep
public class WhoGetOrderAlert
extends Activity
{
    private PowerManager.WakeLock mWakeLock;
    /**
     * Seconds left; the runnable decrements it once a second and finishes at 0, so five ticks
     * after onCreate it goes 4, 3, 2, 1, 0.
     */
    int mTimer = 5;
    private TextView mTVNickName;
    private String nickName = null;

    public WhoGetOrderAlert()
    {
    }
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The same window flag value is cleared in onDestroy.
        getWindow().addFlags(4718592);
        nickName = getIntent().getExtras().getString("NickName");
        
        setContentView(R.layout.who_get_order_alert);
        
        mTVNickName = (TextView) findViewById(R.id.tv_who_get_order_nickname);
        mTVNickName.setText(nickName);
        
        final Handler countDownHandler = new Handler();
        // No countdown text is shown; the runnable only counts and closes.
        Runnable action = new Runnable() {
        	public void run() {
        		mTimer--;
        		if (mTimer > 0) {
        			countDownHandler.postDelayed(this, 1000);
        		} else {
        			finish();
        		}
        	}
        };
        // First tick one second after creation.
        countDownHandler.postDelayed(action, 1000);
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
