/*
 * Dispatcher command for starting or stopping a BLE scan. execute records the flag in the
 * service's bleScanning field, and notifyObservers passes it to onLeDeviceScanStarted.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

class LeScanStateCommand extends InterpttService.UiObserverDispatcher.UiObserverBase {
    private final boolean enabled;
    final InterpttService.UiObserverDispatcher outer;

    LeScanStateCommand(InterpttService.UiObserverDispatcher dispatcher, boolean enabled) {
        dispatcher.super();
        outer = dispatcher;
        this.enabled = enabled;
    }

    @Override
    protected void notifyObservers(BaseServiceObserver observer) throws RemoteException {
        observer.onLeDeviceScanStarted(enabled);
    }

    @Override
    public void execute() {
       outer.service.bleScanning  = enabled;
    }
}
