/*
 * Converts a stream of interleaved PCM to 16-bit mono at another sample rate and passes it on.
 * write copies each buffer's bytes into a pipe. A background thread reads whole frames from that
 * pipe, averages each frame's channels into one sample, runs the native resampler and sends each
 * non-empty result downstream in a pooled buffer. start must run before write, and a null buffer
 * or stop ends the input, after which the thread sends null to the next sink.
 */
package com.miderio.android.audio.pipeline;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import com.miderio.android.audio.AudioException;
import com.miderio.android.audio.ByteSink;
import com.miderio.android.audio.SampleFormat;
import com.miderio.android.audio.util.LogTags;
import com.miderio.android.libspeex.SpeexResampler;
import com.miderio.buffer.AudioBuffer;
import com.miderio.buffer.BufferPool;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.CountDownLatch;

public class ResamplingSink implements ByteSink {
    private static final String TAG = LogTags.tagFor(ResamplingSink.class);
    /**
     * Bytes per output frame, since the resampler works on a single channel.
     */
    private static final int SAMPLE_BYTES = SampleFormat.LinearS16LE.bytesPerSample() * 1;

    private final int channels;
    private final int frameSize;

    private final SampleFormat format;
    private final int inRate;
    private final int outRate;
    private final int quality;
    private final ByteSink next;
    private final BufferPool pool;

    private ResampleThread thread;
    private volatile boolean stopped;
    private PipedInputStream pipedIn;
    private BufferedOutputStream pipedOut;
    private CountDownLatch finished;

    private int framesIn;
    private int framesOut;

    public ResamplingSink(int channels,
                          SampleFormat format,
                          int inRate,
                          int outRate,
                          int quality,
                          ByteSink next,
                          BufferPool pool) {
        this.channels = channels;
        this.format = format;
        this.inRate = inRate;
        this.outRate = outRate;
        this.quality = quality;
        this.next = next;
        this.pool = pool;

        // Bytes per interleaved input frame; with 4-byte samples and 2 channels it is 8.
        this.frameSize = format.bytesPerSample() * channels;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void start() throws AudioException {
        // Downstream starts first so it can take data as soon as the thread begins writing.
        next.start();

        finished = new CountDownLatch(1);
        // The constructor that sets a pipe size needs API 9; older devices get the default pipe
        // size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            pipedIn = new PipedInputStream(8 * 1024);
        } else {
            pipedIn = new PipedInputStream();
        }
        try {
            // The buffered writer holds up to 8 KiB before pushing into the pipe, so small writes
            // reach the thread only when it fills or on close.
            pipedOut = new BufferedOutputStream(new PipedOutputStream(pipedIn), 8 * 1024);
        } catch (IOException e) {
            throw new AudioException(e);
        }
        thread = new ResampleThread();
        thread.start();
    }

    @Override
    public void write(final AudioBuffer buffer) throws AudioException {
        if (stopped) {
            return;
        }

        if (buffer != null) {
            try {
                // Writing into a full pipe blocks until the thread reads, which throttles the
                // caller; the buffer goes back to the pool after its bytes are copied.
                pipedOut.write(buffer.data, 0, buffer.length());
                pool.release(buffer);
            } catch (IOException e) {
            }
        } else {
            try {
                // A null buffer marks end of input: closing flushes held bytes, which the thread
                // reads before it sees end of stream.
                pipedOut.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void stop() throws AudioException {
        next.stop();

        if (thread != null) {
            // Set before closing, so write ignores later buffers and the thread loop exits at its
            // next check.
            stopped = true;
            thread = null;
            try {
                pipedOut.close();
            } catch (IOException e) {
            }
            pipedOut = null;
        }
    }

    private class ResampleThread extends Thread {
        @Override
        public void run() {
            // One channel, because frames are averaged to mono before resampling.
            final SpeexResampler resampler = new SpeexResampler(1, inRate, outRate, quality);
            try {
                final int FRAMES = 2048;
                // Output room for FRAMES input frames, more when upsampling: 11025 Hz to 16000 Hz
                // needs 2973 frames.
                final int OUT_FRAMES = (int) ((long) FRAMES * Math.max(inRate, outRate) / inRate) + 1;

                ByteBuffer inBuf = ByteBuffer.allocate(frameSize * FRAMES);
                // Little-endian order carries into the short and int views made from this buffer
                // later, matching the input formats.
                inBuf.order(ByteOrder.LITTLE_ENDIAN);
                byte[] inBytes = inBuf.array();
                // Mono staging area: downmixing yields one sample per input frame, so FRAMES
                // samples are enough.
                ByteBuffer outBuf = ByteBuffer.allocate(SAMPLE_BYTES * FRAMES);
                outBuf.order(ByteOrder.LITTLE_ENDIAN);
                ShortBuffer outShort = outBuf.asShortBuffer();

                int toRead = inBytes.length;
                // Sized for OUT_FRAMES mono samples.
                AudioBuffer buffer = pool.acquire(SAMPLE_BYTES * OUT_FRAMES);

                int totalBytesRead = 0;
                int read = 0;
                while (!stopped) {
                    // Reads into the array after the bytes already gathered; a closed and drained
                    // pipe returns -1, which ends the loop.
                    read = pipedIn.read(inBytes, totalBytesRead, toRead);

                    if (read <= 0) {
                        break;
                    }

                    totalBytesRead += read;

                    // keep reading until the last frame is complete
                    int partial = totalBytesRead % frameSize;
                    // Example: with frameSize 4 and 4094 bytes gathered, partial is 2, so the next
                    // read asks only for the 2 bytes that finish the frame, at offset 4094.
                    if (partial > 0) {
                        toRead = frameSize - partial;
                        continue;
                    }

                    int framesRead = totalBytesRead / frameSize;
                    framesIn += framesRead;
                    convertSamples(framesRead, inBuf, outShort);

                    // The output may fill the pooled buffer, which the result is written straight
                    // into.
                    resampler.resample(outBuf.array(), framesRead, buffer.data, buffer.capacity() / SAMPLE_BYTES);
                    int framesWritten = resampler.getOutputFrames();

                    if (framesWritten > 0) {
                        // output samples are 16-bit mono
                        buffer.setLength(SAMPLE_BYTES * framesWritten);
                        // next now owns the filled buffer, so a fresh one is acquired for the next
                        // block.
                        next.write(buffer);
                        buffer = pool.acquire(SAMPLE_BYTES * OUT_FRAMES);
                        framesOut += framesWritten;
                    }

                    toRead = inBytes.length;
                    ((Buffer) inBuf).clear();
                    ((Buffer) outShort).clear();
                    totalBytesRead = 0;
                }

            } catch (Exception e) {
                Log.e(TAG, "Error while resampling", e);
            }

            try {
                // Reached after end of input, stop or an exception: closes the pipe, signals end
                // of stream downstream with null, releases the latch and frees the native
                // resampler.
                pipedIn.close();
            } catch (IOException e) {
            }
            pipedIn = null;

            try {
                next.write(null);
            } catch (AudioException e) {
            }
            finished.countDown();

            resampler.release();
        }

        /**
         * Only the two linear formats are converted; for any other format, out is left as it was.
         */
        private void convertSamples(int frames, ByteBuffer in, ShortBuffer out) {
            switch (format) {
                case LinearS16LE:
                    downmix16(frames, in, out);
                    break;
                case LinearS32LE:
                    downmix32(frames, in, out);
                    break;
            }
        }

        /**
         * Averages each frame's channels with integer division, truncating toward zero: stereo
         * samples 1000 and -201 give 799 / 2 = 399.
         */
        private void downmix16(int frames, ByteBuffer in, ShortBuffer out) {
            ShortBuffer src = in.asShortBuffer();
            for (int i = 0; i < frames; ++i) {
                int v = 0;
                for (int j = 0; j < channels; ++j) {
                    v += src.get();
                }
                out.put(i, (short)(v / channels));
            }
        }

        /**
         * Keeps each 32-bit sample's top 16 bits by arithmetic shift, then averages them:
         * 0x12345678 >> 16 is 0x1234.
         */
        private void downmix32(int frames, ByteBuffer in, ShortBuffer out) {
            IntBuffer src = in.asIntBuffer();
            for (int i = 0; i < frames; ++i) {
                int v = 0;
                for (int j = 0; j < channels; ++j) {
                    v += src.get() >> 16;
                }
                out.put(i, (short)(v / channels));
            }
        }

    }
}
