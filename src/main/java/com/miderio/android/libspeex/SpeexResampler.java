package com.miderio.android.libspeex;

/**
 * Wraps a native Speex resampler for interleaved 16-bit little-endian PCM; its state lives in
 * native_context.
 */
public class SpeexResampler {
    static {
        System.loadLibrary("speex_sh");
    }

    private int outputFrames;

    public SpeexResampler(int channels, int inRate, int outRate, int quality) {
        native_init(channels, inRate, outRate, quality);
    }

    /**
     * Resamples up to inFrames frames of in into out, which holds up to outFrames frames, and
     * returns the number of frames written.
     */
    public int resample(byte[] in, int inFrames, byte[] out, int outFrames) {
        outputFrames = native_process(in, inFrames, out, outFrames);
        return outputFrames;
    }

    /**
     * Frames written by the last resample call.
     */
    public int getOutputFrames() {
        return outputFrames;
    }

    public void release() {
        native_release();
    }

    private native void native_init(int channels, int inRate, int outRate, int quality);

    private native int native_process(byte[] in, int inFrames, byte[] out, int outFrames);

    private native void native_release();

    // used by the native code
    private long native_context;
}
