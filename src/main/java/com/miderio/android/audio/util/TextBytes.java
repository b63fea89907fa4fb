package com.miderio.android.audio.util;

import android.util.Base64;

import java.io.IOException;

/**
 * Binary data kept in the source as Base64 text.
 */
public class TextBytes {
    public static byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
