/*
 * Receives location callbacks for a WifiEnablerTask. On a location, it records that an update
 * arrived, stores the fix, unregisters itself and wakes the thread waiting on the task's
 * mThreadWaitObj. When a provider is disabled, it only wakes that thread.
 */
package com.ixvirio.hotspot;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

class WifiEnablerTaskLocationListener implements LocationListener {

	final HotspotConnectionHistory.WifiEnablerTask wifiEnablerTask;

	WifiEnablerTaskLocationListener(HotspotConnectionHistory.WifiEnablerTask task) {
		wifiEnablerTask = task;
	}

	public void onLocationChanged(Location loc) {
		String provider = null;
		// The null check guards only the log message; a null loc is still stored below.
		if(loc != null)
			provider = loc.getProvider();

		Hotspot.hotspotLog("WifiEnablerTask", String.format("X-Radio Location Trigger: Location change event received: provider = %s", provider));

		// store the location found
		wifiEnablerTask.mLocationUpdateReceived	 = true;
		wifiEnablerTask.mLastLocation = loc;

		// we will remove this listener now
		LocationManager lm = wifiEnablerTask.mHotspotService.getLocationManager();
		// Removing itself on the first callback makes this a one-shot listener, so later fixes are
		// not delivered to the task.
		lm.removeUpdates(this);

		synchronized(wifiEnablerTask.mThreadWaitObj) {
			// signal the enabler thread
            wifiEnablerTask.mThreadWaitObj.notify();
		}
	}

	public void onProviderDisabled(String provider) {
		// let the thread know that the provider is disabled
		Hotspot.hotspotLog("WifiEnablerTask", "X-Radio Location Trigger: Location provider disabled: " + provider);

		// Waking the thread lets it stop waiting early, with mLocationUpdateReceived left
		// unchanged.
		synchronized(wifiEnablerTask.mThreadWaitObj) {
			wifiEnablerTask.mThreadWaitObj.notify();
		}
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
