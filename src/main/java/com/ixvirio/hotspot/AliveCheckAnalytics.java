/*
 * Implements HotspotAnalytics by turning each parameter map into alive-check headers held by
 * HotspotHttp instead of sending events anywhere. The session calls and the event-ID overloads do
 * nothing.
 */
package com.ixvirio.hotspot;

import android.content.Context;

import java.util.Map;

public class AliveCheckAnalytics implements HotspotAnalytics {

    private static final String TAG = "FlurryHotspotAnalytics";

    private Context mContext = null;
    private boolean mSession = false;

    public AliveCheckAnalytics(Context context) {
        super();
        mContext = context;
    }

    public void startSession() {
    }

    public void endSession() {
    }

    public void sendEvent(String eventId) {
    }

    public void sendEvent(Map<String, String> parameters) {
        for (Map.Entry<String, String> entry :  parameters.entrySet()) {
            HotspotHttp.addAliveCheckHeader(entry.getKey(), entry.getValue());
        }
    }

    /**
     * This is the counterpart of sendEvent(Map): it asks HotspotHttp to drop the alive-check
     * headers queued there.
     */
    public void eventsSent() {
        HotspotHttp.clearAliveCheckHeaders();
    }

    public void sendEvent(String eventId, Map<String, String> parameters) { }

}
