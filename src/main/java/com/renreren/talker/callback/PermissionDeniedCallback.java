/*
 * Lets a caller learn that a channel request was refused.
 */
package com.renreren.talker.callback;

/**
 * Receives a refused channel request: who asked, and the channel's token.
 */
public interface PermissionDeniedCallback {
    void onPermissionDenied(String requester, int channelToken);
}
