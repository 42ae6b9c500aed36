package com.ixvirio.hotspot;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import com.ixvirio.hotspot.ProfileXMLHandler.HotspotProfile;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service for managing hotspot authentication within the Android device.
 */

public class HotspotService extends Service {

    static Context mContext = null;

    private Hotspot mHotspot = null;
    
    private ArrayList<HotspotProfile> mFoundHotspots = new ArrayList<HotspotProfile>();

    private WiFiManager mWm = null;

    private LocationManager mLm = null;
    
    private Timer mLocTimer = null;
    
    private ScanList mScanList = null;
    
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

    private HotspotBlacklist mBlacklist = null;

    private String mLocationBssid = null;
    
    private int mRssiMax;
    
    private int mRssiMin;
    
    private String mTCSsid;

    private String mTCBssid;

    private Thread mAutoSignupThread;

    private WifiManager.WifiLock mWifiLock;

    private int removeAtNextScan;
    
    private int EWFN_CPID;

    LocationListener mLocListener;

    //
    // Shows the dialog for an often seen hotspot
    // 
    protected void handleOftSeenHotspotFlow(Intent intent){
    	OftSeenHotspotDialog.createDialog(mContext, intent);
    }
    
    private synchronized boolean selectWiFiManager() {
        if (mWm != null) {
            return true;
        }
        // The WiFi manager class is named in resources and needs a public constructor taking a
        // Context; on any failure mWm stays null and the next call tries again.
        String clsname = getResources().getString(R.string.wifi_manager_class);
        if (clsname != null) {
            try {
                Class<?> cls = Class.forName(clsname);
                Constructor<?> ctor = cls.getConstructor(Context.class);
                mWm = (WiFiManager) ctor.newInstance(this);
            } catch (ClassNotFoundException e) {
                Hotspot.hotspotLog("HotspotService", "Unable to find WiFi Manager class: " + clsname);
            } catch (NoSuchMethodException e) {
                Hotspot.hotspotLog("HotspotService", "Unable to find compatible constructor for "
                        + clsname);
            } catch (InstantiationException e) {
                Hotspot.hotspotLog("HotspotService", "Unable to create WiFi Manager instance for " + clsname);
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "Exception creating WiFi Manager (" + clsname + "): "
                        + e.toString());
            }
        }
        // The lock is created only with a working manager, so mWifiLock may be null.
        if (mWm != null) {
            mWifiLock = mWm.createWifiLock(WifiManager.WIFI_MODE_FULL, "HotspotService");
        }
        return mWm != null;
    }
    
    /**
     * Decide if we should try open networks that are not already stored as
     * profiles.
     * 
     * @return true if we should try open networks, false if not.
     */
    private boolean parseScanListAllowAllOpen() {
        // Rule 1 allows open networks only without cell data, rule 2 always, any other value
        // never.
        int rule = getTryNewNetworks();
        boolean cellDataAvailable = cellDataAvailable();
        Hotspot.hotspotLog("HotspotService", "parseScanListAllowAllOpen rule " + rule + " "
                + cellDataAvailable);
        if (rule == 1) {
            return !cellDataAvailable;
        } else {
            return rule == 2;
        }
    }
    
    private HotspotProfile getProfile(HotspotDB db, SSID ssid, boolean secure) {
        String rawSsid = ssid.toString();
        // A null return makes the caller treat the network as having no stored profile.
        if (HotspotUtil.isStaticallyBlacklisted(mContext, rawSsid)) {
            return null;
        } else {
            return db.getProfile(ssid, secure);
        }
    }

    /**
     * Synchronized so database opens, including forced ones during rebuild, do not overlap.
     */
    private synchronized HotspotDB openHotspotDB(boolean force) {
        HotspotDB db = new HotspotDB(mContext, force);
        db.dbOpen();
        return db;
    }

    private HotspotDB openHotspotDB() {
        return openHotspotDB(false);
    }

    private HotspotDB parseScanList(HotspotDB db, List<ScanResult> scanlist) {
        if (scanlist != null) {
            boolean foundtc = false;
            boolean tryAllOpenList = parseScanListAllowAllOpen();
            ArrayList<HotspotProfile> probeList = new ArrayList<HotspotProfile>();
            boolean easywifiEnabled = mHotspot.hotspotEasywifiNetworkIsEnabled();
            Hotspot.hotspotLog("HotspotService", "removeAtNextScan " + removeAtNextScan);
            if (removeAtNextScan != -1) {
                WifiConfiguration cmpCfg = getConfiguredNetwork(removeAtNextScan);
                if (cmpCfg != null) {
                    // The pending network is removed only once it is no longer the current
                    // connection; otherwise removeAtNextScan stays set and is retried on the next
                    // scan.
                    if (cmpCfg.status != WifiConfiguration.Status.CURRENT) {
                        Hotspot.hotspotLog("HotspotService", "remove " + cmpCfg.networkId);
                        mWm.removeNetwork(cmpCfg.networkId);
                        removeAtNextScan = -1;
                    }
                }
            }
            boolean externalDb = db.usingExternal();
            for (ScanResult res : scanlist) {
                try {
                    SSID ssid;
                    if (res.SSID == null) {
                        continue;
                    }
                    // SSID bytes come from the platform default charset.
                    ssid = new SSID(res.SSID.getBytes());
                    if (!foundtc) {
                        if (mTCSsid != null && ssid.getString().equals(mTCSsid)) {
                            foundtc = true;
                        }
                    }
                    boolean secure = HotspotUtil.hasSecureCapabilities(res.capabilities);
                    HotspotProfile prof = getProfile(db, ssid, secure);
                    if (prof != null) {
                        // With the EasyWiFi network disabled, its own profiles are skipped, and so
                        // are cpid 0 profiles unless the database is external.
                        if (!easywifiEnabled) {
                            if (prof.cpid == EWFN_CPID) {
                                continue;
                            }
                            if (prof.cpid == 0 && !externalDb) {
                                continue;
                            }
                        }
                        // BSSIDs are stored without colons, the form the blacklist checks use.
                        prof.bssid = res.BSSID.replaceAll(":", "");
                        prof.ssidBlacklisted = isInBlacklist(ssid.getString());
                        prof.bssidBlacklisted = isInBlacklist(ssid.getString(), prof.bssid);
                        prof.secure = secure;
                        mFoundHotspots.add(prof);
                    } else {
                        if (tryAllOpenList && !secure) {
                            prof = new HotspotProfile();
                            prof.ssid = HotspotUtil.hexString(res.SSID);
                            prof.bssid = res.BSSID.replaceAll(":", "");
                            prof.ssidBlacklisted = isInBlacklist(ssid.getString());
                            prof.bssidBlacklisted = isInBlacklist(ssid.getString(), prof.bssid);
                            prof.secure = false;
                            probeList.add(prof);
                        }
                    }
                } catch (Exception e) {
                    Hotspot.hotspotLog("HotspotService", "Skipping scan list item (" + e + ")");
                }
            }
            // Until the global T&C is accepted, matches only trigger the EULA and are dropped, the
            // probe list is discarded, and the database corruption check below is skipped by the
            // early return.
            if (!getGlobalTCAccepted()) {
                if (mFoundHotspots.size() > 0) {
                    Hotspot.hotspotLog("HotspotService", "Display global EULA (found "
                            + mFoundHotspots.size() + " matching SSIDs)");
                    showGlobalEULA();
                    mFoundHotspots.clear();
                }
                return db;
            } else {
                mFoundHotspots.addAll(probeList);
                String carrierPreferredSsids = mHotspot.hotspotGetPreferredPartnersNetworks();
                if (carrierPreferredSsids != null && carrierPreferredSsids.trim().length() > 0) {
                    String[] carrierSsids = carrierPreferredSsids.trim().split(",");
                    ArrayList<HotspotProfile> carrierProfiles = new ArrayList<HotspotProfile>();
                    for (ScanResult res : scanlist) {
                        try {
                            for (int i = 0; i < carrierSsids.length; i++) {
                                // Carrier SSIDs are compared in their hex string form, not as raw
                                // text.
                                if (carrierSsids[i].equals(HotspotUtil.hexString(res.SSID))) {
                                    if (!isInBlacklist(carrierSsids[i])) {
                                        HotspotProfile tempProf = new HotspotProfile();
                                        tempProf.ssid = carrierSsids[i];
                                        tempProf.bssid = res.BSSID.replaceAll(":", "");
                                        Hotspot.hotspotLog("HotspotService",
                                                "Adding carrier preferred network " + tempProf.ssid);
                                        carrierProfiles.add(tempProf);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Hotspot.hotspotLog("HotspotService", "Skipping scan list item (" + e + ")");
                        }
                    }
                    // Any visible carrier preferred SSID replaces the whole found list, so stored
                    // profiles and open probes are not tried while one is in range.
                    if (carrierProfiles.size() > 0) {
                        mFoundHotspots.clear();
                        mFoundHotspots.addAll(carrierProfiles);
                        trimPreferredList(-1, false);
                    }
                }
                if (!foundtc && mTCSsid != null) {
                    // The T&C network must be missing from three scans before its notifications,
                    // blacklist entry and saved state are cleared; one missed scan is not enough.
                    if (incTCScanStrikes() > 2) {
                        hideTCNotification();
                        hidePostLoginNotification();
                        deleteFromBlacklist(mTCSsid, mTCBssid);
                        setTCNetwork(null, null, null, 0);
                    }
                } else if (mTCSsid == null) {
                    hideTCNotification();
                }
            }
            // Rebuild only when errors were seen, the shipped database is not itself corrupt, and
            // the database in use is reachable; startInitialDbSetup gates this so
            // endInitialDbSetup must always run.
            if (db.errors()
                    && !db.initialDbCorrupt()
                    && ((db.usingExternal() && HotspotDB.isExternalDbAvailable(mContext)) || !db
                            .usingExternal())) {
                if (startInitialDbSetup()) {
                    try {
                        Hotspot.hotspotLog("HotspotService", "Database corrupt, rebuilding");
                        db.dbClose();
                        if (db.usingExternal()) {
                            boolean ok = HotspotDB.deleteExternalDb(mContext);
                            if (ok) {
                                Hotspot.hotspotLog("HotspotService", "Deleted external db file");
                            }
                            // After the external file is deleted a normal open is enough; the
                            // internal database needs a forced open.
                            db = openHotspotDB();
                        } else {
                            db = openHotspotDB(true);
                        }
                        db.clearErrors();
                        doDbUpdateCheck();
                    } catch (Throwable t) {
                        Hotspot.hotspotLog("HotspotService", "Throwable setting up initial db: "
                                + t.toString());
                        t.printStackTrace();
                    } finally {
                        endInitialDbSetup();
                    }
                }
            }
        }
        return db;
    }

    private void resetInvisibleFailedLoginEntries(List<ScanResult> scanlist) {
        if (scanlist == null || mBlacklist == null) {
            return;
        }
        ArrayList<HashMap<String, String>> faillist = mBlacklist.getFailedLoginEntries();
        if (faillist == null || faillist.size() == 0) {
            return;
        }
        for (ScanResult res : scanlist) {
            try {
                if (res.SSID == null) {
                    continue;
                }
                SSID ssid = new SSID(res.SSID.getBytes());
                String bssid = res.BSSID.replaceAll(":", "");
                for (HashMap<String, String> faitem : faillist) {
                    String local_ssid = faitem.get("ssid");
                    String local_bssid = faitem.get("bssid");
                    // A failed login entry without an ssid or bssid throws here and skips the rest
                    // of this scan item.
                    if (local_ssid.equals(ssid.getString()) && local_bssid.equals(bssid)) {
                        faitem.put("found", "yes");
                    }
                }
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "Skipping scan list item (" + e + ")");
            }
        }
        for (HashMap<String, String> faitem : faillist) {
            String local_ssid = faitem.get("ssid");
            String local_bssid = faitem.get("bssid");
            // Entries not matched by any visible SSID and BSSID pair are dropped from the failed
            // login list.
            if (!faitem.containsKey("found")) {
                Hotspot.hotspotLog("HotspotService", "No longer visible " + local_ssid + " " + local_bssid
                        + " removed from failed login list");
                deleteFromBlacklist(local_ssid, local_bssid);
            }
        }
    }

    private void parseFoundHotspots() {
        if (!autoConnectEnabled()) {
            return;
        }
        // A non-negative try-new-networks rule together with manual connect disables automatic
        // joining.
        if (getTryNewNetworks() >= 0 && manualConnect()) {
            return;
        }
        WifiInfo inf = mWm.getConnectionInfo();
        // Nothing is added while WiFi is already connected.
        if (HotspotUtil.isWifiConnected(mContext, inf)) {
            return;
        }
        for (HotspotProfile prof : mFoundHotspots) {
            if (prof != null && prof.ssid != null) {
                if (isNetworkAlreadyEnabled(prof.ssid, prof.secure)) {
                    Hotspot.hotspotLog("HotspotService", "Already enabled: " + prof.ssid.toString());
                } else if (!isInPermanentBlacklist(prof.ssid) && (!isInBlacklist(prof.ssid)
                        || !isBssidBlacklistedEntryVisible(prof)
                        && !isCarrierPreferred(HotspotUtil.hexString(prof.ssid))
                        || mBlacklist.isProfileInstalled(prof.ssid, prof.bssid))) {
                    if (HotspotUtil.isNetworkDisabled(mContext, prof.ssid)) {
                        Hotspot.hotspotLog("HotspotService", "Enabling " + prof.ssid.toString());
                        HotspotUtil.enableNetworkEntry(mContext, prof.ssid);
                    } else {
                        Hotspot.hotspotLog("HotspotService", "Adding " + prof.ssid.toString());
                        HotspotUtil.addNetworkEntry(mContext, prof, false);
                    }
                    // Only the first eligible profile is enabled or added per call; the rest wait
                    // for a later scan.
                    break;
                } else {
                    Hotspot.hotspotLog("HotspotService", "Blacklisted: " + prof.ssid.toString());
                }
            } else {
                Hotspot.hotspotLog("HotspotService", "Profile SSID is null?");
            }
        }
    }
    
    private boolean doHotspotLogin() {
        boolean ret = false;

        if (!getGlobalTCAccepted()) {
            return ret;
        }

        if (!selectWiFiManager()) {
            return ret;
        }
        // Acquired only if not already held, so repeated logins do not stack holds.
        if (mWifiLock != null && !mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
        // In passive mode no login is made; the network test is counted as outstanding work.
        if (passiveMode()) {
            Hotspot.hotspotLog("HotspotService", "Passive mode: trigger alive instead of login");
            hotspotTestNetwork();
            mOutstandingThreads.incrementAndGet();
            ret = true;
        } else {
            WifiInfo inf = mWm.getConnectionInfo();
            if (inf.getSSID() == null || inf.getBSSID() == null) {
                Hotspot.hotspotLog("HotspotService", "Not doing login for null ssid or bssid");
            } else {
                SSID ssid = new SSID(inf);
                // A reconnect to the T&C network waits for acceptance instead of logging in.
                if (mTCSsid != null && mTCBssid != null && ssid.getString().equals(mTCSsid)
                        && ssid.getBssid().equals(mTCBssid)) {
                    Hotspot.hotspotLog("HotspotService",
                            "Not doing login for reconnect to T&C network - wait for acceptance");
                } else {
                    handlePeriodicWrcReport();
                    mHotspot.hotspotLogin(inf);
                    ret = true;
                }
            }
        }
        return ret;
    }

    private boolean hasNumberChanged() {
        boolean ret = false;
        // In airplane mode the number is never treated as changed.
        if (!HotspotUtil.isAirplaneMode(mContext)) {
            SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            String savedpn = prefs.getString("phonenumber", null);
            String currentpn = getPhoneNumber(mContext);
            // Saved number present but current unreadable counts as unchanged; with neither known,
            // only an incomplete signup counts as changed.
            if (savedpn == null && currentpn == null) {
                if (!isSignupComplete(mContext)) {
                    ret = true;
                }
            } else if (savedpn == null && currentpn != null) {
                ret = true;
            } else if (savedpn != null && currentpn == null) {
                // do nothing
            } else if (!savedpn.equals(currentpn)) {
                ret = true;
            }
        }
        return ret;
    }

    
    private synchronized void checkAutoSignup() {
        Hotspot.hotspotLog("HotspotService", "checkAutoSignup");
        if (!HotspotUtil.isAirplaneMode(mContext)) {
            // Only one auto-signup thread exists at a time; a CPID change is handled only when no
            // signup is started.
            if (isSignupComplete(mContext) || !getResources().getBoolean(R.bool.auto_signup)
                    || (mAutoSignupThread != null)) {
                if (cpidChanged()) {
                    handleCpidChange();
                }
            } else {
                mAutoSignupThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Hotspot.hotspotLog("HotspotService", "Auto-signup started");
                            doAutoSignup();
                            Hotspot.hotspotLog("HotspotService", "Auto-signup completed");
                        } catch (Throwable t) {
                            Hotspot.hotspotLog("HotspotService", "Throwable in auto-signup thread: "
                                    + t.toString());
                            t.printStackTrace();
                        } finally {
                        	// Cleared in finally so a failed signup does not block later checks.
                        	mAutoSignupThread = null;
                            mOutstandingThreads.decrementAndGet();
                            signalWaitObject();
                        }
                    }
                };
                // Counted before start so the decrement in the thread's finally block can never
                // come first.
                mOutstandingThreads.incrementAndGet();
                mAutoSignupThread.start();
            }
        }
    }
    
    private boolean isInScanList(String bssid) {
        boolean ret = false;
        Hotspot.hotspotLog("HotspotService", "isInScanList(" + bssid + ")");
        float limit_percent = (float) mHotspot.hotspotGetRSSiLimitPercent();
        // Signal threshold as a percentage of the way from mRssiMin to mRssiMax, e.g. min -90, max
        // -40, 20 percent gives delta 10 and level -80 dBm.
        float delta = ((float) (mRssiMax - mRssiMin)) * (limit_percent / 100.0f);
        float level = (float) (mRssiMin + delta);
        // Only the first entry with a matching BSSID is tested; a weaker duplicate ends the search
        // as false.
        for (ScanResult sr : mScanList.getActive()) {
            String b = sr.BSSID.replaceAll(":", "");
            if (b.equals(bssid)) {
                Hotspot.hotspotLog("HotspotService", "isInScanList(" + bssid
                        + ") matched; checking level " + sr.level);
                if (sr.level >= level) {
                    ret = true;
                }
                break;
            }
        }
        return ret;
    }

    private void startGps(String bssid) {
        Hotspot.hotspotLog("HotspotService", "startGps(" + bssid + "); mLocationBssid=" + mLocationBssid);
        // No new location fix while the last reported network is the requested one or is still
        // visible above the signal threshold.
        if (mLocationBssid != null && (mLocationBssid.equals(bssid) || isInScanList(mLocationBssid))) {
            Hotspot.hotspotLog("HotspotService",
                    "Don't request location report: last reported network still visible");
            return;
        }
        setLocationBssid(bssid);
        if (getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getBoolean(
                "report-locations", true)
                && mLm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Updates at most every 10 s or 10 m, delivered on the main looper.
            mLm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10.0f, mLocListener,
                    getMainLooper());
            // The old timer's task will never run, so the count it added is released here instead.
            if (mLocTimer != null) {
                mLocTimer.cancel();
                mOutstandingThreads.decrementAndGet();
            }
            mLocTimer = new Timer();
            // The timer stops GPS after hotspotGetGpsTimeout seconds and releases its outstanding
            // count; it also clears mLocTimer so a later startGps does not decrement a second
            // time.
            mLocTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        Hotspot.hotspotLog("HotspotService", "Location timer expired: giving up on GPS");
                        mLm.removeUpdates(mLocListener);
                    } finally {
                        if (mLocTimer != null) {
                            mLocTimer.cancel();
                            mLocTimer = null;
                        }
                        mOutstandingThreads.decrementAndGet();
                        signalWaitObject();
                    }
                }
            }, mHotspot.hotspotGetGpsTimeout() * 1000);
            mOutstandingThreads.incrementAndGet();
        }
    }
    
}
