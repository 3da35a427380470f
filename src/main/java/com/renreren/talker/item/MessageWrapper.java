package com.renreren.talker.item;

import com.tencent.imsdk.TIMMessage;

/**
 * Wraps one message, which is null until assigned.
 */
public class MessageWrapper {
    public TIMMessage message;
}
