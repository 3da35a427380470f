// Stand-in for the Tencent IM SDK 4.x (a client of the IM cloud that the server stand-in stubs/server/ApiServer keeps): called members only.
package com.tencent.imsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Each call is one request to the server made on the calling thread; callbacks and listeners run on the main looper.
 * The logged-in user's conversations and messages are kept here as the server handed them at login (the SDK's local
 * storage); while logged in a background thread polls the server for new messages and group changes, and tells the
 * connection listener when the server stops or starts answering.
 */
public class TIMManager {
    static final int ERR_FILE = 6004;
    static final int ERR_NO_SERVER = 6012;
    static final int ERR_NOT_INIT = 6013;
    static final int ERR_NOT_LOGGED_IN = 6014;
    static final int ERR_INVALID_PARAMS = 6017;
    private static final long POLL_MS = 500;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient http = new OkHttpClient();
    private static final Gson gson = new Gson();

    private static final TIMManager instance = new TIMManager();
    private static Handler handler;

    private final Map<String, TIMConversation> conversations = new LinkedHashMap<>();
    private final Map<String, String> groupNames = new HashMap<>();
    private final List<TIMMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private final TIMOfflinePushSettings pushSettings = new TIMOfflinePushSettings();
    private TIMSdkConfig sdkConfig;
    private TIMUserConfig userConfig = new TIMUserConfig();
    private String loginUser;
    private String storageUser;
    private String session;
    private long ack;
    private int generation;
    private boolean connected = true;

    public static TIMManager getInstance() {
        return instance;
    }

    /**
     * Starts the SDK afresh, as a new run does: no login, nothing stored, message listeners added before dropped.
     */
    public boolean init(Context context, TIMSdkConfig config) {
        sdkConfig = config;
        messageListeners.clear();
        synchronized (this) {
            generation++;
            loginUser = null;
            session = null;
            storageUser = null;
            conversations.clear();
            groupNames.clear();
            connected = true;
        }
        return config != null;
    }

    public void setUserConfig(TIMUserConfig config) {
        userConfig = config == null ? new TIMUserConfig() : config;
    }

    /** Logs in on the server and takes the user's conversations from it; what waited for the user is then handed to the listeners. */
    public void login(String identifier, String userSig, final TIMCallBack cb) {
        if (sdkConfig == null) {
            fail(cb, ERR_NOT_INIT, "sdk not initialized");
            return;
        }
        JsonObject answer = call(cb, "im/login", "user", identifier, "sig", userSig);
        int polling;
        synchronized (this) {
            polling = ++generation;
            if (answer != null) {
                loginUser = identifier;
                session = answer.get("session").getAsString();
                ack = 0;
                storageUser = identifier;
                conversations.clear();
                groupNames.clear();
                for (JsonElement e : answer.getAsJsonArray("conversations")) {
                    JsonObject c = e.getAsJsonObject();
                    TIMConversation conv = conversationOf(TIMConversationType.valueOf(c.get("type").getAsString()), c.get("peer").getAsString());
                    conv.unread = c.get("unread").getAsLong();
                    for (JsonElement m : c.getAsJsonArray("messages")) {
                        conv.messages.add(TIMMessage.read(m.getAsJsonObject(), conv));
                    }
                }
                for (JsonElement g : answer.getAsJsonArray("groups")) {
                    groupNames.put(g.getAsJsonObject().get("id").getAsString(), g.getAsJsonObject().get("name").getAsString());
                }
                connected = true;
            }
        }
        if (answer != null) {
            List<TIMConversation> loaded = getConversationList();
            post(() -> {
                if (userConfig.connListener != null) {
                    userConfig.connListener.onConnected();
                }
                if (cb != null) {
                    cb.onSuccess();
                }
                notifyRefresh(loaded);
            });
            apply(polling, answer.getAsJsonArray("events"));
        }
        // Polled also when the server could not be reached, to tell the connection listener when it is back.
        Thread poller = new Thread(() -> poll(polling), "TIM poll");
        poller.setDaemon(true);
        poller.start();
    }

    public void logout(final TIMCallBack cb) {
        if (session != null) {
            call(null, "im/logout");
        }
        synchronized (this) {
            generation++;
            loginUser = null;
            session = null;
        }
        post(() -> {
            if (cb != null) {
                cb.onSuccess();
            }
        });
    }

    /** Opens the user's local storage: what this run holds of their conversations (nothing before their login). */
    public void initStorage(String identifier, final TIMCallBack cb) {
        if (isEmpty(identifier)) {
            fail(cb, ERR_INVALID_PARAMS, "identifier is empty");
            return;
        }
        synchronized (this) {
            if (!identifier.equals(storageUser)) {
                storageUser = identifier;
                conversations.clear();
            }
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
        return storageUser == null ? new TIMConversation(null, type, peer) : conversationOf(type, peer);
    }

    public synchronized List<TIMConversation> getConversationList() {
        List<TIMConversation> list = new ArrayList<>(conversations.values());
        Collections.sort(list, (a, b) -> Long.compare(lastTime(b), lastTime(a)));
        return list;
    }

    public boolean deleteConversation(TIMConversationType type, String peer) {
        boolean removed;
        synchronized (this) {
            removed = conversations.remove(type + ":" + peer) != null;
        }
        call(null, "im/deleteConversation", "type", type.name(), "peer", peer);
        return removed;
    }

    public void addMessageListener(TIMMessageListener listener) {
        if (listener != null && !messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    /**
     * This always hands over the one settings object kept in memory, which is never fetched from
     * or changed by the server, unlike the SDK, which reads the user's settings from the IM cloud.
     */
    public void getOfflinePushSettings(final TIMValueCallBack<TIMOfflinePushSettings> cb) {
        post(() -> cb.onSuccess(pushSettings));
    }

    public void setOfflinePushToken(TIMOfflinePushToken token, final TIMCallBack cb) {
        if (call(cb, "im/pushToken", "busiId", token.busiId, "token", token.token) != null && cb != null) {
            post(cb::onSuccess);
        }
    }

    void send(final TIMConversation conv, final TIMMessage msg, final boolean online, final TIMValueCallBack<TIMMessage> cb) {
        msg.sender = conv.owner;
        msg.conversation = conv;
        msg.timestamp = System.currentTimeMillis() / 1000;
        msg.status = TIMMessageStatus.Sending;
        if (!online && !conv.messages.contains(msg)) {
            conv.messages.add(msg);
        }
        JsonObject answer = null;
        if (conv.owner == null || !conv.owner.equals(getLoginUser())) {
            fail(cb, ERR_NOT_LOGGED_IN, "not logged in");
        } else {
            answer = call(cb, "im/send", "type", conv.getType().name(), "peer", conv.getPeer(), "online", online, "msg", msg.write());
        }
        if (answer == null) {
            msg.status = TIMMessageStatus.SendFail;
            return;
        }
        msg.sent(answer.getAsJsonObject("msg"));
        post(() -> {
            msg.status = TIMMessageStatus.SendSucc;
            if (cb != null) {
                cb.onSuccess(msg);
            }
            if (!online) {
                notifyRefresh(Collections.singletonList(conv));
            }
        });
    }

    /** Asks the server for what waits for the user, until another login or logout; tells of the connection lost and back. */
    private void poll(int polling) {
        while (true) {
            String asking;
            long acked;
            synchronized (this) {
                if (polling != generation) {
                    return;
                }
                asking = session;
                acked = ack;
            }
            JsonObject answer = null;
            try {
                answer = request("im/sync", "session", asking, "ack", acked);
                synchronized (this) {
                    if (!connected && polling == generation) {
                        connected = true;
                        post(() -> {
                            if (userConfig.connListener != null) {
                                userConfig.connListener.onConnected();
                            }
                        });
                    }
                }
            } catch (IOException e) {
                disconnected(e);
            }
            if (answer != null && answer.has("events")) {
                apply(polling, answer.getAsJsonArray("events"));
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Takes the server's events (new messages, group changes) into the stored conversations and tells the listeners. */
    private void apply(int polling, JsonArray events) {
        List<TIMMessage> fresh = new ArrayList<>();
        LinkedHashSet<TIMConversation> changed = new LinkedHashSet<>();
        int tips = 0;
        synchronized (this) {
            if (polling != generation) {
                return;
            }
            for (JsonElement e : events) {
                JsonObject event = e.getAsJsonObject();
                ack = Math.max(ack, event.get("seq").getAsLong());
                if (event.has("group")) {
                    String id = event.get("group").getAsString();
                    if (event.has("name")) {
                        groupNames.put(id, event.get("name").getAsString());
                    } else {
                        groupNames.remove(id);
                    }
                    tips++;
                    continue;
                }
                TIMConversation conv = conversationOf(TIMConversationType.valueOf(event.get("type").getAsString()), event.get("peer").getAsString());
                JsonObject json = event.getAsJsonObject("msg");
                TIMMessage msg = conv.find(json.get("id").getAsLong());
                if (msg == null) {
                    msg = TIMMessage.read(json, conv);
                    if (!event.get("online").getAsBoolean()) {
                        conv.messages.add(msg);
                        conv.unread = event.get("unread").getAsLong();
                        changed.add(conv);
                    }
                }
                fresh.add(msg);
            }
        }
        int groupTips = tips;
        if (!fresh.isEmpty() || groupTips > 0) {
            post(() -> {
                if (!fresh.isEmpty()) {
                    for (TIMMessageListener listener : messageListeners) {
                        listener.onNewMessages(new ArrayList<>(fresh));
                    }
                    notifyRefresh(new ArrayList<>(changed));
                }
                for (int i = 0; i < groupTips && userConfig.groupEventListener != null; i++) {
                    // Each group event posts an empty TIMGroupTipsElem, so the listener learns
                    // only that something changed; unlike the SDK's tips, it carries no group id,
                    // tips type or members.
                    userConfig.groupEventListener.onGroupTipsEvent(new TIMGroupTipsElem());
                }
            });
        }
    }

    private void notifyRefresh(List<TIMConversation> changed) {
        if (userConfig.refreshListener != null && !changed.isEmpty()) {
            userConfig.refreshListener.onRefreshConversation(changed);
        }
    }

    private void disconnected(IOException e) {
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
        }
        post(() -> {
            if (userConfig.connListener != null) {
                userConfig.connListener.onDisconnected(ERR_NO_SERVER, e.toString());
            }
        });
    }

    synchronized String groupName(String groupId) {
        String name = groupNames.get(groupId);
        return name == null ? "" : name;
    }

    synchronized void groupNamed(String groupId, String name) {
        groupNames.put(groupId, name);
    }

    private TIMConversation conversationOf(TIMConversationType type, String peer) {
        String key = type + ":" + peer;
        TIMConversation conv = conversations.get(key);
        if (conv == null) {
            conversations.put(key, conv = new TIMConversation(storageUser, type, peer));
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

    /** The server's answer to an IM request made in the session; null when it failed, the failure then going to cb. */
    JsonObject call(Object cb, String path, Object... fields) {
        Object[] all = new Object[fields.length + 2];
        System.arraycopy(fields, 0, all, 2, fields.length);
        all[0] = "session";
        all[1] = session;
        try {
            JsonObject answer = request(path, all);
            String code = answer.get("error_code").getAsString();
            if ("0000".equals(code)) {
                return answer;
            }
            fail(cb, Integer.parseInt(code), answer.get("error_msg").getAsString());
        } catch (IOException e) {
            disconnected(e);
            fail(cb, ERR_NO_SERVER, e.toString());
        }
        return null;
    }

    private static JsonObject request(String path, Object... fields) throws IOException {
        JsonObject body = new JsonObject();
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                body.add((String) fields[i], gson.toJsonTree(fields[i + 1]));
            }
        }
        Request request = new Request.Builder().url(server() + path).post(RequestBody.create(JSON, body.toString())).build();
        try (Response response = http.newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /** The server, as the app finds it: the setting talker.server. */
    static String server() {
        return System.getProperty("talker.server", "http://127.0.0.1:8080/");
    }

    static synchronized void post(Runnable r) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(r);
    }

    /** Posts the error to a TIMCallBack or TIMValueCallBack; no callback, no call. */
    static void fail(Object cb, final int code, final String desc) {
        if (cb instanceof TIMCallBack) {
            post(() -> ((TIMCallBack) cb).onError(code, desc));
        } else if (cb instanceof TIMValueCallBack) {
            post(() -> ((TIMValueCallBack<?>) cb).onError(code, desc));
        }
    }

    /** A file of a message: the local one the sender gave, else the one the server holds under uuid. */
    static void download(String path, String uuid, String to, final TIMCallBack cb) {
        File target = new File(to).getAbsoluteFile();
        target.getParentFile().mkdirs();
        try {
            if (path == null) {
                try (Response response = http.newCall(new Request.Builder().url(server() + "file/" + uuid).build()).execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("no file " + uuid + " on the server");
                    }
                    Files.write(target.toPath(), response.body().bytes());
                }
            } else if (!target.equals(new File(path).getAbsoluteFile())) {
                Files.copy(new File(path).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            fail(cb, ERR_FILE, e.toString());
            return;
        }
        if (cb != null) {
            post(cb::onSuccess);
        }
    }
}
