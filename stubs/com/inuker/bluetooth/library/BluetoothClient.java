// Stand-in for the BluetoothKit library (its client): hands on to android.bluetooth.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BluetoothClient {
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_FAILURE = -1;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private SearchResponse searchResponse;
    private final Runnable searchTimeout = () -> finishSearch(false);

    public BluetoothClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void search(SearchRequest request, final SearchResponse response) {
        stopSearch();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner leScanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            response.onSearchCanceled();
            return;
        }
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                handler.post(() -> {
                    if (searchResponse == response) {
                        response.onDeviceFounded(toSearchResult(result));
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                handler.post(() -> {
                    if (searchResponse == response) {
                        finishSearch(true);
                    }
                });
            }
        };
        try {
            leScanner.startScan(callback);
        } catch (SecurityException e) {
            response.onSearchCanceled();
            return;
        }
        scanner = leScanner;
        scanCallback = callback;
        searchResponse = response;
        response.onSearchStarted();
        // Only one BLE scan runs, for the request's total duration. BluetoothKit can run a
        // request's classic and BLE search tasks in turn.
        handler.postDelayed(searchTimeout, request.getTotalDuration());
    }

    public void stopSearch() {
        if (searchResponse != null) {
            finishSearch(true);
        }
    }

    private void finishSearch(boolean canceled) {
        handler.removeCallbacks(searchTimeout);
        SearchResponse response = searchResponse;
        searchResponse = null;
        try {
            scanner.stopScan(scanCallback);
        } catch (IllegalStateException | SecurityException e) {
            // The adapter went off: the scan has stopped already.
        }
        scanner = null;
        scanCallback = null;
        if (canceled) {
            response.onSearchCanceled();
        } else {
            response.onSearchStopped();
        }
    }

    private static SearchResult toSearchResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
        if (name == null) {
            try {
                name = device.getName();
            } catch (SecurityException e) {
                name = null;
            }
        }
        return new SearchResult(device, name);
    }

    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        Connection old = connections.remove(mac);
        if (old != null) {
            old.close();
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            handler.post(() -> response.onResponse(CODE_FAILURE, null));
            return;
        }
        Connection connection = new Connection(mac, adapter.getRemoteDevice(mac), options, response);
        connections.put(mac, connection);
        connection.connect();
    }

    public int getConnectStatus(String mac) {
        Connection connection = connections.get(mac);
        return connection == null ? BluetoothProfile.STATE_DISCONNECTED : connection.state;
    }

    public void disconnect(String mac) {
        Connection connection = connections.remove(mac);
        if (connection == null) {
            return;
        }
        connection.close();
        handler.post(() -> notifyStatus(mac, BluetoothProfile.STATE_DISCONNECTED));
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list == null) {
            list = new ArrayList<>();
            statusListeners.put(mac, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /**
     * Turns on notifications of a characteristic of a connected device; each value it sends goes to the response.
     */
    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        Connection connection = connections.get(mac);
        BluetoothGattService gattService = connection == null || connection.gatt == null ? null : connection.gatt.getService(service);
        BluetoothGattCharacteristic characteristic = gattService == null ? null : gattService.getCharacteristic(character);
        if (characteristic == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            response.onResponse(CODE_FAILURE);
            return;
        }
        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
        if (config != null) {
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            connection.gatt.writeDescriptor(config);
        }
        connection.notifyResponses.put(character, response);
        // Success is reported as soon as the descriptor write has been issued, without waiting for
        // the device to confirm it. BluetoothKit answers only after the descriptor write
        // completes.
        response.onResponse(CODE_SUCCESS);
    }

    private void notifyStatus(String mac, int status) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list == null) {
            return;
        }
        for (BleConnectStatusListener listener : new ArrayList<>(list)) {
            listener.onConnectStatusChanged(mac, status);
        }
    }

    private class Connection extends BluetoothGattCallback {
        final String mac;
        final BluetoothDevice device;
        final BleConnectOptions options;
        BleConnectResponse response;
        BluetoothGatt gatt;
        int state = BluetoothProfile.STATE_DISCONNECTED;
        int connectTries;
        int discoverTries;
        final Map<UUID, BleNotifyResponse> notifyResponses = new HashMap<>();
        final Runnable timeout = this::onTimeout;

        Connection(String mac, BluetoothDevice device, BleConnectOptions options,
                   BleConnectResponse response) {
            this.mac = mac;
            this.device = device;
            this.options = options;
            this.response = response;
        }

        boolean current() {
            return connections.get(mac) == this;
        }

        void connect() {
            state = BluetoothProfile.STATE_CONNECTING;
            try {
                gatt = device.connectGatt(context, false, this);
            } catch (SecurityException e) {
                gatt = null;
            }
            if (gatt == null) {
                state = BluetoothProfile.STATE_DISCONNECTED;
                retryOrFail();
                return;
            }
            handler.postDelayed(timeout, options.getConnectTimeout());
        }

        void discover() {
            if (!gatt.discoverServices()) {
                onDiscoverFailed();
                return;
            }
            handler.postDelayed(timeout, options.getServiceDiscoverTimeout());
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (!current() || g != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    state = BluetoothProfile.STATE_CONNECTED;
                    notifyStatus(mac, state);
                    if (response != null) {
                        handler.removeCallbacks(timeout);
                        discover();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    boolean wasConnected = state == BluetoothProfile.STATE_CONNECTED;
                    close();
                    if (wasConnected) {
                        notifyStatus(mac, state);
                    }
                    if (response != null) {
                        retryOrFail();
                    } else {
                        connections.remove(mac);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            handler.post(() -> {
                BleNotifyResponse target = notifyResponses.get(characteristic.getUuid());
                if (current() && g == gatt && target != null) {
                    target.onNotify(characteristic.getService().getUuid(), characteristic.getUuid(), value);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (!current() || g != gatt || response == null) {
                    return;
                }
                handler.removeCallbacks(timeout);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    answer(CODE_SUCCESS, new BleGattProfile(g.getServices()));
                } else {
                    onDiscoverFailed();
                }
            });
        }

        void onTimeout() {
            if (!current() || response == null) {
                return;
            }
            if (state == BluetoothProfile.STATE_CONNECTED) {
                onDiscoverFailed();
            } else {
                close();
                retryOrFail();
            }
        }

        void onDiscoverFailed() {
            if (discoverTries < options.getServiceDiscoverRetry()) {
                discoverTries++;
                discover();
                return;
            }
            close();
            notifyStatus(mac, state);
            connections.remove(mac);
            answer(CODE_FAILURE, null);
        }

        void retryOrFail() {
            if (connectTries < options.getConnectRetry()) {
                connectTries++;
                connect();
                return;
            }
            connections.remove(mac);
            answer(CODE_FAILURE, null);
        }

        void answer(int code, BleGattProfile profile) {
            BleConnectResponse target = response;
            response = null;
            if (target != null) {
                target.onResponse(code, profile);
            }
        }

        void close() {
            handler.removeCallbacks(timeout);
            state = BluetoothProfile.STATE_DISCONNECTED;
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }
    }
}
