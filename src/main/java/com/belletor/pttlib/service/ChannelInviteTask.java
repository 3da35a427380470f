/*
 * Handles a channel invitation. If the current user created the channel, the service enters it at
 * once. Otherwise the channel becomes the service's pendingChannel, the invite sound plays, a
 * reconnect timer may start, and InvitationTimeoutTask is scheduled to decline after 30 s unless
 * the pending channel was cleared first. It also brings up the AlarmAlert activity. notifyObserver
 * is empty, so observers hear nothing from this task.
 */
package com.belletor.pttlib.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.view.AlarmAlert;

/**
 * 频道邀请任务
 */
class ChannelInviteTask extends InterpttService.UiObserverDispatcher.UiObserverBase {
    /**
     * Kept package-visible so InvitationTimeoutTask can reach the service through it.
     */
    final InterpttService.UiObserverDispatcher owner;
    final Channel channel;

    ChannelInviteTask(InterpttService.UiObserverDispatcher dispatcher, Channel channel) {
        dispatcher.super();
        owner = dispatcher;
        this.channel = channel;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver baseServiceObserver) throws RemoteException {
        //dummy
    }

    @Override
    public void process() {
        // getCurrentUser() must be non-null here, because its iId is read directly.
        if (channel.creatorId == owner.service.getCurrentUser().iId) {
            owner.service.enterChannel(channel.id);
        } else {
            // InvitationTimeoutTask checks this field; if something clears it within 30 s, the
            // timeout does nothing.
            owner.service.pendingChannel = channel;
            owner.service.playSound(InterpttService.SOUND_NOTIF_INVITE, -1);
            // The reconnect timer starts only when the voiceOn field is set but getVoiceOn()
            // reports off.
            if (owner.service.voiceOn && !owner.service.getVoiceOn()) {
                owner.service.startReconnectTimer();
            }

            //30秒后自动收回邀请
            Handler handler = new Handler(Looper.getMainLooper());
            InvitationTimeoutTask runnable = new InvitationTimeoutTask(this);
            handler.postDelayed(runnable, 30000);

            Intent intent = new Intent();
            intent.setClass(owner.service, AlarmAlert.class);
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
            PendingIntent pi = PendingIntent.getActivity(owner.service.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            try {
                pi.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
            // FLAG_ACTIVITY_NEW_TASK is added before the direct startActivity, because that call
            // is made from the application context, not from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            owner.service.getApplicationContext().startActivity(intent);
        }
    }
}
