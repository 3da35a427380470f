/*
 * Invitation alert activity. It binds to an already running InterpttService, and
 * AlarmServiceConnection fills in the message and wires the accept and deny buttons once binding
 * completes. A receiver for the close broadcast lets other code dismiss it, and a wake lock is
 * held from each resume until destruction. onDestroy undoes what onCreate and onResume set up.
 */
package com.belletor.pttlib.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.belletor.pttlib.R;
import com.belletor.pttlib.service.InterpttService;

@Keep
public class AlarmAlert
extends Activity
{
    public AlarmAlert()
    {
    }
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The same window flag value is cleared again in onDestroy.
        getWindow().addFlags(4718592);
        setContentView(R.layout.tmp_channel_alert);
        Intent serviceIntent = new Intent(this, com.belletor.pttlib.service.InterpttService.class);
        // The connection must exist before bindService, which is handed mServiceConnection.
        initServiceConnection();
        // With flags 0 this bind does not create the service, so it connects only to one already
        // running; the result is kept so onDestroy unbinds only after a successful bind.
        mServiceBind = bindService(serviceIntent, mServiceConnection, 0);
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.belletor.pttlib.broadcast_close_alarmalert");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // cannot reach it.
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
        mWakeLock = ((PowerManager)getSystemService("power")).newWakeLock(268435462, "SimpleTimer");
        mWakeLock.acquire();
    }
    
    
    ImageView mIVAccept;
    ImageView mIVDeny;
    
    /**
     * Set by AlarmServiceConnection on connect and cleared on disconnect or destroy; the accept
     * and deny listeners call through it.
     */
    InterpttService mService;
    ServiceConnection mServiceConnection = null;
    private BroadcastReceiver closeReceiver = new CloseAlarmReceiver(this);
    private PowerManager.WakeLock mWakeLock;
    private boolean mServiceBind = false;
    TextView mTVMessage;
    
    private void initServiceConnection()
    {
        this.mServiceConnection = new AlarmServiceConnection(this);
    }
    
}
