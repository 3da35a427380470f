/*
 * Dispatcher command that only notifies observers of a mic state change. Its execute is empty, so
 * the service keeps no record of this state here.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

class MicStateCommand extends InterpttService.UiObserverDispatcher.UiObserverBase {
    private final InterpttService.MicState state;

    final InterpttService.UiObserverDispatcher outer;

    MicStateCommand(InterpttService.UiObserverDispatcher dispatcher, InterpttService.MicState state) {
        dispatcher.super();
        outer = dispatcher;
        this.state = state;
    }

    @Override
    public void execute() {

    }

    @Override
    protected void notifyObservers(BaseServiceObserver observer) throws RemoteException {
        observer.onMicStateChanged(state);
    }

}
