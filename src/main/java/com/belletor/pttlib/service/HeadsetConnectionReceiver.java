/*
 * Reacts to adapter connection-state broadcasts. A connection starts an LE device scan in the
 * service. A disconnection reports the headset as disconnected through uiDispatcher when one
 * exists. Any other state, including a missing extra, falls through.
 */
package com.belletor.pttlib.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HeadsetConnectionReceiver extends BroadcastReceiver {

    final private InterpttService service;

    HeadsetConnectionReceiver(InterpttService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
        switch (state) {
            case BluetoothAdapter.STATE_CONNECTED:
                // A connection only starts scanning; no connected headset state is reported here.
                service.scanLeDevice(true);
                break;
            case BluetoothAdapter.STATE_DISCONNECTED:
                if (service.uiDispatcher != null) {
                    service.uiDispatcher.onHeadsetStateChanged(InterpttService.HeadsetState.HEADSET_DISCONNECTED);
                }
                break;
        }
    }
}
