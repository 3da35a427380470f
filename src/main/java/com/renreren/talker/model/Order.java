/*
 * Public-field record of a message id, its TIMConversation, a group name, a time and a voice path.
 */
package com.renreren.talker.model;

import com.tencent.imsdk.TIMConversation;

public class Order {

    public String messageId;
    public TIMConversation conversation;
    public String groupName;
    public long time;
    public String voicePath;
}
