/*
 * Reacts to the user moving to another channel. It resets the mic state and broadcasts the new
 * group name, or the idle label for channel 0. It ends a listen-only subscription to the channel
 * just joined, then refreshes the notification, talk state and BLE audio.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

import com.belletor.pttlib.R;
import com.belletor.pttlib.service.model.Channel;

class CurrentChannelChangedEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {

  private final InterpttService.UiObserverDispatcher outer;

  CurrentChannelChangedEvent(InterpttService.UiObserverDispatcher instance) {
    instance.super();
    outer = instance;
  }

  @Override
  protected void notifyObserver(BaseServiceObserver observer) throws RemoteException {
    observer.onCurrentChannelChanged();
  }

  @Override
  public void execute() {
    // Set first so the channel-0 check below can override it with MIC_NOREADY; with no current
    // channel the mic stays ready.
    outer.service.setMicState(InterpttService.MicState.MIC_READY);
    Channel c = outer.service.getCurrentChannel();
    if (c != null) {
      Channel channel = outer.service.getCurrentChannel();
      if (channel != null && channel.id != 0) {
        outer.service.sendAppBroadcast("com.mdptt.launcher_changegroup",
            "groupname", channel.name,
            null, null, "changeType", 1);
      } else {
        outer.service.sendAppBroadcast("com.mdptt.launcher_changegroup",
            "groupname", outer.service.getString(R.string.idle),
            null, null, "changeType", 0);
      }
      // Listening on the joined channel is ended once the user is a member of it, and listenChanId
      // is reset to -1.
      if (outer.service.listenAfterJoin && c.id == outer.service.listenChanId) {
        outer.service.leaveListenChannel(c.id);
        outer.service.listenChanId = -1;
      }
      if (c.id == 0) {
        outer.service.setMicState(InterpttService.MicState.MIC_NOREADY);
      }
    }

    outer.service.updateNotification();
    outer.service.resetTalkState();

    outer.service.getCurrentUser();

    outer.service.refreshBleAudio(false);
  }
}
