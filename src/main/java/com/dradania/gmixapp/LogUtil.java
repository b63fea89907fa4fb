/*
 * Logging helpers that prefix messages with a category and write them under one tag. Only the w
 * and e methods write to the system log. The verbose, debug, info, assert and dump methods have
 * empty bodies, so calls to them have no effect.
 */
package com.dradania.gmixapp;

import android.content.Context;
import android.util.Log;

/**
 * utility methods for logging.
 */
public class LogUtil {
    private static final String TAG = "GMIX App";

    /**
     * Threshold compared against each level; with WARN, both w and e log.
     */
    private static final int LOG_LEVEL = Log.WARN;

    public static void assertDebug(boolean condition, String object) {
    }

    public static void v(String category, String msg) {
    }

    public static void d(String category, String msg) {
    }

    public static void i(String category, String msg) {
    }

    public static void w(String category, String msg) {
        if (LOG_LEVEL <= Log.WARN) {
            Log.w(TAG, composeMessage(category, msg));
        }
    }

    public static void w(String category, String msg, Throwable th) {
        // The stack trace is printed before, and regardless of, the level check. th must be
        // non-null.
        th.printStackTrace();

        if (LOG_LEVEL <= Log.WARN) {
            Log.w(TAG, composeMessage(category, msg));
        }
    }

    public static void e(String category, String msg) {
    	if (LOG_LEVEL <= Log.ERROR) {
    		Log.e(TAG, composeMessage(category, msg));
    	}
    }

    public static void dumpAppDb(Context context) {
    }

    /**
     * A null category yields the bare message; otherwise ("GMixActivity", "x") becomes
     * "[GMixActivity] x".
     */
    private static String composeMessage(String category, String msg) {
    	return (category != null) ? ("[" + category + "] " + msg) : msg;
    }
}
