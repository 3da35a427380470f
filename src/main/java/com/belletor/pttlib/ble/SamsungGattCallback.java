/*
 * Turns proxy events into InterpttService calls, taking the device address from the current
 * request for reads, writes and descriptor steps, so those need a request in progress. A non-zero
 * status on a read, write, descriptor write, connection change or discovery becomes a failed
 * request or a disconnect. Connection errors and failed discovery cancel the connection through
 * the link and report the device as disconnected. A successful connection queues service discovery
 * instead of starting it.
 */
package com.belletor.pttlib.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.util.Arrays;

import a.b.a.a.a.a.BluetoothGattCallback;
import a.b.a.a.a.a.BluetoothGattCharacteristic;
import a.b.a.a.a.a.BluetoothGattDescriptor;

/**
 * Forwards GATT callbacks to the owner's service. Unlike BroadcomGattCallback, it reports failed
 * statuses as failed requests.
 */
class SamsungGattCallback extends BluetoothGattCallback {
    /**
     * Link whose service and profile are used; this callback keeps no state of its own.
     */
    final SamsungBleLink owner;

    SamsungGattCallback(final SamsungBleLink owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onCharacteristicRead(final BluetoothGattCharacteristic characteristic, final int status) {
        // The address comes from the current request, not from the callback, so a current request
        // must exist.
        final String address = this.owner.service.getCurrentRequest().address;
        // GATT_SUCCESS is 0, the value the other handlers here compare with directly.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.owner.service.onRequestCompleted(address, GattRequest.RequestType.READ_CHARACTERISTIC, false);
            return;
        }
        this.owner.service.onCharacteristicRead(address, characteristic.getUuid(), status, characteristic.getValue());
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGattCharacteristic characteristic) {
        // Logs under tag blelib on every change before forwarding it.
        Log.d("blelib", "onCharacteristicChanged");
        // Reports by the service's bdName rather than by a device address.
        this.owner.service.onCharacteristicChanged(this.owner.service.getLastAddress(), characteristic.getUuid().toString(), characteristic.getValue());
    }

    /**
     * Example: a CHARACTERISTIC_INDICATION request expects ENABLE_INDICATION_VALUE; if the
     * descriptor already holds it, success is reported with status passed through unchecked, and
     * any other value, the disable value included, triggers a write reported in onDescriptorWrite.
     */
    @Override
    public void onDescriptorRead(final BluetoothGattDescriptor descriptor, final int status) {
        final GattRequest request = this.owner.service.getCurrentRequest();
        final String address = request.address;
        final byte[] value = descriptor.getValue();
        // The expected descriptor value follows the current request.
        final byte[] array = (request.type == GattRequest.RequestType.CHARACTERISTIC_NOTIFICATION) ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : ((request.type == GattRequest.RequestType.CHARACTERISTIC_INDICATION) ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        if (Arrays.equals(value, array)) {
            final GattRequest.RequestType type = request.type;
            if (type == GattRequest.RequestType.CHARACTERISTIC_NOTIFICATION) {
                this.owner.service.onCharacteristicNotification(address, descriptor.getCharacteristic().getUuid().toString(), true, status);
            } else if (type == GattRequest.RequestType.CHARACTERISTIC_INDICATION) {
                this.owner.service.onCharacteristicIndication(address, descriptor.getCharacteristic().getUuid().toString(), status);
            } else {
                this.owner.service.onCharacteristicNotification(address, descriptor.getCharacteristic().getUuid().toString(), false, status);
            }
        } else {
            // A failed set reports the request as failed, but the descriptor is still passed to
            // profile.writeDescriptor.
            if (!descriptor.setValue(array)) {
                this.owner.service.onRequestCompleted(address, request.type, false);
            }
            // writeDescriptor's return value is ignored; only onDescriptorWrite reports the
            // outcome.
            this.owner.profile.writeDescriptor(descriptor);
        }
    }

    @Override
    public void onConnectionStateChange(final BluetoothDevice device, final int status, final int newState) {
        if (this.owner.profile == null) {
            return;
        }
        // Any error status disconnects first, then reports, whatever newState is.
        if (status != 0) {
            // Example: a non-zero status with newState 2 cancels the connection and reports a
            // disconnect, and onDeviceConnected is never called.
            this.owner.disconnect(device.getAddress());
            this.owner.service.onHandmicDisconnected(device.getAddress());
            return;
        }
        // Only connected (2) and disconnected (0) are acted on; other states are ignored.
        if (newState == 2) {
            this.owner.service.onDeviceConnected(device);
            // Service discovery is queued as a request rather than started here.
            this.owner.service.enqueueBleRequest(new GattRequest(GattRequest.RequestType.DISCOVER_SERVICE, device.getAddress()));
        } else if (newState == 0) {
            // Normal disconnects are reported first, and the device is released afterwards.
            this.owner.service.onHandmicDisconnected(device.getAddress());
            // Cancels through the proxy even though the device has already dropped; no connected
            // address exists here to clear.
            this.owner.disconnect(device.getAddress());
        }
    }

    @Override
    public void onScanResult(final BluetoothDevice device, final int rssi, final byte[] value) {
        // The rssi and scan record are passed on unchanged.
        this.owner.service.onLeScan(device, rssi, value, 0);
    }

    /**
     * The registration status is not checked.
     */
    @Override
    public void onAppRegistered(final int status) {
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGattCharacteristic characteristic, final int status) {
        // The address comes from the current request, so a write result needs a request in
        // progress.
        final String address = this.owner.service.getCurrentRequest().address;
        // A non-zero status completes the write request as failed instead of reporting a write.
        if (status != 0) {
            this.owner.service.onRequestCompleted(address, GattRequest.RequestType.WRITE_CHARACTERISTIC, false);
        } else {
            this.owner.service.onCharacteristicWrite(address, characteristic.getUuid(), status);
        }
    }

    @Override
    public void onServicesDiscovered(final BluetoothDevice device, final int status) {
        final String address = device.getAddress();
        // Failed discovery releases the device, reports it disconnected and completes the
        // discovery request as failed.
        if (status != 0) {
            this.owner.disconnect(address);
            this.owner.service.onHandmicDisconnected(address);
            this.owner.service.onRequestCompleted(address, GattRequest.RequestType.DISCOVER_SERVICE, false);
            return;
        }
        // Success is reported through onServicesDiscovered only; onRequestCompleted is called here
        // just for failure.
        this.owner.service.onServicesDiscovered(device.getAddress());
    }

    /**
     * A zero status confirms the enable, indication or stop for the current request, and any other
     * status fails it under its own type.
     */
    @Override
    public void onDescriptorWrite(final BluetoothGattDescriptor descriptor, final int status) {
        final GattRequest currentBleRequest = this.owner.service.getCurrentRequest();
        final String address = currentBleRequest.address;
        // Descriptor write results matter only for notification, indication and stop requests;
        // other request types are ignored.
        if (currentBleRequest.type == GattRequest.RequestType.CHARACTERISTIC_NOTIFICATION ||
                currentBleRequest.type == GattRequest.RequestType.CHARACTERISTIC_INDICATION ||
                currentBleRequest.type == GattRequest.RequestType.CHARACTERISTIC_STOP_NOTIFICATION) {
            if (status == 0) {
                if (currentBleRequest.type == GattRequest.RequestType.CHARACTERISTIC_NOTIFICATION) {
                    this.owner.service.onCharacteristicNotification(address, descriptor.getCharacteristic().getUuid().toString(), true, status);
                } else if (currentBleRequest.type == GattRequest.RequestType.CHARACTERISTIC_INDICATION) {
                    this.owner.service.onCharacteristicIndication(address, descriptor.getCharacteristic().getUuid().toString(), status);
                } else {
                    this.owner.service.onCharacteristicNotification(address, descriptor.getCharacteristic().getUuid().toString(), false, status);
                }
            } else {
                this.owner.service.onRequestCompleted(address, currentBleRequest.type, false);
            }
        }
    }
}
