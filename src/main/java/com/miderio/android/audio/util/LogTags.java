package com.miderio.android.audio.util;

import com.miderio.android.player.ffmpeg.LogTag;

/**
 * Log tags for the audio pipeline, built the same way as the decoder's.
 */
public class LogTags {
    public static String tagFor(Class<?> cls) {
        return LogTag.getLogTag(cls);
    }
}
