// Stand-in for the BluetoothKit library (its connect response, called under this name only).
package com.inuker.bluetooth.library.connect.c;

import com.inuker.bluetooth.library.model.BleGattProfile;

public interface a_2 {
    void a(int code, BleGattProfile profile);
}
