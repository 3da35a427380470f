// Stand-in for the BluetoothKit library (its connection status listener, called under this name only).
package com.inuker.bluetooth.library.connect.a;

public interface a_2 {
    void a(String mac, int status);
}
