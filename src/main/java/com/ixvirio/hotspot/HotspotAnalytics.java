/*
 * Analytics contract: events can be sent by name alone, by name with string parameters, or as
 * parameters alone, and there are calls to start and end a session plus an eventsSent callback.
 * The constants give the fixed event names used for Wi-Fi, hnd and qos reporting.
 */
package com.ixvirio.hotspot;

import java.util.Map;

public interface HotspotAnalytics {
	public void sendEvent(String event);
	public void sendEvent(String event, Map<String, String> parameters); 
	/**
	 * This variant carries no event name, only the parameter map.
	 */
	public void sendEvent(Map<String, String> parameters);
	public void startSession();
	public void endSession();
	public void eventsSent();
	
	// wifi events
	public static final String WIFI_CONNECTED = "wifi connected";
	public static final String WIFI_TURNED_ON = "wifi on";
	public static final String WIFI_TURNED_OFF = "wifi off";
	
	// hnd events
	public static final String HND_DIALOG_DISPLAYED = "hnd dialog";
	public static final String HND_DIALOG_ACCEPT = "hnd accept";
	public static final String HND_DIALOG_LATER = "hnd later";
	public static final String HND_DIALOG_CANCEL = "hnd cancel";
	public static final String HND_ENTERPRISE_FOUND = "hnd enterprise";
	public static final String HND_SETUP_COMPLETE = "hnd complete";
	
	// qos
	public static final String QOS_REPORT = "qos report";
	public static final String QOS_FAILED_INIT = "qos failed init";
	public static final String QOS_FAILED_MID = "qos failed mid";
}
