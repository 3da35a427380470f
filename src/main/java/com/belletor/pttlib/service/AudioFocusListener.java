/*
 * Calls userPressUp for the PTT service after logging, when audio focus is lost for good while the
 * mic is requested.
 */
package com.belletor.pttlib.service;

import android.media.AudioManager;

/**
 * Releases the talk key when another app takes the audio focus for good, e.g. a call.
 */
class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    private final InterpttService service;

    AudioFocusListener(InterpttService service) {
        this.service = service;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Transient focus losses are ignored, and so is any loss while micRequested is false.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS && service.micRequested) {
            service.appendDebugLog("userPressUp", "24");
            service.userPressUp();
        }
    }
}
