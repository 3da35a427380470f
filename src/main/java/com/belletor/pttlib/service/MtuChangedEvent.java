/*
 * UI dispatcher event whose execute passes the stored MTU to service.setBleMtu; notifyObserver is
 * empty, so no observer is told of the change.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

class MtuChangedEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {

  private final InterpttService.UiObserverDispatcher outer;

  private final int mtu;

  MtuChangedEvent(InterpttService.UiObserverDispatcher instance, int mtu) {
    instance.super();
    outer = instance;
    this.mtu = mtu;
  }

  @Override
  protected void notifyObserver(BaseServiceObserver observer) throws RemoteException {
  }

  @Override
  public void execute() {
    outer.service.setBleMtu(mtu);
  }
}
