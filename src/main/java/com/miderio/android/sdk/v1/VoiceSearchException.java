/*
 * A checked exception that carries a message and nothing else.
 */
package com.miderio.android.sdk.v1;

public class VoiceSearchException extends Exception {
    public VoiceSearchException(String message) {
        super(message);
    }
}
