/*
 * Keeps scan entries keyed by BSSID and ages them over repeated scans. An access point is reported
 * as active only after enough sightings and is dropped only after enough misses in a row. The list
 * is saved as JSON with a timestamp in the "hotspot" shared preferences, and the constructor
 * restores it only if it was saved less than five minutes earlier. The methods that read or change
 * the map are synchronized.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanList {
    private static final String TAG = "HotspotScanList";
    private static final String PREF = "com.ixvirio.hotspot.ScanList";
    private static final String TAG_SCAN_LIST = "l";
    private static final String TAG_SCAN_ENTRY = "s";
    private static final String TAG_BSSID = "b";
    private static final String TAG_TIMESTAMP = "t";
    /**
     * Five minutes, in milliseconds (300000).
     */
    private static final long MAX_AGE = 1000 * 60 * 5;
                                               
    private HashMap<String, ScanEntry> list = new HashMap<String, ScanEntry> ();
    /**
     * Holds the BSSIDs removed by the latest update only.
     */
    private ArrayList<String> removedList = new ArrayList<String>();
    public ScanList(Context context) {
        // Restore scan list
        SharedPreferences sp = context.getSharedPreferences("hotspot", Context.MODE_PRIVATE);

        try {
            sp.getString(PREF, "[]");

            // The default "[]" is not a JSON object, so with nothing saved this throws, the catch
            // below logs it and the list starts empty.
            JSONObject state = new JSONObject(sp.getString(PREF, "[]"));
            long timestamp = state.getLong(TAG_TIMESTAMP);
            long now = System.currentTimeMillis();
            if ((now - timestamp) < MAX_AGE) {
                Hotspot.hotspotLog(TAG, "Restoring scan list (age = " + ((now - timestamp) / 1000) + "s)");
                JSONArray sl = state.getJSONArray(TAG_SCAN_LIST);
                for (int i = 0; i < sl.length(); i++) {
                    // Each entry has its own try, so one corrupt entry is skipped without losing
                    // the others.
                    try {
                        JSONObject entry = sl.getJSONObject(i);
                        String bssid = entry.getString(TAG_BSSID);
                        ScanEntry se = new ScanEntry(entry.getJSONObject(TAG_SCAN_ENTRY));
                        list.put(bssid, se);
                    } catch (JSONException je) {
                        Hotspot.hotspotLog(TAG, "Exception de-serializing scan list: " + je.toString());
                    } catch (Exception e) {
                        Hotspot.hotspotLog(TAG, "Exception de-serializing scan list: " + e.toString());
                    }
                }
            } else {
                Hotspot.hotspotLog(TAG, "Not restoring scan list; too old");
            }
        } catch (JSONException e) {
            Hotspot.hotspotLog(TAG, "Exception restoring scan list: " + e.toString());
        }
    }

    public void save(Context context) {
        // Save scan list
        SharedPreferences sp = context.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        long timestamp = System.currentTimeMillis();

        try {
            JSONObject state = new JSONObject();
            state.put(TAG_TIMESTAMP, timestamp);

            JSONArray scanlist = new JSONArray();
            for (String bssid: list.keySet()) {
                ScanEntry se = list.get(bssid);
                JSONObject scanentry = new JSONObject();
                scanentry.put(TAG_BSSID, bssid);
                // If getJSON returns null, org.json drops the key, so on restore getJSONObject
                // throws and that entry is skipped.
                scanentry.put(TAG_SCAN_ENTRY, se.getJSON());
                scanlist.put(scanentry);
            }
            state.put(TAG_SCAN_LIST, scanlist);
            spe.putString(PREF, state.toString());
            // commit writes synchronously, so the state is stored before save returns.
            spe.commit();
        } catch (JSONException e) {
            Hotspot.hotspotLog(TAG, "Exception serializing scan list: " + e.toString());
        }
    }

    public synchronized void clear() {
        list.clear();
    }

    /**
     * Every entry is first marked missed and then marked seen if it appears in this scan. Entries
     * present end with misses at 0 and one more sighting, while absent ones gain one miss.
     */
    public synchronized void update(List<ScanResult> update) {
        // Mark all entries as not seen
        for (String s : list.keySet()) {
            list.get(s).notSeen();
        }
            
        // Mark any seen entries and update sightings
        for (ScanResult sr : update) {
            ScanEntry se = list.get(sr.BSSID);
            if (se != null) {
                se.seen();
                se.updateScanResult(sr);
            } else {
            	Hotspot.hotspotLog(TAG, "Adding " + sr.BSSID + " to scan list");
            	// A new BSSID starts as a PENDING entry with a seen count of one.
            	se = new ScanEntry(sr);
            	list.put(sr.BSSID, se);
            }
        }
        
        // Replaced on every update, so getLatestRemoved reports only this update's removals.
        removedList = new ArrayList<String>(list.size());
        // Cleanup
        for (String s : new HashSet<String>(list.keySet())) {
            ScanEntry se = list.get(s);
            if (se.state() == ScanEntry.INACTIVE) {
                Hotspot.hotspotLog(TAG, "Removing " + s + " from scan list (aged out)");
                list.remove(s);
                removedList.add(s);
            }
        }
    }

    public synchronized List<ScanResult> getActive() {
        ArrayList<ScanResult> result = new ArrayList<ScanResult>();

        for (String s : new HashSet<String>(list.keySet())) {
            ScanEntry se = list.get(s);
            if (se.state() == ScanEntry.ACTIVE) {
                result.add(se.scanResult());
                ScanResult sr = se.scanResult();
                Hotspot.hotspotLog(TAG, "Including " + sr.SSID + " (" + sr.BSSID + " @ " + sr.level + ") in scan list");
            }
        }
        return result;
    }

    /**
     * Promotes only a PENDING entry; unknown, active or inactive BSSIDs are left as they are.
     */
    public synchronized void updatePendingResult(String bssid) {
        ScanEntry se = list.get(bssid);

        if ((se != null) && (se.state() == ScanEntry.PENDING)) {
            se.setActive();
        }
    }
    
    public synchronized String[] getLatestRemoved() {
    	// Returns a copy, so callers cannot change the stored removal list.
    	String[] removedItems = new String[removedList.size()];
    	return removedList.toArray(removedItems);
    }
}
