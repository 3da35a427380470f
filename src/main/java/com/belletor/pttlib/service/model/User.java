/*
 * Plain data holder for a user's identity, talking flags, audio source, avatar and current
 * channel.
 */
package com.belletor.pttlib.service.model;

import androidx.annotation.Keep;

import junit.framework.Assert;

@Keep
public class User{

    public boolean isCurrent;
    public boolean isTalking = false;
    public boolean isLocalTalking = false;
    private Channel channel;
    public int iId;
    public String name;
    public String nick;
    public int session;
    public String listen;
    public int audioSource;
    public byte[] avatar;

    public User() {

    }

    /**
     * Returns iId, so users with the same id share a hash value. Because equals is not overridden,
     * hash-based collections still compare users by identity.
     */
    public final int hashCode() {
        return this.iId;
    }

    public void setChannel(Channel channel) {
        // A null channel throws an AssertionFailedError and leaves the current channel in place.
        Assert.assertNotNull(channel);
        this.channel = channel;
    }

    public final Channel getChannel() {
        return channel;
    }
}
