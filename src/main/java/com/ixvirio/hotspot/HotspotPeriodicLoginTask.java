/*
 * Runs a recurring keep-alive login for the hotspot service. The scheduler gets the next due time
 * from getNextScheduleTime, which reads the policy's "keepalive-period" in seconds, and calls
 * execute when the item is due. execute returns at once and leaves the work to a background
 * thread. If signup is complete, that thread sets two service flags, requests a login and wakes
 * the service. In every case its finally block adds the elapsed time to a counter in the
 * "hotspotservice" preferences, decrements the service's outstanding-thread count and signals the
 * service again.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.HotspotScheduler.HotspotSchedulerItem;

import java.util.Date;

public class HotspotPeriodicLoginTask extends HotspotSchedulableTask { 
	public static final String TYPE = "com.ixvirio.hotspot.HotspotPeriodicLoginTask";
	public static final String SKIP_QOS_PARAM = "skip-qos";
    /**
     * Preference key under which the total milliseconds spent in this task's execute runs is
     * stored, kept alongside other keys in the "hotspotservice" preferences file.
     */
    public static final String ACCUMULATED_TIME = "hotspot-periodiclogin-task-acc-time";
    
    private static final String TAG = "HotspotPeriodicLoginTask";
    
	static final int QOS_MODE_CVN_ONLY = 0;
	static final int QOS_MODE_LONG_PERIOD = 1;
	static final int QOS_MODE_SHORT_PERIOD = 2;

	public HotspotPeriodicLoginTask(HotspotService hotspotService) {
		super(hotspotService);
		// The first item is due one keepalive period from now, or carries INVALID_SCHEDULE_TIME
		// when the context, policy or period is unusable.
		mSchedulerItem = new HotspotSchedulerItem(this.getType(),this.getNextScheduleTime());
	}

	/**
	 * Rebuilds the task around an existing item, keeping its time and parameters such as
	 * SKIP_QOS_PARAM, which execute reads later.
	 */
	public HotspotPeriodicLoginTask(HotspotSchedulerItem item,HotspotService hotspotService) {
		super(item,hotspotService);
	}

	public String getType() {
		return TYPE;
	}
	
	/**
	 * Writes synchronously through commit; when no service instance exists the value is silently
	 * dropped.
	 */
	public static void setAccumulatedTime(long ts) {
		HotspotService service = HotspotService.getInstance();
		
		if (service != null) {
			SharedPreferences prefs = service.getContext().getSharedPreferences("hotspotservice",
					Context.MODE_PRIVATE);
	
			SharedPreferences.Editor prefedit = prefs.edit();
			prefedit.putLong(ACCUMULATED_TIME,ts);
			prefedit.commit();
		}
	}
	
	/**
	 * Yields 0 both when no service instance exists and when the key has never been written.
	 */
	public static long getAccumulatedTime() {
		HotspotService service = HotspotService.getInstance();
		
		if (service != null) {
			SharedPreferences prefs = service.getContext().getSharedPreferences("hotspotservice",
					Context.MODE_PRIVATE);
	
			return prefs.getLong(ACCUMULATED_TIME,0);	
		}
		else {
			return 0;
		}
	}
	
	public HotspotSchedulerItem getNextSchedulerItem() {
		HotspotSchedulerItem item = new HotspotSchedulerItem(getType(),getNextScheduleTime());
		return item;
	}
	
	public long getNextScheduleTime() {
		long ts;
		Context ctx = mHotspotService.getContext();
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		
		if (ctx == null) {
			Hotspot.hotspotLog(TAG,"null context");
			ts = HotspotSchedulableTask.INVALID_SCHEDULE_TIME;				
		}
		else if (hotspotPolicy == null) {
			Hotspot.hotspotLog(TAG,"null policy");
			ts = HotspotSchedulableTask.INVALID_SCHEDULE_TIME;							
		}
		else {
			// The period is seconds times 1000 in int arithmetic, e.g. 300 gives 300000 ms; zero
			// or negative values yield INVALID_SCHEDULE_TIME, and periods above 2147483 seconds
			// overflow the int product.
			int millisec = hotspotPolicy.getValueInteger("keepalive-period") * 1000;

			if (millisec <= 0) {
				Hotspot.hotspotLog(TAG,"invalid interval");
				ts = HotspotSchedulableTask.INVALID_SCHEDULE_TIME;
			}
			else {
				Date now = new Date();
				
				// Absolute wall-clock time, e.g. now 1000000 plus 300000 gives 1300000.
				ts = now.getTime() + millisec;
				Hotspot.hotspotLog(TAG,"next scheduled time: " + ts);
			}
		}

		return ts;
	}


	@Override
	public void execute() {
		// Captured before the thread is created, so the accumulated time also covers thread
		// start-up.
		final Date currts = new Date();
		
		Hotspot.hotspotLog(TAG,"called execute for " + TYPE);

		Thread t = new Thread() {
			@Override
			public void run() {	
				try {
					Hotspot.hotspotLog(TAG,"Periodic Login");
					Context ctx = mHotspotService.getContext();
					boolean registered = HotspotService.isSignupComplete(ctx);
					if (registered == true)
						{
						// Both flags are set before the login request and the signal, so the woken
						// service sees them. The second flag takes the inverse of the item's
						// SKIP_QOS_PARAM value.
						mHotspotService.mDoingPeriodicAliveCheck = true;
						mHotspotService.mDoQoSCheckAtLoginComplete = !mSchedulerItem.getParameterAsBoolean(SKIP_QOS_PARAM);
						mHotspotService.setHotspotLogin("Periodic Login");
						HotspotService.signalWaitObject();
					}
					else
					{
						Hotspot.hotspotLog(TAG,"client is not registered skipping periodic login");
					}
				}
				catch (Throwable t) {
					Hotspot.hotspotLog(TAG,"Throwable in scan list thread: " + t.toString());
					Hotspot.hotspotLogStackTrace(TAG,t);
				}
				finally {
					Date now = new Date();
					// Adds this run's elapsed milliseconds to the stored total, e.g. stored 5000
					// plus 1200 elapsed stores 6200.
					long timeused = getAccumulatedTime();
					
					setAccumulatedTime(timeused + (now.getTime() - currts.getTime()));
					
					// Decrement the count of outstanding threads.
					mHotspotService.getOutstandingThreads().decrementAndGet();

					// Signalled again here so a waiting service sees the decremented thread count
					// even when no login was requested.
					HotspotService.signalWaitObject();
				}
			}
		};

		// Increment count of outstanding threads, then start the new thread.
		mHotspotService.getOutstandingThreads().incrementAndGet();
		t.start();
	}

}
