// Stand-in for the Tencent IM SDK 4.x (in-process IM for all users of this app): called members only.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
    List<TIMElem> elems = new ArrayList<>();
    TIMConversation conversation;
    String sender;
    long timestamp = System.currentTimeMillis() / 1000;
    long uniqueId;
    TIMMessageStatus status = TIMMessageStatus.Sending;
    private int customInt;

    public int addElement(TIMElem elem) {
        if (elem == null) {
            return 1;
        }
        elems.add(elem);
        return 0;
    }

    public TIMElem getElement(int i) {
        return i >= 0 && i < elems.size() ? elems.get(i) : null;
    }

    public TIMConversation getConversation() {
        return conversation;
    }

    public String getSender() {
        return sender;
    }

    public TIMGroupMemberInfo getSenderGroupMemberProfile() {
        if (conversation == null || conversation.getType() != TIMConversationType.Group) {
            return null;
        }
        TIMGroupMemberInfo info = TIMGroupManager.getInstance().member(conversation.getPeer(), sender);
        return info != null ? info : new TIMGroupMemberInfo(sender);
    }

    public boolean isSelf() {
        return sender == null || conversation == null || sender.equals(conversation.owner);
    }

    public long timestamp() {
        return timestamp;
    }

    public TIMMessageStatus status() {
        return status;
    }

    public long getMsgUniqueId() {
        return uniqueId;
    }

    public int getCustomInt() {
        return customInt;
    }

    public void setCustomInt(int value) {
        customInt = value;
    }

    public boolean remove() {
        return conversation != null && conversation.messages.remove(this);
    }

    TIMMessage copyTo(TIMConversation target) {
        TIMMessage copy = new TIMMessage();
        copy.elems = elems;
        copy.conversation = target;
        copy.sender = sender;
        copy.timestamp = timestamp;
        copy.uniqueId = uniqueId;
        copy.status = TIMMessageStatus.SendSucc;
        return copy;
    }
}
