/*
 * A checked exception that carries only a message, with no cause.
 */
package com.miderio.android.sdk.v1;

public class LiveLyricsResyncException extends Exception {
    public LiveLyricsResyncException(String message) {
        super(message);
    }
}
