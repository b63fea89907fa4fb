/*
 * Checks the endpoint and user agent once at construction, then builds a new RecordingVoiceSearch
 * around the given AudioRecord on each call; unlike the music search factory, it needs no Context.
 */
package com.miderio.android.sdk.v1;

import android.media.AudioRecord;

import com.miderio.android.sdk.v1.resync.RecordingVoiceSearch;

import java.net.URI;

public class VoiceSearchFactory {
    private final URI endpoint;
    private final String userAgent;

    public VoiceSearchFactory(URI endpoint, String user_agent) {
        if (endpoint == null) throw new IllegalArgumentException("endpoint can't be null");
        if (user_agent == null) throw new IllegalArgumentException("user_agent can't be null");
        
        this.endpoint = endpoint;
        this.userAgent = user_agent;
    }
    
    public VoiceSearch newVoiceSearch(AudioRecord recorder) {
        return new RecordingVoiceSearch(endpoint, userAgent, recorder);
    }
}
