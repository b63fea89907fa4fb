/*
 * Validates the endpoint and user agent once, then builds a new MusicSearch on each call, choosing
 * the implementation by audio source: a recorder, a raw PCM stream or a file name.
 */
package com.miderio.android.sdk.v1;

import android.content.Context;
import android.media.AudioRecord;

import com.miderio.android.sdk.v1.resync.FileResync;
import com.miderio.android.sdk.v1.resync.RecordingResync;
import com.miderio.android.sdk.v1.resync.StreamMusicSearch;

import java.io.InputStream;
import java.net.URI;

public class MusicSearchFactory {
    private final URI endpoint;
    private final String userAgent;

    public MusicSearchFactory(URI endpoint, String user_agent) {
        if (endpoint == null) throw new IllegalArgumentException("endpoint can't be null");
        if (user_agent == null) throw new IllegalArgumentException("user_agent can't be null");
        
        this.endpoint = endpoint;
        this.userAgent = user_agent;
    }
    
    public MusicSearch newMusicSearch(Context context, AudioRecord recorder) {
        return new RecordingResync(context, endpoint, userAgent, recorder);
    }

    @Deprecated
    public MusicSearch newMusicSearch(Context context, InputStream audioIn, int sampleRate, boolean stereo) {
        // Maps the flag onto the newer overload as 16-bit little-endian PCM: stereo true gives 2
        // channels and false gives 1, and the flag itself is still passed on.
        return newMusicSearch(context, audioIn, sampleRate, PcmFormat.LinearS16LE, stereo ? 2 : 1, stereo);
    }

    public MusicSearch newMusicSearch(Context context, InputStream audioIn, final int sampleRate, final PcmFormat pcmFormat,
                                      final int numChannels, boolean stereo) {
        return new StreamMusicSearch(context, endpoint, userAgent, audioIn, sampleRate, pcmFormat, numChannels, stereo);
    }

    /**
     * A named file is searched through FileResync, while the recorder overload uses
     * RecordingResync.
     */
    public MusicSearch newMusicSearch(Context context, String filename) {
        return new FileResync(context, endpoint, userAgent, filename);
    }
}
