/*
 * Gives each PCM sample format its width in bytes: 2 for 16-bit samples, 4 for 32-bit samples.
 */
package com.miderio.android.audio;

/**
 * Little-endian signed PCM sample formats.
 */
public enum SampleFormat {
    LinearS16LE(2),
    LinearS32LE(4);

    private final int bytesPerSample;

    SampleFormat(int bytesPerSample) {
        this.bytesPerSample = bytesPerSample;
    }

    public int bytesPerSample() {
        return bytesPerSample;
    }
}
