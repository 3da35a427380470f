package com.renreren.talker.event;

import com.belletor.pttlib.service.model.User;

/**
 * Carries one user; its shape matches UserHolderB, and only the type differs.
 */
public class UserHolderA {
    public User user;
}
