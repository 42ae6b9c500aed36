/*
 * Holds the static helpers that the hotspot service code calls for Wi-Fi work. They cover BSSID
 * and SSID text conversion, connection and link-security checks, adding and enabling saved network
 * entries, carrier-lock and airplane-mode checks, and three triggers that switch the Wi-Fi radio
 * on or off. The Wi-Fi and analytics back ends are loaded by reflection from class names held in
 * string resources, and a fresh instance is built on every call. State shared between calls lives
 * in three places: an hourly package-scan cache in static fields, two volatile external-trigger
 * flags, and boolean flags in the "hotspotservice" preferences. Those preference flags record
 * whether the app or the user last switched Wi-Fi, and the external enable trigger reads them
 * back.
 */
package com.ixvirio.hotspot;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.StringTokenizer;

/*
 * Utility functions (avoids extensive javadoc).
 */
public class HotspotUtil {
	private static final String TAG = "HotspotUtil";
	/**
	 * Top-activity class names that isForegroundActivityWifiSettings treats as the system Wi-Fi
	 * settings screen; either one counts as a match.
	 */
	private static final String WIFI_SETTINGS_ACTIVITY_CLASS_2X = "com.android.settings.wifi.WifiSettings";
	private static final String WIFI_SETTINGS_ACTIVITY_CLASS_4X = "com.android.settings.SubSettings";

	/**
	 * Lookup table indexed by a nibble value 0 to 15, so hexString always emits lowercase digits.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();
	/**
	 * Time in milliseconds of the last full package scan; starting at 0 makes now - 0 exceed
	 * UPDATE_PERIOD, so the first call always scans.
	 */
	private static long pkgsLastUpdate = 0;
	/**
	 * Cache lifetime for the package scan: 3,600,000 ms is one hour.
	 */
	private static final long UPDATE_PERIOD = 3600000;
	/**
	 * Result of the last package scan, returned unchanged until UPDATE_PERIOD has passed.
	 */
	private static boolean isInstalled = false;

	/**
	 * Result codes of getLinkSecurity; UNKNOWN stays when no manager, no connection info, or no
	 * matching scan result is found.
	 */
	private static final int UNSECURE = 0;
	private static final int SECURE = 1;
	private static final int DISCONNECTED = 2;
	private static final int UNKNOWN = 3;

	/**
	 * Keys of boolean flags stored in the "hotspotservice" preferences file; each one reads as
	 * false until it has been written.
	 */
	private static final String SETTINGS_WIFI_APPLICATION_ENABLED = "wifi-app-enabled";
	private static final String SETTINGS_WIFI_APPLICATION_DISABLED = "wifi-app-disabled";
	private static final String SETTINGS_WIFI_USER_DISABLED = "wifi-user-disabled";

	// boolean variables used by triggerExternalEnableWifi

	/**
	 * Boolean indicates whether we want to send out response after receiving
	 * hotspot status notification from service
	 * */
	static volatile boolean externalTriggerNeedsScanningResponse = false;

	/**
	 * Boolean indicates whether we want to send out connection completion
	 * message via diagnostic receiver after external trigger
	 * */
	static volatile boolean externalTriggerNeedsConnectingResponse = false;

	/**
	 * Removes every colon, e.g. "00:11:22:33:44:55" becomes "001122334455"; null passes through as
	 * null.
	 */
	static String stripBssid(String bssid) {
		return (bssid == null) ? null : bssid.replace(":", "");
	}

	/**
	 * Reverses stripBssid only for exactly 12 characters, inserting a colon after every pair; any
	 * other length, including an already-colon form of 17 characters, is returned unchanged.
	 */
	static String unStripBssid(String bssid) {
		if (bssid == null) {
			return null;
		}
		if (bssid.length() != 12) {
			return bssid;
		}
		return bssid.substring(0, 2) + ":" + bssid.substring(2, 4) + ":" + bssid.substring(4, 6) + ":"
				+ bssid.substring(6, 8) + ":" + bssid.substring(8, 10) + ":" + bssid.substring(10, 12);
	}

	static String hexString(String s) {
		if (s == null) {
			return null;
		}

		String buf = s;
		// A leading double quote makes the code drop both the first and last characters, so
		// "\"ab\"" is encoded as ab.
		if (s.length() >= 2 && s.substring(0, 1).equals("\"")) {
			buf = s.substring(1, s.length() - 1);
		}
		// Bytes come from the platform default charset, so the hex length is twice the byte count,
		// not twice the character count.
		byte[] bytes = buf.getBytes();
		char[] chr = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking before the unsigned shift keeps the index in 0..15 even for negative bytes;
			// e.g. 'a' is 0x61, giving "6" then "1", so "ab" becomes "6162".
			chr[i * 2] = HEX[(bytes[i] & 0xf0) >>> 4];
			chr[i * 2 + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(chr);
	}

	/**
	 * Inverse of hexString: each pair of hex digits becomes one byte, so "6162" turns back into
	 * "ab"; the input must be an even-length run of hex digits, because a pair that is not hex
	 * makes parseInt throw NumberFormatException, which is not caught here.
	 */
	static String unhexString(String s) {
		if (s == null) {
			return null;
		}

		// x counts output bytes while n steps two characters at a time, so x always equals n / 2.
		byte[] bytes = new byte[s.length() / 2];
		for (int n = 0, x = 0, c = s.length(); n < c; n += 2, x++) {
			int i = Integer.parseInt(s.substring(n, n + 2), 16);
			bytes[x] = (byte) (i & 0xff);
		}
		return new String(bytes);
	}

	/**
	 * Normalises an SSID to the form used for comparisons: null gives "", a quoted SSID gives the
	 * hex of its inner text, and an unquoted value is returned as it is.
	 */
	static String hexSSID(String ssid) {
		if (ssid == null) {
			return "";
		} else if (ssid.length() >= 2 && ssid.substring(0, 1).equals("\"")) {
			return hexString(ssid.substring(1, ssid.length() - 1));
		} else {
			return ssid;
		}
	}

	/**
	 * Returns the MD5 digest of the default-charset bytes as 32 lowercase hex characters; null
	 * input, or any exception while hashing, yields null.
	 */
	static String md5(String s) {
		String result = null;

		if (s == null) {
			return result;
		}

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(s.getBytes());

			byte[] digest = md.digest();
			StringBuffer outstr = new StringBuffer();
			for (int i = 0; i < digest.length; ++i) {
				// toHexString drops leading zeros, so a byte 0x0a gives "a", which is padded to
				// "0a" to keep two characters per byte.
				String pad = Integer.toHexString((int) digest[i] & 0xff);
				if (pad.length() == 1) {
					pad = "0" + pad;
				}
				outstr.append(pad);
			}
			result = outstr.toString();
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Reports true only when every check passes: supplicant state COMPLETED, non-null BSSID and
	 * SSID, a non-zero IP address, a BSSID other than all zeros, and an active network of Wi-Fi
	 * type. Each failed check logs its reason and returns false.
	 */
	public static boolean isWifiConnected(Context ctx, WifiInfo wi) {

		// Callers may pass null, and the current connection info is then fetched from the system
		// Wi-Fi service.
		if (wi == null) {
			WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				wi = wm.getConnectionInfo();
			}
		}

		try {
			if (wi == null) {
				Hotspot.hotspotLog(TAG, "isWifiConnected: wi == null");
				return false;
			}

			if (wi.getSupplicantState() != SupplicantState.COMPLETED) {
				Hotspot.hotspotLog(TAG, "isWifiConnected: getSupplicantState == " + wi.getSupplicantState());
				return false;
			}

			if (wi.getBSSID() == null) {
				Hotspot.hotspotLog(TAG, "isWifiConnected: bssid == null");
				return false;
			}

			if (wi.getSSID() == null) {
				Hotspot.hotspotLog(TAG, "isWifiConnected: ssid == null");
				return false;
			}

			// getIpAddress returns 0 while no address has been assigned, so a completed
			// association without an address still counts as disconnected.
			if (wi.getIpAddress() == 0) {
				Hotspot.hotspotLog(TAG, "isWifiConnected: ipaddr == 0");
				return false;
			}

			// A BSSID of all zeros is treated the same as having no access point.
			if (stripBssid(wi.getBSSID()).equals("000000000000")) {
				Hotspot.hotspotLog(TAG, "isWifiConnected: bssid == 000000000000");
				return false;
			}

		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "isWifiConnected: exception " + e);
			return false;
		}

		// This runs outside the try block; a null active network falls through to the else branch
		// and returns false.
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		if (active != null && active.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;

		} else {
			Hotspot.hotspotLog(TAG, "isWifiConnected: active network not wifi " + active);
			return false;
		}
	}

	/**
	 * Plain substring tests on the scan capabilities text, so any entry naming WEP, WPA or RSN
	 * counts as secured; the argument must not be null.
	 */
	static boolean hasSecureCapabilities(String capabilities) {
		return capabilities.contains("WEP") || capabilities.contains("WPA") || capabilities.contains("RSN");
	}

	/**
	 * Any capabilities text containing EAP counts as enterprise security.
	 */
	static boolean hasEnterpriseSecureCapabilities(String capabilities) {
		return capabilities.contains("EAP");
	}

	/**
	 * Returns false at once unless this app's own package has the single name checked below.
	 * Otherwise the installed packages are scanned at most once per UPDATE_PERIOD, and calls in
	 * between return the cached isInstalled.
	 */
	public static boolean isPeerAppInstalled(Context context) {
		boolean isAppInstalled = false;
		String ourPkg = context.getPackageName();

		if (!ourPkg.equals("com.ixvirio.databooster"))
			return isAppInstalled;

		PackageManager pm = context.getPackageManager();
		long now = timeNow();

		if (now - pkgsLastUpdate >= UPDATE_PERIOD) {

			for (PackageInfo pkg : pm.getInstalledPackages(0)) {

				// Any other package whose name starts with the prefix sets the result; this app's
				// own package is excluded so it never detects itself.
				if (pkg.packageName != null && pkg.packageName.startsWith("com.ixvirio")
						&& !pkg.packageName.equals(ourPkg)) {
					isAppInstalled = true;
					break;
				}
			}

			// Both the result and the timestamp are stored only after a scan, so a scan that finds
			// nothing is also cached for the full hour.
			HotspotUtil.isInstalled = isAppInstalled;
			pkgsLastUpdate = now;
		} else {
			isAppInstalled = HotspotUtil.isInstalled;
		}

		return isAppInstalled;
	}

	static long timeNow() {
		return System.currentTimeMillis();
	}

	/**
	 * Loads the class named by the wifi_manager_class resource and calls its public constructor
	 * that takes a Context. Every failure is logged and yields null, so every caller must handle a
	 * null manager. A new instance is created on each call.
	 */
	static WiFiManager selectWiFiManager(Context context) {
		WiFiManager mWm = null;
		String managerClass = context.getResources().getString(R.string.wifi_manager_class);
		if (managerClass == null)
			return mWm;

		try {
			Class<?> wmc = Class.forName(managerClass);
			Constructor<?> cons = wmc.getConstructor(Context.class);
			mWm = (WiFiManager) cons.newInstance(context);
		} catch (ClassNotFoundException e) {
			Hotspot.hotspotLog(TAG, "Unable to find WiFi Manager class: " + managerClass);
		} catch (NoSuchMethodException e) {
			Hotspot.hotspotLog(TAG, "Unable to find compatible constructor for " + managerClass);
		} catch (InstantiationException e) {
			Hotspot.hotspotLog(TAG, "Unable to create WiFi Manager instance for " + managerClass);
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception creating WiFi Manager (" + managerClass + "): " + e.toString());
		}

		return mWm;
	}

	/**
	 * True when a saved network with status DISABLED has an SSID whose hexSSID form equals
	 * cmpSsid, so cmpSsid must be given in that normalised form. A missing manager or a null list
	 * gives false.
	 */
	static boolean isNetworkDisabled(Context context, String cmpSsid) {
		WiFiManager wm = selectWiFiManager(context);

		if (wm == null)
			return false;

		List<WifiConfiguration> mConfiguredNets = wm.getConfiguredNetworks();
		if (mConfiguredNets != null) {
			for (WifiConfiguration cfg : mConfiguredNets) {
				if (cfg != null && cfg.SSID != null && cfg.status == WifiConfiguration.Status.DISABLED) {

					String ssid = hexSSID(cfg.SSID);
					if (cmpSsid.equals(ssid))
						return true;
				}
			}
		}

		return false;
	}

	static boolean enableNetworkEntry(Context context, String cmpSsid) {
		WiFiManager wm = selectWiFiManager(context);

		if (wm == null)
			return false;

		List<WifiConfiguration> mConfiguredNets = wm.getConfiguredNetworks();
		if (mConfiguredNets != null) {
			String ssid;
			for (WifiConfiguration cfg : mConfiguredNets) {
				try {
					if (cfg != null && cfg.SSID != null) {
						ssid = hexSSID(cfg.SSID);
						// The match needs both the normalised SSID and a DISABLED status, so an
						// entry that is already enabled is left alone and the search goes on.
						if (cmpSsid.equals(ssid) && cfg.status == WifiConfiguration.Status.DISABLED) {
							Hotspot.hotspotLog(TAG, "Enabling " + ssid);
							// True is returned once the call is made; the result of enableNetwork
							// is not checked, and only the first matching entry is touched.
							wm.enableNetwork(cfg.networkId, false);
							return true;
						}
					}
				} catch (NullPointerException e) {
					// A null pointer on one entry is logged, and the loop moves on to the next
					// entry instead of ending the search.
					Hotspot.hotspotLog(TAG, "Null pointer while enabling network entry (skipping)");
				}
			}
		}
		return false;
	}

	/**
	 * Builds a WifiConfiguration from the profile, adds it through the selected manager, and
	 * enables it, passing disableOthers through unchanged. Returns the new network id, or -1 when
	 * there is no manager or adding fails.
	 */
	static int addNetworkEntry(Context context, ProfileXMLHandler.HotspotProfile prof, boolean disableOthers) {
		WifiConfiguration cfg;
		int networkId;
		String ssid = prof.ssid;

		cfg = new WifiConfiguration();
		// NONE is set first, so an entry with neither a usable PSK nor a WEP key is added as an
		// open network. The bit stays set even when WPA_PSK is added later.
		cfg.allowedKeyManagement.set(KeyMgmt.NONE);
		cfg.SSID = ssid;
		cfg.hiddenSSID = prof.hidden;

		// A PSK of 8 to 64 characters takes precedence over any WEP key; a PSK outside that length
		// range falls through to the WEP branch.
		if (prof.psk != null && prof.psk.length() >= 8 && prof.psk.length() <= 64) {
			Hotspot.hotspotLog(TAG, "addNetworkEntry: psk ssid=" + ssid);
			cfg.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
			// Exactly 64 hex digits are passed raw as a key; anything else is wrapped in quotes as
			// a passphrase, e.g. abcdefgh becomes "\"abcdefgh\"".
			if (prof.psk.length() == 64 && prof.psk.matches("[0-9A-Fa-f]*")) {
				cfg.preSharedKey = prof.psk;
			} else {
				cfg.preSharedKey = "\"" + prof.psk + "\"";
			}

		} else if (prof.wepkey != null && prof.wepkey.length() > 0) {
			Hotspot.hotspotLog(TAG, "addNetworkEntry: wep ssid=" + ssid);
			// Keys of 10, 26 or 58 hex digits are stored raw in slot 0; any other key is quoted as
			// text.
			int length = prof.wepkey.length();
			if ((length == 10 || length == 26 || length == 58) && prof.wepkey.matches("[0-9A-Fa-f]*")) {
				cfg.wepKeys[0] = prof.wepkey;
			} else {
				cfg.wepKeys[0] = '"' + prof.wepkey + '"';
			}
			// Slot 0 is used for sending, and both open and shared-key authentication are allowed
			// for WEP.
			cfg.wepTxKeyIndex = 0;
			cfg.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
			cfg.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
			cfg.allowedKeyManagement.set(KeyMgmt.NONE);
		}

		// -1 is also the value the method returns when no manager can be created.
		networkId = -1;

		WiFiManager wm = selectWiFiManager(context);
		if (wm == null) {
			return networkId;
		}

		// The manager is chosen only after the configuration is built, so a null manager means
		// nothing is added.
		networkId = wm.addNetwork(cfg);
		Hotspot.hotspotLog(TAG, "addNetworkEntry: ssid=" + ssid + " networkId=" + networkId);

		// The || stops early, so enableNetwork is not called when addNetwork returned -1; a
		// non-zero enable result is logged as a failure, but the new id is still returned.
		if (networkId == -1 || wm.enableNetwork(networkId, disableOthers) != 0) {
			Hotspot.hotspotLog(TAG, "addNetworkEntry: failed to add and enable " + networkId + " for ssid " + ssid);
		} else {
			Hotspot.hotspotLog(TAG, "addNetworkEntry: enabling successful for ssid=" + ssid + " networkId="
					+ networkId);

			// Once enabled, the device is asked to reassociate only when isWifiConnected reports
			// no current connection.
			WifiInfo wi = wm.getConnectionInfo();
			if (!isWifiConnected(context, wi)) {
				Hotspot.hotspotLog(TAG, "addNetworkEntry: reassociating");
				wm.reassociate();
			}
		}

		return networkId;
	}

	/**
	 * Returns the link speed of the current connection, or 0 when Wi-Fi is not connected or the
	 * reported speed is negative.
	 */
	static int getWifiLinkSpeed(Context ctx) {
		int linkSpeed = 0;

		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo inf = wm.getConnectionInfo();
		if (isWifiConnected(ctx, inf)) {
			int speed = inf.getLinkSpeed();
			// A negative speed is treated the same as no connection and leaves 0.
			if (speed >= 0) {
				linkSpeed = speed;
			}
		}

		return linkSpeed;
	}

	/**
	 * Finds the scan result with the same SSID and BSSID as the current connection and returns
	 * SECURE or UNSECURE from its capabilities. It returns DISCONNECTED when the connection checks
	 * fail and UNKNOWN otherwise. It reads HotspotService.mContext, which must be set before the
	 * call.
	 */
	static int getLinkSecurity() {
		int security = UNKNOWN;

		WifiManager wm = (WifiManager) HotspotService.mContext.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			WifiInfo inf = wm.getConnectionInfo();
			if (inf != null) {
				if (isWifiConnected(HotspotService.mContext, inf)) {
					SSID ssid = new SSID(inf);
					String bssid = inf.getBSSID();

					// The link security is not directly available in
					// WifiInfo so the scanned networks have to be traversed
					List<ScanResult> results = wm.getScanResults();
					if (results != null) {
						for (ScanResult res : results) {

							// The scan SSID is hex encoded with hexString, then compared with
							// ssid.getString(), so both must be in the same form to match.
							String rs = hexString(res.SSID);
							String rb = res.BSSID;
							// The BSSID match is exact and case-sensitive against the connection's
							// BSSID, and the first match ends the loop.
							if (rs.equals(ssid.getString()) && rb.equals(bssid)) {
								security = (hasSecureCapabilities(res.capabilities)) ? SECURE : UNSECURE;
								break;
							}
						}
					}
				} else {
					// DISCONNECTED is set only when connection info exists but isWifiConnected
					// rejects it.
					security = DISCONNECTED;
				}
			}
		}

		return security;
	}

	/**
	 * Resolves a host name through InetAddress, which can block on a DNS lookup; any failure
	 * yields null.
	 */
	static String getIp(String hostname) {
		String ip = null;

		try {
			InetAddress x = InetAddress.getByName(hostname);
			ip = x.getHostAddress();
		} catch (Exception e) {
		}

		return ip;
	}

	/**
	 * @return <code>true</code> if carrier locking is not enabled or the device
	 *         is enabled for carrier locking and the SIM carrier code matches a
	 *         carrier code in the allowed carrier code list. Returns
	 *         <code>false</code> otherwise.
	 */
	@SuppressWarnings({ "unchecked" })
	public static boolean isCarrierAllowed(Context context) {

		// We will emulate simunlock mode when the simunlock file exists

		File externalDir = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is unavailable, and the file
		// check is then skipped.
		if (externalDir != null) {
			File simunlockFile = new File(externalDir, "simunlock");
			// The presence of the simunlock file bypasses every other carrier check.
			if (simunlockFile.exists()) {
				Hotspot.hotspotLog(TAG, "We are in simunlock mode");
				return true;
			}
		}

		// If the device is in airplane mode and signup is complete we will
		// return true
		if (isAirplaneMode(context) && HotspotService.isSignupComplete(context)) {
			// Airplane mode alone is not enough; signup must also be complete before the carrier
			// check is skipped.
			return true;
		}

		// These codes come from the "hotspot" preferences file, not the "hotspotservice" file used
		// by the flag helpers below.
		SharedPreferences sp = context.getSharedPreferences("hotspot", Context.MODE_PRIVATE);

		// Obtain sim-lock-carrier-codes
		String carrierCodes = sp.getString("sim-lock-carrier-codes", null);

		// If carrierCodes is null, try getting it from resources
		if (carrierCodes == null) {
			// The resource is read only when the preference key is absent; a stored value, even an
			// empty one, takes priority.
			if (context.getResources() != null) {
				carrierCodes = context.getResources().getString(R.string.sim_lock_carrier_codes);
			}
		} else {
			// if carrierCodes length is 0 then carrier locking is not enabled
			// and we'll return true
			if (carrierCodes.length() == 0 || carrierCodes.trim().length() == 0) {
				return true;
			}
		}

		// carrierCodes can be null only if there is an error
		if (carrierCodes == null || carrierCodes.length() == 0 || carrierCodes.trim().length() == 0) {
			// A blank resource value, or no value at all, also turns carrier locking off.
			return true;
		}

		// Starts as empty so the equals calls below work when the lookup throws
		// ClassNotFoundException, which is swallowed.
		String deviceCarrierCode = "";

		try {
			TelephonyManager tm = new TelephonyManager(context);
			deviceCarrierCode = tm.getCarrierCode();
		} catch (ClassNotFoundException e) {
		}

		// The codes form a comma-separated list whose tokens are trimmed; e.g. "123, 456" matches
		// a device code of "456" on the second token.
		StringTokenizer tokenizer = new StringTokenizer(carrierCodes.trim(), ",");

		String carrierCode;
		while (tokenizer.hasMoreTokens()) {

			carrierCode = tokenizer.nextToken().trim();
			if (deviceCarrierCode.equals(carrierCode)) {
				return true;
			}
		}

		// The system property is tried only after no token matched tm.getCarrierCode(); a missing
		// property becomes "".
		deviceCarrierCode = getAndroidSystemProperty("ro.cdma.home.operator.numeric");

		if (deviceCarrierCode == null) {

			deviceCarrierCode = "";
		}
		// The second pass scans the untrimmed list, but each token is still trimmed, so the
		// matching is the same as in the first pass.
		tokenizer = new StringTokenizer(carrierCodes, ",");

		while (tokenizer.hasMoreTokens()) {

			carrierCode = tokenizer.nextToken().trim();
			if (deviceCarrierCode.equals(carrierCode)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True when the SSID exactly equals one trimmed entry of the comma-separated resource list;
	 * the match is case-sensitive and the SSID is not normalised first.
	 */
	static boolean isStaticallyBlacklisted(Context context, String ssid) {
		String ssids = context.getResources().getString(R.string.statically_blacklisted_ssids);
		if (ssids == null || ssids.length() == 0 || ssids.trim().length() == 0) {
			return false;
		}
		StringTokenizer tokenizer = new StringTokenizer(ssids, ",");

		while (tokenizer.hasMoreTokens()) {

			String next_ssid = tokenizer.nextToken().trim();
			// Each token is trimmed, so spaces around commas in the resource do not block a match.
			if (next_ssid.equals(ssid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For API levels >= 17, disable Wifi Watchdog ping
	 * 
	 * @param context
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	static void disableWifiWatchdog(Context context) {

		// First tries Settings.Global by reflection, looking up the field name and putInt at run
		// time. Any failure there falls back to Settings.Secure.
		try {
			Class<?> sg = Class.forName("android.provider.Settings$Global");
			String sn = (String) sg.getDeclaredField("WIFI_WATCHDOG_ON").get(null);
			Method m = sg.getDeclaredMethod("putInt", new Class[] { ContentResolver.class, String.class, Integer.class });
			m.invoke(null, new Object[] { context.getContentResolver(), sn, 0 });
		} catch (Exception e) {

			// A failure in the fallback is swallowed too, so this method never throws, and the
			// setting may stay unchanged.
			try {
				Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.WIFI_WATCHDOG_ON, 0);
			} catch (Exception px) {
				// SecurityException, NoSuchMethodError, etc
			}
		}
	}

	@SuppressWarnings("unchecked")
	static boolean isAirplaneMode(Context context) {
		// Reads the airplane setting from Settings.Global by reflection; if that fails, it reads
		// Settings.System with a default of 0.
		int mode = 0;

		try {
			Class<?> sg = Class.forName("android.provider.Settings$Global");
			String sn = (String) sg.getDeclaredField("AIRPLANE_MODE_ON").get(null);
			Method m = sg.getDeclaredMethod("getInt", new Class[] { ContentResolver.class, String.class });
			Integer modeValue = (Integer) m.invoke(null, new Object[] { context.getContentResolver(), sn });
			mode = modeValue;
		} catch (Exception e) {

			try {
				// If this read also fails, mode stays 0, so the result is false (airplane mode
				// off).
				mode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
			} catch (Exception px) {
				// SecurityException, NoSuchMethodError, etc
			}
		}

		// Any non-zero value counts as airplane mode on.
		return mode == 0 ? false : true;
	}

	/**
	 * Reads a system property through a hidden class by reflection; any of the caught failures
	 * returns null, so callers must handle null.
	 */
	private static String getAndroidSystemProperty(String name) {
		String value = null;
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Method method = clazz.getDeclaredMethod("get", new Class[] { String.class });
			value = (String) method.invoke(null, new Object[] { name });
		} catch (IllegalArgumentException e) {
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return value;
	}

	/**
	 * Runs ordered guards and returns false at the first one that matches, without changing any
	 * state. The guards are: monitor mode when the config flag is set, a missing manager, low
	 * battery while unplugged, access-point mode, airplane mode, and Wi-Fi already on. Only after
	 * a successful enable are the monitor alarm, the app-enabled flag and the analytics event
	 * handled.
	 */
	static boolean triggerEnableWifi(Context context, Hotspot hotspot) {

		Hotspot.hotspotLog(TAG, "triggerEnableWifi");

		ClientConfigurationManager configMgr = ClientConfigurationManager.getInstance(context);

		// isMonitorMode is consulted only when wifi_control_enable_monitor_mode is configured
		// true.
		if (configMgr.getConfiguredBooleanParameter("wifi_control_enable_monitor_mode")
				&& HotspotUtil.isMonitorMode(context)) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: We are in monitor mode, returning");
			return false;
		}

		WiFiManager wm = selectWiFiManager(context);
		if (wm == null) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: selectWiFiManager failed, returning");
			return false;
		}

		// check for battery charging
		Intent batteryState = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// A null receiver reads the sticky battery broadcast without registering a listener; any
		// non-zero EXTRA_PLUGGED value counts as charging.
		boolean plugged = (batteryState.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);

		if (!plugged) {
			// We are not charging, check battery level

			int level = batteryState.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			// scale is held as a double so the division is not integer; level 45 with scale 100
			// gives 45.0 percent.
			double scale = batteryState.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// Missing extras default to -1, which skips the threshold test, so an unknown battery
			// level never blocks enabling.
			if (level >= 0 && scale > 0) {
				double percentCharged = (level / scale) * 100;
				Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: battery level is " + percentCharged);
				// The threshold here comes from the Hotspot object, while
				// triggerExternalEnableWifi reads a config parameter instead.
				if (percentCharged < hotspot.hotspotGetRadioControlBatteryLevelThreshold()) {
					Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: battery level below threshold, returning");
					return false;
				}
			}
		}

		// Wi-Fi is left off while the device acts as an access point.
		if (wm.isWifiApEnabled()) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Access Point enabled, returning");
			return false;
		}

		if (isAirplaneMode(context)) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Airplane mode, returning");
			return false;
		}

		if (wm.isWifiEnabled()) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Wifi already enabled, returning");
			return false;
		}

		Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: enabling wifi");

		// A false result from setWifiEnabled skips the alarm, the flag and the event, and the
		// method returns false.
		if (wm.setWifiEnabled(true)) {

			if (configMgr.getConfiguredBooleanParameter("wifi_control_monitor_success")) {
				HotspotService.scheduleRadioMonitorAlarm(context);
			}

			// The app-enabled flag is written only when one of these options needs to know who
			// turned Wi-Fi on.
			if (configMgr.getConfiguredBooleanParameter("wifi_control_manual_disabling_filters_all")
					|| configMgr.getConfiguredBooleanParameter("wifi_monitor_power")
					|| configMgr
							.getConfiguredBooleanParameter("wifi_control_trigger_disable_battery_low")
					|| hotspot.hotspotIsRadioControlUserDisablingEnabled()) {
				setWifiAppEnabled(context, true);
			}

			// The analytics event is sent only after the radio was switched on.
			selectHotspotAnalytics(context).sendEvent("wifi on");
			return true;
		}

		Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: enabling wifi failed");
		return false;
	}

	/**
	 * Follows the same guards as triggerEnableWifi, but every rejection after the manager check
	 * also sends an "Ignored" disposition to the external app. The battery threshold comes from
	 * configuration, and Wi-Fi that is already on is rejected only when this app did not turn it
	 * on. On success it raises both external-trigger flags, starts a scan, and asks the service to
	 * start its trigger timer.
	 */
	static boolean triggerExternalEnableWifi(Context context, Hotspot hotspot) {

		Hotspot.hotspotLog(TAG, "triggerExternalEnableWifi");

		ClientConfigurationManager configMgr = ClientConfigurationManager.getInstance(context);

		// The monitor-mode rejection answers the external app even though nothing was changed.
		if (configMgr.getConfiguredBooleanParameter("wifi_control_enable_monitor_mode")
				&& HotspotUtil.isMonitorMode(context)) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: We are in monitor mode");

			// We need to send the disposition response to the external app
			HotspotExternalRadioTriggerDispositionResponse.getInstance(context).sendDispositionResponse(
					"Ignored");
			return false;
		}

		WiFiManager wm = selectWiFiManager(context);
		if (wm == null) {
			return false;
		}

		// check for battery charging
		Intent batteryState = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		boolean plugged = (batteryState.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);

		if (!plugged) {
			// We are not charging, check battery level

			int level = batteryState.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			double scale = batteryState.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			if (level >= 0 && scale > 0) {
				double percentCharged = (level / scale) * 100;
				Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: battery level is " + percentCharged);
				// The threshold is read from configuration on each call; the second argument is
				// passed to getConfiguredIntegerParameter as false.
				if (percentCharged < configMgr.getConfiguredIntegerParameter(
						"radio_control_battery_level_threshold", false)) {
					Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: battery level below threshold");

					// We need to send the disposition response to the external
					// app
					HotspotExternalRadioTriggerDispositionResponse.getInstance(context).sendDispositionResponse(
							"Ignored");
					return false;
				}
			}
		}

		if (wm.isWifiApEnabled()) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: Access Point enabled");

			// We need to send the disposition response to the external app
			HotspotExternalRadioTriggerDispositionResponse.getInstance(context).sendDispositionResponse(
					"Ignored");
			return false;
		}

		if (isAirplaneMode(context)) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: Airplane mode");

			// We need to send the disposition response to the external app
			HotspotExternalRadioTriggerDispositionResponse.getInstance(context).sendDispositionResponse(
					"Ignored");
			return false;
		}

		// When Wi-Fi is on and the app-enabled flag is set, the method goes on and requests
		// enabling again, so the scan and response path still runs.
		if (wm.isWifiEnabled() && !isWifiAppEnabled(context)) {

			Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: wifi already enabled by user");

			// We need to send the disposition response to the external app
			HotspotExternalRadioTriggerDispositionResponse.getInstance(context).sendDispositionResponse(
					"Ignored");
			return false;
		}

		Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: proceeding");

		if (wm.setWifiEnabled(true)) {

			if (configMgr.getConfiguredBooleanParameter("wifi_control_monitor_success")) {
				HotspotService.scheduleRadioMonitorAlarm(context);
			}

			// Unlike triggerEnableWifi, the user-disabling option of the Hotspot object is not
			// part of this condition.
			if (configMgr.getConfiguredBooleanParameter("wifi_control_manual_disabling_filters_all")
					|| configMgr.getConfiguredBooleanParameter("wifi_monitor_power")
					|| configMgr
							.getConfiguredBooleanParameter("wifi_control_trigger_disable_battery_low")) {
				setWifiAppEnabled(context, true);
			}

			// Important to set externalTriggerNeedsResponse to true before
			// calling startScan
			HotspotUtil.externalTriggerNeedsScanningResponse = true;
			HotspotUtil.externalTriggerNeedsConnectingResponse = true;

			// The scan is requested only after the radio was switched on and the flags were set.
			wm.startScan();

			// setPackage limits the start request to this app's own service.
			Intent intent = new Intent("com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer");
			intent.setPackage(context.getPackageName());
			context.startService(intent);
			return true;
		}

		Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: enabling wifi failed");
		return false;
	}

	/**
	 * Switches Wi-Fi off when it is on, recording the app-disabled flag first when one of the
	 * listed options needs it. Only the monitor-mode guard applies here; battery and airplane
	 * state are not checked.
	 */
	static boolean triggerDisableWifi(Context context, Hotspot hotspot) {

		Hotspot.hotspotLog(TAG, "triggerDisableWifi");
		ClientConfigurationManager configMgr = ClientConfigurationManager.getInstance(context);

		if (configMgr.getConfiguredBooleanParameter("wifi_control_enable_monitor_mode")
				&& HotspotUtil.isMonitorMode(context)) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerDisableWifi: We are in monitor mode, returning");
			return false;
		}

		WiFiManager wm = selectWiFiManager(context);

		// A missing manager or a radio that is already off returns false without any side effect.
		if (wm != null && wm.isWifiEnabled()) {

			Hotspot.hotspotLog(TAG, "X-Radio triggerDisableWifi: disabling wifi");

			if (configMgr.getConfiguredBooleanParameter("wifi_control_manual_disabling_filters_all")
					|| configMgr.getConfiguredBooleanParameter("wifi_monitor_power")
					|| configMgr
							.getConfiguredBooleanParameter("wifi_control_trigger_disable_battery_low")
					|| hotspot.hotspotIsRadioControlUserDisablingEnabled()) {
				setWifiAppDisabled(context, true);
			}
			// The event is sent and the flag written before the radio is switched off.
			selectHotspotAnalytics(context).sendEvent("wifi off");
			// The result is not checked, so true means the request was issued, not that Wi-Fi is
			// confirmed off.
			wm.setWifiEnabled(false);
			return true;
		}

		return false;
	}

	// Check whether the Wifi was enabled by us
	static boolean isWifiAppEnabled(Context c) {
		// Every flag helper uses the "hotspotservice" file, and an unset flag reads as false.
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return prefs.getBoolean(HotspotUtil.SETTINGS_WIFI_APPLICATION_ENABLED, false);
	}

	// Set variable to indicate whether Wifi was enabled by us
	static void setWifiAppEnabled(Context c, boolean enabled) {
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();

		prefedit.putBoolean(HotspotUtil.SETTINGS_WIFI_APPLICATION_ENABLED, enabled);
		// commit writes synchronously, so the flag is stored before the calling trigger goes on.
		prefedit.commit();
	}

	// Check whether the Wifi was disabled by us
	static boolean isWifiAppDisabled(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return prefs.getBoolean(HotspotUtil.SETTINGS_WIFI_APPLICATION_DISABLED, false);
	}

	// Set variable to indicate whether Wifi was disabled by us
	static void setWifiAppDisabled(Context c, boolean disabled) {
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();

		prefedit.putBoolean(HotspotUtil.SETTINGS_WIFI_APPLICATION_DISABLED, disabled);
		prefedit.commit();
	}

	// Check whether the Wifi was disabled by the user
	static boolean isWifiUserDisabled(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return prefs.getBoolean(HotspotUtil.SETTINGS_WIFI_USER_DISABLED, false);
	}

	// Set variable to indicate whether Wifi was disabled by the user
	static void setWifiUserDisabled(Context c, boolean set) {
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();

		prefedit.putBoolean(HotspotUtil.SETTINGS_WIFI_USER_DISABLED, set);
		prefedit.commit();
	}

	/**
	 * Monitor mode holds when passive mode is on or auto-connect is off; each value falls back to
	 * its resource default when it has not been stored.
	 */
	private static boolean isMonitorMode(Context context) {

		boolean passiveMode;
		boolean autoConnect;

		SharedPreferences sp = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

		passiveMode = sp.getBoolean("passive", context.getResources().getBoolean(
				R.bool.passive_mode_default));

		autoConnect = sp.getBoolean("auto-connect", context.getResources().getBoolean(
				R.bool.auto_connect_default));

		// E.g. passive false and auto-connect false gives true, because auto-connect is off.
		return passiveMode || (!autoConnect);
	}

	/**
	 * Uses the PowerManager screen-state query for the interactive state.
	 */
	static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	/**
	 * Same reflective pattern as selectWiFiManager, using the hotspot_analytics_class resource;
	 * any failure is logged and yields null.
	 */
	static HotspotAnalytics selectHotspotAnalytics(Context context) {
		HotspotAnalytics h = null;

		String cl = context.getResources().getString(R.string.hotspot_analytics_class);
		if (cl == null)
			return h;

		try {
			Class<?> hac = Class.forName(cl);
			Constructor<?> cons = hac.getConstructor(Context.class);
			h = (HotspotAnalytics) cons.newInstance(context);
		} catch (ClassNotFoundException e) {
			Hotspot.hotspotLog(TAG, "Unable to find Hotspot Analytics class: " + cl);
		} catch (NoSuchMethodException e) {
			Hotspot.hotspotLog(TAG, "Unable to find compatible constructor for " + cl);
		} catch (InstantiationException e) {
			Hotspot.hotspotLog(TAG, "Unable to create Hotspot Analytics instance for " + cl);
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception creating Hotspot Analytics (" + cl + "): " + e.toString());
		}

		return h;
	}

	/**
	 * Calls WebView.onResume by reflection; a null view does nothing and every reflective failure
	 * is ignored.
	 */
	public static void callWebViewOnResume(WebView webView) {
		if (webView != null) {
			Class<?>[] sig = {};
			Object[] args = {};
			try {
				Class<?> webViewClass = Class.forName("android.webkit.WebView");
				Method onResumeMethod = webViewClass.getMethod("onResume", sig);
				onResumeMethod.invoke(webView, args);
			} catch (IllegalArgumentException e) {
				// Do nothing
			} catch (ClassNotFoundException e) {
				// Do nothing
			} catch (NoSuchMethodException e) {
				// Do nothing
			} catch (IllegalAccessException e) {
				// Do nothing
			} catch (InvocationTargetException e) {
				// Do nothing
			}
		}
	}

	/**
	 * Same pattern as callWebViewOnResume, calling onPause instead.
	 */
	public static void callWebViewOnPause(WebView webView) {
		if (webView != null) {
			Class<?>[] sig = {};
			Object[] args = {};
			try {
				Class<?> webViewClass = Class.forName("android.webkit.WebView");
				Method onPauseMethod = webViewClass.getMethod("onPause", sig);
				onPauseMethod.invoke(webView, args);
			} catch (IllegalArgumentException e) {
				// Do nothing
			} catch (ClassNotFoundException e) {
				// Do nothing
			} catch (NoSuchMethodException e) {
				// Do nothing
			} catch (IllegalAccessException e) {
				// Do nothing
			} catch (InvocationTargetException e) {
				// Do nothing
			}
		}
	}

	/**
	 * Asks only for the top running task and compares its top activity's class name with the two
	 * settings class names.
	 */
	static boolean isForegroundActivityWifiSettings(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		@SuppressWarnings("deprecation")
		List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(1);
		ActivityManager.RunningTaskInfo taskinfo = list.get(0);
		ComponentName componentInfo = taskinfo.topActivity;
		String activityClassName = componentInfo.getClassName();

		if (activityClassName.equals(WIFI_SETTINGS_ACTIVITY_CLASS_2X)
				|| activityClassName.equals(WIFI_SETTINGS_ACTIVITY_CLASS_4X)) {
			return true;
		}
		return false;
	}

	/**
	 * Check the devices connectivity preferences to decide whether the device
	 * is in the Wifi only mode or not. On some devices the Wifi may be disabled
	 * by the user while operating in the Wifi only mode since the mobile data
	 * capabilities are not available.
	 */
	static boolean isWifiOnlyMode(Context context) {
		// A null context leaves the result false.
		boolean result = false;

		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// No mobile network info, or a mobile network that is neither available nor
			// connecting, means Wi-Fi only, handled by the else branch.
			NetworkInfo inf = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (inf != null && (inf.isAvailable() || inf.isConnectedOrConnecting())) {
				// Airplane mode with a usable mobile network still counts as Wi-Fi only.
				if (HotspotUtil.isAirplaneMode(context))
					result = true;
				else {
					// The "Mobile data" setting lives in Settings.Secure
					int networkPreference = Settings.Secure.getInt(context.getContentResolver(),
							"mobile_data", 1);
					// mobile_data defaults to 1 when unset; any other value means mobile data is
					// switched off.
					if (networkPreference != 1) {
						result = true;
					} else {
						// See if the data connection setting makes any differences
						// by looking at the SIM status on GSM phones or Roaming
						try {
							// Exceptions from these queries are swallowed and leave the result
							// false.
							TelephonyManager tm = new TelephonyManager(context);

							// A GSM phone with no SIM cannot use mobile data, so it counts as
							// Wi-Fi only.
							if (tm.isPhoneTypeGSM() && tm.isSimAbsent()) {
								/* GSM phone without SIM */
								result = true;
							} else if (tm.isNetworkRoaming()) {
								// data_roaming is read from Settings.System with a default of 0,
								// so when roaming with the setting unset the result is Wi-Fi only.
								networkPreference = Settings.System.getInt(context.getContentResolver(),
										"data_roaming", 0);

								if (networkPreference == 0)
									result = true;
							}
						} catch (ClassNotFoundException e) {
						} catch (TelephonyManager.SimStateUnknownException e) {
						} catch (TelephonyManager.PhoneTypeUnknownException e) {
						} catch (TelephonyManager.RoamingStateUnknownException e) {
						}

					}
				}
			} else {
				// Reached when the mobile network info is null or the network is unusable.
				result = true;
			}
		}

		return result;
	}

}
