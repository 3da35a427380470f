/*
 * Runnable posted 3 s after Bluetooth turns on. It starts an LE scan on the service reached
 * through its receiver.
 */
package com.belletor.pttlib.service;

/**
 * 扫描蓝牙设备任务
 */
class ScanLeDevicesTask implements Runnable {
    final private BluetoothStateReceiver receiver;

    ScanLeDevicesTask(BluetoothStateReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        this.receiver.service.scanLeDevice(true);
    }
}
