/*
 * Tells observers through onPendingContactChanged that the pending contact list changed. It
 * carries no data and changes no service state.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

/**
 * 联系人修改待处理列表更新任务
 */
class PendingContactNotifyTask extends InterpttService.UiObserverDispatcher.UiObserverBase {
    private final InterpttService.UiObserverDispatcher owner;

    PendingContactNotifyTask(InterpttService.UiObserverDispatcher dispatcher) {
        dispatcher.super();
        owner = dispatcher;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver baseServiceObserver) throws RemoteException {
        baseServiceObserver.onPendingContactChanged();
    }

    @Override
    public void process() {
        //dummy
    }
}
