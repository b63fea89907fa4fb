package com.miderio.android.player.ffmpeg;

public class LogTag {
    // Android log tags are limited to 23 characters
    static public String getLogTag(Class cls) {
        String logTag = "sh." + cls.getSimpleName();
        // "sh.FFmpegAudioDecoder" is 21 characters and is kept whole; longer tags are cut to 23.
        return logTag.length() > 23 ? logTag.substring(0, 23) : logTag;
    }
}
