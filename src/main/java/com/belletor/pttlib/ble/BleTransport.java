package com.belletor.pttlib.ble;

import java.util.ArrayList;

/**
 * Device operations keyed by address. Both link classes return true from connect, read and write
 * as soon as the request is queued.
 */
public interface BleTransport {

    void enable();

    boolean verifyPermission(int requestCode, String permission);

    boolean connect(String address);

    boolean writeCharacteristic(String address, GattCharacteristicWrapper characteristic, String value);

    void disable();

    void disconnect(String address);

    boolean readCharacteristic(String address, GattCharacteristicWrapper characteristic);

    ArrayList<GattServiceWrapper> getServices(String address);

    boolean isReady(String address);
}
