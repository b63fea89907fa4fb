package com.miderio.android.sdk.v1;

/**
 * Runs one request and returns the response as a string; failures surface as
 * MideRioApiException.
 */
public interface MideRioApi {
    public String exec(Request request) throws MideRioApiException;
}
