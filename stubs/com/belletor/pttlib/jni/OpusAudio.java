// Stand-in for the native Opus wrapper (libopus over JNI): the same static calls, handed on to the
// pure-Java Concentus codec (io.github.jaredmdobson:concentus). Handles are ids into a table.
package com.belletor.pttlib.jni;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusPacketInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class OpusAudio {
    private static final int OPUS_OK = 0;
    private static final int OPUS_BAD_ARG = -1;
    private static final int OPUS_INTERNAL_ERROR = -3;
    private static final int OPUS_UNIMPLEMENTED = -5;
    private static final int OPUS_INVALID_STATE = -6;
    private static final int OPUS_SET_BITRATE_REQUEST = 4002;
    private static final int OPUS_SET_VBR_REQUEST = 4006;
    private static final int OPUS_SET_COMPLEXITY_REQUEST = 4010;

    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    public static long opusEncoderCreate(int sampleRate, int channels, int application) {
        try {
            return register(new OpusEncoder(sampleRate, channels, toApplication(application)));
        } catch (OpusException e) {
            return 0;
        }
    }

    public static int opusEncoderCtl(long handle, int request, int value) {
        OpusEncoder encoder = encoder(handle);
        if (encoder == null) {
            return OPUS_INVALID_STATE;
        }
        switch (request) {
            case OPUS_SET_BITRATE_REQUEST:
                encoder.setBitrate(value);
                return OPUS_OK;
            case OPUS_SET_VBR_REQUEST:
                encoder.setUseVBR(value != 0);
                return OPUS_OK;
            case OPUS_SET_COMPLEXITY_REQUEST:
                encoder.setComplexity(value);
                return OPUS_OK;
            default:
                // Only bitrate, VBR and complexity are handled here; libopus accepts many more
                // encoder requests, and every other request gets OPUS_UNIMPLEMENTED.
                return OPUS_UNIMPLEMENTED;
        }
    }

    public static int opusEncode(long handle, short[] pcm, int frameSize, byte[] out, int maxBytes) {
        OpusEncoder encoder = encoder(handle);
        if (encoder == null) {
            return OPUS_INVALID_STATE;
        }
        try {
            return encoder.encode(pcm, 0, frameSize, out, 0, Math.min(maxBytes, out.length));
        } catch (OpusException | RuntimeException e) {
            return OPUS_INTERNAL_ERROR;
        }
    }

    public static void opusEncoderDestroy(long handle) {
        HANDLES.remove(handle);
    }

    public static long opusDecoderCreate(int sampleRate, int channels) {
        try {
            return register(new OpusDecoder(sampleRate, channels));
        } catch (OpusException e) {
            return 0;
        }
    }

    public static int opusDecode(long handle, byte[] data, int length, short[] pcm, int frameSize, int decodeFec) {
        Object decoder = HANDLES.get(handle);
        if (!(decoder instanceof OpusDecoder)) {
            return OPUS_INVALID_STATE;
        }
        int size = data == null ? 0 : Math.min(length, data.length);
        try {
            return ((OpusDecoder) decoder).decode(size > 0 ? data : null, 0, size, pcm, 0, frameSize, decodeFec != 0);
        } catch (OpusException | RuntimeException e) {
            return OPUS_INTERNAL_ERROR;
        }
    }

    public static int opusDecodeFloat(long handle, byte[] data, int length, float[] pcm, int frameSize, int decodeFec) {
        // Decodes to 16-bit samples first and then scales them by 1/32768, so the floats carry
        // only 16-bit precision, unlike libopus opus_decode_float, which decodes straight to
        // float.
        short[] samples = new short[frameSize];
        int count = opusDecode(handle, data, length, samples, frameSize, decodeFec);
        for (int i = 0; i < count && i < pcm.length; i++) {
            pcm[i] = samples[i] / 32768f;
        }
        return count;
    }

    public static void opusDecoderDestroy(long handle) {
        HANDLES.remove(handle);
    }

    public static int opusPacketGetFrames(byte[] data, int length) {
        if (data == null || length <= 0) {
            return OPUS_BAD_ARG;
        }
        return OpusPacketInfo.getNumFrames(data, 0, Math.min(length, data.length));
    }

    private static long register(Object codec) {
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, codec);
        return handle;
    }

    private static OpusEncoder encoder(long handle) {
        Object encoder = HANDLES.get(handle);
        return encoder instanceof OpusEncoder ? (OpusEncoder) encoder : null;
    }

    private static OpusApplication toApplication(int application) {
        switch (application) {
            case 2049:
                return OpusApplication.OPUS_APPLICATION_AUDIO;
            case 2051:
                return OpusApplication.OPUS_APPLICATION_RESTRICTED_LOWDELAY;
            default:
                // Any other value falls back to VOIP, whereas libopus refuses an unknown
                // application with OPUS_BAD_ARG.
                return OpusApplication.OPUS_APPLICATION_VOIP;
        }
    }
}
