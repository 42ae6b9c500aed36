/*
 * Keeps in-memory hotspot network records in four collections: seen carrier networks and login
 * attempts, each keyed by SSID, a newest-first failure deque capped at MAX_FAIL_NETWORK, and a
 * blacklist snapshot rebuilt from a HotspotBlacklist. Each record is a HotspotStatisticEntry
 * holding SSID, BSSID and a map of typed fields, with FIELD_TIME as the shared timestamp. All
 * public instance methods are synchronized on the instance. The keyed collections are returned
 * sorted by time, newest first, while the deques are returned in their stored head-to-tail order.
 */
package com.ixvirio.hotspot;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

public class HotspotStatistics {

	private static final String TAG = "HotspotStatistics";
    
    /**
     * One entry per SSID, so a later sighting replaces the earlier one.
     */
    private Hashtable <String, HotspotStatisticEntry> mSeenCvnNetworks = null;
    
    /**
     * Newest failure at the head; addFailedNetwork trims the tail.
     */
    private ArrayDeque <HotspotStatisticEntry> mFailedNetworks = null;
    
    private Hashtable <String, HotspotStatisticEntry> mLoginNetworks = null;
    
    private ArrayDeque <HotspotStatisticEntry> mBlacklistedNetworks = null;
    
    public static final int FAIL_NETWORK_LOGIN_FAILURE = 1;
    public static final int FAIL_NETWORK_LOGIN_NO_ACCOUNT = 2;
    public static final int FAIL_NETWORK_QOE = 3;
	
    public static final String FIELD_TIME = "time";
    public static final String FIELD_CVN = "cvn";
    public static final String FIELD_PAROLE = "parole";
    public static final String FIELD_REASON = "reason";
    public static final String FIELD_SCORE = "score";
    

    /**
     * Upper bound on mFailedNetworks; older failures are dropped first.
     */
    public static final int MAX_FAIL_NETWORK = 50;
    
    public HotspotStatistics() {
    	mSeenCvnNetworks = new Hashtable <String, HotspotStatisticEntry> ();
    	mLoginNetworks = new Hashtable <String, HotspotStatisticEntry> ();
    	mFailedNetworks = new ArrayDeque<HotspotStatisticEntry> ();
    	mBlacklistedNetworks = new ArrayDeque<HotspotStatisticEntry> ();
    	
    	// Creating the statistics object resets the persisted run-time totals of these tasks to
    	// zero; for HotspotStatsUpdateTask this only writes when a HotspotService instance exists.
    	HotspotScanListTask.setAccumulatedTime(0);
    	HotspotPeriodicQOSTask.setAccumulatedTime(0);
		HotspotPeriodicLoginTask.setAccumulatedTime(0);
		HotspotStatsUpdateTask.setAccumulatedTime(0);
		HotspotConnectionHistory.WifiEnablerTask.setAccumulatedTime(0);
		HotspotConnectionHistory.LocationTask.setAccumulatedTime(0);
    }
    
    /**
     * Every profile in one call gets the same timestamp. Null profiles and profiles without an
     * SSID are skipped.
     */
    public synchronized void processFoundHotspots(ArrayList<ProfileXMLHandler.HotspotProfile> foundHotspots) {
    	Date now = new Date();
    	
    	
    	for(ProfileXMLHandler.HotspotProfile prof : foundHotspots) {
    		String ssid = null;

    		if (prof != null) {
    			if (prof.ssid != null) {
    				ssid = prof.ssid;
    			}
    			if (prof.bssid != null) {                    
    				String bssid = prof.bssid.toString().replaceAll(":", "");
    			}
    		} 
    		
    		if (ssid != null) {
    			this.addSeenCvnNetwork(ssid, now.getTime());
    		}
    	}
    }
    
    public synchronized void processBlacklist(HotspotBlacklist hb) {
    	// Cleared first so each call replaces the snapshot rather than appending to it.
    	mBlacklistedNetworks.clear();

    	ArrayList<HashMap<String, String>> unexpired = hb.getUnExpiredEntries();

    	if (unexpired != null) {
    		Calendar cal = Calendar.getInstance();
	        // Times are parsed as UTC, and the single-letter month and day patterns also accept
	        // one-digit values.
	        DateFormat formatter = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
	        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    		
    		for(HashMap<String, String> h : unexpired) {

    			HotspotStatisticEntry entry = new HotspotStatisticEntry(h.get("ssid"), h.get("bssid"));
    			// parseInt sits outside the try, so a non-numeric parole value escapes this method
    			// as a NumberFormatException.
    			int parole = Integer.parseInt(h.get("parole"));
    			String timestr = h.get("time");

    			if (!timestr.equals("")) {

    				try {
    					// An unparsable time is logged and stored as 0, as is an empty time
    					// string.
    					entry.addField(FIELD_TIME, formatter.parse(timestr).getTime());	                    					
    				} catch (Exception e) {
    					Hotspot.hotspotLog(TAG, String.format("processBlacklist : %s", e.toString()));
    					entry.addField(FIELD_TIME, 0);	                        				
    				}
    			} else {
    				entry.addField(FIELD_TIME, 0);	                    		
    			}

    			// Stored as a flag rather than a count, for example "0" gives false and "2" gives
    			// true.
    			entry.addField(FIELD_PAROLE, (parole >= 1));
    			// addFirst reverses the order, so getBlacklistedNetworks lists entries opposite to
    			// getUnExpiredEntries.
    			mBlacklistedNetworks.addFirst(entry);
    		}    		
    	}
    }
    
    /**
     * A null, empty or whitespace-only SSID is ignored.
     */
    public synchronized void addFailedNetwork(String ssid, String bssid, int reason) {
    	
    	if (ssid == null || ssid.trim().isEmpty())
    		return;
    	
    	Date now = new Date();
    	HotspotStatisticEntry entry = new HotspotStatisticEntry(ssid, bssid);
    	
    	entry.addField(HotspotStatistics.FIELD_TIME, now.getTime());
    	entry.addField(HotspotStatistics.FIELD_REASON, reason);
    	mFailedNetworks.addFirst(entry);
    	
    	// Only one entry is added per call, so removing one tail element keeps the size at 50 or
    	// below.
    	if (mFailedNetworks.size() > HotspotStatistics.MAX_FAIL_NETWORK) {
    		mFailedNetworks.removeLast();
    	}
    }
    
    /**
     * Replaces any earlier login entry for the same SSID. The BSSID is left empty.
     */
    public synchronized void addLoginNetwork(String ssid, boolean cvn) {
    	
    	if (ssid == null || ssid.trim().isEmpty())
    		return;
    	    	
    	Date now = new Date();
    	HotspotStatisticEntry entry = new HotspotStatisticEntry(ssid, "");
    	
    	entry.addField(HotspotStatistics.FIELD_TIME, now.getTime());
    	entry.addField(HotspotStatistics.FIELD_CVN, cvn);
    	mLoginNetworks.put(ssid, entry);
    	
    }

    public synchronized void addSeenCvnNetwork(String ssid, long time) {
    	
    	if (ssid == null || ssid.trim().isEmpty())
    		return;
    	    	
    	HotspotStatisticEntry entry = new HotspotStatisticEntry(ssid, "");
    	
    	entry.addField(HotspotStatistics.FIELD_TIME, time);
    	mSeenCvnNetworks.put(ssid, entry);
    }
    
    /**
     * Copies the map values so that sorting does not touch the table, though the entries
     * themselves are the same objects.
     */
    public synchronized List<HotspotStatisticEntry> getSeenCvnNetworks() {
    	ArrayList<HotspotStatisticEntry> lst = new ArrayList<HotspotStatisticEntry>(mSeenCvnNetworks.values());
    	return sortByTime(lst);

    }
    
    public synchronized List<HotspotStatisticEntry> getLoginNetworks() {
    	ArrayList<HotspotStatisticEntry> lst = new ArrayList<HotspotStatisticEntry>(mLoginNetworks.values());
    	return sortByTime(lst);
    }
    
    public synchronized List<HotspotStatisticEntry> getFailedNetworks() {
    	// The array runs from head to tail, so the newest failure comes first.
    	HotspotStatisticEntry[] arr = mFailedNetworks.toArray(new HotspotStatisticEntry[0]);

    	// Arrays.asList returns a fixed-size view, while an empty deque yields a growable
    	// ArrayList.
    	List<HotspotStatisticEntry> lst = 
    		(arr == null) || (arr.length <= 0) ? new ArrayList<HotspotStatisticEntry>() : Arrays.asList(arr);
    	
    	return lst;
    }
    
    public synchronized List<HotspotStatisticEntry> getBlacklistedNetworks() {
    	HotspotStatisticEntry[] arr = mBlacklistedNetworks.toArray(new HotspotStatisticEntry[0]);

    	List<HotspotStatisticEntry> lst = 
    		(arr == null) || (arr.length <= 0) ? new ArrayList<HotspotStatisticEntry>() : Arrays.asList(arr);
    	
    	return lst;
    }
    
    /**
     * Any code other than the three constants maps to "Unknown".
     */
    public static String failedReasonCodeToDescription(int code) {

    	String desc = "Unknown";

    	switch(code) {
    	case FAIL_NETWORK_LOGIN_FAILURE: 
    		desc = "General Login Failure";
    		break;
    	case FAIL_NETWORK_LOGIN_NO_ACCOUNT:
    		desc = "No Account";
    		break;
    	case FAIL_NETWORK_QOE:
    		desc = "QoE";
    		break;
    	}
    	
    	return desc;
    }
    
    /**
     * Reversing the ascending comparator sorts by descending FIELD_TIME. An entry without a time
     * reads as -1 and sorts last. The list is sorted in place and returned.
     */
    private List<HotspotStatisticEntry> sortByTime(List<HotspotStatisticEntry> alist) {
    	Collections.sort(alist, Collections.reverseOrder(
    			new Comparator<HotspotStatisticEntry>() {
    		
    			public int compare(HotspotStatisticEntry e1, HotspotStatisticEntry e2) {
    				int i = 0;
    				
    				long t1 = e1.getFieldAsLong(HotspotStatistics.FIELD_TIME);
    				long t2 = e2.getFieldAsLong(HotspotStatistics.FIELD_TIME);
    				
    				if (t1 < t2)
    					i = -1;
    				else if (t1 == t2)
    					i = 0;
    				else if (t1 > t2)
    					i = 1;
    				
    				return i;
    			}
    		}));
    	
    	return alist;
    }
    
    /**
     * Field values are stored boxed, so a getter only works when it matches the type passed to
     * addField; a missing field gives -1, null, false or -1.0.
     */
    public static class HotspotStatisticEntry {
        
        private String mSsid;
        private String mBssid;
        
        private Hashtable<String, Object> mFields;
        
        public HotspotStatisticEntry() {
        	mSsid = "";
        	mBssid = "";
        	mFields = new Hashtable<String, Object> ();
        }

        public HotspotStatisticEntry(String ssid, String bssid) {
        	mSsid = ssid;
        	mBssid = bssid;
        	mFields = new Hashtable<String, Object> ();
        }
        
        public String getSsid() {
        	return mSsid;
        }
        
        public String getBssid() {
        	return mBssid;
        }
        
        public void addField(String name, String val) {
        	mFields.put(name, val);
        }

        public void addField(String name, boolean val) {
        	mFields.put(name, new Boolean(val));
        }

        public void addField(String name, long val) {
        	mFields.put(name, new Long(val));        	
        }
        
        public void addField(String name, double val) {
        	mFields.put(name, new Double(val));        	
        }
        
        public long getFieldAsLong(String name) {
        	return (mFields.get(name) != null) ? ((Long)mFields.get(name)).longValue() : -1;
        }

        public int getFieldAsInteger(String name) {
        	// Reads a Long, as the long overload of addField stores it, and truncates it to int.
        	return (mFields.get(name) != null) ? ((Long)mFields.get(name)).intValue() : -1;      	
        }
        
        public String getFieldAsString(String name) {
        	return (mFields.get(name) != null) ? (String)mFields.get(name) : null;        	        	
        }
        
        public boolean getFieldAsBoolean(String name) {
        	return (mFields.get(name) != null) ? ((Boolean)mFields.get(name)).booleanValue() : false; 
        }

        public double getFieldAsDouble(String name) {
        	return (mFields.get(name) != null) ? ((Double)mFields.get(name)).doubleValue() : -1.0; 
        }
    }
}
