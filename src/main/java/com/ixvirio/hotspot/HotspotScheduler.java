package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**@hide*/
public class HotspotScheduler
{

// -----------------------------------------------------------------------------

	private final static String TAG = "HotspotScheduler";

// -----------------------------------------------------------------------------

	private final static int PREV_RUN_TIME_DELTA = 1000 * 60 * 5;	// 5 minutes
	private final static int NEXT_RUN_TIME_DELTA = 6000;	// 6 seconds

// -----------------------------------------------------------------------------

	private HotspotService mHotspotService;
	private Hashtable<String, HotspotSchedulerItem> mScheduledItemTable;
	private ArrayList<HotspotSchedulerItem> mPreviousScheduledItems;

// -----------------------------------------------------------------------------

	public HotspotScheduler(HotspotService hotspotService) {

		mHotspotService = hotspotService;
		mScheduledItemTable = new Hashtable<String, HotspotSchedulerItem>(32);
		mPreviousScheduledItems = new ArrayList<HotspotSchedulerItem>();

		// load saved schedule from disk on startup
		loadSchedule();
	}

// -----------------------------------------------------------------------------
// scheduler last run time

	final private static String PREV_RUN_TIME_PREF	= "HOTSPOTSCHEDULER_PREV_RUN_TIME";

	public long getPreviousSchedulerRunTime() {
		// get previous scheduler run time from shared preferences
		long ts = 0;
		SharedPreferences prefs = mHotspotService.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		ts = prefs.getLong(PREV_RUN_TIME_PREF, 0);

		// default to current time if we haven't run scheduler before 
		if (ts <= 0) {
			Date dt = new Date();
			ts = dt.getTime();
		}

		return ts;
	}

	public void setPreviousSchedulerRunTime() {

		// set previous scheduler run time to current time
		Date dt = new Date();
		long ts = dt.getTime();

		// save previous scheduler run time to shared preferences
		SharedPreferences prefs = mHotspotService.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(PREV_RUN_TIME_PREF, ts);
		// commit() writes the preferences synchronously before returning.
		prefedit.commit();
	}

// -----------------------------------------------------------------------------
// next scheduler run time

	final private static String NEXT_RUN_TIME_PREF	= "HOTSPOTSCHEDULER_NEXT_RUN_TIME";

	public long getNextSchedulerRunTime() {
		// get next scheduler run time from shared preferences
		long ts = 0;
		SharedPreferences prefs = mHotspotService.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		ts = prefs.getLong(NEXT_RUN_TIME_PREF, 0);

		// default to one alarm period from now if none has been stored
		if (ts <= 0) {
			// When nothing is stored, the default of one alarm period from now is returned but not
			// saved.
			long period = mHotspotService.getHotspotPolicy().getValueInteger("scheduler-alarm-period") * 1000;
			Date dt = new Date();
			ts = dt.getTime() + period;
		}

		return ts;
	}

	public void setNextSchedulerRunTime() {

		// compute time of next scheduler run
		long period = mHotspotService.getHotspotPolicy().getValueInteger("scheduler-alarm-period") * 1000;
		Date dt = new Date();
		long ts = dt.getTime() + period;
		
		// save next scheduler run time to shared preferences
		SharedPreferences prefs = mHotspotService.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(NEXT_RUN_TIME_PREF, ts);
		prefedit.commit();
	}

// -----------------------------------------------------------------------------
// scheduler items

	public boolean scheduleItemExists(String type) {
		return mScheduledItemTable.containsKey(type);
	}

	// returns whether passed in schedule items collection 
	// includes an item of each of the passed in types
	public static boolean includesMultipleTypes(List<HotspotSchedulerItem> items, String[] types) {

		if (types == null || items == null)
			return false;

		Hashtable<String, Boolean> includedTypes = new Hashtable<String, Boolean>();

		for (int i = 0; i < items.size(); ++i) {
			HotspotSchedulerItem item = (HotspotSchedulerItem) items.get(i);
			includedTypes.put(item.getType(), new Boolean(true));
		}

		boolean includestype = true;
		for (int i = 0; i < types.length; ++i) {
			if (!includedTypes.containsKey(types[i]))
				includestype = false;
		}

		return includestype;
	}

	// clear all scheduled items
	public void clear() {
		mScheduledItemTable.clear();
	}

	// return all items which have already been scheduled, but not yet executed
	public ArrayList<HotspotSchedulerItem> allItems() {

		ArrayList<HotspotSchedulerItem> allItems = new ArrayList<HotspotSchedulerItem>();

		synchronized (mScheduledItemTable) {
			// A copy is returned, so callers can hold it while the table keeps changing.
			allItems = new ArrayList<HotspotSchedulerItem>(mScheduledItemTable.values());
		}

		return allItems;
	}

	// get items as retrieved from previous scheduler pass
	public ArrayList<HotspotSchedulerItem> previousItems() {
		synchronized (mScheduledItemTable) {
			// The list itself is returned, not a copy, and the next dequeue replaces it.
			return mPreviousScheduledItems;
		}
	}

	public ArrayList<HotspotSchedulerItem> dequeueReadyItems() {
		return dequeueReadyItems(false);
	}

	// returns list of scheduler items whose runtime <= current time
	// and also removes the item from list of scheduled items
	public ArrayList<HotspotSchedulerItem> dequeueReadyItems(boolean peekOnly) {
		synchronized (mScheduledItemTable) {

			ArrayList<HotspotSchedulerItem> readyItems = new ArrayList<HotspotSchedulerItem>();
			Date dt = new Date();

			// get previous scheduler run time
			long lastrunts = getPreviousSchedulerRunTime();
			// The normal branch runs unless the stored last run is more than 5 minutes ahead of
			// now. For example, with lastrunts = now + 360000 ms, now + 300000 < lastrunts, so
			// every scheduled item is returned instead. An unset last run reads back as now, so
			// the first pass always takes the normal branch.
			if ((dt.getTime() + PREV_RUN_TIME_DELTA) >= lastrunts) {

				boolean changeMade = false;

				Iterator<Map.Entry<String, HotspotSchedulerItem>> itr = mScheduledItemTable.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry<String, HotspotSchedulerItem> entry = itr.next();
					HotspotSchedulerItem item = (HotspotSchedulerItem) entry.getValue();

					// run time is the scheduled time plus its sub-second remainder
					long runTime = item.getScheduledTime() + ((item.getScheduledTime() % 1000l));
					// Items due up to NEXT_RUN_TIME_DELTA (6000 ms) after now also count as ready.
					if (runTime <= (dt.getTime() + NEXT_RUN_TIME_DELTA)) {
						changeMade = true;
						readyItems.add(item);
						if (!peekOnly)
							itr.remove();
					}
				}

				if (changeMade && !peekOnly)
					saveSchedule(true);

			} else {

				// if scheduler time is less than time of previous scheduler run
				// assume either the clock has been changed or device has been reboot/powered off
				// for an excessive amount of time
				// in this case, return the entire list of scheduled items 
				Hotspot.hotspotLog(TAG, "dequeueReadyItems(), clock appears to have moved back in time");
				readyItems = new ArrayList<HotspotSchedulerItem>(mScheduledItemTable.values());
				// clear() empties only the table and does not rewrite the schedule file, so a
				// later loadSchedule() restores the items saved before.
				if (!peekOnly)
					clear();
			}

			// set the previous scheduler run time for next scheduler pass
			setPreviousSchedulerRunTime();
			// The ready list is recorded as the previous pass even when peekOnly is true, and the
			// last run time above is updated in that case too.
			mPreviousScheduledItems = readyItems;
			return readyItems;
		}
	}

	// adds scheduler item only if an item of the same type isn't already scheduled
	public void addScheduleItem(String type, long schedTime) {
		HotspotSchedulerItem item = new HotspotSchedulerItem(type, schedTime);
		addScheduleItem(item);
	}

	public void addScheduleItem(HotspotSchedulerItem item) {

		if (item == null)
			return;
		
		synchronized (mScheduledItemTable) {

			// only add if type hasn't already been scheduled
			String type = item.getType();
			// An existing item of the same type wins, and the new item's time and parameters are
			// ignored; use rescheduleItem to replace it.
			if (!mScheduledItemTable.containsKey(type)) {
				mScheduledItemTable.put(type, item);
				saveSchedule(true);
			}
		}
	}

	// schedules scheduler item, even if an item of the same type has already been scheduled
	public void rescheduleItem(String type, long schedTime) {
		HotspotSchedulerItem item = new HotspotSchedulerItem(type, schedTime);
		rescheduleItem(item);
	}

	public void rescheduleItem(HotspotSchedulerItem item) {
		if (item == null)
			return;
		
		synchronized (mScheduledItemTable) {

			String type = item.getType();

			// remove any existing item if one previously existed
			if (mScheduledItemTable.containsKey(type))
				mScheduledItemTable.remove(type);

			// add new item
			mScheduledItemTable.put(type, item);
			saveSchedule(true);
		}
	}

	// removes scheduled item from scheduler
	public void cancelScheduleItem(String type) {
		synchronized (mScheduledItemTable) {
			if (mScheduledItemTable.containsKey(type)) {
				mScheduledItemTable.remove(type);
				// The file is rewritten only when an item was actually removed; an unknown type
				// changes nothing.
				saveSchedule(true);
			}
		}
	}

// -----------------------------------------------------------------------------
// save schedule

	final private static String SCHEDULER_FILENAME	= "scheduler.data";

	final private static String FIELD_DELIMITER		= ":::111:::";
	final private static String PARAMETER_DELIMITER	= ":::222:::";

	final private static String FIELD_NULL_VALUE	= "<null>";

	// load saved schedule from the schedule file; an unreadable file is removed
	private void loadSchedule() {

		Hotspot.hotspotLog(TAG, "loadSchedule() called");

		synchronized (mScheduledItemTable) {

			BufferedReader reader[] = new BufferedReader[1];		
			try {
			
				File schedulerFile = getSchedulerFile();
				if (schedulerFile == null)
					return;
	
				reader[0] = new BufferedReader(new FileReader(schedulerFile));
				while (reader[0].ready()) {
					String record = null;
					String []field = null;

					record = reader[0].readLine().trim();
					if (record.length() > 0) {

						HotspotSchedulerItem item = new HotspotSchedulerItem();

						// Each record is type, scheduled time and parameters joined by
						// FIELD_DELIMITER. Parameters are key,value pairs joined by
						// PARAMETER_DELIMITER, or FIELD_NULL_VALUE when there are none. Types,
						// keys and values must not contain these delimiters, and keys must not
						// contain a comma.
						field = record.split(FIELD_DELIMITER);

						String type = field[0];
						item.setType(type);

						long schedTime = Long.parseLong(field[1]);
						item.setScheduledTime(schedTime);

						String paramstr = field[2];
						if (!paramstr.equals(FIELD_NULL_VALUE)) {

							String []params = paramstr.split(PARAMETER_DELIMITER);

							for (int i = 0; i < params.length; ++i) {

								// Only the first comma separates key from value, so values may
								// contain commas. A parameter without a comma is dropped, and all
								// loaded values are Strings.
								int index = params[i].indexOf(",");
								if (index != -1) {

									String key = params[i].substring(0, index);
									String value = params[i].substring(index + 1);
									item.addParameter(key, value);
								}
							}
						}

						mScheduledItemTable.put(type, item);
					}
				}

			} catch (Exception ex) {

				try {
					if (reader[0] != null) {
						reader[0].close();
						// Nulling the reader here keeps the finally block from closing it a second
						// time.
						reader[0] = null;
					}
					File schedulerFile = getSchedulerFile();
					if (schedulerFile != null) {
						schedulerFile.delete();
						Hotspot.hotspotLog(TAG, "removing schedule file: " + schedulerFile.getAbsolutePath());
					}
				} catch (Exception ex2) {
					Hotspot.hotspotLogStackTrace(TAG, ex2);
				}

				Hotspot.hotspotLogStackTrace(TAG, ex);

			} finally {
				if (reader[0] != null) {
					try {
						reader[0].close();
					} catch (Exception ex) {
						Hotspot.hotspotLogStackTrace(TAG, ex);
					}
				}
			}
		}
	}

	public void saveSchedule() {
		saveSchedule(false);
	}

	// saves copy of schedule to the schedule file
	public void saveSchedule(boolean saveExpiredEntries) {
	
		synchronized (mScheduledItemTable) {

			BufferedWriter writer[] = new BufferedWriter[1];
			try {

				Date dt = new Date();
	
				File schedulerFile = getSchedulerFile();
				if (schedulerFile == null)
					return;
	
				// FileWriter truncates the file, so each save rewrites the whole schedule. A
				// failure partway through leaves only the records written so far.
				writer[0] = new BufferedWriter(new FileWriter(schedulerFile));

				Iterator<Map.Entry<String, HotspotSchedulerItem>> itr = mScheduledItemTable.entrySet().iterator();
			
				while (itr.hasNext()) {
					String data = null;
					Map.Entry<String, HotspotSchedulerItem> entry = itr.next();
					HotspotSchedulerItem item = (HotspotSchedulerItem) entry.getValue();

					// unless expired entries are wanted, only save entries
					// whose scheduled time is not before the current time
					if ((saveExpiredEntries) || (item.getScheduledTime() >= dt.getTime())) {

						data = item.toString();
						writer[0].write(data, 0, data.length());
						writer[0].newLine();
					}
				}

			} catch (Exception ex) {
				Hotspot.hotspotLogStackTrace(TAG, ex);

			} finally {
				if (writer[0] != null) {
					try {
						writer[0].flush();
						writer[0].close();
					} catch (Exception ex) {
						Hotspot.hotspotLogStackTrace(TAG, ex);
					}
				}
			}
		}
	}

// -----------------------------------------------------------------------------

	private File getSchedulerFile() {

		File schedulerFile = null;
		try {

			String filepath = null;
			HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
			Context ctx = mHotspotService.getContext();

			// The policy is read on every call, so changing "scheduler-use-external-db" switches
			// load and save to a different file.
			if (hotspotPolicy.getValueBoolean("scheduler-use-external-db")) {
				File rootFolder = Environment.getExternalStorageDirectory();
				filepath = rootFolder.getAbsolutePath() + File.separator + "ixvirio" + File.separator + "databases" + File.separator + SCHEDULER_FILENAME;
			} else {
				File rootFolder = ctx.getFilesDir();
				filepath = rootFolder.getAbsolutePath() + File.separator + SCHEDULER_FILENAME;
			}

			schedulerFile = new File(filepath);
			// Missing directories and an empty file are created here. On any failure null is
			// returned, and loadSchedule() and saveSchedule() then do nothing.
			if (!schedulerFile.getParentFile().exists() && !schedulerFile.getParentFile().mkdirs()) {
				Hotspot.hotspotLog(TAG, "getScheduleFilePath failed to create directory: " + schedulerFile.getParentFile().getAbsolutePath());
				schedulerFile = null;
			} else {
				if (!schedulerFile.exists()) {
					if (!schedulerFile.createNewFile()) {
						Hotspot.hotspotLog(TAG, "getScheduleFilePath failed to create empty schedule file: " + schedulerFile.getAbsolutePath());
						schedulerFile = null;
					}
				}
			}

		} catch (Exception ex) {

			Hotspot.hotspotLogStackTrace(TAG, ex);
			schedulerFile = null;
		}

		return schedulerFile;
	}

// -----------------------------------------------------------------------------
// HotspotSchedulerItem class
	
	public static class HotspotSchedulerItem
	{
		protected String mType = null;
		protected long mScheduledTime = 0;
		protected Hashtable<String, Object> mParams = null;

		public HotspotSchedulerItem() {
			mParams = new Hashtable<String, Object>();
		}
		
		public HotspotSchedulerItem(String type, long schedTime) {

			mType = type;
			mScheduledTime = schedTime; 
			mParams = new Hashtable<String, Object>();
		}

		public HotspotSchedulerItem(String type, long schedTime, String key, Object value) {

			mType = type;
			mScheduledTime = schedTime;
			mParams = new Hashtable<String, Object>();
			mParams.put(key, value);
		}

		public String getType() {
			return mType;
		}

		public void setType(String type) {
			mType = type;
		}

		public long getScheduledTime() {
			return mScheduledTime;
		}

		public void setScheduledTime(long schedTime) {
			mScheduledTime = schedTime;
		}

		public Hashtable<String, Object> getParameters() {
			return mParams;
		}

		public String getParameter(String key) {
			String value = null;
			if (mParams != null) {
				if (mParams.containsKey(key))
					value = mParams.get(key).toString();
			}
			return value;
		}

		public int getParameterAsInteger(String key) {
			// -1 is returned both when the key is missing and when its value does not parse, so a
			// stored -1 cannot be told apart.
			int value = -1;
			try {
				if (mParams != null) {
					if (mParams.containsKey(key))
						value = Integer.parseInt(mParams.get(key).toString());
				}
			} catch (Exception ex) {
				Hotspot.hotspotLog(TAG, ex.toString());
			}
			return value;
		}

		public boolean getParameterAsBoolean(String key) {
			boolean value = false;
			try {
				if (mParams != null) {
					if (mParams.containsKey(key))
						value = Boolean.parseBoolean(mParams.get(key).toString());
				}
			} catch (Exception ex) {
				Hotspot.hotspotLog(TAG, ex.toString());
			}
			return value;
		}

		public void clearParameters() {
			mParams.clear();
		}

		public void addParameter(String key, Object value) {
			mParams.put(key, value);
		}

		public void addParameter(String key, long value) {
			// Stored as a String so the value matches what loadSchedule() reads back.
			String sval = String.valueOf(value);
			mParams.put(key, sval);
		}

		public void addParameter(String key, boolean value) {
			String sval = String.valueOf(value);
			mParams.put(key, sval);
		}

		/**
		 * Produces one schedule file record. For example, type "x", time 1000 and the single
		 * parameter a=1 give "x:::111:::1000:::111:::a,1". Parameter order follows Hashtable
		 * iteration, not insertion order.
		 */
		@Override
		public String toString() {

			String out = "";

			// write type
			out += mType;

			// write scheduled time
			out += FIELD_DELIMITER;
			out += mScheduledTime;

			// write parameters
			out += FIELD_DELIMITER;
			if (mParams.isEmpty())
				out += FIELD_NULL_VALUE;
			else {
				Iterator<Map.Entry<String, Object>> itr = mParams.entrySet().iterator();
				int count = 0;
				while (itr.hasNext()) {
					Map.Entry<String, Object> entry = itr.next();
					if (count > 0)
						out += PARAMETER_DELIMITER;
					out += (entry.getKey() + "," + entry.getValue().toString());
					++count;
				}
			}

			return out;
		}

	} // end class HotspotSchedulerItem

// -----------------------------------------------------------------------------
// class HotspotSchedulableTask 

	// a schedulable task that can be chained:
	// each HotspotSchedulableTask knows how to get the next scheduler item
	public static class HotspotSchedulableTask
	{
		/**
		 * Base task defaults are a null type, this time, no next item and an empty execute();
		 * subclasses override them.
		 */
		public static long INVALID_SCHEDULE_TIME = -1;

		protected final HotspotService mHotspotService;
		protected HotspotSchedulerItem mSchedulerItem;

		protected HotspotSchedulableTask(HotspotService hotspotService) {
			mHotspotService = hotspotService;
			mSchedulerItem = null;
		}

		protected HotspotSchedulableTask(HotspotSchedulerItem item, HotspotService hotspotService) {
			mHotspotService = hotspotService;
			mSchedulerItem = item;
		}

		public String getType() {
			return null;
		}

		public long getNextScheduleTime() {
			return INVALID_SCHEDULE_TIME;
		}

		public HotspotSchedulerItem getSchedulerItem() {
			return mSchedulerItem;
		}

		// get next schedulable item in chain (if one exists)
		public HotspotSchedulerItem getNextSchedulerItem() {
			return null;
		}

		// execute next schedulable event
		public void execute() {
		}

	} // end class HotspotSchedulableTask

// -----------------------------------------------------------------------------

} // end class HotspotScheduler
