/*
 * Decodes audio through a native library: the constructor loads the shared libraries once per
 * process and sets up native state, open passes an absolute path to the native side, and each
 * getNextAudioPacket call advances decoding. The packet and properties objects query native
 * methods on each call instead of keeping snapshots. Callers open a file before reading properties
 * or packets, may resample or seek between packets, and release when done.
 */
package com.miderio.android.player.ffmpeg;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class FFmpegAudioDecoder implements AudioDecoder {
    private static final String LOG_TAG = LogTag.getLogTag(FFmpegAudioDecoder.class);
    /**
     * Shared by all instances and set only after both libraries load, so the first constructor
     * pays the loading cost and a failed load leaves it false for the next attempt.
     */
    private static volatile boolean isLibsLoaded = false;
    private static final boolean LOAD_FFMPEG_FROM_PLUGIN = false;

    private final Context context;
    /**
     * One packet object is reused for every getNextAudioPacket call; its getters read live native
     * values, so a packet obtained earlier reports the data of the latest decoded packet.
     */
    private final FFmpegAudioPacket ffmpegAudioPacket = new FFmpegAudioPacket();
    private FFmpegAudioProperties ffmpegAudioProperties;
    /**
     * 192000-byte array that every packet returns from getAudioBuffer; getAudioBufferUsed reports,
     * from the native side, how many of its bytes are in use.
     */
    private final byte[] audioBuffer = new byte[192000];
    private long native_context;

    public FFmpegAudioDecoder(Context context) {
        this.context = context;

        if (!isLibsLoaded) loadLibs();
        native_init();
    }

    @Override
    public void open(File file) throws AudioDecoderException {
        file = file.getAbsoluteFile();
        native_open(file.getAbsolutePath());
        // Created only after native_open returns, so getAudioProperties yields null until a file
        // has been opened.
        ffmpegAudioProperties = new FFmpegAudioProperties(file);
    }

    @Override
    public AudioProperties getAudioProperties() {
        return ffmpegAudioProperties;
    }

    @Override
    public AudioPacket getNextAudioPacket() {
        // Null means the native side found no further packet; otherwise the shared packet is
        // returned, and its values hold only until the next call or seek.
        boolean isFound = native_processNextPacket();
        if (isFound) {
            return ffmpegAudioPacket;
        }
        return null;
    }

    @Override
    public void resample(int outputSampleRate, int outputNumChannels, int outputSampleFormat) {
        native_resample(outputSampleRate, outputNumChannels, outputSampleFormat);
    }

    @Override
    public boolean seekToMs(long position) {
        return native_seekToMs(position);
    }

    public boolean seekBy(int increment) {
        return native_seekBy(increment);
    }

    public long getCurrentPositionMs() {
        return native_getCurrentPositionMs();
    }

    @Override
    public void release() {
        native_release();
    }

    private void loadLibs() {
        System.loadLibrary("ffmpeg");
        System.loadLibrary("audiodecoderplugin");
        Log.i(LOG_TAG, "Loaded libraries");
        // Set last because System.loadLibrary throws on failure, and the flag must stay false in
        // that case.
        isLibsLoaded = true;
    }

    private native void native_init();

    private native void native_open(String path);

    private native boolean native_processNextPacket();

    private native boolean native_seekToMs(long position);

    private native boolean native_seekBy(int increment);

    private native long native_getCurrentPositionMs();

    private native String native_getMetadata(String query);

    private native long native_getDurationMs();

    private native String native_getCodecName();

    private native int native_getSampleRate();

    private native String native_getSampleFormat();

    private native int native_getNumChannels();

    private native void native_resample(int outputSampleRate, int outputNumChannels, int outputSampleFormat);

    private native int native_getOutputSampleRate();

    private native String native_getOutputSampleFormat();

    private native int native_getOutputNumChannels();

    private native int native_getAudioBufferUsed();

    private native void native_release();


    /**
     * Holds only the file; every other value is fetched from the native decoder on each call, so
     * the output rate, channels and format follow the latest resample call.
     */
    private class FFmpegAudioProperties implements AudioProperties {
        public final File file;

        private FFmpegAudioProperties(File file) {
            this.file = file;
        }

        public String getMetadata(String query) {
            return native_getMetadata(query);
        }

        @Override
        public long getDurationMs() {
            return native_getDurationMs();
        }

        public String getCodecName() {
            return native_getCodecName();
        }

        public int getSampleRate() {
            return native_getSampleRate();
        }

        public String getSampleFormat() {
            return native_getSampleFormat();
        }

        public int getNumChannels() {
            return native_getNumChannels();
        }

        public int getOutputSampleRate() {
            return native_getOutputSampleRate();
        }

        public String getOutputSampleFormat() {
            return native_getOutputSampleFormat();
        }

        public int getOutputNumChannels() {
            return native_getOutputNumChannels();
        }

        @Override
        public String toString() {
            // Makes twelve native queries, one for each field after file, including four metadata
            // lookups by key.
            return getClass().getSimpleName() + " " +
                    "file=" + file + " " +
                    "duration=" + getDurationMs() + " " +
                    "codec=" + getCodecName() + " " +
                    "sampleRate=" + getSampleRate() + " " +
                    "numChannels=" + getNumChannels() + " " +
                    "sampleFormat=" + getSampleFormat() + " " +
                    "outputSampleRate=" + getOutputSampleRate() + " " +
                    "outputNumChannels=" + getOutputNumChannels() + " " +
                    "outputSampleFormat=" + getOutputSampleFormat() + " " +
                    "artist=" + getMetadata("artist") + " " +
                    "album=" + getMetadata("album") + " " +
                    "title=" + getMetadata("title") + " " +
                    "track=" + getMetadata("track");
        }
    }

    /**
     * Inner, non-static class so its getters reach the enclosing decoder's buffer and native
     * methods; the position is the decoder's current position, not a value stored at decode time.
     */
    class FFmpegAudioPacket implements AudioPacket {
        @Override
        public long getPositionMs() {
            return getCurrentPositionMs();
        }

        @Override
        public byte[] getAudioBuffer() {
            return audioBuffer;
        }

        @Override
        public int getAudioBufferUsed() {
            return native_getAudioBufferUsed();
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + " " +
                    "position=" + getPositionMs() + " " +
                    "audioBufferSize=" + getAudioBufferUsed();
        }
    }

}
