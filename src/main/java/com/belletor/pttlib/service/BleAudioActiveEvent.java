/*
 * UI dispatcher event whose execute passes the stored flag to service.setBleAudioActive; its
 * notifyObserver is empty, so observers hear nothing from this event.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

class BleAudioActiveEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {

  private final InterpttService.UiObserverDispatcher outer;

  private final boolean enabled;

  BleAudioActiveEvent(InterpttService.UiObserverDispatcher instance, boolean e) {
    instance.super();
    outer = instance;
    this.enabled = e;
  }

  @Override
  protected void notifyObserver(BaseServiceObserver observer) throws RemoteException {
  }

  @Override
  public void execute() {
    outer.service.setBleAudioActive(enabled);
  }
}
