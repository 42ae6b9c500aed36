/*
 * Declares the WiFi operations used across the code, mostly matching
 * android.net.wifi.WifiManager's network, scan and connection calls, plus access-point state and a
 * terminate call.
 */
package com.ixvirio.hotspot;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public interface WiFiManager {

    public boolean    isWifiApEnabled();
    public int        addNetwork(WifiConfiguration config);
    public List<WifiConfiguration> getConfiguredNetworks();
    public boolean    isWifiEnabled();
    public boolean    setWifiEnabled(boolean enabled);
    public int        enableNetwork(int netId, boolean disableOthers);
    public void       reassociate();
    public void       reconnect(); 
    public int        removeNetwork(int netId);
    public WifiInfo   getConnectionInfo();
    /**
     * Returns the platform lock type directly, so callers acquire and release an
     * android.net.wifi.WifiManager.WifiLock.
     */
    public WifiManager.WifiLock createWifiLock(int lockType, String tag);

    public void       terminate();
    public List<ScanResult> getScanResults();
    public void       startScan();
    public void       disconnect();
}
