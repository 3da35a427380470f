/*
 * Turns proxy events into InterpttService calls. Characteristic reads are reported under
 * owner.connectedAddress, while descriptor callbacks take the address and type from the service's
 * current request, so they need a request in progress. onDescriptorRead either confirms a
 * notification change at once or writes the descriptor, and onDescriptorWrite confirms or fails
 * the request. Connection changes start service discovery and keep connectedAddress up to date.
 */
package com.belletor.pttlib.ble;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

import a.a.a.a.BluetoothGattCallback;
import a.a.a.a.BluetoothGattCharacteristic;
import a.a.a.a.BluetoothGattDescriptor;

/**
 * Forwards GATT callbacks to the owner's service. Characteristic write results are never reported
 * here.
 */
class BroadcomGattCallback extends BluetoothGattCallback {
	/**
	 * Link whose service, profile and connectedAddress this callback reads and writes.
	 */
	final BroadcomBleLink owner;

	BroadcomGattCallback(final BroadcomBleLink owner) {
		super();
		this.owner = owner;
	}

	/**
	 * The address reported is connectedAddress, so a read is credited to whichever device is
	 * connected at that moment.
	 */
	@Override
	public void onCharacteristicRead(final BluetoothGattCharacteristic characteristic, final int status) {
        // A non-zero status completes the read request as failed.
        if (status == 0) {
            this.owner.service.onCharacteristicRead(this.owner.connectedAddress, characteristic.getUuid(), status, characteristic.getValue());
        } else {
            this.owner.service.onRequestCompleted(this.owner.connectedAddress, GattRequest.RequestType.READ_CHARACTERISTIC, false);
        }
	}

    @Override
	public void onCharacteristicChanged(final BluetoothGattCharacteristic characteristic) {
		// Reports by the service's bdName rather than by a device address.
		final String bdName = this.owner.service.getLastAddress();
		final String uuid = characteristic.getUuid().toString();
		final byte[] value = characteristic.getValue();
		this.owner.service.onCharacteristicChanged(bdName, uuid, value);
	}

	/**
	 * Example: for a CHARACTERISTIC_NOTIFICATION request whose descriptor already holds
	 * ENABLE_NOTIFICATION_VALUE, success is reported here and nothing is written; any other value
	 * leads to a write whose result arrives in onDescriptorWrite. Any type other than notification
	 * or indication, including the stop request, expects DISABLE_NOTIFICATION_VALUE.
	 */
	@Override
	public void onDescriptorRead(final BluetoothGattDescriptor descriptor, final int stat) {
		final GattRequest currentBleRequest = this.owner.service.getCurrentRequest();
		final String address = currentBleRequest.address;
		final byte[] value = descriptor.getValue();
		// The expected descriptor value follows the current request. getCurrentBleRequest must not
		// return null here.
		final byte[] array = (currentBleRequest.type == GattRequest.RequestType.CHARACTERISTIC_NOTIFICATION) ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : ((currentBleRequest.type == GattRequest.RequestType.CHARACTERISTIC_INDICATION) ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		if (Arrays.equals(value, array)) {
			final GattRequest.RequestType type = currentBleRequest.type;
			if (type == GattRequest.RequestType.CHARACTERISTIC_NOTIFICATION) {
				this.owner.service.onCharacteristicNotification(address, descriptor.getCharacteristic().getUuid().toString(), true, stat);
			} else if (type == GattRequest.RequestType.CHARACTERISTIC_INDICATION) {
                this.owner.service.onCharacteristicIndication(address, descriptor.getCharacteristic().getUuid().toString(), stat);
            } else {
				this.owner.service.onCharacteristicNotification(address, descriptor.getCharacteristic().getUuid().toString(), false, stat);
			}
		} else {
			// The value differs, so it is set and handed to profile.writeDescriptor. A failed set
			// reports the request as failed, but profile.writeDescriptor is still called.
			if (!descriptor.setValue(array)) {
				this.owner.service.onRequestCompleted(address, currentBleRequest.type, false);
			}
			// writeDescriptor's return value is discarded; the outcome is learned only through
			// onDescriptorWrite.
			this.owner.profile.writeDescriptor(descriptor);
		}
	}

	@Override
	public void onConnectionStateChange(final BluetoothDevice bluetoothDevice, final int status, final int newState) {
		if (this.owner.profile == null) {
			return;
		}
        // newState follows BluetoothProfile: 2 is connected and 0 is disconnected. status is not
        // checked.
        if (newState == 2) {
			this.owner.service.onDeviceConnected(bluetoothDevice);
			// Discovery starts right after connecting, without going through the service's request
			// queue.
			this.owner.profile.discoverServices(bluetoothDevice);
			// connectedAddress gates BroadcomBleLink.connect, so only one device is connected at a
			// time.
			this.owner.connectedAddress = bluetoothDevice.getAddress();
		} else if (newState == 0) {
			this.owner.service.onHandmicDisconnected(bluetoothDevice.getAddress());
			// Clearing the address lets connect queue a new CONNECT_GATT request again.
			this.owner.connectedAddress = null;
		}
	}

	@Override
	public void onScanResult(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] array) {
		// The rssi and scan record are passed on unchanged.
		this.owner.service.onLeScan(bluetoothDevice, rssi, array, 0);
	}

	/**
	 * The registration status is not checked.
	 */
	@Override
	public void onAppRegistered(final int stat) {
	}

	@Override
	public void onServicesDiscovered(final BluetoothDevice bluetoothDevice, final int status) {
		// Discovery is reported whatever the status.
		this.owner.service.onServicesDiscovered(bluetoothDevice.getAddress());
	}

	/**
	 * A zero status confirms the change through the same calls onDescriptorRead uses; any other
	 * status fails the current request under its own type.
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
