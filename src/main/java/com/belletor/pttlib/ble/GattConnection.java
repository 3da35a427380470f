/*
 * Pairs a BluetoothGatt with an int status; only classes in this package can construct it.
 */
package com.belletor.pttlib.ble;

import android.bluetooth.BluetoothGatt;

public class GattConnection {
    public int status;
    public BluetoothGatt gatt;

    GattConnection(BluetoothGatt mainGatt, int mainStatus) {
        this.gatt = mainGatt;
        this.status = mainStatus;
    }
}
