package com.belletor.pttlib.service;

import android.os.RemoteException;

/**
 * 频道待处理成员变更任务
 */
class PendingMemberTask extends InterpttService.UiObserverDispatcher.UiObserverBase {
    private final InterpttService.UiObserverDispatcher owner;

    PendingMemberTask(InterpttService.UiObserverDispatcher dispatcher) {
        dispatcher.super();
        owner = dispatcher;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver baseServiceObserver) throws RemoteException {
        baseServiceObserver.onPendingMemberChanged();
    }

    /**
     * Dispatches step 13 on every pending-member change, the same step an accepted contact apply
     * uses.
     */
    @Override
    public void process() {
        owner.service.playSound(13, 0);
    }
}
