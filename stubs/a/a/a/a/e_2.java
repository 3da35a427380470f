// Stand-in for the Broadcom BLE SDK (called under these names only): that stack is not on this device, so no proxy ever arrives.
package a.a.a.a;

import android.bluetooth.BluetoothGattDescriptor;

public interface e_2 {
    byte[] a = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
    byte[] b = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
    byte[] c = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

    byte[] c();

    d_2 a();

    boolean a(byte[] value);
}
