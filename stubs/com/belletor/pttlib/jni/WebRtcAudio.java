// Stand-in for the native WebRTC noise suppression and gain control wrapper (JNI): no served package
// does this work, so audio passes through unchanged and the mic level handed in is handed back.
package com.belletor.pttlib.jni;

import java.util.concurrent.atomic.AtomicLong;

public class WebRtcAudio {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    /**
     * Any rate gives a new handle, whereas WebRTC noise suppression accepts only 8, 16, 32 or 48
     * kHz at init.
     */
    public static long WebRtcNsInit(int sampleRate) {
        return NEXT_HANDLE.getAndIncrement();
    }

    public static short[] WebRtcNsProcess(long handle, short[] samples) {
        return samples;
    }

    public static void WebRtcNsFree(long handle) {
    }

    public static long WebRtcAgcInit(long minLevel, long maxLevel, long sampleRate) {
        return NEXT_HANDLE.getAndIncrement();
    }

    public static int WebRtcAgcFun(long handle, int micLevelIn, short[] in, short[] out, long samples) {
        System.arraycopy(in, 0, out, 0, (int) Math.min(samples, Math.min(in.length, out.length)));
        return micLevelIn;
    }

    public static void WebRtcAgcFree(long handle) {
    }
}
