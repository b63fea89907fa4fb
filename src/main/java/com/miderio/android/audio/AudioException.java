package com.miderio.android.audio;

/**
 * Raised by sources and sinks when reading, writing or sending audio fails.
 */
public class AudioException extends Exception {
    public AudioException(Throwable cause) {
        super(cause);
    }
}
