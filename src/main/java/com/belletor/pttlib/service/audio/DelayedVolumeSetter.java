/*
 * Waits about 300 ms, then reports a fixed level to the owner's talk listener, first filling that
 * field from the service's audio dispatcher if it is unset.
 */
package com.belletor.pttlib.service.audio;

class DelayedVolumeSetter implements Runnable {
    final AudioOutputTask owner;
    final short level;

    DelayedVolumeSetter(AudioOutputTask owner, short level) {
        this.owner = owner;
        this.level = level;
    }

    @Override
    public void run() {
        // An interrupted sleep is ignored and the level is still reported right away.
        try {
            Thread.sleep(300);
        } catch (Exception e) {

        }

        if (owner.talkListener == null && owner.service != null) {
            owner.talkListener = owner.service.getAudioDispatcher();
        }
        if (owner.talkListener != null)
            owner.talkListener.onLevel(level);
    }
}
