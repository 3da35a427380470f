/*
 * Lets a caller continue once the mic has started talking.
 */
package com.renreren.talker.callback;

/**
 * Called once the mic has started talking.
 */
public interface TalkStartCallback {
    void onTalkStarted();
}
