/*
 * Stands in for the phone's microphone: every AudioRecord hears the WAV file named by the system
 * property gmixapp.mic.wav (16-bit PCM, any rate and channel count, mixed to mono and brought to
 * the recorder's rate), then silence; silence throughout when the property is not set. Sound
 * comes at the pace a real microphone delivers it, and reads end (return 0) once the recorder is
 * stopped. Fed through Robolectric's ShadowAudioRecord.
 */
package com.dradania.gmixapp.host;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.WeakHashMap;

public final class Microphone {
    public static final String WAV_PROPERTY = "gmixapp.mic.wav";

    private Microphone() {
    }

    /** Makes every AudioRecord read from the microphone stand-in (again after each test reset). */
    public static void install() {
        final Map<AudioRecord, Feed> feeds = new WeakHashMap<AudioRecord, Feed>();
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                synchronized (feeds) {
                    Feed feed = feeds.get(record);
                    if (feed == null) {
                        feed = new Feed(record);
                        feeds.put(record, feed);
                    }
                    return feed;
                }
            }
        });
    }

    private static class Feed implements ShadowAudioRecord.AudioRecordSource {
        private final AudioRecord mRecord;
        private final short[] mSound;
        private int mPosition;
        private long mStartNanos;

        Feed(AudioRecord record) {
            mRecord = record;
            String wav = System.getProperty(WAV_PROPERTY);
            try {
                mSound = wav == null ? new short[0] : readWav(wav, record.getSampleRate());
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + wav, e);
            }
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
            if (mRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return 0;
            }
            int samples = size / 2;
            if (mStartNanos == 0) {
                mStartNanos = System.nanoTime();
            }
            // wait until these samples would have been heard
            long due = mStartNanos + (mPosition + samples) * 1000000000L / mRecord.getSampleRate();
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                } catch (InterruptedException e) {
                    return 0;
                }
            }
            for (int i = 0; i < samples; i++, mPosition++) {
                short v = mPosition < mSound.length ? mSound[mPosition] : 0;
                data[offset + 2 * i] = (byte) v;
                data[offset + 2 * i + 1] = (byte) (v >> 8);
            }
            return samples * 2;
        }
    }

    /** The 16-bit PCM of a WAV file, mixed to mono and linearly resampled to the given rate. */
    private static short[] readWav(String path, int rate) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 1;
        int wavRate = rate;
        short[] mono = new short[0];
        for (int pos = 12; pos + 8 <= wav.limit(); pos += 8 + ((wav.getInt(pos + 4) + 1) & ~1)) {
            int id = wav.getInt(pos);
            if (id == 0x20746d66) { // "fmt "
                channels = wav.getShort(pos + 10);
                wavRate = wav.getInt(pos + 12);
            } else if (id == 0x61746164) { // "data"
                mono = new short[wav.getInt(pos + 4) / 2 / channels];
                for (int i = 0; i < mono.length; i++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) {
                        sum += wav.getShort(pos + 8 + (i * channels + c) * 2);
                    }
                    mono[i] = (short) (sum / channels);
                }
            }
        }
        short[] out = new short[(int) ((long) mono.length * rate / wavRate)];
        for (int i = 0; i < out.length; i++) {
            double x = (double) i * wavRate / rate;
            int j = (int) x;
            int next = Math.min(j + 1, mono.length - 1);
            out[i] = (short) (mono[j] + (mono[next] - mono[j]) * (x - j));
        }
        return out;
    }
}
