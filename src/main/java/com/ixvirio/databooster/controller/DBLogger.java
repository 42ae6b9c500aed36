/*
 * Wraps android.util.Log under one tag per instance. The static factories bind either a caller's
 * tag or the default one, and each level method passes its message, and any Throwable, straight to
 * the Log call of the same level.
 */
package com.ixvirio.databooster.controller;

import android.util.Log;

/**
 * The app's logger: a tag bound to android.util.Log.
 */
public final class DBLogger {
    private static final String DEFAULT_TAG = "Databooster";

    private final String tag;

    private DBLogger(String tag) {
        this.tag = tag;
    }

    public static DBLogger getLogger(String tag) {
        return new DBLogger(tag);
    }

    public static DBLogger getLogger() {
        return new DBLogger(DEFAULT_TAG);
    }

    public void d(String msg) {
        Log.d(tag, msg);
    }

    public void i(String msg) {
        Log.i(tag, msg);
    }

    public void w(String msg) {
        Log.w(tag, msg);
    }

    public void w(String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public void e(String msg) {
        Log.e(tag, msg);
    }

    /**
     * String.valueOf logs a null exception message as the text "null"; t itself must not be null,
     * since getMessage is called on it.
     */
    public void e(Throwable t) {
        Log.e(tag, String.valueOf(t.getMessage()), t);
    }

    public void e(String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
