/*
 * Carries a listen on/off flag to observers through onListenChanged. process does nothing, so no
 * service state changes.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

/**
 * 收听/停止接口
 */
class ListenChangedTask extends InterpttService.UiObserverDispatcher.UiObserverBase {
    private final InterpttService.UiObserverDispatcher owner;
    private final boolean listening;

    ListenChangedTask(InterpttService.UiObserverDispatcher dispatcher, boolean listen) {
        dispatcher.super();
        owner = dispatcher;
        listening = listen;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver baseServiceObserver) throws RemoteException {
        // The flag is fixed at construction, so each observer gets the value the task was built
        // with.
        baseServiceObserver.onListenChanged(listening);
    }

    @Override
    public void process() {
        //dummy
    }
}
