/*
 * Public-field record for a chat, keeping both an int convType and the IM SDK's
 * TIMConversationType.
 */
package com.renreren.talker.model;

import com.tencent.imsdk.TIMConversationType;

public class ChatModel {

    public long msgId;
    public String chatWith;
    public String convId;
    public int convType;
    public String memberId;
    public TIMConversationType conversationType;
}
