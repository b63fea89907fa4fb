/*
 * Encodes five frames of a sine wave in each Speex mode at quality 10, and checks the frame size
 * in samples and the encoded byte count of every frame.
 */
package com.miderio.android.libspeex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeexEncoderTest {
    /**
     * At quality 10 every 20 ms frame encodes to the same size: 62 bytes narrowband (24.6 kbps),
     * 106 bytes wideband (42.2 kbps).
     */
    @Test
    public void encodesPcmFramesIntoFramesOfTheModesSize() {
        assertFrames(Speex.SpeexMode.NARROWBAND, 160, 62);
        assertFrames(Speex.SpeexMode.WIDEBAND, 320, 106);
    }

    private static void assertFrames(Speex.SpeexMode mode, int samples, int bytes) {
        SpeexEncoder encoder = new SpeexEncoder(mode, 10);
        assertEquals(samples, encoder.getFrameSize());
        // Two bytes per 16-bit sample, low byte first. The output array is as long as the input,
        // more than the encoded size: 320 > 62 and 640 > 106.
        byte[] pcm = new byte[samples * 2];
        byte[] out = new byte[pcm.length];
        for (int frame = 0; frame < 5; frame++) {
            for (int i = 0; i < samples; i++) {
                short s = (short) (8000 * Math.sin((frame * samples + i) * 0.1));
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
            assertEquals(bytes, encoder.encode(pcm, out));
        }
        encoder.release();
    }
}
