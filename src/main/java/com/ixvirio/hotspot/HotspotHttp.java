/*
 * Keeps one process-wide header map; both methods lock on the class, so an add and a clear from
 * different threads never interleave.
 */
package com.ixvirio.hotspot;

import java.util.HashMap;
import java.util.Map;

/**
 * Extra headers for the next alive check, added by AliveCheckAnalytics.sendEvent(Map) and cleared
 * by its eventsSent().
 */
public class HotspotHttp {

	private static final Map<String, String> mAliveCheckHeaders = new HashMap<String, String>();

	public static synchronized void addAliveCheckHeader(String name, String value) {
		// A name that is already present has its value replaced.
		mAliveCheckHeaders.put(name, value);
	}

	public static synchronized void clearAliveCheckHeaders() {
		mAliveCheckHeaders.clear();
	}
}
