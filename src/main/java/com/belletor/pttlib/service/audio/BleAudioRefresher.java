/*
 * Asks the service to refresh BLE audio with false, but only while the owning output task runs and
 * neither voice nor playback is active.
 */
package com.belletor.pttlib.service.audio;

class BleAudioRefresher implements Runnable {
    final AudioOutputTask owner;

    BleAudioRefresher(AudioOutputTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (!owner.stopped
                && !owner.service.getVoiceOn()
                && !owner.service.isPlayingBack()) {
            owner.service.refreshBleAudio(false);
        }
    }
}
