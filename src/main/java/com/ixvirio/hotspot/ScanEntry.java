/*
 * Tracks one access point across successive scans as a ScanResult plus counts of consecutive
 * sightings and misses. Its state is worked out from those counts against class-wide limits set
 * through refreshLimits. An entry can be written to JSON with short keys and read back again.
 * Restoring rebuilds the ScanResult by reflection, first trying a five-argument constructor and
 * then a copy constructor whose fields are filled in afterwards.
 */
package com.ixvirio.hotspot;

import android.net.wifi.ScanResult;

import java.lang.reflect.Constructor;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanEntry {
    public static final int INACTIVE = -1;
    public static final int PENDING = 0;
    public static final int ACTIVE = 1;

    private static final String TAG = "HotspotScanEntry";
    private static final String TAG_SCAN_RESULT = "sr";
    private static final String TAG_BSSID = "b";
    private static final String TAG_SSID = "s";
    private static final String TAG_CAPABILITIES = "c";
    private static final String TAG_FREQUENCY = "f";
    private static final String TAG_LEVEL = "l";
    private static final String TAG_SEEN = "sc";
    private static final String TAG_MISSED = "mc";

    private ScanResult sr;
    private int seenCount, missedCount;
    /**
     * Shared by every entry and 0 until refreshLimits runs; with MISSED_LIMIT at 0, state()
     * returns INACTIVE for every entry, since missedCount >= 0.
     */
    private static int VALID_LIMIT, MISSED_LIMIT;

    /**
     * A new sighting starts with a seen count of one.
     */
    public ScanEntry(ScanResult sr) {
        this.sr = sr;
        this.seenCount = 1;
        this.missedCount = 0;
    }

    /**
     * Absent counts default to 0 and an absent scan result leaves sr null; JSON and reflection
     * failures are rethrown as plain Exceptions.
     */
    public ScanEntry(JSONObject o) throws Exception {
    	super();
    	try {
    		if (o.has(TAG_MISSED))
    			this.missedCount = o.getInt(TAG_MISSED);
    		else
    			this.missedCount = 0;
    		if (o.has(TAG_SEEN))
    			this.seenCount = o.getInt(TAG_SEEN);
    		else
    			this.seenCount = 0;
    		if (o.has(TAG_SCAN_RESULT)) {
    			JSONObject s = o.getJSONObject(TAG_SCAN_RESULT);
    			try {
    				// The SSID is stored as hex by getJSON, so it is decoded back to bytes here
    				// and turned into text with toString.
    				SSID ssid = new SSID(s.getString(TAG_SSID));
    				String bssid = s.getString(TAG_BSSID);
    				String capabilities = s.getString(TAG_CAPABILITIES);
    				int frequency = s.getInt(TAG_FREQUENCY);
    				int level = s.getInt(TAG_LEVEL);
    				Class<?> scanResultClass = Class.forName("android.net.wifi.ScanResult");
    				Constructor<ScanResult> ctor;
    				ScanResult scanresult;
    				try {
    					// Arguments go in the order SSID, BSSID, capabilities, level, frequency.
    					ctor = (Constructor<ScanResult>) scanResultClass.getConstructor(
    							String.class, String.class, String.class, int.class, int.class
    							);
    					scanresult = ctor.newInstance(
    							ssid.toString(), bssid, capabilities, level, frequency
    							);
    					Hotspot.hotspotLog(TAG, "Created SR using old ctor for " + scanresult.SSID);
    				} catch (NoSuchMethodException e) {
    					try {
    						ctor = (Constructor<ScanResult>) scanResultClass.getConstructor(
    								ScanResult.class
    								);
    						// The copy constructor is called with a null source, and the public
    						// fields are then set one by one.
    						scanresult = ctor.newInstance(new Object[] { null });
    						scanresult.SSID = ssid.toString();
    						scanresult.BSSID = bssid;
    						scanresult.capabilities = capabilities;
    						scanresult.level = level;
    						scanresult.frequency = frequency;
    						Hotspot.hotspotLog(TAG, "Created SR using copy ctor for " + scanresult.SSID);
    					} catch (NoSuchMethodException e2) {
    						throw new Exception("Unable to find constructor for ScanResult");
    					}
    				}
    				this.sr = scanresult;
    				// Returns early so the else branch that nulls sr is never reached once a
    				// result is built.
    				return;
    			} catch (ClassNotFoundException e) {
    				throw new Exception("Failed to create ScanResult object");
    			} catch (InstantiationException e) {
    				throw new Exception("Failed to create ScanResult object");
    			}
    		} else {
    			this.sr = null;
    		}
    	} catch (JSONException e) {
    		throw new Exception("Illegal JSON Object For ScanEntry");
    	}
    }
    
    static void refreshLimits(int valid_level, int missed_level) {
        Hotspot.hotspotLog(TAG, "refreshLimits: valid_level=" + valid_level + " missed_level=" + missed_level);

        VALID_LIMIT = valid_level;
        MISSED_LIMIT = missed_level;        
    }

    /**
     * Misses are checked first, so an entry that has missed too often is INACTIVE whatever its
     * seen count. With VALID_LIMIT 2 and MISSED_LIMIT 3, a new entry is PENDING, becomes ACTIVE on
     * its second sighting, and becomes INACTIVE after three scans in a row without it.
     */
    public int state() {
        int state;

        if (missedCount >= MISSED_LIMIT)
            state = INACTIVE;
        else if (seenCount >= VALID_LIMIT)
            state = ACTIVE;
        else
            state = PENDING;

        return state;
    }

    public void notSeen() {
        missedCount++;
    }

    public void seen() {
        // A sighting clears the miss count, so only consecutive misses age an entry out.
        seenCount++;
        missedCount = 0;
    }

    /**
     * Makes a pending entry count as ACTIVE at once by raising its seen count to the limit.
     */
    public void setActive() {
        missedCount = 0;
        seenCount = VALID_LIMIT;
    }

    public ScanResult scanResult() {
        return sr;
    }

    public void updateScanResult(ScanResult sr) {
        this.sr = sr;
    }

    public JSONObject getJSON() {
    	JSONObject object;
    	try {
    		object = new JSONObject();
    		object.put(TAG_SEEN, this.seenCount);
    		object.put(TAG_MISSED, this.missedCount);
    		if (this.sr != null) {
    			JSONObject scanres = new JSONObject();
    			// Stores the SSID as hex so the JSON constructor can restore its exact bytes.
    			scanres.put(TAG_SSID, SSID.fromSsidString(this.sr.SSID).getString());
    			scanres.put(TAG_BSSID, this.sr.BSSID);
    			scanres.put(TAG_CAPABILITIES, this.sr.capabilities);
    			scanres.put(TAG_FREQUENCY, this.sr.frequency);
    			scanres.put(TAG_LEVEL, this.sr.level);
    			object.put(TAG_SCAN_RESULT, scanres);
    		}
    	} catch (JSONException e) {
    		Hotspot.hotspotLog(TAG, "NULL: " + sr.toString());
    		// Callers get null instead of a partial object when serialization fails.
    		object = null;
    	}
    	return object;
    }
}
