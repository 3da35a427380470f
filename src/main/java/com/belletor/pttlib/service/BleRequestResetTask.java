/*
 * Releases the BLE queue after a timeout. It clears the service's current request and in-progress
 * flag first, so the following processBleQueue call sees the queue as free and can start the next
 * request.
 */
package com.belletor.pttlib.service;

class BleRequestResetTask implements Runnable {

    final private BleMonitorThread monitor;

    BleRequestResetTask(BleMonitorThread monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        monitor.service.currentRequest = null;
        monitor.service.requestInProgress = false;
        monitor.service.processBleQueue();
    }
}
