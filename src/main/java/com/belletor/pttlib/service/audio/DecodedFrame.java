/*
 * Holds one decoded chunk's PCM samples and the sequence-jump marker set for it by AudioDecoder.
 */
package com.belletor.pttlib.service.audio;

public class DecodedFrame {
    float[] samples;
    boolean marker;
}
