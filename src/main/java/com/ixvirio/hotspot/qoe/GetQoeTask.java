/*
 * Fetches QoE statistics for one venue: call wraps the venue id in a JSON payload, sends it with
 * method getQoEStats as a GET query parameter, and returns the response body as text.
 */
package com.ixvirio.hotspot.qoe;

import android.content.Context;

import java.net.URLConnection;

public class GetQoeTask extends AbstractRequestTask<String> {

    private final String venueId;

    public GetQoeTask(Context context, String venueId) {
        super(context);
        this.venueId = venueId;
    }

    @Override
    public String call() throws Exception {
        String params = "{\"id\":\"" + venueId + "\"}";
        URLConnection con = openGetConnection(getApiUrl() + "?method=getQoEStats&payload=" + params); 
        addSecureProperties(con, params);
        con.connect();

        return getResponceText(con);
    }

}
