/*
 * Reads the currently connected Wi-Fi network from WifiManager and normalizes it for requests: the
 * BSSID reduced to its hex digits, and the SSID as lowercase hex of its UTF-8 bytes. Both strip
 * one pair of surrounding double quotes first and return an empty string when there is no
 * connection info or no value.
 */
package com.ixvirio.hotspot.qoe;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

public class QoeNetworkUtil {
    
    public static String getCurrentWifiBssid(Context context) throws UnsupportedEncodingException {
        WifiManager wfm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wfm.getConnectionInfo();
        String bssid = null;
        if (info != null) {
            bssid = info.getBSSID();
            if (!TextUtils.isEmpty(bssid) && bssid.startsWith("\"") && bssid.endsWith("\"")) {
                bssid = bssid.substring(1, bssid.length() - 1);
            }
        }
        // Removes colons and any other non-hex characters while keeping case, e.g. "00:1a:2B"
        // becomes "001a2B".
        return bssid == null ? "" : bssid.replaceAll("[^0-9A-Fa-f]", "");
    }

    public static String getCurrentHexWifiSsid(Context context) throws UnsupportedEncodingException {
        WifiManager wfm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wfm.getConnectionInfo();
        String ssid = null;
        if (info != null) {
            ssid = info.getSSID();
            if (!TextUtils.isEmpty(ssid) && ssid.startsWith("\"") && ssid.endsWith("\""))
                ssid = ssid.substring(1, ssid.length() - 1);
        }
        // A null SSID becomes an empty byte array, so the result is "".
        byte[] ssid_bytes = ssid == null ? new byte[0] : ssid.getBytes("UTF-8");
        return convertToHex(ssid_bytes);
    }

    public static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // The byte is sign-extended to an int, and the mask keeps only the high nibble, so
            // 0xFF gives 15 rather than a negative value.
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            // Runs twice, first for the high nibble and then for the low one, e.g. 0x4F gives
            // "4f".
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

}
