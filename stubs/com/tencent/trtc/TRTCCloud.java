// Stand-in for the TRTC real-time audio/video SDK (rooms kept in-process, no media): called members only.
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class TRTCCloud {
    private static final Map<Integer, Set<String>> rooms = new HashMap<>();
    private static TRTCCloud instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<TRTCCloudDef.TRTCParams> entered = new ArrayDeque<>();
    private TRTCCloudListener listener;
    private boolean localAudio;
    private int audioRoute;
    private int volumeIntervalMs;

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
        final String userId = params.userId;
        final boolean announce;
        synchronized (rooms) {
            Set<String> users = rooms.get(params.roomId);
            if (users == null) {
                rooms.put(params.roomId, users = new LinkedHashSet<>());
            }
            boolean added = users.add(userId);
            announce = added && users.size() > 1;
            if (added) {
                entered.push(params);
            }
        }
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            if (announce) {
                listener.onRemoteUserEnterRoom(userId);
            }
            listener.onEnterRoom(Math.max(1, SystemClock.elapsedRealtime() - start));
        });
    }

    public void exitRoom() {
        final TRTCCloudDef.TRTCParams params;
        final boolean othersRemain;
        synchronized (rooms) {
            params = entered.poll();
            if (params == null) {
                return;
            }
            Set<String> users = rooms.get(params.roomId);
            users.remove(params.userId);
            othersRemain = !users.isEmpty();
            if (!othersRemain) {
                rooms.remove(params.roomId);
            }
        }
        localAudio = false;
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            if (othersRemain) {
                listener.onRemoteUserLeaveRoom(params.userId, 0);
            }
            listener.onExitRoom(0);
        });
    }

    public void startLocalAudio() {
        localAudio = true;
    }

    public void stopLocalAudio() {
        localAudio = false;
    }

    public void setAudioRoute(int route) {
        audioRoute = route;
    }

    public void enableAudioVolumeEvaluation(int intervalMs) {
        volumeIntervalMs = intervalMs;
    }
}
