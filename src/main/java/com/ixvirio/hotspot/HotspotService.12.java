package com.ixvirio.hotspot;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {

	private Hotspot mHotspot = null;
	private boolean mNetworkState = false;

	private static Object mRegWaitObj = new Object();

	private List<Hotspot.WiFiNetwork> mNetworkList = null;

	private boolean mDoAutoConnect = false;

	private int EWFN_CPID;

	private static int mCurrentStatus = -1;

	private HotspotConnectivityStateStore mConnStore = null;

	private String mCurrentSsid = null;
	private String mCurrentBssid = null;

	static Context mContext = null;

	private static Object mAutoConnectWaitObj = new Object();

	private WiFiManager mWm = null;

	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

	/*
	 * Walks the list of available Wi-Fi networks and tries to connect to each
	 * auto-connect candidate in turn, stopping once one authenticates.
	 * 
	 * The connectivity store is updated with the state of every network tried.
	 */
	private void runAutoConnect() {
		int rule = getTryNewNetworks();
		boolean cdavail = cellDataAvailable();

		Hotspot.hotspotLog("HotspotService", "runAutoConnect rule "+rule);

		int i = 0;
		int netListSize = mNetworkList.size();

		for (i = 0; i < netListSize; i++) {
			Hotspot.WiFiNetwork net = mNetworkList.get(i);

			mCurrentAutoConnectNetwork = net;

			if (!tryAutoConnect(net, rule, cdavail)) {
				continue;
			}

			Hotspot.hotspotLog("HotspotService", "AC CANDIDATE auto connect item " + i + " is " + net);

			// clear the current network
			setCurrentNetwork(null, null);

			//   Skip any networks that are in the blacklist.

			boolean skipthis = false;
			if (isInBlacklist(net.ssid, net.bssid) || isInPermanentBlacklist(net.ssid)) {
				skipthis = true;
			}
			
			if (skipthis) {
				Hotspot.hotspotLog("HotspotService", "runAutoConnect - ignoring "+net.ssid+" - blacklisted");
				
				// report a login failure for this network
				Intent r = new Intent("com.ixvirio.hotspot.LOGIN_FAILED");
				r.setPackage(mContext.getPackageName());
				r.putExtra("ssid", net.ssid);
				r.putExtra("bssid", net.bssid);
				handleHotspotState(1, r);
 				
			} else {

				// connect and wait....
				Hotspot.hotspotLog("HotspotService", "_connectTo(" + net.ssid + ", " + net.bssid
						+ ", false)");
	
				_connectTo(net.ssid, net.bssid, false);
	
				Hotspot.hotspotLog("HotspotService", "AC before conn " + mNetworkState);
				try {
					synchronized (mAutoConnectWaitObj) {
						Hotspot.hotspotLog("HotspotService", "during wait " + mNetworkState);
						mAutoConnectWaitObj.wait(10000);
					}
				} catch (Exception ex) {
					Hotspot.hotspotLog("HotspotService", "runAutoConnect: Exception " + ex);
				}
	
				WifiInfo inf = mWm.getConnectionInfo();
				if (HotspotUtil.isWifiConnected(mContext, inf)) {
					Hotspot.hotspotLog("HotspotService", "AC after wait " + mNetworkState + " ssid/bssid "
							+ mCurrentSsid + "/" + mCurrentBssid + 
							" from wifi manager ssid/bssid "+HotspotUtil.hexString(inf.getSSID())+"/"+inf.getBSSID());
	
					String cmpstr = inf.getBSSID();
					cmpstr = cmpstr.replaceAll(":", "");
					
					if (!cmpstr.equals(net.bssid)) {
						continue;
					}
					// connected to this network; now wait for the login
					try {
						synchronized (mAutoConnectWaitObj) {
							Hotspot.hotspotLog("HotspotService", "AC during login wait");
							mAutoConnectWaitObj.wait(30000);
							Hotspot.hotspotLog("HotspotService", "AC after login wait " + mCurrentAutoConnectNetwork);
						}
					} catch (Exception ex) {
						Hotspot.hotspotLog("HotspotService", "runAutoConnect: Exception " + ex);
					}
				} else {
	
					Hotspot.hotspotLog("HotspotService", "AC after wait for " + net.ssid + "/" + net.bssid
							+ " yielded nothing");
					// report a login failure for this network
					Intent r = new Intent("com.ixvirio.hotspot.LOGIN_FAILED");
					r.setPackage(mContext.getPackageName());
					r.putExtra("ssid", net.ssid);
					r.putExtra("bssid", net.bssid);
					handleHotspotState(1, r);
	
					// failed autologin to this bss/ssid
					addToBlacklist(net.ssid, net.bssid);
	
				}
	
				// stop once authenticated
				if (mCurrentStatus == 1) {
					Hotspot.hotspotLog("HotspotService", "auto connect successful to " + mCurrentSsid + " "
									+ mCurrentBssid);
					break;
				}
			}
			// update the connectivity store with this network's state
			mConnStore.addConnectionStateEntry(net.ssid, net.bssid,
					net.status, net.secure);
		}
		mCurrentAutoConnectNetwork = null;
	}

	/*
	 * This function starts the auto-connect by firing a new thread off
	 */
	private void startAutoConnectProcess() {

		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					mDoAutoConnect = false;
					Hotspot.hotspotLog("HotspotService", "AC starting auto connect process");
					mAutoConnectRunning = true;
					// bypass the blacklist while auto connect runs
					setBypassBlacklist(true);
					runAutoConnect();
					mAutoConnectRunning = false;
					setBypassBlacklist(false);
					// Reenable all of the user configured networks on the phone
					enableAllNetworks(false);
					Hotspot.hotspotLog("HotspotService", "AC auto conenct process completed");
					Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
					i.putExtra("status", mCurrentStatus);
					i.putExtra("autoconnect-done", true);
					Hotspot.hotspotLog("HotspotService", "Added autoconnect-done=true");
					boolean manual = manualConnect();
					i.putExtra("manualconnect", manual);
					Hotspot.hotspotLog("HotspotService", "Added manualconnect="+manual);
					sendStickyBroadcast(i);

				} catch (Throwable t) {

					Hotspot.hotspotLog("HotspotService", "Throwable in start auto-connect thread: " + t.toString());
					t.printStackTrace();
				} finally {

					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
				}
			}
		};
		mOutstandingThreads.incrementAndGet();
		t.start(); // spawn thread !
	}

	/*
	 * Create the auto-connect list that indicates whether or not we consider to
	 * automatically connect to this list of networks
	 */
	private void createAutoConnectList(HotspotDB db, List<ScanResult> scanlist) {
		int scanListSize = 0;
		ArrayList<Hotspot.WiFiNetwork> list = null;

		
		list = new ArrayList<Hotspot.WiFiNetwork>();

		//  If EasyWiFi networks is disabled, we don't need to display them in the list
		boolean areEasyWifiNetworksEnabled = mHotspot.hotspotEasywifiNetworkIsEnabled();
		
		scanListSize = scanlist.size();
		for (int ai = 0; ai < scanListSize; ai++) {
			ScanResult res = scanlist.get(ai);
			if (res.SSID == null)
				continue;

			String cmpstr = res.BSSID;
			cmpstr = cmpstr.replaceAll(":", "");

			Hotspot.hotspotLog("HotspotService", "AC auto connect adding item " + ai + " to list " + res);

			Hotspot.WiFiNetwork net = mConnStore.getConnectionState(
					HotspotUtil.hexString(res.SSID), cmpstr);
			Hotspot.hotspotLog("HotspotService", "AC got net " + net);
			if (net == null) {
				// start from scratch
				net = new Hotspot.WiFiNetwork();
				net.ssid = HotspotUtil.hexString(res.SSID);
				net.bssid = cmpstr;
				SSID ssid = new SSID(res.SSID.getBytes());
				ProfileXMLHandler.HotspotProfile prof = getProfile(db, ssid, HotspotUtil.hasSecureCapabilities(res.capabilities));
				
				if (prof != null) {
					//  If EasyWifi is not enabled AND the CPID corresponds to EasyWifi
					//  then skip to the next network (continue).
					if ((areEasyWifiNetworksEnabled == false)
							&& ((prof.cpid == EWFN_CPID) || ((prof.cpid == 0) && (!db.usingExternal())))){
						continue;
					}
					
					net.providerId = prof.cpid;
					if ((prof.wepkey != null) && (prof.wepkey.length() > 0)) {
						if (res.capabilities.contains("WEP") == false) {
							net.providerId = -1;
						}
					}
					if ((prof.psk != null) && (prof.psk.length() > 0)) {
						if ((res.capabilities.contains("WPA") == false)
								&& (res.capabilities.contains("RSN") == false)) {
							net.providerId = -1;
						}
					}
				} else {
					//  No profile for this network
					net.providerId = -1;
				}
				net.status = 0;
				if (res.capabilities.contains("WEP")) {
					net.secure = 1;
				} else if (res.capabilities.contains("WPA")
						|| res.capabilities.contains("RSN")) {
					net.secure = 2;
				} else {
					net.secure = 0;
				}
			}
			Hotspot.hotspotLog("HotspotService", "createAutoConnectList: Adding " + net.toString());
			list.add(net);

		} // end loop
		
		mNetworkList = list;
		

		sendBroadcast(new Intent("com.ixvirio.hotspot.SCANLIST_CHANGED"));

		if (mDoAutoConnect == true) {
			mDoAutoConnect = false;
			startAutoConnectProcess();
		}

	}

	/*
	 * Performs the auto-connect
	 */
	void _autoConnect(boolean clearScanList) {

		setManualConnect(false);

		if (clearScanList) {
			// Completely clear the connectivity store
			mConnStore.clearConnectionStateStore();
		} else {

			// Cleanup entries from connectivity store that have not been seen
			// lately
			ArrayList<HashMap<String, String>> expiredEntries = mConnStore
					.getExpiredEntries();
			if (expiredEntries != null) {
				for (HashMap<String, String> h : expiredEntries) {
					mConnStore.deleteConnectionStateEntry(h.get("ssid"),
							h.get("bssid"));
				}
			}
		}

		mDoAutoConnect = true;

		selectWiFiManager();
	}

	/* build the visible list of networks from the mNetworkList WiFiNetwork list */
	public List<Hotspot.WiFiNetwork> _scanList(boolean includeSecure) {
		if (mNetworkList != null) {
			ArrayList<Hotspot.WiFiNetwork> list = new ArrayList<Hotspot.WiFiNetwork>();
			ArrayList<Hotspot.WiFiNetwork> openNotInProfileList = new ArrayList<Hotspot.WiFiNetwork>();

			int rule = getTryNewNetworks();
			boolean addOpenNetworks = (rule == 1 || rule == 2);
			
			Hotspot.hotspotLog("HotspotService", "_scanList rule "+rule+" "+mDoAutoConnect+" "+addOpenNetworks);

			// always make in profile networks visible
			// open out of profile networks are visible according to rule
			for (Hotspot.WiFiNetwork net : mNetworkList) {
				// in profile or unknown profile state
				if (net.providerId != -1) {
					list.add(net);
				} else {
					if (addOpenNetworks && net.secure == 0 ) {
						openNotInProfileList.add(net);
					}
				}
			}
			
			// add out of profile networks on the end
			list.addAll(openNotInProfileList);

			// and the final result
			if (list.size() == 0) {
				Hotspot.hotspotLog("HotspotService", "processed list is null");
				list = null;
			}
			return list;

		} else {
			Hotspot.hotspotLog("HotspotService", "mNetworkList == null");
			return null;
		}

	}

	private boolean mAutoConnectRunning = false;

	private Hotspot.WiFiNetwork mCurrentAutoConnectNetwork = null;

	/*
	 * return the boolean indicating whether or not auto connect is running in a
	 * thread
	 */
	boolean _autoConnecting() {
		return mAutoConnectRunning;
	}

	String _getTC(String ssid, String bssid) {
		return mHotspot.hotspotGetTC(ssid.getBytes(), bssid.replaceAll(":", ""));
	}

	boolean _acceptTC(String ssid, String bssid) {
		setTCNetwork(null, null, null, 0);
		boolean success = mHotspot.hotspotAcceptTC(ssid.getBytes(), bssid.replaceAll(":", ""));
		if (success) {
			deleteFromBlacklist(ssid, null);
			hideNotification(true);
		}
		return success;
	}

	private boolean mNewAutoConnectScanListRequested;

	void _triggerWiFiScan() {
		mNewAutoConnectScanListRequested = true;
		selectWiFiManager();
	}

	/*
	 * this function re-enables all configured Wi-Fi networks, so we don't have
	 * one which is disabled indefinitely
	 */
	private void enableAllNetworks(boolean skipBlacklistedNetworks) {
		List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
		if (mConfiguredNets != null) {
			for (WifiConfiguration cfg : mConfiguredNets) {
				if (cfg != null && cfg.networkId >= 0) {
					boolean enable = true;
					if (skipBlacklistedNetworks) {
						if (isInBlacklist(cfg.SSID)) {
							enable = false;
						}
					}
					if (enable) {
						if (mWm.enableNetwork(cfg.networkId, false) < 0) {
							Hotspot.hotspotLog("HotspotService", "Failed to reenable " + cfg);
						}
					}
				}
			}
		}
	}

	private boolean mRegistrationResultPending;

	private void doHotspotRegister(int currentRegState) {
		if (!mRegistrationResultPending) {
			mRegistrationResultPending = true;
			mHotspot.hotspotRegister(currentRegState);
			mOutstandingThreads.incrementAndGet();
		}
	}

	private boolean doAccountSetup(String email, String pw) {
		boolean succeeded = false;
		int regStatus;

		// If going through signup, assume that any existing external database
		// is not relevant
		HotspotDB.deleteExternalDb(mContext);

		// do Registration
		Hotspot.hotspotLog("HotspotService", "doAccountSetup 1");
		doHotspotRegister(153);
		try {
			synchronized (mRegWaitObj) {
				mRegWaitObj.wait(15000);
			}
		} catch (Exception ex) {
			Hotspot.hotspotLog("HotspotService", "doAccountSetup: Exception " + ex);
		}

		regStatus = getRegState();
		if (regStatus != 151) {
			Hotspot.hotspotLog("HotspotService", "doAccountSetup: not pending, getRegState() = "
					+ getRegState());
		} else if (mHotspot.hotspotAccountExists(email, pw) != 0
				&& mHotspot.hotspotAccountCreate(email, pw, false) != 0) {
			Hotspot.hotspotLog("HotspotService", "createNewAccount failure");
		} else {
			Hotspot.hotspotLog("HotspotService", "doAccountSetup 2");
			if (!mHotspot.hotspotAccountAddDevice()) {
				Hotspot.hotspotLog("HotspotService", "addDeviceToAccount failure");
			} else {
				Hotspot.hotspotLog("HotspotService", "doAccountSetup 3");
				if (mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false) != true) {
					Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
				} else {
					Hotspot.hotspotLog("HotspotService", "doAccountSetup 4");
					doHotspotRegister(getRegState());
					succeeded = true;
					setSignupComplete(true);
				}
			}

			if (succeeded) {
				if (mCurrentStatus != 1
						&& mCurrentStatus != 7) {

					WifiInfo mWifiInfo = mWm.getConnectionInfo();
					if (HotspotUtil.isWifiConnected(mContext, mWifiInfo))
						setHotspotLogin();
				}
				Hotspot.hotspotLog("HotspotService", "doAccountSetup success!");
			}
		}

		return succeeded;
	}

	private void doAutoSignup() {
		if (!getGlobalTCAccepted()) {
			// Only Register here when we are not doing autosignup
			if (getRegState() == 153) {
				doHotspotRegister(153);
			}

		} else {
			String uname = getAutoSignupUsername(mContext);
			if (uname == null) {
				Hotspot.hotspotLog("HotspotService", "doAutoSignup: bad username");
				return;
			}
			String email = new StringBuilder()
					.append(uname)
					.append(getResources().getString(
							R.string.auto_signup_username_suffix)).toString();
			String pw = getAutoSignupPassword(mContext);
			if (pw == null) {
				Hotspot.hotspotLog("HotspotService", "doAutoSignup: bad password");
				return;
			}
			Hotspot.hotspotLog("HotspotService", "Begin signup");

			Intent intent = new Intent(
					"com.ixvirio.hotspot.SIGNUP_COMPLETE");
			intent.setPackage(mContext.getPackageName());

			if (doAccountSetup(email, pw)) {

				Hotspot.hotspotLog("HotspotService", "signup success");
				
				// Insert phone number in shared preferences
				String pn = getPhoneNumber(mContext);
				if (pn != null) {
					SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
					SharedPreferences.Editor spe = sp.edit();
					spe.putString("phonenumber", pn);
					spe.commit();
				}

				intent.putExtra("status", true);

				if (!HotspotUtil.isWifiConnected(mContext, null)) {
					postNotification(
							getString(R.string.wifi_not_connected),
							R.drawable.status_offline, 0);
				}
			} else {
				intent.putExtra("status", false);
				registrationStateChanged("unknown");
			}
			sendBroadcast(intent);

			// database update check
			doDbUpdateCheck();
		}
	}

	private String getMacAddress(Context c) {
		String mac = null;
		try {
			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo inf = wm.getConnectionInfo();
			if (inf != null) {
				mac = inf.getMacAddress();
				if (mac != null) {
					mac = mac.replaceAll(":", "");
				}
			}
		} catch (Exception ex) {
		}
		return mac;
	}

	private static String getPhoneNumber(Context c) {
		String pn = null;
		try {
			TelephonyManager tm = new TelephonyManager(c);
			pn = tm.getLine1Number();
		} catch (Exception ex) {
		}
		return pn;
	}

	private static String getAutoSignupUsernameFromPhoneNumber(String pn) {
		return pn;
	}

	private static String getAutoSignupPasswordFromPhoneNumber(String pn) {
		return HotspotUtil.md5(pn).substring(0,8);
	}

	private static String getAutoSignupUsernameFromMacAddress(String mac) {
		return mac;
	}

	private static String getAutoSignupPasswordFromMacAddress(String mac) {
		return HotspotUtil.md5(mac).substring(0,8);
	}

	private String getAutoSignupUsername(Context c) {
		String retval = null;
		String pn = getPhoneNumber(c);
		if ((pn != null) && (pn.length() > 0)) {	
			retval = getAutoSignupUsernameFromPhoneNumber(pn);
		} else {
			boolean requirepn = getResources().getBoolean(
					R.bool.require_phone_number);
			if (!requirepn) {
				String mac = getMacAddress(c);
				if (mac != null) {
					retval = getAutoSignupUsernameFromMacAddress(mac);
				}
			}
		}
		return retval;
	}
	
	private String getAutoSignupPassword(Context c) {
		String retval = null;
		String pn = getPhoneNumber(c);
		if ((pn != null) && (pn.length() > 0)) {	
			retval = getAutoSignupPasswordFromPhoneNumber(pn);
		} else {
			boolean requirepn = getResources().getBoolean(
					R.bool.require_phone_number);
			if (!requirepn) {
				String mac = getMacAddress(c);
				if (mac != null) {
					retval = getAutoSignupPasswordFromMacAddress(mac);
				}
			}
		}
		return retval;
	}

	static boolean isSignupComplete(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("hotspot",
				Context.MODE_PRIVATE);
		boolean complete = sp.getBoolean("signup-complete", false);
		return complete;
	}

	private void setSignupComplete(boolean status) {
		SharedPreferences sp = getSharedPreferences("hotspot",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("signup-complete", status);
		spe.commit();
		Hotspot.hotspotLog("HotspotService", "set sign up complete = " + status);
	}

	private int getRegState() {		
		SharedPreferences sp = getSharedPreferences("hotspot",
				Context.MODE_PRIVATE);
		String regStatus = sp.getString("registration-status", "unknown");
		int regState = 153;
		if (regStatus != null && regStatus.equals("pending")) {
			regState = 151;
		} else if(regStatus != null && regStatus.equals("complete")) {
			regState = 150;
		}
		return regState;
	}

	private boolean cellDataAvailable() {
		boolean retval = false;
		if (mContext != null) {
		    ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		    NetworkInfo inf = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		    if ((inf != null) && inf.isAvailable()) retval = true;
		}
		return retval;
	}

	protected boolean getGlobalTCAccepted() {
		boolean retval = false;
		
		// return true if GLOBAL TCs are *NOT* required
		boolean glbReq = getResources().getBoolean(R.bool.global_tc_required);
		if (!glbReq) {
			retval = true;
		} else {
			SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
			int gbActual = sp.getInt("global-tc-accepted", 0);
			if (gbActual == 1) retval = true;
		}
		return retval;
	}

	protected int getGlobalTCState() {
		SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getInt("global-tc-accepted", 0);
	}

	private int getTryNewNetworks() {
		int res = getResources().getInteger(
				R.integer.prefs_try_new_networks_default_value);
		SharedPreferences prefs = getSharedPreferences("hotspotservice",
				MODE_PRIVATE);
		res = prefs.getInt("try_new_networks", res);
		return res;
	}

	// the HND server defaults to disabled, the HND client to enabled
	public static boolean isHNDServerEnabled(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice",
				Context.MODE_PRIVATE);
		return prefs.getBoolean("hnd-server-enabled", false);
	}

	public static void setHNDServerEnabled(Context c, boolean enable) {
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean("hnd-server-enabled", enable);
		prefedit.commit();
	}

	public static boolean isHNDClientEnabled(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice",
				Context.MODE_PRIVATE);
		return prefs.getBoolean("hnd-client-enabled", true);
	}

	public static void setHNDClientEnabled(Context c, boolean enable) {
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean("hnd-client-enabled", enable);
		prefedit.commit();
	}

}
