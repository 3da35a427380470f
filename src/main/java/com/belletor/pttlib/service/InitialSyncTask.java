/*
 * Blocks the thread it runs on while polling handler.userIdMap, then sets the handler's current
 * user, channel and sync flag and fires its callbacks.
 */
package com.belletor.pttlib.service;

import android.util.Log;

import com.belletor.pttlib.service.model.User;

/**
 * Finishes a ServerSync whose session's UserState has not arrived yet: waits for that user, then
 * takes the same sync steps as the handler does for a known user.
 */
class InitialSyncTask implements Runnable {
    private static final long WAIT_MS = 5000L;
    private static final long STEP_MS = 50L;

    private final InterpttProtocolHandler handler;
    private final boolean notFirstSync;
    private final int session;

    InitialSyncTask(InterpttProtocolHandler handler, boolean notFirstSync, int session) {
        this.handler = handler;
        this.notFirstSync = notFirstSync;
        this.session = session;
    }

    @Override
    public void run() {
        User user = handler.userIdMap.get(session);
        // Polls every 50 ms for at most 5000 ms, so up to 100 sleeps; e.g. a user that arrives at
        // 120 ms is found on the check after the third sleep, at 150 ms.
        for (long waited = 0; user == null && waited < WAIT_MS; waited += STEP_MS) {
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                // An interrupt abandons the sync silently, leaving serverSynced unchanged.
                return;
            }
            user = handler.userIdMap.get(session);
        }
        if (user == null) {
            Log.e("pttlib", "No user state for the synced session " + session);
            return;
        }
        // Current user and channel are set before serverSynced and onSynced, so the callbacks read
        // the new values.
        handler.currentUser = user;
        user.isCurrent = true;
        handler.currentChannel = user.getChannel();
        handler.serverSynced = true;
        handler.callback.onSynced(true);
        handler.callback.onCurrentChannelChanged();
        user.listen = handler.listenIds;
        handler.callback.onListenChanged(false);
        // Audio output is restarted only on the first sync.
        if (!notFirstSync) {
            handler.restartAudioOutput();
        }
        handler.service.reportAudioSource();
    }
}
