/*
 * Stops BLE scanning unconditionally, whether or not a handmic has connected.
 */
package com.belletor.pttlib.service;

class StopScanTask implements Runnable {
    private final InterpttService service;

    StopScanTask(InterpttService instance){
        service=instance;
    }

    public void run() {
        service.scanLeDevice(false);
    }
}
