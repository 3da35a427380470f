package com.belletor.pttlib.service;

/**
 * Sets the service's connection step and signals a change only when the value differs.
 */
class ChannelIndexCommand extends InterpttService.ServiceCallbacks.ServiceObserverBase {
    private final int channelIndex;

    final InterpttService.ServiceCallbacks outer;

    ChannelIndexCommand(InterpttService.ServiceCallbacks callbacks, int channelIndex) {
        callbacks.super();
        outer = callbacks;
        this.channelIndex = channelIndex;
    }

    @Override
    public void execute() {
        // A repeated value returns early, so onConnectionChanged never fires twice for the same
        // step.
        if (outer.service.connStep == channelIndex)
            return;
        outer.service.connStep = channelIndex;
        outer.service.onConnectionChanged();
    }

    @Override
    protected void notifyObservers(BaseServiceObserver observer) {

    }
}
