/*
 * Runs a periodic quality-of-service check on the current network. getNextScheduleTime chooses its
 * interval by the policy's "periodic-qos-mode": the long-period mode reuses "keepalive-period",
 * and every other mode uses "qos-test-interval". Both values are in seconds, and one second is
 * taken off the result. execute starts a background thread that snapshots the current SSID and
 * BSSID, computes traffic statistics, then runs the QoS check. Its finally block always adds the
 * elapsed time to a counter in the "hotspotservice" preferences, decrements the service's
 * outstanding-thread count and signals the service.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.HotspotScheduler.HotspotSchedulerItem;

import java.util.Date;

public class HotspotPeriodicQOSTask extends HotspotSchedulableTask { 
	public static final String TYPE = "com.ixvirio.hotspot.HotspotPeriodicQOSTask";
    public static final String ACCUMULATED_TIME = "hotspot-periodicqos-task-acc-time";
	static final long QOS_MIN_INTERVAL_GRANULARITY = 60000; // one minute
	/**
	 * Milliseconds subtracted from each computed interval.
	 */
	static final long QOS_MIN_INTERVAL_DELTA = 1000;

	private static final String TAG = "HotspotPeriodicQOSTask";
	static final int QOS_MODE_CVN_ONLY = 0;
	static final int QOS_MODE_LONG_PERIOD = 1;
	static final int QOS_MODE_SHORT_PERIOD = 2;

	public HotspotPeriodicQOSTask(HotspotService hotspotService) {
		super(hotspotService);
		// Initial item due one QoS interval, less QOS_MIN_INTERVAL_DELTA, from now, or invalid
		// when the context or policy is missing.
		mSchedulerItem = new HotspotSchedulerItem(this.getType(),this.getNextScheduleTime());
	}

	public HotspotPeriodicQOSTask(HotspotSchedulerItem item,HotspotService hotspotService) {
		super(item,hotspotService);
	}

	public String getType() {
		return TYPE;
	}
	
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
			int millisec;

			// Only an exact match on QOS_MODE_LONG_PERIOD selects the keepalive period; any other
			// value, including unknown ones, falls to "qos-test-interval".
			if (hotspotPolicy.getValueInteger("periodic-qos-mode") == QOS_MODE_LONG_PERIOD) {
				millisec = hotspotPolicy.getValueInteger("keepalive-period") * 1000;				
			}
			else /* QOS_MODE_SHORT_PERIOD or QOS_MODE_CVN_ONLY */ {
				millisec = hotspotPolicy.getValueInteger("qos-test-interval") * 1000;
			}

			// Zero or negative intervals, from a missing setting or int overflow of seconds times
			// 1000, produce INVALID_SCHEDULE_TIME.
			if (millisec <= 0) {
				Hotspot.hotspotLog(TAG,"invalid interval");
				ts = HotspotSchedulableTask.INVALID_SCHEDULE_TIME;
			}
			else {
				// Example: "qos-test-interval" 60 gives 60000 ms, and the result is now + 59000.
				Date now = new Date();

				// Schedule slightly ahead of the full interval.
				ts = now.getTime() + millisec - QOS_MIN_INTERVAL_DELTA;
				Hotspot.hotspotLog(TAG,"next scheduled time: " + ts);
			}
		}

		return ts;
	}


	@Override
	public void execute() {
		// Start time taken before the thread is created, so the accumulated total includes thread
		// start-up.
		final Date currts = new Date();
		
		Hotspot.hotspotLog(TAG,"called execute for " + TYPE);

		Thread t = new Thread() {
			@Override
			public void run() {	
				try {
					Hotspot.hotspotLog(TAG,"Qos Test");
					Context ctx = mHotspotService.getContext();
					HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
					mHotspotService.getHotspotRadioControl();
						
					mHotspotService.getHotspotSessionReporter();
					
					// Context and policy are checked again on the worker thread; returning here
					// still passes through finally, so the thread count and time are updated.
					if (ctx == null) {
						Hotspot.hotspotLog(TAG,"null context");
						return;
					}
					else if (hotspotPolicy == null) {
						Hotspot.hotspotLog(TAG,"null policy");
						return;
					}
					
					// SSID and BSSID are read once, so both calls below work on the same network
					// even if it changes meanwhile.
					final String ssid = mHotspotService.getCurrentSsid();
					final String bssid = mHotspotService.getCurrentBssid();
					
					// Traffic statistics are computed before doQoSCheck runs on the same network
					// identifiers.
					mHotspotService.calcQoSTrafficStats(ssid,bssid);
					mHotspotService.doQoSCheck(ssid,bssid);
				}
				catch (Throwable t) {
					Hotspot.hotspotLog(TAG,"Throwable in scan list thread: " + t.toString());
					Hotspot.hotspotLogStackTrace(TAG,t);
				}
				finally {
					Date now = new Date();
					// Adds this run's elapsed milliseconds to the stored total, e.g. 8000 stored
					// plus 2500 elapsed stores 10500.
					long timeused = getAccumulatedTime();
					
					setAccumulatedTime(timeused + (now.getTime() - currts.getTime()));
					
					// Decrement the count of outstanding threads.
					mHotspotService.getOutstandingThreads().decrementAndGet();

					// Wakes the service after the decrement, so it observes the updated thread
					// count.
					HotspotService.signalWaitObject();
				}
			}
		};

		// Increment count of outstanding threads, then start the new thread.
		mHotspotService.getOutstandingThreads().incrementAndGet();
		t.start();
	}

}
