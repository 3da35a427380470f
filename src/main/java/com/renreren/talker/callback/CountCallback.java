package com.renreren.talker.callback;

/**
 * Reports a count, labelled by a type string.
 */
public interface CountCallback {
    void onCount(String type, int count);
}
