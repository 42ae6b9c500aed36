/*
 * Runs one background pass that decides whether to switch Wi-Fi on because the device seems to be
 * near a hotspot it has connected to before. The thread first reads its collaborators from the
 * task's service. It then walks a chain of guards (feature, airplane mode, access point, Wi-Fi
 * state, battery, backoff windows, attempt window), each of which can cancel or reschedule the
 * task and return. Past the guards, it gets an acceptable location from the last known fix, then
 * the network provider, then GPS, blocking on the task's wait object while the listener delivers a
 * fix. The resulting position is turned into a bounding box and matched against active history
 * entries, and a match triggers a Wi-Fi enable. Every exit runs the finally block, which adds
 * elapsed time to the task's total and decrements the service's outstanding-thread count.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Worker thread for one run of the connection-history task. It holds no state of its own besides
 * the task and a start time; everything else is read from or written to the task and the service
 * reached through it.
 */
class WifiEnablerThread extends Thread {

    private static final String LOGTAG = "WifiEnablerTask";

    /**
     * Shared with the location listener: this thread writes mThreadWaitObj,
     * mLocationUpdateReceived and mLastLocation on it, and reads the fix back from it after each
     * wait.
     */
    final HotspotConnectionHistory.WifiEnablerTask task;
    /**
     * Used only in the finally block, where elapsed time is measured from this value rather than
     * from the moment run() begins.
     */
    private final Date startTime;
        
    WifiEnablerThread(HotspotConnectionHistory.WifiEnablerTask task, Date startTime) {
        this.task = task;
        this.startTime = startTime;
    }
    
    @Override
    public void run() {
        // Collaborators are fetched once, before the try block; the catch block calls
        // removeUpdates on lm, so lm is obtained here and not inside the try.
        Context ctx = task.mHotspotService.getContext();
        HotspotPolicy hotspotPolicy = task.mHotspotService.getHotspotPolicy();
        HotspotRadioControl hotspotRadioControl = task.mHotspotService.getHotspotRadioControl();
        LocationManager lm = task.mHotspotService.getLocationManager();
        HotspotConnectionHistory connHistory = task.mHotspotService.getHotspotConnectionHistory();
        WiFiManager wm         = task.mHotspotService.getWiFiManager();
        
        // A fresh monitor for this run; both waits below synchronize on this same object, and the
        // listener wakes this thread through it.
        task.mThreadWaitObj = new Object();
        
        try {
            // Matches from an earlier run are dropped first, so an early return below leaves no
            // stale matches; they are set again only after a fix has been matched.
            connHistory.clearMatchingLocations();

            //  Keep track of the wifi enable attempt period
            long wifi_retry_expiration = 
                hotspotPolicy.getValueInteger("connection-history-wifi-enable-task-schedule-interval") * 1000 * 5;
            // The attempt-window length computed above is the schedule interval times 1000 times
            // 5, and it is compared with millisecond differences, so an interval of 60 gives
            // 300000 ms. The timestamp taken here is reused for that comparison, so it reflects
            // the start of the checks.
            Date date = new Date();
    
            //  If connection history feature is disabled, cancel task and return
            if (connHistory == null || connHistory.isDisabled()) {
                // Each guard that cancels the task also clears the attempt period, so a later run
                // opens a new window instead of continuing an old one.
                task.mHotspotService.getHotspotScheduler().cancelScheduleItem("com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask");
                connHistory.clearWifiEnableAttemptPeriod();
                Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Connection History feature disabled, returning");
                return;
            }

            //  If radio is in airplane mode return
            if (HotspotRadioControl.isAirplaneMode(ctx)) {
                // Airplane mode ends the task the same way: it is cancelled rather than
                // rescheduled, unlike the backoff branches further down.
                task.mHotspotService.getHotspotScheduler().cancelScheduleItem("com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask");
                connHistory.clearWifiEnableAttemptPeriod();
                Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Airplane Mode, returning");
                return;
            }

            // If WiFi AP is enabled, cancel task and return
            if (wm.isWifiApEnabled()) {
                // While access point mode is on, the task is dropped rather than retried.
                task.mHotspotService.getHotspotScheduler().cancelScheduleItem("com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask");
                connHistory.clearWifiEnableAttemptPeriod();
                Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Access Point Mode enabled, returning");
                return;
            }
            
            //  Check if wifi is already enabled, cancel task and return
            if (wm.isWifiEnabled()) {
                // Nothing is left to do when Wi-Fi is already on; cancelling here stops the
                // scheduler from repeating the location work.
                task.mHotspotService.getHotspotScheduler().cancelScheduleItem("com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask");
                connHistory.clearWifiEnableAttemptPeriod();
                Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: WiFi already enabled, returning");
                return;
            }

            //  If not connected to ac power, check battery level
            if (!HotspotRadioControl.isPowerConnected(ctx)) {
                // A negative reading skips the threshold test, so the run goes on as if charged.
                // With a threshold of 20, a reading of 15 cancels the task and a reading of -1
                // lets it continue.
                double battLevel = HotspotRadioControl.batteryPercentCharged(ctx);
                if (battLevel >= 0 && 
                    battLevel < hotspotPolicy.getValueInteger("radio-control-battery-level-threshold")) {
                    // Unlike the other cancelling exits, this one leaves the attempt period
                    // untouched.
                    task.mHotspotService.getHotspotScheduler().cancelScheduleItem("com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask");
                    Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Battery level below threshold, returning");
                    return;
                }
            }
            
            //  If user disabled the wifi, don't enable wifi
            if (hotspotRadioControl.isWithinWifiDisabledTimeoutPeriod()) {
                // The value is an absolute time in milliseconds: it is printed as a Date and
                // handed to the scheduler. Rescheduling one millisecond after it places the next
                // run just past the end of the window.
                long rescheduleTime = hotspotRadioControl.getWifiDisabledTimeoutPeriod();
                Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: " +
                                "Within user disabled wifi backoff period, backing off until: " + 
                                new Date(rescheduleTime));

                task.mHotspotService.getHotspotScheduler().rescheduleItem ("com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask",
                                                                           rescheduleTime+1);

                connHistory.clearWifiEnableAttemptPeriod();
                return;
            }

            //  If the application disabled the wifi, don't enable wifi
            if (hotspotRadioControl.isWithinWifiAppDisabledTimeoutPeriod()) {
                // Same pattern as the user backoff, but checked second, so when both windows are
                // active the user one decides the reschedule time.
                long rescheduleTime = hotspotRadioControl.getWifiAppDisabledTimeoutPeriod();
                Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: " +
                                "Within application disabled wifi backoff period, backing off until: " + 
                                new Date(rescheduleTime));

                task.mHotspotService.getHotspotScheduler().rescheduleItem ("com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask",
                                                                           rescheduleTime+1);

                connHistory.clearWifiEnableAttemptPeriod();
                return;
            }

            //  If this is a retry and previous attempts to enable wifi have failed, 
            //  check if radio is within retry backoff period
            if (connHistory.isWithinWifiEnableBackoffPeriod()) {
                // This backoff is set further down, when an attempt window runs out without Wi-Fi
                // being enabled; while it lasts, each run only reschedules itself past its end.
                long rescheduleTime = connHistory.getWifiEnableBackoffPeriod();
                Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: " +
                                "Within retry backoff period, backing off until: " + 
                                new Date(rescheduleTime));

                task.mHotspotService.getHotspotScheduler().rescheduleItem ("com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask",
                                                                           rescheduleTime+1);

                connHistory.clearWifiEnableAttemptPeriod();
                return;
            }
            
            //  If this is a retry and location was not acceptable previously, 
            //  check if radio is within "unacceptable location" backoff period
            if (connHistory.isWithinUnAcceptableLocationBackoffPeriod()) {
                // This backoff is set by the location stages below when no acceptable fix could be
                // obtained. It is checked after the enable backoff, so that one wins when both are
                // active.
                long rescheduleTime = connHistory.getUnAcceptableLocationBackoffPeriod();
                Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: " +
                                "Within unacceptable location backoff period, backing off until: " + 
                                new Date(rescheduleTime));

                task.mHotspotService.getHotspotScheduler().rescheduleItem ("com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask",
                                                                           rescheduleTime+1);

                connHistory.clearWifiEnableAttemptPeriod();
                return;
            } 
    
            // A start of zero or less means no window is open, and a start older than the
            // expiration opens a new one. With a 300000 ms expiration, a window begun 400000 ms
            // before the timestamp is replaced, while one begun 100000 ms before is kept.
            long wifiEnableStart = connHistory.getWifiEnableAttemptPeriod();                
            if ((wifiEnableStart <= 0) ||
                (date.getTime() - wifiEnableStart > wifi_retry_expiration)) {
                connHistory.setWifiEnableAttemptPeriod();
                wifiEnableStart = connHistory.getWifiEnableAttemptPeriod();
                Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Setting wifi enable attempt period to: " + new Date(wifiEnableStart));                
            }
    
            //  If radio is not within active wifi enable attempt period, back off
            if (!connHistory.isWithinWifiEnableAttemptPeriod()) {                
                // The window was open but has run out: it is closed and turned into an enable
                // backoff, which the backoff guard above honours on later runs.
                connHistory.clearWifiEnableAttemptPeriod();
                connHistory.setWifiEnableBackoffPeriod();
                long rescheduleTime = connHistory.getWifiEnableBackoffPeriod();
                task.mHotspotService.getHotspotScheduler().rescheduleItem ("com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask",
                                                                           rescheduleTime+1);
                Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Not in wifi enable attempt period");                
                Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Rescheduling task, backing off until: " + new Date(rescheduleTime));                
                return;
            } 

            // With no active history entries there is nothing to match against. The task is
            // neither cancelled nor rescheduled here, and the attempt period stays as it is.
            ArrayList<HotspotConnectionHistory.HotspotLocation> activeHotspots = connHistory.getActiveHistoryEntries();
            if (activeHotspots.size() == 0) {
                Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: No hotspots to connect to, returning");                
                return;
            }

            // Cleared before any provider is asked, so a fix left from an earlier run cannot be
            // taken as a new one.
            task.mLastLocation = null;

            // Per-provider counters of requests and of acceptable results, keyed passive, network
            // and gps. Each increment unboxes the current value, so the key must already be
            // present; otherwise the run ends in the catch block.
            Hashtable<String, Integer> requests = connHistory.getLocationProviderRequests();
            Hashtable<String, Integer> results = connHistory.getLocationProviderAcceptableResults();

            //  Get hotspot policy, if GPS availability is enabled or disabled
            boolean gpsAvailableForUse = hotspotPolicy.getValueBoolean("connection-history-location-use-gps");
            // The cheapest source is tried first: the best last known fix costs no new request,
            // and a fresh fix is requested only when this one fails the acceptability test.
            Location lkl = connHistory.getLastKnownBestLocation();

            //  Update location provider statistics
            requests.put("passive", 
                         requests.get("passive").intValue()+1);

            if (connHistory.locationAcceptable(lkl)) {
                Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Found acceptable passive location");

                // On success the passive counter of acceptable results goes up and this fix is
                // used as is, with no provider started.
                results.put("passive", 
                             results.get("passive").intValue()+1);
            } else {
                // Every path that leaves this null returns before the wait, so after the provider
                // choice it names the provider whose update is awaited.
                String providername = null;
                if (lkl != null) {
                    Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Unacceptable passive location, provider = " + lkl.getProvider() +
                                      " , time = " + lkl.getTime() + 
                                      " , accuracy = " + lkl.getAccuracy());                    
                } else {
                    Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Unacceptable passive location, null");
                }
                
                //  Location not acceptable, try network/gps providers
                if (lm.isProviderEnabled("network")) {
                    // determine which provider to query
                    Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Requesting network provider location updates");
                    providername = LocationManager.NETWORK_PROVIDER;
                    // Reset before the request so that only an update arriving for this request
                    // marks the wait as answered rather than timed out.
                    task.mLocationUpdateReceived = false;
                    requests.put("network",requests.get("network").intValue()+1);
                    // Updates are delivered on the service looper, not on this thread, which is
                    // why this thread blocks on the wait object until the listener signals it.
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
                                              2000,     //  mininum time between notifications (ms)
                                              0,        //  minimum change in distance between notifications (m)
                                              task.mLocListener, 
                                              task.mHotspotService.getServiceLooper());                  
                } else {
                    //  network provider disabled
                    Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Network provider disabled");
                    // GPS is used here only because the network provider is off, and only when the
                    // provider is enabled and policy allows it.
                    if (lm.isProviderEnabled("gps") && gpsAvailableForUse) {
                        Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Requesting gps provider location updates");
                        providername = LocationManager.GPS_PROVIDER;
                        task.mLocationUpdateReceived = false;
                        requests.put("gps",requests.get("gps").intValue()+1);
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
                                                  2000,     //  mininum time between notifications (ms)
                                                  0,        //  minimum change in distance between notifications (m)
                                                  task.mLocListener, 
                                                  task.mHotspotService.getServiceLooper());                  
                    } else {
                        //  gps not available to use, reschedule task
                        if (gpsAvailableForUse == false)
                            Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Gps use is disabled from policy settings");
                        else
                            Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Gps provider disabled");
                        // No provider can give a fix, so an unacceptable-location backoff starts,
                        // the attempt window is closed and the stored backoff count rises by one.
                        connHistory.setUnAcceptableLocationBackoffPeriod();
                        long rescheduleTime = connHistory.getUnAcceptableLocationBackoffPeriod();
                        Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: " +
                                        "Within unacceptable location backoff period, backing off until: " + 
                                        new Date(rescheduleTime));
        
                        task.mHotspotService.getHotspotScheduler().rescheduleItem ("com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask",
                                                                                   rescheduleTime+1);
        
                        connHistory.clearWifiEnableAttemptPeriod();
                        connHistory.setUnAcceptableLocationBackoffCount(connHistory.getUnAcceptableLocationBackoffCount() + 1);
                        return;
                    }
                }
                
                //  Wait for the respective location update from provider
                //  Pause this thread until the location listener wakes us up
                synchronized (task.mThreadWaitObj) {
                    //  If network provider was chosen, wait upto 10s
                    //  If gps provider was chosen, wait upto 60s
                    if (providername.equals(LocationManager.NETWORK_PROVIDER)) {
                            // A timed wait that returns early if notified and otherwise after 10
                            // s; the flag read afterwards tells which happened.
                            task.mThreadWaitObj.wait(10000); 
                    } else {
                            task.mThreadWaitObj.wait(60000); 
                    }
                }
                
                //  Remove location updates before proceeding further
                lm.removeUpdates(task.mLocListener);
                // Updates are removed before the result is read, so the listener stops writing to
                // the task. The fix is taken only when the flag shows that an update arrived.
                Location freshLocation = null;
                if (task.mLocationUpdateReceived)
                    freshLocation = task.mLastLocation;
                
                if (connHistory.locationAcceptable(freshLocation)) {
                      // The counter key is the provider name constant, which matches the "network"
                      // and "gps" keys used when counting requests.
                      results.put(providername, results.get(providername).intValue()+1);
    
                      //  Location is acceptable
                } else {
                    if (freshLocation != null) {
                        Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Unacceptable location, provider = " + freshLocation.getProvider() +
                                          " , time = " + freshLocation.getTime() + 
                                          " , accuracy = " + freshLocation.getAccuracy());
                    } else {
                        Hotspot.hotspotLog(LOGTAG, String.format("X-Radio Location Trigger: Unacceptable location, provider = %s, timed out", providername));
                    }
    
                    // When the network fix fails, GPS is tried next, but only if it is enabled and
                    // allowed by policy.
                    if (providername.equals(LocationManager.NETWORK_PROVIDER)) {
                        if (lm.isProviderEnabled("gps") && gpsAvailableForUse) {
                            Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Requesting gps provider location updates");
                            providername = LocationManager.GPS_PROVIDER;
                            task.mLocationUpdateReceived = false;
                            requests.put("gps",requests.get("gps").intValue()+1);
                            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
                                                      2000,     //  mininum time between notifications (ms)
                                                      0,        //  minimum change in distance between notifications (m)
                                                      task.mLocListener, 
                                                      task.mHotspotService.getServiceLooper());                   
                        } else {
                            //  gps not available to use, reschedule task
                            if (gpsAvailableForUse == false)
                                Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Gps use is disabled from policy settings");
                            else
                                Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Gps provider disabled, no location update available");
                            // Same backoff as when no provider was enabled at first: reschedule
                            // past the backoff, close the window, raise the count.
                            connHistory.setUnAcceptableLocationBackoffPeriod();
                            long rescheduleTime = connHistory.getUnAcceptableLocationBackoffPeriod();
                            Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: " +
                                            "Within unacceptable location backoff period, backing off until: " + 
                                            new Date(rescheduleTime));
            
                            task.mHotspotService.getHotspotScheduler().rescheduleItem ("com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask",
                                                                                       rescheduleTime+1);
            
                            connHistory.clearWifiEnableAttemptPeriod();
                            connHistory.setUnAcceptableLocationBackoffCount(connHistory.getUnAcceptableLocationBackoffCount() + 1);
                            return;
                        }
                    }
        
                    //  Wait for the respective location update from provider
                    //  Pause this thread until the location listener wakes us up
                    synchronized (task.mThreadWaitObj) {
                        //  If network provider was chosen, wait upto 10s
                        //  If gps provider was chosen, wait upto 60s
                        if (providername.equals(LocationManager.NETWORK_PROVIDER)) {
                            task.mThreadWaitObj.wait(10000); 
                        } else {
                            task.mThreadWaitObj.wait(60000); 
                        }
                    }
                    
                    //  Remove location updates before proceeding further
                    lm.removeUpdates(task.mLocListener);
    
                    // Reset and re-read as after the first wait, so a second request that timed
                    // out yields null here.
                    freshLocation = null;
                    if (task.mLocationUpdateReceived)
                        freshLocation = task.mLastLocation;
        
                    //  Test location again
                    //  This time if the location is not acceptable, exit out of thread
                    if (!connHistory.locationAcceptable(freshLocation)) {
                        if (freshLocation != null) {
                            Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Unacceptable location, provider = " + freshLocation.getProvider() +
                                    " , time = " + freshLocation.getTime() + 
                                    " , accuracy = " + freshLocation.getAccuracy());
                        } else {
                            Hotspot.hotspotLog(LOGTAG, String.format("X-Radio Location Trigger: Unacceptable location, provider = %s, timed out", providername));
                        }
                        // Second failure in a row: back off and count it, just as when no provider
                        // was available.
                        connHistory.setUnAcceptableLocationBackoffPeriod();
                        long rescheduleTime = connHistory.getUnAcceptableLocationBackoffPeriod();
                        Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: " +
                                        "Within unacceptable location backoff period, backing off until: " + 
                                        new Date(rescheduleTime));
        
                        task.mHotspotService.getHotspotScheduler().rescheduleItem ("com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask",
                                                                                   rescheduleTime+1);
        
                        connHistory.clearWifiEnableAttemptPeriod();
                        connHistory.setUnAcceptableLocationBackoffCount(connHistory.getUnAcceptableLocationBackoffCount() + 1);
                        return;
                    }

                    // The credit goes to whichever provider produced the accepted fix in this
                    // second stage.
                    results.put(providername, results.get(providername).intValue()+1);
                }
                // From here on lkl holds the accepted fix, whichever stage produced it, and the
                // box below is built from it.
                lkl = freshLocation;
            }
            
            Hotspot.hotspotLog(LOGTAG, String.format("X-Radio Location Trigger: Acceptable location obtained  %s , %s , %f , %f , %f",
                                                lkl.getProvider(),
                                                new Date(lkl.getTime()),
                                                lkl.getAccuracy(),
                                                lkl.getLongitude(),
                                                lkl.getLatitude()));
    
            // Extra error margin added around the fix when its box is built. A negative policy
            // value is clamped to 0, so the margin never shrinks the box.
            int extraRadius = hotspotPolicy.getValueInteger("connection-history-additional-error-radius");
            if (extraRadius < 0) {
                Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: Invalid value for connection-history-additional-error-radius");
                extraRadius = 0;
            }
    
            boolean foundOverlap = false;
    
            //  Check if location overlaps with any hotspot(s) in connection history
            HotspotLocator.BoundingBox currentLocationBox = HotspotLocator.calculateBoundingBox(lkl, extraRadius);
    
            //  Iterate over all the active hotspots, and see if any of them overlap with
            //  current user location
            ArrayList<HotspotConnectionHistory.HotspotLocation> hslMatches = new ArrayList<HotspotConnectionHistory.HotspotLocation> ();
            // Entries with an empty box have no stored location and can never match. Every other
            // entry whose box overlaps the current one is collected, so several hotspots can match
            // at once.
            for (HotspotConnectionHistory.HotspotLocation hsl : activeHotspots) {
                if (hsl.mBox.isEmpty()) {
                    //  Ignore this entry, no location info available
                } else if (currentLocationBox.overlaps(hsl.mBox)) {                        
                    foundOverlap = true;
                    hslMatches.add(hsl);
                }
            }
            
            // The list is stored even when empty, replacing the one cleared at the start of the
            // run.
            connHistory.setMatchingLocations(hslMatches);

            if (foundOverlap) {
                Hotspot.hotspotLog(LOGTAG, 
                                    String.format("X-Radio Location Trigger: Found %d overlapping hotspots",
                                    hslMatches.size()));    
                
                for (int x=0; x<hslMatches.size(); x++) {
                    HotspotConnectionHistory.HotspotLocation overLappingHotspot = hslMatches.get(x);
                    Hotspot.hotspotLog(LOGTAG,
                           String.format("X-Radio Location Trigger: Overlapping hotspot found, SSID = %s BSSID = %s",
                                         overLappingHotspot.mSsid,
                                         overLappingHotspot.mBssid));
                }
                
                //  Pass it on to triggerEnable 
                if (hotspotRadioControl.triggerEnableWifi( 6, 
                                                           false)) {
                    // The Wi-Fi enable succeeded, so the schedule is cancelled and no further runs
                    // are needed.
                    task.mHotspotService.getHotspotScheduler().cancelScheduleItem("com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask");
                } else {
                    Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: WiFi not enabled, triggerEnableWifi failed");                
                    // On failure the attempt window is kept, or opened if none exists. The next
                    // scheduled run then retries within it until the window expires and turns into
                    // an enable backoff.
                    if (connHistory.getWifiEnableAttemptPeriod() <= 0)
                        connHistory.setWifiEnableAttemptPeriod();
                }
            } else {
                // No match leaves the scheduler and the attempt period untouched.
                Hotspot.hotspotLog(LOGTAG, "X-Radio Location Trigger: No overlaping hotspots found to connect to");
            }        
        } catch (Throwable t) {
            // Any failure, including unboxing a missing counter key, ends the run here. Updates
            // are removed so the listener stops receiving fixes for a finished run.
            lm.removeUpdates(task.mLocListener);
            Hotspot.hotspotLog(LOGTAG, "Throwable in thread: " + t.toString());
            Hotspot.hotspotLogStackTrace(LOGTAG, t);
        } finally {
            // Runs on every exit, including each early return, so the time accounting and the
            // thread count stay balanced.
            Date endDate = new Date();
            // The elapsed time since startTime is added to a total kept through static accessors
            // on the task class, so all runs share one total.
            long timeused = HotspotConnectionHistory.WifiEnablerTask.getAccumulatedTime();
            HotspotConnectionHistory.WifiEnablerTask.setAccumulatedTime(timeused + (endDate.getTime() - startTime.getTime()));

            // Decremented once per run; the service's wait object is then signalled so that a
            // thread waiting on the count can check it again.
            task.mHotspotService.getOutstandingThreads().decrementAndGet();
            HotspotService.signalWaitObject();
        }
    }
}
