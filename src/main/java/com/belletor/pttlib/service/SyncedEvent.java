/*
 * Marks the service connected or not after a sync and lets it react through onConnectionChanged;
 * observers learn only that a sync happened, not the flag's value.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

class SyncedEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {

  private final InterpttService.UiObserverDispatcher outer;

  private final boolean synced;

  SyncedEvent(InterpttService.UiObserverDispatcher instance, boolean sync) {
    instance.super();
    outer = instance;
    synced = sync;
  }

  @Override
  protected void notifyObserver(BaseServiceObserver observer) throws RemoteException {
    observer.onSynced();
  }

  @Override
  public void execute() {
    outer.service.connected = synced;
    outer.service.onConnectionChanged();
  }
}
