/*
 * Follows Bluetooth adapter on/off broadcasts for the service. When the adapter turns on, it
 * refreshes the adapter, marks the headset connected if the headset profile already is, and, if a
 * handmic address is saved, schedules an LE scan through ScanLeDevicesTask after 3 s. When the
 * adapter turns off, it reports the headset as disconnected and stops scanning. Other actions and
 * states are ignored.
 */
package com.belletor.pttlib.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.belletor.pttlib.utils.AppPreferences;

/**
 * 蓝牙状态变更接收器
 */
class BluetoothStateReceiver extends BroadcastReceiver {

    final InterpttService service;

    BluetoothStateReceiver(InterpttService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // ERROR is the default for a missing extra, and it matches neither case, so such
            // broadcasts change nothing.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    // From API 18 the adapter comes from BluetoothManager; older devices use the
                    // default adapter and skip the headset check and the delayed scan.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        BluetoothManager bluetoothManager = (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE);
                        service.bluetoothAdapter = bluetoothManager.getAdapter();
                        if (service.bluetoothAdapter != null && service.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
                            // This path only ever sets the state to connected; clearing it is left
                            // to the disconnect paths.
                            service.headsetState = InterpttService.HeadsetState.HEADSET_CONNECTED;
                        }

                        //蓝牙开启且已保存手咪地址时，延迟扫描一次
                        if (service.bluetoothAdapter != null && service.bluetoothAdapter.isEnabled() && AppPreferences.getInstance(context).getHandmicAddress() != null) {
                            // The Handler is bound to the main looper, so the scan starts on the
                            // main thread 3000 ms after the adapter reports on.
                            Handler handler = new Handler(Looper.getMainLooper());
                            ScanLeDevicesTask runnable = new ScanLeDevicesTask(this);
                            handler.postDelayed(runnable, 3000);
                        }
                    } else {
                        service.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    }
                    break;
                case BluetoothAdapter.STATE_OFF:
                    //蓝牙关闭时通知耳机断开，并停止扫描
                    if (service.uiDispatcher != null) {
                        service.uiDispatcher.onHeadsetStateChanged(InterpttService.HeadsetState.HEADSET_DISCONNECTED);
                        service.scanLeDevice(false);
                    }
                    break;
            }
        }
    }
}
