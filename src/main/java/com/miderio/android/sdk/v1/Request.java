package com.miderio.android.sdk.v1;

import java.util.HashMap;
import java.util.Map;

/**
 * An API call: a method name and the parameters sent with it.
 */
public class Request {
    private final String method;
    protected final Map<String, Object> params = new HashMap<String, Object>();

    public Request(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
