/*
 * Posted to the main thread when a user stops playing. It re-enables orders for that user's
 * audioSource on the service, unless the output task was stopped in the meantime.
 */
package com.belletor.pttlib.service.audio;

import com.belletor.pttlib.service.model.User;

/**
 * Allows orders again for the user's audio source, unless the output task has already stopped.
 */
class OrderAllowedTask implements Runnable {
    final AudioOutputTask owner;
    final User user;

    OrderAllowedTask(AudioOutputTask owner, User user) {
        this.owner = owner;
        this.user = user;
    }

    @Override
    public void run() {
        if (!owner.stopped)
            owner.service.setOrderAllowed(user.audioSource, true);
    }
}
