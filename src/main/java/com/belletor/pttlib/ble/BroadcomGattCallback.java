package com.belletor.pttlib.ble;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

import a.a.a.a.c_2;
import a.a.a.a.d_2;
import a.a.a.a.e_2;

/**
 * Forwards c_2 callbacks to the owner's service. Characteristic write results are never reported
 * here.
 */
class BroadcomGattCallback extends c_2 {
	final BroadcomBleLink owner;

	BroadcomGattCallback(final BroadcomBleLink owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void a(final d_2 characteristic, final int status) {
        // A non-zero status completes the read request as failed.
        if (status == 0) {
            this.owner.service.onCharacteristicRead(this.owner.connectedAddress, characteristic.b(), status, characteristic.f());
        } else {
            this.owner.service.onRequestCompleted(this.owner.connectedAddress, GattRequest.RequestType.READ_CHARACTERISTIC, false);
        }
	}

    @Override
	public void a(final d_2 characteristic) {
		// Reports by the service's bdName rather than by a device address.
		final String bdName = this.owner.service.getLastAddress();
		final String uuid = characteristic.b().toString();
		final byte[] value = characteristic.f();
		this.owner.service.onCharacteristicChanged(bdName, uuid, value);
	}

	@Override
	public void a(final e_2 descriptor, final int stat) {
		final GattRequest currentBleRequest = this.owner.service.getCurrentRequest();
		final String address = currentBleRequest.address;
		final byte[] value = descriptor.c();
		// The expected descriptor value follows the current request: e_2.a for notification, e_2.b
		// for indication, e_2.c otherwise. getCurrentBleRequest must not return null here.
		final byte[] array = (currentBleRequest.type == GattRequest.RequestType.CHARACTERISTIC_NOTIFICATION) ? e_2.a : ((currentBleRequest.type == GattRequest.RequestType.CHARACTERISTIC_INDICATION) ? e_2.b : e_2.c);
		if (Arrays.equals(value, array)) {
			final GattRequest.RequestType type = currentBleRequest.type;
			if (type == GattRequest.RequestType.CHARACTERISTIC_NOTIFICATION) {
				this.owner.service.onCharacteristicNotification(address, descriptor.a().b().toString(), true, stat);
			} else if (type == GattRequest.RequestType.CHARACTERISTIC_INDICATION) {
                this.owner.service.onCharacteristicIndication(address, descriptor.a().b().toString(), stat);
            } else {
				this.owner.service.onCharacteristicNotification(address, descriptor.a().b().toString(), false, stat);
			}
		} else {
			// The value differs, so it is set and handed to profile.b. A failed set reports the
			// request as failed, but profile.b is still called.
			if (!descriptor.a(array)) {
				this.owner.service.onRequestCompleted(address, currentBleRequest.type, false);
			}
			this.owner.profile.b(descriptor);
		}
	}

	@Override
	public void a(final BluetoothDevice bluetoothDevice, final int status, final int newState) {
		if (this.owner.profile == null) {
			return;
		}
        // newState follows BluetoothProfile: 2 is connected and 0 is disconnected. status is not
        // checked.
        if (newState == 2) {
			this.owner.service.onDeviceConnected(bluetoothDevice);
			this.owner.profile.b(bluetoothDevice);
			// connectedAddress gates BroadcomBleLink.connect, so only one device is connected at a
			// time.
			this.owner.connectedAddress = bluetoothDevice.getAddress();
		} else if (newState == 0) {
			this.owner.service.onHandmicDisconnected(bluetoothDevice.getAddress());
			this.owner.connectedAddress = null;
		}
	}

	@Override
	public void a(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] array) {
		this.owner.service.onLeScan(bluetoothDevice, rssi, array, 0);
	}

	@Override
	public void a(final int stat) {
	}

	@Override
	public void b(final BluetoothDevice bluetoothDevice, final int status) {
		// Discovery is reported whatever the status.
		this.owner.service.onServicesDiscovered(bluetoothDevice.getAddress());
	}

	@Override
	public void b(final e_2 descriptor, final int status) {
		final GattRequest currentBleRequest = this.owner.service.getCurrentRequest();
		final String address = currentBleRequest.address;
        // Descriptor write results matter only for notification, indication and stop requests;
        // other request types are ignored.
        if (currentBleRequest.type == GattRequest.RequestType.CHARACTERISTIC_NOTIFICATION ||
                currentBleRequest.type == GattRequest.RequestType.CHARACTERISTIC_INDICATION ||
                currentBleRequest.type == GattRequest.RequestType.CHARACTERISTIC_STOP_NOTIFICATION) {
			if (status == 0) {
				if (currentBleRequest.type == GattRequest.RequestType.CHARACTERISTIC_NOTIFICATION) {
					this.owner.service.onCharacteristicNotification(address, descriptor.a().b().toString(), true, status);
				} else if (currentBleRequest.type == GattRequest.RequestType.CHARACTERISTIC_INDICATION) {
                    this.owner.service.onCharacteristicIndication(address, descriptor.a().b().toString(), status);
                } else {
					this.owner.service.onCharacteristicNotification(address, descriptor.a().b().toString(), false, status);
				}
			} else {
				this.owner.service.onRequestCompleted(address, currentBleRequest.type, false);
			}
		}
	}
}
