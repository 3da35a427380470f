/*
 * Forwards a typed text message from the server to observers. execute acts only on type 20, where
 * it cancels busyRunnable if it is still pending on busyHandler; with no handler there is nothing
 * to cancel.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

class GeneralMessageEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {

  private final InterpttService.UiObserverDispatcher outer;

  private final int messageType;
  private final String message;


  GeneralMessageEvent(InterpttService.UiObserverDispatcher instance, int msgType, String msg) {
    instance.super();
    outer = instance;
    messageType = msgType;
    message = msg;
  }

  @Override
  protected void notifyObserver(BaseServiceObserver observer) throws RemoteException {
    observer.onGeneralMessageGot(messageType, message);
  }

  @Override
  public void execute() {
    if (messageType == 20) {
      if (outer.service.busyHandler != null) {
        outer.service.busyHandler.removeCallbacks(outer.service.busyRunnable);
      }
    }
  }
}
