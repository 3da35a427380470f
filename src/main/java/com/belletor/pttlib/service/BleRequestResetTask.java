package com.belletor.pttlib.service;

class BleRequestResetTask implements Runnable {

    final private BleMonitorThread monitor;

    BleRequestResetTask(BleMonitorThread monitor) {
        this.monitor = monitor;
    }

    /**
     * Clears the stuck request before processBleQueue so the queue can advance.
     */
    @Override
    public void run() {
        monitor.service.currentBleRequest = null;
        monitor.service.processBleQueue();
    }
}
