/*
 * Value object for one queued GATT operation: a type, the target device address, and optional
 * characteristic, value or MTU fields depending on the constructor. The link classes build these
 * and hand them to InterpttService.enqueueBleRequest. The callbacks read type and address back
 * from the service's current request.
 */
package com.belletor.pttlib.ble;

/**
 * One entry of the service's GATT request queue. Only one request runs at a time; the callback
 * that answers it completes it with the same type.
 */
public class GattRequest {

    public enum RequestType {
        CONNECT_GATT,
        DISCOVER_SERVICE,
        REQUEST_MTU,
        NOTIFICATION_KEY,
        NOTIFICATION_RX,
        READ_INFO,
        CHARACTERISTIC_NOTIFICATION,
        CHARACTERISTIC_INDICATION,
        CHARACTERISTIC_STOP_NOTIFICATION,
        READ_CHARACTERISTIC,
        WRITE_CHARACTERISTIC
    }

    public enum FailReason {
        START_FAILED,
        RESULT_FAILED,
        TIMEOUT
    }

    /**
     * type and address are fixed at construction; the remaining fields stay mutable.
     */
    public final RequestType type;
    public final String address;
    public GattCharacteristicWrapper characteristic;
    public String value;
    /**
     * 0 unless the MTU constructor was used.
     */
    public int mtu;

    public GattRequest(RequestType type, String address) {
        this.type = type;
        this.address = address;
    }

    public GattRequest(RequestType type, String address, int mtu) {
        this(type, address);
        this.mtu = mtu;
    }

    public GattRequest(RequestType type, String address, GattCharacteristicWrapper characteristic) {
        this(type, address);
        this.characteristic = characteristic;
    }

    /**
     * Each constructor chains to the shorter one, so type and address are always set.
     */
    public GattRequest(RequestType type, String address, GattCharacteristicWrapper characteristic, String value) {
        this(type, address, characteristic);
        this.value = value;
    }
}
