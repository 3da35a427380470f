// Stand-in for the Broadcom BLE SDK (called under these names only): that stack is not on this device, so no proxy ever arrives.
package a.a.a.a;

import android.bluetooth.BluetoothDevice;

public abstract class c_2 {

    public void a(d_2 characteristic, int status) {
    }

    public void a(d_2 characteristic) {
    }

    public void a(e_2 descriptor, int status) {
    }

    public void a(BluetoothDevice device, int status, int newState) {
    }

    public void a(BluetoothDevice device, int rssi, byte[] scanRecord) {
    }

    public void a(int status) {
    }

    public void b(BluetoothDevice device, int status) {
    }

    public void b(e_2 descriptor, int status) {
    }
}
