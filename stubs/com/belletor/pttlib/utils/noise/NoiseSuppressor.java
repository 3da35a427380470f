// Stand-in for the noise suppressor of the native noise library: created only, never run by the
// callers.
package com.belletor.pttlib.utils.noise;

public class NoiseSuppressor {
    final int frameSize;
    final boolean enabled;

    NoiseSuppressor(int frameSize, boolean enabled) {
        this.frameSize = frameSize;
        this.enabled = enabled;
    }
}
