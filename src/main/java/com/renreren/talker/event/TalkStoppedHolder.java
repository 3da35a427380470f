/*
 * Event object holding one User; subscribers tell it apart by its type.
 */
package com.renreren.talker.event;

import com.belletor.pttlib.service.model.User;

/**
 * Carries one user; its shape matches UserTalkingHolder, and only the type differs.
 */
public class TalkStoppedHolder {
    public User user;
}
