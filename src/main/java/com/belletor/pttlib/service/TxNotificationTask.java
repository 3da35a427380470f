/*
 * Blocks the thread it runs on while it retries writing txCharacteristic on the given address
 * until the write returns true.
 */
package com.belletor.pttlib.service;

import com.belletor.pttlib.ble.BleGattOps;

/**
 * 重试BLE操作，直到成功或次数用尽
 */
class TxNotificationTask implements Runnable {
    final private InterpttService service;
    final private String address;

    TxNotificationTask(InterpttService service, String address) {
        this.service = service;
        this.address = address;
    }

    /**
     * Up to 401 enable attempts with 3 ms sleeps between them, about 1.2 s of sleep. Failure is
     * silent.
     */
    @Override
    public void run() {
        int retryCount = 400;
        // The write is tried before retryCount is checked, so it runs once more after the count
        // reaches zero; bleTransport must be a BleGattOps, or the cast throws ClassCastException.
        while (!((BleGattOps) service.bleTransport).writeGattCharacteristic(address, service.txCharacteristic) && retryCount > 0) {
            retryCount--;
            try {
                Thread.sleep(3);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
