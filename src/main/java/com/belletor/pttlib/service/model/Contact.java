/*
 * Plain data holder for a contact's presence flags, id, nick, avatar bytes, selection state and
 * audio source. The full constructor assigns each argument as given, so the avatar field holds the
 * caller's own array.
 */
package com.belletor.pttlib.service.model;

import androidx.annotation.Keep;

@Keep
public class Contact {
    public boolean pending;
    public boolean online;
    public int iId;
    public String nick;
    public byte[] avatar;
    public boolean selected = false;
    public int audioSource;

    public Contact() {

    }

    public Contact(boolean pending, boolean online, int iId, String nick, byte[] avatar, boolean selected, int audioSource) {
        this.pending = pending;
        this.online = online;
        this.iId = iId;
        this.nick = nick;
        this.avatar = avatar;
        this.selected = selected;
        this.audioSource = audioSource;
    }
}
