/*
 * Runnable that GattCallback posts 500 ms after an auto-reconnect; running it queues a
 * CONNECT_GATT request for the stored address.
 */
package com.belletor.pttlib.ble;

class ConnectGattTask implements Runnable {
    final GattCallback callback;
    final String address;

    ConnectGattTask(GattCallback callback, String address) {
        this.callback = callback;
        this.address = address;
    }

    @Override
    public void run() {
        callback.controller.service.enqueueBleRequest(new GattRequest(GattRequest.RequestType.CONNECT_GATT, address));
    }
}
