/*
 * Plain holder linking an id string to a UserInfo, both null until set.
 */
package com.renreren.talker.item;

import com.renreren.talker.model.UserInfo;

/**
 * Pairs a user id with its user.
 */
public class ContactItem {
    public String userId;
    public UserInfo user;
}
