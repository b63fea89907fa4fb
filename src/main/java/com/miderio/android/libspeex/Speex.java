/*
 * Lists the codec modes, each pairing the id passed to native code with a sample rate;
 * fromSampleRate needs an exact rate match and returns null otherwise, for example for 44100.
 */
package com.miderio.android.libspeex;

public class Speex {
    public enum SpeexMode {
        NARROWBAND(0, 8000),
        WIDEBAND(1, 16000),
        ULTRAWIDEBAND(2, 32000);

        public static SpeexMode fromSampleRate(int sampleRate) {
            for (SpeexMode mode : SpeexMode.values()) {
                if (sampleRate == mode.sampleRate) {
                    return mode;
                }
            }
            return null;
        }

        public final int id;
        public final int sampleRate;

        SpeexMode(int id, int sampleRate) {
            this.id = id;
            this.sampleRate = sampleRate;
        }
    }
}
