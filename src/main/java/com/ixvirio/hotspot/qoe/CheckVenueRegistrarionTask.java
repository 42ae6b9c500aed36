/*
 * Looks up a venue by the given network's SSID and BSSID: call builds a JSON payload from both
 * values, sends it with method findVenueByBssidSsid as a GET query parameter, and returns the
 * response text.
 */
package com.ixvirio.hotspot.qoe;

import android.content.Context;

import java.net.URLConnection;

public class CheckVenueRegistrarionTask extends AbstractRequestTask<String> {

    private final String ssid;
    private final String bssid;

    public CheckVenueRegistrarionTask(Context context, String ssid, String bssid) {
        super(context);
        this.ssid = ssid;
        this.bssid = bssid;
    }

    @Override
    public String call() throws Exception {
        String params = "{\"ssid\":\"" + ssid + "\",\"bssid\":\"" + bssid + "\"}";
        URLConnection con = openGetConnection(getApiUrl() + "?method=findVenueByBssidSsid&payload=" + params); 
        // addSecureProperties receives the same payload string that was put into the query, and is
        // called before connect().
        addSecureProperties(con, params);
        con.connect();

        return getResponceText(con);
    }

}
