/*
 * Stand-in for the Flurry analytics SDK, which no registry serves. It sends nothing anywhere:
 * sessions and events are written to the Android log under the tag "FlurryAgent".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /**
     * The context and API key are ignored here; the Flurry SDK uses the key to start a reporting
     * session.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started");
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session ended");
    }

    public static void onEvent(String eventId) {
        Log.i(TAG, eventId);
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, eventId + " " + parameters);
    }
}
