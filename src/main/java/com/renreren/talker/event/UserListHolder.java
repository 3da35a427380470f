package com.renreren.talker.event;

import com.renreren.talker.model.UserInfo;

import java.util.List;

/**
 * Carries a list of UserInfo together with one boolean selected flag.
 */
public class UserListHolder {
    public List<UserInfo> users;
    public boolean selected;
}
