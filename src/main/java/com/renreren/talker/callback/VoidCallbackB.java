package com.renreren.talker.callback;

/**
 * Callback with no arguments; its shape matches VoidCallbackA, but the types differ.
 */
public interface VoidCallbackB {
    void onCompleted();
}
