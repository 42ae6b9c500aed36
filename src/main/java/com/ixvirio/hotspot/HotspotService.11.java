package com.ixvirio.hotspot;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Primary driver, tantamount to an "engine" class.
 *
 * This class performs the following tasks:
 *   - Maintains the interface to the Wi-Fi manager that is used to reconfigure network entries.
 *   - Maintains a blacklist of ssid|bssids that are used to exclude networks (bssids).
 *   - Support for the TC functionality.
 *   - Edits the preferred (configured) network list.
 *   - Implements auto and manual connection policies.
 */

public class HotspotService extends Service {
    
    /* Class Local variables */
    static Context mContext = null;                                     // Reference to our global context.
    private Hotspot mHotspot = null;                                    // Reference to the Hotspot object.
    private ArrayList<ProfileXMLHandler.HotspotProfile> mFoundHotspots = new ArrayList<ProfileXMLHandler.HotspotProfile>();
    private boolean stopFlag;                         // Set when the service is being stopped.
    private int removeAtNextScan;                     // Network id of the current entry that is to be removed at the next scan.
    private WiFiManager mWm = null;                   // Handle to the Wi-Fi manager.  Used for typical interface management procedures.
    private boolean mDisconnectOccurred = false;      // Set true when a disconnect has occurred.
    /**
     * Counts worker threads and pending connection timers. Every increment is matched by exactly
     * one decrement, and each worker's decrement is followed by signalWaitObject.
     */
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    private Timer mConnectToTimer = null;             // Timer class used for timeouts.
    private HotspotBlacklist mBlacklist = null;       // Reference to the blacklist object.
    private String mCurrentSsid = null;
    private String mCurrentBssid = null;
    private boolean mAutoConnectRunning = false;
    private String mTCSsid;
    private String mTCBssid;

    private class SecurityUnknownException extends Exception {
        static final long serialVersionUID = 1L;
    }

    void trimPreferredList(int max, boolean removeCurrent) {
        List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
        if (mConfiguredNets == null)
            return;

        // With max of -1 the size check is skipped and trimming always runs.
        if (max != -1 && mConfiguredNets.size() <= max)
            return;

        Hotspot.hotspotLog("HotspotService", "trimPreferredList: " + mConfiguredNets.size() + " entries");
        
        for (WifiConfiguration cfg : mConfiguredNets) {
            if (cfg == null || cfg.SSID == null)
                continue;

            // Only open entries known to the profile DB and not listed as carrier preferred are
            // trimmed.
            if (!isSecureConfiguration(cfg) &&
                isInProfileDb(HotspotUtil.hexSSID(cfg.SSID)) &&
                !isCarrierPreferred(HotspotUtil.hexSSID(cfg.SSID))) {
                // The current entry is never removed here. When removeCurrent is set, its id is
                // kept in removeAtNextScan instead, and a later match overwrites an earlier one.
                if (cfg.status == WifiConfiguration.Status.CURRENT) {
                    if (removeCurrent) {
                        removeAtNextScan = cfg.networkId;
                    }
                } else {
                    mWm.removeNetwork(cfg.networkId); 
                }
            }
        }
    }

    private boolean isCarrierPreferred(String essid) {
        String pl = mHotspot.hotspotGetPreferredPartnersNetworks();
        if (pl == null || pl.trim().length() == 0)
            return false;

        // The partner list is comma separated, and each item is trimmed before an exact match
        // against the hex SSID. A null or blank list matches nothing.
        String[] hiddenSsids = pl.trim().split(",");
        for (int i=0;i < hiddenSsids.length;i++) {
            if (hiddenSsids[i].trim().equals(essid)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSecureConfiguration(WifiConfiguration cfg) {
        // Key management other than NONE always counts as secure. A NONE entry still counts as
        // secure if it has a pre-shared key or any non-null WEP key.
        if (cfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) == true) {
            boolean isWpa = cfg.preSharedKey != null ? true : false;

            boolean isWep = false;
            // First check to see that we have any wep keys stored in any of the possible 4 password slots.
            for (String s : cfg.wepKeys) {
                if (s != null) {
                    isWep = true;
                    break;
                }
            }
            if (isWpa || isWep)
                return true;
            else
                return false;
        } else {
            return true;
        }
    }

    /**
     * Removes a specific preferred network m_config entry.
     *
     * NOTE: The secure flag must exactly match the type of network configuration found in the preferred networks list.  This is because
     *       it is possible to designate the same SSID as either secure or unsecure.  Thus one must do an exact match.
     *
     * @param ssid SSID of the network to remove from the preferredlist.
     * @param secure whether the entry to remove is a secure configuration
     */
    void removeFromPreferredList(String ssid, boolean secure) {
        List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
        if (mConfiguredNets == null) {
            Hotspot.hotspotLog("HotspotService", "No configured nets!?");
            return;
        }

        for (WifiConfiguration cfg : mConfiguredNets) {
            if (cfg == null || cfg.SSID == null)
                continue;

            String cmpssid = HotspotUtil.hexSSID(cfg.SSID);
            if (ssid.equals(cmpssid) && secure == isSecureConfiguration(cfg)) {
                // There is no break, so every entry matching both the SSID and the security type
                // is removed.
                mWm.removeNetwork(cfg.networkId);
                Hotspot.hotspotLog("HotspotService", "Removed network " + cfg.networkId + " " + cmpssid +
                                        " secure: " + secure);
            }
        }

        WifiInfo mWifiInfo = mWm.getConnectionInfo();
        if (HotspotUtil.isWifiConnected(mContext, mWifiInfo)) {

            SSID connSSID = new SSID(mWifiInfo);
            // Colons are stripped so the BSSID matches the blacklist key format used by isSecure.
            String connBSSID = mWifiInfo.getBSSID().replaceAll(":", "");

            try {
                // An entry is disconnected only when both the SSID and the secure flag match. If
                // security cannot be determined, the connection is left up and the problem is only
                // logged.
                if (ssid.equals(connSSID.getString()) &&
                    secure == isSecure(connSSID.getString(), connBSSID)) {
                    Hotspot.hotspotLog("HotspotService", "Disconnecting in removeFromPreferredList");
                    mWm.disconnect();
                    reconnect();
                }
            } catch (SecurityUnknownException e) {
                Hotspot.hotspotLog("HotspotService", "SecurityUnknownException in removeFromPreferredList");
            }
        }
    }

    private void reapplyBlacklist() {
        /*
         * State that helps us identify if we need to re-initiate network configuration.
         */
        boolean disconnected = false;
        SSID ssid = null;
        String bssid = null;

        WifiInfo mWifiInfo = mWm.getConnectionInfo();
        if (HotspotUtil.isWifiConnected(mContext, mWifiInfo)) {
            bssid = mWifiInfo.getBSSID();
            ssid = new SSID(mWifiInfo);
        }

        // Scan results and blacklist checks are read under the blacklist lock so entries cannot
        // change mid-pass. Connection info is sampled before the lock.
        synchronized (mBlacklist) {
            List<ScanResult> scanlist = getFilteredScanResults();
            if (scanlist == null)
                return;

            for (ScanResult res : scanlist) {
                if (res == null || res.SSID == null)
                    continue;

                String cmpssid = HotspotUtil.hexString(res.SSID);
                // Blacklist keys use the hex SSID and the BSSID without colons.
                if (!isInBlacklist(cmpssid, res.BSSID.replaceAll(":", "")))
                    continue;

                Hotspot.hotspotLog("HotspotService", " reapplyBlacklist disabling " + cmpssid);
                // removeNetworkEntry drops only the first configuration with this SSID.
                removeNetworkEntry(cmpssid);

                // Both sides here are the raw colon-separated BSSIDs from the framework, so no
                // stripping is needed.
                if (ssid != null && bssid != null &&
                    res.BSSID.equals(bssid) && ssid.getString().equals(cmpssid)) {
                    Hotspot.hotspotLog("HotspotService", "disconnect from blacklisted network");
                    mWm.disconnect();
                    disconnected = true;
                }

            }
        }

        // Reconnect runs once, after the lock is released, however many blacklisted networks
        // matched.
        if (disconnected)
            reconnect();

        return;
    }

    /**
     * Removes a specific entry in the Supplicant preferred (configured) network list.
     *
     * This method takes the network supplicant id returned fromthe iteration and issues a removeNetwork
     * for that particular id.
     *
     * @param cmpSsid - hex encoded SSID of the supplicant network entry
     * @return True for success, false otherwise
     */
    private boolean removeNetworkEntry(String cmpSsid) {
        ArrayList<WifiConfiguration> mConfiguredNets = (ArrayList<WifiConfiguration>) mWm.getConfiguredNetworks();
        if (mConfiguredNets == null) {
            return false;
        }
        for (WifiConfiguration cfg : mConfiguredNets) {
            if (cfg == null || cfg.SSID == null) {
                continue;
            }
            String ssid = HotspotUtil.hexSSID(cfg.SSID);
            // Stops at the first match. Duplicate entries with the same SSID stay configured.
            if (cmpSsid.equals(ssid)) {
                mWm.removeNetwork(cfg.networkId);
                return true;
            }
        }

        return false;
    }

    public void deleteFromBlacklist(String ssid, String bssid) {
        if (mBlacklist != null) {
            Hotspot.hotspotLog("HotspotService", "deleteFromBlacklist " + ssid + " " + bssid);
            mBlacklist.deleteBlacklistEntry(ssid,  bssid);
        }
    }

    public boolean isInBlacklist(String ssid) {
        return (mBlacklist == null) ? false : mBlacklist.isBlacklisted(ssid);
    }

    public boolean isInBlacklist(String ssid, String bssid) {
        return (mBlacklist == null) ? false : mBlacklist.isBlacklisted(ssid, bssid);
    }

    public boolean isInPermanentBlacklist(String ssid, String bssid) {
        return (mBlacklist == null) ? false : mBlacklist.isPermanentBlacklisted(ssid, bssid);
    }

    public boolean isInPermanentBlacklist(String ssid) {
        return (mBlacklist == null) ? false : mBlacklist.isPermanentBlacklisted(ssid);
    }

    public boolean isInLoginFailList(String ssid, String bssid) {
        // A count above 1 means the pair has failed at least twice. A single failure is not enough
        // to be on this list.
        return (mBlacklist == null) ? false : mBlacklist.getBlacklistCount(ssid, bssid) > 1;
    }

    /**
     * Returns true if the hotspot has a bssid that is blacklisted.
     */
    private boolean isBssidBlacklistedEntryVisible(ProfileXMLHandler.HotspotProfile prof) {
        if (mBlacklist == null)
            return false;

        Hotspot.hotspotLog("HotspotService", "isBssidBlacklistedEntryVisible " + prof.ssid);

        // One blacklisted BSSID among the found hotspots with this SSID marks the whole SSID as
        // blacklisted. Without a blacklist this is always false.
        for (ProfileXMLHandler.HotspotProfile cmpProf : mFoundHotspots) {
            if (!cmpProf.ssid.equals(prof.ssid))
                continue;

            if (cmpProf.bssidBlacklisted) {
                Hotspot.hotspotLog("HotspotService", "Treating " + prof.ssid + " as blacklisted since bssid " + cmpProf.bssid +
                                   " is blacklisted for this ssid");
                return true;
            }
        }
        return false;
    }

    private void clearExpiredBlacklistEntries() {
        Hotspot.hotspotLog("HotspotService", "Checking for expired blacklist entries");
        if (mBlacklist == null)
            return;
 
        ArrayList<HashMap<String, String>> expired = mBlacklist.getExpiredEntries();
        if (expired == null)
            return;
        Hotspot.hotspotLog("HotspotService", "Clearing blacklisting for " + expired.size() + " networks");
        for (HashMap<String, String> h : expired) {
            // TC state is cleared for each expired pair before it is handled, including the
            // current AP.
            clearTCStateIfMatch(h.get("ssid"), h.get("bssid"));

            // An expired entry for the AP we are on is not cleared. Its expiry is pushed out by
            // 10000 with the count unchanged, and the last argument is false.
            if (mCurrentSsid != null && mCurrentSsid.equals(h.get("ssid")) &&
                mCurrentBssid != null && mCurrentBssid.equals(h.get("bssid"))) {
                // This entry is the current AP. We don't clear it but push its expire time out.
                mBlacklist.updateBlacklistEntry(h.get("ssid"), h.get("bssid"), 10000,
                                                mBlacklist.getBlacklistCount(h.get("ssid"), h.get("bssid")), false);
                continue;
            }

            // Any other expired entry is updated with the count kept and the last argument true.
            // Then every configured entry with that SSID is re-enabled, with the second argument
            // false.
            mBlacklist.updateBlacklistEntry(h.get("ssid"), h.get("bssid"), 10000,
                                            mBlacklist.getBlacklistCount(h.get("ssid"), h.get("bssid")), true);
            List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
            if (mConfiguredNets == null)
                continue;

            for (WifiConfiguration cfg : mConfiguredNets) {
                if (cfg == null || cfg.SSID == null)
                    continue;
                String cmpssid = HotspotUtil.hexSSID(cfg.SSID);
                if (cmpssid.equals(h.get("ssid")) == false)
                    continue;
                mWm.enableNetwork(cfg.networkId, false);
            }
        }
    }

    /**
     * Wipe the blacklist database.
     */
    public boolean clearBlacklist() {
        if (mBlacklist == null)
            return false;

        Hotspot.hotspotLog("HotspotService", "clearBlacklist");
        // TC state is cleared before the wipe. All entries are re-enabled afterwards, but the
        // return value reflects only the wipe.
        clearTCState();
        boolean ret = mBlacklist.clearBlacklist();
        enableAllNetworkEntries();
        return ret;
    }

    public boolean clearFailedLoginList() {
        if (mBlacklist == null)
            return false;

        Hotspot.hotspotLog("HotspotService", "clearFailedLoginList");
        return mBlacklist.clearFailedLoginList();
    }


    public boolean isCurrentConnectionBlacklisted() {
        // Bypass, passive mode or an unavailable Wi-Fi manager all report the connection as not
        // blacklisted.
        if (mBlacklist == null || bypassBlacklist() || passiveMode() || !selectWiFiManager())
            return false;

        String bssid = null;
        SSID ssid = null;

        WifiInfo mWifiInfo = mWm.getConnectionInfo();
        if (HotspotUtil.isWifiConnected(mContext, mWifiInfo)) {
            bssid = mWifiInfo.getBSSID();
            ssid = new SSID(mWifiInfo);

            if (ssid == null || bssid == null)
                return false;
            String stripped_bssid = bssid.replaceAll(":", "");
            // The connection counts as blacklisted if its ssid/bssid pair or the SSID is
            // permanently listed. An installed profile for the pair overrides both.
            if ((isInBlacklist(ssid.getString(), stripped_bssid) ||
                 isInPermanentBlacklist(ssid.getString())) &&
                !mBlacklist.isProfileInstalled(ssid.getString(), stripped_bssid))
                return true;
        }

        return false;
    }

    /**
     * The decrement pairs with the increment in startConnectionTimer. A timer task that has
     * already fired nulls mConnectToTimer in its own finally block, so this branch is then skipped
     * and the count is not dropped twice. Any exception from cancel is ignored because the field
     * and count must still be reset.
     */
    private void cancelConnectionTimer() {
        if (mConnectToTimer != null) {
            try {
                Hotspot.hotspotLog("HotspotService", "connectTo() canceling previous timer");
                mConnectToTimer.cancel();
            } catch (Exception e2) {
            } finally {
                mConnectToTimer = null;
                mOutstandingThreads.decrementAndGet();
            }
        }
    }

    private void startConnectionTimer(final String ssid, final String bssid) {
        cancelConnectionTimer();
        Hotspot.hotspotLog("HotspotService", "connectTo() Starting timer for " + ssid);
        mConnectToTimer = new Timer();
        // Fires once after 10000 ms. If Wi-Fi is still not connected, it reports LOGIN_FAILED
        // restricted to this package and blacklists the ssid/bssid pair. A connection made in time
        // only logs.
        mConnectToTimer.schedule(new TimerTask() {
            public void run() {
                try {
                    WifiInfo inf = mWm.getConnectionInfo();
                    if (!HotspotUtil.isWifiConnected(mContext, inf)) {
                        Hotspot.hotspotLog("HotspotService", "connectTo() timed out for " + ssid);
                        mDisconnectOccurred = true;
                        Intent i = new Intent("com.ixvirio.hotspot.LOGIN_FAILED");
                        i.setPackage(mContext.getPackageName());
                        i.putExtra("ssid", ssid);
                        i.putExtra("bssid", bssid);
                        
                        handleHotspotState(1, i);

                        addToBlacklist(ssid, bssid);
                    } else {
                        Hotspot.hotspotLog("HotspotService", "connectTo() made a connection to " + new SSID(inf));
                    }
                } catch (Throwable e2) {
                    Hotspot.hotspotLog("HotspotService", "Throwable in connection timeout timer: " + e2.toString());
                    e2.printStackTrace();
                } finally {
                    if (mConnectToTimer != null) {
                        mConnectToTimer.cancel();
                        mConnectToTimer = null;
                    }
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        }, 10000);

        // Counted only once scheduling succeeded. The 10 s delay leaves the task no chance to
        // decrement before this line.
        mOutstandingThreads.incrementAndGet();
        return;
    }

    private void doConnectTo(final String ssid, final String bssid, final boolean bypassBlacklist) {
        Thread t = new Thread() {
            public void run() {
                try {
                    Hotspot.hotspotLog("HotspotService", "Starting connectTo thread");
                    _connectTo(ssid, bssid, bypassBlacklist);
                } catch (Throwable t) {
                    Hotspot.hotspotLog("HotspotService", "Throwable in connectTo thread: " + t.toString());
                    t.printStackTrace();
                } finally {
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        };

        // Incremented before start so the count can never be read as zero while the thread is
        // pending, and the thread's decrement can never run first and push it below the true
        // value.
        mOutstandingThreads.incrementAndGet();
        t.start();
        return;
    }

    private void _connectTo(String ssid, String bssid, boolean bypassBlacklist) {
        Hotspot.hotspotLog("HotspotService", "connectTo " + ssid + " " + bssid);

        if (selectWiFiManager() == false) {
            // Without a usable Wi-Fi manager the whole service stops, not just this attempt.
            stopFlag = true;
            stopSelf();
            return;
        }

        if (ssid == null) {
            Hotspot.hotspotLog("HotspotService", "connectTo ssid is null!");
            return;
        }

        if (bssid == null) {
            Hotspot.hotspotLog("HotspotService", "connectTo bssid is null!");
            return;
        }

        List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();

        // Set before any early return, so the bypass flag reflects this request even if no
        // configuration is found.
        setBypassBlacklist(bypassBlacklist);

        // Start the timer to capture connection failure
        if (!mAutoConnectRunning) {
            startConnectionTimer(ssid, bssid);
        }

        if (mConfiguredNets == null)
            return;

        // Manual intervention clears the TC notification for this network.
        if (mTCSsid != null && mTCBssid != null && ssid.equals(mTCSsid) && bssid.equals(mTCBssid)) {
            Hotspot.hotspotLog("HotspotService", "hideTCNotification 1");
            hideTCNotification();
        }

        /*
         * We also have to check the blacklist and remove the entry if it is on the blacklist.
         * When the user explicitly clicks on the network then that means it has priority for an attempt.
         */
        if (isInBlacklist(ssid, bssid)) {
            Hotspot.hotspotLog("HotspotService", "connectTo removing from blacklist");
            deleteFromBlacklist(ssid, bssid);
        }

        /*
         * This is the where we actually attempt to connect to the network via the Supplicant interface
         * manager.
         */
        if (isNetworkConfigured(ssid)) {
            for (WifiConfiguration cfg : mConfiguredNets) {
                if (cfg == null || cfg.SSID == null)
                    continue;

                String cmpSsid = HotspotUtil.hexSSID(cfg.SSID);
                if (!ssid.equals(cmpSsid))
                    continue;

                Hotspot.hotspotLog("HotspotService", "AC auto connect start connecting to " + HotspotUtil.unhexString(ssid) + " " + bssid);

                // Only the first configuration whose hex SSID matches is enabled, with the second
                // argument true. Later duplicates are ignored.
                mWm.enableNetwork(cfg.networkId, true);
                return;
            }
        } else {
            // No entry in the preferred (configured) networks list, so add the network to the preferred list.
            ProfileXMLHandler.HotspotProfile prof = new ProfileXMLHandler.HotspotProfile();
            prof.ssid = ssid;
            
            HotspotUtil.addNetworkEntry(mContext, prof, true);
        }   
    }

    /**
     * Disables a Wi-Fi network entry in the supplicant.
     */
    private void doDisableNetwork(final String ssid, final String bssid) {
        Thread t = new Thread() {
            public void run() {
                try {
                    Hotspot.hotspotLog("HotspotService", "Starting disableNetwork thread");
                    _disableNetwork(ssid, bssid, false);
                } catch (Throwable t) {
                    Hotspot.hotspotLog("HotspotService", "Throwable in disable network thread: " + t.toString());
                    t.printStackTrace();
                } finally {
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        };

        mOutstandingThreads.incrementAndGet();
        t.start();
        return;
    }

    private void _disableNetwork(String ssid, String bssid, boolean keepTCNotification) {

        // The permanent entry is recorded before the configured list is read, so it sticks even
        // when there are no configured networks.
        mBlacklist.addPermanentBlacklistEntry(ssid, bssid);

        List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
        if (mConfiguredNets == null) {
            Hotspot.hotspotLog("HotspotService", "No configured nets!?");
            return;
        }

        // The TC notification and state are cleared only when the TC network has this SSID and the
        // caller did not ask to keep it. Only the SSID is compared, not the BSSID.
        if ((keepTCNotification == false) && mTCSsid != null && ssid != null && mTCSsid.equals(ssid)) {
            Hotspot.hotspotLog("HotspotService", "hideTCNotification 2");
            hideTCNotification();
            setTCNetwork(null, null, null, 0);
        }

        boolean disconnected = false;
        for (WifiConfiguration cfg : mConfiguredNets) {
            if (cfg == null || cfg.SSID == null)
                continue;

            String cmpssid = HotspotUtil.hexSSID(cfg.SSID);
            if (ssid.equals(cmpssid)) {
                mWm.removeNetwork(cfg.networkId);
                // Disconnect is issued for every matching entry, whether or not that entry is the
                // live connection. Reconnect runs once afterwards.
                mWm.disconnect();
                disconnected = true;
                Hotspot.hotspotLog("HotspotService", "Removed network " + cfg.networkId + " " + cmpssid);
            }
        }

        /*
         * If we disconnected, then initiate a reconnect to the next known configured AP.
         */
        if (disconnected) {
            reconnect();
        }
    }

    private boolean tryAutoConnect(Hotspot.WiFiNetwork net, int rule, boolean cellDataActive) {

        // Rule 0 accepts only status-0 networks found in the profile DB with matching security.
        // Manual connect vetoes it.
        if (rule == 0) {
            if (manualConnect())
                return false;
            // A non-zero secure value is passed to the profile DB as secure.
            if (net.status == 0 && isInProfileDb(net.ssid, net.secure == 0 ? false: true))
                return true;
            else
                return false;
        } else if (rule == 1) {
            if (manualConnect())
                return false;
            // Rule 1 also accepts open status-0 networks once signup is complete.
            if ((net.status == 0 && isInProfileDb(net.ssid, net.secure == 0 ? false: true))) {
                return true;
            } else if (HotspotService.isSignupComplete(mContext) && net.secure == 0 &&
                       net.status == 0) {
                return true;
            } else
                return false;
        } else {
            if (rule == 2) {
                if (manualConnect())
                    return false;
                // Rule 2 accepts any open status-0 network, as well as profile DB matches.
                if ((net.status == 0 && isInProfileDb(net.ssid, net.secure == 0 ? false: true))) {
                    return true;
                } else if (net.secure == 0 && net.status == 0) {
                    return true;
                } else
                    return false;
            }
            /*
             * Any other rule: every open network with status 0 qualifies, whether or not
             * manual connect is set.
             */
            if (net.secure == 0 && net.status == 0)
                return true;

            return false;
        }
    }
}
