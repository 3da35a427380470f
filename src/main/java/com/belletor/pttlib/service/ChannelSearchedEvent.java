package com.belletor.pttlib.service;

import android.os.RemoteException;

/**
 * Forwards one channel search result to observers unchanged. It keeps no state and changes nothing
 * in the service.
 */
class ChannelSearchedEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {
    final InterpttService.UiObserverDispatcher owner;
    final int channelId;
    final String channelName;
    final boolean firstFlag;
    final boolean secondFlag;
    final int firstValue;
    final int secondValue;

    ChannelSearchedEvent(InterpttService.UiObserverDispatcher owner, int i, String str, boolean z, boolean z2, int i2, int i3) {
        owner.super();
        this.owner = owner;
        this.channelId = i;
        this.channelName = str;
        this.firstFlag = z;
        this.secondFlag = z2;
        this.firstValue = i2;
        this.secondValue = i3;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver observer) throws RemoteException {
        // The arguments go out in the same order the constructor received them.
        observer.onChannelSearched(this.channelId, this.channelName, this.firstFlag, this.secondFlag, this.firstValue, this.secondValue);
    }

    @Override
    public void afterNotify() {
    }
}
