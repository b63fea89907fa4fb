/*
 * Sends 50000 seeded random bytes from an in-memory stream through a StreamPump into a
 * QueueingSink, and checks that the CollectingSink behind it receives all of them in order before
 * the end-of-stream marker.
 */
package com.miderio.android.audio;

import static org.junit.Assert.assertArrayEquals;

import com.miderio.android.audio.pipeline.InputStreamSource;
import com.miderio.android.audio.pipeline.QueueingSink;

import java.io.ByteArrayInputStream;
import java.util.Random;

import org.junit.Test;

public class StreamPumpTest {
    @Test
    public void pumpAndQueueDeliverEveryBufferThenEndOfStream() throws Exception {
        byte[] data = new byte[50000];
        new Random(1).nextBytes(data);
        CollectingSink out = new CollectingSink();
        StreamPump pump = new StreamPump();
        pump.setSource(new InputStreamSource(new ByteArrayInputStream(data)));
        pump.setDestination(new QueueingSink(out));
        pump.start();

        assertArrayEquals(data, out.awaitEnd());
    }
}
