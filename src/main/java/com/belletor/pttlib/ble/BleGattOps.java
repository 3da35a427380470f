package com.belletor.pttlib.ble;

/**
 * Direct GATT calls. AudioSender casts its transport to this type to send packets.
 */
public interface BleGattOps {

    boolean enableNotification(String address, GattCharacteristicWrapper characteristic);

    boolean connectGatt(String address);

    boolean writeDescriptor(String address, GattCharacteristicWrapper characteristic);

    boolean writeNotifyDescriptor(String address, GattCharacteristicWrapper characteristic);
}
