package com.miderio.android.audio;

import static org.junit.Assert.assertTrue;

import com.miderio.buffer.AudioBuffer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The end of a test pipeline: keeps every buffer written to it and notes the end of the stream.
 */
public class CollectingSink implements ByteSink {
    public final List<Integer> lengths = new ArrayList<Integer>();
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final CountDownLatch ended = new CountDownLatch(1);

    @Override
    public void start() {
    }

    @Override
    public synchronized void write(AudioBuffer buffer) {
        if (buffer == null) {
            ended.countDown();
        } else {
            lengths.add(buffer.length());
            bytes.write(buffer.data, 0, buffer.length());
        }
    }

    @Override
    public void stop() {
    }

    /**
     * Waits for the end of the stream and returns all bytes received.
     */
    public byte[] awaitEnd() throws InterruptedException {
        assertTrue("end of stream", ended.await(20, TimeUnit.SECONDS));
        synchronized (this) {
            return bytes.toByteArray();
        }
    }
}
