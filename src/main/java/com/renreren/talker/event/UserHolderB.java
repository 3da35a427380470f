package com.renreren.talker.event;

import com.belletor.pttlib.service.model.User;

/**
 * Carries one user; its shape matches UserHolderA, and only the type differs.
 */
public class UserHolderB {
    public User user;
}
