/*
 * Order alert activity with its own push-to-talk button. onCreate builds the views, attaches the
 * accept, reject and PTT touch listeners, binds to an already running InterpttService through
 * PhoneAlertServiceConnection, and registers one receiver for both the close and the
 * start-apply-order broadcasts. refreshMicState redraws the PTT button from the service's
 * connection state and the given mic state. State is shared with the listener and task classes
 * through package-private fields, and onDestroy releases the receiver, observer, binding and wake
 * lock that the other methods set up.
 */
package com.belletor.pttlib.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.belletor.pttlib.R;
import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.model.Channel;

@Keep
public class PhoneAlert
    extends Activity
{

    /**
     * Starts false and is reset to false in every onCreate.
     */
    boolean isCanApplyOrder = false;
    static final int SDK_PERMISSION_REQUEST = 127;
    String phoneCaller = null;
    int mTimer = 5;
    Handler handler;
    Runnable runnable;
    private PowerManager.WakeLock mWakeLock;
    private TextView mTVNumber;
    TextView mTVTimer, mTVNowTalk;
    private ImageView mIVDeny;
    LinearLayout mLLstartOrder;
    ImageView mIVAccept;

    private ImageView mIVPtt;
    private ImageView mIVPttCirc;
    InterpttService mService;

    /**
     * Created once per activity so onDestroy can unregister this same instance.
     */
    BaseServiceObserver serviceObserver = new PhoneAlertMicObserver(this);

    ServiceConnection mServiceConnection = null;
    private BroadcastReceiver closeReceiver = new OrderBroadcastReceiver(this);


    /**
     * The PTT images show a live state only when the service is bound, fully connected and in a
     * channel whose id is not 0; otherwise the up and not-ready images are drawn whatever state is
     * passed. For example, MIC_TALKING while the current channel has id 0 still draws the
     * not-ready circle.
     */
    final void refreshMicState(InterpttService.MicState state) {
        boolean connected = false;


        if (mService != null && mService.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
            Channel chan = mService.getCurrentChannel();
            if (chan != null && chan.id != 0) {
                connected = true;
            }
        }


        // 先检查按钮是否能激活
        if (!connected) {
            mIVPtt.setImageResource(R.drawable.ic_ptt_up_pttlib);
            mIVPttCirc.setImageResource(R.drawable.ic_ptt_circle_noready_pttlib);
            return;
        }

        // States without a case leave the images as they were.
        switch (state) {
            case MIC_READY:
                mIVPtt.setImageResource(R.drawable.ic_ptt_up_pttlib);
                mIVPttCirc.setImageResource(R.drawable.ic_ptt_circle_ready_pttlib);
                break;
            case MIC_APPLYING:
                mIVPtt.setImageResource(R.drawable.ic_ptt_down_pttlib);
                mIVPttCirc.setImageResource(R.drawable.ic_ptt_circle_applying_pttlib);
                break;
            case MIC_OPENING_SCO:
                mIVPtt.setImageResource(R.drawable.ic_ptt_down_pttlib);
                mIVPttCirc.setImageResource(R.drawable.ic_ptt_circle_opening_sco_pttlib);
                break;
            case MIC_TALKING:
                mIVPtt.setImageResource(R.drawable.ic_ptt_down_pttlib);
                mIVPttCirc.setImageResource(R.drawable.ic_ptt_circle_talking_pttlib);
                break;
            default:
                break;
        }

    }

    public PhoneAlert() {
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(4718592);
        phoneCaller = getIntent().getExtras().getString("phone_number");

        setContentView(R.layout.phone_alert);

        mTVNowTalk = (TextView) findViewById(R.id.tv_now_talking);

        mIVPtt = (ImageView) findViewById(R.id.iv_ptt_phone);
        mIVPttCirc = (ImageView) findViewById(R.id.iv_ptt_circle_phone);

        mIVAccept = (ImageView) findViewById(R.id.iv_accept_order);
        mIVAccept.setImageDrawable(getResources().getDrawable(R.drawable.deny_call_pttlib));

        mTVNumber = (TextView) findViewById(R.id.tv_phonenumber);
        mTVTimer = (TextView) findViewById(R.id.tv_delaytimer);

        mLLstartOrder = (LinearLayout) findViewById(R.id.ll_start_accept_order);
        // The timer label starts hidden, with its text set ahead of time below.
        mTVTimer.setVisibility(View.GONE);
        mTVNumber.setText("新订单");

        mIVAccept.setOnClickListener(new AcceptClickListener(this));
        mIVDeny = (ImageView) findViewById(R.id.iv_deny_order);
        mIVDeny.setOnClickListener(new RejectClickListener(this));
        mTVTimer.setText("禁止抢单");

        // The countdown task and its handler are created but not posted here, so no countdown runs
        // until something posts runnable on handler.
        handler = new Handler();
        runnable = new OrderCountdownTask(this);
        isCanApplyOrder = false;
        
        FrameLayout flPhonePtt = (FrameLayout)findViewById(R.id.fl_ptt_phone);
        // PTT input is read from touches on the fl_ptt_phone frame.
        flPhonePtt.setOnTouchListener(new PttTouchListener(this));

        Intent serviceIntent = new Intent(this, com.belletor.pttlib.service.InterpttService.class);
        initServiceConnection();
        // With flags 0 this binds only to an already running service; the result decides whether
        // onDestroy unbinds.
        mServiceBind = bindService(serviceIntent, mServiceConnection, 0);

        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.belletor.pttlib.broadcast_close_phonealert");
        intentFilter.addAction("com.belletor.pttlib.broadcast_start_apply_order");
        // From API 33 the receiver is not exported, so only broadcasts from this app reach it.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            registerReceiver(closeReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, intentFilter);
        }
    }

    protected void onDestroy()
    {
    	getWindow().clearFlags(4718592);

        if(null != closeReceiver) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }

        if (mService != null)
        {
            // The observer is removed while the service reference is still held, before that
            // reference is dropped.
            mService.unregisterObserver(serviceObserver);
            mService = null;
        }
        if (mServiceConnection != null)
        {
            if (mServiceBind)
                unbindService(mServiceConnection);
            mServiceConnection = null;
        }
        mWakeLock.release();
        super.onDestroy();
    }
    
    protected void onResume()
    {
    	super.onResume();
        // A lock taken at an earlier resume is released first, so onDestroy frees the only one held.
        if (mWakeLock != null)
            mWakeLock.release();
        // A new wake lock is taken on each resume and released by the next resume or by onDestroy.
        mWakeLock = ((PowerManager)getSystemService("power")).newWakeLock(268435462, "SimpleTimer");
        mWakeLock.acquire();
    }
	
    private boolean mServiceBind = false;
    
    private void initServiceConnection()
    {
        this.mServiceConnection = new PhoneAlertServiceConnection(this);
    }
    
}
