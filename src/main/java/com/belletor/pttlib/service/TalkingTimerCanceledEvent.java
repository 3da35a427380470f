/*
 * Tells UI observers that the talking timer was canceled; it carries no data, runs no state check
 * and changes nothing afterward.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

class TalkingTimerCanceledEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {
    final InterpttService.UiObserverDispatcher owner;

    TalkingTimerCanceledEvent(InterpttService.UiObserverDispatcher owner) {
        owner.super();
        this.owner = owner;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver observer) throws RemoteException {
        observer.onTalkingTimerCanceled();
    }

    @Override
    public void afterNotify() {
    }
}
