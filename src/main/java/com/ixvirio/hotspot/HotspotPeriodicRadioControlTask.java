/*
 * Polls the radio-control policy while Wi-Fi is off, and keeps the item rescheduled from inside
 * the task. getNextScheduleTime reads "radio-control-policy-poll-period" in seconds.
 * getNextSchedulerItem returns null rather than a new item. Instead, the worker thread started by
 * execute cancels, reschedules or renews the item itself. Checks run in a fixed order: airplane
 * mode, access-point mode and Wi-Fi already on each cancel the item. A user or app Wi-Fi-disabled
 * backoff moves it past the backoff's end. Otherwise doPeriodicCheck runs and the next check is
 * scheduled. Unlike its sibling tasks, no accumulated time is recorded.
 */
package com.ixvirio.hotspot;

import android.content.Context;

import com.ixvirio.hotspot.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.HotspotScheduler.HotspotSchedulerItem;

import java.util.Date;

public class HotspotPeriodicRadioControlTask extends HotspotSchedulableTask {
	public static final String TYPE = "com.ixvirio.hotspot.HotspotPeriodicRadioControlTask";
	private static final String TAG = "HotspotPeriodicRadioControlTask";
	
	public HotspotPeriodicRadioControlTask(HotspotService hotspotService) {
		super(hotspotService);
		// Initial item due one poll period from now, or INVALID_SCHEDULE_TIME when the context,
		// policy or period is unusable.
		mSchedulerItem = new HotspotSchedulerItem(this.getType(),this.getNextScheduleTime());
	}

	public HotspotPeriodicRadioControlTask(HotspotSchedulerItem item,HotspotService hotspotService) {
		super(item,hotspotService);
	}

	public String getType() {
		return TYPE;
	}
	
	public HotspotSchedulerItem getNextSchedulerItem() {
		// Null here means this task supplies no follow-up item this way; the worker thread handles
		// rescheduling.
		return null;
	}
	
	public long getNextScheduleTime() {
		long ts;
		Context ctx = mHotspotService.getContext();
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		
		if (ctx == null) {
			Hotspot.hotspotLog(TAG,"X-Radio PeriodicRadioControl Trigger: null context");
			ts = HotspotSchedulableTask.INVALID_SCHEDULE_TIME;				
		}
		else if (hotspotPolicy == null) {
			Hotspot.hotspotLog(TAG,"X-Radio PeriodicRadioControl Trigger: null policy");
			ts = HotspotSchedulableTask.INVALID_SCHEDULE_TIME;							
		}
		else {
			// Seconds to milliseconds, e.g. 120 gives 120000; zero, negative or int-overflowed
			// values give INVALID_SCHEDULE_TIME.
			int millisec = hotspotPolicy.getValueInteger("radio-control-policy-poll-period") * 1000;

			if (millisec <= 0) {
				Hotspot.hotspotLog(TAG,"X-Radio PeriodicRadioControl Trigger: invalid interval");
				ts = HotspotSchedulableTask.INVALID_SCHEDULE_TIME;
			}
			else {
				Date now = new Date();
				
				ts = now.getTime() + millisec;
				Hotspot.hotspotLog(TAG,"X-Radio PeriodicRadioControl Trigger: next scheduled time: " + ts);
			}
		}

		return ts;
	}

	@Override
	public void execute() {
		Hotspot.hotspotLog(TAG,"called execute for " + TYPE);

		Thread t = new Thread() {
			@Override
			public void run() {	
				try {
					Context ctx = mHotspotService.getContext();
					HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
					HotspotRadioControl hotspotRadioControl = mHotspotService.getHotspotRadioControl();
					WiFiManager wm = mHotspotService.getWiFiManager();
						
					// A missing context or policy ends the run without cancelling or rescheduling;
					// finally still updates the thread count.
					if (ctx == null) {
						Hotspot.hotspotLog(TAG,"X-Radio PeriodicRadioControl Trigger: null context");
						return;
					}
					else if (hotspotPolicy == null) {
						Hotspot.hotspotLog(TAG,"X-Radio PeriodicRadioControl Trigger: null policy");
						return;
					}

			        // The three cancelling conditions are tested before the backoff checks, so a
			        // backoff reschedule only happens while Wi-Fi and access-point mode are both
			        // off outside airplane mode.
			        if (HotspotRadioControl.isAirplaneMode(ctx)) {
						mHotspotService.getHotspotScheduler().cancelScheduleItem(TYPE);
						Hotspot.hotspotLog(TAG,"X-Radio PeriodicRadioControl Trigger: Airplane Mode, returning");
			        	return;
			        }
					if (wm.isWifiApEnabled()) {
						mHotspotService.getHotspotScheduler().cancelScheduleItem(TYPE);
						Hotspot.hotspotLog(TAG,"X-Radio PeriodicRadioControl Trigger: Access Point Mode enabled, returning");
			        	return;
					}
			        if (wm.isWifiEnabled()) {
						mHotspotService.getHotspotScheduler().cancelScheduleItem(TYPE);
						Hotspot.hotspotLog(TAG,"X-Radio PeriodicRadioControl Trigger: WiFi already enabled, returning");
	                    return;
			        }
			        // The user-disabled backoff is checked before the app-disabled one; when both
			        // apply, the user backoff's end decides the new time.
			        if (hotspotRadioControl.isWithinWifiDisabledTimeoutPeriod()) {
	                    // The value is treated as an absolute timestamp: it is shown as a Date and
	                    // the item is moved to one millisecond past it, e.g. 5000000 becomes
	                    // 5000001.
	                    long backoff = hotspotRadioControl.getWifiDisabledTimeoutPeriod();
	                    Hotspot.hotspotLog(TAG,"X-Radio PeriodicRadioControl Trigger: Within user disabled wifi backoff period, backing off until: " + (new Date(backoff)));
	            		mHotspotService.getHotspotScheduler().rescheduleItem(TYPE, backoff+1);
	                    return;
			        }
			        if (hotspotRadioControl.isWithinWifiAppDisabledTimeoutPeriod()) {
	                    long backoff = hotspotRadioControl.getWifiAppDisabledTimeoutPeriod();
	                    Hotspot.hotspotLog(TAG,"X-Radio PeriodicRadioControl Trigger: Within application disabled wifi backoff period, backing off until: " + (new Date(backoff)));
	            		mHotspotService.getHotspotScheduler().rescheduleItem(TYPE, backoff+1);
	                    return;
			        }

			        // The next check is scheduled only after doPeriodicCheck returns; if it
			        // throws, the catch block logs and nothing is rescheduled on this path.
			        hotspotRadioControl.doPeriodicCheck();
			        hotspotRadioControl.schedulePeriodicRadioControlCheck();
				}
				catch (Throwable t) {
					Hotspot.hotspotLog(TAG,"Throwable in scan list thread: " + t.toString());
					Hotspot.hotspotLogStackTrace(TAG,t);
				}
				finally {
					// Decrement the count of outstanding threads.
					mHotspotService.getOutstandingThreads().decrementAndGet();

					// Signals after the decrement so a waiting service sees the thread count drop.
					HotspotService.signalWaitObject();
				}
			}
		};

		// Increment count of outstanding threads, then start the new thread.
		mHotspotService.getOutstandingThreads().incrementAndGet();
		t.start();
	}

}
