/*
 * Turns each incoming audio packet into decoded 8 kHz PCM frames for one user. decode reads a
 * header and payload from a BitStreamReader, cuts the payload into 30-byte Opus chunks and puts
 * them on packetQueue. In the same call it drains that queue, decoding each chunk into 160 float
 * samples and adding them to frameQueue as a DecodedFrame with a sequence-jump marker. When some
 * service conditions hold, it also offers the raw chunk to the play queue shared through
 * AudioFrameQueues. After each accepted packet the callback runs, and the consumer calls nextFrame
 * to move the oldest decoded frame into currentFrame.
 */
package com.belletor.pttlib.service.audio;

import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.jni.AudioFrame;
import com.belletor.pttlib.jni.OpusAudio;
import com.belletor.pttlib.service.BitStreamReader;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.AudioFrameQueues;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioDecoder {
    private final User user;
    /**
     * Holds 30-byte chunks only during one decode call; the decode loop empties it before decode
     * returns.
     */
    private final ConcurrentLinkedQueue<AudioFrame> packetQueue = new ConcurrentLinkedQueue<>();
    /**
     * Filled by decode and drained by nextFrame; a concurrent queue, so producer and consumer may
     * run on different threads.
     */
    private final ConcurrentLinkedQueue<DecodedFrame> frameQueue = new ConcurrentLinkedQueue<>();
    private long decoder, encoder;
    private boolean enabled;
    private InterpttService service = null;

    int frameSize = 160;
    private long lastSequence;
    private boolean marker = true;

    /**
     * The queues behind this object are static in AudioFrameQueues, so this decoder shares them
     * with every other instance.
     */
    public AudioFrameQueues audioBuffers = new AudioFrameQueues();


    /**
     * The native decoder and encoder handles made here stay allocated until releaseDecoder is
     * called.
     */
    public AudioDecoder(User user, InterpttService service, boolean enabled) {
        this.user = user;
        this.service = service;
        this.enabled = enabled;
        // 8 kHz mono; encoder: VBR off, 12 kbps, complexity 0
        decoder = OpusAudio.opusDecoderCreate(8000, 1);
        encoder = OpusAudio.opusEncoderCreate(8000, 1, 2051);
        OpusAudio.opusEncoderCtl(encoder, 4006, 0);
        OpusAudio.opusEncoderCtl(encoder, 4002, 12000);
        OpusAudio.opusEncoderCtl(encoder, 4010, 0);
    }

    /**
     * Frees the decoder and encoder handles. decode must not run after this call.
     */
    public void releaseDecoder() {
        OpusAudio.opusDecoderDestroy(decoder);
        OpusAudio.opusEncoderDestroy(encoder);
    }

    public boolean decode(BitStreamReader reader, FrameCallback callback) {
        // Returns false without calling the callback.
        if (reader.remaining() < 2) {
            service.logAudioBle("au ret 1");
            return false;
        }
        // Two leading fields are skipped; the low 13 bits of the last field hold the payload length
        reader.readByte();
        reader.readLong();
        long sequence = reader.readLong();
        // Example: a field value of 0x2064 gives 0x2064 & 0x1FFF = 100 payload bytes.
        int dataLength = (int) (reader.readLong() & 0x1FFF);
        if (dataLength > 0) {
            byte[] data = new byte[dataLength];
            reader.readBytes(data, dataLength);

            // With 100 bytes this gives 3 chunks of 30 bytes; the last 10 bytes are never queued.
            packetFrames = dataLength / 30;
            for (int i = 0; i < packetFrames; i++) {
                byte[] frameData = new byte[30];
                if ((i * 30) + 30 > data.length) {
                    break;
                }
                System.arraycopy(data, i * 30, frameData, 0, frameData.length);
                OpusAudio.opusPacketGetFrames(frameData, frameData.length);
                // Chunks are queued only while the reader reports itself valid; otherwise they are
                // dropped.
                if (reader.isValid()) {
                    AudioFrame audio = new AudioFrame();
                    audio.data = frameData;
                    // offset carries the chunk byte count, which is later passed to the decoder as
                    // the input length; length sizes the PCM buffer at 160 samples, which is 20 ms
                    // at 8 kHz.
                    audio.offset = 30;
                    audio.length = 160;
                    packetQueue.add(audio);
                }
            }

            while (packetQueue.size() > 0) {
                AudioFrame audioFrame = packetQueue.poll();
                if (audioFrame != null) {
                    byte[] frameData = audioFrame.data;
                    int pad = audioFrame.offset;
                    int frameCount = audioFrame.length;

                    float[] pcmFrame = new float[frameCount];
                    int dataLen = OpusAudio.opusDecodeFloat(decoder, frameData == null ? LibConstants.NULLFRAME : frameData, frameData == null ? 1 : pad, pcmFrame, pcmFrame.length, 0);

                    // The encoded chunk goes to the shared play queue only when all four
                    // conditions hold, including a full 160-sample decode.
                    if (user.audioSource != 6 && service.getVoiceOn() == false && service.getIsT3() && dataLen == 160) {
                        service.refreshBleAudio(true);
                        audioBuffers.offerPlay(frameData == null ? LibConstants.NULLFRAME : frameData);
                    }

                    service.setOrderAllowed(user.audioSource, false);
                    if (packetQueue.isEmpty()) {
                        marker = false;
                        // Example: if lastSequence is 10 and sequence is 40, they differ by 30, so
                        // this chunk is marked and sequence becomes 41. The next chunk of the same
                        // packet then matches lastSequence 41 and is not marked.
                        if (sequence == 200 || Math.abs(sequence - lastSequence) > 24) {
                            sequence += 1L;
                            marker = true;
                        }
                        DecodedFrame frame = new DecodedFrame();
                        frame.marker = marker;
                        frame.samples = pcmFrame;
                        frameQueue.add(frame);

                    } else {
                        marker = false;
                        if (sequence == 200 || Math.abs(sequence - lastSequence) > 24) {
                            sequence += 1L;
                            marker = true;
                        }
                        DecodedFrame frame = new DecodedFrame();
                        frame.marker = marker;
                        frame.samples = pcmFrame;
                        frameQueue.add(frame);

                    }
                    lastSequence = sequence;
                }
            }
        }
        // Runs even when the payload length is zero, so the consumer is notified for packets with
        // no payload too.
        callback.onFrameReady(this);
        return true;
    }

    public interface FrameCallback {
        void onFrameReady(AudioDecoder decoder);
    }

    public User getUser() {
        return user;
    }

    /**
     * Holds null samples until the first successful nextFrame.
     */
    DecodedFrame currentFrame = new DecodedFrame();

    /**
     * Returns false and leaves currentFrame and frameSize unchanged when no frame is queued.
     */
    public boolean nextFrame() {
        if (!frameQueue.isEmpty()) {
            DecodedFrame frame = frameQueue.poll();
            currentFrame = frame;
            frameSize = frame.samples.length;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps its previous value when a packet carries no payload.
     */
    public int packetFrames = 0;

}
