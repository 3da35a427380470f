/*
 * Dispatcher command that carries a permission-denied report, a target string and an int code. Its
 * execute is empty, so the only effect is passing both values to each observer.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

class PermissionDeniedCommand extends InterpttService.UiObserverDispatcher.UiObserverBase {
    private final String target;
    private final int code;

    final InterpttService.UiObserverDispatcher outer;

    PermissionDeniedCommand(InterpttService.UiObserverDispatcher dispatcher, String target, int code) {
        dispatcher.super();
        outer = dispatcher;
        this.target = target;
        this.code = code;
    }

    @Override
    public void execute() {

    }

    @Override
    protected void notifyObservers(BaseServiceObserver observer) throws RemoteException {
        observer.onPermissionDenied(target, code);
    }
}
