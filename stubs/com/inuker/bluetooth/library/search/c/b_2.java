// Stand-in for the BluetoothKit library (its search response, called under this name only).
package com.inuker.bluetooth.library.search.c;

import com.inuker.bluetooth.library.search.SearchResult;

public interface b_2 {
    void a();

    void a(SearchResult result);

    void b();

    void c();
}
