/*
 * Encodes 16-bit PCM with the native codec and passes the result on. write copies incoming buffers
 * into a small pipe. The encoding thread first sends the mode's stream header. It then reads exact
 * frames and writes each encoded frame as a two-byte length followed by its bytes, handing batches
 * downstream once more than 2 KiB gather. On end of input, stop or an error, it sends what remains
 * and then null.
 */
package com.miderio.android.audio.pipeline;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import com.miderio.android.audio.AudioException;
import com.miderio.android.audio.ByteSink;
import com.miderio.android.audio.util.LogTags;
import com.miderio.android.audio.util.SpeexHeaders;
import com.miderio.android.libspeex.Speex;
import com.miderio.android.libspeex.SpeexEncoder;
import com.miderio.buffer.AudioBuffer;
import com.miderio.buffer.BufferPool;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.CountDownLatch;

public class SpeexEncoderSink implements ByteSink {
    private static final String TAG = LogTags.tagFor(SpeexEncoderSink.class);

    private final Speex.SpeexMode mode;
    private final int quality;
    private final ByteSink next;
    private final BufferPool pool;

    private EncodeThread encoderThread;
    private volatile boolean stopped;
    private PipedInputStream pipedIn;
    private BufferedOutputStream pipedOut;
    private CountDownLatch finished;

    public SpeexEncoderSink(int sampleRate, int quality, ByteSink next, BufferPool pool) {
        // Only sample rates that match a mode are accepted, for example 8000 for narrowband and
        // 16000 for wideband.
        mode = Speex.SpeexMode.fromSampleRate(sampleRate);
        if (mode == null) {
            throw new IllegalArgumentException("Sample rate must be 8000 or 16000 " +
                    "(got " + sampleRate + ")");
        }

        this.quality = quality;
        this.next = next;
        this.pool = pool;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void start() throws AudioException {
        next.start();

        finished = new CountDownLatch(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // The constructor that sets a pipe size needs API 9.
            pipedIn = new PipedInputStream(1024);
        } else {
            pipedIn = new PipedInputStream();
        }
        try {
            pipedOut = new BufferedOutputStream(new PipedOutputStream(pipedIn), 1024);
        } catch (IOException e) {
            throw new AudioException(e);
        }
        encoderThread = new EncodeThread();
        encoderThread.start();
    }

    @Override
    public void write(final AudioBuffer buffer) throws AudioException {
        if (stopped) {
            return;
        }

        if (buffer != null) {
            try {
                // Blocks while the pipe is full; the buffer returns to the pool once its bytes are
                // copied.
                pipedOut.write(buffer.data, 0, buffer.length());
                pool.release(buffer);
            } catch (IOException e) {
            }
        } else {
            try {
                // Null marks end of input; closing flushes held bytes, so the thread can encode
                // them before it sees end of stream.
                pipedOut.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void stop() throws AudioException {
        next.stop();

        if (encoderThread != null) {
            // Set before closing, so later writes are dropped and the encoding loop exits.
            stopped = true;
            encoderThread = null;
            try {
                pipedOut.close();
            } catch (IOException e) {
            }
            pipedOut = null;
        }
    }

    public byte[] getHeader() {
        return SpeexHeaders.headerFor(mode);
    }

    private class EncodeThread extends Thread {
        public EncodeThread() {
            super("SpeexEncoderThread");
        }

        @Override
        public void run() {
            SpeexEncoder encoder = new SpeexEncoder(mode, quality);
            // The encoder frame size counts samples; at two bytes each, this gives the number of
            // bytes read per encode call.
            int frameSize = encoder.getFrameSize() * 2;  // bytes per frame of 16-bit PCM

            try {
                byte[] header = getHeader();
                // The header goes out first, in its own pooled buffer, before any encoded frame.
                AudioBuffer buffer = pool.acquire(header.length);
                System.arraycopy(header, 0, buffer.data, 0, header.length);
                buffer.setLength(header.length);
                next.write(buffer);

                ByteArrayOutputStream out = new ByteArrayOutputStream(4 * 1024);
                DataOutputStream data = new DataOutputStream(out);

                byte[] pcmIn = new byte[frameSize];
                // Output area for one encoded frame, sized like the PCM input.
                byte[] speexOut = new byte[frameSize];
                int toRead = frameSize;
                int read = 0;
                while (!stopped) {
                    // Fills pcmIn across as many reads as needed; only a complete frame is
                    // encoded.
                    int r = pipedIn.read(pcmIn, read, toRead);
                    if (r <= 0) {
                        break;
                    }

                    read += r;
                    toRead -= r;
                    if (toRead == 0) {
                        r = encoder.encode(pcmIn, speexOut);

                        // DataOutputStream writes the length big-endian, so a 38-byte frame is
                        // preceded by 0x00 0x26.
                        data.writeShort(r);
                        data.write(speexOut, 0, r);

                        // A batch is sent once it passes 2 KiB; its bytes are copied into a pooled
                        // buffer for downstream, and the byte stream is reset for the next batch.
                        if (out.size() > 2 * 1024) {
                            buffer = pool.acquire(out.size());
                            System.arraycopy(out.toByteArray(), 0, buffer.data, 0, out.size());
                            buffer.setLength(out.size());
                            data.flush();
                            next.write(buffer);
                            out.reset();
                        }

                        read = 0;
                        toRead = frameSize;
                    }
                }

                // Sends the last batch; the bytes of an incomplete final frame are not encoded.
                if (out.size() > 0) {
                    buffer = pool.acquire(out.size());
                    System.arraycopy(out.toByteArray(), 0, buffer.data, 0, out.size());
                    buffer.setLength(out.size());
                    data.flush();
                    next.write(buffer);
                    out.reset();
                }
            } catch (Exception e) {
                Log.e(TAG, "Problem while encoding and sending audio", e);
            }

            // After the loop: closes the pipe, sends null to end the stream downstream, releases
            // the latch and frees the native encoder.
            try {
                pipedIn.close();
            } catch (IOException e) {
            }
            pipedIn = null;

            try {
                next.write(null);
            } catch (AudioException e) {
            }
            finished.countDown();

            encoder.release();
        }
    }
}
