package com.ixvirio.hotspot;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
	static Context mContext = null;
	private Hotspot mHotspot = null;
	private WiFiManager mWm = null;
	private LocationManager mLm = null;
	private Timer mLocTimer = null;
	private Location mLastFix = null;
	private ScanList mScanList = null;
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
	private boolean mProcessingProfile = false;
	private Thread mQosTestThread;

	/* Lowest RSSI of scan range */
	private int mRssiMin;
	/* Highest RSSI of scan range */
	private int mRssiMax;
	private HotspotAnalytics mAnalytics;
	LocationListener mLocListener;

	private void doQoSCheck(final String ssid, final String bssid) {
		try {
			// Only one QoS test runs at a time. A non-null thread means one is still active.
			if (isInBlacklist(ssid, bssid) || mQosTestThread != null) {
				return; // already blacklisted or thread active
			}

			if (mProcessingProfile) {
				return;
			}
		} catch (Exception e) {
			return;
		}

		mQosTestThread = new Thread() {
			@Override
			public void run() {
				try {
					String echo_server_ip = HotspotUtil
							.getIp(getString(R.string.echo_server));

					if (echo_server_ip == null) {
						return; // no IP found so no test
					}

					Hotspot.hotspotLog("HotspotService", "Echo server IP "
							+ echo_server_ip);

					double ping_score = mHotspot.hotspotPingTest(
							echo_server_ip,
							mHotspot.hotspotGetQosPingBurst(), 1,
							mHotspot.hotspotGetQosPingWeight());

					// A zero ping score counts as a failed check and goes to the failure branch.
					if (ping_score != 0) {
						double qos_score;
						double link_score;
						qos_score = mHotspot.hotspotGetQosScore(
								ping_score,
								mHotspot.hotspotGetQosPingWeight(),
								HotspotUtil.getWifiLinkSpeed(mContext),
								mHotspot.hotspotGetQosLinkMax(),
								mHotspot.hotspotGetQosLinkWeight());
						link_score = mHotspot
								.hotspotGetQosLinkScore(
										HotspotUtil
												.getWifiLinkSpeed(mContext),
										mHotspot.hotspotGetQosLinkMax(),
										mHotspot
												.hotspotGetQosLinkWeight());
						Hotspot
								.hotspotLog("HotspotService",
										"qos_report=," + new SSID(ssid).toString() + ","
												+ ping_score + ","
												+ link_score + ","
												+ qos_score);
						// The report holds space-separated fields: ping avg, stddev, pings sent,
						// pings answered, link speed and QoS score. Commas are replaced because
						// the default locale may use them as the decimal mark.
						mHotspot.hotspotQoSReport(
										mContext,
										new StringBuilder(String.format(
													"%.3f",
													mHotspot.hotspotGetPingAvg()).replace(',', '.'))
										.append(' ')
										.append(String
														.format(
																"%.3f",
																mHotspot.hotspotGetPingStddev()).replace(',', '.'))
										.append(' ')
										.append(mHotspot.hotspotGetPingNpings())
										.append(' ')
										.append(mHotspot.hotspotGetPingNsuccess())
										.append(' ')
										.append(HotspotUtil.getWifiLinkSpeed(mContext))
										.append(' ')
										.append(String.format("%.3f", qos_score).replace(',','.'))
										.toString());

						setCurrentQosScore(mContext, qos_score);

						HashMap<String, String> haparms = new HashMap<String, String>();
						haparms.put("score",
								String.format("%.1f", qos_score).replace(',', '.'));
						mAnalytics.sendEvent("qos report", haparms);

						if (qos_score < mHotspot.hotspotGetQosThreshold()) {
							int qf = incQosFailures();

							if (qf >= getQosMaxFailures(ssid, bssid)
									&& !isInBlacklist(ssid, bssid)) {
								// A repeat failure of the stored BSSID is tagged MID. A failure of
								// any other BSSID is tagged INIT.
								String tbssid = getFailedQosBssid(mContext);

								if (tbssid != null && tbssid.equals(bssid)) {
									HashMap<String, String> m = new HashMap<String, String>();

									m.put("X-DS-QOE", ssid + ","
											+ bssid + ","
											+ "MID");
									mAnalytics.sendEvent(m);

								} else {
									HashMap<String, String> m = new HashMap<String, String>();

									m.put("X-DS-QOE", ssid + ","
											+ bssid + ","
											+ "INIT");
									mAnalytics.sendEvent(m);

								}
								setFailedQosBssid(mContext, bssid);

								Hotspot
										.hotspotLog("HotspotService",
												"Below QoS threshold - blacklist");
								addToBlacklist(ssid, bssid);
							} else {
								Hotspot
										.hotspotLog("HotspotService",
												"Below QoS threshold - not blacklist; failed "
														+ qf + " of "
														+ getQosMaxFailures(ssid, bssid));
							}
						} else {
							// A passing score clears the stored failed BSSID, lifts any blacklist
							// entry and restarts the failure count.
							setFailedQosBssid(mContext, null);
							if (isInBlacklist(ssid, bssid)) {
								deleteFromBlacklist(ssid, bssid);
							}

							setQosFailures(0);
						}
					} else {
						int qf = incQosFailures();

						qf++;

						if (qf >= getQosMaxFailures(ssid, bssid)
								&& !isInBlacklist(ssid, bssid)) {
							Hotspot.hotspotLog("HotspotService",
									"QoS check failed - blacklist");
							addToBlacklist(ssid, bssid);
						} else {
							Hotspot
									.hotspotLog(
											"HotspotService",
											"QoS check failed - not blacklist; failed"
													+ qf
													+ " of "
													+ getQosMaxFailures(ssid, bssid));
						}
					}
				} catch (Throwable e) {
					// errors end the check quietly
				} finally {
					// Every exit from run, including the early return, clears the field so a later
					// doQoSCheck can start a new test.
					mQosTestThread = null;
					mOutstandingThreads.decrementAndGet();
				}
			}
		};

		// Count before start so the decrement in the thread's finally block always follows a
		// matching increment.
		mOutstandingThreads.incrementAndGet();
		mQosTestThread.start();
	}

	private boolean doHotspotLogout() {
		boolean loggedOut = false;

		Hotspot.hotspotLog("HotspotService", "doHotspotLogout");

		if (mHotspot.hotspotCanLogout()) {
			mHotspot.hotspotLogout(mWm.getConnectionInfo());
			loggedOut = true;
		}
		return loggedOut;
	}

	private void buildLocationReport(List<ScanResult> results) {
		if (results == null) {
			return;
		}

		/*
		 * Check the settings first. It may not be set up for reporting and we
		 * don't want to do any work for nothing.
		 */
		SharedPreferences sp = getSharedPreferences("hotspotservice",
				Context.MODE_PRIVATE);

		// Reporting is on unless the preference was set to false.
		if (sp.getBoolean("report-locations", true) == false) {
			return;
		}

		// check accuracy of GPS
		if (!mLastFix.hasAccuracy()
				|| mLastFix.getAccuracy() > mHotspot.hotspotGetGpsMinAccuracy()) {
			return;
		}

		String scanlist = "";

		/* Unregister the LocationListener */
		mLm.removeUpdates(mLocListener);

		/* Cancel the timeout timer */
		if (mLocTimer != null) {
			try {
				mLocTimer.cancel();
				mOutstandingThreads.decrementAndGet();
			} catch (Exception ex) {
				Hotspot.hotspotLog("HotspotService",
						"Exception canceling location timer: " + ex.toString());
			}

			mLocTimer = null;
		}

		int numResults = results.size();

		for (int i = 0; i < numResults; i++) {
			ScanResult r = results.get(i);
			boolean lastone = false;
			if (i + 1 == numResults) {
				lastone = true;
			}

			// Entries are joined by ':' with no separator after the last one. Each entry is
			// ssid,bssid-without-colons,level,secure, e.g. "Net,001122334455,-60,1".
			String last = ":";
			if (lastone == true) {
				last = "";
			}
			int secure = 0;
			if (HotspotUtil.hasSecureCapabilities(r.capabilities)) {
				secure = 1;
			}
			try {
				scanlist += new SSID(r.SSID.getBytes()).getString() + ","
						+ r.BSSID.replaceAll(":", "") + "," + r.level
						+ "," + secure + last;
			} catch (NullPointerException e) {
				Hotspot
						.hotspotLog("HotspotService",
								"Null pointer processing scan list entry (skipping)");
			}
		}

		try {
			long lastUpdate = lastUpdateTime();

			// Report at most once every 5 minutes (300000 ms). A stored time of 0 means no report
			// has been sent yet.
			if (lastUpdate == 0 || HotspotUtil.timeNow() > lastUpdate + (5 * 60000)) {
				String cur_bssid = null;
				SSID cur_ssid = null;
				WifiInfo inf = mWm.getConnectionInfo();
				if (HotspotUtil.isWifiConnected(mContext, inf)) {
					cur_bssid = inf.getBSSID();
					cur_ssid = new SSID(inf);

					if (cur_bssid != null) {
						// A broadcast or all-zero BSSID means not connected. Otherwise colons are
						// removed to match the scan list format.
						if (cur_bssid.equals("ff:ff:ff:ff:ff:ff")
								|| cur_bssid.equals("00:00:00:00:00:00")) {
							cur_bssid = null; // not connected
						} else {
							cur_bssid = cur_bssid.replaceAll(":", "");
						}
					}
				}

				Hotspot.hotspotLog("HotspotService",
						"location report from " + mLastFix + " with list " + scanlist
								+ " cur_ssid " + cur_ssid + " cur_bssid "
								+ cur_bssid);

				mHotspot.hotspotLocationUpdate(mLastFix.getLatitude(),
						mLastFix.getLongitude(),
						mLastFix.getAltitude(),
						mLastFix.getAccuracy(),
						scanlist, cur_ssid,
						cur_bssid);

				setLastUpdateTime(HotspotUtil.timeNow());
			}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService",
					"location report exception: " + e);
		}

	}
	
	private List<ScanResult> getFilteredScanResults() {
		List<ScanResult> results = null;
		List<ScanResult> raw = null;

		ArrayList<ScanResult> result = null;

		/* WiFiManager not selected yet */
		if (mWm == null) {
			if (!selectWiFiManager()) {
				// Returns null when no manager can be selected or no scan results exist. An empty
				// list means every AP failed the cutoff.
				return result;
			}
		}

		results = mWm.getScanResults();

		if (results != null) {
			// Aging limits are refreshed before update so this scan ages entries with the current
			// settings.
			ScanEntry.refreshLimits(mHotspot
					.hotspotGetScanListAgingValidLimit(), mHotspot
					.hotspotGetScanListAgingMissedLimit());
			mScanList.update(results);
			raw = mScanList.getActive();

			result = new ArrayList<ScanResult>();
			int limitPercent = mHotspot.hotspotGetRSSiLimitPercent();
			
			Hotspot.hotspotLog("HotspotService", "Beginning Rssi Range: " + mRssiMin + " to " + mRssiMax);
			// The cutoff uses the range from earlier scans, since updateRssiRange runs only inside
			// the loop below. With mRssiMin -90, mRssiMax -40 and limitPercent 20, minLevel is -90
			// + 50 * 0.2 = -80.
			float minLevel = mRssiMin  + (mRssiMax - mRssiMin) * (limitPercent / 100f);
			Hotspot.hotspotLog("HotspotService", "Min Rssi: " + minLevel + " with limitPercent= " + limitPercent );
			
			for (ScanResult sr : raw) {
				// Every active entry widens the range, including ones that fail the cutoff. The
				// new range only affects the next call.
				updateRssiRange(sr.level);
				if (sr.level >= minLevel) {
					result.add(sr);
				}
			}
			Hotspot.hotspotLog("HotspotService", "Ending Rssi Range: " + mRssiMin + " to " + mRssiMax);

			/*
			 * if there were external triggers and we got our scans and no
			 * access point passed the signal filter
			 */
			if (HotspotUtil.externalTriggerNeedsScanningResponse) {
				// Respond only after more than the valid-limit number of scans have run since the
				// trigger. With 5 initial, valid limit 2 and 2 remaining, 2 + 2 < 5 holds because
				// 3 scans have run.
				if ((remainingExternalTriggerScans() + mHotspot
						.hotspotGetScanListAgingValidLimit()) < initialExternalTriggerScans()) {
					if (result.size() == 0) {
						Hotspot.hotspotLog("HotspotService",
								"X-Radio No AP found");
						HotspotExternalRadioTriggerDispositionResponse.getInstance(
										mContext).sendDispositionResponse(
										"No Network");
						HotspotUtil.externalTriggerNeedsConnectingResponse = false;
					}
					HotspotUtil.externalTriggerNeedsScanningResponse = false;
				}
			}
		}
		return result;
	}
}
