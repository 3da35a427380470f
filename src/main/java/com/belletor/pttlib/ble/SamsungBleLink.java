/*
 * Plays the same role as BroadcomBleLink for the a.b.a.a.a.a GATT proxy: connect, read and write
 * requests are queued, the *Gatt calls go straight to the proxy, and a two-step notification
 * switch is finished by SamsungGattCallback. No connected address is kept. Its callback queues
 * service discovery and calls disconnect on error statuses and on disconnection.
 * SamsungProfileListener sets and clears profile.
 */
package com.belletor.pttlib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.belletor.pttlib.service.InterpttService;

import java.util.ArrayList;
import java.util.List;

import a.b.a.a.a.a.BluetoothGatt;
import a.b.a.a.a.a.BluetoothGattAdapter;
import a.b.a.a.a.a.BluetoothGattCallback;
import a.b.a.a.a.a.BluetoothGattCharacteristic;
import a.b.a.a.a.a.BluetoothGattDescriptor;
import a.b.a.a.a.a.BluetoothGattService;

/**
 * BleTransport and BleGattOps over the BluetoothGatt proxy, which arrives asynchronously. Until then profile
 * is null, and methods that dereference it throw.
 */
public class SamsungBleLink implements BleTransport, BleGattOps {
    /**
     * Registered with the proxy by SamsungProfileListener.
     */
    final BluetoothGattCallback callback;
    private final BluetoothProfile.ServiceListener profileListener;
    BluetoothGatt profile;
    InterpttService service;
    private BluetoothAdapter adapter;
    /**
     * Makes repeated startScan or stopScan calls do nothing.
     */
    private boolean enabled;

    /**
     * Requests the GATT profile proxy, which arrives later in
     * SamsungProfileListener.onServiceConnected.
     */
    public SamsungBleLink(final InterpttService service) {
        this.callback = new SamsungGattCallback(this);
        this.profileListener = new SamsungProfileListener(this);
        this.service = service;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, no profile is ever requested.
        if (this.adapter == null) {
            service.onNoBluetoothAdapter();
        } else {
            BluetoothGattAdapter.getProfileProxy(service, this.profileListener, BluetoothProfile.GATT);
        }
    }

    @Override
    public void startScan() {
        if (this.enabled) {
            return;
        }
        // Returns without setting enabled, so a later call can try again once the profile arrives.
        if (this.profile == null) {
            this.enabled = false;
            return;
        }
        this.enabled = true;
        this.profile.startScan();
    }

    @Override
    public boolean requestMtu(final int mtu, final String address) {
        return true;
    }

    @Override
    public boolean connect(final String address) {
        // No check for an existing connection. It only queues a request, and true means queued.
        this.service.enqueueBleRequest(new GattRequest(GattRequest.RequestType.CONNECT_GATT, address));
        return true;
    }

    @Override
    public boolean writeCharacteristic(final String address, final GattCharacteristicWrapper gattCharacteristicWrapper, final String value) {
        // The value string is ignored; the characteristic wrapper carries the data.
        this.service.enqueueBleRequest(new GattRequest(GattRequest.RequestType.WRITE_CHARACTERISTIC, address, gattCharacteristicWrapper));
        return true;
    }

    @Override
    public void stopScan() {
        if (this.enabled) {
            if (this.profile == null) {
                return;
            }
            this.enabled = false;
            this.profile.stopScan();
        }
    }

    /**
     * Direct proxy connection, while connect only queues a CONNECT_GATT request. A malformed
     * address makes getRemoteDevice throw IllegalArgumentException.
     */
    @Override
    public boolean connectGatt(final String address) {
        final BluetoothDevice remoteDevice = this.adapter.getRemoteDevice(address);
        return this.profile.connect(remoteDevice, false);
    }

    @Override
    public boolean writeGattCharacteristic(final String address, final GattCharacteristicWrapper gattCharacteristicWrapper) {
        // The value must already be set on the wrapped characteristic; the result arrives in
        // SamsungGattCallback.onCharacteristicWrite.
        return this.profile.writeCharacteristic(gattCharacteristicWrapper.getSamsungCharacteristic());
    }

    /**
     * The wrapped characteristic is handed to the proxy as it is; the result arrives in
     * onCharacteristicRead.
     */
    @Override
    public boolean readGattCharacteristic(final String address, final GattCharacteristicWrapper gattCharacteristicWrapper) {
        return this.profile.readCharacteristic(gattCharacteristicWrapper.getSamsungCharacteristic());
    }

    /**
     * SamsungGattCallback also calls this on connection errors, failed discovery and
     * disconnection.
     */
    @Override
    public void disconnect(final String address) {
        final BluetoothDevice remoteDevice = this.adapter.getRemoteDevice(address);
        this.profile.cancelConnection(remoteDevice);
    }

    @Override
    public boolean readCharacteristic(final String address, final GattCharacteristicWrapper gattCharacteristicWrapper) {
        this.service.enqueueBleRequest(new GattRequest(GattRequest.RequestType.READ_CHARACTERISTIC, address, gattCharacteristicWrapper));
        return true;
    }

    @Override
    public ArrayList<GattServiceWrapper> getServices(final String address) {
        // A new list per call with one wrapper per proxy service; the cast gives the loop a typed
        // element.
        ArrayList<GattServiceWrapper> list = new ArrayList<GattServiceWrapper>();
        final BluetoothDevice remoteDevice = this.adapter.getRemoteDevice(address);
        for (final BluetoothGattService gattService : (List<BluetoothGattService>) this.profile.getServices(remoteDevice)) {
            list.add(new GattServiceWrapper(gattService));
        }
        return list;
    }

    @Override
    public boolean writeNotifyDescriptor(final String address, final GattCharacteristicWrapper gattCharacteristicWrapper) {
        // Only reads the descriptor. SamsungGattCallback.onDescriptorRead compares it with the
        // value the current request expects and writes it if different, so a stop request is
        // carried by DISABLE_NOTIFICATION_VALUE rather than by this flag.
        final BluetoothGattCharacteristic characteristic = gattCharacteristicWrapper.getSamsungCharacteristic();
        // Always passes true, whatever the current request type.
        if (this.profile.setCharacteristicNotification(characteristic, true)) {
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(InterpttService.CLIENT_CHARACTERISTIC_CONFIG);
            // A characteristic without the client configuration descriptor cannot be switched, so
            // false is returned.
            if (descriptor == null) {
                return false;
            }
            return this.profile.readDescriptor(descriptor);
        }
        return false;
    }

    @Override
    public boolean discoverServices(final String address) {
        // Asks the profile about the device, unlike BroadcomBleLink, which always answers true.
        return this.profile.discoverServices(this.adapter.getRemoteDevice(address));
    }
}
