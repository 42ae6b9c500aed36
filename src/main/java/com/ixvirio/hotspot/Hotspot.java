/*
 * Wraps a native hotspot-login library in a Java object. The constructor gathers device
 * identifiers, the saved registration status and the saved library state, then passes them to
 * nativeHotspotInit; every later native call takes the handle it returns. Login, logout,
 * registration and network tests run on new threads and report progress as in-process
 * LocalBroadcastManager broadcasts named by the action constants here. Results carrying a notice
 * make processNotifications read a bit mask from the library and turn it into further broadcasts,
 * preference writes and native follow-ups. The static syncObj lock wraps login, logout,
 * registration, network testing, account, credential and several other calls, while most
 * configuration getters call straight through.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.WebView;

import java.util.Locale;

public class Hotspot {
	private final static String TAG = "Hotspot";
	final private static boolean WHITELISTING_ENABLED = false;
	/**
	 * Class-wide lock shared by every instance, so the locked native calls never overlap even
	 * across instances. hotspotLog is synchronized on the class instead, so logging does not wait
	 * on this lock.
	 */
	static Object syncObj = new Object();

	/* Shared preferences bundle */
	public static final String SETTINGS_BUNDLE = "hotspot";
	/**
	 * Keys inside the SETTINGS_BUNDLE preferences. Registration status is read as "pending",
	 * "complete" or anything else, which counts as unknown. The library-state key holds the string
	 * from nativeHotspotGetLibraryState, which is handed back to nativeHotspotInit on the next
	 * construction.
	 */
	public static final String SETTINGS_SIGNUP_COMPLETE = "signup-complete";
	public static final String SETTINGS_EASYWIFI_ENABLED = "easywifi-enabled";
	public static final String SETTINGS_REGISTRATION_STATUS = "registration-status";
	public static final String SETTINGS_SOFTWARE_UPDATE_URL = "software-update-url";
	public static final String SETTINGS_LIBRARY_STATE = "library-state";
	public static final String SETTINGS_SIM_LOCK_CARRIER_CODES = "sim-lock-carrier-codes";

	/** Name of the action used for messages containing URL/text pairs */
	public static final String ACTION_MESSAGE = "com.ixvirio.hotspot.MESSAGE";

	/**
	 * Broadcast by doConfigUpdate only after the library accepts an update and the SIM-lock
	 * carrier codes are saved; it carries no extras.
	 */
	public static final String ACTION_CONFIG_UPDATE = "com.ixvirio.hotspot.CONFIG_UPDATE";

	/** Name of the action used for display of signup completion messages */
	public static final String ACTION_SIGNUP_COMPLETE = "com.ixvirio.hotspot.SIGNUP_COMPLETE";

	/** Name of the action used for registration state changes */
	public static final String ACTION_REGISTRATION_CHANGE = "com.ixvirio.hotspot.REGISTRATION_CHANGE";

	/** Name of the action used for enable/disable logout state changes */
	public static final String ACTION_ENABLE_DISABLE_CHANGE = "com.ixvirio.hotspot.ENABLE_DISABLE_CHANGE";

	/** Name of the action used for software update notification */
	public static final String ACTION_SOFTWARE_UPDATE = "com.ixvirio.hotspot.SOFTWARE_UPDATE";

	/** Name of the action used to update the RSSI limits */
	public static final String ACTION_RSSI_LIMITS_CHANGE = "com.ixvirio.hotspot.RSSI_LIMITS_CHANGE";

	/** Name of the action used to update the grey shade preference */
	public static final String ACTION_GREY_SHADE_CHANGE = "com.ixvirio.hotspot.GREY_SHADE_CHANGE";

	/** Name of the action used to turn on/off passive mode */
	public static final String ACTION_PASSIVE_MODE_CHANGE = "com.ixvirio.hotspot.PASSIVE_MODE_CHANGE";

	public static final String ACTION_POLICY_POLL_PERIOD_CHANGE = "com.ixvirio.hotspot.POLICY_POLL_PERIOD_CHANGE";

	/** Name of the action used to start testing for being alive */
	public static final String ALIVE_STARTED = "com.ixvirio.hotspot.ALIVE_STARTED";

	/** Name of the action used for testing for being alive */
	public static final String ALIVE = "com.ixvirio.hotspot.ALIVE";

	/** Name of the action used for testing for not being alive */
	public static final String NOT_ALIVE = "com.ixvirio.hotspot.NOT_ALIVE";

	/** Name of the action used to start login */
	public static final String LOGIN_STARTED = "com.ixvirio.hotspot.LOGIN_STARTED";

	/** Name of the action used for successful login */
	public static final String LOGIN_SUCCESSFUL = "com.ixvirio.hotspot.LOGIN_SUCCESSFUL";

	/** Name of the action used for no login needed */
	public static final String LOGIN_NONE_REQUIRED = "com.ixvirio.hotspot.LOGIN_NONE_REQUIRED";

	/** Name of the action used for Failed login */
	public static final String LOGIN_FAILED = "com.ixvirio.hotspot.LOGIN_FAILED";

	/** Name of the action used when no account is available for login */
	public static final String LOGIN_NO_ACCOUNT = "com.ixvirio.hotspot.LOGIN_NO_ACCOUNT";

	/** Name of the action used when terms and conditions must be accepted */
	public static final String LOGIN_NEED_TC_ACCEPT = "com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT";

	/** Name of the action used for logout */
	public static final String LOGOUT_STARTED = "com.ixvirio.hotspot.LOGOUT_STARTED";

	/** Name of the action used for successful logout */
	public static final String LOGOUT_SUCCESSFUL = "com.ixvirio.hotspot.LOGOUT_COMPLETED";

	/** Name of the action used for failed logout */
	public static final String LOGOUT_FAILED = "com.ixvirio.hotspot.LOGOUT_FAILED";

	/* Flags for the radio control policy */
	private static final int RADIO_CONTROL_STATE_OUT_SERVICE_FLAG = 1;
	/**
	 * Each flag is one bit of the mask from nativeHotspotGetRadioControlEnableDisable. For a mask
	 * of 6, the screen-lock (2) and roaming (4) checks report enabled and the other four report
	 * disabled.
	 */
	private static final int RADIO_CONTROL_SCREEN_LOCK_CHECK_FLAG = 2;
	private static final int RADIO_CONTROL_ROAMING_CHECK_FLAG = 4;
	private static final int RADIO_CONTROL_USER_DISABLING_CHECK_FLAG = 8;
	private static final int RADIO_CONTROL_USB_CHARGER_CHECK_FLAG = 16;
	private static final int RADIO_CONTROL_SIGNAL_STRENGTH_CHECK_FLAG = 32;

	/**
	 * Shared by all instances. The constructor resets deviceId every time but overwrites wifiMac
	 * only when the connection info reports a MAC, so an earlier value otherwise stays.
	 */
	static String deviceId, wifiMac;

	/**
	 * Used for preferences, resources and broadcasts; each broadcast is also limited to this
	 * context's package name.
	 */
	private Context mContext = null;

	/* instance-specific (i.e. Context) data here */
	private int nativeHandle = 0;

	// Status codes returned by the native library
	static final int DS_CONNECT_OK = 50;
	/**
	 * Login results. 50 and 51 map to LOGIN_SUCCESSFUL, and 52 and 53 map to LOGIN_NONE_REQUIRED.
	 * The _NOTICE codes (51, 53, 54) first make hotspotLogin drain pending notifications. 54 still
	 * ends as LOGIN_FAILED because no case names it.
	 */
	static final int DS_CONNECT_OK_NOTICE = 51;
	static final int DS_CONNECT_OK_NO_LOGIN = 52;
	static final int DS_CONNECT_OK_NO_LOGIN_NOTICE = 53;
	static final int DS_CONNECT_NOTICE = 54;
	/**
	 * Failure results of nativeHotspotLogin. 102 becomes LOGIN_NO_ACCOUNT, 106 becomes
	 * LOGIN_NEED_TC_ACCEPT, and 107 becomes LOGIN_FAILED with blacklisted=true. 100 or any
	 * unlisted value becomes plain LOGIN_FAILED.
	 */
	static final int DS_CONNECT_LOGIN_FAILED = 100;
	static final int DS_CONNECT_NO_CREDENTIALS = 102;
	static final int DS_CONNECT_NEED_TC_ACCEPT = 106;
	static final int DS_CONNECT_BLACKLISTED = 107;
	/**
	 * Results of nativeHotspotTestNetwork: 10 gives ALIVE, 11 processes notifications and then
	 * gives ALIVE, and any other value gives NOT_ALIVE.
	 */
	static final int DS_CONNECT_ALIVE = 10;
	static final int DS_CONNECT_ALIVE_NOTICE = 11;
	/**
	 * getRegState maps the stored preference strings onto these states. _hotspotRegister maps
	 * native results back to the "registered" extra, reporting any value other than 150 or 151 as
	 * "unknown".
	 */
	static final int DS_CONNECT_REG_COMPLETE = 150;
	static final int DS_CONNECT_REG_PENDING = 151;
	static final int DS_CONNECT_REG_UNKNOWN = 153;
	static final int DS_CONNECT_ERROR = 255;

	/**
	 * When the store_personal_creds_locally resource is true, the credential methods send the
	 * library this prefix followed by the cpid instead of the real username and password. For cpid
	 * 7 the pair becomes "%03u7" and "%03p7".
	 */
	final static String LOCAL_CRED_USERNAME_STORAGE_PREFIX = "%03u";
	final static String LOCAL_CRED_PASSWORD_STORAGE_PREFIX = "%03p";

	static final int WIFI_NETWORK_PROVIDER_UNKNOWN = -1;

	/**
	 * Values of WiFiNetwork.secure; toString prints any value other than 0, 1 or 2 as OTHER.
	 */
	static final int WIFI_NETWORK_SECURITY_OPEN = 0;
	static final int WIFI_NETWORK_SECURITY_WEP = 1;
	static final int WIFI_NETWORK_SECURITY_WPA = 2;
	static final int WIFI_NETWORK_SECURITY_OTHER = 3;

	/**
	 * Values of WiFiNetwork.status; toString prints 0 and any value outside 1 to 4 as UNKNOWN.
	 */
	static final int WIFI_NETWORK_CONNECT_UNKNOWN = 0;
	static final int WIFI_NETWORK_CONNECT_AVAIL = 1;
	static final int WIFI_NETWORK_CONNECT_PORTAL = 2;
	static final int WIFI_NETWORK_CONNECT_WITH_TERMS = 3;
	static final int WIFI_NETWORK_CONNECT_UNAVAIL = 4;

	/* Notification flags returned by the native library */
	private static final int DS_CONNECT_N_REGISTER = 1;
	/**
	 * Bits of the mask from nativeHotspotNotifications. processNotifications tests each one with
	 * &, so several can arrive in one call and each is acted on.
	 */
	private static final int DS_CONNECT_N_MESSAGE = 4;
	private static final int DS_CONNECT_N_SOFTWARE = 8;
	private static final int DS_CONNECT_N_CORE_LOG = 32;
	private static final int DS_CONNECT_N_CONFIG = 64;
	private static final int DS_CONNECT_N_LOCAL_TEMPLATES = 2048;
	/**
	 * -1 has every bit set, so processNotifications compares against it before testing any bit;
	 * otherwise an error would look like every notification at once.
	 */
	private static final int DS_CONNECT_N_ERROR = -1;

	/**
	 * Set by each constructor from the client configuration. It only gates the Log.e copy in
	 * hotspotLog; the native log receives every message regardless.
	 */
	private static boolean loggingEnabled = false;

	/**
	 * Holder for one network. Its fields are package-private with no setters here. getSsid runs
	 * the stored ssid through HotspotUtil.unhexString, while getHexSsid returns it unchanged.
	 */
	public static class WiFiNetwork {
		String ssid;
		String bssid;
		int secure;
		int status; // availability i.e. UNKNOWN, AVAIL, PORTAL, ...
		int providerId;

		@Override
		public String toString() {
			String s = "ssid=" + ssid;

			s += " bssid=" + bssid;

			switch (secure) {
				case WIFI_NETWORK_SECURITY_OPEN:
					s += " secure=OPEN";
					break;
				case WIFI_NETWORK_SECURITY_WEP:
					s += " secure=WEP";
					break;
				case WIFI_NETWORK_SECURITY_WPA:
					s += " secure=WPA";
					break;
				default:
					s += " secure=OTHER";
					break;
			}

			switch (status) {
				default:
					s += " status=UNKNOWN";
					break;
				case WIFI_NETWORK_CONNECT_AVAIL:
					s += " status=AVAIL";
					break;
				case WIFI_NETWORK_CONNECT_PORTAL:
					s += " status=PORTAL";
					break;
				case WIFI_NETWORK_CONNECT_WITH_TERMS:
					s += " status=WITH_TERMS";
					break;
				case WIFI_NETWORK_CONNECT_UNAVAIL:
					s += " status=UNAVAIL";
					break;
			}

			s += " providerId=" + providerId;

			return s;
		}

		public String getHexSsid() {
			return ssid;
		}

		public String getSsid() {
			return HotspotUtil.unhexString(ssid);
		}

		public String getBssid() {
			return bssid;
		}

		public int getSecure() {
			return secure;
		}

		public int getStatus() {
			return status;
		}
	}

	static {
		// Loads the JNI library before any native method can run. It tries a fixed absolute path
		// first, then the short library name through the normal search path, but only if the first
		// load throws UnsatisfiedLinkError. A failure of the second load is not caught, so class
		// initialisation fails.
		try {
			System.load("/data/data/com.ixvirio.databooster/lib/libdevicescape-jni.so");
		} catch (final UnsatisfiedLinkError e) {
			System.loadLibrary("ixvirio-jni");
		}
	}

	/**
	 * Collects identifiers, reads the saved registration and library state, and creates the native
	 * instance. It throws IllegalStateException when no device id can be found or when
	 * nativeHotspotInit returns 0, so a constructed object holds a non-zero handle.
	 */
	public Hotspot(Context ctx, String licenseKey) {
		mContext = ctx;

		deviceId = null;
		String carrier = null;
		String iccId = null;
		String imei = null;
		String meid = null;

		// The flag is static, so the latest construction decides logging for every instance.
		loggingEnabled = ClientConfigurationManager.getInstance(ctx).getConfiguredBooleanParameter(
				"logging_enabled");

		TelephonyManager telephonyManager = null;
		// A ClassNotFoundException leaves all telephony values null. deviceId is fetched before
		// the network-type check, so when that check throws NetworkTypeUnknownException the phone
		// type decides whether the id counts as an IMEI or a MEID. If the phone type is also
		// unknown, both stay null.
		try {
			telephonyManager = new TelephonyManager(ctx);
			carrier = telephonyManager.getNetworkOperatorName();
			iccId = telephonyManager.getICCID();
			// An empty ICCID reaches the library as null rather than as an empty string.
			if (iccId != null && iccId.length() == 0) {
				iccId = null;
			}

			deviceId = telephonyManager.getDeviceId();
			if (telephonyManager.isNetworkTypeGSM()) {
				imei = deviceId;
			} else {
				meid = deviceId;
			}
		} catch (ClassNotFoundException e) {
		} catch (TelephonyManager.NetworkTypeUnknownException e) {
			try {
				if (telephonyManager.isPhoneTypeGSM()) {
					imei = deviceId;
				} else {
					meid = deviceId;
				}
			} catch (TelephonyManager.PhoneTypeUnknownException ex) {
			}
		}

		// Sanity check the values we got
		if ((imei != null) && (imei.equals("0") || (imei.length() == 0))) {
			// "0" or an empty string means no usable id. Clearing empty values here also keeps the
			// substring(0, 1) calls below from throwing on an empty string.
			imei = null;
		}
		if ((meid != null) && (meid.equals("0") || (meid.length() == 0))) {
			meid = null;
		}

		// If phone type and device type where backwards, switch fields.
		if (imei != null) {
			// A value starting with a hex letter, or longer than 16 characters, is moved to meid.
			// For example, "A1000012345678" becomes the MEID, while the 15-digit "355000000000001"
			// stays the IMEI.
			if (imei.substring(0, 1).matches("[A-Fa-f]")) {
				meid = imei;
				imei = null;
			} else if (imei.length() > 16) {
				meid = imei;
				imei = null;
			}
		}
		// The reverse case: a MEID starting with a non-letter and at most 16 characters long is
		// treated as an IMEI, so "990000000000001" moves to imei. Because both come from the
		// single deviceId, at most one of the two ends up set.
		if ((meid != null) && !meid.substring(0, 1).matches("[A-Fa-f]") && (meid.length() <= 16)) {
			imei = meid;
			meid = null;
		}

		WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		if ((wifiInfo != null) && (wifiInfo.getMacAddress() != null)) {
			// Colons are removed and letters lowered, so "AA:BB:CC:00:11:22" becomes
			// "aabbcc001122".
			wifiMac = wifiInfo.getMacAddress().replaceAll(":", "").toLowerCase();
		}

		// With no telephony id, the MAC address is used as the device id; with neither,
		// construction stops below.
		if (deviceId == null) {
			deviceId = wifiMac;
		}

		if (deviceId == null) {
			throw new IllegalStateException("Cannot proceed: no deviceId");
		}

		SharedPreferences prefs = ctx.getSharedPreferences(SETTINGS_BUNDLE, 0);
		// Only "complete" raises the initial state. "pending" reaches the library as unknown here,
		// unlike getRegState, which recognises it.
		int state = DS_CONNECT_REG_UNKNOWN;
		String registrationStatus = prefs.getString(SETTINGS_REGISTRATION_STATUS, "unknown");

		if (registrationStatus != null) {
			if (registrationStatus.equals("complete")) {
				state = DS_CONNECT_REG_COMPLETE;
			}
		}

		Locale localeValue = Locale.getDefault();
		String localeName = null;
		if (localeValue != null) {
			localeName = localeValue.toString();
		}

		// keys and values are parallel arrays: each key names the value at the same index, and any
		// value may be null.
		String keys[] = new String[] {
				"model", "carrier", "mac", "meid", "imei", "iccid"
		};
		String values[] = new String[] {
				Build.MODEL, carrier, wifiMac, meid, imei, iccId,
		};

		// The path points at "ixvirio" under the app's private files directory. The last argument
		// is the string saved by hotspotSaveState, or null when none has been saved.
		nativeHandle = nativeHotspotInit(licenseKey, ctx.getFileStreamPath("ixvirio").toString(),
				deviceId, state, keys, values, ctx, localeName,
				prefs.getString(SETTINGS_LIBRARY_STATE, null));
		hotspotLog(TAG, "deviceId: " + deviceId + " nativeHandle: "
				+ nativeHandle);
		if (nativeHandle == 0) {
			throw new IllegalStateException("nativeHotspotInit: no handle returned");
		}
		// Built once from a WebView's default user-agent string with a fixed suffix appended. It
		// is static, so hotspotGetUserAgent returns the same value for every instance.
		if (USER_AGENT == null) {
			USER_AGENT =
					new WebView(mContext).getSettings().getUserAgentString() + " tmobile_wispr1";
		}
	}

	/**
	 * Reads pending notification bits and handles them in a fixed order: registration, message,
	 * log upload or clear, configuration update, template refresh, then software update. For a
	 * mask of 68 (64 | 4) it sends ACTION_MESSAGE, clears the logs, then runs doConfigUpdate. The
	 * login and network-test threads call it while holding syncObj, so its native calls are
	 * serialised with theirs.
	 */
	private void processNotifications() {
		int notifications = nativeHotspotNotifications(nativeHandle);

		hotspotLog(TAG, "processNotifications = " + notifications);
		if (notifications != DS_CONNECT_N_ERROR) {
			/* RE-registration */
			if ((notifications & DS_CONNECT_N_REGISTER) != 0) {
				hotspotLog(TAG, "Re-registering device");
				Intent intent = new Intent(ACTION_REGISTRATION_CHANGE);
				// This bit always sends "unknown", the same value _hotspotRegister sends for an
				// unrecognised state.
				intent.putExtra("registered", "unknown");
				intent.setPackage(mContext.getPackageName());
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}

			/* message */
			if ((notifications & DS_CONNECT_N_MESSAGE) != 0) {
				hotspotLog(TAG, "Message is pending");
				String messageURL = nativeHotspotMessageURL(nativeHandle);
				String messageText = nativeHotspotMessage(nativeHandle);

				Intent intent = new Intent(ACTION_MESSAGE);
				// Each extra is left out when the library returns null for it, so receivers can
				// get a message with only a URL or only text.
				if (messageURL != null) {
					intent.putExtra("url", messageURL);
				}
				if (messageText != null) {
					intent.putExtra("text", messageText);
				}
				intent.setPackage(mContext.getPackageName());
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}

			/* logs */
			if ((notifications & DS_CONNECT_N_CORE_LOG) != 0) {
				// Logs are cleared after an upload returns 0 or when no upload was requested; an
				// upload returning non-zero leaves them in place.
				int r = nativeHotspotLogUpload(nativeHandle);
				if (r == 0) {
					nativeHotspotLogClear(nativeHandle);
				}
			} else {
				nativeHotspotLogClear(nativeHandle);
			}

			/* configuration */
			if ((notifications & DS_CONNECT_N_CONFIG) != 0) {
				hotspotLog(TAG, "Configuration update pending");
				doConfigUpdate();
				hotspotLog(TAG, "Configuration update done");
			}

			if ((notifications & DS_CONNECT_N_LOCAL_TEMPLATES) != 0) {
				nativeHotspotUpdateTemplates(nativeHandle);
			}

			/* software */
			if ((notifications & DS_CONNECT_N_SOFTWARE) != 0) {
				// The update URL is cached in preferences, so once stored, later notifications
				// reuse it without asking the library. If the library returns null, putString with
				// null removes the key and the next notification asks again.
				SharedPreferences prefs = mContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
				String url = prefs.getString(SETTINGS_SOFTWARE_UPDATE_URL, null);
				if (url == null) {
					url = nativeHotspotSoftwareUpdateURL(nativeHandle);
					SharedPreferences.Editor prefedit = prefs.edit();
					prefedit.putString(SETTINGS_SOFTWARE_UPDATE_URL, url);
					prefedit.commit();
				}
				if (url != null) {
					Intent intent = new Intent(ACTION_SOFTWARE_UPDATE);
					intent.putExtra("url", url);
					intent.setPackage(mContext.getPackageName());
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				} else {
					hotspotLog(TAG, "No update URL found");
				}
			}
		}
	}

	/**
	 * Asks the library to apply a configuration update; a negative result is only logged. For any
	 * other result it saves the SIM-lock carrier codes the library now reports, then broadcasts
	 * ACTION_CONFIG_UPDATE, so receivers find the codes already stored.
	 */
	void doConfigUpdate() {
		hotspotLog(TAG, "doConfigUpdate called");

		LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(mContext);
		int result = nativeHotspotConfigUpdate(nativeHandle);
		if (result < 0) {
			hotspotLog(TAG, "doConfigUpdate failed");
		} else {
			SharedPreferences prefs = mContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
			SharedPreferences.Editor prefedit = prefs.edit();
			prefedit.putString(SETTINGS_SIM_LOCK_CARRIER_CODES,
					nativeHotspotGetSIMlockCarrierCodes(nativeHandle));
			prefedit.commit();

			Intent cfgIntent = new Intent(ACTION_CONFIG_UPDATE);
			cfgIntent.setPackage(mContext.getPackageName());
			mgr.sendBroadcast(cfgIntent);
		}
	}

	/**
	 * Stores the library's state string under SETTINGS_LIBRARY_STATE. The constructor passes that
	 * string back to nativeHotspotInit, letting a later instance start from it.
	 */
	void hotspotSaveState() {
		String s = nativeHotspotGetLibraryState(nativeHandle);

		SharedPreferences prefs = mContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putString(SETTINGS_LIBRARY_STATE, s);
		prefedit.commit();
	}

	/* instance */

	/**
	 * Called after a connection has been made by the Wifi manager
	 */
	public void hotspotLogin(SSID ssid, String bssid) {
		// Runs on a new thread and returns at once. LOGIN_STARTED and the native login happen
		// under syncObj, and the result intent is chosen there. The result is broadcast in
		// finally, after the lock is released, with ssid and bssid added; any Throwable becomes
		// LOGIN_FAILED.
		new Thread() {
			@Override
			public void run() {
				Intent i3 = null;
				try {
					synchronized (syncObj) {
						Intent i2 = new Intent(LOGIN_STARTED);
						i2.putExtra("ssid", ssid.getString());
						i2.putExtra("bssid", bssid);
						i2.setPackage(mContext.getPackageName());
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(i2);

						hotspotLog(TAG, "Calling login for SSID: " + ssid.toString()
								+ " BSSID: " + bssid);
						int result = nativeHotspotLogin(nativeHandle, ssid.getBytes(), bssid);
						// Notice results drain notifications before the outcome is mapped. For 51,
						// any message or config broadcasts therefore go out before
						// LOGIN_SUCCESSFUL.
						if ((result == DS_CONNECT_OK_NOTICE)
								|| (result == DS_CONNECT_NOTICE)
								|| (result == DS_CONNECT_OK_NO_LOGIN_NOTICE)) {
							processNotifications();
						}
						switch (result) {
							default:
								i3 = new Intent(LOGIN_FAILED);
								break;
							case DS_CONNECT_OK:
							case DS_CONNECT_OK_NOTICE:
								i3 = new Intent(LOGIN_SUCCESSFUL);
								break;
							case DS_CONNECT_OK_NO_LOGIN:
							case DS_CONNECT_OK_NO_LOGIN_NOTICE:
								i3 = new Intent(LOGIN_NONE_REQUIRED);
								break;
							case DS_CONNECT_NO_CREDENTIALS:
								i3 = new Intent(LOGIN_NO_ACCOUNT);
								break;
							case DS_CONNECT_NEED_TC_ACCEPT:
								i3 = new Intent(LOGIN_NEED_TC_ACCEPT);
								break;
							// Reported as a failure with blacklisted=true, so receivers can tell
							// it apart from other failed logins.
							case DS_CONNECT_BLACKLISTED:
								hotspotLog(TAG, "server blacklisted network " + ssid);
								i3 = new Intent(LOGIN_FAILED);
								i3.putExtra("blacklisted", true);
								break;
						}
					}
				} catch (Throwable t) {
					hotspotLog(TAG, "Throwable in hotspotLogin: " + t.toString());
					i3 = new Intent(LOGIN_FAILED);
				} finally {
					if (i3 != null) {
						i3.putExtra("ssid", ssid.getString());
						i3.putExtra("bssid", bssid);
						i3.setPackage(mContext.getPackageName());
						hotspotLog(TAG, "login intent broadcast = " + i3);
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(i3);
					}
				}
			}
		}.start();
	}

	/**
	 * Maps the stored string: "pending" to 151, "complete" to 150, and anything else, including
	 * the default "unknown", to 153.
	 */
	private int getRegState() {
		int state = DS_CONNECT_REG_UNKNOWN;

		SharedPreferences prefs = mContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
		String registrationStatus = prefs.getString(SETTINGS_REGISTRATION_STATUS, "unknown");
		if (registrationStatus != null) {
			if (registrationStatus.equals("pending")) {
				state = DS_CONNECT_REG_PENDING;
			} else if (registrationStatus.equals("complete")) {
				state = DS_CONNECT_REG_COMPLETE;
			}
		}
		return (state);
	}

	/**
	 * Runs under syncObj. The currentState argument is only logged; the stored preference picks
	 * the native call, a full registration when pending and a re-registration otherwise. The
	 * native result is broadcast as "pending", "complete" or "unknown".
	 */
	private void _hotspotRegister(int currentState) {
		synchronized (syncObj) {
			int state = currentState;

			hotspotLog(TAG, "hotspotRegister: state = " + state);
			if (getRegState() != DS_CONNECT_REG_PENDING) {
				hotspotLog(TAG, "hotspotRegister: re-registering device");
				state = nativeHotspotReRegisterDevice(nativeHandle);
			} else {
				hotspotLog(TAG, "hotspotRegister: registering device");
				state = nativeHotspotRegisterDevice(nativeHandle);
			}
			hotspotLog(TAG, "hotspotRegister: new state = " + state);

			Intent intent = new Intent(ACTION_REGISTRATION_CHANGE);
			if (state == DS_CONNECT_REG_PENDING) {
				intent.putExtra("registered", "pending");
			} else if (state == DS_CONNECT_REG_COMPLETE) {
				intent.putExtra("registered", "complete");
			} else {
				intent.putExtra("registered", "unknown");
			}
			intent.setPackage(mContext.getPackageName());
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	}

	/**
	 * Starts a thread for _hotspotRegister and returns immediately; a Throwable there is logged
	 * and no broadcast follows.
	 */
	public void hotspotRegister(final int currentState) {
		new Thread() {
			@Override
			public void run() {
				try {
					_hotspotRegister(currentState);
				} catch (Throwable t) {
					hotspotLog(TAG, "Throwable in hotspotRegister thread: " + t.toString());
				}
			}
		}.start();
	}

	/**
	 * Does nothing unless HotspotUtil reports Wi-Fi connected. Otherwise it hands the SSID and the
	 * stripped BSSID to the threaded hotspotLogin.
	 */
	public void hotspotLogin(WifiInfo wifi) {
		if (HotspotUtil.isWifiConnected(mContext, wifi)) {
			final SSID ssid = new SSID(wifi);
			final String bssid = HotspotUtil.stripBssid(wifi.getBSSID());

			hotspotLog(TAG, "SSID=<" + ssid.getString() + ">");

			hotspotLogin(ssid, bssid);
		}
	}

	/**
	 * Uses the same connection check as login. Unlike login, the whole thread body, including the
	 * final broadcast, runs inside syncObj.
	 */
	public void hotspotLogout(WifiInfo wifi) {
		if (HotspotUtil.isWifiConnected(mContext, wifi)) {
			final SSID ssid = new SSID(wifi);
			final String bssid = HotspotUtil.stripBssid(wifi.getBSSID());

			new Thread() {
				@Override
				public void run() {
					synchronized (syncObj) {
						Intent i2 = null;

						try {
							i2 = new Intent(LOGOUT_STARTED);
							i2.putExtra("ssid", ssid.getString());
							i2.putExtra("bssid", bssid);
							i2.setPackage(mContext.getPackageName());
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(i2);

							hotspotLog(TAG, "Calling logout");
							// The LOGOUT_STARTED intent is reused by changing its action, so the
							// result keeps its ssid and bssid extras; 0 from the library means
							// success. An intent created in the catch block carries neither extra.
							if (nativeHotspotLogout(nativeHandle) == 0) {
								i2.setAction(LOGOUT_SUCCESSFUL);
							} else {
								i2.setAction(LOGOUT_FAILED);
							}
						} catch (Throwable t) {
							hotspotLog(TAG, "Throwable in hotspotLogout thread: " + t.toString());
							i2 = new Intent(LOGOUT_FAILED);
						} finally {
							if (i2 != null) {
								i2.setPackage(mContext.getPackageName());
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(i2);
							}
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Determine if logout is possible
	 *
	 * @return boolean
	 */
	public boolean hotspotCanLogout() {
		synchronized (syncObj) {
			boolean result = nativeHotspotCanLogout(nativeHandle);

			return (result);
		}
	}

	/**
	 * Disable logout for this network
	 */
	public void hotspotDisableLogout() {
		nativeHotspotDisableLogout(nativeHandle);
	}

	/**
	 * Enable logout for this network
	 */
	public void hotspotEnableLogout() {
		nativeHotspotEnableLogout(nativeHandle);
	}

	public String hotspotUuid() {
		String result = null;

		result = nativeHotspotUuid(nativeHandle);
		return (result);
	}

	public String hotspotHotspotMessage() {
		String result = null;

		synchronized (syncObj) {
			result = nativeHotspotHotspotMessage(nativeHandle);
		}
		return (result);
	}

	public String hotspotVersion() {
		String result = null;

		result = nativeHotspotVersion();
		return (result);
	}

	public String hotspotRegUrl() {
		String result = null;

		synchronized (syncObj) {
			result = nativeHotspotRegUrl(nativeHandle);
		}
		return (result);
	}

	public String hotspotGetSig() {
		String result = null;

		synchronized (syncObj) {
			result = nativeHotspotGetSig(nativeHandle);
		}
		return (result);
	}

	static String USER_AGENT = null;

	public String hotspotGetUserAgent() {
		return USER_AGENT;
	}

	/**
	 * Records the flag only in preferences; hotspotEasywifiNetworkEnable calls this after the
	 * library reports success.
	 */
	public void hotspotEasywifiNetworkEnableLocally() {
		SharedPreferences prefs = mContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
		SharedPreferences.Editor prefedit = prefs.edit();

		prefedit.putBoolean(SETTINGS_EASYWIFI_ENABLED, true);
		prefedit.commit();
	}

	/**
	 * The preference is written only when the native call returns true, so a failed enable leaves
	 * the stored flag as it was.
	 */
	public boolean hotspotEasywifiNetworkEnable(int cpid, boolean consent_required) {
		boolean result = false;

		synchronized (syncObj) {
			result = nativeHotspotEasywifiNetworkEnable(nativeHandle, cpid, consent_required);
		}
		if (result == true) {
			hotspotEasywifiNetworkEnableLocally();
		}
		return (result);
	}

	/**
	 * Clears the preference only; no native call is made here.
	 */
	public void hotspotEasywifiNetworkDisable() {
		SharedPreferences prefs = mContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
		SharedPreferences.Editor prefedit = prefs.edit();

		prefedit.putBoolean(SETTINGS_EASYWIFI_ENABLED, false);
		prefedit.commit();
	}

	/**
	 * Reads the stored flag, which is false when it has never been written.
	 */
	public boolean hotspotEasywifiNetworkIsEnabled() {
		boolean result = false;

		SharedPreferences prefs = mContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
		result = prefs.getBoolean(SETTINGS_EASYWIFI_ENABLED, false);

		return (result);
	}

	public boolean hotspotCommunityMessageEnable() {
		synchronized (syncObj) {
			return nativeHotspotCommunityMessageEnable(nativeHandle);
		}
	}

	public boolean hotspotCommunityMessageDisable() {
		synchronized (syncObj) {
			return nativeHotspotCommunityMessageDisable(nativeHandle);
		}
	}

	public boolean hotspotCommunityMessageIsEnabled() {
		synchronized (syncObj) {
			return nativeHotspotCommunityMessageIsEnabled(nativeHandle);
		}
	}

	/**
	 * A null cur_ssid reaches the library as a null byte array.
	 */
	public void hotspotLocationUpdate(double latitude, double longitude, double altitude,
			float accuracy, String localities, SSID cur_ssid, String cur_bssid) {
		synchronized (syncObj) {
			byte[] ssid = null;
			if (cur_ssid != null) {
				ssid = cur_ssid.getBytes();
			}

			nativeHotspotLocationUpdate(nativeHandle, latitude, longitude, altitude, accuracy,
					localities, ssid, cur_bssid);
		}
	}

	public int hotspotAccountExists(String username, String password) {
		synchronized (syncObj) {
			return nativeHotspotAccountExists(nativeHandle, username, password);
		}
	}

	public boolean hotspotAccountAddDevice() {
		synchronized (syncObj) {
			return nativeHotspotAccountAddDevice(nativeHandle);
		}
	}

	public int hotspotAccountCreate(String username, String password, boolean consent_required) {
		synchronized (syncObj) {
			return nativeHotspotAccountCreate(nativeHandle, username, password, consent_required);
		}
	}

	public int hotspotAccountEdit(int action) {
		synchronized (syncObj) {
			return nativeHotspotAccountEdit(nativeHandle, action);
		}
	}

	/**
	 * Reads the current connection on the calling thread, then starts and returns a thread that
	 * runs the test under syncObj, so callers can join it. ALIVE_STARTED carries a starttime. The
	 * result intent carries an endtime unless a Throwable was caught.
	 */
	public Thread hotspotTestNetwork(Context context) {
		hotspotLog(TAG, "testNetwork (this:" + this + ") " +
				"(nativeHandle:" + nativeHandle + ")");
		WifiManager wmtemp;
		wmtemp = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		WifiInfo wifiInfo = wmtemp.getConnectionInfo();
		final SSID ssid = new SSID(wifiInfo);
		final String bssid =
				(wifiInfo.getBSSID() != null ? HotspotUtil.stripBssid(wifiInfo.getBSSID()) : null);

		Thread t = new Thread() {
			@Override
			public void run() {
				synchronized (syncObj) {
					Intent i2 = new Intent(ALIVE_STARTED);

					if (ssid.length() > 0) {
						i2.putExtra("ssid", ssid.getString());
					}
					if (bssid != null) {
						i2.putExtra("bssid", bssid);
					}
					i2.putExtra("starttime", System.currentTimeMillis());
					i2.setPackage(mContext.getPackageName());
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(i2);

					try {
						byte[] s = null;
						String b = null;

						// SSID and BSSID are sent only as a pair: if either is missing both are
						// null, so an empty SSID with a known BSSID sends (null, null).
						if ((ssid.length() > 0) && (bssid != null)) {
							s = ssid.getBytes();
						}
						if ((bssid != null) && ssid.length() > 0) {
							b = bssid;
						}
						hotspotLog(TAG, "Calling test network for SSID: " + ssid + " BSSID: "
								+ b);
						int result = nativeHotspotTestNetwork(nativeHandle, s, b);
						switch (result) {
							case DS_CONNECT_ALIVE:
								i2 = new Intent(ALIVE);
								break;
							case DS_CONNECT_ALIVE_NOTICE:
								processNotifications();
								i2 = new Intent(ALIVE);
								break;
							default:
								i2 = new Intent(NOT_ALIVE);
								break;
						}
						i2.putExtra("endtime", System.currentTimeMillis());
					} catch (Throwable t) {
						hotspotLog(TAG, "Throwable in hotspotTestNetwork thread: "
								+ t.toString());
						i2 = new Intent(NOT_ALIVE);
					} finally {
						// The result carries a bssid only alongside a non-empty ssid, whereas
						// ALIVE_STARTED adds each one on its own.
						if (ssid.length() > 0) {
							i2.putExtra("ssid", ssid.getString());
							if (bssid != null) {
								i2.putExtra("bssid", bssid);
							}
						}
						hotspotLog(TAG, "test network intent broadcast = " + i2);
						i2.setPackage(mContext.getPackageName());
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(i2);
					}
				}
			}
		};
		t.start();

		return (t);
	}

	public boolean hotspotMapIsBroken() {
		boolean res;

		res = nativeHotspotMapIsBroken(nativeHandle);
		return (res);
	}

	public synchronized static void hotspotLog(String subs, String msg) {
		long theTime = System.currentTimeMillis();
		if (loggingEnabled) {
			Log.e(subs, "@" + theTime + ": " + msg);
		}
		nativeHotspotLog(subs + " [" + theTime + "] " + msg);
	}

	/**
	 * Sends the whole stack trace text as one log message.
	 */
	public static void hotspotLogStackTrace(String subs, Throwable t) {
		hotspotLog(subs, Log.getStackTraceString(t));
	}

	/**
	 * This and the following getters call the library directly with the handle and do not take
	 * syncObj.
	 */
	public int hotspotGetGpsMinAccuracy() {
		return nativeHotspotGetGpsMinAccuracy(nativeHandle);
	}

	public int hotspotGetGpsTimeout() {
		return nativeHotspotGetGpsTimeout(nativeHandle);
	}

	public int hotspotGetRSSiMin() {
		return nativeHotspotGetRSSiMin(nativeHandle);
	}

	public int hotspotGetRSSiMax() {
		return nativeHotspotGetRSSiMax(nativeHandle);
	}

	public int hotspotGetRSSiLimitPercent() {
		return nativeHotspotGetRSSiLimitPercent(nativeHandle);
	}

	public int hotspotGetWifiOnlyRetryInitial() {
		return nativeHotspotGetWifiOnlyRetryInitial(nativeHandle);
	}

	public int hotspotGetWifiOnlyRetryMaximum() {
		return nativeHotspotGetWifiOnlyRetryMaximum(nativeHandle);
	}

	public int hotspotGetWifiOnlyRetryMultiplier() {
		return nativeHotspotGetWifiOnlyRetryMultiplier(nativeHandle);
	}

	public int hotspotGetOffloadRetryInitial() {
		return nativeHotspotGetOffloadRetryInitial(nativeHandle);
	}

	public int hotspotGetOffloadRetryMaximum() {
		return nativeHotspotGetOffloadRetryMaximum(nativeHandle);
	}

	public int hotspotGetOffloadRetryMultiplier() {
		return nativeHotspotGetOffloadRetryMultiplier(nativeHandle);
	}

	public int hotspotGetScanListAgingMissedLimit() {
		return nativeHotspotGetScanListAgingMissedLimit(nativeHandle);
	}

	public int hotspotGetScanListAgingValidLimit() {
		return nativeHotspotGetScanListAgingValidLimit(nativeHandle);
	}

	public int hotspotGetAliveCheckPeriod() {
		return nativeHotspotGetAliveCheckPeriod(nativeHandle);

	}

	public int hotspotGetOftSeenMaxNoticeFrequency() {
		return nativeHotspotGetOftSeenMaxNoticeFrequency(nativeHandle);

	}

	public int hotspotGetOftSeenMaxNoticeTimes() {
		return nativeHotspotGetOftSeenMaxNoticeTimes(nativeHandle);

	}

	public int hotspotGetOftSeenMinUniqueDays() {
		return nativeHotspotGetOftSeenMinUniqueDays(nativeHandle);

	}

	public int hotspotGetOftSeenDaysLimit() {
		return nativeHotspotGetOftSeenDaysLimit(nativeHandle);

	}

	public int hotspotGetOftSeenMaxNoConnect() {
		return nativeHotspotGetOftSeenMaxNoConnect(nativeHandle);
	}

	public int hotspotGetOftSeenMaxIngnoreUnseen() {
		return nativeHotspotGetOftSeenMaxIngnoreUnseen(nativeHandle);
	}

	/**
	 * Each call builds a new HotspotScriptStore on the context; stored credentials are keyed by
	 * cpid.
	 */
	private void saveCredentials(final int cpid, final String username, final String password) {
		HotspotScriptStore store = new HotspotScriptStore(mContext);
		store.credStoreCredSet(username, password, cpid);
	}

	private void deleteCredentials(final int cpid) {
		HotspotScriptStore store = new HotspotScriptStore(mContext);
		store.credStoreCredDelete(cpid);
	}

	/**
	 * Runs under syncObj. When store_personal_creds_locally is true, the real credentials are
	 * saved locally first and the library receives only the prefix-plus-cpid pair. Otherwise the
	 * library receives them unchanged.
	 */
	public boolean hotspotCredentialAdd(int cpid, String username, String password) {
		synchronized (syncObj) {
			if (mContext.getResources().getBoolean(R.bool.store_personal_creds_locally)) {
				saveCredentials(cpid, username, password);
				username = LOCAL_CRED_USERNAME_STORAGE_PREFIX + cpid;
				password = LOCAL_CRED_PASSWORD_STORAGE_PREFIX + cpid;
			}
			return nativeHotspotCredentialAdd(nativeHandle, cpid, username, password);
		}
	}

	/**
	 * When local storage is on, deletes the local copy first, then the library's entry. The return
	 * value comes from the native call only.
	 */
	public boolean hotspotCredentialDelete(int cpid) {
		synchronized (syncObj) {
			if (mContext.getResources().getBoolean(R.bool.store_personal_creds_locally)) {
				deleteCredentials(cpid);
			}
			return nativeHotspotCredentialDelete(nativeHandle, cpid);
		}
	}

	/**
	 * Applies the same local-storage swap as hotspotCredentialAdd, but for an edit.
	 */
	public boolean hotspotCredentialEdit(int cpid, String username, String password) {
		synchronized (syncObj) {
			if (mContext.getResources().getBoolean(R.bool.store_personal_creds_locally)) {
				saveCredentials(cpid, username, password);
				username = LOCAL_CRED_USERNAME_STORAGE_PREFIX + cpid;
				password = LOCAL_CRED_PASSWORD_STORAGE_PREFIX + cpid;
			}
			return nativeHotspotCredentialEdit(nativeHandle, cpid, username, password);
		}
	}

	public void hotspotSetRegistration(int ackStatus) {
		synchronized (syncObj) {
			nativeHotspotSetRegistration(nativeHandle, ackStatus);
		}
	}

	public String hotspotGetTC(byte[] ssid, String bssid) {
		return nativeHotspotGetTC(nativeHandle, ssid, bssid);
	}

	public boolean hotspotAcceptTC(byte[] ssid, String bssid) {
		return nativeHotspotAcceptTC(nativeHandle, ssid, bssid);
	}

	public String hotspotGetPostLoginMessage(byte[] ssid, String bssid) {
		return nativeHotspotGetPostLoginMessage(nativeHandle, ssid, bssid);
	}

	public int hotspotTestDnsLatency() {
		return nativeHotspotTestDnsLatency(nativeHandle);
	}

	public double hotspotPingTest(String destination, int number_pings, int packet_size,
			double acceptable_latency) {
		return nativeHotspotPingTest(nativeHandle, destination, number_pings, packet_size,
				acceptable_latency);
	}

	public double hotspotGetQosScore(double pingscore, double pingweight, double link_speed_kbps,
			double link_speed_max, double link_weight) {
		return nativeHotspotGetQosScore(nativeHandle, pingscore, pingweight, link_speed_kbps,
				link_speed_max, link_weight);
	}

	public int hotspotGetQosLinkMax() {
		return nativeHotspotGetQosLinkMax(nativeHandle);
	}

	public double hotspotGetQosLinkWeight() {
		return nativeHotspotGetQosLinkWeight(nativeHandle);
	}

	public int hotspotGetQosPingBurst() {
		return nativeHotspotGetQosPingBurst(nativeHandle);
	}

	public double hotspotGetQosPingWeight() {
		return nativeHotspotGetQosPingWeight(nativeHandle);
	}

	public double hotspotGetQosThreshold() {
		return nativeHotspotGetQosThreshold(nativeHandle);
	}

	public double hotspotGetQosLinkScore(double link_speed_kbps, double link_speed_max,
			double link_weight) {
		return nativeHotspotGetQosLinkScore(nativeHandle, link_speed_kbps, link_speed_max,
				link_weight);
	}

	/**
	 * Unlike hotspotTestNetwork, this runs on the calling thread and waits while another thread
	 * holds syncObj. SSID and BSSID are sent only as a pair. The native result is not passed back,
	 * and a Throwable is logged and dropped.
	 */
	public void hotspotQoSReport(Context context, String json) {
		hotspotLog(TAG, "hotspotQoSReport (this:" + this + ") (nativeHandle:" + nativeHandle + ")");
		WifiManager wmtemp;
		wmtemp = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wmtemp.getConnectionInfo();
		final SSID ssid = new SSID(wifiInfo);
		final String bssid =
				(wifiInfo.getBSSID() != null ? HotspotUtil.stripBssid(wifiInfo.getBSSID()) : null);

		synchronized (syncObj) {
			try {
				byte[] s = null;
				String b = null;

				if ((ssid.length() > 0) && (bssid != null)) {
					s = ssid.getBytes();
				}
				if ((bssid != null) && ssid.length() > 0) {
					b = bssid;
				}
				hotspotLog(TAG, "Calling QoSReport for payload: " + json);
				nativeHotspotQoSReport(nativeHandle, s, b, json);
			} catch (Throwable t) {
				hotspotLog(TAG, "Throwable in hotspotQoSReport thread: " + t.toString());
			}
		}
	}

	/* Get last ping average in milliseconds. */
	public double hotspotGetPingAvg() {
		return nativeHotspotGetPingAvg(nativeHandle);
	}

	/* Get last ping standard deviation in milliseconds. */
	public double hotspotGetPingStddev() {
		return nativeHotspotGetPingStddev(nativeHandle);
	}

	/* Get last ping number of pings sent. */
	public int hotspotGetPingNpings() {
		return nativeHotspotGetPingNpings(nativeHandle);
	}

	/* Get last ping number of successful pings. */
	public int hotspotGetPingNsuccess() {
		return nativeHotspotGetPingNsuccess(nativeHandle);
	}

	public int hotspotGetQosMaxFailures() {
		return nativeHotspotGetQosMaxFailures(nativeHandle);
	}

	public int hotspotGetRadioControlPolicyPollPeriod() {
		return nativeHotspotGetRadioControlPolicyPollPeriod(nativeHandle);
	}

	public int hotspotGetRadioControlPolicyWaitTime() {
		return nativeHotspotGetRadioControlPolicyWaitTime(nativeHandle);
	}

	public int hotspotGetRadioControlCDMARssiThreshold() {
		return nativeHotspotGetRadioControlCDMARssiThreshold(nativeHandle);
	}

	public int hotspotGetRadioControlCDMAEcioThreshold() {
		return nativeHotspotGetRadioControlCDMAEcioThreshold(nativeHandle);
	}

	public int hotspotGetRadioControlEVDORssiThreshold() {
		return nativeHotspotGetRadioControlEVDORssiThreshold(nativeHandle);
	}

	public int hotspotGetRadioControlEVDOEcioThreshold() {
		return nativeHotspotGetRadioControlEVDOEcioThreshold(nativeHandle);
	}

	public int hotspotGetRadioControlGSMSignalStrengthThreshold() {
		return nativeHotspotGetRadioControlGSMSignalStrengthThreshold(nativeHandle);
	}

	public int hotspotGetRadioControlBatteryLevelThreshold() {
		return nativeHotspotGetRadioControlBatteryLevelThreshold(nativeHandle);
	}

	public long hotspotGetRadioControlUserDisabledBackoff() {
		return nativeHotspotGetRadioControlUserDisabledBackoff(nativeHandle);
	}

	public String hotspotGetSIMlockCarrierCodes() {
		return nativeHotspotGetSIMlockCarrierCodes(nativeHandle);
	}

	public String hotspotGetPreferredPartnersNetworks() {
		return nativeHotspotGetPreferredPartnersNetworks(nativeHandle);
	}

	public String hotspotGetLibraryState() {
		return nativeHotspotGetLibraryState(nativeHandle);
	}

	public int hotspotGetRadioControlEnableDisable() {
		return nativeHotspotGetRadioControlEnableDisable(nativeHandle);
	}

	/**
	 * Each check re-reads the mask from the library. A mask of 33 (32 | 1) makes only the
	 * out-of-service and signal-strength checks true.
	 */
	public boolean hotspotIsRadioControlStateOutServiceEnabled() {
		int radioControlEnableDisable = hotspotGetRadioControlEnableDisable();
		return ((radioControlEnableDisable & RADIO_CONTROL_STATE_OUT_SERVICE_FLAG) != 0);
	}

	public boolean hotspotIsRadioControlScreenLockingEnabled() {
		int radioControlEnableDisable = hotspotGetRadioControlEnableDisable();
		return ((radioControlEnableDisable & RADIO_CONTROL_SCREEN_LOCK_CHECK_FLAG) != 0);
	}

	public boolean hotspotIsRadioControlRoamingCheckEnabled() {
		int radioControlEnableDisable = hotspotGetRadioControlEnableDisable();
		return ((radioControlEnableDisable & RADIO_CONTROL_ROAMING_CHECK_FLAG) != 0);
	}

	public boolean hotspotIsRadioControlUserDisablingEnabled() {
		int radioControlEnableDisable = hotspotGetRadioControlEnableDisable();
		return ((radioControlEnableDisable & RADIO_CONTROL_USER_DISABLING_CHECK_FLAG) != 0);
	}

	public boolean hotspotIsRadioControlUSBChargerEnabled() {
		int radioControlEnableDisable = hotspotGetRadioControlEnableDisable();
		return ((radioControlEnableDisable & RADIO_CONTROL_USB_CHARGER_CHECK_FLAG) != 0);
	}

	public boolean hotspotIsRadioControlSignalStrengthEnabled() {
		int radioControlEnableDisable = hotspotGetRadioControlEnableDisable();
		return ((radioControlEnableDisable & RADIO_CONTROL_SIGNAL_STRENGTH_CHECK_FLAG) != 0);
	}

	/**
	 * Synchronous re-registration under syncObj; unlike _hotspotRegister, it sends no broadcast
	 * and just returns the native state.
	 */
	public int hotspotReRegisterDevice() {
		int result = 0;

		synchronized (syncObj) {
			result = nativeHotspotReRegisterDevice(nativeHandle);
		}
		return result;
	}

	public void hotspotDisconnect() {
		synchronized (syncObj) {
			nativeHotspotDisconnect(nativeHandle);
		}
	}

	@Override
	protected void finalize() {
		// Releases the native instance when the object is garbage-collected, at a time the JVM
		// chooses.
		nativeHotspotFinalize(nativeHandle);
	}

	/* native methods; please place in alphabetical order */

	private native boolean nativeHotspotAcceptTC(int handle, byte ssid[], String bssid);

	private native boolean nativeHotspotAccountAddDevice(int handle);

	private native int nativeHotspotAccountCreate(int handle, String username,
			String password, boolean consent_required);

	private native int nativeHotspotAccountEdit(int handle, int action);

	private native int nativeHotspotAccountExists(int handle, String username, String password);

	private native boolean nativeHotspotCanLogout(int handle);

	private native boolean nativeHotspotCommunityMessageDisable(int handle);

	private native boolean nativeHotspotCommunityMessageEnable(int handle);

	private native boolean nativeHotspotCommunityMessageIsEnabled(int handle);

	private native int nativeHotspotConfigUpdate(int handle);

	private native boolean nativeHotspotCredentialAdd(int handle, int cpid, String username,
			String password);

	private native boolean nativeHotspotCredentialDelete(int handle, int cpid);

	private native boolean nativeHotspotCredentialEdit(int handle, int cpid, String username,
			String password);

	private native void nativeHotspotDisableLogout(int handle);

	private native void nativeHotspotDisconnect(int handle);

	private native boolean nativeHotspotEasywifiNetworkEnable(int handle, int cpid,
			boolean consent_required);

	private native void nativeHotspotEnableLogout(int handle);

	private native void nativeHotspotFinalize(int handle);

	private native int nativeHotspotGetAliveCheckPeriod(int handle);

	/**
	 * Gives the string that hotspotSaveState stores and that the constructor passes back as
	 * librarySettings.
	 */
	private native String nativeHotspotGetLibraryState(int handle);

	private native int nativeHotspotGetGpsMinAccuracy(int handle);

	private native int nativeHotspotGetGpsTimeout(int handle);

	private native int nativeHotspotGetOffloadRetryInitial(int handle);

	private native int nativeHotspotGetOffloadRetryMaximum(int handle);

	private native int nativeHotspotGetOffloadRetryMultiplier(int handle);

	private native int nativeHotspotGetOftSeenDaysLimit(int handle);

	private native int nativeHotspotGetOftSeenMaxIngnoreUnseen(int handle);

	private native int nativeHotspotGetOftSeenMaxNoConnect(int handle);

	private native int nativeHotspotGetOftSeenMaxNoticeFrequency(int handle);

	private native int nativeHotspotGetOftSeenMaxNoticeTimes(int handle);

	private native int nativeHotspotGetOftSeenMinUniqueDays(int handle);

	private native int nativeHotspotGetPassiveMode(int handle);

	/* Get last ping average in milliseconds. */
	private native double nativeHotspotGetPingAvg(int handle);

	/* Get last ping number of pings sent. */
	private native int nativeHotspotGetPingNpings(int handle);

	/* Get last ping number of successful pings. */
	private native int nativeHotspotGetPingNsuccess(int handle);

	/* Get last ping standard deviation in milliseconds. */
	private native double nativeHotspotGetPingStddev(int handle);

	private native String nativeHotspotGetPostLoginMessage(int handle, byte ssid[], String bssid);

	private native String nativeHotspotGetPreferredPartnersNetworks(int handle);

	private native int nativeHotspotGetQosLinkMax(int handle);

	private native double nativeHotspotGetQosLinkScore(int handle, double link_speed,
			double link_speed_max, double link_weight);

	private native double nativeHotspotGetQosLinkWeight(int handle);

	private native int nativeHotspotGetQosMaxFailures(int handle);

	private native int nativeHotspotGetQosPingBurst(int handle);

	private native double nativeHotspotGetQosPingWeight(int handle);

	private native double nativeHotspotGetQosScore(int handle, double ping_score,
			double ping_weight, double link_speed, double link_speed_max,
			double link_weight);

	private native double nativeHotspotGetQosThreshold(int handle);

	private native int nativeHotspotGetRSSiLimitPercent(int handle);

	private native int nativeHotspotGetRSSiMax(int handle);

	private native int nativeHotspotGetRSSiMin(int handle);

	private native int
			nativeHotspotGetRadioControlBatteryLevelThreshold(int handle);

	private native int nativeHotspotGetRadioControlCDMAEcioThreshold(int handle);

	private native int nativeHotspotGetRadioControlCDMARssiThreshold(int handle);

	private native int nativeHotspotGetRadioControlEVDOEcioThreshold(int handle);

	private native int nativeHotspotGetRadioControlEVDORssiThreshold(int handle);

	private native int nativeHotspotGetRadioControlEnableDisable(int handle);

	private native int
			nativeHotspotGetRadioControlGSMSignalStrengthThreshold(int handle);

	private native int nativeHotspotGetRadioControlPolicyPollPeriod(int handle);

	private native int nativeHotspotGetRadioControlPolicyWaitTime(int handle);

	private native long nativeHotspotGetRadioControlUserDisabledBackoff(int handle);

	private native String nativeHotspotGetSIMlockCarrierCodes(int handle);

	private native int nativeHotspotGetScanListAgingMissedLimit(int handle);

	private native int nativeHotspotGetScanListAgingValidLimit(int handle);

	private native String nativeHotspotGetSig(int handle);

	private native String nativeHotspotGetTC(int handle, byte ssid[], String bssid);

	private native int nativeHotspotGetWifiOnlyRetryInitial(int handle);

	private native int nativeHotspotGetWifiOnlyRetryMaximum(int handle);

	private native int nativeHotspotGetWifiOnlyRetryMultiplier(int handle);

	private native String nativeHotspotHotspotMessage(int handle);

	/**
	 * Returns the handle used by every other instance method; the constructor treats 0 as failure.
	 */
	private native int nativeHotspotInit(String serialno, String preferencesPath,
			String deviceId, int state,
			String keys[], String values[], Object androidContext, String locale,
			String librarySettings);

	private native void nativeHotspotLocationUpdate(int handle, double latitude,
			double longitude, double altitude, float accuracy, String localities,
			byte ssid[], String bssid);

	/**
	 * Static and takes no handle, which lets the static hotspotLog call it without an instance.
	 */
	private static native void nativeHotspotLog(String msg);

	private native void nativeHotspotLogClear(int handle);

	private native int nativeHotspotLogUpload(int handle);

	/**
	 * Returns one of the DS_CONNECT_ codes that hotspotLogin maps to a broadcast; the SSID travels
	 * as raw bytes.
	 */
	private native int nativeHotspotLogin(int handle, byte ssid[], String bssid);

	private native int nativeHotspotLogout(int handle);

	private native boolean nativeHotspotMapIsBroken(int handle);

	private native String nativeHotspotMessage(int handle);

	private native String nativeHotspotMessageURL(int handle);

	private native double nativeHotspotPingTest(int handle, String host,
			int number_pings, int packet_size, double acceptable_latency);

	private native int nativeHotspotQoSReport(int handle, byte ssid[], String bssid, String json);

	/**
	 * Returns a mask of DS_CONNECT_N_ bits, or -1 on error.
	 */
	private native int nativeHotspotNotifications(int handle);

	private native int nativeHotspotReRegisterDevice(int handle);

	private native String nativeHotspotRegUrl(int handle);

	private native int nativeHotspotRegisterDevice(int handle);

	static native void nativeHotspotSetLogFileName(String name);

	private native void nativeHotspotSetRegistration(int handle, int ackStatus);

	private native String nativeHotspotSoftwareUpdateURL(int handle);

	private native int nativeHotspotTestDnsLatency(int handle);

	/**
	 * hotspotTestNetwork maps the result to ALIVE or NOT_ALIVE. ssid and bssid arrive either both
	 * set or both null.
	 */
	private native int nativeHotspotTestNetwork(int handle, byte ssid[], String bssid);

	private native boolean nativeHotspotUpdateTemplates(int handle);

	private native String nativeHotspotUuid(int handle);

	private native String nativeHotspotVersion();

}
