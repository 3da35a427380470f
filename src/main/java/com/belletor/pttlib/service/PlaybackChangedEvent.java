package com.belletor.pttlib.service;

import android.os.RemoteException;

/**
 * Reports a playback change to observers and changes no service state.
 */
class PlaybackChangedEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {
    final InterpttService.UiObserverDispatcher owner;
    final int playbackId;
    final boolean playing;
    final int position;

    /**
     * The constructor takes position before the playing flag. Both ints must keep the order
     * onPlaybackChanged expects.
     */
    PlaybackChangedEvent(InterpttService.UiObserverDispatcher uiObserverDispatcher, int i, int i2, boolean z) {
        uiObserverDispatcher.super();
        this.owner = uiObserverDispatcher;
        this.playbackId = i;
        this.position = i2;
        this.playing = z;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver baseServiceObserver) throws RemoteException {
        baseServiceObserver.onPlaybackChanged(this.playbackId, this.position, this.playing);
    }

    @Override
    protected void afterNotify() {
    }
}
