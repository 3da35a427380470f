/*
 * Applies a server update to one channel. execute swaps the new Channel object into the service's
 * channel list. If that is the user's current channel and the user's id is now in its mute list,
 * it releases push-to-talk. notifyObserver passes the same Channel on.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

import com.belletor.pttlib.service.model.Channel;

class ChannelUpdateEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {

  private final InterpttService.UiObserverDispatcher outer;

  private final Channel channel;

  ChannelUpdateEvent(InterpttService.UiObserverDispatcher instance, Channel c) {
    instance.super();
    outer = instance;
    channel = c;
  }

  @Override
  protected void notifyObserver(BaseServiceObserver observer) throws RemoteException {
    observer.onChannelUpdated(channel);
  }

  @Override
  public void execute() {
    for (int i = 0; i < outer.service.channelList.size(); i ++) {
      Channel c = outer.service.channelList.get(i);
      // Only the first entry with the same id is replaced; null entries are skipped, and a channel
      // not already in the list is not added.
      if (c != null && c.id == channel.id) {
        outer.service.channelList.set(i, channel);
        break;
      }
    }

    if (outer.service.getCurrentChannel() != null
        && outer.service.getCurrentChannel().id == channel.id) {
      // mutes holds ids as strings, so user 42 is matched by "42".
      if (channel.mutes != null && channel.mutes.contains(String.valueOf(outer.service.getCurrentUser().iId))) {
        outer.service.appendDebugLog("userPressUp","11");
        outer.service.userPressUp();
      }
    }
  }
}
