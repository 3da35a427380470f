/*
 * Plain data holder for a channel's id, name, creator, access-related strings and member counts.
 * @Keep stops code shrinking from removing or renaming the class.
 */
package com.belletor.pttlib.service.model;

import androidx.annotation.Keep;

@Keep
public class Channel {
    public int id;
    public String name;
    public int creatorId;
    public String creatorNick;
    public String priors;
    public String mutes;
    public String monitors;
    public String pwd;
    public int userCount;
    public int memberCount;
    public boolean isTemporary = false;
    /**
     * Starts at -1, not 0, until something assigns it.
     */
    public int expanded = -1;
    public boolean searchable = false;
    public boolean needApply = false;
    public boolean allowOrderBg = false;

}
