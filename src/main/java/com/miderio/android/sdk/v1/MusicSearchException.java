/*
 * A checked exception with a message and, optionally, the cause that led to it.
 */
package com.miderio.android.sdk.v1;

public class MusicSearchException extends Exception {
    public MusicSearchException(String message) {
        super(message);
    }

    public MusicSearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
