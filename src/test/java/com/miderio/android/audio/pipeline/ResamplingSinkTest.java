package com.miderio.android.audio.pipeline;

import static org.junit.Assert.assertEquals;

import com.miderio.android.audio.CollectingSink;
import com.miderio.android.audio.SampleFormat;
import com.miderio.buffer.AudioBuffer;
import com.miderio.buffer.BufferPool;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResamplingSinkTest {
    @Test
    public void turnsStereoAtAnyRateInto16000HzMono() throws Exception {
        assertTone(44100);
        // up to 16000 Hz, every input frame gives more than one output frame
        assertTone(11025);
    }

    /** One second of a 100 Hz stereo tone at the given rate comes out as 16000 Hz mono. */
    private static void assertTone(int rate) throws Exception {
        BufferPool pool = new BufferPool(1024);
        CollectingSink out = new CollectingSink();
        ResamplingSink sink = new ResamplingSink(2, SampleFormat.LinearS16LE, rate, 16000, 4, out, pool);
        sink.start();
        // in pieces of 100 ms
        int piece = rate / 10;
        for (int p = 0; p < 10; p++) {
            AudioBuffer buffer = new AudioBuffer(piece * 4);
            ShortBuffer samples = ByteBuffer.wrap(buffer.data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            for (int i = 0; i < piece; i++) {
                short s = (short) (10000 * Math.sin(2 * Math.PI * 100 * (p * piece + i) / rate));
                samples.put(s).put(s);
            }
            buffer.setLength(buffer.data.length);
            sink.write(buffer);
        }
        sink.write(null);
        ShortBuffer mono = ByteBuffer.wrap(out.awaitEnd()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();

        assertEquals(16000, mono.remaining(), 16);
        // the tone keeps its pitch: 100 swings from trough to crest in the second
        int crests = 0;
        boolean high = false;
        while (mono.hasRemaining()) {
            short s = mono.get();
            if (!high && s > 5000) {
                crests++;
            }
            high = s > 5000 || (high && s > -5000);
        }
        assertEquals(100, crests);
    }
}
