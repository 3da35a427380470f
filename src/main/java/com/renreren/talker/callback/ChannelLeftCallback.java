/*
 * Lets a caller continue once the talk service has left its channel.
 */
package com.renreren.talker.callback;

/**
 * Called once the talk service is in no channel (channel id 0).
 */
public interface ChannelLeftCallback {
    void onChannelLeft();
}
