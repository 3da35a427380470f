/*
 * Carries one channel search result and forwards it to observer.onChannelSearched: the id, the
 * name, whether joining needs approval or a password, and the online and member counts. It does
 * not check the connection state and changes no service state, so afterNotify is empty.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

class ChannelSearchedEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {
    final InterpttService.UiObserverDispatcher owner;
    final int channelId;
    final String channelName;
    final boolean needApply;
    final boolean hasPassword;
    final int onlineCount;
    final int memberCount;

    ChannelSearchedEvent(InterpttService.UiObserverDispatcher owner, int channelId, String channelName, boolean needApply, boolean hasPassword, int onlineCount, int memberCount) {
        owner.super();
        this.owner = owner;
        this.channelId = channelId;
        this.channelName = channelName;
        this.needApply = needApply;
        this.hasPassword = hasPassword;
        this.onlineCount = onlineCount;
        this.memberCount = memberCount;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver observer) throws RemoteException {
        // The arguments keep the same order in which the constructor takes them.
        observer.onChannelSearched(this.channelId, this.channelName, this.needApply, this.hasPassword, this.onlineCount, this.memberCount);
    }

    @Override
    public void afterNotify() {
    }
}
