/*
 * Runnable posted 1000 ms after a disconnect with status 22; like ConnectGattTask, it queues a
 * CONNECT_GATT request for the address.
 */
package com.belletor.pttlib.ble;

class ReconnectGattTask implements Runnable {
    final GattCallback callback;
    final String address;

    ReconnectGattTask(GattCallback callback, String address) {
        this.callback = callback;
        this.address = address;
    }

    @Override
    public void run() {
        callback.controller.service.enqueueBleRequest(new GattRequest(GattRequest.RequestType.CONNECT_GATT, address));
    }
}
