package com.belletor.pttlib.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import a.a.a.a.a_2;

/**
 * Supplies the a_2 proxy to BroadcomBleLink. The cast fails if the profile proxy has another type.
 */
class BroadcomProfileListener implements BluetoothProfile.ServiceListener {
    final BroadcomBleLink owner;

    BroadcomProfileListener(final BroadcomBleLink owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(final int profileId, final BluetoothProfile bluetoothProfile) {
        this.owner.profile = (a_2) bluetoothProfile;
        this.owner.profile.a(this.owner.callback);
    }

    @Override
    public void onServiceDisconnected(final int profileId) {
        // Each connected device goes through profile.a, the same call disconnect() makes, before
        // the proxy is dropped.
        for (final BluetoothDevice bluetoothDevice : this.owner.profile.getConnectedDevices()) {
            this.owner.profile.a(bluetoothDevice);
        }
        this.owner.profile = null;
    }
}
