/*
 * Per-device GATT operations keyed by address: connect, read or write a characteristic, and write
 * a notification descriptor.
 */
package com.belletor.pttlib.ble;

public interface BleGattOps {

    /**
     * AudioSender treats false as a failed write and retries it.
     */
    boolean writeGattCharacteristic(String address, GattCharacteristicWrapper characteristic);

    boolean connectGatt(String address);

    boolean readGattCharacteristic(String address, GattCharacteristicWrapper characteristic);

    boolean writeNotifyDescriptor(String address, GattCharacteristicWrapper characteristic);
}
