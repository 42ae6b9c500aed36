package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.wifi.ScanResult;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Maintain a repository of hotspots that we have seen.
 * <p>
 * A hotspot might be in any of the following categories:
 * <p>
 * "Learning" state: 0. We have seen the hotspot, but not often enough for it
 * to qualify as a hotspot.
 * <p>
 * Other states: 1. The hotspot is being reported to the user. 2. The hotspot
 * is being monitored. 3. The hotspot is being ignored.
 * <p>
 * Note that the category is the state and can be set using setState().
 */
public class HotspotOftSeenStore {

	private static final String TAG = HotspotOftSeenStore.class.getSimpleName();

	/**
	 * States for a hotspot.
	 * <p>
	 * Monitoring is to notice if we have "connected" to the hotspot.
	 * <p>
	 * (<b>Any state change is permitted by the store.</b>)
	 */
	static final int STATE_LEARNING = 0;
	static final int STATE_REPORTING = 1;
	static final int STATE_MONITORING = 2;
	static final int STATE_IGNORING = 3;

	/**
	 * The hotspots that are considered secure fall into 2 categories - WEP or
	 * WPA.
	 */
	static final int ENTRY_SECURE_WEP = 1;
	static final int ENTRY_SECURE_WPA = 2;

	private static final String DATABASE_NAME = "oftseenstore.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on databases created with a lower number.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * This is the main store for the hotspots
	 * <p>
	 * The lastsentintent column is set to the given time when we send a
	 * {@link Hotspot#ACTION_NOTIFY_SERVICE_FOUND}. It is set to zero if we did
	 * not send a {@link Hotspot#ACTION_NOTIFY_SERVICE_FOUND} intent
	 * <p>
	 * The numintentsent is the number of times that we sent a intent of type
	 * {@link Hotspot#ACTION_NOTIFY_SERVICE_FOUND}
	 * <h4>Database column types</h4>
	 * <ul>
	 * <li><b>ssid:</b> VARCHAR</li>
	 * <li><b>bssid:</b> VARCHAR with ':' separating the groups.</li>
	 * <li><b>secure:</b> INT</li>
	 * <li><b>state</b> INT default 0</li>
	 * <li><b>lastseen:</b> LONG</li>
	 * <li><b>lastconnected:</b> LONG default 0</li>
	 * <li><b>lastsentintent:</b> LONG default 0</li>
	 * <li><b>numintentsent:</b> INT default 0</li>
	 * </ul>
	 */
	private static final String MAIN_DATABASE_TABLE = "maintable";

	/**
	 * This stores a record for every day a network was seen. Old records are
	 * removed by compact().
	 * <h4>Database column types</h4>
	 * <p>
	 * <ul>
	 * <li><b>ssid:</b> VARCHAR</li>
	 * <li><b>bssid:</b>VARCHAR with ':' separating the groups.</li>
	 * <li><b>date:</b> DATE in yyyy-mm-dd format</li>
	 * </ul>
	 */
	private static final String DAYS_SEEN_DATABASE_TABLE = "daysseentable";

	private static final String SETTING_NOTIFICATION_PENDING = "pending-notice";
	private static final String SETTING_NOTIFICATION_PENDING_SSID = "pending-notice-ssid";
	private static final String SETTING_NOTIFICATION_PENDING_BSSID = "pending-notice-bssid";

	private SQLiteDatabase mDB = null;
	private DBHelper mDBHelper = null;
	private Context mContext = null;
	/**
	 * Milliseconds since the epoch that submit() and compact() treat as now. It stays -1 until
	 * setCurrentTime() is called, so callers set it before submitting or querying.
	 */
	private long timeNow = -1;

	private static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db
					.execSQL("CREATE TABLE IF NOT EXISTS "
							+ MAIN_DATABASE_TABLE
							+ " (ssid VARCHAR, bssid VARCHAR, secure INT, state INT DEFAULT 0, lastseen LONG, lastconnected LONG DEFAULT 0, lastsentintent LONG DEFAULT 0, numintentsent INT DEFAULT 0);");
			db
					.execSQL("CREATE TABLE IF NOT EXISTS "
							+ DAYS_SEEN_DATABASE_TABLE
							+ " (ssid VARCHAR, bssid VARCHAR, date DATE);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Because onCreate uses CREATE TABLE IF NOT EXISTS, an upgrade creates only the tables
			// that are missing. Existing tables and their rows are left as they are.
			if (oldVersion < newVersion) {
				try {
					onCreate(db);
				} catch (Exception e) {
					Hotspot
							.hotspotLog(TAG, "Exception in onUpgrade: " + e);
				}
			}
		}
	}

	/**
	 * Call this first.
	 * 
	 * @param context
	 */
	HotspotOftSeenStore(Context context) {
		mContext = context;
	}

	/**
	 * Call this last.
	 */
	synchronized void dbClose() {
		// After this, every database method returns early or returns -1/null until dbOpen() is
		// called again.
		try {
			if (mDB != null) {
				mDB.close();
				mDB = null;
			}
			if (mDBHelper != null) {
				mDBHelper.close();
				mDBHelper = null;
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG,
					"Exception in dbClose: " + e);
		}
	}

	/**
	 * Safe to call repeatedly: it returns true at once when the database is already open.
	 * getWritableDatabase() may create or upgrade the file.
	 */
	synchronized boolean dbOpen() {
		boolean opened = false;
		try {
			if (mDBHelper == null) {
				mDBHelper = new DBHelper(mContext);
			}
			if (mDB == null) {
				mDB = mDBHelper.getWritableDatabase();
				if (mDB == null) {
					Hotspot
							.hotspotLog(TAG,
									"Opening db failed");
					return opened;
				}
			}
			opened = true;
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG,
					"Exception in dbOpen: " + e);
		}
		return opened;
	}
	
	/**
	 * set the time that the store should believe is now.
	 * 
	 * @param time
	 *            The time in milliseconds (from epoch) to be used as the
	 *            current time to record observations as of NOW.
	 */
	synchronized void setCurrentTime(long time) {
		timeNow = time;
	}

	/**
	 * Enter a scanResult into the our store for our later analysis
	 * 
	 * @param scanResult
	 *            the ScanResult object
	 */
	synchronized void submit(ScanResult scanResult) {
		// Until dbOpen() succeeds, submissions are dropped silently.
		if (mDB == null) {
			return;
		}

		Cursor cur = null;
		try {
			// The SSID is stored hex-encoded. Every lookup by ssid must encode it the same way, or
			// it finds no row.
			String hexSSID = HotspotUtil.hexString(scanResult.SSID);
			String[] retColumn = { "lastseen" };
			String sel = "ssid=? and bssid=?";
			String[] selArgs = { hexSSID, scanResult.BSSID };
			cur = mDB.query(MAIN_DATABASE_TABLE, retColumn, sel, selArgs, null, null, null);
			if ((cur != null) && (cur.getCount() > 0) && cur.moveToFirst()) {
				Hotspot.hotspotLog(TAG,
						"Submitting " + scanResult.SSID + " "
								+ scanResult.BSSID + ": updating");
				// update
				Calendar cal = Calendar.getInstance();
				long lastSeen = cur.getLong(cur
						.getColumnIndex("lastseen"));
				cal.setTimeInMillis(lastSeen);
				int previousSeenDay = cal.get(Calendar.DAY_OF_YEAR);
				cal.setTimeInMillis(timeNow);
				int seenDay = cal.get(Calendar.DAY_OF_YEAR);
				// Only a change of calendar day adds a days-seen row. Repeated sightings on one
				// day update lastseen and nothing else.
				if (previousSeenDay != seenDay) {
					Hotspot.hotspotLog(TAG,
							"Updating " + scanResult.SSID + " "
									+ scanResult.BSSID + ": one more unique day");
					String cmd = "INSERT INTO " + DAYS_SEEN_DATABASE_TABLE;
					cmd += " (ssid,bssid,date) "; // NOI18N
					cmd += " VALUES (?,?, date());"; // NOI18N

					mDB.execSQL(cmd, new Object[] { hexSSID, scanResult.BSSID });
				}

				// timeNow is concatenated into the SQL as a number. The ssid and bssid go through
				// bound arguments.
				String cmd = "UPDATE " + MAIN_DATABASE_TABLE;
				cmd += " SET lastseen = " + timeNow + " WHERE ";
				cmd += "ssid=? and bssid=?;";
				mDB.execSQL(cmd, new Object[] { hexSSID, scanResult.BSSID });
			} else {
				Hotspot.hotspotLog(TAG,
						"Submitting " + scanResult.SSID + " "
								+ scanResult.BSSID + ": inserting");
				// insert
				String cmd = "INSERT INTO " + MAIN_DATABASE_TABLE; // NOI18N
				cmd += " (ssid,bssid,secure,lastseen) "; // NOI18N
				int secure;
				// Any capabilities string containing "WPA", including WPA2, is recorded as WPA.
				// Every other network is recorded as WEP.
				if (scanResult.capabilities.contains("WPA")) {
					secure = ENTRY_SECURE_WPA;
				} else {
					secure = ENTRY_SECURE_WEP;
				}
				// A first sighting writes the main row and the first days-seen row together, so
				// the new hotspot already counts one unique day.
				cmd += " VALUES (?,?," + secure + "," + timeNow + ");"; // NOI18N

				mDB.execSQL(cmd, new Object[] { hexSSID, scanResult.BSSID });

				// Update daysseentable
				cmd = "INSERT INTO " + DAYS_SEEN_DATABASE_TABLE; // NOI18N
				cmd += " (ssid,bssid,date) "; // NOI18N
				cmd += " VALUES (?,?, date());"; // NOI18N

				mDB.execSQL(cmd, new Object[] { hexSSID, scanResult.BSSID });
			}
		} catch (SQLException e) {
			Hotspot.hotspotLog(TAG,
					"Exception in submit " + e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * retrieve an array of our hotspots from the store that are still in
	 * learning state. We perform a GROUP BY on "ssid" and "bssid" combination
	 * and see if it has a sufficient count(*) for the specified
	 * <code>minUniqueDays</code> period.
	 * 
	 * @param minUniqueDays
	 *            The number of unique days (from <code>timePeriod</code>
	 *            history) that for which we wish to find hotspot names and
	 *            BSSID.
	 * @param timePeriod
	 *            The number of days in history for which we wish to find
	 *            hotspot names and BSSID.
	 * @return all of the hotspots that meet the criterion.
	 */
	synchronized HotspotOftSeenStore.OftSeenHotspot[] getQualifyingLearning(int minUniqueDays,
			int timePeriod) {
		if (mDB == null) {
			return null;
		}
		Hotspot.hotspotLog(TAG,
				"getQualifyingLearning minUniqueDays: " + minUniqueDays
						+ " timePeriod: " + timePeriod);
		// Stays null unless the days-seen query returned at least one row.
		HotspotOftSeenStore.OftSeenHotspot[] oftSeenHotspots = null;
		Cursor cur = null;
		try {
			// Compact old records before attempting to find new hotspots.
			compact(timePeriod);

			/*
			 * Count the days seen per ssid/bssid combination, delivered in
			 * descending order of unique days seen.
			 */

			String[] retColumns = { "ssid", "bssid", "count(*)" };
			// "1,2" and "3 DESC" refer to column positions in retColumns: group by ssid and bssid,
			// sort by count(*) descending. Reordering retColumns changes the grouping and the
			// sort.
			cur = mDB.query(DAYS_SEEN_DATABASE_TABLE, retColumns, null,
					null, "1,2", null, "3 DESC");
			if (cur != null) {
				// count >= minUniqueDays

				int len = cur.getCount();
				if ((len > 0) && cur.moveToFirst()) {
					Vector<HotspotOftSeenStore.OftSeenHotspot> oftSeenHotspotList = new Vector<OftSeenHotspot>(len);
					for (int i = 0; i < len; i++) {
						int myCount = cur.getInt(cur
								.getColumnIndex("count(*)"));
						// Counts arrive in descending order, so the first count below the
						// threshold means no later row can qualify.
						if (myCount < minUniqueDays) {
							break;
						}
						String ssid = cur.getString(cur
								.getColumnIndex("ssid"));
						String bssid = cur.getString(cur
								.getColumnIndex("bssid"));

						// The ssid read from the table is still hex-encoded, which is the form
						// getState() matches on. It is decoded only for the returned object.
						if (getState(ssid, bssid) == STATE_LEARNING) {
							HotspotOftSeenStore.OftSeenHotspot oftSeen = new OftSeenHotspot(this);

							Hotspot.hotspotLog(TAG,
									"X-HND-Learning getQualifyingLearning: including "
											+ HotspotUtil.unhexString(ssid) + " " + bssid);
							oftSeen.ssid = HotspotUtil.unhexString(ssid);
							oftSeen.bssid = bssid;
							oftSeenHotspotList.add(oftSeen);
						}

						if (!cur.moveToNext()) {
							break;
						}
					}
					// When rows exist but none qualify, the result is an empty array. When the
					// table is empty, the store is closed or a query fails, the result is null.
					oftSeenHotspots = new HotspotOftSeenStore.OftSeenHotspot[oftSeenHotspotList
							.size()];
					oftSeenHotspots = oftSeenHotspotList
							.toArray(oftSeenHotspots);
				}
			}
		} catch (SQLException e) {
			Hotspot.hotspotLog(TAG,
					"Exception in getQualifyingLearning " + e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return oftSeenHotspots;
	}

	synchronized HotspotOftSeenStore.OftSeenHotspot[] getNonLearning() {

		if (mDB == null) {
			return null;
		}
		HotspotOftSeenStore.OftSeenHotspot[] oftSeenHotspots = null;
		Cursor cur = null;
		try {
			String[] retColumns = { "ssid", "bssid", "secure", "state",
					"lastseen", "lastconnected", "lastsentintent",
					"numintentsent" };
			String sel = "state<>" + STATE_LEARNING;
			cur = mDB.query(MAIN_DATABASE_TABLE, retColumns, sel, null,
					null, null, null);
			if (cur != null) {
				int len = cur.getCount();
				if ((len > 0) && cur.moveToFirst()) {
					// The array is sized from getCount(). If the cursor stops advancing early, the
					// trailing entries stay null.
					oftSeenHotspots = new HotspotOftSeenStore.OftSeenHotspot[len];

					for (int i = 0; i < len; i++) {
						HotspotOftSeenStore.OftSeenHotspot oftSeen = new OftSeenHotspot(this);

						oftSeen.ssid = HotspotUtil.unhexString(cur.getString(cur.getColumnIndex("ssid")));
						oftSeen.bssid = cur.getString(cur
								.getColumnIndex("bssid"));
						Hotspot.hotspotLog(TAG,
								"getNonLearning: including " + oftSeen.ssid + " " + oftSeen.bssid);
						oftSeen.state = cur
								.getInt(cur.getColumnIndex("state"));
						oftSeen.lastSeen = cur.getLong(cur
								.getColumnIndex("lastseen"));
						oftSeen.lastConnected = cur.getLong(cur
								.getColumnIndex("lastconnected"));
						oftSeen.lastSentIntent = cur.getLong(cur
								.getColumnIndex("lastsentintent"));
						oftSeen.numSentIntent = cur.getInt(cur
								.getColumnIndex("numintentsent"));
						oftSeenHotspots[i] = oftSeen;
						if (!cur.moveToNext()) {
							break;
						}
					}
				}
			}
		} catch (SQLException e) {
			Hotspot.hotspotLog(TAG,
					"Exception in getNonLearning" + e);
			// A failed query yields null, even if some entries were already read.
			oftSeenHotspots = null;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return oftSeenHotspots;
	}
	
	/**
	 * Remove this hotspot from the store
	 * 
	 * @param hotspot
	 *            the hotspot to remove
	 */
	synchronized void remove(HotspotOftSeenStore.OftSeenHotspot hotspot) {
		if (mDB == null) {
			return;
		}
		Hotspot.hotspotLog(TAG,
				"remove " + hotspot.ssid + " " + hotspot.bssid);

		try {
			// Deleting from both tables means that if the hotspot is seen again, it restarts
			// learning with no earlier days counted.
			Object[] args = { HotspotUtil.hexString(hotspot.ssid), hotspot.bssid };
			mDB.execSQL("DELETE FROM " + MAIN_DATABASE_TABLE
					+ " WHERE ssid=? and bssid=?;", args);
			mDB.execSQL("DELETE FROM " + DAYS_SEEN_DATABASE_TABLE
					+ " WHERE ssid=? and bssid=?;", args);
		} catch (SQLException e) {
			Hotspot.hotspotLog(TAG,
					"Exception in remove" + e);
		}
	}

	/**
	 * This will cause all alerted and monitored networks to be cleared
	 * completely from the store.
	 */
	synchronized void reset() {
		if (mDB == null) {
			return;
		}
		Hotspot.hotspotLog(TAG, "reset");
		try {
			// Every row of both tables is deleted, learning entries included.
			mDB.execSQL("DELETE FROM "
					+ MAIN_DATABASE_TABLE + ";");
			mDB.execSQL("DELETE FROM "
					+ DAYS_SEEN_DATABASE_TABLE + ";");
		} catch (SQLException e) {
			Hotspot.hotspotLog(TAG,
					"Exception in reset" + e);
		}
	}

	/**
	 * Delete records that are old and their state has not been set so that this
	 * table should not be cluttered.
	 * 
	 * @param lastSeenDaysAllowed
	 *            the number of days in the recent past for which the
	 *            oftseenstore should retain records
	 */
	private void compact(int lastSeenDaysAllowed) {
		if (mDB == null) {
			return;
		}
		
		/* Hotspots still in the learning state that have not been seen
		 * within the allowed period are removed from the main table.
		 */
		GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
		cal.setTimeInMillis(timeNow);
		// Example: timeNow at noon on 31 March with 30 allowed days gives a cutoff of noon on 1
		// March. Learning rows last seen before that are deleted. GregorianCalendar.add carries
		// the subtraction across a year boundary.
		cal.add(Calendar.DAY_OF_YEAR, -(lastSeenDaysAllowed));
		long lastSeenTimeCutoff = cal.getTimeInMillis();
		try {
			// Only rows still in the learning state are pruned by age. Reported, monitored and
			// ignored hotspots stay until remove() or reset().
			mDB.execSQL("DELETE FROM " + MAIN_DATABASE_TABLE + " WHERE lastseen<"
						+ lastSeenTimeCutoff + " and state=0;");

			// Then drop day records older than the allowed period.
			mDB.execSQL("DELETE FROM " + DAYS_SEEN_DATABASE_TABLE
					+ " WHERE date<=date('now', '-" + lastSeenDaysAllowed + " day')" + ";");
		} catch (SQLException e) {
			Hotspot.hotspotLog(TAG,
					"Exception in compact" + e);
		}
	}

	/**
	 * Adjust the "state" of the hotspot record that can be:
	 * {@link #STATE_LEARNING}, {@link #STATE_REPORTING},
	 * {@link #STATE_MONITORING}, or {@link #STATE_IGNORING}
	 * 
	 * @param ssid
	 *            the SSID name for the hotspot
	 * @param bssid
	 *            the BSSID for the hotspot
	 * @param state
	 *            the state to set
	 */
	synchronized void setState(String ssid, String bssid, int state) {
		if (mDB != null) {
			Hotspot.hotspotLog(TAG,
					"setState " + ssid + " " + bssid + ": " + state);
			try {
				String hexSSID = HotspotUtil.hexString(ssid);
				String cmd = "UPDATE " + MAIN_DATABASE_TABLE;
				cmd += " SET state = " + state + " WHERE ";
				cmd += "ssid=? and bssid=?;";

				mDB.execSQL(cmd, new Object[] { hexSSID, bssid });
			} catch (SQLException e) {
				Hotspot.hotspotLog(TAG,
						"Exception in setState" + e);
			}
			// Entering monitoring stamps lastconnected with HotspotUtil.timeNow(), not with the
			// store's timeNow. Any state value is written as given, and if no row matches, nothing
			// changes.
			if (state == STATE_MONITORING) {
				setLastConnected(HotspotUtil.hexString(ssid), bssid,
						HotspotUtil.timeNow());
			}
		}
	}

	/**
	 * Get the "state" of the hotspot record that can be:
	 * {@link #STATE_LEARNING}, {@link #STATE_REPORTING},
	 * {@link #STATE_MONITORING}, or {@link #STATE_IGNORING}
	 * 
	 * @param ssid
	 *            the SSID name for the hotspot
	 * @param bssid
	 *            the BSSID for the hotspot (with ':' separators, i.e. not
	 *            stripped)
	 * @return the current state or -1 if the hotspot has not been submitted to
	 *         the store.
	 */
	synchronized int getState(String ssid, String bssid) {
		// The ssid must already be in its stored hex form, and the bssid must use ':' separators.
		// Returns -1 when the store is closed, no row matches or the query throws.
		if (mDB == null) {
			return -1;
		}
		Cursor cur = null;
		try {
			String[] retColumns = { "state" };
			String sel = "ssid=? and bssid=?";
			String[] selArgs = { ssid, bssid };

			cur = mDB.query(MAIN_DATABASE_TABLE, retColumns, sel, selArgs,
					null, null, null, null);
			if (cur.getCount() > 0) {
				if (cur.moveToFirst()) {
					int state = cur.getInt(cur
							.getColumnIndex("state"));

					Hotspot.hotspotLog(TAG,
							"getState " + HotspotUtil.unhexString(ssid) + " " + bssid + ": " + state);
					return state;
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG,
					"Exception in getState" + e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return -1;
	}

	synchronized void setLastConnected(String ssid, String bssid) {
		String colonBssid;

		if ((ssid == null) || (bssid == null)) {
			ssid = "";
			colonBssid = "";
		} else {
			// The bssid is put back into ':'-separated form to match the stored value. A null ssid
			// or bssid is replaced by empty strings before the lookup.
			colonBssid = HotspotUtil.unStripBssid(bssid);
		}
		if (getState(ssid, colonBssid) == STATE_MONITORING) {
			setLastConnected(ssid, colonBssid, HotspotUtil.timeNow());
		}
	}

	/**
	 * Set the lastConnected field in the database
	 * 
	 * @param ssid
	 *            the SSID name for the hotspot
	 * @param bssid
	 *            the BSSID for the hotspot
	 * @param lastConnected
	 *            the milliseconds from epoch
	 */
	private void setLastConnected(String ssid, String bssid, long lastConnected) {
		if (mDB != null) {
			Hotspot.hotspotLog(TAG,
					"X-DS-Monitoring connected to " + HotspotUtil.unhexString(ssid) + " " + bssid + ": "
							+ lastConnected);
			try {
				String cmd = "UPDATE " + MAIN_DATABASE_TABLE;
				cmd += " SET lastconnected = " + lastConnected
						+ " WHERE ";
				cmd += "ssid=? and bssid=?;";

				mDB.execSQL(cmd, new Object[] { ssid, bssid });
			} catch (SQLException e) {
				Hotspot.hotspotLog(TAG,
						"Exception in setLastConnected" + e);
			}
		}
	}

	/**
	 * Get the security level of the hotspot. The security levels can be:
	 * {@link #ENTRY_SECURE_WEP} or {@link #ENTRY_SECURE_WPA}
	 * 
	 * @param ssid
	 *            the SSID name for the hotspot
	 * @param bssid
	 *            the BSSID for the hotspot
	 * @return the security level or -1 if the hotspot was not found
	 */
	synchronized int getSecurity(String ssid, String bssid) {
		if (mDB == null) {
			return -1;
		}
		Cursor cur = null;
		try {
			String[] retColumns = { "secure" };
			String sel = "ssid=? and bssid=?";
			String[] selArgs = { HotspotUtil.hexString(ssid), bssid };
			cur = mDB.query(MAIN_DATABASE_TABLE, retColumns, sel, selArgs,
					null, null, null, null);
			if (cur.getCount() > 0) {
				if (cur.moveToFirst()) {
					int security = cur.getInt(cur.getColumnIndex("secure"));
					Hotspot.hotspotLog(TAG,
							"getSecurity " + ssid + " " + bssid + ": " + security);
					return security;
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG,
					"Exception in getSecurity" + e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return -1;
	}

	/**
	 * Reset all reporting counters (numIntentSent and lastSentIntent) so that a
	 * {@link Hotspot#ACTION_NOTIFY_SERVICE_FOUND} intent will be re-issued if
	 * the ssid/bssid is found again.
	 * 
	 * @param ssid
	 *            the ssid of the hotspot to update
	 * @param bssid
	 *            the bssid of the hotspot to update
	 */
	synchronized void resetReportingCounters(String ssid, String bssid) {
		if (mDB != null) {
			Hotspot.hotspotLog(TAG,
					"resetReportingCounters" + ", ssid=" + ssid
							+ " bssid=" + bssid);
			try {
				String cmd = "UPDATE " + MAIN_DATABASE_TABLE;
				cmd += " SET lastsentintent = 0, numintentsent = 0 WHERE ";
				cmd += "ssid=? and bssid=?;";

				mDB.execSQL(cmd, new Object[] { HotspotUtil.hexString(ssid), bssid });
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG,
						"Exception in resetReportingCounters" + e);
			}
		}
	}

	/**
	 * Find out how many times intent has been sent to the given hotspot.
	 * 
	 * @return -1 if no entry in DB, otherwise the number of times intent has
	 *         been sent
	 */
	private int getNumIntentSent(String ssid, String bssid) {
		if (mDB == null) {
			return -1;
		}
		Cursor cur = null;
		try {
			String[] retColumns = { "numintentsent" };
			String sel = "ssid=? and bssid=?";
			String[] selArgs = { HotspotUtil.hexString(ssid), bssid };
			cur = mDB.query(MAIN_DATABASE_TABLE, retColumns, sel, selArgs,
					null, null, null, null);
			if (cur.getCount() > 0) {
				if (cur.moveToFirst()) {
					int numSent = cur.getInt(cur
							.getColumnIndex("numintentsent"));
					Hotspot.hotspotLog(TAG,
							"getNumIntentSent " + ssid + " " + bssid + ": " + numSent);
					return numSent;
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG,
					"Exception in getNumIntentSent" + e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return -1;
	}

	/**
	 * Add another record for time when the
	 * {@link Hotspot#ACTION_NOTIFY_SERVICE_FOUND} intent was sent.
	 * 
	 * @param ssid
	 *            the ssid of the hotspot to update
	 * @param bssid
	 *            the bssid of the hotspot to update
	 * @param time
	 *            the time (in millis from epoch) to set as the last-sent field
	 */
	synchronized void setLastSentIntent(String ssid, String bssid, long time) {
		if (mDB != null) {
			// The read and the following write both run under this object's lock, so concurrent
			// callers cannot lose an increment. Example: a stored count of 2 is written back as 3.
			// A missing row gives -1, which becomes 0, and the UPDATE then matches nothing.
			int numSentIntent = getNumIntentSent(ssid, bssid);
			numSentIntent++;
			Hotspot.hotspotLog(TAG,
					"setLastSentIntent: numSentIntent: "
							+ numSentIntent);
			try {
				String cmd = "UPDATE " + MAIN_DATABASE_TABLE;
				cmd += " SET lastsentintent = " + time
						+ ", numintentsent = " + numSentIntent
						+ " WHERE ";
				cmd += "ssid=? and bssid=?;";

				mDB.execSQL(cmd, new Object[] { HotspotUtil.hexString(ssid), bssid });
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG,
						"Exception in setLastSentIntent" + e);
			}
		}
	}

	/**
	 * Only one pending notification is kept. Each call overwrites the stored ssid and bssid, even
	 * when isPending is false. commit() writes synchronously. This and the getters below do not
	 * take the store's lock.
	 */
	void setNotificationPending(String ssid, String bssid,
			boolean isPending) {
		Hotspot.hotspotLog(TAG, "setNotificationPending " + ssid + " " + bssid + ": " + isPending);
		SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean(SETTING_NOTIFICATION_PENDING, isPending);
		prefedit.putString(SETTING_NOTIFICATION_PENDING_SSID, ssid);
		prefedit.putString(SETTING_NOTIFICATION_PENDING_BSSID, bssid);
		prefedit.commit();
	}

	boolean isNotificationPending() {
		SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice",
				Context.MODE_PRIVATE);

		boolean isPending = prefs.getBoolean(SETTING_NOTIFICATION_PENDING, false);
		Hotspot.hotspotLog(TAG, "isNotificationPending: " + isPending);
		return isPending;
	}

	String getPendingNotificationBSSID() {
		SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice",
				Context.MODE_PRIVATE);

		// Returns null when no pending notification has ever been recorded.
		return prefs.getString(SETTING_NOTIFICATION_PENDING_BSSID, null);
	}

	String getPendingNotificationSSID() {
		SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice",
				Context.MODE_PRIVATE);

		return prefs.getString(SETTING_NOTIFICATION_PENDING_SSID, null);
	}

	/**
	 * A snapshot of one hotspot row. The fields are not refreshed from the database; only
	 * setState() and resetReportingCounters() write through to the store.
	 */
	static class OftSeenHotspot {

		String ssid;
		String bssid;
		long lastSeen;
		long lastSentIntent;
		int numSentIntent;
		int state;
		long lastConnected;

		private HotspotOftSeenStore handle;

		OftSeenHotspot(HotspotOftSeenStore handle) {
			this.handle = handle;
		}

		/**
		 * The local field is updated even when the store is closed and the database write was
		 * skipped.
		 */
		void setState(int state) {
			handle.setState(ssid, bssid, state);
			this.state = state;
		}

		void resetReportingCounters() {
			// The local counters are cleared only when the database reset is attempted, so they
			// stay in step with the stored row.
			if (handle.mDB != null) {
				handle.resetReportingCounters(ssid, bssid);
				lastSentIntent = 0;
				numSentIntent = 0;
			}
		}
	}
}
