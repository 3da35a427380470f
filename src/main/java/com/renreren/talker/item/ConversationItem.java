package com.renreren.talker.item;

import com.renreren.talker.model.UserInfo;
import com.tencent.imsdk.TIMConversation;

/**
 * The swipe-menu state and selection are held here, next to the conversation and user.
 */
public class ConversationItem {
    public TIMConversation conversation;
    public UserInfo user;
    public boolean selected = false;
    public int menuState;
}
