/*
 * Wraps a list of IM conversations in one public field, null by default.
 */
package com.renreren.talker.event;

import com.tencent.imsdk.TIMConversation;

import java.util.List;

public class ConversationListHolder {
    public List<TIMConversation> conversations;
}
