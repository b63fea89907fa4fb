/*
 * Feeds one second of 16 kHz PCM in 1000-byte pieces through SpeexEncoderSink and checks the
 * output. The first buffer is an 80-byte header that equals getHeader and holds 16000 as a
 * little-endian int at offset 36. After it come the frames, each preceded by a big-endian unsigned
 * 16-bit length, as DataInputStream reads it.
 */
package com.miderio.android.audio.pipeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.miderio.android.audio.CollectingSink;
import com.miderio.buffer.AudioBuffer;
import com.miderio.buffer.BufferPool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeexEncoderSinkTest {
    @Test
    public void writesTheHeaderThenLengthPrefixedFrames() throws Exception {
        BufferPool pool = new BufferPool(1024);
        CollectingSink out = new CollectingSink();
        SpeexEncoderSink sink = new SpeexEncoderSink(16000, 10, out, pool);
        sink.start();
        // one second of 16 kHz PCM: 50 wideband frames of 640 bytes, written in uneven pieces
        for (int i = 0; i < 32000; i += 1000) {
            AudioBuffer buffer = pool.acquire(1000);
            for (int j = 0; j < 1000; j += 2) {
                buffer.data[j] = (byte) (((i + j) * 37) % 251);
            }
            buffer.setLength(1000);
            sink.write(buffer);
        }
        sink.write(null);
        byte[] bytes = out.awaitEnd();

        byte[] header = sink.getHeader();
        assertEquals(80, header.length);
        assertEquals(80, (int) out.lengths.get(0));
        assertArrayEquals(header, Arrays.copyOf(bytes, 80));
        assertEquals(16000, ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(36));

        DataInputStream frames = new DataInputStream(
                new ByteArrayInputStream(bytes, 80, bytes.length - 80));
        int count = 0;
        while (frames.available() > 0) {
            frames.readFully(new byte[frames.readUnsignedShort()]);
            count++;
        }
        assertEquals(50, count);
    }
}
