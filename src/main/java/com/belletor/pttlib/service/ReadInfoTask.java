/*
 * Queues a READ_INFO GATT request for the handmic's address through the service's BLE request
 * queue instead of reading directly.
 */
package com.belletor.pttlib.service;

import com.belletor.pttlib.ble.GattRequest;

class ReadInfoTask implements Runnable {
    private final InterpttService service;
    ReadInfoTask(InterpttService instance){
        service=instance;
    }
    public void run() {
        service.enqueueBleRequest(new GattRequest(
                GattRequest.RequestType.READ_INFO,
                service.handmicDevice.getAddress()));
    }
}
