/*
 * Scheduled task that starts, or later stops, location updates on behalf of a hotspot BSSID, using
 * the LocationManager and listener held by HotspotService. execute works on its own thread. A
 * start task returns early if any item of this type is already scheduled. It also skips and
 * cancels when the last recorded location BSSID is this one or is still in the scan list.
 * Otherwise it records the BSSID, requests updates if the "report-locations" preference allows,
 * and schedules a follow-up item with startgps false "gps-timeout" seconds later. Running that
 * follow-up cancels pending items of this type and removes the updates. The service's
 * outstanding-thread counter is raised before the thread starts and lowered when it ends.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.Date;

public class HotspotLoginGPSTask extends HotspotScheduler.HotspotSchedulableTask {
    private static final String TAG = "HotspotLoginGPSTask";
    /**
     * Key for items of this task in the scheduler; scheduleItemExists and cancelScheduleItem both
     * match on it.
     */
    public static final String TYPE = "com.ixvirio.hotspot.HotspotLoginGPSTask";
    /**
     * Parameter keys stored in the scheduler item, so a task rebuilt from a persisted item regains
     * its BSSID and mode.
     */
    private static final String BSSID = "bssid";
    private static final String STARTGPS_FLAG = "startgps";
    private static final String CANCEL_FLAG = "cancel";
    private static final int INITIAL_TIME = 0;

    private String mBssid = null;
    private boolean mStartGPS = false;
    
    /**
     * Stores an empty BSSID parameter while mBssid itself stays null.
     */
    public HotspotLoginGPSTask(HotspotService hotspotService) {
        super (hotspotService);
        mBssid = null;
        mStartGPS = true;   // default case is to start location updates
        // The item's time is now plus "gps-timeout" seconds, or INVALID_SCHEDULE_TIME when the
        // context or policy is missing or the value is negative.
        mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(),getNextScheduleTime());
        mSchedulerItem.addParameter(BSSID, "");
        mSchedulerItem.addParameter(STARTGPS_FLAG, mStartGPS);
    }
    
    public HotspotLoginGPSTask(String bssid, HotspotService hotspotService) {
        super(hotspotService);
        mBssid = bssid;
        mStartGPS = true;   // default case is to start location updates
        mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(),getNextScheduleTime());
        mSchedulerItem.addParameter(BSSID, mBssid);
        mSchedulerItem.addParameter(STARTGPS_FLAG, mStartGPS);
    }
    
    /**
     * Rebuilds a task from a stored item; a null item gives a stop task (startgps false).
     */
    public HotspotLoginGPSTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService hotspotService) {
        super(item,hotspotService);
        if (item != null) {
            mBssid = item.getParameter(BSSID);
            mStartGPS = item.getParameterAsBoolean(STARTGPS_FLAG);
        } else {
            mBssid = null;
            mStartGPS = false;
        }
    }

    public String getType() {
        return TYPE;
    }
    
    /**
     * Only a start task produces a follow-up, and that follow-up is a stop task that returns null
     * here. The chain is therefore at most one start and one stop.
     */
    public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
        HotspotScheduler.HotspotSchedulerItem schedulerItem = null;
        if (mStartGPS == true) {
            schedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(),getNextScheduleTime());
            schedulerItem.addParameter(BSSID, mBssid);
            schedulerItem.addParameter(STARTGPS_FLAG, false);
        }
        return schedulerItem;
    }

    public long getNextScheduleTime() {

        // We need the following in order to function
        Context ctx = mHotspotService.getContext();
        HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
        long ret = INVALID_SCHEDULE_TIME;

        if (ctx == null) {
            Hotspot.hotspotLog(TAG,"null context");
            ret = INVALID_SCHEDULE_TIME;
        } else if (hotspotPolicy == null) {
            Hotspot.hotspotLog(TAG,"null policy");
            ret = INVALID_SCHEDULE_TIME;
        } else {
            // Only schedule this task if the policy var is not negative
            int millisec = hotspotPolicy.getValueInteger("gps-timeout")*1000; // seconds
            if (millisec >= 0) {
                Date d = new Date();
                ret = d.getTime() + millisec;
            } else {
                Hotspot.hotspotLog(TAG,"invalid schedule interval");
                ret = INVALID_SCHEDULE_TIME;
            }
        }

        return ret;
    }

    public void execute() {
        Hotspot.hotspotLog(TAG,"called execute for "+HotspotLoginGPSTask.TYPE);
        
        // Location updates are requested or cancelled on a separate thread, using the
        // LocationManager and LocationListener held by the HotspotService.
        Thread t = new Thread() {
            public void run() {
                try {
                    // Pull requisite objects from hotspotService
                    Context ctx = mHotspotService.getContext();
                    mHotspotService.getHotspotPolicy();
                    mHotspotService.getHotspotRadioControl();
                    
                    LocationManager lm = mHotspotService.getLocationManager();
                    LocationListener ll = mHotspotService.getLocationListener();
                    String locationBssid = mHotspotService.getLocationBssid();
                    
                    // The mode comes from mSchedulerItem rather than mStartGPS; both are set
                    // together by the constructors.
                    boolean startGps = mSchedulerItem.getParameterAsBoolean(STARTGPS_FLAG);
 
                    // Any pending item of this type, start or stop, blocks a new start; stop tasks
                    // always go ahead.
                    if (mHotspotService.getHotspotScheduler().scheduleItemExists(HotspotLoginGPSTask.TYPE) && startGps) {
                        Hotspot.hotspotLog(TAG,"task already scheduled");
                        return;
                    }

                    Hotspot.hotspotLog(TAG,"task bssid = " + mBssid +"; location bssid = " + locationBssid +"; startGPS = " + (startGps ? "true" : "false"));
                    
                    // start location updates and schedule the timeout task
                    if (startGps == true) {
                        // test here to determine if we should/should not issue a gps startup request
                        if ((locationBssid == null) 
                            || (!locationBssid.equals(mBssid)
                                    && !mHotspotService.isInScanList(locationBssid))) 
                        {
                            // Reached when no BSSID has been recorded, or the recorded one differs
                            // from this task's BSSID and has left the scan list. Example: recorded
                            // "A", task "B", and A no longer scanned, so B is recorded and updates
                            // start.
                            mHotspotService.setLocationBssid(mBssid);
                        } else {
                            // If a GPS startup request is disallowed, then just return
                            Hotspot.hotspotLog(TAG,"Don't request location report: last reported network still visible");

                            //cancel the loginGps Task
                            Hotspot.hotspotLog(TAG,"canceling location updates");
                            // The recorded network is this one or is still visible, so updates are
                            // removed and pending items of this type are cancelled.
                            lm.removeUpdates(ll);
                            mHotspotService.getHotspotScheduler().cancelScheduleItem(HotspotLoginGPSTask.TYPE);
                            return;
                        }
                        
                        // grab the SharedPreferences
                        SharedPreferences settings = ctx.getSharedPreferences("hotspotservice", 0);
                        // grab the location reporting preference
                        boolean reportLocations = settings.getBoolean("report-locations", true);
    
                        // if the report locations flag is not set then we don't start GPS
                        if (reportLocations == true) {
                            // We ask for FINE accuracy, HIGH power, and require altitude.
                            Hotspot.hotspotLog(TAG,"requesting location updates");
                            
                            Criteria c = new Criteria();
                            c.setAccuracy(Criteria.ACCURACY_FINE);
                            c.setPowerRequirement(Criteria.POWER_HIGH);
                            c.setBearingRequired(false);
                            c.setSpeedRequired(false);
                            c.setAltitudeRequired(true);
                                                        
                            // The Criteria lets the LocationManager pick the provider, asking for
                            // fine accuracy, high power and altitude. Updates come at most every
                            // 10000 ms or after 10 m of movement, delivered on the service's
                            // looper.
                            lm.requestLocationUpdates(10000,10.0f,c,ll,mHotspotService.getServiceLooper());
                        }
    
                        // Reschedule the GPS Timeout task
                        HotspotScheduler.HotspotSchedulerItem item = getNextSchedulerItem();
                        // The stop item is scheduled even when location reporting is off, so a
                        // later stop still runs.
                        if (item != null) {
                            mHotspotService.getHotspotScheduler().addScheduleItem(item);
                            Hotspot.hotspotLog(TAG,"scheduling GPS login task for completion @ " + new Date(item.getScheduledTime()));
                        } else {
                            Hotspot.hotspotLog(TAG,"not scheduling GPS login task");
                        }
                    }
                     else {
                        // Stop path: pending items of this type are cancelled, then the service's
                        // listener is unregistered.
                        Hotspot.hotspotLog(TAG,"canceling location updates");
                        mHotspotService.getHotspotScheduler().cancelScheduleItem(HotspotLoginGPSTask.TYPE);
                        lm.removeUpdates(ll);
                    }
                }
                catch (Throwable t) {
                    // Catching every Throwable means errors are logged and the counter in finally
                    // is still lowered.
                    Hotspot.hotspotLog(TAG,"Throwable in thread: "+t.toString());
                    Hotspot.hotspotLogStackTrace(TAG,t);
                } finally {
                    // Reduce the total number of running operations since
                    // this thread is done
                    mHotspotService.getOutstandingThreads().decrementAndGet();
                    HotspotService.signalWaitObject();
                }
            }
        };

        // Start the thread!
        mHotspotService.getOutstandingThreads().incrementAndGet();
        // The counter is raised before start so it can never be lowered before it is raised.
        t.start();
    }
}
