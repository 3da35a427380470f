/*
 * Keeps one BluetoothGatt per device address in connections and offers scan, connect, read, write,
 * notification and service-discovery operations on it. connect, readCharacteristic and
 * writeCharacteristic only put a GattRequest on the service's queue. connectGatt,
 * readGattCharacteristic, writeGattCharacteristic, writeNotifyDescriptor and discoverServices call
 * BluetoothGatt directly and report whether the platform accepted the call, with results arriving
 * later through the callback objects built with this instance. Writes to the TX characteristic are
 * gated by the static writeInProgress flag, which every instance shares. The lookup methods return
 * false or null when the address has no connection.
 */
package com.belletor.pttlib.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.service.InterpttService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

@SuppressLint("NewApi")
public class BleGattManager implements BleTransport, BleGattOps {

    private BluetoothAdapter adapter;
    InterpttService service;
    final Handler handler;
    /**
     * Keyed by device address; connectGatt closes every entry before adding its own, so after it
     * returns the map holds at most one connection.
     */
    Map<String, GattConnection> connections;
    private BluetoothAdapter.LeScanCallback scanCallback = new LeScanCallbackAdapter(this);
    private BluetoothGattCallback gattCallback = new GattCallback(this);
    /**
     * Static, so shared by every instance. It counts writeGattCharacteristic calls and is reset by
     * startScan, connectGatt and disconnect.
     */
    public static int writeCount;
    /**
     * Gate for writes to the TX characteristic. This class sets it before each TX write. It clears
     * it only on a failed write, when writeCount passes 200, or in startScan, connectGatt and
     * disconnect.
     */
    public static boolean writeInProgress;
    /**
     * Throughput counters, updated only while service.getIsLeSpeed() is true.
     */
    long speedStartTime =0;
    float bytesSent =0;
    float packetCount =0;


    /**
     * If BLE is not supported, this returns before connections is created. Only writeGattCharacteristic
     * checks connections for null.
     */
    public BleGattManager(InterpttService service) {
        this.service = service;
        // Handler() binds to the looper of the thread that runs the constructor.
        handler = new Handler();
        if (!this.service.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            this.service.onBleNotSupported();
            return;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) this.service.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        // A missing adapter is reported but construction goes on. connectGatt checks adapter for
        // null; startScan and stopScan do not.
        if (adapter == null) {
            this.service.onNoBluetoothAdapter();
        }
        connections = new HashMap<String, GattConnection>();
    }

    @Override
    public void startScan() {
        writeCount =0;
        writeInProgress =false;
        adapter.startLeScan(scanCallback);
    }

    @Override
    public boolean requestMtu(int mtu, String address) { //Check transport connected before
        if (connections.isEmpty()) {
            return false;
        }
        if (connections.get(address) != null) {
            BluetoothGatt gatt = connections.get(address).gatt;
            if (gatt == null) {
                return false;
            }
            // true only means the request was started; the negotiated MTU is reported later
            // through the GATT callback.
            return gatt.requestMtu(mtu);
        }
        return false;
    }

    @Override
    public boolean connect(String address) {
        service.bleConnectCancelled =false;
        // Nothing connects here: the request is queued and true is returned whatever later happens
        // when it is handled.
        service.enqueueBleRequest( new GattRequest(GattRequest.RequestType.CONNECT_GATT, address));
        return true;
    }

    @Override
    public boolean writeGattCharacteristic(String address, GattCharacteristicWrapper wrapper) {//Check transport connected before
        // The repeated lookups return false for a missing map, a missing entry or a null gatt; the
        // catch swallows anything thrown while reading the entry.
        if (connections == null)
            return false;

        if(connections.get(address) == null)
            return false;

        if (connections.isEmpty()) {
            return false;
        }
        BluetoothGatt gatt = null;
        try {
            if (connections.get(address) == null)
                return false;
            gatt = connections.get(address).gatt;
            if (gatt == null) {
                return false;
            }
        } catch (Exception e) {
        }

        if (gatt != null) {
            BluetoothGattCharacteristic characteristic = wrapper.getCharacteristic();
            // Counts every call that reaches a gatt, TX or not; starting from 0, the 201st call
            // pushes it past 200, which clears the gate so that call can write.
            writeCount++;
            if(writeCount > 200){
                writeCount =0;
                writeInProgress =false;
            }

            // While writeInProgress is set, a TX write returns false without writing and the
            // caller has to try again.
            if (wrapper.getUuid().equals(LibConstants.T3_TX_UUID)) {
                if(!writeInProgress) {
                    writeInProgress = true;
                    if (gatt.writeCharacteristic(characteristic)) {
                        String data = new String(Hex.encodeHex(wrapper.getValue()));
                        if(service.getIsLeSpeed()) {
                            bytesSent += wrapper.getValue().length;
                            long curtime = System.currentTimeMillis();
                            // The first packet only starts the clock: its bytes are added and then
                            // zeroed, so a report covers packets 2 to 301.
                            if(packetCount == 0 ){
                                speedStartTime = curtime;
                                bytesSent=0;
                            }
                            packetCount++;
                            if(packetCount >300) {
                                // Bytes per millisecond equals kilobytes per second: 300 packets
                                // of 180 bytes over 3000 ms give 54000 / 3000 = 18.0.
                                float kbytes = bytesSent / (curtime - speedStartTime);
                                String msg = "BLE speed:" + String.valueOf((kbytes)) + "k/s";
                                service.appendDebugLog("leSpeedTest", msg);
                                // With packetCount back at 0, the next packet restarts the clock.
                                packetCount = 0;
                                bytesSent=0;
                            }
                        }
                        return true;
                    } else {
                        // Releasing the gate on failure lets the next call try again at once
                        // instead of waiting for the 200-call reset.
                        service.appendDebugLog("audio_ble", "outData: failed");
                        writeInProgress = false;
                    }
                }
                return false;
            } else {
                // Non-TX characteristics skip the gate and the speed counters.
                return gatt.writeCharacteristic(characteristic);
            }
        }

        return false;
    }

    @Override
    public boolean writeCharacteristic(String address, GattCharacteristicWrapper wrapper, String type) {
        //Check transport connected before
        if (connections.isEmpty()) {
            return false;
        }

        if (connections.get(address) != null) {
            BluetoothGatt gatt = connections.get(address).gatt;
            if (gatt == null) {
                return false;
            }

            service.appendDebugLog("audio_ble", "requestWriteCharacteristic");
            if (gatt != null && wrapper != null) {
                // Queued under the device's own address, together with type.
                service.enqueueBleRequest( new GattRequest(GattRequest.RequestType.WRITE_CHARACTERISTIC, gatt.getDevice().getAddress(), wrapper, type));
                return true;
            }
        }
        return false;
    }

    @Override
    public void stopScan() {
        service.appendDebugLog("audio_ble", "stopScan");
        adapter.stopLeScan(scanCallback);
    }

    @Override
    public boolean connectGatt(String address) {
        service.appendDebugLog("audio_ble", "connect androidble");
        writeCount =0;
        writeInProgress =false;
        if (adapter == null || address == null) {
            Log.w("blelib", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // close every existing connection before opening a new one
        Iterator<Map.Entry<String, GattConnection>> iter = connections.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, GattConnection> entry = iter.next();
            if (entry.getKey() != null) {
                BluetoothGatt mBluetoothGatt = entry.getValue().gatt;
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                iter.remove();
                try {
                    Thread.sleep(200);
                }
                catch (InterruptedException e)
                {
                }
            }
        }

        final BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            Log.w("blelib", "Device not found.  Unable to connect.");
            return false;
        }

        BluetoothGatt gattConnection=null;
        service.appendDebugLog("audio_ble", "connectGatt ing");
        // autoConnect is true only for supported handmic models with BLE_AUTO_CONNECT on, so the
        // platform connects whenever that device becomes available; setBleSilent records which
        // path was taken.
        if (service.isSupportedHandmicModel(device.getName()) && LibConstants.BLE_AUTO_CONNECT) {
            service.setBleSilent(true);
            gattConnection = device.connectGatt(service, true, gattCallback);
            service.appendDebugLog("audio_ble", "auto connect true");
        } else {
            service.setBleSilent(false);
            gattConnection = device.connectGatt(service, false, gattCallback);
            service.appendDebugLog("audio_ble", "auto connect false");
        }


        if (gattConnection != null) {
            // Recorded as connecting as soon as the platform returns a gatt object, before any
            // link exists.
            connections.put(address, new GattConnection(gattConnection, BluetoothProfile.STATE_CONNECTING));
            return true;
        } else {
            connections.remove(address);
            return false;
        }
    }

    @Override
    public boolean readGattCharacteristic(String address, GattCharacteristicWrapper wrapper) {
        service.appendDebugLog("audio_ble", "readCharacteristic");
        if (connections.isEmpty()) {
            return false;
        }

        if (connections.get(address) != null) {
            BluetoothGatt gatt = connections.get(address).gatt;
            if (gatt == null) {
                return false;
            }
            // Returns whether the read was started; the value arrives through the GATT callback.
            return gatt.readCharacteristic(wrapper.getCharacteristic());
        }
        return false;
    }

    @Override
    public void disconnect(String address) {
        service.appendDebugLog("audio_ble", "disconnect");
        writeCount =0;
        writeInProgress =false;
        // The address argument is not used: every connection is disconnected, given 200 ms,
        // closed, and then the map is emptied.
        for (Map.Entry<String, GattConnection> e : connections.entrySet()) {
            if (e.getKey() != null) {
                BluetoothGatt mBluetoothGatt = e.getValue().gatt;
                mBluetoothGatt.disconnect();

                try {
                    Thread.sleep(200);
                }
                catch (InterruptedException ex)
                {
                }
                mBluetoothGatt.close();
            }
        }
        connections.clear();
    }

    @Override
    public boolean readCharacteristic(String address, GattCharacteristicWrapper wrapper) {
        service.appendDebugLog("audio_ble", "requestReadCharacteristic");
        if (connections.isEmpty()) {
            return false;
        }

        if (connections.get(address) != null) {
            BluetoothGatt gatt = connections.get(address).gatt;
            if (gatt == null) {
                return false;
            }
            if (wrapper == null) {
                return false;
            }

            service.enqueueBleRequest( new GattRequest(GattRequest.RequestType.READ_CHARACTERISTIC, gatt.getDevice().getAddress(), wrapper));
            return true;
        }
        return false;
    }

    @Override
    public ArrayList<GattServiceWrapper> getServices(String address) {
        if (connections.isEmpty()) {
            return null;
        }

        if (connections.get(address) != null) {
            BluetoothGatt gatt = connections.get(address).gatt;
            if (gatt == null) {
                return null;
            }

            // Lists what service discovery found; before discovery completes the platform returns
            // an empty list.
            final List<BluetoothGattService> services = gatt.getServices();
            ArrayList<GattServiceWrapper> wserv = new ArrayList<GattServiceWrapper>();

            // Each call builds new wrapper objects around the same services.
            for (BluetoothGattService serv: services) {
                wserv.add(new GattServiceWrapper(serv));
            }
            return wserv;
        }

        return null;
    }

    @Override
    public boolean writeNotifyDescriptor(String address, GattCharacteristicWrapper wrapper) {
        // The descriptor value depends on the request the service is currently handling, not on
        // the wrapper, so this has to run while that request is current.
        GattRequest request = service.getCurrentRequest();
        service.appendDebugLog("audio_ble", "characteristicNotification");
        if (connections.isEmpty()) {
            return false;
        }

        if (connections.get(address) != null) {
            BluetoothGatt gatt = connections.get(address).gatt;
            if (gatt == null) {
                return false;
            }

            if (gatt != null && wrapper != null) {

                // Only CHARACTERISTIC_STOP_NOTIFICATION turns local notification off; every other
                // request type turns it on.
                boolean enable = request.type != GattRequest.RequestType.CHARACTERISTIC_STOP_NOTIFICATION;
                BluetoothGattCharacteristic characteristic = wrapper.getCharacteristic();
                if (!gatt.setCharacteristicNotification(characteristic, enable)) {
                    return false;
                }

                final BluetoothGattDescriptor desc = characteristic.getDescriptor(InterpttService.CLIENT_CHARACTERISTIC_CONFIG);
                if (desc == null) {
                    return false;
                }

                // NOTIFICATION_KEY and NOTIFICATION_RX write ENABLE_NOTIFICATION_VALUE,
                // CHARACTERISTIC_INDICATION writes ENABLE_INDICATION_VALUE, and any other type,
                // including the stop request, writes DISABLE_NOTIFICATION_VALUE.
                byte[] value = (request.type == GattRequest.RequestType.NOTIFICATION_KEY
                        || request.type == GattRequest.RequestType.NOTIFICATION_RX)
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : ((request.type == GattRequest.RequestType.CHARACTERISTIC_INDICATION)
                        ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

                if (!desc.setValue(value)) {
                    return false;
                }

                // true means the descriptor write was started; completion is reported through the
                // GATT callback.
                return gatt.writeDescriptor(desc);
            }
        }
        return false;
    }

    @Override
    public boolean discoverServices(String address) {
        service.appendDebugLog("audio_ble", "discoverServices");
        if (connections.isEmpty()) {
            return false;
        }
        if (connections.get(address) != null) {
            BluetoothGatt gatt = connections.get(address).gatt;
            if (gatt == null) {
                return false;
            }
            // If discovery cannot start, every connection is torn down, because disconnect ignores
            // its address.
            boolean isReady = gatt.discoverServices();
            if (!isReady) {
                disconnect(address);
            }
            return isReady;
        }
        return false;
    }
}
