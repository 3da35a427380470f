/*
 * Wraps a GATT service of one of three types behind one interface. The constructor used sets
 * chipType and fills the matching field, and getCharacteristics and getUuid branch on chipType to
 * read only that field. getCharacteristics wraps each characteristic with the
 * GattCharacteristicWrapper constructor for the same type, so the type carries down to the
 * characteristics. The description is always "Unknown Service".
 */
package com.belletor.pttlib.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.belletor.pttlib.service.InterpttService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class GattServiceWrapper {
    /**
     * Only the field matching chipType is assigned; the other two stay null.
     */
    private BluetoothGattService androidService;
    private a.b.a.a.a.a.BluetoothGattService samsungService;
    private a.a.a.a.BluetoothGattService broadcomService;
    private InterpttService.BluetoothSupport chipType;
    private String description;

    /**
     * Instantiates a new GattServiceWrapper.
     *
     * @param service the service
     */
    public GattServiceWrapper(a.b.a.a.a.a.BluetoothGattService service) {

        this.chipType = InterpttService.BluetoothSupport.SAMSUNG;
        this.samsungService = service;
        describeUnknown();
    }

    /**
     * Instantiates a new GattServiceWrapper.
     *
     * @param service the service
     */
    public GattServiceWrapper(a.a.a.a.BluetoothGattService service) {

        this.chipType = InterpttService.BluetoothSupport.BROADCOM;
        this.broadcomService = service;
        describeUnknown();
    }

    /**
     * Instantiates a new GattServiceWrapper.
     *
     * @param service the service
     */
    public GattServiceWrapper(BluetoothGattService service) {

        this.chipType = InterpttService.BluetoothSupport.ANDROID;
        this.androidService = service;
        describeUnknown();
    }

    private void describeUnknown() {
        description = "Unknown Service";
    }

    /**
     * Get a List of all the contained characteristics of the wrapped service.
     *
     * @return list with wrapped characteristics
     */
    public List<GattCharacteristicWrapper> getCharacteristics() {

        // Each call builds a new list of new wrappers; a service with no characteristics yields an
        // empty list.
        ArrayList<GattCharacteristicWrapper> wrappedProfiles = new ArrayList<GattCharacteristicWrapper>();

        if (this.chipType == InterpttService.BluetoothSupport.BROADCOM) {
            List<a.a.a.a.BluetoothGattCharacteristic> characteristics = this.broadcomService.getCharacteristics();
            for (a.a.a.a.BluetoothGattCharacteristic characteristic : characteristics) {
                wrappedProfiles.add(new GattCharacteristicWrapper(characteristic));
            }
        }else if (this.chipType == InterpttService.BluetoothSupport.SAMSUNG) {
            List<a.b.a.a.a.a.BluetoothGattCharacteristic> characteristics = (List<a.b.a.a.a.a.BluetoothGattCharacteristic>) this.samsungService.getCharacteristics();
            for (a.b.a.a.a.a.BluetoothGattCharacteristic characteristic : characteristics) {
                wrappedProfiles.add(new GattCharacteristicWrapper(characteristic));
            }
        } else if (this.chipType == InterpttService.BluetoothSupport.ANDROID) {

            for (BluetoothGattCharacteristic characteristic : this.androidService.getCharacteristics()) {
                wrappedProfiles.add(new GattCharacteristicWrapper(characteristic));
            }
        }
        return wrappedProfiles;
    }

    /**
     * Gets the description of the Service.
     */
    public String getDescription() {

        // Nothing but describeUnknown sets description, so every instance returns the same text.
        return this.description;
    }

    /**
     * Gets the UUID of the Service.
     */
    public UUID getUuid() {

        if (this.chipType == InterpttService.BluetoothSupport.BROADCOM) {
            return this.broadcomService.getUuid();
        }else if (this.chipType ==InterpttService.BluetoothSupport.SAMSUNG) {
            return this.samsungService.getUuid();
        } else if (this.chipType == InterpttService.BluetoothSupport.ANDROID) {
            return this.androidService.getUuid();
        }
        // Each constructor sets one of the three types checked above, so no instance built by
        // these constructors reaches this null.
        return null;
    }
}
