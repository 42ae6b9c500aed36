package com.ixvirio.hotspot;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class HotspotService extends Service {
	
	static Context mContext = null;
	private Hotspot mHotspot = null;
	private static Object mProfileUpdateSyncObj = new Object();
	private static boolean mProfileUpdateRunning = false;
	private WiFiManager mWm = null;
	private int EWFN_CPID;
	
	/**
	 * count is the number of profiles in this response, total the number available, id the update
	 * id to resume from.
	 */
	private static class ProfileUpdate {
		int count;
		int total;
		String id;
	}
	
	/**
	 * getProfileUpdate - Retrive list of profiles.
	 * 
	 * Get list of updated profiles since a given id.
	 * The id refers to an update in the database for which all
	 * updates after that one will be retrieved.
	 * 
	 * @param db Not used; updates are written through a separate database connection.
	 * @param last_id retrieve list of profiles since this last update.
	 * @param max Max number of profiles to read (may be 0 to just get the count).
	 * @param personal true for personal profiles.
	 * @param dsnet true for dsnet profiles.
	 * @return the update counts and id, or null on failure.
	 */
	private ProfileUpdate getProfileUpdate(HotspotDB db, String last_id, int max, boolean personal, boolean dsnet) {
		String url;
		String domain;
		HttpClient httpClient;
		HttpParams httpParameters;
		HttpGet request;
		ProfileUpdate ret;
		HotspotDB updateDb;
		boolean dbError;
		
		dbError = false;
		updateDb = null;
		try {
			domain = getResources().getString(R.string.server_domain);
			// start is the last applied update id; the server returns updates after it, up to max.
			url = "https://dapi."+domain+"/profile?version=2&start=" + last_id + "&max=" + max + "&ewfn="+EWFN_CPID;
			if (personal) url += "&personal=1";
			if (dsnet) url += "&dsnet=1";
			if (max != 0)
				Hotspot.hotspotLog("HotspotService", "Profile update "+url);
			else
				Hotspot.hotspotLog("HotspotService", "Profile update [getting count only] "+url);
			
			/* DefaultHttpClient */
			httpParameters = new BasicHttpParams();
			/* Set the timeout in milliseconds until a connection is established. */
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			/* Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data. */
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httpClient = new DefaultHttpClient(httpParameters);
			
			HttpGet httpGet = null;
			httpGet = new HttpGet(url);
			InputStream data = null;
			ProfileXMLHandler parser = new ProfileXMLHandler();
			
			request = httpGet;
			request.setHeader("X-DS-SIGNATURE", mHotspot.hotspotGetSig());
			request.setHeader("X-DS-UUID", mHotspot.hotspotUuid());
			request.setHeader("X-DS-VERSION", mHotspot.hotspotVersion());
			request.setHeader("User-Agent", mHotspot.hotspotGetUserAgent());
			/* Execute and get the response. */
			HttpResponse response = null;
			try {
				response = httpClient.execute(request);
				HttpEntity entity = response.getEntity();
				data = entity.getContent();
				
				/* Use the content stream from the GET request as our XML stream to parse. */
				SAXParser sp = null;
				org.xml.sax.XMLReader xr = null;
				SAXParserFactory spf = SAXParserFactory.newInstance();
				sp = spf.newSAXParser();
				xr = sp.getXMLReader();
				try {
					// External entities are turned off so parsing uses only the response body;
					// parsers without these features still parse.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException ignored) {
					/* Parser does not support these features */
				}
				/* Clear the handler's output arrays in preparation to load the XML data. */
				parser.clear();
				/* Apply the handler to the XML-Reader. */
				xr.setContentHandler(parser);
				/* Create a new input source with the stream. */
				InputSource isrc = new InputSource(data);
				/* Parse the XML (snagged from HttpResponse), input source, and
				 * return the results.
				 */
				xr.parse(isrc);
				ret = new ProfileUpdate();
				ret.count = parser.getmProfileCount();
				ret.total = parser.getmProfileTotal();
				ret.id = parser.getmProfileUpdateId();
				// max 0 is a count-only request, so nothing is written to the database.
				if (max > 0 && ret.count > 0) {
					/* Write profile updates to the database */
					updateDb = new HotspotDB(mContext, false);
					updateDb.dbOpen();
					int maxpert;
					ArrayList<ProfileXMLHandler.HotspotProfile> profiles = parser.getData();
					if (profiles != null) {
						maxpert = 0;
						for (ProfileXMLHandler.HotspotProfile prof : profiles) {
							// Profiles are written in transactions of up to 10; maxpert counts
							// down and opens a new transaction at 0. For example, 25 profiles give
							// transactions of 10, 10 and 5; the last partial one is closed after
							// the loop.
							if (maxpert == 0) {
								maxpert = 10;
								updateDb.transStart();
							}
							/* op: 1 = add, 2 = delete, 3 = delete all */
							if (prof.op == 1) {
								if (!updateDb.addProfile(prof.ssid, prof.priority, prof.wildcard,
										prof.psk, prof.wepkey, prof.cpid)){
									dbError = true;
									break;
								}
							} else if (prof.op == 2) {
								/* Could get deletion of EWFN profiles, if so get its CPID
								 * from the resource, and and identify it as deleted.
								 */
								if (prof.cpid != 0 && prof.cpid == mContext.getResources().getInteger(R.integer.ewfn_cpid) && prof.ssid == null) {
									Hotspot.hotspotLog("HotspotService", "delete cpid "+prof.cpid);
									/* Trim the preferred network list as ewfn may be there. */
									trimPreferredList(-1, true);
									if (!updateDb.deleteProfile(null, prof.cpid)){
										dbError = true;
										break;
									}
								} else if (prof.ssid != null) {
									if (!updateDb.deleteProfile(prof.ssid, prof.cpid)) {
										dbError = true;
										break;
									}
									/* Remove it from the preferred list too */
									removeFromPreferredList(prof.ssid, (prof.psk != null || prof.wepkey != null));
								}
							} else if (prof.op == 3) {
								/* Delete all was received, trim the preferred list */
								trimPreferredList(-1, true);
							}
							maxpert--;
							if (maxpert == 0) {
								// A batch is committed only if no write failed; otherwise transEnd
								// without transSuccessful leaves that batch uncommitted.
								if (!dbError && !updateDb.errors())
									updateDb.transSuccessful();
								updateDb.transEnd();
							}
						}
						// Closes the final partial batch, or the batch left open by a break on a
						// failed write.
						if (updateDb.inTransaction()) {
							if (!dbError && !updateDb.errors())
								updateDb.transSuccessful();
							updateDb.transEnd();
						}	
					}
				}
			} catch (Exception ex) {
				Hotspot.hotspotLog("HotspotService", "Exception in getProfileUpdate "+ex);
				// Any network, parse or database exception yields null, which every caller treats
				// as a reason to stop.
				ret = null;
			}
		} finally {	
			// updateDb is only opened when max > 0, so count-only calls have nothing to close.
			if (max > 0 && updateDb != null) {
				if (updateDb.inTransaction()) {
					if (!dbError && !updateDb.errors())
						updateDb.transSuccessful();
					updateDb.transEnd();
				}
				updateDb.dbClose();
			}
		}
		return(ret);
	}
	
	private ProfileUpdate getProfileCount(HotspotDB db, String last_id, boolean personal, boolean dsnet) {
		return(getProfileUpdate(db, last_id, 0, personal, dsnet));
	}
	
	/**
	 * startInitialDbSetup - acquires the profile update lock.
	 * 
	 * @return true if the lock was acquired.
	 */
	private boolean startInitialDbSetup() {
		return(acquireProfileUpdateLock());
	}
	
	/**
	 * release the profile update lock acquired with startInitialDbSetup
	 */
	private void endInitialDbSetup() {
		releaseProfileUpdateLock();
	}
	
	/**
	 * Non-blocking test-and-set on a static flag, so only one profile update runs at a time across
	 * all instances of this service.
	 */
	private boolean acquireProfileUpdateLock() {
		boolean result = true;
		synchronized (mProfileUpdateSyncObj) {
			if (mProfileUpdateRunning) {
				result = false;
			} else {
				mProfileUpdateRunning = true;
			}
		}
		return(result);
	}
	private void releaseProfileUpdateLock() {
		synchronized (mProfileUpdateSyncObj) {
			mProfileUpdateRunning = false;
		}
	}
	
	private boolean isProfileUpdateRunning() {
		boolean result;
		synchronized (mProfileUpdateSyncObj) {
			result = mProfileUpdateRunning;
		}
		return(result);
	}
	
	private void doProfileUpdate() {
		
		HotspotDB db;
		ProfileUpdate update, personal, dsnet;
		String last_id;
		int nprofiles;
		int npersonal;
		int i;
		int j;
		
		// Passive mode never fetches profiles.
		if (passiveMode())
			return;
		
		/* Open the database */
		if ((db = openHotspotDB()) != null) {
			try {
				if (db.externalDbEnabled()) {
					// An internal database, with external DB support on, gets only a database
					// update check, not a profile update.
					if (!db.usingExternal()) {
						Hotspot.hotspotLog("HotspotService", "Skip profile update for internal DB");
						doDbUpdateCheck();
						return;
					}
					if (!HotspotDB.isExternalSpaceAvailable(mContext, 0)) {
						Hotspot.hotspotLog("HotspotService", "Skip external profile update for lack of space");
						return;
					}
				} else {
					if (!HotspotDB.isInternalSpaceAvailable(mContext, 0)) {
						Hotspot.hotspotLog("HotspotService", "Skip internal profile update for lack of space");
						return;
					}
				}
					
				if (!acquireProfileUpdateLock()) {
					Hotspot.hotspotLog("HotspotService", "Failed to acquire profile update lock");
					return;
				}
				Hotspot.hotspotLog("HotspotService", "Acquired profile update lock");
				last_id = db.getLastUpdateId();
				// For an initial database, both personal and dsnet counts are taken from the same
				// last_id, then each set is fetched in full. Only the id from the final dsnet
				// fetch is kept as the resume point.
				if (db.getIsInitialDb()) {
					if ((update = getProfileCount(db, last_id, true, false)) == null)
						return;
					// When there is nothing to fetch, the stored id is still advanced to the
					// server's current id.
					if (update.total == 0 && update.id != null)
						db.setLastUpdateId(update.id);
					personal = update;
					if ((update = getProfileCount(db, last_id, false, true)) == null)
						return;
					if (update.total == 0 && update.id != null)
						db.setLastUpdateId(update.id);
					dsnet = update;
					if ((update = getProfileUpdate(db, last_id, personal.total, true, false)) == null)
						return;
					if (personal.total == 0 && update.total == 0 && update.id != null)
						db.setLastUpdateId(update.id);
					try {
						if ((update = getProfileUpdate(db, last_id, dsnet.total, false, true)) == null)
							return;
						if (dsnet.total == 0 && update.total == 0 && update.id != null)
							db.setLastUpdateId(update.id);
						if (update.id != null) {
							db.setLastUpdateId(update.id);
						} else {
							Hotspot.hotspotLog("HotspotService", "Initial profile update failed");
							return;
						}
					} catch (Exception ex) {
						Hotspot.hotspotLog("HotspotService", "Initial doProfileUpdate: exception: "+ex);
						return;
					}
					Hotspot.hotspotLog("HotspotService", "Successful initial database update ("+update.id+") personalProfiles="+personal.total+ " dsnetProfiles="+dsnet.total);
					return;
				}
				if ((update = getProfileCount(db, last_id, false, false)) == null)
					return;
				if (update.total == 0 && update.id != null)
					db.setLastUpdateId(update.id);
				nprofiles = update.total;
				// Nothing newer than last_id exists, so the update ends here.
				if (nprofiles <= 0)
					return;
				/* Fetch update for personal networks first */
				if ((update = getProfileCount(db, last_id, true, false)) == null)
					return;
				if (update.total == 0 && update.id != null)
					db.setLastUpdateId(update.id);
				npersonal = update.total;
				Hotspot.hotspotLog("HotspotService", "Profile update ["+last_id+"] has "+nprofiles+" total networks and "+npersonal+" personal networks");
				try {
					// Personal networks are fetched in one request from the original last_id,
					// before the general batches.
					if (npersonal > 0) {
						update = getProfileUpdate(db, last_id, npersonal, true, false);
						Hotspot.hotspotLog("HotspotService", "Personal networks update id = "+update.id);
					}
				} catch (Exception ex) {
					Hotspot.hotspotLog("HotspotService", "doProfileUpdate: exception " + ex);
					return;
				}
				
				// Non-personal profiles are fetched 1000 at a time. For example, nprofiles = 2500
				// gives requests of 1000, 1000 and 500. last_id moves forward after each batch, so
				// the next request starts where the previous one ended.
				for (i = 0; i < nprofiles; i += 1000) {
					final int num = 1000;
					if (num > nprofiles-i) {
						j = nprofiles-i;
					} else
						j = num;
					try {
						update = getProfileUpdate(db, last_id, j, false, false);
						if (j == 0) {
							if (update.total == 0 && update.id != null)
								db.setLastUpdateId(update.id);
							if (update.id == null) {
								Hotspot.hotspotLog("HotspotService", "Profile update failed");
								return;
							}
						} else {
							if (update.id != null) {
								last_id = update.id;
								db.setLastUpdateId(update.id);
							} else {
								Hotspot.hotspotLog("HotspotService", "Profile update failed");
								return;
							}
						}
					} catch (Exception ex) {
						Hotspot.hotspotLog("HotspotService", "doProfileUpdate: exception " + ex);
						return;
					}
				}
				Hotspot.hotspotLog("HotspotService", "Successful database update ("+update.id+") nprofiles="+nprofiles);
			} catch (Throwable t) {
				/* Any failure ends the update; cleanup happens below */
			} finally {
				Hotspot.hotspotLog("HotspotService", "Releasing profile update lock");
				releaseProfileUpdateLock();
				db.dbClose();
			}
		}
	}
	
	/*
	 * Exception type for failure of isSecure test.
	 */
	private class SecurityUnknownException extends Exception {
		static final long serialVersionUID = 1L;	
	}
	
	/*
	 * Checks the given ssid and bssid in the scan cache to determine if the network is secure.
	 * 
	 *   return true if the network is found to have secure capabilities
	 *   throws SecurityUnknownException if there any problems trying to determine the status
	 */
	private boolean isSecure(String ssid, String bssid) throws SecurityUnknownException {
		String results_ssid, results_bssid;

		List<ScanResult> results = mWm.getScanResults();
		// With no scan results, security cannot be determined.
		if (results == null)
			throw new SecurityUnknownException();
		
		for (ScanResult res : results) {
			// Scan results are normalised to the caller's format: the SSID hex-encoded, the BSSID
			// without colons, e.g. "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
			results_ssid = HotspotUtil.hexString(res.SSID);
			results_bssid = res.BSSID.replaceAll(":", "");
			if (results_ssid.equals(ssid) && results_bssid.equals(bssid))
				return HotspotUtil.hasSecureCapabilities(res.capabilities);
		}
		// A network missing from the scan cache counts as unknown, not as open.
		throw new SecurityUnknownException();
	}
	
	
	private void blacklistCurrentConnection(boolean permanent) {
		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiInfo inf = wm.getConnectionInfo();
		
		// Does nothing unless Wi-Fi is currently connected.
		if (!HotspotUtil.isWifiConnected(HotspotService.mContext, inf))
			return;
		SSID ssid = new SSID(inf);
		String bssid = inf.getBSSID();
		// A permanent block disables the network; otherwise the SSID/BSSID pair is added to the
		// blacklist.
		if (permanent)
			doDisableNetwork(ssid.getString(), bssid);
		else
			addToBlacklist(ssid.getString(), bssid);
	}
	
	private boolean autoConnectEnabled() {
		SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
		boolean auto_connect_default = getResources().getBoolean(R.bool.auto_connect_default);
		// The resource default applies until the user has stored a preference.
		return sp.getBoolean("auto-connect", auto_connect_default);
	}

}
