/*
 * Restarts BLE scanning when run, but only if no handmic has connected in the meantime.
 */
package com.belletor.pttlib.service;

class RetryScanTask implements Runnable {
    private final InterpttService service;

    RetryScanTask(InterpttService instance){
        service=instance;
    }

    public void run() {
        if(service.connectedHandmic ==null) {
            service.scanLeDevice(true);
        }
    }
}
