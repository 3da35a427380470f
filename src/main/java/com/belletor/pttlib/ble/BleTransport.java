/*
 * Device-level BLE transport: scanning, connecting by address, MTU requests, service discovery and
 * listing, and characteristic reads and writes.
 */
package com.belletor.pttlib.ble;

import java.util.ArrayList;

public interface BleTransport {

    void startScan();

    boolean requestMtu(int mtu, String address);

    boolean connect(String address);

    boolean writeCharacteristic(String address, GattCharacteristicWrapper characteristic, String value);

    void stopScan();

    void disconnect(String address);

    boolean readCharacteristic(String address, GattCharacteristicWrapper characteristic);

    ArrayList<GattServiceWrapper> getServices(String address);

    boolean discoverServices(String address);
}
