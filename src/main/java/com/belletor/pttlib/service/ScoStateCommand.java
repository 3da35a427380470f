/*
 * Dispatcher command that only forwards an int SCO state to each observer. Its execute is empty,
 * so the service itself keeps no copy of the state.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

class ScoStateCommand extends InterpttService.UiObserverDispatcher.UiObserverBase {
    private final int state;

    final InterpttService.UiObserverDispatcher outer;

    ScoStateCommand(InterpttService.UiObserverDispatcher dispatcher, int state) {
        dispatcher.super();
        outer = dispatcher;
        this.state = state;
    }

    @Override
    public void execute() {

    }

    @Override
    protected void notifyObservers(BaseServiceObserver observer) throws RemoteException {
        observer.onScoStateChanged(state);
    }

}
