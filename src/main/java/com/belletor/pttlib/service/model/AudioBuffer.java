package com.belletor.pttlib.service.model;

/**
 * data is a fixed 216000-byte store. length and offset describe the bytes in use.
 */
public class AudioBuffer {
    public int userId = 0;
    public int channelId = 0;
    public String nick = "";
    public int length = 0;
    public int offset = 0;
    public byte[] data = new byte[216000];
    public int audioSource;

    /**
     * data and audioSource are kept, and only the metadata is cleared.
     */
    public void reset() {
        this.userId = 0;
        this.channelId = 0;
        this.nick = "";
        this.length = 0;
        this.offset = 0;
    }

    /**
     * A buffer with no nick counts as empty even if it has bytes.
     */
    public boolean isEmpty() {
        return (nick.length() == 0 || length == 0);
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
        obj.userId = userId;
        obj.channelId = channelId;
        obj.nick = nick;
        obj.length = length;
        obj.offset = offset;
        obj.audioSource = audioSource;
        if (length <= obj.data.length) {
            System.arraycopy(data, 0, obj.data, 0, length);
        }
        return obj;
    }
}
