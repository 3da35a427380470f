// Stand-in for the Tencent IM SDK 4.x (in-process IM for all users of this app): called members only.
package com.tencent.imsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class TIMManager {
    static final int ERR_FILE = 6004;
    static final int ERR_NOT_INIT = 6013;
    static final int ERR_NOT_LOGGED_IN = 6014;
    static final int ERR_INVALID_PARAMS = 6017;
    static final int ERR_NOT_MEMBER = 10007;
    static final int ERR_NO_GROUP = 10010;

    private static final TIMManager instance = new TIMManager();
    private static Handler handler;

    private final Map<String, Map<String, TIMConversation>> conversations = new HashMap<>();
    private final Map<String, List<TIMMessage>> pending = new HashMap<>();
    private final Map<String, TIMOfflinePushToken> pushTokens = new HashMap<>();
    private final List<TIMMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private final TIMOfflinePushSettings pushSettings = new TIMOfflinePushSettings();
    private final AtomicLong lastId = new AtomicLong();
    private TIMSdkConfig sdkConfig;
    private TIMUserConfig userConfig = new TIMUserConfig();
    private String loginUser;
    private String storageUser;

    public static TIMManager getInstance() {
        return instance;
    }

    /**
     * Starts the SDK afresh: message listeners added before are dropped.
     */
    public boolean init(Context context, TIMSdkConfig config) {
        sdkConfig = config;
        messageListeners.clear();
        return config != null;
    }

    public void setUserConfig(TIMUserConfig config) {
        userConfig = config == null ? new TIMUserConfig() : config;
    }

    public void login(String identifier, String userSig, final TIMCallBack cb) {
        if (sdkConfig == null) {
            postError(cb, ERR_NOT_INIT, "sdk not initialized");
            return;
        }
        if (isEmpty(identifier) || isEmpty(userSig)) {
            postError(cb, ERR_INVALID_PARAMS, "identifier or userSig is empty");
            return;
        }
        final List<TIMMessage> backlog;
        synchronized (this) {
            loginUser = identifier;
            storageUser = identifier;
            backlog = pending.remove(identifier);
        }
        post(() -> {
            if (userConfig.connListener != null) {
                userConfig.connListener.onConnected();
            }
            if (cb != null) {
                cb.onSuccess();
            }
            if (backlog != null) {
                notifyNew(backlog);
            }
        });
    }

    public void logout(final TIMCallBack cb) {
        synchronized (this) {
            loginUser = null;
        }
        post(() -> {
            if (cb != null) {
                cb.onSuccess();
            }
        });
    }

    public void initStorage(String identifier, final TIMCallBack cb) {
        if (isEmpty(identifier)) {
            postError(cb, ERR_INVALID_PARAMS, "identifier is empty");
            return;
        }
        synchronized (this) {
            storageUser = identifier;
        }
        post(() -> {
            if (cb != null) {
                cb.onSuccess();
            }
        });
    }

    public synchronized String getLoginUser() {
        return loginUser;
    }

    public synchronized TIMConversation getConversation(TIMConversationType type, String peer) {
        String owner = loginUser != null ? loginUser : storageUser;
        return owner == null ? new TIMConversation(null, type, peer) : conversationOf(owner, type, peer);
    }

    public synchronized List<TIMConversation> getConversationList() {
        String owner = loginUser != null ? loginUser : storageUser;
        List<TIMConversation> list = new ArrayList<>();
        if (owner != null && conversations.containsKey(owner)) {
            list.addAll(conversations.get(owner).values());
        }
        Collections.sort(list, (a, b) -> Long.compare(lastTime(b), lastTime(a)));
        return list;
    }

    public synchronized boolean deleteConversation(TIMConversationType type, String peer) {
        String owner = loginUser != null ? loginUser : storageUser;
        Map<String, TIMConversation> map = owner == null ? null : conversations.get(owner);
        return map != null && map.remove(type + ":" + peer) != null;
    }

    public void addMessageListener(TIMMessageListener listener) {
        if (listener != null && !messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public void getOfflinePushSettings(final TIMValueCallBack<TIMOfflinePushSettings> cb) {
        post(() -> cb.onSuccess(pushSettings));
    }

    public void setOfflinePushToken(TIMOfflinePushToken token, final TIMCallBack cb) {
        synchronized (this) {
            if (loginUser == null) {
                postError(cb, ERR_NOT_LOGGED_IN, "not logged in");
                return;
            }
            pushTokens.put(loginUser, token);
        }
        post(() -> {
            if (cb != null) {
                cb.onSuccess();
            }
        });
    }

    void send(final TIMConversation conv, final TIMMessage msg, final boolean online, final TIMValueCallBack<TIMMessage> cb) {
        msg.sender = conv.owner;
        msg.conversation = conv;
        msg.timestamp = System.currentTimeMillis() / 1000;
        msg.uniqueId = lastId.incrementAndGet();
        msg.status = TIMMessageStatus.Sending;
        int code = 0;
        String desc = null;
        boolean group = conv.getType() == TIMConversationType.Group;
        List<String> members = group ? TIMGroupManager.getInstance().memberIds(conv.getPeer()) : null;
        synchronized (this) {
            if (conv.owner == null || !conv.owner.equals(loginUser)) {
                code = ERR_NOT_LOGGED_IN;
                desc = "not logged in";
            } else if (msg.elems.isEmpty() || isEmpty(conv.getPeer())) {
                code = ERR_INVALID_PARAMS;
                desc = "empty message or receiver";
            } else if (group) {
                if (members == null) {
                    code = ERR_NO_GROUP;
                    desc = "group not found";
                } else if (!members.contains(conv.owner)) {
                    code = ERR_NOT_MEMBER;
                    desc = "not a group member";
                }
            }
        }
        if (!online && !conv.messages.contains(msg)) {
            conv.messages.add(msg);
        }
        if (code != 0) {
            msg.status = TIMMessageStatus.SendFail;
            postError(cb, code, desc);
            return;
        }
        for (TIMElem elem : msg.elems) {
            if (elem instanceof TIMSoundElem && ((TIMSoundElem) elem).uuid == null) {
                ((TIMSoundElem) elem).uuid = UUID.randomUUID().toString();
            }
        }
        post(() -> {
            msg.status = TIMMessageStatus.SendSucc;
            deliver(conv, msg, online);
            if (cb != null) {
                cb.onSuccess(msg);
            }
            if (!online) {
                notifyRefresh(Collections.singletonList(conv));
            }
        });
    }

    private void deliver(TIMConversation from, TIMMessage msg, boolean online) {
        boolean group = from.getType() == TIMConversationType.Group;
        List<String> receivers = group ? TIMGroupManager.getInstance().memberIds(from.getPeer())
                : Collections.singletonList(from.getPeer());
        List<TIMMessage> live = new ArrayList<>();
        synchronized (this) {
            for (String user : receivers == null ? Collections.<String>emptyList() : receivers) {
                boolean present = user.equals(loginUser);
                if (user.equals(msg.sender) || (online && !present)) {
                    continue;
                }
                TIMConversation target = conversationOf(user, from.getType(), group ? from.getPeer() : msg.sender);
                TIMMessage copy = msg.copyTo(target);
                if (!online) {
                    target.messages.add(copy);
                    target.unread++;
                }
                if (present) {
                    live.add(copy);
                } else {
                    List<TIMMessage> queue = pending.get(user);
                    if (queue == null) {
                        pending.put(user, queue = new ArrayList<>());
                    }
                    queue.add(copy);
                }
            }
        }
        if (!live.isEmpty()) {
            notifyNew(live);
        }
    }

    private void notifyNew(List<TIMMessage> msgs) {
        for (TIMMessageListener listener : messageListeners) {
            listener.onNewMessages(new ArrayList<>(msgs));
        }
        LinkedHashSet<TIMConversation> changed = new LinkedHashSet<>();
        for (TIMMessage msg : msgs) {
            if (msg.conversation.messages.contains(msg)) {
                changed.add(msg.conversation);
            }
        }
        notifyRefresh(new ArrayList<>(changed));
    }

    private void notifyRefresh(List<TIMConversation> changed) {
        if (userConfig.refreshListener != null && !changed.isEmpty()) {
            userConfig.refreshListener.onRefreshConversation(changed);
        }
    }

    void groupEvent(List<String> users) {
        synchronized (this) {
            if (loginUser == null || !users.contains(loginUser)) {
                return;
            }
        }
        post(() -> {
            if (userConfig.groupEventListener != null) {
                userConfig.groupEventListener.onGroupTipsEvent(new TIMGroupTipsElem());
            }
        });
    }

    private TIMConversation conversationOf(String owner, TIMConversationType type, String peer) {
        Map<String, TIMConversation> map = conversations.get(owner);
        if (map == null) {
            conversations.put(owner, map = new LinkedHashMap<>());
        }
        String key = type + ":" + peer;
        TIMConversation conv = map.get(key);
        if (conv == null) {
            map.put(key, conv = new TIMConversation(owner, type, peer));
        }
        return conv;
    }

    private static long lastTime(TIMConversation conv) {
        TIMMessage last = conv.getLastMsg();
        return last == null ? 0 : last.timestamp;
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static synchronized void post(Runnable r) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(r);
    }

    static void postError(final TIMCallBack cb, final int code, final String desc) {
        if (cb != null) {
            post(() -> cb.onError(code, desc));
        }
    }

    static void postError(final TIMValueCallBack<?> cb, final int code, final String desc) {
        if (cb != null) {
            post(() -> cb.onError(code, desc));
        }
    }

    static void copyFile(String from, String to, final TIMCallBack cb) {
        String error = null;
        if (from == null || !new File(from).isFile()) {
            error = "file not found: " + from;
        } else if (!new File(from).getAbsolutePath().equals(new File(to).getAbsolutePath())) {
            File target = new File(to);
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                error = e.toString();
            }
        }
        if (error != null) {
            postError(cb, ERR_FILE, error);
        } else if (cb != null) {
            post(cb::onSuccess);
        }
    }
}
