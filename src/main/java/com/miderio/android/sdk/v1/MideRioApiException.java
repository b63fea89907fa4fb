/*
 * A checked exception that wraps a cause; its message is the cause's toString.
 */
package com.miderio.android.sdk.v1;

public class MideRioApiException extends Exception {
    public MideRioApiException(Throwable cause) {
        super(cause);
    }
}
