/*
 * Asks UI observers to show a message through onShowToast, with no connection check and no work
 * after notifying.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

class ToastEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {
    final InterpttService.UiObserverDispatcher owner;
    final String message;

    ToastEvent(InterpttService.UiObserverDispatcher uiObserverDispatcher, String str) {
        uiObserverDispatcher.super();
        this.owner = uiObserverDispatcher;
        this.message = str;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver baseServiceObserver) throws RemoteException {
        // The message goes to the observer as given; null or empty text is not filtered.
        baseServiceObserver.onShowToast(this.message);
    }

    @Override
    protected void afterNotify() {
    }
}
