package com.renreren.talker.callback;

/**
 * Reports a label together with a long duration.
 */
public interface TimedCallback {
    void onTimed(String what, long duration);
}
