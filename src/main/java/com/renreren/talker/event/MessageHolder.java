/*
 * Wraps one IM message in a public field that stays null until assigned.
 */
package com.renreren.talker.event;

import com.tencent.imsdk.TIMMessage;

public class MessageHolder {
    public TIMMessage message;
}
