// Stand-in for the Tencent IM SDK 4.x (a client of the IM cloud that the server stand-in stubs/server/ApiServer keeps): called members only.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TIMConversation {
    final String owner;
    private final TIMConversationType type;
    private final String peer;
    final List<TIMMessage> messages = new CopyOnWriteArrayList<>();
    long unread;

    TIMConversation(String owner, TIMConversationType type, String peer) {
        this.owner = owner;
        this.type = type;
        this.peer = peer;
    }

    public String getPeer() {
        return peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    public String getGroupName() {
        return type == TIMConversationType.Group ? TIMManager.getInstance().groupName(peer) : "";
    }

    public long getUnreadMessageNum() {
        return unread;
    }

    public TIMMessage getLastMsg() {
        int n = messages.size();
        return n == 0 ? null : messages.get(n - 1);
    }

    public void getLocalMessage(int count, TIMMessage last, final TIMValueCallBack<List<TIMMessage>> cb) {
        if (owner == null) {
            TIMManager.fail(cb, TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<TIMMessage> all = new ArrayList<>(messages);
        int end = all.size();
        if (last != null) {
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i) == last || all.get(i).uniqueId == last.uniqueId) {
                    end = i;
                    break;
                }
            }
        }
        final List<TIMMessage> result = new ArrayList<>();
        for (int i = end - 1; i >= 0 && result.size() < count; i--) {
            result.add(all.get(i));
        }
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess(result);
            }
        });
    }

    /**
     * Marks the conversation read, here and on the server; a null callback is allowed.
     */
    public void setReadMessage(TIMMessage last, final TIMCallBack cb) {
        unread = 0;
        if (TIMManager.getInstance().call(cb, "im/read", "type", type.name(), "peer", peer) != null && cb != null) {
            TIMManager.post(cb::onSuccess);
        }
    }

    public void deleteLocalMessage(final TIMCallBack cb) {
        messages.clear();
        unread = 0;
        if (TIMManager.getInstance().call(cb, "im/clear", "type", type.name(), "peer", peer) != null) {
            TIMManager.post(cb::onSuccess);
        }
    }

    public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> cb) {
        TIMManager.getInstance().send(this, msg, false, cb);
    }

    public void sendOnlineMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> cb) {
        TIMManager.getInstance().send(this, msg, true, cb);
    }

    TIMMessage find(long id) {
        for (TIMMessage msg : messages) {
            if (msg.uniqueId == id) {
                return msg;
            }
        }
        return null;
    }
}
