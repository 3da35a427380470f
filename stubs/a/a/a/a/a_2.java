// Stand-in for the Broadcom BLE SDK (called under these names only): that stack is not on this device, so no proxy ever arrives.
package a.a.a.a;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.List;

public interface a_2 extends BluetoothProfile {
    boolean a(c_2 callback);

    void a();

    void b();

    boolean a(BluetoothDevice device, boolean autoConnect);

    void a(BluetoothDevice device);

    boolean b(BluetoothDevice device);

    List<h> c(BluetoothDevice device);

    boolean a(d_2 characteristic);

    boolean b(d_2 characteristic);

    boolean a(d_2 characteristic, boolean enable);

    boolean a(e_2 descriptor);

    boolean b(e_2 descriptor);
}
