/*
 * Receives location callbacks for a LocationTask, stores each new fix in the task's
 * mLastSeenLocation and wakes the LocationTaskThread that is blocked on the task's mThreadWaitObj,
 * so that thread's timed wait ends early. The thread then judges the stored fix itself.
 */
package com.ixvirio.hotspot;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

class LocationTaskLocationListener implements LocationListener {

	final HotspotConnectionHistory.LocationTask locationTask;

	LocationTaskLocationListener(HotspotConnectionHistory.LocationTask task) {
		locationTask = task;
	}

	public void onLocationChanged(Location loc) {
		Hotspot.hotspotLog("LocationTask", "location change event received");
		HotspotConnectionHistory connHistory = locationTask.mHotspotService.getHotspotConnectionHistory();

		// The fix is stored even when it is not acceptable, because the waiting thread re-checks
		// mLastSeenLocation with locationAcceptable. Here the check only chooses which message is
		// logged.
		locationTask.mLastSeenLocation = loc;
		// check if the new location is acceptable
		if (!connHistory.locationAcceptable(locationTask.mLastSeenLocation)) {
			Hotspot.hotspotLog("LocationTask", "LocationTask: unacceptable location, provider = " + loc.getProvider()
					+ " , time = " + loc.getTime() + " , accuracy = " + loc.getAccuracy());
		} else {
			Hotspot.hotspotLog("LocationTask", "LocationTask: found acceptable location, provider = " + loc.getProvider() + " , time = "
					+ loc.getTime() + " , accuracy = " + loc.getAccuracy());
		}

		synchronized (locationTask.mThreadWaitObj) {
			// signal the location thread
			locationTask.mThreadWaitObj.notify();
		}
	}

	/**
	 * Waking the thread ends its wait before the timeout, and it goes on with whatever fix it
	 * already holds, which may still be null.
	 */
	public void onProviderDisabled(String provider) {
		// let the thread know that the provider is disabled
		Hotspot.hotspotLog("LocationTask", "LocationTask: provider disabled: " + provider);

		synchronized (locationTask.mThreadWaitObj) {
			locationTask.mThreadWaitObj.notify();
		}
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
