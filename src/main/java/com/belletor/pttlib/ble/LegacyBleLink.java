package com.belletor.pttlib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.belletor.pttlib.service.InterpttService;

import java.util.ArrayList;

import a.a.a.a.a_2;
import a.a.a.a.b_2;
import a.a.a.a.c_2;
import a.a.a.a.d_2;
import a.a.a.a.e_2;
import a.a.a.a.h;

/**
 * BleTransport and BleGattOps over the a_2 proxy, which arrives asynchronously through
 * profileListener. Until then profile is null, and any method that dereferences it throws.
 */
public class LegacyBleLink implements BleTransport, BleGattOps {
    final c_2 callback;
    private final BluetoothProfile.ServiceListener profileListener;
    a_2 profile;
    String connectedAddress;
    InterpttService service;
    private BluetoothAdapter adapter;
    private boolean enabled;

    public LegacyBleLink(final InterpttService sapService) {
        this.callback = new LegacyGattCallback(this);
        this.profileListener = new LegacyProfileListener(this);
        this.service = sapService;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, no profile is ever requested.
        if (this.adapter == null) {
            sapService.onNoBluetoothAdapter();
        } else {
            b_2.a(sapService, this.profileListener, 7);
        }
    }

    @Override
    public void enable() {
        if (this.enabled) {
            return;
        }
        // Returns without setting enabled, so a later call can try again once the profile arrives.
        if (this.profile == null) {
            this.enabled = false;
            return;
        }
        this.enabled = true;
        this.profile.a();
    }

    @Override
    public boolean verifyPermission(final int n, final String s) {
        return true;
    }

    @Override
    public boolean connect(final String s) {
        // Refuses while a device is connected. Otherwise it only queues a request, and true means
        // queued.
        if (this.connectedAddress != null) {
            return false;
        }
        this.service.enqueueBleRequest(new GattRequest(GattRequest.RequestType.CONNECT_GATT, s));
        return true;
    }

    @Override
    public boolean writeCharacteristic(final String s, final GattCharacteristicWrapper gattCharacteristicWrapper, final String s2) {
        // The value string is ignored; the characteristic wrapper carries the data.
        this.service.enqueueBleRequest(new GattRequest(GattRequest.RequestType.WRITE_CHARACTERISTIC, s, gattCharacteristicWrapper));
        return true;
    }

    @Override
    public void disable() {
        if (this.enabled) {
            // The enabled flag stays set if the profile is gone.
            if (this.profile == null) {
                return;
            }
            this.enabled = false;
            this.profile.b();
        }
    }

    @Override
    public boolean isReady(final String s) {
        return true;
    }

    @Override
    public boolean connectGatt(final String s) {
        final BluetoothDevice remoteDevice = this.adapter.getRemoteDevice(s);
        return this.profile.a(remoteDevice, false);
    }

    @Override
    public boolean enableNotification(final String s, final GattCharacteristicWrapper gattCharacteristicWrapper) {
        return this.profile.b(gattCharacteristicWrapper.getBroadcomCharacteristic());
    }

    @Override
    public boolean writeDescriptor(final String s, final GattCharacteristicWrapper gattCharacteristicWrapper) {
        if (gattCharacteristicWrapper.getBroadcomCharacteristic() != null) {
            return this.profile.a(gattCharacteristicWrapper.getBroadcomCharacteristic());
        }
        return false;
    }

    @Override
    public void disconnect(final String s) {
        final BluetoothDevice remoteDevice = this.adapter.getRemoteDevice(s);
        this.profile.a(remoteDevice);
    }

    @Override
    public boolean readCharacteristic(final String s, final GattCharacteristicWrapper gattCharacteristicWrapper) {
        this.service.enqueueBleRequest(new GattRequest(GattRequest.RequestType.READ_CHARACTERISTIC, s, gattCharacteristicWrapper));
        return true;
    }

    @Override
    public ArrayList<GattServiceWrapper> getServices(final String s) {
        ArrayList<GattServiceWrapper> list = new ArrayList<GattServiceWrapper>();
        final BluetoothDevice remoteDevice = this.adapter.getRemoteDevice(s);
        for (final h gattService : this.profile.c(remoteDevice)) {
            list.add(new GattServiceWrapper(gattService));
        }
        return list;
    }

    @Override
    public boolean writeNotifyDescriptor(final String s, final GattCharacteristicWrapper gattCharacteristicWrapper) {
        final GattRequest currentBleRequest = this.service.getCurrentRequest();
        final d_2 broadcomCharacteristic = gattCharacteristicWrapper.getBroadcomCharacteristic();
        // Passes false only for a stop-notification request. A current request must exist.
        if (this.profile.a(broadcomCharacteristic, !(currentBleRequest.type == GattRequest.RequestType.CHARACTERISTIC_STOP_NOTIFICATION))) {
            final e_2 descriptor = broadcomCharacteristic.a(InterpttService.CLIENT_CHARACTERISTIC_CONFIG);
            // A characteristic without the client configuration descriptor cannot be switched, so
            // false is returned.
            if (descriptor == null) {
                return false;
            }
            return this.profile.a(descriptor);
        }
        return false;
    }
}
