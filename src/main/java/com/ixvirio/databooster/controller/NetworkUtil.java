/*
 * Answers questions about the device's connection by asking Android system services on each call,
 * so nothing is cached and every result follows the current state. Wi-Fi connectivity is handed to
 * HotspotUtil, and the SSID and active-network checks read the Wi-Fi and connectivity managers.
 * The sharing check reaches hidden platform methods by reflection and logs through L when they
 * fail.
 */
package com.ixvirio.databooster.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.ixvirio.hotspot.HotspotUtil;

/**
 * Network state helpers.
 */
public final class NetworkUtil {
    private static final DBLogger L = DBLogger.getLogger(NetworkUtil.class.getSimpleName());

    private NetworkUtil() {
    }

    public static boolean isWifiConnected(Context context) {
        return HotspotUtil.isWifiConnected(context, null);
    }

    /**
     * @return the SSID of the current Wi-Fi network without surrounding quotes, or
     *         {@code defaultValue} when there is none.
     */
    public static String getCurrentWifiSSID(Context context, String defaultValue) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm != null ? wm.getConnectionInfo() : null;
        String ssid = wi != null ? wi.getSSID() : null;
        // Strips one pair of quotes, so an SSID reported as "Cafe", quotes included, comes out as
        // Cafe; the length check keeps a lone quote character, which both starts and ends with a
        // quote, away from substring(1, 0), which would throw.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        // A missing manager or connection, an empty name and the platform's unknown-SSID marker
        // all return defaultValue.
        if (TextUtils.isEmpty(ssid) || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return defaultValue;
        }
        return ssid;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm != null ? cm.getActiveNetworkInfo() : null;
        return active != null && active.isConnected();
    }

    /**
     * @return true while the device shares its connection. The APIs are hidden, so they are
     *         reached by reflection; where they are missing or fail, false.
     */
    public static boolean isTehthering(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Any tethered interface: Wi-Fi hotspot, USB or Bluetooth.
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A missing method raises NoSuchMethodException and lands in the catch; a null
                // array and an empty one both mean nothing is tethered.
                String[] ifaces = (String[]) cm.getClass().getMethod("getTetheredIfaces").invoke(cm);
                return ifaces != null && ifaces.length > 0;
            }
            // From Android 11 that call waits for the tethering service to answer, without a
            // limit, so only the Wi-Fi hotspot state is read.
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Boolean.TRUE.equals turns a null result into false instead of failing on unboxing.
            return Boolean.TRUE.equals(wm.getClass().getMethod("isWifiApEnabled").invoke(wm));
        } catch (Exception e) {
            L.w("Could not read the tethering state: " + e);
            return false;
        }
    }
}
