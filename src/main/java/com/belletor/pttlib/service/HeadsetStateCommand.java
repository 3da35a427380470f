/*
 * Dispatcher command for a headset state change. execute stores the new state in the service's
 * headsetState field, and notifyObservers sends the same state to each observer.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

class HeadsetStateCommand extends InterpttService.UiObserverDispatcher.UiObserverBase {
    private final InterpttService.HeadsetState state;
    final InterpttService.UiObserverDispatcher outer;

    HeadsetStateCommand(InterpttService.UiObserverDispatcher dispatcher, InterpttService.HeadsetState state) {
        // Qualified superclass call, needed because the base class is an inner class of the
        // dispatcher.
        dispatcher.super();
        outer = dispatcher;
        this.state = state;
    }

    @Override
    public void execute() {
        outer.service.headsetState = state;
    }

    @Override
    protected void notifyObservers(BaseServiceObserver observer) throws RemoteException {
        observer.onHeadsetStateChanged(state);
    }

}
