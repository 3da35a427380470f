// Stand-in for the native WebRTC mobile echo canceller wrapper (JNI): no served package does this
// work, so the near-end frame passes through unchanged.
package com.belletor.pttlib.jni;

public class WebRtcAecm {
    private boolean ready;

    /**
     * Ignores the sample rate, delay and mode and always succeeds, whereas WebRTC AECM init
     * accepts only 8 or 16 kHz.
     */
    public int init(int sampleRate, int delayMs, int mode) {
        ready = true;
        return 0;
    }

    public int process(short[] far, short[] near, short[] out) {
        if (!ready) {
            return -1;
        }
        System.arraycopy(near, 0, out, 0, Math.min(near.length, out.length));
        return 0;
    }

    public void release() {
        ready = false;
    }
}
