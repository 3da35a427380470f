// Stand-in for the BluetoothKit library: called members only.
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

public class SearchResult {
    public final BluetoothDevice a;
    private final String name;

    public SearchResult(BluetoothDevice device, String name) {
        this.a = device;
        this.name = name;
    }

    public String a() {
        return name;
    }

    public String b() {
        return a.getAddress();
    }
}
