package com.belletor.pttlib.service.audio;

import com.belletor.pttlib.service.model.User;

/**
 * Turns voice on for the user's audio source, unless the output task has already stopped.
 */
class UserAudioStarter implements Runnable {
    final AudioOutputTask owner;
    final User user;

    UserAudioStarter(AudioOutputTask owner, User user) {
        this.owner = owner;
        this.user = user;
    }

    @Override
    public void run() {
        if (!owner.stopped)
            owner.service.setVoiceAllowed(user.audioSource, true);
    }
}
