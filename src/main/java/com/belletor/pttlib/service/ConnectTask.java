/*
 * Starts a BLE connection to the handmic's address when run, without checking whether one already
 * exists.
 */
package com.belletor.pttlib.service;

class ConnectTask implements Runnable {
    private final InterpttService service;
    ConnectTask(InterpttService instance){
        service=instance;
    }

    public void run() {
        service.bleTransport.connect(service.handmicDevice.getAddress());
    }
}
