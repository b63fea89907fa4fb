/*
 * Holds fixed stream header bytes for the narrowband and wideband modes, decoded from text once
 * when the class loads.
 */
package com.miderio.android.audio.util;

import com.miderio.android.libspeex.Speex;

import java.io.IOException;

public class SpeexHeaders {
    private static byte[] narrowbandHeader;
    private static byte[] widebandHeader;
    
    static {
        try {
            // A decoding failure is ignored and leaves that field, and any not yet assigned, null.
            narrowbandHeader = TextBytes.decode("U3BlZXggICBzcGVleC0xLjJiZXRhMwAAAAAAAAEAAABQAAAAQB8AAAAAAAAEAAAAAQAAAP////+gAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
            widebandHeader = TextBytes.decode("U3BlZXggICAxLjJiZXRhMwAAAAAAAAAAAAAAAAEAAABQAAAAgD4AAAEAAAAEAAAAAQAAAP////9AAQAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        } catch (IOException e) {
        }
    }

    /**
     * Returns the shared array itself, not a copy; modes without a header, such as ultrawideband,
     * get an empty array.
     */
    public static byte[] headerFor(Speex.SpeexMode mode) {
        byte[] src;
        switch (mode) {
            case NARROWBAND:
                src = narrowbandHeader;
                break;
            case WIDEBAND:
                src = widebandHeader;
                break;
            default:
                src = new byte[0];
                break;
        }
        return src;
    }
}
