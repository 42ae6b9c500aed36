package com.ixvirio.hotspot;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps blacklisted networks in an SQLite table keyed by ssid and optionally bssid. Every read and
 * write quietly returns false, null or 0 until dbOpen() succeeds. A row with a NULL time is
 * permanent; any other row holds its expiry time.
 */
public class HotspotBlacklist {
	private static final String TAG = "HotspotBlacklist";
	private static final String DATABASE_NAME     = "blacklist.db";
	private static final int    DATABASE_VERSION  = 4;
        private static final int    DATABASE_VERSION_FAILED_LOGIN  = 2;
	private static final String DATABASE_TABLE    = "blacklist";
	private SQLiteDatabase mDB = null;
	private DBHelper mDBHelper = null;
	private Context mContext = null;
	/**
	 * Configured in the constructor and used only by getBlacklistTime(): one set for Wi-Fi only
	 * profiles, one for the rest.
	 */
	private int mWifiOnlyBlacklistInitialTime = 0;
	private int mWifiOnlyBlacklistTimeMultiplier = 0;
	private int mWifiOnlyBlacklistTimeMax = 0;
	private int mBlacklistInitialTime = 0;
	private int mBlacklistTimeMultiplier = 0;
	private int mBlacklistTimeMax = 0;
	
	private static class DBHelper extends SQLiteOpenHelper {
		
		DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override 
		public void onCreate(SQLiteDatabase db) { 
			// The table has no key, so adding the same ssid/bssid pair again creates a second row
			// rather than replacing the first. A NULL time marks an entry as permanent.
			db.execSQL("CREATE TABLE IF NOT EXISTS "+DATABASE_TABLE+" (ssid VARCHAR, bssid VARCHAR, "+
					"time DATE, failedLogin INT, profileInstalled INT, count INT);");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
		    // Only an upgrade to DATABASE_VERSION is handled; any other target version leaves the
		    // table untouched. Tables older than DATABASE_VERSION_FAILED_LOGIN lack
		    // failedLogin, profileInstalled and count, so all three are added here.
		    if (newVersion == DATABASE_VERSION && oldVersion < DATABASE_VERSION_FAILED_LOGIN) {
		        db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN failedLogin INT;");
		        db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN profileInstalled INT;");
		        db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN count INT;");
		    }
                   else if (newVersion == DATABASE_VERSION && oldVersion < newVersion) {
                      // Versions 2 and 3 reach this branch. A version-2 table still lacks
                      // profileInstalled, and both versions lack count.
                      if(oldVersion < DATABASE_VERSION_FAILED_LOGIN + 1) {
                        db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN profileInstalled INT;");
                      }
                      db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN count INT;");
		    }

		}
	}
	
	/**
	 * Constructor.
	 * 
	 * @param context Context.
	 */
	public HotspotBlacklist(Context context, 
	    int wifiOnlyBlacklistInitialTime, 
            int wifiOnlyBlacklistTimeMultiplier,
	    int wifiOnlyBlacklistTimeMax, 
            int blacklistInitialTime, 
            int blacklistTimeMultilier, 
            int blacklistTimeMax) {
                mContext = context;
    	        mWifiOnlyBlacklistInitialTime = wifiOnlyBlacklistInitialTime;
    	        mWifiOnlyBlacklistTimeMultiplier = wifiOnlyBlacklistTimeMultiplier;
    	        mWifiOnlyBlacklistTimeMax = wifiOnlyBlacklistTimeMax;
    		mBlacklistInitialTime = blacklistInitialTime;
    		mBlacklistTimeMultiplier = blacklistTimeMultilier;
    		mBlacklistTimeMax = blacklistTimeMax;
    		Hotspot.hotspotLog(TAG, "wifiOnlyBlacklistInitialTime="+wifiOnlyBlacklistInitialTime+
                        " wifiOnlyBlacklistTimeMultiplier="+wifiOnlyBlacklistTimeMultiplier+
                        " wifiOnlyBlacklistTimeMax="+wifiOnlyBlacklistTimeMax+
                        " blacklistInitialTime="+blacklistInitialTime+
			" blacklistTimeMultilier="+blacklistTimeMultilier+
			" blacklistTimeMax="+blacklistTimeMax);
	}
	
	/**
	 * Add an entry to the blacklist.
	 * 
	 * @param ssid
	 * @param bssid
	 * @param time Minutes to add to current time to blacklist the network. If not
	 *             positive, the entry expires after one hour. Without a bssid the
	 *             entry is added without an expiry time.
	 * @return true for success, false for failure.
	 */
	public synchronized boolean addBlacklistEntry(String ssid, String bssid, int time) {
		String cmd;
		Object[] args;
		boolean retVal = false;
		
		Hotspot.hotspotLog(TAG, "addBlacklistEntry "+ssid+" "+bssid);
		
		if (mDB != null) {
			try {
                                cmd = "INSERT INTO " + DATABASE_TABLE;
                                // The time is an int, so only a signed number is spliced into the
                                // SQL. For example, 30 gives datetime('now', '+30 minutes'). Only
                                // this branch sets count to 1; the one-hour branch leaves count
                                // NULL.
                                if ((ssid != null) && (bssid != null) && (time > 0)) {
                                        cmd += " (ssid,bssid,time,count) " +
                                                        " VALUES (?,?,datetime('now', '+" + time + " minutes'),1);";
                                        args = new Object[] { ssid, bssid };
                                } else if ((ssid != null) && (bssid != null)) {
                                        // If time not given add this entry for 1 hour.
                                        cmd += " (ssid,bssid,time) " +
                                                          " VALUES (?,?,datetime('now', '+1 hour'));";
                                        args = new Object[] { ssid, bssid };
                                } else {
                                  // This row has a NULL time, so it counts as permanent: it never
                                  // expires and is kept by clearBlacklist(). String.valueOf turns
                                  // a null ssid into the text "null", and the lookups use the same
                                  // conversion, so they still match it.
                                  cmd += " (ssid) VALUES (?);";
                                  args = new Object[] { String.valueOf(ssid) };
                                }
                                
                                mDB.execSQL(cmd, args);
                                retVal = true;
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in addBlacklistEntry "+e);
			}
		}
		
		return retVal;
	}

  /**
   * Update an entry in the blacklist.
   * @param ssid
   * @param bssid
   */
  public synchronized boolean updateBlacklistEntry(String ssid, 
      String bssid, int time, int count, boolean profileInstalled) {
    String cmd;
    boolean retVal = false;
    
    Hotspot.hotspotLog(TAG, "updateBlacklistEntry "+ssid+" "+bssid+" "+time+" "+count);
    
    if (mDB != null) {
      try {
        cmd = "UPDATE " + DATABASE_TABLE;
        // With a null ssid or bssid no statement runs, yet true is still returned. A time of 0
        // sets the expiry to now, so the entry is returned by the next getExpiredEntries(). Count
        // and the flag are spliced in as numbers; only ssid and bssid are bound.
        if ((ssid != null) && (bssid != null)) {
          cmd += " SET time=datetime('now', '+" + time + " minutes'), count=" + count +
              ", profileInstalled=" + (profileInstalled ? 1 : 0) +
              " WHERE ssid=? and bssid=?;";
          mDB.execSQL(cmd, new Object[] { ssid, bssid });
        }
        
        retVal = true;
      } catch (Exception e) {
        Hotspot.hotspotLog(TAG, "Exception in updateBlacklistEntry "+e);
      }
    }
    return retVal;
  }
	
	/**
	 * Add a permanent entry (without an expiry time) to the blacklist.
	 * 
	 * @param ssid
	 * @param bssid
	 * @return true for success, false for failure.
	 */
	public synchronized boolean addPermanentBlacklistEntry(String ssid, String bssid) {
		String cmd;
		Object[] args;
		boolean retVal = false;
		
		Hotspot.hotspotLog(TAG, "addPermanentBlacklistEntry "+ssid+" "+bssid);
		
		if (mDB != null) {
			try {
				cmd = "INSERT INTO " + DATABASE_TABLE;
				if ((ssid != null) && (bssid != null)) {
					cmd += " (ssid,bssid) VALUES (?,?);";
					args = new Object[] { ssid, bssid };
				} else {
					cmd += " (ssid) VALUES (?);";
					args = new Object[] { String.valueOf(ssid) };
				}
				mDB.execSQL(cmd, args);
				
				retVal = true;
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in addPermanentBlacklistEntry "+e);
			}
		}
		
		return retVal;
	}
	
	/**
	 * Delete an entry from the blacklist. 
	 * 
	 * @param ssid
	 * @param bssid
	 * @return true for success, false for failure.
	 */
	public synchronized boolean deleteBlacklistEntry(String ssid, String bssid) {
		boolean retVal = false;
		
		if (mDB != null && ssid != null) {
			try {
				// Without a bssid, every row for the ssid is deleted: rows for any bssid, and
				// permanent rows too. Exceptions are dropped without logging, and false is
				// returned.
				if (bssid != null) {
					mDB.execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE ssid=? and bssid=?;",
							new Object[] { ssid, bssid });
				} else {
					mDB.execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE ssid=?;",
							new Object[] { ssid });
				}
				retVal = true;
			} catch (Exception e) {
			}
		}
		
		return retVal;
	}
	
	/**
	 * Clear the blacklist. Note that this clears only non-permanent blacklists. 
	 * 
	 * @return true for success, false for failure.
	 */
	public synchronized boolean clearBlacklist() {
		boolean retVal = false;
		
		if (mDB != null) {
			try {
				// A permanent row has a NULL time, so this keeps permanent entries and removes
				// only timed ones.
				mDB.execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE time not null;");
				retVal = true;
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in clearBlacklist"+e);
			}
		}
		
		return retVal;
	}
	
	public boolean clearFailedLoginList() {
		boolean retVal = false;

		if (mDB != null) {
			try {
				// Only timed rows flagged as failed logins are removed. Permanent rows are kept
				// even if flagged.
				mDB.execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE time not null and failedLogin=1;");
				retVal = true;
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in clearFailedLoginList"+e);
			}
		}

		return retVal;
	}
	
	/**
	 * Clear the blacklist.
	 * 
	 * @param permanent true if permanent blacklists are to be deleted.
	 * @return true for success, false for failure.
	 */
	public synchronized boolean clearBlacklist(boolean permanent) {
		boolean retVal = false;
		
		if (mDB != null) {
			try {
				// Without the permanent flag, this behaves exactly like clearBlacklist().
				if (permanent) {
					mDB.execSQL("DELETE FROM " + DATABASE_TABLE + ";");
				} else {
					mDB.execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE time not null;");
				}
				retVal = true;
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in clearBlacklist"+e);
			}
		}
		
		return retVal;
	}
	
	/**
	 * Get a list of ssid and bssid pairs that are ready to be unblacklisted.
	 * 
	 * @return An ArrayList of Hashmaps, containing entries with "ssid" and
	 *         "bssid" keys. Null if no unblacklist candidate exists or the
	 *         query failed.
	 */
	public synchronized ArrayList<HashMap<String,String>> getExpiredEntries() {
		
		ArrayList<HashMap<String,String>> result = null;
		
		if (mDB != null) {
			Cursor cursor = null;
			
			try {
				String[] columns = new String[] {
						"ssid",
						"bssid"
				};
				// datetime() stores text in a fixed 'YYYY-MM-DD HH:MM:SS' form, so comparing the
				// text gives time order. A NULL time never matches, so permanent entries are never
				// returned. Matching rows are not removed here.
				String expression = "time<=datetime('now')";
				
				cursor = mDB.query(DATABASE_TABLE, columns, expression, null,
						null, null, null, null);
				int ssidListSize = cursor.getCount();
				
				// When nothing matches, null is returned rather than an empty list. The loop stops
				// at the row count or when the cursor runs out, whichever comes first.
				if (ssidListSize > 0 && cursor.moveToFirst()) {
					result = new ArrayList<HashMap<String,String>>();
					for (int i=0; i<ssidListSize; i++) {
						String ssidStr = cursor.getString(cursor.getColumnIndex("ssid"));
						String bssidStr = cursor.getString(cursor.getColumnIndex("bssid"));
						
						HashMap<String,String> hotspotListItem = new HashMap<String,String>();
						hotspotListItem.put("ssid", ssidStr);
						hotspotListItem.put("bssid", bssidStr);
						result.add(hotspotListItem);
						if (!cursor.moveToNext()) {
							break;
						}
					}
				}
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in getExpiredEntries"+e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Get a list of ssid and bssid pairs that failed user authentication.
	 * 
	 * @return An ArrayList of Hashmaps, containing entries with "ssid" and
	 *         "bssid" keys. Null if no entry exists or the query failed.
	 */
	public synchronized ArrayList<HashMap<String,String>> getFailedLoginEntries() {
		
		ArrayList<HashMap<String,String>> result = null;
		
		if (mDB != null) {
			Cursor cursor = null;
			
			try {
				String[] columns = new String[] {
						"ssid",
						"bssid"
				};
				String expression = "failedLogin=1";
				
				cursor = mDB.query(DATABASE_TABLE, columns, expression, null,
						null, null, null, null);
				int ssidListSize = cursor.getCount();
				
				if (ssidListSize > 0 && cursor.moveToFirst()) {
					result = new ArrayList<HashMap<String,String>>();
					for (int i=0; i<ssidListSize; i++) {
						String ssidStr = cursor.getString(cursor.getColumnIndex("ssid"));
						String bssidStr = cursor.getString(cursor.getColumnIndex("bssid"));
						
						HashMap<String,String> hotspotListItem = new HashMap<String,String>();
						hotspotListItem.put("ssid", ssidStr);
						hotspotListItem.put("bssid", bssidStr);
						result.add(hotspotListItem);
						if (!cursor.moveToNext()) {
							break;
						}
					}
				}
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in getFailedLoginEntries "+e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Check if the given SSID is blacklisted.
	 * 
	 * @param ssid
	 * @return true if ssid is blacklisted, false if not.
	 */
	public synchronized boolean isBlacklisted(String ssid) {
		boolean result = false;
		
		if (mDB != null) {
			Cursor cursor = null;
			
			try {
				String[] columns = new String[] {
						"ssid",
				};
				String expression = "ssid=?";
				
				// This matches any row for the ssid, whether it is timed, permanent or already
				// past its expiry time but not yet deleted.
				cursor = mDB.query(DATABASE_TABLE, columns, expression,
						new String[] { String.valueOf(ssid) },
						null, null, null, null);
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					result = true;
				}
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in isBlacklisted"+e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Check if the given SSID+BSSD is blacklisted.
	 * 
	 * @param ssid
	 * @param bssid
	 * @return true if ssid and bssid are blacklisted, false if not.
	 */
	public synchronized boolean isBlacklisted(String ssid, String bssid) {
		boolean result = false;
		
		if (mDB != null) {
			// A null bssid falls back to the ssid-only check, which matches a row with any bssid.
			if (bssid == null) {
				result = isBlacklisted(ssid);
			} else {
				Cursor cursor = null;
				
				try {
					String[] columns = new String[] {
							"ssid",
							"bssid"
					};
					String expression = "ssid=? and bssid=?";
					
					cursor = mDB.query(DATABASE_TABLE, columns, expression,
							new String[] { String.valueOf(ssid), bssid },
							null, null, null, null);
					if (cursor.getCount() > 0 && cursor.moveToFirst()) {
						result = true;
					}
				} catch (Exception e) {
					Hotspot.hotspotLog(TAG, "Exception in isBlacklisted"+e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Check if a Hotspot client profile was installed on the network with the
         * given ssid and bssid pair.
         *
	 * @param ssid
         * @param bssid
	 * @return true if a Hotspot client profile was installed for that ssid & bssid pair
         *                 false otherwise.
	 */
	public synchronized boolean isProfileInstalled(String ssid, String bssid) {
          boolean result = false;
		
		if (mDB != null) {
			Cursor cursor = null;
			
			try {
				String[] columns = new String[] {
						"ssid",
                                                "bssid"
				};
				String expression = "ssid=? and bssid=? and profileInstalled=1";
				
				cursor = mDB.query(DATABASE_TABLE, columns, expression,
						new String[] { String.valueOf(ssid), String.valueOf(bssid) },
						null, null, null, null);
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					result = true;
				}
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in isProfileInstalled "+e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Check if the given SSID+BSSD is permanently blacklisted. 
	 * 
	 * @param ssid
	 * @param bssid
	 * @return true if ssid and bssid are blacklisted, false if not.
	 */
	public synchronized boolean isPermanentBlacklisted(String ssid, String bssid) {
		boolean result = false;
		
		if (mDB != null) {
			Cursor cursor = null;
			
			try {
				String[] columns = new String[] {
						"ssid",
						"bssid"
				};
				String expression = "ssid=? and bssid=? and time is null";
				
				cursor = mDB.query(DATABASE_TABLE, columns, expression,
						new String[] { String.valueOf(ssid), String.valueOf(bssid) },
						null, null, null);
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					result = true;
				}
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in isPermanentBlacklisted"+e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		return result;
	}
	
	/**
         * Check if the given SSID is permanently blacklisted.
         *
         * @param ssid
         * @return true if ssid is blacklisted, false if not.
         */
	public synchronized boolean isPermanentBlacklisted(String ssid) {
          boolean result = false;
          
          if (mDB != null) {
            Cursor cursor = null;
            
            try {
              String[] columns = new String[] {
                  "ssid",
              };
              String expression = "ssid=? and time is null";
              
              cursor = mDB.query(DATABASE_TABLE, columns, expression,
                  new String[] { String.valueOf(ssid) },
                  null, null, null);
              if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                result = true;
              }
            } catch (Exception e) {
              Hotspot.hotspotLog(TAG, "Exception in isPermanentBlacklisted"+e);
            } finally {
              if (cursor != null) {
                cursor.close();
              }
            }
          }
          
          return result;
	        
	}
	
        /**
         * Return the blacklist count stored for a given network ssid+bssid pair.
         *
         * @param ssid
         * @param bssid
         * @return 0 if there is no entry or the query failed, the stored count otherwise.
         */
        public synchronized int getBlacklistCount(String ssid, String bssid) {
          int count = 0;
          Cursor cursor=null;
          
          if (mDB != null) {
            try {
              String[] columns = new String[] {
                  "count",
              };
              String expression = "ssid=? and bssid=?";
              
              cursor = mDB.query(DATABASE_TABLE, columns, expression,
                  new String[] { String.valueOf(ssid), String.valueOf(bssid) },
                  null, null, null, null);
              // If several rows share the pair, only the first row's count is read.
              if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
                Hotspot.hotspotLog(TAG, "getBlacklistCount = " + count);
              }
            } catch (Exception e) {
              Hotspot.hotspotLog(TAG, "Exception in getBlacklistCount " + e);
            } finally {
              if (cursor!=null) cursor.close();
            }
          }
          return count;
        }
        
        /**
         * Compute the blacklist time for the given blacklist count.
         *
         * @param count
         * @param wifiOnly indicates whether to calculate for Wi-Fi only profile
         * @return blacklistTime between initial time to max time.
         */
        public synchronized int getBlacklistTime(int count, boolean wifiOnly) {
          int blacklistTime = 0;
          
          if (wifiOnly) {
            blacklistTime = mWifiOnlyBlacklistInitialTime;
            // Multiply once for every repeated blacklisting.
            for (int i = count; i > 1; i--) {
              blacklistTime *= mWifiOnlyBlacklistTimeMultiplier;
            } 
            // Check if it exceeds max value.
            if (blacklistTime > mWifiOnlyBlacklistTimeMax) {
              blacklistTime = mWifiOnlyBlacklistTimeMax;
            }          
          } else {
            blacklistTime = mBlacklistInitialTime;
            // Multiply once for every repeated blacklisting.
            for (int i = count; i > 1; i--) {
              blacklistTime *= mBlacklistTimeMultiplier;
            } 
            // Check if it exceeds max value.
            if (blacklistTime > mBlacklistTimeMax) {
              blacklistTime = mBlacklistTimeMax;
            }
          }
          Hotspot.hotspotLog(TAG, "getBlacklistTime = " + blacklistTime);
          return blacklistTime;
        }
        
        
	/**
	 * Close the blacklist database.
	 */
	public synchronized void dbClose() {
		try {
			if (mDB != null) {
				// The handles are nulled so that dbOpen() can open them again, and so that other
				// methods see the database as closed.
				mDB.close();
				mDB = null;
			}
			if (mDBHelper != null) {
				mDBHelper.close();
				mDBHelper = null;
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in dbClose: "+e);
		}
	}
	
	/**
	 * Open the blacklist database.
	 */
	public synchronized boolean dbOpen() {
		boolean result = false;
		
		try {
			if (mDBHelper == null) {
				mDBHelper = new DBHelper(mContext);
			}
			
			if (mDB == null) {
				// The first call creates or upgrades the table through DBHelper. Later calls reuse
				// the open handle.
				mDB = mDBHelper.getWritableDatabase();
				if (mDB == null) {
					Hotspot.hotspotLog(TAG, "Opening db failed");
					return result;
				}
			}
			
			result = true;
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in dbOpen: "+e);
		}
		
		return result;
	}
	
	/**
	 * Start SQLite transaction.
	 */
	public synchronized void transStart() {
		try {
			// This must follow a successful dbOpen().
			mDB.beginTransaction();
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in transStart: "+e);
		}
	}
	
	/**
	 * End SQLite transaction.
	 */
	public synchronized void transEnd() {
		// Without a prior transSuccessful(), the changes made since transStart() are rolled back.
		mDB.endTransaction();
	}
	
	/**
	 * Mark SQLite transaction as successful.
	 */
	public synchronized void transSuccessful() {
		// Call this before transEnd() so that the transaction is committed. No further writes
		// should follow inside the same transaction.
		mDB.setTransactionSuccessful();
	}
}
