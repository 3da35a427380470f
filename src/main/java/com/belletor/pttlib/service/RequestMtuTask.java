/*
 * Queues a GATT request for an MTU of LibConstants.BLE_MTU for the handmic's address, through the
 * service's BLE request queue rather than straight to the transport.
 */
package com.belletor.pttlib.service;

import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.ble.GattRequest;

class RequestMtuTask implements Runnable {
    private final InterpttService service;

    RequestMtuTask(InterpttService instance){
        service=instance;
    }
    public void run() {
        service.enqueueBleRequest(new GattRequest(
                GattRequest.RequestType.REQUEST_MTU,
                service.handmicDevice.getAddress(),
                LibConstants.BLE_MTU));
    }
}
