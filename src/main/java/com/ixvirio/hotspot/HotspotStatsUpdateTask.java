/*
 * Scheduled task that, each interval, asks the session reporter for updated counters on a
 * background thread and adds the thread's wall-clock run time to a total kept in the
 * "hotspotservice" SharedPreferences. The interval is the policy's "stats-update-interval" in
 * seconds, with a default of 30. execute raises the service's outstanding-thread counter before
 * starting the thread. The thread's finally block lowers the counter and signals the service's
 * wait object. getNextSchedulerItem and the first constructor both build scheduler items from
 * getType and getNextScheduleTime.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class HotspotStatsUpdateTask  extends HotspotScheduler.HotspotSchedulableTask {

	private static final String TAG = "HotspotStatsUpdateTask";
    
	public static final String ACCUMULATED_TIME = "hotspot-statsupdate-task-acc-time"; 
	public static final String TYPE = "com.ixvirio.hotspot.HotspotStatsUpdateTask";
	
	private static final int STATS_UPDATE_INTERVAL = 30;  // Seconds
	
	public HotspotStatsUpdateTask(HotspotService hotspotService)
	{
		super(hotspotService);
		// The first run is scheduled one interval after construction.
		mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
	}
	
	/**
	 * Reuses an existing scheduler item instead of computing a new time.
	 */
	public HotspotStatsUpdateTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService hotspotService) {
		super(item, hotspotService);
	}

    /**
     * Does nothing when no service instance exists.
     */
    public static void setAccumulatedTime(long ts) {
    	HotspotService service = HotspotService.getInstance();
    	
    	if (service != null) {
    		SharedPreferences prefs = service.getContext().getSharedPreferences("hotspotservice", 0);
    		SharedPreferences.Editor prefedit = prefs.edit();
    		prefedit.putLong(ACCUMULATED_TIME, ts);
    		prefedit.commit();
    	}
    	
    }
    	
    public static long getAccumulatedTime() {
    	HotspotService service = HotspotService.getInstance();
    	
    	return (service != null) ? service.getContext().getSharedPreferences("hotspotservice", 0).getLong(ACCUMULATED_TIME, 0) : 0;
    }	
	
	@Override
	public String getType() {
		return TYPE;
	}
	
	@Override
	public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
		HotspotScheduler.HotspotSchedulerItem item = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
		return item;
	}
	
	@Override
	public long getNextScheduleTime() {
    	Context ctx = mHotspotService.getContext();
    	HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
    	// Stays INVALID_SCHEDULE_TIME when the context or policy is missing.
    	long ts = INVALID_SCHEDULE_TIME;
    	
    	if (ctx == null) {
			Hotspot.hotspotLog(TAG, "null context");
		} else if (hotspotPolicy == null) {
			Hotspot.hotspotLog(TAG, "null policy");
		} else {

	    	// For example, a policy value of 60 gives 60000 ms, and a value of 0 or below falls
	    	// back to 30000 ms.
	    	int millisec = 1000 * hotspotPolicy.getValueInteger("stats-update-interval");
	    	
	    	if (millisec <= 0) {
	    		Hotspot.hotspotLog(TAG, "using default interval");
	    		millisec = (1000 * STATS_UPDATE_INTERVAL);
	    	}
	    	
	    	Date now = new Date();
	    	ts = now.getTime() + millisec;
	    	
	    	
	    	Hotspot.hotspotLog(TAG, "next scheduled time: " + ts);			
		}
    	
    	return ts;
    }
	
	@Override
	public void execute() {
		final Date currts = new Date();
		
		Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
		
		// The work runs off the caller's thread, and execute returns right after start.
		Thread t = new Thread() {
			public void run() {
				
				try {
					Context ctx = mHotspotService.getContext();
			    	HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
			    	mHotspotService.getHotspotRadioControl();
			    	HotspotSessionReporter hotspotSessionReport = mHotspotService.getHotspotSessionReporter();
			    	  
			    	if (ctx == null) {
						Hotspot.hotspotLog(TAG, "null context");
			    	} else if (hotspotPolicy == null) {
						Hotspot.hotspotLog(TAG, "null policy");
					} else {
						
						hotspotSessionReport.getUpdatedCounterValues(false);
					}
				} catch (Throwable t) {
					Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + t.toString());
					Hotspot.hotspotLogStackTrace(TAG, t);
				} finally {
					// Runs even after a Throwable, so the time is still counted and the thread
					// counter stays balanced.
					Date now = new Date();
					long timeused = getAccumulatedTime();

					// For example, a stored total of 1500 ms and a 200 ms run give 1700 ms.
					setAccumulatedTime(timeused + (now.getTime() - currts.getTime()));
							
					mHotspotService.getOutstandingThreads().decrementAndGet();
					HotspotService.signalWaitObject();
			    }
			}
		};
			
        // Incremented before start so the thread's decrement can never happen first.
        mHotspotService.getOutstandingThreads().incrementAndGet();
		t.start();				
	}

}
