/*
 * Bridges decoder callbacks to the output thread: a decoder with a ready frame is listed in the
 * owner's pendingDecoders under its user, and the waiting run() loop is woken.
 */
package com.belletor.pttlib.service.audio;

/**
 * Registers a decoder at most once per user and wakes a thread waiting on pendingDecoders. A
 * repeated callback for the same user adds nothing.
 */
class DecoderReadyListener implements AudioDecoder.FrameCallback {
    final AudioOutputTask owner;

    DecoderReadyListener(AudioOutputTask owner) {
        this.owner = owner;
    }

    @Override
    public void onFrameReady(AudioDecoder decoder) {
        if (decoder == null)
            return;
        synchronized (owner.pendingDecoders) {
            // Only the first callback for a user adds and notifies. run() removes the user after
            // the idle limit, so a later frame lists it again.
            if (!owner.pendingDecoders.containsKey(decoder.getUser())) {
                owner.pendingDecoders.put(decoder.getUser(), decoder);
                owner.pendingDecoders.notify();
            }
        }
    }
}
