// Stand-in for the TRTC real-time audio/video SDK (call rooms kept by the server stand-in stubs/server/ApiServer, no media): called members only.
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Who is in which room is the server's (at the setting talker.server): entering and leaving are requests to it, and
 * while in a room a background thread polls it to tell the listener of remote users entering and leaving. Rooms
 * entered one after the other stay entered (as two phones would be); exitRoom leaves the last one entered.
 */
public class TRTCCloud {
    private static final int ERR_NO_SERVER = -1;
    private static final long POLL_MS = 500;
    private static final OkHttpClient http = new OkHttpClient();
    private static TRTCCloud instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Entered> entered = new ArrayDeque<>();
    private TRTCCloudListener listener;
    private boolean localAudio;
    private int audioRoute;
    private int volumeIntervalMs;

    /** A room entered, with the remote users last seen in it. */
    private static class Entered {
        final TRTCCloudDef.TRTCParams params;
        Set<String> remote;

        Entered(TRTCCloudDef.TRTCParams params, Set<String> users) {
            this.params = params;
            remote = users;
            remote.remove(params.userId);
        }
    }

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) {
            instance = new TRTCCloud();
        }
        return instance;
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        final long start = SystemClock.elapsedRealtime();
        final Entered room;
        final boolean polling;
        try {
            // The request blocks the calling thread until the server answers, unlike the real
            // enterRoom, which returns at once and reports only through the listener.
            room = new Entered(params, room("trtc/enter", params));
        } catch (IOException e) {
            // A failed entry gives only onError, with code -1, unlike the real SDK, which also
            // passes a negative result to onEnterRoom.
            handler.post(() -> {
                if (listener != null) {
                    listener.onError(ERR_NO_SERVER, e.toString(), null);
                }
            });
            return;
        }
        synchronized (entered) {
            polling = !entered.isEmpty();
            entered.push(room);
        }
        if (!polling) {
            Thread poller = new Thread(this::poll, "TRTC poll");
            poller.setDaemon(true);
            poller.start();
        }
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            for (String user : room.remote) {
                listener.onRemoteUserEnterRoom(user);
            }
            listener.onEnterRoom(Math.max(1, SystemClock.elapsedRealtime() - start));
        });
    }

    public void exitRoom() {
        final Entered room;
        synchronized (entered) {
            room = entered.poll();
        }
        if (room == null) {
            return;
        }
        try {
            room("trtc/exit", room.params);
        } catch (IOException ignored) {
            // left here all the same; the server, not reached, still lists the user
        }
        localAudio = false;
        handler.post(() -> {
            if (listener != null) {
                listener.onExitRoom(0);
            }
        });
    }

    /** Polls the room last entered while there is one, telling of the remote users that came and went. */
    private void poll() {
        while (true) {
            Entered room;
            synchronized (entered) {
                room = entered.peek();
            }
            if (room == null) {
                return;
            }
            try {
                Set<String> users = room("trtc/room", room.params);
                users.remove(room.params.userId);
                Set<String> came = new LinkedHashSet<>(users);
                came.removeAll(room.remote);
                Set<String> left = new LinkedHashSet<>(room.remote);
                left.removeAll(users);
                room.remote = users;
                handler.post(() -> {
                    for (String user : came) {
                        listener.onRemoteUserEnterRoom(user);
                    }
                    for (String user : left) {
                        listener.onRemoteUserLeaveRoom(user, 0);
                    }
                });
            } catch (IOException e) {
                // asked again after the pause
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The users in the room after the request. */
    private static Set<String> room(String path, TRTCCloudDef.TRTCParams params) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", params.roomId);
        body.addProperty("user_id", params.userId);
        Request request = new Request.Builder().url(System.getProperty("talker.server", "http://127.0.0.1:8080/") + path)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString())).build();
        try (Response response = http.newCall(request).execute()) {
            Set<String> users = new LinkedHashSet<>();
            for (JsonElement user : JsonParser.parseString(response.body().string()).getAsJsonObject().getAsJsonArray("data")) {
                users.add(user.getAsString());
            }
            return users;
        }
    }

    public void startLocalAudio() {
        // This only sets a flag, so nothing is captured or sent, unlike the real SDK, which starts
        // the microphone and publishes its audio to the room.
        localAudio = true;
    }

    public void stopLocalAudio() {
        localAudio = false;
    }

    public void setAudioRoute(int route) {
        // The route is only stored, and no audio is switched between speaker and earpiece as the
        // real SDK does.
        audioRoute = route;
    }

    public void enableAudioVolumeEvaluation(int intervalMs) {
        // The interval is only stored, so onUserVoiceVolume is never called, unlike the real SDK,
        // which calls it at that interval.
        volumeIntervalMs = intervalMs;
    }
}
