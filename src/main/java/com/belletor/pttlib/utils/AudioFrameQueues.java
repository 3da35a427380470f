/*
 * Two byte-array FIFO queues, one for recording and one for playback, with offer, poll,
 * empty-check and clear methods around them. Both queues are static, so every instance, including
 * each AudioDecoder's audioBuffers, reads and writes the same two queues.
 */
package com.belletor.pttlib.utils;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioFrameQueues {
    private static ConcurrentLinkedQueue<byte[]> recordQueue = new ConcurrentLinkedQueue<>();
    private static ConcurrentLinkedQueue<byte[]> playQueue = new ConcurrentLinkedQueue<>();

    public void clearPlay() {
        playQueue.clear();
    }

    public boolean offerRecord(byte[] data) {
        return recordQueue.offer(data);
    }

    public boolean offerPlay(byte[] data) {
        return playQueue.offer(data);
    }

    public byte[] pollRecord() {
        return recordQueue.poll();
    }

    /**
     * Returns null when the queue is empty, as pollRecord does too.
     */
    public byte[] pollPlay() {
        return playQueue.poll();
    }

    public boolean isRecordEmpty() {
        return recordQueue.isEmpty();
    }

    public boolean isPlayEmpty() {
        return playQueue.isEmpty();
    }
}
