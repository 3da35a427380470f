/*
 * Adapts the legacy BluetoothAdapter.LeScanCallback to the service. Each scan result is passed
 * unchanged to service.onLeScan, with a fixed 0 as the extra last argument.
 */
package com.belletor.pttlib.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

@SuppressLint("MissingPermission")
class LeScanCallbackAdapter implements BluetoothAdapter.LeScanCallback {
    final BleGattManager controller;

    LeScanCallbackAdapter(BleGattManager controller) {
        this.controller = controller;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        controller.service.onLeScan(device, rssi, scanRecord, 0);
    }
}
