/*
 * Wraps the platform WifiManager so that no call throws. Each method catches any exception, logs
 * it through Hotspot.hotspotLog and returns a failure value instead: -1 for the int methods, null
 * for lookups and false for the boolean queries. The add, enable and remove methods save their
 * change with saveConfiguration and report failure when that save fails. isWifiApEnabled reads the
 * access-point state by reflection, looking up a method and two constants by name at run time.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class AndroidWiFiManager implements WiFiManager {

	private static final String TAG = "AndroidWiFiManager";

	/**
	 * This is obtained once in the constructor. If the system service came back null, every call
	 * below throws NullPointerException, and each catch block turns that into its failure value.
	 */
	private WifiManager mWm;

	public AndroidWiFiManager(Context ctx) {
		super();
		mWm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Shared by addNetwork, enableNetwork and removeNetwork. A false result from the platform and
	 * an exception both give false and differ only in the log message.
	 */
	private boolean saveConfiguration() {
		boolean ret = false;
		try {
			if (mWm.saveConfiguration()) {
				ret = true;
			} else {
				Hotspot.hotspotLog(TAG, "Saving configuration failed");
			}
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in saveConfiguration: " + e.toString()); 
		}
		return ret;
	}
		
	public void terminate() {
	}

	/**
	 * Returns the id the platform assigned, or -1. A successful add followed by a failed save
	 * still returns -1. For example, if the platform assigns 3 but saveConfiguration fails, the
	 * caller gets -1 while network 3 stays in the platform's list.
	 */
	public int addNetwork(WifiConfiguration cfg) {
		int netId = -1;
		try {
			netId = mWm.addNetwork(cfg);
			if (netId >= 0) {
				Hotspot.hotspotLog(TAG, "Added " + netId);
				if (!saveConfiguration()) {
					netId = -1;
				}
			}
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in addNetwork: " + e.toString()); 
			netId = -1;
		}
		return netId;
	}
	
	/**
	 * Returns 0 only when both the enable call and the save succeed, and -1 otherwise.
	 */
	public int enableNetwork(int networkId, boolean disableOthers) {
		int ret = 0;
		try {
			if (!mWm.enableNetwork(networkId, disableOthers)) {
				ret = -1;
			}
			// This runs even when the enable call failed, so the configuration is saved either
			// way.
			if (!saveConfiguration()) {
				ret = -1;
			}
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in enableNetwork: " + e.toString()); 
			ret = -1;
		}
		return ret;
	}
	
	/**
     * Remove the specified network
     * @param networkId The Id of the network to be removed
     * @return 0 if the network was removed and the configuration saved, -1 otherwise
     */
	public int removeNetwork(int networkId) {
		int ret = 0;
		try {
			if (!mWm.removeNetwork(networkId)) {
				ret = -1;
			}
			// As in enableNetwork, the save runs even after a failed removal.
			if (!saveConfiguration()) {
				ret = -1;
			}
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in removeNetwork: " + e.toString()); 
			ret = -1;
		}
		return ret;
	}
	
	/**
     * Request a scan for access points.
     */
	public void startScan() {
		try {
			mWm.startScan();
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in startScan: " + e.toString()); 
		}
	}

	/**
     * Return the results of the latest access point scan, or null on failure.
     */
	public List<ScanResult> getScanResults() {
	    List<ScanResult> list = null;
		try {
			list = mWm.getScanResults();
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getScanResults: " + e.toString()); 
		}
		return list;
	}
	
	/**
     * Return a list of all the networks configured in
     * the supplicant.
     * @return The list of configured networks, or null on failure
	 */
	public List<WifiConfiguration> getConfiguredNetworks() {
	    List<WifiConfiguration> list = null;
		try {
			list = mWm.getConfiguredNetworks();
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getConfiguredNetworks: " + e.toString()); 
		}
		return list;
	}
	
	/**
     * Disassociate from the currently active access point.
     */
	public void disconnect() {
		try {
			mWm.disconnect();
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in disconnect: " + e.toString()); 
		}
	}
	
	/**
     * Reconnect to the currently active access point, even if we are already
     * connected.
     */
	public void reassociate() {
		try {
			mWm.reassociate();
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in reassociate: " + e.toString()); 
		}
	}

	/**
     * Reconnect to the currently active access point, if we are currently
     * disconnected.
     */
	public void reconnect() {
		try {
			mWm.reconnect();
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in reconnect: " + e.toString()); 
		}
	}
	
	/**
     * Get the information about the current active network.
     */
	public WifiInfo getConnectionInfo() {
	    WifiInfo wi = null;
		try {
			wi = mWm.getConnectionInfo();
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getConnectionInfo: " + e.toString()); 
		}
		return wi;
	}
	
	/**
     * Create a new WifiLock.
     */
	public WifiManager.WifiLock createWifiLock(int lockType, String tag) {
	    // The result is null when creation throws, so callers must check it before acquiring the
	    // lock.
	    WifiManager.WifiLock l = null;
		try {
			l = mWm.createWifiLock(lockType, tag);
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in createWifiLock: " + e.toString()); 
		}
		return l;
	}
	
	/**
     * Tries to enable or disable Wifi.
     */
	public boolean setWifiEnabled(boolean enabled) {
		// False covers both a refused request and an exception, so a caller cannot tell them
		// apart.
		boolean status = false;
		try {
			status = mWm.setWifiEnabled(enabled);
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in setWifiEnabled: " + e.toString()); 
		}
		return status;
	}
	
	/**
     * Gets the Wi-Fi enabled state.
     */
	public boolean isWifiEnabled() {
		// An exception is reported as disabled.
		boolean status = false;
		try {
			status = mWm.isWifiEnabled();
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in isWifiEnabled: " + e.toString()); 
		}
		return status;
	}
	
	/**
	 * Returns true when the access-point state equals either the ENABLING or the ENABLED constant.
	 * A missing method or field, an access error or a failed call all give false.
	 */
	public boolean isWifiApEnabled() {
		boolean status = false;
		try {
			Class<?> wifiMan = mWm.getClass();
			Method wifiApState = wifiMan.getMethod("getWifiApState");
			Field fld1, fld2;
			int enabling;
			int enabled;
			int apState;
			try {
				fld1 = wifiMan.getField("WIFI_AP_STATE_ENABLING");
			} catch (NoSuchFieldException e) {
				Hotspot.hotspotLog(TAG, "isWifiApEnabled: NoSuchFieldException: WIFI_AP_STATE_ENABLING");
				return false;
			}
			try {
				// getInt ignores its object argument when the field is static. An instance field
				// would raise IllegalArgumentException here, which is returned as false.
				enabling = fld1.getInt(wifiMan);
			} catch (IllegalArgumentException e) {
				Hotspot.hotspotLog(TAG, "isWifiApEnabled: IllegalArgumentException: getInt");
				return false;
			} catch (IllegalAccessException e) {
				Hotspot.hotspotLog(TAG, "isWifiApEnabled: IllegalAccessException: getInt");
				return false;
			}
			try {
				fld2 = wifiMan.getField("WIFI_AP_STATE_ENABLED");
			} catch (NoSuchFieldException e) {
				Hotspot.hotspotLog(TAG, "isWifiApEnabled: NoSuchFieldException: WIFI_AP_STATE_ENABLED");
				return false;
			}
			try {
				enabled = fld2.getInt(wifiMan);
			} catch (IllegalArgumentException e) {
				Hotspot.hotspotLog(TAG, "isWifiApEnabled: IllegalArgumentException: getInt");
				return false;
			} catch (IllegalAccessException e) {
				Hotspot.hotspotLog(TAG, "isWifiApEnabled: IllegalAccessException: getInt");
				return false;
			}
			// The result is cast to Integer and unboxed. A different return type raises
			// ClassCastException, which the outer handler turns into false.
			apState = (Integer) wifiApState.invoke(mWm);

			// A hotspot that is still starting up already counts as enabled.
			if ((apState == enabled) || (apState == enabling)) {
				return true;
			}

		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in isWifiApEnabled: " + e.toString()); 
		}
		return status;
	}
}
