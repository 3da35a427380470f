package com.belletor.pttlib.service.model;

/**
 * data is a fixed 216000-byte store. length and offset describe the bytes in use.
 */
public class AudioBuffer {
    public int sessionId = 0;
    public int flags = 0;
    public String tag = "";
    public int length = 0;
    public int offset = 0;
    public byte[] data = new byte[216000];
    public int index;

    /**
     * data and index are kept, and only the metadata is cleared.
     */
    public void reset() {
        this.sessionId = 0;
        this.flags = 0;
        this.tag = "";
        this.length = 0;
        this.offset = 0;
    }

    /**
     * A buffer with no tag counts as empty even if it has bytes.
     */
    public boolean isEmpty() {
        return (tag.length() == 0 || length == 0);
    }


    /**
     * Returns null when length exceeds capacity. Otherwise only the first length bytes are copied.
     */
    @Override
    public AudioBuffer clone() {
        AudioBuffer obj = new AudioBuffer();
        if (length > obj.data.length) {
            return null;
        }
        obj.sessionId = sessionId;
        obj.flags = flags;
        obj.tag = tag;
        obj.length = length;
        obj.offset = offset;
        obj.index = index;
        if (length <= obj.data.length) {
            System.arraycopy(data, 0, obj.data, 0, length);
        }
        return obj;
    }
}
