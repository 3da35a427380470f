/*
 * Decodes voice-call signals from IM messages and records who the other party is. A message
 * qualifies only if its first element is a custom element whose UTF-8 JSON parses with version 3.
 * The list form returns the first such message not sent by this user.
 */
package com.renreren.talker.helper;

import com.renreren.talker.util.JsonUtils;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMMessage;

import java.util.List;

/**
 * A voice-call signal, sent as the JSON of a custom message element. Version 3 marks a call
 * signal; action is one of VideoCallManager's call actions and duration is in seconds.
 */
public class CustomMessage {
    public static final int VERSION_CALL = 3;

    public int version;
    public String call_id;
    public int room_id;
    public int action;
    public int duration;
    public String[] invited_list;
    /**
     * The other party of the call; not part of the JSON.
     */
    private transient String partner;

    public String getPartner() {
        return partner;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }

    /**
     * The first call signal among received messages, skipping those sent by this user; null if
     * there is none.
     */
    public static CustomMessage convert2VideoCallData(List<TIMMessage> messages) {
        if (messages == null) {
            return null;
        }
        // Messages are checked in list order, and null or self-sent ones are skipped; for example,
        // [own signal, text, peer signal] yields the peer's signal.
        for (TIMMessage message : messages) {
            if (message == null || message.isSelf()) {
                continue;
            }
            CustomMessage data = convert2VideoCallData(message);
            if (data != null) {
                return data;
            }
        }
        return null;
    }

    /**
     * The call signal the message carries, its partner being the sender (or the peer of the
     * conversation for own messages); null for any other message.
     */
    public static CustomMessage convert2VideoCallData(TIMMessage message) {
        if (message == null) {
            return null;
        }
        // Only the first element is read, so a signal held in a later element is not recognised.
        TIMElem elem = message.getElement(0);
        if (!(elem instanceof TIMCustomElem)) {
            return null;
        }
        CustomMessage data;
        try {
            data = JsonUtils.fromJson(new String(((TIMCustomElem) elem).getData(), "UTF-8"), CustomMessage.class);
        } catch (Exception e) {
            return null;
        }
        if (data == null || data.version != VERSION_CALL) {
            return null;
        }
        // For own messages the sender is this user, so the conversation's peer is taken instead;
        // if the conversation is null, the sender is used.
        if (message.isSelf() && message.getConversation() != null) {
            data.setPartner(message.getConversation().getPeer());
        } else {
            data.setPartner(message.getSender());
        }
        return data;
    }
}
