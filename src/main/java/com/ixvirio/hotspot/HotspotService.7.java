package com.ixvirio.hotspot;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
  private static final String TAG = "HotspotService";
  static Context mContext = null;

  private Hotspot mHotspot = null;
  private ArrayList<ProfileXMLHandler.HotspotProfile> mFoundHotspots = new ArrayList<ProfileXMLHandler.HotspotProfile>();
  private WiFiManager mWm = null;
  private ScanList mScanList = null;
  private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

  private HotspotBlacklist mBlacklist = null;
  private HotspotOftSeenStore mOftSeenStore = null;

  private List<Hotspot.WiFiNetwork> mNetworkList = null;

  private boolean mDoAutoConnect = false;
  private boolean mAutoConnectRunning = false;
  private boolean mNewAutoConnectScanListRequested = false;

  private Timer mAliveCheckTimer;
  private Thread mAliveCheckThread;
  private HotspotAnalytics mAnalytics;

	private void processForOftSeenNotifications(List<ScanResult> results) {
		if (!getGlobalTCAccepted()) {
			Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: GlobalTC not yet accepted, quit");
			return;
		}

		if (passiveMode()) {
			Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: Passive Mode, quit");
			return;
		}


		/*
		 * if a notification is pending, and we are not connected and the SSID
		 * in question is no longer visible then reset the lastIntendSent time
		 * so we do not miss a future intent broadcast
		 */
		if (mOftSeenStore.isNotificationPending()) {
			// The pending BSSID may be null. The not-visible check then sends no cancel.
			String bssid = mOftSeenStore.getPendingNotificationBSSID();
			    Hotspot.hotspotLog(TAG, "isNotificationPending: bssid= "
			        + bssid);
			String[] removedBssids = null;

			if (!HotspotUtil.isWifiConnected(mContext, null)) {
    		    Hotspot.hotspotLog(TAG, "isNotificationPending: Wifi not connected");

		    if (bssid != null) {

			  removedBssids = mScanList.getLatestRemoved();
			  for (int i = 0; i < removedBssids.length; i++) {
				if (bssid.equals(removedBssids[i])) {
					// Send Cancel for the one that's no longer visible
					String ssid = mOftSeenStore.getPendingNotificationSSID();
					Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: no longer visible, ssid: " + ssid + " bssid: " + bssid);
					cancelPendingNotification(ssid, bssid);
				}
			  }
			}
		    } else {
			// We have an outstanding notification while we are already
			// connected (probably a manual user intervention).
			// For now, delete the notification

			String ssid =mOftSeenStore.getPendingNotificationSSID();
			Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: notification up while connected in the mean-time. Removing notification for ssid=" + ssid + " bssid=" + bssid);
			cancelPendingNotification(ssid, bssid);
		    }
		}

		/*
		 * if both min-unique-days and days-limit are 0 we disable the HND
		 * Server otherwise the server is enabled.
		 */

		int minUniqueDays = mHotspot.hotspotGetOftSeenMinUniqueDays();
		int daysSeenLimit = mHotspot.hotspotGetOftSeenDaysLimit();
		int maxNoticeFreq = mHotspot.hotspotGetOftSeenMaxNoticeFrequency();
		int maxNoticeTimes = mHotspot.hotspotGetOftSeenMaxNoticeTimes();
		int ignoreMaxUnseen = mHotspot.hotspotGetOftSeenMaxIngnoreUnseen();
		int oftSeenMaxNoConnect = mHotspot.hotspotGetOftSeenMaxNoConnect();

		Hotspot.hotspotLog(TAG, "X-HND processForOftSeenNotifications minUniqueDays: " + minUniqueDays +
		" days-limit  : " + daysSeenLimit +
		" max-notice-frequency: " + maxNoticeFreq +
		" max-notice-number : " + maxNoticeTimes +
		" ignore-not-seen-days: " + ignoreMaxUnseen +
		" no-connect-days : " + oftSeenMaxNoConnect);

		if (minUniqueDays == 0 && daysSeenLimit == 0) {
			/*
			 * disable the HND server
			 */
			if (isHNDServerEnabled(mContext)) {
			    Hotspot.hotspotLog(TAG, "disabling HNDServer");
			    setHNDServerEnabled(mContext, false);
			}
		} else {
			/*
			 * enable the HND server
			 */
			if (!isHNDServerEnabled(mContext)) {
				Hotspot.hotspotLog(TAG, "enabling HNDServer");
				setHNDServerEnabled(mContext, true);
			}

		}

		// This check comes after the server flag is synced from the parameters, because the client
		// can still be disabled on its own.
		if (!isHNDServerEnabled(mContext) || !isHNDClientEnabled(mContext)) {
			Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: dynamically disabled, quit");
			return;
		}

		if (!HotspotUtil.isScreenOn(mContext)) {
			if (isScreenOn()) {
			    Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: screen off initially detected, quit");
			    // Setting MAX_VALUE while the screen is off makes the next screen-on pass, at 144,
			    // start the settling count from 0.
			    setJustWokeUp(Integer.MAX_VALUE);
			    setScreenOn(false);
			} else {
			    Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: already in screen off mode, quit");
			}
			return;
		}

		if (!isScreenOn()) {
			Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: screen or wifi back on" );
			setJustWokeUp(0);
			setScreenOn(true);
        }

		/*
		 * When we come back from screen/wifi off, wait a certain # or scans
		 * to stabilize.
		 */

		int jwu = justWokeUp();

		// After screen or wifi comes back on, the counter starts at 0. Each pass counts one scan
		// and returns until the missed limit is reached. With a limit of 3, the first three passes
		// return early and the third sets MAX_VALUE. Integer.MAX_VALUE marks the settled state.
		if (jwu < mHotspot.hotspotGetScanListAgingMissedLimit()) {
			Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: just woke up still smaller than MissedLimit");
			jwu++;
			if (jwu >= mHotspot.hotspotGetScanListAgingMissedLimit()) {
				setJustWokeUp(Integer.MAX_VALUE);
			} else {
				setJustWokeUp(jwu);
			}
			return;
		}

		setScreenOn(true);
		setJustWokeUp(Integer.MAX_VALUE);

		if (results.size() == 0) {
		    Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: no results to process, quit");
		    return;
		}

		// One timestamp is used for every age comparison in this pass, so all hotspots are judged
		// against the same instant.
		long timeNow = HotspotUtil.timeNow();
		mOftSeenStore.setCurrentTime(timeNow);

		ScanResult toSubmit = null;

		boolean cvnInRange = false;
		boolean foundEnterprise = false;

		// Networks in the profile DB are never candidates, but one in range that is not
		// permanently blacklisted sets cvnInRange, which holds back every notice below. Enterprise
		// networks are skipped too.
		for (ScanResult sr : results) {
			String hexSSID = HotspotUtil.hexString(sr.SSID);
        	boolean secure = HotspotUtil.hasSecureCapabilities(sr.capabilities);

    		/* exclude any learning scans which the HND DB has already */

        	if (isInProfileDb(hexSSID, secure)) {
			Hotspot.hotspotLog( TAG, "processForOftSeenNotifications: CVN network detected, ssid: " + sr.SSID);
        		if (!mBlacklist.isPermanentBlacklisted(hexSSID)) {
        			Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: detected CVN network is not permanently blacklisted");
        			cvnInRange = true;
        		}

        		continue;
        	}

	    	/*
	    	 * select the best secured network which is not within the HND DB per
	    	 * iteration
	    	 */

	    	if (secure) {

	    		/*
	    		 * If this is an enterprise secure network, just skip. We don't
	    		 * want to send an HND Intent for this.
	    		 */

	    		if (HotspotUtil.hasEnterpriseSecureCapabilities(sr.capabilities)) {

	    			foundEnterprise = true;
	    			continue;
	    		}

	    		if (toSubmit == null) {
	    			// We found a secure network that's not in the profile DB,
	    			// remember it.
	    			toSubmit = sr;
	    			continue;
	    		}

	    		// If this one is stronger than our current best, remember it.
	    		if ((sr.level > toSubmit.level)) {
	    			toSubmit = sr;
	    		}

	    	} // secure

		} // All found results... for loop

		if (foundEnterprise) {
			mAnalytics.sendEvent("hnd enterprise");
		}

		/*
		 * Check whether we can toggle to minutes mode
		 */
		boolean minutesMode = false;

		// getExternalFilesDir returns null when external storage is unavailable. Minutes mode is
		// then off.
		File folder = mContext.getExternalFilesDir(null);

		if (folder != null && new File(folder, "minutes").exists()) {
		    minutesMode = true;
		    Hotspot.hotspotLog(TAG, "We are in minutes mode");

		}

		/*
		 * Only submit to the oft seen store if we're not already connected to
		 * a network.
		 */

		HotspotOftSeenStore.OftSeenHotspot oftSeenLearningHotspots[] = null;

		// A hotspot is submitted to the store only while disconnected. Learning qualification is
		// asked only after a submit.
		if (!HotspotUtil.isWifiConnected(mContext, null)) {
			Hotspot.hotspotLog(TAG, "toSubmit: Wifi not connected");

			if (toSubmit != null) {
				mOftSeenStore.submit(toSubmit);

				// In minutes mode the unique-day minimum is passed as 0, while the days limit
				// stays as configured.
				if (minutesMode) {
				    minUniqueDays = 0;
				}
				oftSeenLearningHotspots = mOftSeenStore.getQualifyingLearning(minUniqueDays, daysSeenLimit);
			}
		} else {
		    Hotspot.hotspotLog(TAG, "Wifi connected, not submitting");

		}

		HotspotOftSeenStore.OftSeenHotspot oftSeenOtherHotspots[] = mOftSeenStore.getNonLearning();

		/*
		 * if there are no non-learning qualifying hotspots already, send the
		 * most qualifying one.
		 */

		HotspotOftSeenStore.OftSeenHotspot intentSendingTarget = null;

		// Learning candidates are looked at only when getNonLearning returned null. Any hotspot
		// already past learning holds back new learning notices.
		if (oftSeenLearningHotspots != null && oftSeenOtherHotspots == null) {

			for (int i = 0; i < oftSeenLearningHotspots.length; i++) {

				if (isNetworkConfigured(HotspotUtil.hexString(oftSeenLearningHotspots[i].ssid))) {
				    Hotspot.hotspotLog(TAG, "X-HND-Learning processForOftSeenNotifications: removing already configured net: " + oftSeenLearningHotspots[i].ssid);
				    mOftSeenStore.remove(oftSeenLearningHotspots[i]);
				    continue;
				}

				else {
					if (toSubmit != null) {
						if ((oftSeenLearningHotspots[i].ssid.equals(toSubmit.SSID))
						&& (oftSeenLearningHotspots[i].bssid.equals(toSubmit.BSSID))) {
							if (!mOftSeenStore.isNotificationPending() && !cvnInRange) {
				    			Hotspot.hotspotLog(TAG, "X-HND-Learning Adding " + toSubmit.SSID + "/"
				    				+ toSubmit.BSSID + " for HND-Notification");
				    			intentSendingTarget = oftSeenLearningHotspots[i];
				    			// The hotspot moves to reporting (1) here, before the broadcast is
				    			// sent. Later passes handle it in case 1.
				    			oftSeenLearningHotspots[i].setState(1); /* reporting */
							}
							// Stop at the first learning entry that matches the strongest
							// candidate, whether or not a notice could be sent.
							break;
				    	}
				    }
			}
		}
   		}

		/*
		 * Update the state of each non-learning hotspot.
		 */

		if (oftSeenOtherHotspots != null && oftSeenOtherHotspots.length > 0) {
			int parameterMultiplier;

			if (minutesMode) {
			    parameterMultiplier = 60 * 1000; /* parms * minutes */
			}
			else {
			    // One day in milliseconds. A max-notice-frequency of 3 gives 3 * 86400000 =
			    // 259,200,000 ms between notices. In minutes mode the same 3 means 180,000 ms.
			    parameterMultiplier = 86400000; /* parms * days */
			}

			for (int i = 0; i < oftSeenOtherHotspots.length; i++) {
				switch (oftSeenOtherHotspots[i].state) {

				/*
				 * IGNORING_STATE, the max notice number was exceeded for this
				 * hotspot; it goes back to learning once it hasn't been seen
				 * for at least "ignore-not-seen-days"
				 */

				case 3:
					Hotspot.hotspotLog(TAG, "X-HND-Ignoring "
							+ oftSeenOtherHotspots[i].ssid + "/"
							+ oftSeenOtherHotspots[i].bssid + " not seen since "
							+ (timeNow - oftSeenOtherHotspots[i].lastSeen)
							/ 86400000 + " days");

					if (isNetworkConfigured(HotspotUtil.hexString(oftSeenOtherHotspots[i].ssid))) {
				    	Hotspot.hotspotLog(TAG, "X-HND-Ignoring processForOftSeenNotifications: already configured net: " + oftSeenOtherHotspots[i].ssid);
				    	oftSeenOtherHotspots[i].setState(2); /* monitoring */
					} else {
						// The cast to long matters: the parameters are ints, and 30 days times
						// 86400000 is 2,592,000,000, past Integer.MAX_VALUE, so an int product
						// would overflow and turn negative.
						if (timeNow - oftSeenOtherHotspots[i].lastSeen >= (long) ignoreMaxUnseen
								* parameterMultiplier) {
							Hotspot.hotspotLog(TAG, "X-HND-Ignoring processForOftSeenNotifications: ignore-not-seen-days met for: "
								+ oftSeenOtherHotspots[i].ssid + " moving to Learning state");
							oftSeenOtherHotspots[i].setState(0); /* learning */
						}
					}
					break;

				/*
				 * MONITORING_STATE, this hotspot is configured; it goes back
				 * to learning once we haven't connected to it for at least
				 * "no-connect-days"
				 */

				case 2:
					Hotspot.hotspotLog(TAG, "X-HND-Monitoring "
							+ oftSeenOtherHotspots[i].ssid + "/"
							+ oftSeenOtherHotspots[i].bssid + " not connected since "
							+ (timeNow - oftSeenOtherHotspots[i].lastConnected)
							/ 86400000 + " days");
					if (timeNow - oftSeenOtherHotspots[i].lastConnected >= (long) oftSeenMaxNoConnect
							* parameterMultiplier) {
						/*
						 * If we are currently connected to this hotspot, don't
						 * move it back to LEARNING_STATE
						 */
						if (HotspotUtil.isWifiConnected(mContext, null)) {
							WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

							if (wm != null) {
								WifiInfo wi = wm.getConnectionInfo();
								if (wi != null) {
									SSID ssid = new SSID(wi);
									String hsSsid = HotspotUtil.hexString(oftSeenOtherHotspots[i].ssid);

									if (hsSsid.equals(ssid.getString())) {
										// This break leaves only the switch, not the for loop. A
										// hotspot we are connected to right now stays in
										// monitoring even when no-connect-days is met.
										if (oftSeenOtherHotspots[i].bssid.equals(wi.getBSSID()))
											break;
                                    }
								}
							}
						}

						Hotspot.hotspotLog(TAG, "X-HND-Monitoring processForOftSeenNotifications: no-connect-days met for "+ oftSeenOtherHotspots[i].ssid + " moving back to LEARNING_STATE");
						oftSeenOtherHotspots[i].setState(0); /* learning */

					}
					break;

				/*
				 * REPORTING_STATE, this hotspot is qualifying for entry into
				 * the HND DB and reporting intervals/amounts have not yet been
				 * met.
				 */

				case 1:

					if (isNetworkConfigured(HotspotUtil.hexString(oftSeenOtherHotspots[i].ssid))) {
				    	Hotspot.hotspotLog(TAG, "REPORTING STATE: processForOftSeenNotifications: already configured net: " + oftSeenOtherHotspots[i].ssid);
				    	oftSeenOtherHotspots[i].resetReportingCounters();
				    	oftSeenOtherHotspots[i].setState(2); /* monitoring */
				    	break;
					}
					// A notice needs both conditions: enough time since the last one, and fewer
					// than max-notice-number already sent. If the time has not passed and the
					// count is still under the limit, the state does not change.
					if ((timeNow - oftSeenOtherHotspots[i].lastSentIntent >= (long) maxNoticeFreq
							* parameterMultiplier)
							&& (oftSeenOtherHotspots[i].numSentIntent < maxNoticeTimes)) {
						if (toSubmit != null) {
							/*
							 * check if this is the one that qualifies for an
							 * intent to be sent if yes, send the intent
							 */
							if (oftSeenOtherHotspots[i].ssid.equals(toSubmit.SSID)
								&& (oftSeenOtherHotspots[i].bssid.equals(toSubmit.BSSID))) {
		    					Hotspot.hotspotLog(TAG, "X-HND-Reporting processForOftSeenNotifications: max-notice-frequency and max-notice-number criterion met for " + oftSeenOtherHotspots[i].ssid);

								// No notice while another is pending, while wifi is connected, or
								// while a usable profile-DB network is in range.
								if (!mOftSeenStore.isNotificationPending()
									&& !HotspotUtil.isWifiConnected(mContext, null) && !cvnInRange) {
									Hotspot.hotspotLog(TAG, "X-HND-Reporting Sending HND-Notification for "
									+ oftSeenOtherHotspots[i].ssid + "/"
									+ oftSeenOtherHotspots[i].bssid + " for "
									+ (oftSeenOtherHotspots[i].numSentIntent + 1)
									+ "th time");
			    				intentSendingTarget = oftSeenOtherHotspots[i];
			    			}
			    			// This break also leaves only the switch. The loop goes on to the next
			    			// hotspot, but only this matching one can become the target.
			    			break;
			    		}
			    	}
			    }
				    else if (oftSeenOtherHotspots[i].numSentIntent >= maxNoticeTimes) {
		    			Hotspot.hotspotLog(TAG, "X-HND-Reporting processForOftSeenNotifications: max-notice-number exceeded for "
		    				+ oftSeenOtherHotspots[i].ssid + " moving to IGNORING STATE");
		    			oftSeenOtherHotspots[i].resetReportingCounters();
		    			oftSeenOtherHotspots[i].setState(3); /* ignoring */
		    		}
			    break;
			    default:
			    	break;
			    }
		    }
		 }

		// At most one broadcast per pass. sendOftSeenIntent marks it pending, which blocks further
		// notices until it is cancelled.
		if (intentSendingTarget != null) {
			sendOftSeenIntent(intentSendingTarget, timeNow);
		}
	}

	private void cancelPendingNotification(String ssid, String bssid) {
		// Clearing pending lets a later pass notify again. Recording the time restarts the
		// max-notice-frequency window for this SSID/BSSID.
		mOftSeenStore.setNotificationPending(null, null, false);
		mOftSeenStore.setLastSentIntent(ssid, bssid, HotspotUtil.timeNow());
		Intent i = new Intent("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT");
		// Receivers tell a cancel from a new notice by the "cancelled" extra. A cancel carries no
		// ssid or bssid extras.
		i.putExtra("cancelled", true);
		sendBroadcast(i);
	}

	private void sendOftSeenIntent(HotspotOftSeenStore.OftSeenHotspot target, long timeNow) {
		mOftSeenStore.setNotificationPending(target.ssid, target.bssid, true);

		Intent i = new Intent("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT");
		i.putExtra("ssid", target.ssid);
		i.putExtra("bssid", target.bssid);
		Hotspot.hotspotLog(TAG, "Sending Oft Seen broadcast for ssid=" + target.ssid + " bssid=" + target.bssid);
		sendBroadcast(i);

		return;
	}


    /*
     * Process the latest scan results.
     */
	private void doProcessScanResults() {
		if (mWm == null) {
			if (!selectWiFiManager())
				return;
		}

		mFoundHotspots.clear();
		List<ScanResult> scanResults = getFilteredScanResults();

		if (scanResults != null) {
			HotspotDB db = openHotspotDB();
			if (db == null) {
				return;
			}

        		try {
        			processForOftSeenNotifications(scanResults);

        			/*
        			 * create and update a new auto connectlist every time we get a
        			 * new scanresult or when user do auto connect.
        			 */
        			if (mNewAutoConnectScanListRequested
        					|| (mDoAutoConnect && !mAutoConnectRunning)) {
        				/*
        				 * create a new autoconnect list
        				 */
        				createAutoConnectList(db, scanResults);
        				// The request is cleared only after the list is built. If
        				// createAutoConnectList throws, the request stays set for the next scan.
        				mNewAutoConnectScanListRequested = false;
        			} else if (mNetworkList == null) {
        				/*
        				 * the first time HNDService starts-up we need to create a
        				 * networklist REGARDLESS
        				 */
        				createAutoConnectList(db, scanResults);
        			}

        			/* skip the rest while auto connect is in progress */
        			if (!mDoAutoConnect && !mAutoConnectRunning) {

			db = parseScanList(db, scanResults); /* parse scan list */

			ArrayList<ProfileXMLHandler.HotspotProfile> prof = db.getHiddenProfiles(); /* hidden profiles */
			configureHiddenSsids(prof);

			if (!passiveMode()) {

			resetInvisibleFailedLoginEntries(scanResults);

			if (getResources().getBoolean(R.bool.prioritize_secure_wifi_networks)
			        && isSecureConfigInRange()) {
				trimPreferredList(-1, false);
			} else {
                parseFoundHotspots();
            }
			}
        			}


			} catch (Exception ex) {
				Hotspot.hotspotLog(TAG, "Exception in doProcessScanResults: " + ex.toString());

			} finally {
				// The database is closed on every path once opened. Exceptions from processing are
				// logged and not rethrown.
				db.dbClose();
			}
		}

		// This runs whether or not scan results were available.
		if (isCurrentConnectionBlacklisted() && !HotspotUtil.isScreenOn(mContext)) {
			Hotspot.hotspotLog("HotspotService", "Have a blacklisted connection"
					+ " while the screen is off - do an alive check");
			hotspotTestNetwork();
           mOutstandingThreads.incrementAndGet();
		}
	}


	/**
	 * Queue hidden SSID profiles that have no matching configured network.
	 */

	private void configureHiddenSsids(ArrayList<ProfileXMLHandler.HotspotProfile> prof) {
		if (prof == null || prof.size() < 1) {
			return;
		}
		for (ProfileXMLHandler.HotspotProfile p : prof) {
			// A profile counts as secure when it has a PSK or a WEP key, and it is queued only
			// when no configured network matches with that security.
			WifiConfiguration config = getConfiguredNetwork(p.ssid, p.psk != null || p.wepkey != null);
			if (config == null) {
				mFoundHotspots.add(p);
			}
		}
	}


	/**
	 * Start an alive check of the current network, unless one is already
	 * running.
     */

	private void hotspotTestNetwork() {
		// Only one alive check at a time. Callers while one runs get no new thread and no new
		// timer.
		if (mAliveCheckThread != null) {
			/* If there is an outstanding thread don't start another one */
			return;
		}

		handlePeriodicWrcReport();
		mAliveCheckThread = mHotspot.hotspotTestNetwork(mContext);

		// 30000 ms is 30 seconds. The task interrupts the check, cancels its own timer and clears
		// mAliveCheckThread, so a later call can start a new check.
		mAliveCheckTimer = new Timer(); /* interrupt the alive check after 30 seconds */
		mAliveCheckTimer.schedule(new TimerTask() {
			public void run() {
				try {
					if (mAliveCheckThread != null) {
						Hotspot.hotspotLog(TAG, "Interrupting alive check thread");
						mAliveCheckThread.interrupt();
					}
				} catch (Exception e) {

				} finally {
					if (mAliveCheckTimer != null) {
						mAliveCheckTimer.cancel();
					}

					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
					mAliveCheckThread = null;
				}
			}
		}, 30000);
		// The timer task decrements this once, at 597, when it fires.
		mOutstandingThreads.incrementAndGet();
	}


	/**
	 * Check whether an enabled configured network exists for cmpSsid with the
	 * given security.
	 */

	@SuppressWarnings("unused")
	private boolean isNetworkAlreadyEnabled(String cmpSsid, boolean secure) {
		List<WifiConfiguration> configuredNetworks = mWm.getConfiguredNetworks();

		if (configuredNetworks != null) {
			for (WifiConfiguration cfg : configuredNetworks) {

				// Disabled configurations do not count as enabled, and a match also needs the same
				// security as requested.
				if ((cfg != null) && (cfg.SSID != null)
						&& (cfg.status != WifiConfiguration.Status.DISABLED)) {
					if (cmpSsid.equals(HotspotUtil.hexSSID(cfg.SSID))) {
						boolean isSecureConfig = isSecureConfiguration(cfg);
						if (isSecureConfig == secure) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}


    /**
     * Check whether the ssid (not bssid) is configured.
     */

	private boolean isNetworkConfigured(String cmpSsid) {
		List<WifiConfiguration> mConfiguredNets;
		String hexSSID;

		if (!selectWiFiManager())
			return false;

		/*
		 * loop through configured networks to see if we've already created a
		 * configuration for this one
		 */
		mConfiguredNets = mWm.getConfiguredNetworks();

		if (mConfiguredNets != null) {
			for (WifiConfiguration cfg : mConfiguredNets) {
				if (cfg != null && cfg.SSID != null) {
					hexSSID = HotspotUtil.hexSSID(cfg.SSID);
                    if (HotspotUtil.unhexString(cmpSsid).equals(hexSSID))
						return true;
				}
			}
		}

		return false;
	}

    /**
     * Enable all currently disabled networks.
     */
	private void enableAllNetworkEntries() {
		List<WifiConfiguration> mConfiguredNets;


		mConfiguredNets = mWm.getConfiguredNetworks();

		if (mConfiguredNets != null) {
			for (WifiConfiguration cfg : mConfiguredNets) {
				// Status 1 is WifiConfiguration.Status.DISABLED. Passing false to enableNetwork
				// leaves the other networks enabled.
				if (cfg.status == 1) {
					Hotspot.hotspotLog("HotspotService", "enabledAll: enabling " + cfg.networkId + " (" + cfg.SSID + ")");
					mWm.enableNetwork(cfg.networkId, false);
				}
            }
		}
	}

}
