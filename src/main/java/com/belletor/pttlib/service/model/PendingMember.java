/*
 * Plain data holder pairing a user id and nick with the channel id they target and a comment. The
 * empty constructor leaves the strings null and the ints 0.
 */
package com.belletor.pttlib.service.model;

import androidx.annotation.Keep;

@Keep
public class PendingMember {
    public int iId;
    public int targetChanId;
    public String nick;
    public String comment;

    public PendingMember(){}
    public PendingMember(int iId, int targetChanId, String nick, String comment) {
        this.iId = iId;
        this.targetChanId = targetChanId;
        this.nick = nick;
        this.comment = comment;
    }
}
