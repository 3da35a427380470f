/*
 * Binds SamsungBleLink to its GATT proxy: on connect it stores the proxy and registers the link's
 * callback, and on disconnect it clears the reference.
 */
package com.belletor.pttlib.ble;

import android.bluetooth.BluetoothProfile;

/**
 * Supplies the BluetoothGatt proxy to SamsungBleLink. The cast fails if the profile proxy has another type.
 */
class SamsungProfileListener implements BluetoothProfile.ServiceListener {
    final SamsungBleLink owner;

    SamsungProfileListener(final SamsungBleLink owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(final int profileId, final BluetoothProfile bluetoothProfile) {
        this.owner.profile = (a.b.a.a.a.a.BluetoothGatt) bluetoothProfile;
        // After registration the proxy's events reach SamsungGattCallback.
        this.owner.profile.registerApp(this.owner.callback);
    }

    @Override
    public void onServiceDisconnected(final int profileId) {
        // Only clears the reference; connected devices are not released here.
        this.owner.profile = null;
    }
}
