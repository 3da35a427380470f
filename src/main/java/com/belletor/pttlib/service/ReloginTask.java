/*
 * Runnable whose run method calls the service's relogin method through the dispatcher's service
 * reference.
 */
package com.belletor.pttlib.service;

class ReloginTask implements Runnable {
    final InterpttService.UiObserverDispatcher outer;

    ReloginTask(InterpttService.UiObserverDispatcher dispatcher) {
        outer = dispatcher;
    }

    @Override
    public void run() {
        outer.service.relogin();
    }
}
