/*
 * Pairs an IM conversation type with a peer id in two public fields.
 */
package com.renreren.talker.event;

import com.tencent.imsdk.TIMConversationType;

public class ConversationHolder {
    public TIMConversationType type;
    public String peerId;
}
