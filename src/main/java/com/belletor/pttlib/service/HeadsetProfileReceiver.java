/*
 * Maps headset profile connection broadcasts to a HeadsetState and sends it through uiDispatcher
 * when one exists. Only CONNECTED maps to HEADSET_CONNECTED. Connecting, disconnecting and a
 * missing extra, which defaults to DISCONNECTED, all map to HEADSET_DISCONNECTED.
 */
package com.belletor.pttlib.service;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HeadsetProfileReceiver extends BroadcastReceiver {
    private final InterpttService service;

    HeadsetProfileReceiver(InterpttService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // A broadcast with no action is ignored.
            if (action == null) {
                return;
            }
            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                int newState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                InterpttService.HeadsetState state = newState == BluetoothProfile.STATE_CONNECTED ? InterpttService.HeadsetState.HEADSET_CONNECTED : InterpttService.HeadsetState.HEADSET_DISCONNECTED;
                if (service.uiDispatcher != null) {
                    service.uiDispatcher.onHeadsetStateChanged(state);
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }
}
