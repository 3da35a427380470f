package com.belletor.pttlib.service;

import android.os.RemoteException;

class ServiceIdEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {

  private final InterpttService.UiObserverDispatcher outer;

  private final int id;

  ServiceIdEvent(InterpttService.UiObserverDispatcher instance, int id) {
    instance.super();
    outer = instance;
    this.id = id;
  }

  @Override
  protected void notifyObserver(BaseServiceObserver observer) throws RemoteException {
  }

  @Override
  public void execute() {
    outer.service.setDbMode(id);
  }
}
