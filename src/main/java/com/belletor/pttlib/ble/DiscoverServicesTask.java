/*
 * Runnable posted after a successful first connect, 0 or 1600 ms later, that queues a
 * DISCOVER_SERVICE request for its address.
 */
package com.belletor.pttlib.ble;

class DiscoverServicesTask implements Runnable {
    final GattCallback callback;
    final String address;

    DiscoverServicesTask(GattCallback callback, String address) {
        this.callback = callback;
        this.address = address;
    }

    @Override
    public void run() {
        callback.controller.service.enqueueBleRequest(new GattRequest(GattRequest.RequestType.DISCOVER_SERVICE, address));
    }
}
