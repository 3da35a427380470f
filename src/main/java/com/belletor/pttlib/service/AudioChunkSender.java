/*
 * Sends the service's recorded audio to audioOutput in chunks of at most 180 bytes, one chunk per
 * run, and reschedules itself on playbackHandler every 110 ms. It shares playback state with the
 * service: playbackData, playbackChunkIndex (the next full chunk), playbackRemaining (bytes still
 * unsent) and playbackDrained, which delays the stop by one tick.
 */
package com.belletor.pttlib.service;

class AudioChunkSender implements Runnable {
    final InterpttService service;

    AudioChunkSender(InterpttService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // An empty recording stops playback at once, sending nothing and not rescheduling.
        if (this.service.playbackLength == 0) {
            this.service.stopPlayback();
            return;
        }
        byte[] buffer = new byte[180];
        byte[] pack = new byte[1024];
        BitStreamReader bs = new BitStreamReader(pack);
        // Only strictly more than 180 remaining bytes takes a full chunk, so exactly 180 goes to
        // the final branch; for 400 bytes the chunks are 180, 180, then 40.
        if (this.service.playbackRemaining - 180 > 0) {
            System.arraycopy(this.service.playbackData, this.service.playbackChunkIndex * 180, buffer, 0, 180);
            this.service.playbackChunkIndex++;
            bs.writeBits(6L);
            bs.writeBits(6L);
            bs.writeBits(6L);
            bs.writeBits(180);
            bs.writeBytes(buffer);
            this.service.audioOutput.write(this.service.playbackTarget, bs);
            this.service.playbackRemaining -= 180;
        } else {
            // The last chunk copies only the remaining bytes, writes that count as its length and
            // leaves playbackChunkIndex unchanged.
            System.arraycopy(this.service.playbackData, this.service.playbackChunkIndex * 180, buffer, 0, this.service.playbackRemaining);
            bs.writeBits(6L);
            bs.writeBits(6L);
            bs.writeBits(6L);
            bs.writeBits(this.service.playbackRemaining);
            bs.writeBytes(buffer);
            this.service.audioOutput.write(this.service.playbackTarget, bs);
            this.service.playbackRemaining = 0;
        }
        // Once the data is used up, wait one more tick before stopping
        if (this.service.playbackRemaining <= 0) {
            if (this.service.playbackDrained) {
                this.service.stopPlayback();
            }
            this.service.playbackHandler.postDelayed(this, 110L);
            this.service.playbackDrained = true;
            return;
        }
        this.service.playbackDrained = false;
        this.service.playbackHandler.postDelayed(this, 110L);
    }
}
