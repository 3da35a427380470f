/*
 * Tells observers that the contact list changed. process does nothing. notifyObserver reads the
 * service connection state on each call and stays silent unless it is CONNECTED.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

/**
 * 联系人变更任务
 */
class ContactChangedNotifyTask extends InterpttService.UiObserverDispatcher.UiObserverBase {
    private final InterpttService.UiObserverDispatcher owner;

    ContactChangedNotifyTask(InterpttService.UiObserverDispatcher dispatcher) {
        dispatcher.super();
        owner = dispatcher;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver baseServiceObserver) throws RemoteException {
        // Because the state is read per observer, a disconnect partway through notification
        // silences the remaining observers.
        if (owner.service.connState == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
            baseServiceObserver.onContactChanged();
        }
    }

    @Override
    public void process() {
        //dummy
    }
}
