/*
 * Wraps a list of IM messages in one public field, null by default.
 */
package com.renreren.talker.event;

import com.tencent.imsdk.TIMMessage;

import java.util.List;

public class MessageListHolder {
    public List<TIMMessage> messages;
}
