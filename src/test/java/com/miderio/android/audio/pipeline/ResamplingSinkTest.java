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
    public void turns44100HzStereoInto16000HzMono() throws Exception {
        BufferPool pool = new BufferPool(1024);
        CollectingSink out = new CollectingSink();
        ResamplingSink sink = new ResamplingSink(2, SampleFormat.LinearS16LE, 44100, 16000, 4, out, pool);
        sink.start();
        // one second of a 100 Hz tone, the same in both channels, in pieces of 100 ms
        for (int piece = 0; piece < 10; piece++) {
            AudioBuffer buffer = new AudioBuffer(4410 * 4);
            ShortBuffer samples = ByteBuffer.wrap(buffer.data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            for (int i = 0; i < 4410; i++) {
                short s = (short) (10000 * Math.sin(2 * Math.PI * 100 * (piece * 4410 + i) / 44100));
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
