/*
 * Keeps a SQLite table of access points, one row per insert holding ssid, bssid, an expiry time, a
 * status and a secure flag, behind a lazily created SQLiteOpenHelper. Callers must call dbOpen
 * first. Until then mDB is null and every query or update returns false or null without touching
 * the database, and transStart, transEnd and transSuccessful also need an open database.
 * addConnectionStateEntry stamps each row with SQLite's current time plus one hour, and
 * getExpiredEntries later returns the rows whose stamp has passed. Failures are logged or
 * swallowed and reported as false or null, and dbClose releases everything so that dbOpen can open
 * it again.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Database storage for the connection state of access points,
 * keyed by (ssid,bssid).
 */
public class HotspotConnectivityStateStore {
    private static final String TAG = "HotspotConnectivityStateStore";
    private static final String DATABASE_NAME = "connstatestore.db";
    /**
     * onUpgrade does nothing, so raising this number keeps the existing table exactly as it is.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_TABLE = "connstatestore";
    /**
     * Null means closed; each data method checks this field before issuing SQL.
     */
    private SQLiteDatabase mDB = null;
    private DBHelper mDBHelper = null;
    private Context mContext = null;

    public HotspotConnectivityStateStore(Context context) {
    	mContext = context;
    }

    /**
     * Add an AP to the store with a time that is 1 hour into the future,
     * after which it is reported by getExpiredEntries().
     * @return true on success, false on failure
     */
    public boolean addConnectionStateEntry(String ssid, String bssid, int status, int secure) {
    	boolean ret = false;
		Hotspot.hotspotLog(TAG, "addConnectionStateEntry " + ssid + " " + bssid + " " + status + " " + secure);
		if (mDB != null) {
			try {
				String addASQL = "INSERT INTO " + DATABASE_TABLE;
				addASQL = addASQL + " (ssid,bssid,time,status,secure) ";
				addASQL = addASQL + " VALUES " + "(?,?";
				// The time column holds the expiry instant, not the insert time. SQLite's
				// datetime('now', '+1 hour') gives a UTC text timestamp in YYYY-MM-DD HH:MM:SS
				// form one hour ahead, which getExpiredEntries compares as text against
				// datetime('now').
				addASQL = addASQL + "," + "datetime('now', '+1 hour')" + ",?,?";
				addASQL = addASQL + ");";
				// String.valueOf turns a null ssid or bssid into the text "null" rather than SQL
				// NULL. The table has no key, so adding the same pair twice stores two rows.
				mDB.execSQL(addASQL, new Object[] {String.valueOf(ssid), String.valueOf(bssid), status, secure});
				ret = true;
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in addConnectionStateEntry " + e);
			}
		}
    	return ret;
    }

	/**
	 * Remove an AP from the store.
	 * @return true on success, false on failure
	 */
	public boolean deleteConnectionStateEntry(String ssid, String bssid) {
		boolean ret = false;
		Hotspot.hotspotLog(TAG, "deleteConnectionStateEntry " + ssid + " " + bssid);
		if (mDB != null) {
			// A null ssid returns false without deleting anything. A null bssid becomes the text
			// "null" and matches only rows stored from a null bssid.
			if (ssid != null) {
				try {
					String deleteSql;
					deleteSql = "DELETE FROM " + DATABASE_TABLE + " WHERE " + "ssid=?";
					deleteSql = deleteSql + " and " + "bssid=?;";
					// Deletes every row matching the pair, including duplicates. Failures return
					// false and are not logged.
					mDB.execSQL(deleteSql, new Object[] {String.valueOf(ssid), String.valueOf(bssid)});
					ret = true;
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}

	/**
	 * Clear the entire store.
	 * @return true on success, false on tantrum
	 */
	public boolean clearConnectionStateStore() {
		boolean ret = false;
		Hotspot.hotspotLog(TAG, "clearConnectionStateStore");
		if (mDB != null) {
			try {
				String deleteSQL = "DELETE FROM " + DATABASE_TABLE + ";";
				mDB.execSQL(deleteSQL);
				ret = true;
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in clearConnectionStateStore " + e);
			}
		}
		return ret;
	}

	/**
	 * Get any expired AP's from the store - i.e. return a list of
	 * (ssid,bssid) pairs that have been in the store for more
	 * than the desired amount of time.  This amount of time is
	 * 1 hour from when the entry was added.
	 * @return list of maps with "ssid" and "bssid" keys, or null if none
	 */
	public ArrayList<HashMap<String, String>> getExpiredEntries() {
		ArrayList<HashMap<String, String>> list = null;

		if (mDB != null) {
			Cursor cur = null;
			try {
				String[] cols = {"ssid","bssid"};
				// Plain text comparison gives the right order here because both sides use the same
				// fixed-width UTC format.
				String sel = "time<=datetime('now')";
				cur = mDB.query(DATABASE_TABLE, cols, sel, null, null, null, null, null);
				int n = cur.getCount();
				// When no row has expired, the result stays null rather than an empty list, so
				// callers must check for null.
				if (n > 0) {
					if (cur.moveToFirst()) {
						list = new ArrayList<HashMap<String, String>>();
						// The loop is bounded by the row count and also stops early if the cursor
						// cannot advance.
						for (int i=0; i<n; i++) {
							String ssid = cur.getString(cur.getColumnIndex("ssid"));
							String bssid = cur.getString(cur.getColumnIndex("bssid"));
							HashMap<String, String> h = new HashMap<String, String>();
							h.put("ssid", ssid);
							h.put("bssid", bssid);
							list.add(h);
							boolean r = cur.moveToNext();
							if (r == false) {
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in getExpiredEntries" + e);
			} finally {
				// The cursor is closed on every path, including after an exception.
				if (cur != null) cur.close();
			}
		}
		return list;
	}

	/**
	 * Returns the first row matching the pair, with all four fields filled, or null when there is
	 * no match, the database is closed or the read fails. The query has no ORDER BY, so which
	 * duplicate comes first is not fixed.
	 */
	public Hotspot.WiFiNetwork getConnectionState(String ssid, String bssid) {
		Hotspot.WiFiNetwork record = null;
		Hotspot.hotspotLog(TAG, "getConnectionState(" + ssid + ", " + bssid + ")");

		if (mDB != null) {
			Cursor cur = null;
			try {
				String[] cols = {"ssid","bssid","status","secure"};
				String sel = "ssid=?" + " and " + "bssid=?";
				String[] selArgs = {String.valueOf(ssid), String.valueOf(bssid)};
				cur = mDB.query(DATABASE_TABLE, cols, sel, selArgs, null, null, null, null);
				int n = cur.getCount();
				if (n > 0) {
					if (cur.moveToFirst()) {
						record = new Hotspot.WiFiNetwork();
				        record.ssid =
				            cur.getString(cur.getColumnIndex("ssid"));
				        record.bssid =
				            cur.getString(cur.getColumnIndex("bssid"));
				        record.status =
				        	cur.getInt(cur.getColumnIndex("status"));
				        record.secure =
				        	cur.getInt(cur.getColumnIndex("secure"));
				        Hotspot.hotspotLog(TAG, "Found: " + record.toString());
					}
				}
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in getConnectionState " + e);
				// Resetting to null keeps a partly filled record from being returned after a
				// failed column read.
				record = null;
			} finally {
				if (cur != null) cur.close();
			}
		}
		return record;
	}

	/**
	 * Check if an (ssid,bssid) pair is in the store.
	 * @param ssid The ssid
	 * @param bssid The bssid
	 * @return true if in store, false if not
	 */
	public boolean isInConnectionStateStore(String ssid, String bssid) {
		boolean ret = false;
		Hotspot.hotspotLog(TAG, "isInConnectionStateStore(" + ssid + ", " + bssid + ")");

		if (mDB != null) {
			Cursor cur = null;
			try {
				String[] cols = {"ssid","bssid"};
				String sel = "ssid=?" + " and " + "bssid=?";
				String[] selArgs = {String.valueOf(ssid), String.valueOf(bssid)};
				cur = mDB.query(DATABASE_TABLE, cols, sel, selArgs, null, null, null, null);
				int n = cur.getCount();
				if (n > 0) {
					if (cur.moveToFirst()) {
						ret = true;
					}
				}
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in isInConnectionStateStore " + e);
			} finally {
				if (cur != null) cur.close();
			}
		}
		return ret;
	}

    /**
     * Closes the database before its helper and nulls both fields, so a second call does nothing
     * and dbOpen builds them again.
     */
    public void dbClose() {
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
    		Hotspot.hotspotLog(TAG, "Exception in dbClose: " + e);
    	}
    }

    /**
     * Reuses an existing helper and database, so repeated calls return true without reopening. The
     * first getWritableDatabase call runs onCreate when the file has no table yet.
     */
    public boolean dbOpen() {
    	boolean ret = false;
    	try {
	        if (mDBHelper == null) mDBHelper = new DBHelper(mContext);
	        if (mDB == null) {
	        	mDB = mDBHelper.getWritableDatabase();
		        if (mDB == null) {
		        	Hotspot.hotspotLog(TAG, "Opening db failed");
		        	return ret;
		        }
	        }
	        ret = true;
    	} catch (Exception e) {
    		Hotspot.hotspotLog(TAG, "Exception in dbOpen: " + e);
    	}
    	return ret;
    }

	/**
	 * Use this in order: transStart, then the writes, then transSuccessful, then transEnd.
	 * Android's endTransaction commits only if the transaction was marked successful, and
	 * otherwise rolls it back.
	 */
	public void transStart() {
		try {
			mDB.beginTransaction();
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in transStart: " + e);
		}
	}

	public void transEnd() {
		mDB.endTransaction();
	}

	public void transSuccessful() {
		mDB.setTransactionSuccessful();
	}

    private static class DBHelper extends SQLiteOpenHelper {

    	DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	// IF NOT EXISTS makes this a no-op when the table is already present.
        	String sql = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE + " " +
        	             "(ssid VARCHAR, bssid VARCHAR, time DATE, status INT, secure INT);";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	return;
        }
    }
}
