// Stand-in for the Broadcom BLE SDK (called under these names only): that stack is not on this device, so no proxy ever arrives.
package a.a.a.a;

import android.bluetooth.BluetoothProfile;
import android.content.Context;

public class BluetoothGattAdapter {

    public static boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        return false;
    }
}
