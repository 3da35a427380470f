package com.renreren.talker.callback;

/**
 * Callback with no arguments, signalling only that something finished.
 */
public interface VoidCallbackA {
    void onDone();
}
