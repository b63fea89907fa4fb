/*
 * Wraps a native encoder whose state lives behind native_context. The constructor checks the mode
 * and quality and initialises that state. encode hands a PCM frame and an output array to native
 * code and returns its int result, which callers use as the encoded byte count, and release frees
 * the state.
 */
package com.miderio.android.libspeex;

public class SpeexEncoder {
    static {
        // Loaded when the class initialises, before any native method can run.
        System.loadLibrary("speex_sh");
    }

    /**
     * Makes a second release call do nothing.
     */
    private volatile boolean released;
    private final Speex.SpeexMode mode;

    public SpeexEncoder(Speex.SpeexMode mode, int quality) {
        if (mode == null) {
            throw new IllegalArgumentException("mode can't be null");
        }
        // Quality outside 1 to 10, such as 0, is rejected before native state is created.
        if (quality < 1 || quality > 10) {
            throw new IllegalArgumentException("quality must be between 1 and 10");
        }
        this.mode = mode;
        native_init(mode.id, quality);
    }

    public int getFrameSize() {
        return native_getFrameSize();
    }

    public int encode(byte[] pcm_in, byte[] speex_out) {
        if (pcm_in == null) {
            throw new IllegalArgumentException("pcm_in can't be null");
        }
        if (speex_out == null) {
            throw new IllegalArgumentException("speex_out can't be null");
        }
        return native_encodeFrame(pcm_in, speex_out);
    }

    public void release() {
        if (!released) {
            native_release();
            released = true;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

    private native int native_getFrameSize();

    private native void native_init(int mode, int quality);

    private native int native_encodeFrame(byte[] pcm_in, byte[] speex_out);

    private native void native_release();

    // used by the native code
    private long native_context;
}
