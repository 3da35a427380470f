// Stand-in for the noise suppression library (native) used by the serial CallLink path: only the
// calls made, building a NoiseSuppressor for the given frame size.
package com.belletor.pttlib.utils.noise;

public class NoiseFactory {
    private static final NoiseFactory INSTANCE = new NoiseFactory();

    public static NoiseFactory getInstance() {
        return INSTANCE;
    }

    public NoiseFactory configure() {
        return this;
    }

    public NoiseSuppressor create(int frameSize, boolean enabled) {
        return new NoiseSuppressor(frameSize, enabled);
    }
}
