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
     * Plays the apply-contact sound on every pending-member change, the same sound an accepted
     * contact apply plays.
     */
    @Override
    public void process() {
        owner.service.playSound(InterpttService.SOUND_APPLY_CONTACT, 0);
    }
}
