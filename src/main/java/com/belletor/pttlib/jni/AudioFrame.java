/*
 * Plain holder of a byte array plus offset and length ints.
 */
package com.belletor.pttlib.jni;

public class AudioFrame {
    public int length;
    public int offset;
    public byte [] data;
}
