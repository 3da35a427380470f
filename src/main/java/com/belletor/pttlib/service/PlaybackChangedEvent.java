/*
 * Tells UI observers that playback changed, passing the length, sample rate and playing flag to
 * onPlaybackChanged; it changes no service state.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

class PlaybackChangedEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {
    final InterpttService.UiObserverDispatcher owner;
    final int length;
    final boolean playing;
    final int sampleRate;

    /**
     * The constructor takes the sample rate before the playing flag. Both ints must keep the order
     * onPlaybackChanged expects.
     */
    PlaybackChangedEvent(InterpttService.UiObserverDispatcher uiObserverDispatcher, int length, int sampleRate, boolean playing) {
        uiObserverDispatcher.super();
        this.owner = uiObserverDispatcher;
        this.length = length;
        this.sampleRate = sampleRate;
        this.playing = playing;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver baseServiceObserver) throws RemoteException {
        baseServiceObserver.onPlaybackChanged(this.length, this.sampleRate, this.playing);
    }

    @Override
    protected void afterNotify() {
    }
}
