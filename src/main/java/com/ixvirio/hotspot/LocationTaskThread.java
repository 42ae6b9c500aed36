/*
 * Runs one background attempt to get a location fix for the access point named by the task's
 * BSSID, and stores the fix in that BSSID's connection-history entry when it is tighter than the
 * stored one. It returns early, cancelling the scheduler item keyed by the LocationTask class
 * name, when history is off or Wi-Fi is off, unconnected or on another BSSID. Otherwise it
 * registers the listener on the network provider, or on GPS if network is disabled. It then blocks
 * on mThreadWaitObj until the listener notifies or a timeout passes, and may retry once on GPS. A
 * failed run can be rescheduled five minutes later. The finally block always adds the elapsed time
 * to LocationTask's static total, decrements the service's outstanding-thread counter and signals
 * the service.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.location.LocationManager;

import java.util.Date;

class LocationTaskThread extends Thread {

	final HotspotConnectionHistory.LocationTask locationTask;
	private final Date startTime;

	/**
	 * date is the start time from which the finally block measures the time this run adds to
	 * LocationTask's accumulated total.
	 */
	LocationTaskThread(HotspotConnectionHistory.LocationTask task, Date date) {
		super();
		locationTask = task;
		startTime = date;
	}

	public void run() {
		Context ctx = locationTask.mHotspotService.getContext();
		HotspotPolicy hotspotPolicy = locationTask.mHotspotService.getHotspotPolicy();
		locationTask.mHotspotService.getHotspotRadioControl();
		LocationManager lm = locationTask.mHotspotService.getLocationManager();
		HotspotConnectionHistory connHistory = locationTask.mHotspotService.getHotspotConnectionHistory();
		WiFiManager wm = locationTask.mHotspotService.getWiFiManager();

		// Created before any location updates are requested, because the listener locks and
		// notifies on this same field.
		locationTask.mThreadWaitObj = new Object();

		try {
			// Each early exit cancels the scheduler item keyed by the LocationTask class name; the
			// finally block still runs its bookkeeping.
			if (connHistory == null || connHistory.isDisabled()) {
				// if the connection history feature is disabled, cleanup the
				// schedule if necessary
				locationTask.mHotspotService.getHotspotScheduler().cancelScheduleItem(
						"com.ixvirio.hotspot.HotspotConnectionHistory$LocationTask");
				Hotspot.hotspotLog("LocationTask", "LocationTask: connection history feature disabled, exiting");
				return;
			}

			if (!wm.isWifiEnabled()) {
				locationTask.mHotspotService.getHotspotScheduler().cancelScheduleItem(
						"com.ixvirio.hotspot.HotspotConnectionHistory$LocationTask");
				Hotspot.hotspotLog("LocationTask", "LocationTask: WiFi is disabled, returning");
				return;
			}

			if (!HotspotRadioControl.isWifiConnected(ctx, null)) {
				locationTask.mHotspotService.getHotspotScheduler().cancelScheduleItem(
						"com.ixvirio.hotspot.HotspotConnectionHistory$LocationTask");
				Hotspot.hotspotLog("LocationTask", "LocationTask: WiFi is not connected, returning");
				return;
			}

			// The finally block clears this mark whenever connHistory is non-null, which also
			// covers the returns above.
			connHistory.markLocationUpdateInProgress();

			// The GPS switch only governs the fallback retry below. The first request still uses
			// GPS when the network provider is disabled. The minimum accuracy is a floor applied
			// to the fix before it is stored.
			boolean gpsAvailableForUse = hotspotPolicy.getValueBoolean("connection-history-location-use-gps");
			int minmumAccuracyBounds = hotspotPolicy.getValueInteger("connection-history-location-accuracy-minimum");

			// we now register for location updates
			String lastProvider = "";
			// Cleared so that a fix left over from an earlier run cannot pass the acceptance
			// checks below.
			locationTask.mLastSeenLocation = null;

			String currBssid = connHistory.getCurrentBssid();

			// If the device is now on a different access point than the one this task was
			// scheduled for, a fix here would be written to the wrong entry.
			if (currBssid == null || !currBssid.equals(locationTask.mBssid)) {
				// bssid has changed, abort location fixup
				Hotspot.hotspotLog("LocationTask", "LocationTask: BSSID has changed, not requesting location.");
				locationTask.mHotspotService.getHotspotScheduler().cancelScheduleItem(
						"com.ixvirio.hotspot.HotspotConnectionHistory$LocationTask");
				return;
			}

			// The network provider is preferred. Updates are requested with a 2000 ms minimum
			// interval and 0 m distance, delivered on the service looper so the callbacks can wake
			// this thread while it waits.
			if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				lastProvider = LocationManager.NETWORK_PROVIDER;
				Hotspot.hotspotLog("LocationTask", "LocationTask: requesting network provider location updates");
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0,
						locationTask.mLocListener, locationTask.mHotspotService.getServiceLooper());
			} else {
				Hotspot.hotspotLog("LocationTask", "LocationTask: network provider disabled");
				Hotspot.hotspotLog("LocationTask", "LocationTask: requesting gps provider location updates");
				if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					lastProvider = LocationManager.GPS_PROVIDER;
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0,
							locationTask.mLocListener, locationTask.mHotspotService.getServiceLooper());
				} else {
					Hotspot.hotspotLog("LocationTask", "LocationTask: gps provider disabled, no location update available");
					return;
				}
			}

			// now wait for the listener thread to signal back
			synchronized (locationTask.mThreadWaitObj) {
				// 10 seconds and 60 seconds
				if (lastProvider.equals(LocationManager.NETWORK_PROVIDER)) {
					// The wait ends early when the listener notifies, otherwise after 10 s for
					// network or 60 s for GPS. A notify sent before the wait starts is not
					// remembered, so the full timeout then applies.
					locationTask.mThreadWaitObj.wait(10000);
				} else {
					locationTask.mThreadWaitObj.wait(60000);
				}
			}

			// we will remove this listener now
			lm.removeUpdates(locationTask.mLocListener);

			// When the first fix is not acceptable and it came from the network provider, GPS is
			// tried once if it is enabled and allowed by policy. Otherwise the run ends with no
			// rescheduling.
			if (!connHistory.locationAcceptable(locationTask.mLastSeenLocation)) {

				if (lastProvider.equals(LocationManager.NETWORK_PROVIDER)) {
					// the last listener may have not succeeded since the
					// location provider does not have a fix,
					// try the gps now
					if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && gpsAvailableForUse) {
						Hotspot.hotspotLog("LocationTask", "LocationTask: requesting gps provider location updates");
						lastProvider = LocationManager.GPS_PROVIDER;

						lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0,
								locationTask.mLocListener, locationTask.mHotspotService.getServiceLooper());
					} else {
						if (!gpsAvailableForUse) {
							Hotspot.hotspotLog("LocationTask", "LocationTask: gps not available for use");
						} else {
							Hotspot.hotspotLog("LocationTask", "LocationTask: gps provider disabled, no location update available");
						}
						return;
					}
				}
				// now wait for the listener thread to signal back
				synchronized (locationTask.mThreadWaitObj) {
					// 10 seconds and 60 seconds
					if (lastProvider.equals(LocationManager.NETWORK_PROVIDER)) {
						locationTask.mThreadWaitObj.wait(10000);
					} else {
						locationTask.mThreadWaitObj.wait(60000);
					}
				}

				// we will remove this listener now
				lm.removeUpdates(locationTask.mLocListener);
			}
			// A reschedule happens only when cvnDisabled() is true and mPhase is below 3. For
			// example, phase 2 becomes 3 and the item is re-queued for now + 300000 ms with the
			// same bssid; a later failure at phase 3 is only logged.
			if (!connHistory.locationAcceptable(locationTask.mLastSeenLocation)) {
				// no location update possible
				if (locationTask.mHotspotService.cvnDisabled()) {
					if (locationTask.mPhase < 3) {
						// five minutes outs
						locationTask.mPhase++;
						Hotspot.hotspotLog("LocationTask", String.format(
								"LocationTask: no location update available, rescheduling task for attempt = %d ",
								locationTask.mPhase));

						long schedTime = (new Date()).getTime() + (300000);

						HotspotScheduler.HotspotSchedulerItem item =
							new HotspotScheduler.HotspotSchedulerItem("com.ixvirio.hotspot.HotspotConnectionHistory$LocationTask", schedTime);
						item.addParameter("bssid", locationTask.mBssid);
						item.addParameter("phase", locationTask.mPhase);

						locationTask.mHotspotService.getHotspotScheduler().rescheduleItem(item);
						Hotspot.hotspotLog("LocationTask", String.format("LocationTask: rescheduling task for %s", new Date(item
								.getScheduledTime())));
					} else {
						Hotspot.hotspotLog("LocationTask", String.format(
								"LocationTask: no location update available, max attempts %d exceeded",
								3));
					}
				} else {
					Hotspot.hotspotLog("LocationTask", String.format(
							"LocationTask: no location update available, not rescheduling", locationTask.mPhase));
				}
				return;
			}
			// Only an existing, non-empty entry for this BSSID is updated; the fix is never used
			// to create one.
			HotspotConnectionHistory.HotspotLocation hsl = connHistory.fetchHistoryEntry(locationTask.mBssid);
			if (hsl == null || hsl.isEmpty()) {
				return;
	        }

			// A smaller accuracy value is a tighter radius. For example, stored 50 and new 20
			// means the new fix replaces the old; with a policy minimum of 30, the 20 is raised to
			// 30 before storing.
			if (hsl.getLocation() == null
					|| hsl.getLocation().getAccuracy() > locationTask.mLastSeenLocation.getAccuracy()) {

				// instead of higher, let's use the lows
				if (locationTask.mLastSeenLocation.getAccuracy() < minmumAccuracyBounds) {
					locationTask.mLastSeenLocation.setAccuracy(minmumAccuracyBounds);
				}

				hsl.setLocation(locationTask.mLastSeenLocation, 0);
				// The result of updateHistoryEntry replaces hsl, and a null result takes the error
				// branch.
				hsl = connHistory.updateHistoryEntry(hsl);

				if (hsl != null) {
					Hotspot.hotspotLog("LocationTask", "LocationTask: location updated for connection history entry: " + hsl.toString());
				} else {
					Hotspot.hotspotLog("LocationTask", "LocationTask: error occured updating history entry: " + hsl);
				}
			} else {
				Hotspot.hotspotLog("LocationTask", "LocationTask: new location less accurate for connection history entry, skipping: "
						+ locationTask.mLastSeenLocation.getAccuracy() + " > " + hsl.getLocation().getAccuracy());
			}
		}

		catch (Throwable t) {
			// Updates are removed on any throwable so that no more callbacks arrive for this run.
			// The error is logged, not rethrown.
			lm.removeUpdates(locationTask.mLocListener);
			Hotspot.hotspotLog("LocationTask", "Throwable in thread: " + t.toString());
			Hotspot.hotspotLogStackTrace("LocationTask", t);
		} finally {
			if (connHistory != null) {
				connHistory.unmarkLocationUpdateInProgress();
			}
			Date now = new Date();

			// The accumulated time is a static total on LocationTask. A run that ends 12000 ms
			// after startTime adds 12000 to it.
			long timeused = HotspotConnectionHistory.LocationTask.getAccumulatedTime();
			timeused += (now.getTime() - startTime.getTime());
			HotspotConnectionHistory.LocationTask.setAccumulatedTime(timeused);

			// This runs on every exit path, including early returns and throwables.
			locationTask.mHotspotService.getOutstandingThreads().decrementAndGet();
			HotspotService.signalWaitObject();
		}
	}
}
