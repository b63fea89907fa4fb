package com.miderio.android.audio;

/**
 * A source that can be told to stop delivering audio while the pipeline keeps running.
 */
public interface ControllableSource extends ByteSource {
    /**
     * Stops capturing; later reads return null, which ends the stream.
     */
    void pause();
}
