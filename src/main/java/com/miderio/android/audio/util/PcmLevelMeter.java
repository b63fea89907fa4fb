package com.miderio.android.audio.util;

/**
 * Level of a chunk of 16-bit little-endian PCM.
 */
public class PcmLevelMeter {
    /**
     * Returns the peak absolute sample value (0..32768); a trailing odd byte is ignored.
     */
    public static int measure(byte[] pcm, int offset, int length) {
        int peak = 0;
        for (int i = offset; i + 1 < offset + length; i += 2) {
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            peak = Math.max(peak, Math.abs(sample));
        }
        return peak;
    }
}
