/*
 * Holds a network SSID as raw bytes together with its lowercase hex form, plus an optional BSSID
 * with the colons removed. It can be built from a hex string, raw bytes, a platform SSID string or
 * a WifiInfo. On API 17 and later, platform strings may be quoted text or 0x-prefixed hex, and
 * decodeSsidString reduces both forms to bytes.
 */
package com.ixvirio.hotspot;

import android.net.wifi.WifiInfo;
import android.os.Build;

public class SSID {
    private byte[] ssid;
    private String hex;
    private String bssid;

    private static final String DIGITS = "0123456789abcdef";

    /**
     * Reads pairs of hex digits, so "4142" gives {0x41, 0x42}; an odd length makes the last charAt
     * call throw.
     */
    private static byte [] fromHex(String in) {
        int len = in.length();
        byte [] data = new byte[len / 2];

        for (int i = 0; i < len; i+=2) {
            data[i/2] = (byte) (
		    (Character.digit(in.charAt(i), 16) << 4) +
		    (Character.digit(in.charAt(i + 1), 16))
		    );
        }

        return data;
    } 

    /**
     * From API 17, "\"home\"" gives the bytes of home and "0x4142" gives {0x41, 0x42}; anything
     * else, and every string on older releases, is encoded with the platform default charset.
     */
    private static byte [] decodeSsidString(String ssid) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
    			ssid = ssid.substring(1, ssid.length()-1);
        		byte[] tb  = ssid.getBytes();
        		return tb;
        	} else if (ssid.length() >= 2 && ssid.startsWith("0x")) {
        		ssid = ssid.substring(2);
        		byte[] tb;
        		if (ssid.length() > 0) {
        			tb = fromHex(ssid);
        		} else {
        			tb = "".getBytes();
        		}
        		return tb;
        	} else {
        		return ssid.getBytes();
        	}
    	} else {
    		return ssid.getBytes();
    	}
    	
    }
    
    /**
     * Keeps the given hex string unchanged, so its letter case is not normalised the way hexEncode
     * output is.
     */
    public SSID(String hex) {
        this.hex = hex;
        this.ssid = fromHex(hex);
        this.bssid = null;
    }

    private SSID(byte [] ssid, String hex) {
        this.ssid = ssid;
        this.hex = hex;
    }

    public static SSID fromSsidString(String ssidString) {
        SSID ssid;
        byte [] tb;

        // A null string yields an empty SSID with an empty hex form.
        if (ssidString == null) {
            ssid = new SSID("".getBytes(), "");
        } else {
        	tb = decodeSsidString(ssidString);
        	
            String hex = hexEncode(tb);

            ssid = new SSID(tb, hex);
        }

        return ssid;
    }

    public SSID(WifiInfo wi) {
        String ssidString;
        String bssidString;

        ssidString = wi.getSSID();

        if (ssidString == null) ssidString = "";

        this.ssid = decodeSsidString(ssidString);
        
        this.hex = hexEncode(ssid);

        bssidString = wi.getBSSID();

        if (bssidString != null) {
            // "00:11:22:33:44:55" becomes "001122334455"; an all-zero BSSID is treated as no
            // BSSID.
            bssidString = bssidString.replaceAll(":", "");
            if (bssidString.equals("000000000000"))
                this.bssid = null;
            else
                this.bssid = bssidString;
        } else {
            this.bssid = null;
        }
    }

    public SSID(byte [] ssid) {
        this.ssid = ssid;
        this.hex = hexEncode(ssid);
        this.bssid = null;
    }

    @Override
    public String toString() {
        // Decodes the bytes with the platform default charset.
        return new String(this.ssid);
    }

    public String getString() {
        return this.hex;
    }

    public byte [] getBytes() {
        return this.ssid;
    }

    public int length() {
        return this.ssid.length;
    }

    /**
     * Masks each nibble so negative bytes encode correctly: (byte)0xA5 gives "a5".
     */
    private static String hexEncode(byte [] data) {
        String o = "";
        
        for (int i = 0; i < data.length; i++) {
            int ln = data[i] & 0xf;
            int hn = (data[i] & 0xf0) >> 4;

            o += DIGITS.charAt(hn);
            o += DIGITS.charAt(ln);
        }
      return o;
    }

    public String getBssid() { return bssid; }

}
