/*
 * Runnable that reports the service's SCO state to uiDispatcher. It reads scoState when it runs,
 * so a newer broadcast within the delay wins.
 */
package com.belletor.pttlib.service;

class ScoStopTask implements Runnable {

    final private ScoStateReceiver receiver;

    ScoStopTask(ScoStateReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        if (receiver.service.uiDispatcher != null) {
            receiver.service.uiDispatcher.onScoState(receiver.service.scoState);
        }
    }
}
