/*
 * Binds BroadcomBleLink to its GATT proxy: on connect it stores the proxy and registers the link's
 * callback, and on disconnect it cancels every connection before clearing the reference.
 */
package com.belletor.pttlib.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import a.a.a.a.BluetoothGatt;

/**
 * Supplies the BluetoothGatt proxy to BroadcomBleLink. The cast fails if the profile proxy has another type.
 */
class BroadcomProfileListener implements BluetoothProfile.ServiceListener {
    final BroadcomBleLink owner;

    BroadcomProfileListener(final BroadcomBleLink owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(final int profileId, final BluetoothProfile bluetoothProfile) {
        this.owner.profile = (BluetoothGatt) bluetoothProfile;
        // From registration on, the proxy delivers scan and GATT events to BroadcomGattCallback.
        this.owner.profile.registerApp(this.owner.callback);
    }

    @Override
    public void onServiceDisconnected(final int profileId) {
        // Each connected device goes through profile.cancelConnection, the same call disconnect() makes, before
        // the proxy is dropped.
        for (final BluetoothDevice bluetoothDevice : this.owner.profile.getConnectedDevices()) {
            this.owner.profile.cancelConnection(bluetoothDevice);
        }
        // With profile null, startScan returns early and the callback ignores connection changes.
        this.owner.profile = null;
    }
}
