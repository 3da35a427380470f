/*
 * Begins BLE scanning for the handmic; if one is already connected when it runs, it does nothing.
 */
package com.belletor.pttlib.service;

class StartScanTask implements Runnable {
    private final InterpttService service;

    StartScanTask(InterpttService instance){
        service=instance;
    }

    public void run() {
        if(service.connectedHandmic ==null) {
            service.scanLeDevice(true);
        }
    }
}
