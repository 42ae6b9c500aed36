/*
 * A SAX handler that turns a profile-update XML document into a list of HotspotProfile records,
 * one per add, delete or deleteall element. A profile element records the count, total and update
 * id attributes and empties the list. Each operation element first loads its attributes into the
 * current-profile fields and then copies them into a new record tagged with its op code. A failure
 * inside one element is logged and only that element is dropped, so parsing goes on with the next
 * one.
 */
package com.ixvirio.hotspot;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ProfileXMLHandler extends DefaultHandler {
	private static final String TAG = "HotspotProfileXMLHandler";
	
	/**
	 * One parsed operation: op holds one of the PROFILE_ constants, and a deleteall record carries
	 * only op, with every other field left at its Java default.
	 */
	public static class HotspotProfile {
		int op;
		String ssid;
		String bssid;
		String wepkey;
		String psk;
		int priority;
		int cpid;
		int wildcard;
		boolean secure;
		boolean hidden;
		boolean ssidBlacklisted;
		boolean bssidBlacklisted;
	}

	public static final int PROFILE_ADD = 1;
	public static final int PROFILE_DELETE = 2;
	public static final int PROFILE_DELETEALL = 3;

	private ArrayList <HotspotProfile> profiles = new ArrayList <HotspotProfile>();
	
	private StringBuilder text = null;
	
	/**
	 * Staging fields for the element being parsed; each operation resets them first so values from
	 * an earlier element cannot leak into the next record.
	 */
	private String profileSsid = null;
	private String profileWepKey = null;
	private String profilePsk = null;
	private int profilePriority = 0;
	private int profileCpid = 0;
	private int profileWildcard = 0;
    private int mProfileCount = 0;
    private int mProfileTotal = 0;
    private String mProfileUpdateId = null;
    private boolean mError = false;
    
    public int getmProfileCount() {
		return mProfileCount;
	}

	public int getmProfileTotal() {
		return mProfileTotal;
	}

	public String getmProfileUpdateId() {
		return mProfileUpdateId;
	}

	/**
	 * Replaces the list rather than emptying it, so a list already handed out by getData keeps its
	 * old contents.
	 */
	public void clear() { profiles = new ArrayList <HotspotProfile>(); }
	
	private void resetCurrentProfile() {
		profileSsid = null;
		profileWepKey = null;
		profilePsk = null;
		profilePriority = 0;
		profileCpid = 0;
		profileWildcard = 0;
	};

	/**
	 * Returns the live list, so later parsing or clear calls change what the caller sees only if
	 * they happen before clear swaps the list.
	 */
	public ArrayList <HotspotProfile> getData() { return profiles; };

	/**
	 * Copies the staged fields into a fresh record so the staging fields can be reset safely for
	 * the next element.
	 */
	private void doAdd() {
		HotspotProfile prof = new HotspotProfile();

		prof.ssid = profileSsid;
		prof.wepkey = profileWepKey;
		prof.psk = profilePsk;
		prof.priority = profilePriority;
		prof.cpid = profileCpid;
		prof.wildcard = profileWildcard;
		prof.op = PROFILE_ADD;
		
		profiles.add(prof);
	}

	private void doDelete() {
		HotspotProfile prof = new HotspotProfile();

		prof.ssid = profileSsid;
		prof.wepkey = profileWepKey;
		prof.psk = profilePsk;
		prof.priority = profilePriority;
		prof.cpid = profileCpid;
		prof.wildcard = profileWildcard;
		prof.op = PROFILE_DELETE;
		
		profiles.add(prof);		
	}

	private void doDeleteAll() {
		HotspotProfile prof = new HotspotProfile();
		
		prof.op = PROFILE_DELETEALL;
		
		profiles.add(prof);		
	}

	@Override
	public void startElement(String uri, String name, String qName,
			Attributes atts) {
		if (mError) return;
		// Matches on the local name, trimmed, so the qualified name and any prefix are ignored.
		name = name.trim();
		try {
			if (name.equals("profile")) {
				// If count or total is missing or not a number, parseInt throws before clear runs,
				// so the list from an earlier profile element is kept.
				mProfileCount = Integer.parseInt(atts.getValue("count"));
				mProfileTotal = Integer.parseInt(atts.getValue("total"));
				mProfileUpdateId = atts.getValue("id");
				// Runs after the attributes are read, so profiles gathered under an earlier
				// profile element are discarded.
				clear();
				Hotspot.hotspotLog(TAG, "Have profile element!!!, " +
					mProfileCount + " " + mProfileTotal + " " + mProfileUpdateId);
			} else if (name.equals("deleteall")) {
				resetCurrentProfile();
				Hotspot.hotspotLog(TAG, "deleteall");
				doDeleteAll();
			} else if (name.equals("add")) {
				resetCurrentProfile();
				
				// Priority and cpid are required here: a missing one makes parseInt throw, and no
				// add record is produced for that element.
				profilePriority = Integer.parseInt(atts.getValue("priority"));
				profileCpid = Integer.parseInt(atts.getValue("cpid"));
				profileSsid = atts.getValue("ssid");
				profileWepKey = atts.getValue("wep");
				profilePsk = atts.getValue("psk");

				/* A wildcard attribute or a '%' in the SSID marks a wildcard profile */
				String wild = atts.getValue("wildcard");
				// If there is no wildcard attribute and no ssid attribute, contains throws on the
				// null SSID and the element is skipped by the catch below.
				if (wild != null || profileSsid.contains("%")) {
					profileWildcard = 1;
				} else {
					profileWildcard = 0;
				}

				doAdd();
			} else if (name.equals("delete")) {
				resetCurrentProfile();
				String cpid = atts.getValue("cpid");
				// For a delete, cpid is optional and stays 0 when absent, while the SSID may be
				// null.
				if (cpid != null) {
					profileCpid = Integer.parseInt(cpid);
				}
				profileSsid = atts.getValue("ssid");
				doDelete();				
			}
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "startElement " + e);
		}

	}

	@Override
	public void endElement(String uri, String name, String qName) {
		try {
			name = name.trim();
			if(name.equals("profile")) {				
			}
		} catch(Exception e) {Hotspot.hotspotLog(TAG, "endElement " + e);}

	}

	@Override
	public void characters(char[] ch, int start, int length) {
		try {

			if (text != null)
				text.append(ch, start, length);

		} catch(Exception e) {Hotspot.hotspotLog(TAG, "Exception in characters() " + e);}

}

}
