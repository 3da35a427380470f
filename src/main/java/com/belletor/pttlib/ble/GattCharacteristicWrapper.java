package com.belletor.pttlib.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;

import com.belletor.pttlib.service.InterpttService;

import java.util.UUID;

/**
 * Holds exactly one of three characteristic kinds, chosen by the constructor. chipType decides
 * which field is used, and the other two stay null.
 */
@SuppressLint("NewApi")
public class GattCharacteristicWrapper {
    private a.a.a.a.BluetoothGattCharacteristic broadcomCharacteristic;
    private a.b.a.a.a.a.BluetoothGattCharacteristic samsungCharacteristic;
    private BluetoothGattCharacteristic characteristic;
    private String description;

    private InterpttService.BluetoothSupport chipType;

    /**
     * Instantiates a new GattCharacteristicWrapper.
     *
     * @param broadcomCharacteristic the characteristic
     */
    public GattCharacteristicWrapper(a.a.a.a.BluetoothGattCharacteristic broadcomCharacteristic) {
        // Only the Android constructor sets a description; for this one it stays null.
        this.chipType = InterpttService.BluetoothSupport.BROADCOM;
        this.setBroadcomCharacteristic(broadcomCharacteristic);
    }

    /**
     * Instantiates a new GattCharacteristicWrapper.
     *
     * @param samsungCharacteristic the characteristic
     */
    public GattCharacteristicWrapper(a.b.a.a.a.a.BluetoothGattCharacteristic samsungCharacteristic) {

        this.chipType = InterpttService.BluetoothSupport.SAMSUNG;
        this.setSamsungCharacteristic(samsungCharacteristic);
    }

    /**
     * Instantiates a new GattCharacteristicWrapper.
     *
     * @param characteristic the characteristic
     */
    public GattCharacteristicWrapper(BluetoothGattCharacteristic characteristic) {

        this.chipType = InterpttService.BluetoothSupport.ANDROID;
        this.setCharacteristic(characteristic);
        this.describeUnknown();
    }

    private void describeUnknown() {
        description = "Unknown characteristic";
    }

    /**
     * Gets the wrapped characteristic.
     *
     * @return the characteristic
     */
    protected BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    /**
     * Sets the characteristic.
     *
     * @param broadcomCharacteristic the new characteristic
     */
    protected void setBroadcomCharacteristic(a.a.a.a.BluetoothGattCharacteristic broadcomCharacteristic) {

        this.broadcomCharacteristic = broadcomCharacteristic;
    }

    /**
     * Sets the characteristic.
     *
     * @param samsungCharacteristic the new characteristic
     */
    protected void setSamsungCharacteristic(a.b.a.a.a.a.BluetoothGattCharacteristic samsungCharacteristic) {

        this.samsungCharacteristic = samsungCharacteristic;
    }

    /**
     * Sets the characteristic.
     *
     * @param characteristic the new characteristic
     */
    protected void setCharacteristic(BluetoothGattCharacteristic characteristic) {

        this.characteristic = characteristic;
    }

    /**
     * Write a String value to the wrapped characteristic.
     *
     * @param value String value
     */
    public boolean writeString(String value) {

        // Encodes with the platform default charset, which is UTF-8 on Android.
        return writeBytes(value.getBytes());
    }

    /**
     * Write the byte array to the characteristic.
     *
     * @param value byte array value
     */
    public boolean writeBytes(byte[] value) {
        // Only stores the value in the wrapped object. Sending it needs a separate GATT write, for
        // example through BleGattManager.writeGattCharacteristic.
        boolean result =false;
        if (chipType == InterpttService.BluetoothSupport.ANDROID) {
            result =getCharacteristic().setValue(value);
        } else if (chipType == InterpttService.BluetoothSupport.SAMSUNG) {
            result = samsungCharacteristic.setValue(value);
        } else if (chipType == InterpttService.BluetoothSupport.BROADCOM) {
            result = broadcomCharacteristic.setValue(value);
        }

        return result;
    }

    /**
     * Gets the raw broadcomCharacteristic.
     *
     * @return the characteristic
     */
    protected a.a.a.a.BluetoothGattCharacteristic getBroadcomCharacteristic() {
        return this.broadcomCharacteristic;
    }

    protected a.b.a.a.a.a.BluetoothGattCharacteristic getSamsungCharacteristic() {
        return this.samsungCharacteristic;
    }
    /**
     * Gets the UUID of the Characteristic.
     */
    public UUID getUuid() {
        if (this.chipType == InterpttService.BluetoothSupport.ANDROID) {
            return this.getCharacteristic().getUuid();
        }else if(this.chipType == InterpttService.BluetoothSupport.BROADCOM){
            return this.getBroadcomCharacteristic().getUuid();
        }else if(this.chipType== InterpttService.BluetoothSupport.SAMSUNG){
            return this.getSamsungCharacteristic().getUuid();
        }
        return null;
    }
    /**
     * Gets the byte array of the Characteristic.
     */
    public byte[] getValue() {
        // Returns the cached value. On Android this is null until a value has been set or read.
        if (this.chipType == InterpttService.BluetoothSupport.ANDROID) {
            return this.getCharacteristic().getValue();
        }else if(this.chipType == InterpttService.BluetoothSupport.SAMSUNG){
            return this.samsungCharacteristic.getValue();
        }else if(this.chipType == InterpttService.BluetoothSupport.BROADCOM){
            return this.broadcomCharacteristic.getValue();
        }
        return null;
    }
}
