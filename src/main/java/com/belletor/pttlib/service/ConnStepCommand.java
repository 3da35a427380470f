/*
 * Command run through the service callbacks; notifyObservers is empty, so the only outward effect
 * is the service's own onConnectionChanged.
 */
package com.belletor.pttlib.service;

/**
 * Sets the service's connection step and signals a change only when the value differs.
 */
class ConnStepCommand extends InterpttService.ServiceCallbacks.ServiceObserverBase {
    private final int step;

    final InterpttService.ServiceCallbacks outer;

    ConnStepCommand(InterpttService.ServiceCallbacks callbacks, int step) {
        callbacks.super();
        outer = callbacks;
        this.step = step;
    }

    @Override
    public void execute() {
        // A repeated value returns early, so onConnectionChanged never fires twice for the same
        // step.
        if (outer.service.connStep == step)
            return;
        // Stored before onConnectionChanged runs, so the callback already reads the new step.
        outer.service.connStep = step;
        outer.service.onConnectionChanged();
    }

    @Override
    protected void notifyObservers(BaseServiceObserver observer) {

    }
}
