/*
 * Fans out TRTC room callbacks from one shared listener object to any number of added listeners.
 * getInstance lazily creates the single dispatcher. Only the six overridden callbacks are
 * forwarded, each to the listeners in the order they were added.
 */
package com.renreren.talker.helper;

import android.os.Bundle;

import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one TRTC listener: hands every room event to each added listener, in the order added.
 */
public class CallEventDispatcher extends TRTCCloudListener {
    private static CallEventDispatcher instance;
    /**
     * Copy-on-write, so a listener added while an event is being delivered does not disturb the
     * loop; it first receives the next event.
     */
    private final List<TRTCCloudListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Synchronized so that two threads calling it at the same time cannot create two dispatchers.
     */
    public static synchronized CallEventDispatcher getInstance() {
        if (instance == null) {
            instance = new CallEventDispatcher();
        }
        return instance;
    }

    public void addListener(TRTCCloudListener listener) {
        // Null is ignored, and a listener already present by equals is not added again, so no
        // listener receives an event twice.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onError(int errCode, String errMsg, Bundle extraInfo) {
        for (TRTCCloudListener listener : listeners) {
            listener.onError(errCode, errMsg, extraInfo);
        }
    }

    @Override
    public void onEnterRoom(long result) {
        for (TRTCCloudListener listener : listeners) {
            listener.onEnterRoom(result);
        }
    }

    @Override
    public void onExitRoom(int reason) {
        for (TRTCCloudListener listener : listeners) {
            listener.onExitRoom(reason);
        }
    }

    @Override
    public void onRemoteUserEnterRoom(String userId) {
        for (TRTCCloudListener listener : listeners) {
            listener.onRemoteUserEnterRoom(userId);
        }
    }

    @Override
    public void onRemoteUserLeaveRoom(String userId, int reason) {
        for (TRTCCloudListener listener : listeners) {
            listener.onRemoteUserLeaveRoom(userId, reason);
        }
    }

    @Override
    public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
        for (TRTCCloudListener listener : listeners) {
            listener.onUserVoiceVolume(userVolumes, totalVolume);
        }
    }
}
