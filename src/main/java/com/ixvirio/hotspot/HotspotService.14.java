package com.ixvirio.hotspot;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Service whose state is mirrored into the "hotspotservice" preferences file so it survives
 * restarts. Each setter updates the field and commits right away. The restore methods read the
 * values back in onCreate.
 */
public class HotspotService extends Service {
	static Context mContext = null;


	/**
	 * This is static, so it is shared by every instance. -1 means no status is known, and it is
	 * also the restore and reset default.
	 */
	private static int mCurrentStatus = -1;

	private Hotspot mHotspot = null;

	private String mNotificationMsg = null;
	private int mNotificationIcon = 0;
	private int mNotificationAction = 0;


	private boolean mClearBlacklist = false;
	private String mCurrentSsid = null;
	private String mCurrentBssid = null;

	private String mLocationBssid = null;
	private String mTCSsid;
	private String mTCBssid;
	private Bundle mTCBundle;
	private int mTCScanStrikes;

	private int mRssiMin;
	private int mRssiMax;

	private HotspotAnalytics mAnalytics;

	private String mLastPostLoginMessage;
	private String mLastPostLoginTitle;
	private String mLastPostLoginURL;


	/**
	 * The cancel matches only if this intent has the same action, package and request code (0)
	 * that were used when scheduling. Extras are ignored in the match.
	 */
	void cancelPeriodicRadioControlCheck(Context context) {
		Hotspot.hotspotLog("HotspotService", "cancelPeriodicRadioControlCheck");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_PERIODIC_RADIO_CONTROL_CHECK");
		doAlarm.setPackage(context.getPackageName());
		am.cancel(PendingIntent.getBroadcast(context, 0, doAlarm, 0));
	}


	/**
	 * The score is narrowed to float before it is stored and broadcast. The broadcast is limited
	 * to this package.
	 */
	public static void setCurrentQosScore(Context c, double score) {
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		float fscore = (float) score;
		prefedit.putFloat("current-qos-score", fscore);
		prefedit.commit();

		Intent i = new Intent("com.ixvirio.hotspot.HotspotService.CurrentQosScore");
		i.setPackage(c.getPackageName());
		i.putExtra("score", fscore);
		c.sendBroadcast(i);
	}


	boolean isRadioControlOn() {
		int hsradio = mHotspot.hotspotGetRadioControlEnableDisable();

		if (hsradio != 0) {
			SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
			// This defaults to true, so radio control counts as on until the user turns it off.
			return prefs.getBoolean("radio-control-enabled", true);
		}
		return false;
	}

	/**
	 * Turning off is always allowed. Turning on is allowed only when the hotspot reports radio
	 * control is available, and otherwise returns false with nothing changed. The preference is
	 * saved before the alarms are changed.
	 */
	boolean turnRadioControl(boolean on) {
		if (!on || (mHotspot.hotspotGetRadioControlEnableDisable() != 0)) {
			SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
			SharedPreferences.Editor prefedit = prefs.edit();
			prefedit.putBoolean("radio-control-enabled", on);
			prefedit.commit();
			return setRadioControl(on);
		}

		return false;
	}

	boolean setRadioControl(boolean on) {
		if (on) {
			schedulePeriodicRadioControlCheck(mContext);
		} else {
			cancelPeriodicRadioControlCheck(mContext);
		}


		ClientConfigurationManager ccm = ClientConfigurationManager.getInstance(mContext);
		// The roaming alarm is handled only when the configuration allows it. The stored flag
		// stops it from being scheduled twice or cancelled when it was never set.
		if (ccm.getConfiguredBooleanParameter("wifi_enable_at_allowed_carrier")) {
			if (on && !roamingCheckAlarmSet()) {
				scheduleRoamingCheck(mContext);
			} else if (!on && roamingCheckAlarmSet()) {
				cancelRoamingCheck(mContext);
			}
		}
		// Always returns true once reached.
		return true;
	}


	/**
	 * -1 is the same value each getter returns when nothing is stored, so it stands for "no scans
	 * pending".
	 */
	private void resetScanCounters() {
		setRemainingScreenUnlockScans(-1);
		setRemainingExternalTriggerScans(-1);
		setInitialExternalTriggerScans(-1);
		cancelRadioControlScans();
		cancelRadioControlPowerDisconnectedScans();
	}



	private void initializeRadioControlScans() {
		// Scan budget is the valid limit plus the missed limit, minus 1. For example, limits of 3
		// and 2 allow 4 scans. -1 means cancelled, which matches the getter default.
		setRemainingRadioControlScans(mHotspot.hotspotGetScanListAgingValidLimit() + mHotspot.hotspotGetScanListAgingMissedLimit() - 1);
	}

	private void cancelRadioControlScans() {
		setRemainingRadioControlScans(-1);
	}



	private void initializeRadioControlPowerDisconnectedScans() {
		setRemainingPowerDisconnectScans(mHotspot.hotspotGetScanListAgingValidLimit() + mHotspot.hotspotGetScanListAgingMissedLimit() - 1);
	}

	private void cancelRadioControlPowerDisconnectedScans() {
		setRemainingPowerDisconnectScans(-1);
	}


	/**
	 * A null value removes the key, so a later getString(key, null) gives null again.
	 */
	private void saveString(SharedPreferences.Editor spe, String key, String value) {
		if (value == null) {
			spe.remove(key);
		} else {
			spe.putString(key, value);
		}
	}


	private void setCurrentNetwork(String ssid, String bssid) {
		mCurrentSsid = ssid;
		mCurrentBssid = bssid;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		saveString(spe, "current-ssid", mCurrentSsid);
		saveString(spe, "current-bssid", mCurrentBssid);
		spe.commit();
	}

	private void restoreCurrentNetwork() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		mCurrentSsid = sp.getString("current-ssid", null);
		mCurrentBssid = sp.getString("current-bssid", null);
	}


	/**
	 * Clearing both ssid and bssid while an old pair is set takes that old pair off the blacklist.
	 * This must run before the fields are overwritten, or the old pair is lost.
	 */
	private void setTCNetwork(String ssid, String bssid, Bundle bundle, int strikes) {
		if (ssid == null && bssid == null && mTCSsid != null && mTCBssid != null) {
			deleteFromBlacklist(mTCSsid, mTCBssid);
		}

		mTCSsid = ssid;
		mTCBssid = bssid;
		mTCBundle = bundle;
		mTCScanStrikes = strikes;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		saveString(spe, "tc-ssid", mTCSsid);
		saveString(spe, "tc-bssid", mTCBssid);
		spe.putInt("tc-scan-strikes", mTCScanStrikes);
		if (bundle != null) {
			saveString(spe, "tc-msg", bundle.getString("msg"));
			saveString(spe, "tc-url", bundle.getString("url"));
		} else {
			spe.remove("tc-msg");
			spe.remove("tc-url");
		}
		spe.commit();
	}

	private int incTCScanStrikes() {
		++mTCScanStrikes;

		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("tc-scan-strikes", mTCScanStrikes);
		spe.commit();
		return mTCScanStrikes;
	}

	private void restoreTCNetwork() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		mTCSsid = sp.getString("tc-ssid", null);
		mTCBssid = sp.getString("tc-bssid", null);
		mTCScanStrikes = sp.getInt("tc-scan-strikes", 0);

		// The bundle is rebuilt only when both ssid and bssid were stored. Otherwise mTCBundle
		// keeps whatever value it already had.
		if (mTCSsid != null && mTCBssid != null) {
			Bundle b = new Bundle();
			b.putString("ssid", mTCSsid);
			b.putString("bssid", mTCBssid);
			String msg = sp.getString("tc-msg", null);
			if (msg != null) {
				b.putString("msg", msg);
			}
			String url = sp.getString("tc-url", null);
			if (url != null) {
				b.putString("url", url);
			}
			mTCBundle = b;
		}
	}


	private void setPostLoginInfo(String msg, String title, String url) {
		mLastPostLoginMessage = msg;
		mLastPostLoginTitle = title;
		mLastPostLoginURL = url;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		saveString(spe, "last-postlogin-msg", msg);
		saveString(spe, "last-postlogin-title", title);
		saveString(spe, "last-postlogin-url", url);
		spe.commit();
	}

	private void restorePostLoginInfo() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		mLastPostLoginMessage = sp.getString("last-postlogin-msg", null);
		mLastPostLoginTitle = sp.getString("last-postlogin-title", null);
		mLastPostLoginURL = sp.getString("last-postlogin-url", null);
	}


	/**
	 * Only one bound can move per call, because of the else-if. Starting from the default range
	 * (1, 1), a reading of -70 gives (-70, 1). The max only moves once a reading is above 1.
	 * Nothing is written when the reading falls inside the range.
	 */
	private void updateRssiRange(int l) {
		boolean changed = false;
		if (l < mRssiMin) {
			mRssiMin = l;
			changed = true;
		} else if (l > mRssiMax) {
			mRssiMax = l;
			changed = true;
		}
		if (changed) {
			setRssiRange(mRssiMin, mRssiMax);
		}
	}

	private void setRssiRange(int min, int max) {
		mRssiMin = min;
		mRssiMax = max;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("rssi-min", min);
		spe.putInt("rssi-max", max);
		spe.commit();
	}

	private void restoreRssiRange() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		// Both bounds default to 1, the same values resetState writes.
		mRssiMin = sp.getInt("rssi-min", 1);
		mRssiMax = sp.getInt("rssi-max", 1);
	}



	private void setNotificationInfo(String msg, int icon, int action) {
		mNotificationMsg = msg;
		mNotificationIcon = icon;
		mNotificationAction = action;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		saveString(spe, "notification-message", msg);
		spe.putInt("notification-icon", icon);
		spe.putInt("notification-action", action);
		spe.commit();
	}

	private void restoreNotificationInfo() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		mNotificationMsg = sp.getString("notification-message", null);
		mNotificationIcon = sp.getInt("notification-icon", 0);
		mNotificationAction = sp.getInt("notification-action", 0);
	}


	private void setLocationBssid(String bssid) {
		mLocationBssid = bssid;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		saveString(spe, "location-bssid", bssid);
		spe.commit();
	}

	private void restoreLocationBssid() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		mLocationBssid = sp.getString("location-bssid", null);
	}



	private void setLastUpdateTime(long l) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putLong("last-update-time", l);
		spe.commit();
	}

	private long lastUpdateTime() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getLong("last-update-time", 0);
	}


	private void setBypassBlacklist(boolean b) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		// This key spelling is shared with bypassBlacklist(). Both must change together, or stored
		// values stop being read.
		spe.putBoolean("bypass-blackist", b);
		spe.commit();
	}

	private boolean bypassBlacklist() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getBoolean("bypass-blackist", false);
	}


	private void setManualConnect(boolean b) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("manual-connect", b);
		spe.commit();
	}

	private boolean manualConnect() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getBoolean("manual-connect", false);
	}
	
	private void setPassiveMode(boolean b ) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("passive", b);
		spe.commit();
	}
	
	private boolean passiveMode() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		// When the user has never set passive mode, the resource default decides.
		boolean passiveModeDefault = getResources().getBoolean(R.bool.passive_mode_default);
		return sp.getBoolean("passive", passiveModeDefault);
	}



	private void setScreenOn(boolean b) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("is-screen-on", b);
		spe.commit();
	}

	private boolean isScreenOn() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getBoolean("is-screen-on", false);
	}


	private void setJustWokeUp(int n) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("just-woke-up", n);
		spe.commit();
	}

	private int justWokeUp() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		// Integer.MAX_VALUE is both the default and the reset value.
		return sp.getInt("just-woke-up", Integer.MAX_VALUE);
	}



	private void setRemainingScreenUnlockScans(int n) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("screen-unlock-scans", n);
		spe.commit();
	}

	private int remainingScreenUnlockScans() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getInt("screen-unlock-scans", -1);
	}


	private void setRemainingExternalTriggerScans(int n) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("external-trigger-scans", n);
		spe.commit();
	}

	private int remainingExternalTriggerScans() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getInt("external-trigger-scans", -1);
	}



	private void setInitialExternalTriggerScans(int n) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("initial-external-trigger-scans", n);
		spe.commit();
	}

	private int initialExternalTriggerScans() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getInt("initial-external-trigger-scans", -1);
	}



	private void setRemainingPowerDisconnectScans(int n) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("power-disconnect-scans", n);
		spe.commit();
	}

	private int remainingPowerDisconnectScans() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getInt("power-disconnect-scans", -1);
	}


	private void setRemainingRadioControlScans(int n) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("radio-control-scans", n);
		spe.commit();
	}

	private int remainingRadioControlScans() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getInt("radio-control-scans", -1);
	}



	private void setWifiEnabledAtPowerEvent(boolean on) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("wifi-enabled-at-power-event", on);
		spe.commit();
	}

	private boolean wifiEnabledAtPowerEvent() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getBoolean("wifi-enabled-at-power-event", false);
	}


	private void setRoamingCheckAlarmSet(boolean set) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("roaming-check-alarm-set", set);
		spe.commit();
	}

	private boolean roamingCheckAlarmSet() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getBoolean("roaming-check-alarm-set", false);
	}


	private void setQosFailures(int n) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("qos-failures", n);
		spe.commit();
	}

	/**
	 * Reads the stored count, adds one, and writes it back. A stored 2 becomes 3, and 3 is
	 * returned.
	 */
	private int incQosFailures() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		int n = sp.getInt("qos-failures", 0);
		spe.putInt("qos-failures", ++n);
		spe.commit();
		return n;
	}

	private int qosFailures() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getInt("qos-failures", 0);
	}


	private void setCurrentStatus(int statusCode) {
		mCurrentStatus = statusCode;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("current-status", statusCode);
		spe.commit();
	}

	private void restoreCurrentStatus() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		mCurrentStatus = sp.getInt("current-status", -1);
	}


	private void setClearBlacklist(boolean f) {
		mClearBlacklist = f;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("clear-blacklist", f);
		spe.commit();
	}

	private void restoreClearBlacklist() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		mClearBlacklist = sp.getBoolean("clear-blacklist", false);
	}


	/**
	 * Any exception while restoring, such as a stored value of the wrong type, wipes the persisted
	 * state through resetState.
	 */
	private void restoreStateOnCreate() {
		try {
			restoreCurrentNetwork();
			restoreTCNetwork();
			restorePostLoginInfo();
			restoreRssiRange();
			restoreNotificationInfo();
			restoreLocationBssid();
			restoreCurrentStatus();
			restoreClearBlacklist();
		} catch (Exception ex) {
			Hotspot.hotspotLog("HotspotService", "Exception restoring saved state in onCreate: "
					+ ex.toString());
			resetState();
		}
	}


	/**
	 * Each setter commits separately, so an exception partway through leaves the earlier values
	 * already written. It is logged and swallowed. The TC network and the clear-blacklist flag are
	 * not touched here.
	 */
	private void resetState() {
		try {
			setCurrentNetwork(null, null);
			setPostLoginInfo(null, null, null);
			setRssiRange(1, 1);
			setNotificationInfo(null, 0, 0);
			setLocationBssid(null);
			setBypassBlacklist(false);
			setManualConnect(false);
			setScreenOn(false);
			setJustWokeUp(Integer.MAX_VALUE);
			setRemainingScreenUnlockScans(-1);
			setRemainingExternalTriggerScans(-1);
			setInitialExternalTriggerScans(-1);
			setRemainingPowerDisconnectScans(-1);
			setRemainingRadioControlScans(-1);
			setWifiEnabledAtPowerEvent(false);
			setRoamingCheckAlarmSet(false);
			setQosFailures(0);
			setCurrentStatus(-1);
		} catch (Exception ex) {
			Hotspot.hotspotLog("HotspotService", "Exception resetting state: " + ex.toString());
		}
	}


	/**
	 * A null database is skipped. Profiles are deleted only if at least one exists for this id.
	 * The database is closed in finally, even if the delete throws.
	 */
	private void handleCredentialDelete(int id) {
		HotspotDB db = openHotspotDB();
		if (db != null) {
			try {
				ArrayList<ProfileXMLHandler.HotspotProfile> profiles = db
						.getProfilesForCpid(id);
				if (profiles != null && profiles.size() >= 1) {
					db.deleteProfile(null, id);
					for (ProfileXMLHandler.HotspotProfile prof : profiles) {
						// The second argument is true when the profile has a PSK or a WEP key.
						removeFromPreferredList(prof.ssid, prof.psk != null || prof.wepkey != null);
					}
				}
			} catch (Exception ex) {
				Hotspot.hotspotLog("HotspotService", "Exception in handleCredentialDelete: "
						+ ex.toString());
			} finally {
				db.dbClose();
			}
		}
	}

	public static String getFailedQosBssid(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return prefs.getString("failed-qos-bssid", null);
	}

	public static void setFailedQosBssid(Context c, String bssid) {
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putString("failed-qos-bssid", bssid);
		prefedit.commit();
	}


	private void handlePeriodicWrcReport() {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		long reportTime = prefs.getLong("next-wrc-report", 0);
		SharedPreferences.Editor prefedit = prefs.edit();

		// First run only schedules the report one day ahead
		if (reportTime == 0) {
			// 86400000 ms is 24 hours.
			reportTime = System.currentTimeMillis() + 86400000L;
			prefedit.putLong("next-wrc-report", reportTime);
			prefedit.commit();
		} else if (reportTime <= System.currentTimeMillis()) {
			// Report format is "enable,disable,connection,manualDisable", for example "3,1,5,0".
			// Missing counters count as 0.
			String report = "";
			report += prefs.getInt("enable-wifi-count", 0) + ",";
			report += prefs.getInt("disable-wifi-count", 0) + ",";
			report += prefs.getInt("wifi-connection-count", 0) + ",";
			report += prefs.getInt("manual-disable-wifi-count", 0);
			HashMap<String,String> m = new HashMap<String,String>();
			m.put("X-DS-WRC", report);
			mAnalytics.sendEvent(m);

			// The counters are reset only after the event has been sent.
			prefedit.putInt("enable-wifi-count", 0);
			prefedit.putInt("disable-wifi-count", 0);
			prefedit.putInt("wifi-connection-count", 0);
			prefedit.putInt("manual-disable-wifi-count", 0);
			// The next report is due a day after this run, not after the previous due time. A late
			// run therefore pushes every later report back.
			prefedit.putLong("next-wrc-report", System.currentTimeMillis()
					+ 86400000L);
			prefedit.commit();
		}
	}
}
