/*
 * A HotspotAnalytics implementation in which the constructor and every method ignore their
 * arguments and do nothing, so events sent to it are discarded.
 */
package com.ixvirio.hotspot;

import android.content.Context;

import java.util.Map;

public class NullHotspotAnalytics implements HotspotAnalytics
{
	public NullHotspotAnalytics(Context _context)
	{

	}

	public void sendEvent(String message)
	{

	}

	public void sendEvent(String category, Map<String, String> data)
	{

	}

	public void sendEvent(Map<String, String> map)
	{

	}

	public void eventsSent()
	{

	}

	public void startSession()
	{

	}

	public void endSession()
	{

	}
}
