/*
 * Binder callback for AlarmAlert: on connect it stores the service in the alert, builds the
 * invitation text from the pending channel's creator nickname, and attaches the accept and deny
 * listeners, so the buttons do nothing before binding completes.
 */
package com.belletor.pttlib.view;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ImageView;
import android.widget.TextView;

import com.belletor.pttlib.R;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.model.Channel;

class AlarmServiceConnection implements ServiceConnection{
    final AlarmAlert alert;

    AlarmServiceConnection(AlarmAlert alert){
        this.alert = alert;
    }

    public void onServiceConnected(ComponentName name, IBinder binder){
        InterpttService.LocalBinder localBinder = (InterpttService.LocalBinder)binder;
        alert.mService = localBinder.getService();
        // With no pending channel the nickname stays empty and the message is just the
        // inviting_you string.
        Channel pendingChannel = alert.mService.getTmpPendingChan();
        String creatorNick = "";
        if(pendingChannel != null) {
            creatorNick = pendingChannel.creatorNick;
        }

        alert.mTVMessage = (TextView) alert.findViewById(R.id.tv_alert_message);
        alert.mTVMessage.setText(creatorNick + alert.getString(R.string.inviting_you));
        alert.mIVAccept = (ImageView) alert.findViewById(R.id.iv_accept_call);
        alert.mIVAccept.setOnClickListener(new AcceptInvitationListener(this));
        alert.mIVDeny = (ImageView) alert.findViewById(R.id.iv_deny_call);
        alert.mIVDeny.setOnClickListener(new DenyInvitationListener(this));
    }

    /**
     * Clearing mServiceConnection here makes AlarmAlert.onDestroy skip unbindService.
     */
    public void onServiceDisconnected(ComponentName name){
        alert.mService = null;
        alert.mServiceConnection = null;
    }
}
