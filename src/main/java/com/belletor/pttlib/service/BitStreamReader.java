/*
 * Wraps a caller's fixed array with one cursor shared by reads and writes, so a packet can be
 * parsed or built in the same buffer. Running past the end never grows the buffer. Most operations
 * then stop, clear valid and return 0 or write nothing, while readBytes throws. Callers check
 * isValid after a run of operations, and rewind restores both cursor and flag. readLong and
 * writeLong encode and decode the same format.
 */
package com.belletor.pttlib.service;

/**
 * Reads and writes a voice packet in place: single bytes, raw byte runs and variable-length
 * integers. An integer below 0x80 takes one byte; larger ones are prefixed by 10, 110 or 1110 and
 * carry 14, 21 or 28 bits big-endian; 0xF0 and 0xF4 precede a 4-byte and an 8-byte value;
 * 0xF8 precedes the negation of the next integer and 0xFC..0xFF stand for -1..-4.
 */
public class BitStreamReader {
    /**
     * Not copied, so writes change the caller's array.
     */
    private final byte[] buffer;
    private int position;
    /**
     * Stays false after any overrun until rewind.
     */
    private boolean valid = true;

    public BitStreamReader(byte[] buffer) {
        this.buffer = buffer;
    }

    public int remaining() {
        return buffer.length - position;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Like getLength, this is the count of bytes consumed or written so far, not the array size.
     */
    public int size() {
        return position;
    }

    public int getLength() {
        return position;
    }

    /**
     * resetPosition and markPayload do exactly this.
     */
    public void rewind() {
        position = 0;
        valid = true;
    }

    public void resetPosition() {
        rewind();
    }

    public void markPayload() {
        rewind();
    }

    /**
     * An overrun moves to the end and clears valid, so later reads fail as well.
     */
    public void skipBytes(int count) {
        if (count > remaining()) {
            valid = false;
            position = buffer.length;
            return;
        }
        position += count;
    }

    public void skipByte() {
        skipBytes(1);
    }

    public void advance() {
        skipBytes(1);
    }

    /**
     * Past the end it returns 0 and clears valid, so a truncated integer yields a partial value
     * that only isValid reveals.
     */
    public int readByte() {
        if (position >= buffer.length) {
            valid = false;
            return 0;
        }
        return buffer[position++] & 0xFF;
    }

    /**
     * Unlike the other methods this throws on overrun, with position unchanged; length must not
     * exceed target.length.
     */
    public void readBytes(byte[] target, int length) {
        if (length > remaining()) {
            valid = false;
            throw new IndexOutOfBoundsException("need " + length + " bytes, " + remaining() + " left");
        }
        System.arraycopy(buffer, position, target, 0, length);
        position += length;
    }

    /**
     * Example: bytes 0x81 0x2C carry prefix 10, so the value is (0x01 << 8) | 0x2C = 300.
     */
    public long readLong() {
        int b = readByte();
        if ((b & 0x80) == 0) {
            return b;
        }
        if ((b & 0xC0) == 0x80) {
            return ((long) (b & 0x3F) << 8) | readByte();
        }
        if ((b & 0xE0) == 0xC0) {
            return ((long) (b & 0x1F) << 16) | readBig(2);
        }
        if ((b & 0xF0) == 0xE0) {
            return ((long) (b & 0x0F) << 24) | readBig(3);
        }
        // Only first bytes 0xF0 to 0xFF get here, and the mask 0xFC groups each with its three
        // neighbours.
        switch (b & 0xFC) {
            case 0xF0:
                return readBig(4);
            case 0xF4:
                return readBig(8);
            case 0xF8:
                return -readLong();
            default:
                return ~(long) (b & 0x03);
        }
    }

    /**
     * Big-endian: each byte shifts the earlier ones left by 8, and readByte's 0 to 255 result
     * keeps the value unsigned.
     */
    private long readBig(int count) {
        long value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 8) | readByte();
        }
        return value;
    }

    /**
     * Example: 300 is below 0x4000, so it becomes 0x81 then 0x2C; -5 becomes 0xF8 then 0x05; -2
     * becomes 0xFC | 1 = 0xFD.
     */
    public void writeLong(long value) {
        if (value < 0) {
            if (value >= -4) {
                writeByte(0xFC | (int) ~value);
            } else {
                writeByte(0xF8);
                writeLong(-value);
            }
        } else if (value < 0x80) {
            writeByte((int) value);
        } else if (value < 0x4000) {
            writeByte(0x80 | (int) (value >> 8));
            writeBig(value, 1);
        } else if (value < 0x200000) {
            writeByte(0xC0 | (int) (value >> 16));
            writeBig(value, 2);
        } else if (value < 0x10000000) {
            writeByte(0xE0 | (int) (value >> 24));
            writeBig(value, 3);
        } else if (value < 0x100000000L) {
            writeByte(0xF0);
            writeBig(value, 4);
        } else {
            writeByte(0xF4);
            writeBig(value, 8);
        }
    }

    public void writeInt(int value) {
        writeLong(value);
    }

    public void writeBits(long value) {
        writeLong(value);
    }

    public void writeBytes(byte[] data) {
        if (data.length > remaining()) {
            valid = false;
            return;
        }
        System.arraycopy(data, 0, buffer, position, data.length);
        position += data.length;
    }

    public void append(byte[] data) {
        writeBytes(data);
    }

    /**
     * Writes the low count bytes of value, most significant first; the prefix byte already holds
     * any higher bits.
     */
    private void writeBig(long value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            writeByte((int) (value >> (8 * i)));
        }
    }

    /**
     * A full buffer drops the byte and clears valid, so writeLong can leave a partial integer
     * behind.
     */
    private void writeByte(int value) {
        if (position >= buffer.length) {
            valid = false;
            return;
        }
        buffer[position++] = (byte) value;
    }
}
