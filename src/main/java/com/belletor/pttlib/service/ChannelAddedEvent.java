/*
 * Reports a newly added channel to a UI observer, then records it in the service's channelList.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

import com.belletor.pttlib.service.model.Channel;

class ChannelAddedEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {
    final InterpttService.UiObserverDispatcher owner;
    final Channel channel;

    ChannelAddedEvent(InterpttService.UiObserverDispatcher uiObserverDispatcher, Channel channel) {
        uiObserverDispatcher.super();
        this.owner = uiObserverDispatcher;
        this.channel = channel;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver baseServiceObserver) throws RemoteException {
        // Observers hear of the channel only when fully connected, not while connecting or
        // synchronizing.
        if (this.owner.service.connState == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
            baseServiceObserver.onChannelAdded(this.channel);
        }
    }

    @Override
    public void afterNotify() {
        // The channel joins channelList whatever the connection state was during notification.
        this.owner.service.channelList.add(this.channel);
    }
}
