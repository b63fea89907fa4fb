package com.miderio.android.sdk.v1;

import com.miderio.android.sdk.v1.resync.HttpMideRioApi;

import java.net.URI;

/**
 * Null checks run once here, so each HttpMideRioApi gets a non-null endpoint and user agent;
 * every call returns a new instance.
 */
public class MideRioApiFactory {
    private final URI endpoint;
    private final String userAgent;

    public MideRioApiFactory(URI endpoint, String user_agent) {
        if (endpoint == null) throw new IllegalArgumentException("endpoint can't be null");
        if (user_agent == null) throw new IllegalArgumentException("user_agent can't be null");
        
        this.endpoint = endpoint;
        this.userAgent = user_agent;
    }
    
    public MideRioApi newMideRioApi() {
        return new HttpMideRioApi(endpoint, userAgent);
    }
}
