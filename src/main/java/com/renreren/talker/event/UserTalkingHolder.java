/*
 * Event object holding one User, null until set; subscribers match its type.
 */
package com.renreren.talker.event;

import com.belletor.pttlib.service.model.User;

/**
 * Carries one user; its shape matches TalkStoppedHolder, and only the type differs.
 */
public class UserTalkingHolder {
    public User user;
}
