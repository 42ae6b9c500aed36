/*
 * Processes Wi-Fi scan results periodically while the device is not connected. getNextScheduleTime
 * reads "scan-list-schedule-interval" in seconds. On the caller's thread, execute first cancels
 * the item if Wi-Fi is connected, and skips the run while a profile update is in progress. Neither
 * path changes the thread count or the accumulated time. Otherwise a worker thread may start a
 * scan, marks scan results available, may show the EULA once, trims the preferred list, clears
 * expired blacklist entries, processes results and marks them unavailable. Its finally block
 * always updates the accumulated time in the "hotspotservice" preferences, decrements the
 * outstanding-thread count and signals the service.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.HotspotScheduler.HotspotSchedulerItem;

import java.util.Date;

public class HotspotScanListTask extends HotspotSchedulableTask { 
	/**
	 * Size passed to trimPreferredList on each run.
	 */
	private static final int MAX_PREFERRED_LIST_SIZE = 100;
	public static final String TYPE = "com.ixvirio.hotspot.HotspotScanListTask";
    /**
     * Preference key for the total milliseconds spent in this task's worker threads.
     */
    public static final String ACCUMULATED_TIME = "hotspot-scanlist-task-acc-time";
    
    private static final String TAG = "HotspotScanListTask";

	public HotspotScanListTask(HotspotService hotspotService) {
		super(hotspotService);
		// Initial item due one scan interval from now, or INVALID_SCHEDULE_TIME when the context,
		// policy or interval is unusable.
		mSchedulerItem = new HotspotSchedulerItem(this.getType(),this.getNextScheduleTime());
	}

	public HotspotScanListTask(HotspotSchedulerItem item,HotspotService hotspotService) {
		super(item,hotspotService);
	}

	public String getType() {
		return TYPE;
	}
	
	/**
	 * Writes synchronously with commit; without a service instance nothing is stored.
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
	 * Returns 0 both without a service instance and when the key is absent.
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
			// Seconds to milliseconds, e.g. 30 gives 30000; zero, negative or int-overflowed
			// values give INVALID_SCHEDULE_TIME.
			int millisec = hotspotPolicy.getValueInteger("scan-list-schedule-interval") * 1000;

			if (millisec <= 0) {
				Hotspot.hotspotLog(TAG,"invalid schedule interval");
				ts = HotspotSchedulableTask.INVALID_SCHEDULE_TIME;
			}
			else {
				Date now = new Date();
				
				ts = now.getTime() + millisec;
				Hotspot.hotspotLog(TAG,"next scheduled time: " + ts);
			}
		}

		return ts;
	}


	@Override
	public void execute() {
		// Recorded before the early returns below, which add no time to the stored total.
		final Date currts = new Date();
		
		Hotspot.hotspotLog(TAG,"called execute for " + TYPE);

		// If the platform is connected, we should terminate this scheduled
		// item.
		if (HotspotRadioControl.isWifiConnected(HotspotService.getInstance().getContext(), null)) {
			HotspotService.getInstance().getHotspotScheduler().cancelScheduleItem(TYPE);
			Hotspot.hotspotLog(TAG, "unscheduling HotspotScanListTask");
			return;
		}
		
		// If profile update is running, we shouldn't run.
		if(mHotspotService.isProfileUpdateRunning()) 
			return;

		// The connectivity and profile checks run on the caller's thread before this thread is
		// created, so the thread-count increment happens only when work actually starts.
		Thread t = new Thread() {
			@Override
			public void run() {	
				try {
					Context ctx = mHotspotService.getContext();
					HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
					mHotspotService.getHotspotRadioControl();
					
					// Returning here skips all processing, but finally still records time and
					// decrements the count.
					if (ctx == null) {
						Hotspot.hotspotLog(TAG,"null context");
						return;
					}
					else if (hotspotPolicy == null) {
						Hotspot.hotspotLog(TAG,"null policy");
						return;
					}
					
					// Start a scan when no next scan time is stored or it has already passed.
					long ajts = ctx.getSharedPreferences("hotspotservice",
							Context.MODE_PRIVATE).getLong("next-scan-time",-1);
					
					// -1 is the default meaning no stored time, e.g. a stored time one minute
					// ahead skips startScan, yet the existing scan results are still processed
					// below.
					if (ajts == -1 || ajts <= System.currentTimeMillis()) {
						WiFiManager wm = HotspotRadioControl.selectWiFiManager(ctx);
							
						// No scan is started when no WiFiManager is selected, and processing
						// continues anyway.
						if (wm != null) {
							wm.startScan();
						}
					}
					
					mHotspotService.setScanResultsAvail();

					// Show EULA when the first scan results are available.
					if (!mHotspotService.getGlobalTCAccepted() && !(mHotspotService.mEulaNoticeDisplayed) &&
					   hotspotPolicy.getValueBoolean("show-eula-on-first-scan") &&
					   !(mHotspotService.isFirstScanProcessed())) {
						// The processed flag is set before showing the EULA, so later runs fail
						// the last condition and do not show it again.
						mHotspotService.setFirstScanProcessed(true);
						mHotspotService.showGlobalEULA();
					}

					
					// Limit the size of the preferred hotspots list.
					mHotspotService.trimPreferredList(MAX_PREFERRED_LIST_SIZE, false);
					
					// Clear blacklisted hotspots that have expired.
					mHotspotService.clearExpiredBlacklistEntries();
					
					// Runs after trimPreferredList and clearExpiredBlacklistEntries, between the
					// calls that mark scan results available and unavailable.
					mHotspotService.doProcessScanResults();
					mHotspotService.setScanResultsUnavail();
				}
				catch (Throwable t) {
					Hotspot.hotspotLog(TAG,"Throwable in scan list thread: " + t.toString());
					Hotspot.hotspotLogStackTrace(TAG,t);
				}
				finally {
					Date now = new Date();
					// Adds elapsed milliseconds since currts, e.g. 4000 stored plus 1500 elapsed
					// stores 5500.
					long timeused = getAccumulatedTime();
					
					setAccumulatedTime(timeused + (now.getTime() - currts.getTime()));
					
					// Decrement the count of outstanding threads.
					mHotspotService.getOutstandingThreads().decrementAndGet();

					// Signalled after the decrement so the waiting service sees the updated count.
					HotspotService.signalWaitObject();
				}
			}
		};

		// Increment count of outstanding threads, then start the new thread.
		mHotspotService.getOutstandingThreads().incrementAndGet();
		t.start();
	}

}
