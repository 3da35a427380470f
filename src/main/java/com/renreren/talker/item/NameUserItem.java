package com.renreren.talker.item;

import com.renreren.talker.model.UserInfo;

/**
 * Pairs a display name with its user.
 */
public class NameUserItem {
    public String name;
    public UserInfo user;
}
