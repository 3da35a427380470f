/*
 * Receives Android GATT callbacks for the BLE links of BleGattManager and turns each into a call
 * on controller.service. Every callback clears the shared service.gattBusy flag. Most then report
 * success through a specific handler, or failure through onRequestCompleted with false. Connection
 * changes update the status stored in controller.connections and post delayed tasks on
 * controller.handler that queue the next CONNECT_GATT or DISCOVER_SERVICE request. The static
 * BleGattManager.writeCount and writeInProgress are reset here on writes and on connection
 * changes.
 */
package com.belletor.pttlib.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.belletor.pttlib.LibConstants;

@SuppressLint({"MissingPermission"})
class GattCallback extends BluetoothGattCallback {
    final BleGattManager controller;

    GattCallback(BleGattManager controller) {
        this.controller = controller;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String address = gatt.getDevice().getAddress();
        // Notifications clear gattBusy too, like every other callback in this class.
        this.controller.service.gattBusy = false;
        this.controller.service.onCharacteristicChanged(address, characteristic.getUuid().toString(), characteristic.getValue());
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.controller.service.appendDebugLog("audio_ble", "onCharacteristicRead");

        String address = gatt.getDevice().getAddress();
        this.controller.service.gattBusy = false;
        // A failed read goes to onRequestCompleted as READ_CHARACTERISTIC with false, and no value
        // is passed on. onCharacteristicRead is reached only with GATT_SUCCESS as its status.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.controller.service.onRequestCompleted(address, GattRequest.RequestType.READ_CHARACTERISTIC, false);
        } else {
            this.controller.service.appendDebugLog("audio_ble", "onCharacteristicReading");
            this.controller.service.onCharacteristicRead(gatt.getDevice().getAddress(), characteristic.getUuid(), status, characteristic.getValue());
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // writeCount is reset on every write callback, whatever the status or characteristic.
        BleGattManager.writeCount = 0;
        this.controller.service.gattBusy = false;
        // T3_TX writes bypass request reporting. The only effect is clearing writeInProgress, even
        // on a failed status, so these writes never reach onRequestCompleted or
        // onCharacteristicWrite.
        if (characteristic.getUuid().equals(LibConstants.T3_TX_UUID)) {
            BleGattManager.writeInProgress = false;
        } else {
            String address = gatt.getDevice().getAddress();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                this.controller.service.onRequestCompleted(address, GattRequest.RequestType.WRITE_CHARACTERISTIC, false);
            } else {
                this.controller.service.onCharacteristicWrite(gatt.getDevice().getAddress(), characteristic.getUuid(), status);
            }
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String device = gatt.getDevice().getAddress();
        this.controller.service.gattBusy = false;
        // Callbacks for an address with no entry in connections are ignored, including after the
        // disconnect branch below removes the entry.
        GattConnection connection = this.controller.connections.get(device);
        controller.service.appendDebugLog("audio_ble", "onConnectionStateChange=" + status + "   newState" + newState);
        if (connection != null) {
            // Only a successful connect is handled. A non-success status with newState CONNECTED
            // matches neither branch and does nothing beyond clearing gattBusy.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
                controller.service.appendDebugLog("audio_ble", "STATE_CONNECTED");
                BleGattManager.writeCount = 0;
                BleGattManager.writeInProgress = false;
                boolean bonded = gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED;
                // Bonded devices wait 1600 ms before service discovery; unbonded ones wait 0 ms.
                // For example, a bonded device that connects gets its DiscoverServicesTask 1.6 s
                // later.
                int delay = 0;
                if (bonded) {
                    delay = 1600;
                }
                // A stored DISCONNECTED status means this device dropped earlier and is back. In
                // that case the callback reports an auto-reconnect and queues a fresh CONNECT_GATT
                // after 500 ms instead of discovering services. The first-connect path needs the
                // stored status to be anything other than DISCONNECTED.
                if (connection.status == BluetoothProfile.STATE_DISCONNECTED) {
                    controller.service.appendDebugLog("audio_ble", "re auto connect");
                    controller.service.onBleAutoReconnect();
                    this.controller.handler.postDelayed(new ConnectGattTask(this, device), 500);
                } else {
                    controller.service.appendDebugLog("audio_ble", "first connect");
                    connection.status = BluetoothProfile.STATE_CONNECTED;
                    this.controller.connections.put(device, connection);
                    controller.service.onDeviceConnected(gatt.getDevice());
                    // Discovery is queued as a request rather than called on gatt directly, so it
                    // waits its turn in the service's BLE request queue.
                    this.controller.handler.postDelayed(new DiscoverServicesTask(this, device), delay);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any status with newState DISCONNECTED lands here. The DISCONNECTED status stored
                // now is what sends the next successful connect down the auto-reconnect path
                // above.
                connection.status = BluetoothProfile.STATE_DISCONNECTED;
                this.controller.connections.put(device, connection);
                BleGattManager.writeCount = 0;
                // writeInProgress stays true until a later successful connect, or a T3_TX write
                // callback, clears it.
                BleGattManager.writeInProgress = true;

                // When the service does not keep the GATT object, it is closed and, after a 200 ms
                // sleep on the callback thread, its entry is removed. With the entry gone, later
                // callbacks for this address are ignored, so the auto-reconnect path cannot be
                // taken.
                if (!controller.service.shouldKeepGatt() && this.controller.connections.containsKey(device) && gatt != null) {
                    gatt.close();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    this.controller.connections.remove(device);
                }

                // 22: connection terminated by the local host
                if (status == 22) {
                    // Only this status schedules a reconnect here, 1000 ms later through
                    // ReconnectGattTask; other disconnect statuses post nothing.
                    this.controller.handler.postDelayed(new ReconnectGattTask(this, device), 1000);
                }

                // Reported on every disconnect, whether or not the entry was removed or a
                // reconnect was scheduled.
                this.controller.service.onHandmicDisconnected(device);
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        String address = gatt.getDevice().getAddress();

        controller.service.appendDebugLog("blelib", "onDescriptorWrite " + address + " status " + status);
        controller.service.appendDebugLog("audio_ble", "onDescriptorWrite");
        controller.service.gattBusy = false;
        // Descriptor writes carry no request type of their own, so the service's current request
        // decides whether this was an enable or a disable. Other request types are ignored without
        // reporting completion.
        GattRequest request = controller.service.getCurrentRequest();
        if (request.type == GattRequest.RequestType.NOTIFICATION_RX ||
                request.type == GattRequest.RequestType.NOTIFICATION_KEY ||
                request.type == GattRequest.RequestType.CHARACTERISTIC_STOP_NOTIFICATION) {

            if (status != BluetoothGatt.GATT_SUCCESS) {
                controller.service.onRequestCompleted(address, request.type, false);
            } else {
                controller.service.gattBusy = false;
                // NOTIFICATION_RX and NOTIFICATION_KEY report enabled = true and
                // CHARACTERISTIC_STOP_NOTIFICATION reports false, each with the characteristic
                // UUID as a string.
                if (request.type == GattRequest.RequestType.NOTIFICATION_RX || request.type == GattRequest.RequestType.NOTIFICATION_KEY) {
                    controller.service.onCharacteristicNotification(address, descriptor.getCharacteristic().getUuid().toString(), true, status);
                } else {
                    controller.service.onCharacteristicNotification(address, descriptor.getCharacteristic().getUuid().toString(), false, status);
                }
            }
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        controller.service.gattBusy = false;
        // A failed MTU change is not reported: gattBusy is cleared, but onRequestCompleted is not
        // called.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            controller.service.appendDebugLog("audio_ble", "onMtuChanged=" + mtu);
            controller.service.onBleMtuChanged(mtu);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        controller.service.appendDebugLog("audio_ble", "onServicesDiscovered");
        controller.service.gattBusy = false;
        // A failed discovery is reported as a completed DISCOVER_SERVICE request with false.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            controller.service.appendDebugLog("audio_ble", "onServicesDiscovered BBB");
            controller.service.onServicesDiscovered(gatt.getDevice().getAddress());

        } else {
            String address = gatt.getDevice().getAddress();
            controller.service.onRequestCompleted(address, GattRequest.RequestType.DISCOVER_SERVICE, false);
        }
    }
}
