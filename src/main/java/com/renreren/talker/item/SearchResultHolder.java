package com.renreren.talker.item;

import com.inuker.bluetooth.library.search.SearchResult;

/**
 * Keeps rssi as a separate field beside the search result.
 */
public class SearchResultHolder {
    public SearchResult result;
    public int rssi;
}
