package com.miderio.buffer;

/**
 * A fixed-size block of audio bytes, of which the first length() are in use.
 */
public class AudioBuffer {
    public final byte[] data;
    private int length;

    public AudioBuffer(int capacity) {
        data = new byte[capacity];
    }

    public int capacity() {
        return data.length;
    }

    public int length() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /**
     * Marks the buffer empty before it goes back to a pool.
     */
    public void reset() {
        length = 0;
    }
}
