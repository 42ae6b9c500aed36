package com.ixvirio.hotspot;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
    static Context mContext = null;
    /**
     * -1 until a status is known. doDbUpdateCheck acts only on 1 and 7.
     */
    private static int mCurrentStatus = -1;

    private HotspotPolicy mHotspotPolicy;
    private Hotspot mHotspot = null;
    private WiFiManager mWm = null;
    /**
     * Counts running worker threads. Every increment is matched by a decrement in that thread's
     * finally block.
     */
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

    private String mCurrentSsid = null;
    private String mCurrentBssid = null;

    private String mTCSsid;
    private String mTCBssid;

    private int EWFN_CPID;

    /**
     * Runs at most one update thread at a time. The method is synchronized, and the thread clears
     * the field in its finally block, so a new check can start only after the previous one ends.
     * Does nothing in passive mode or before signup is complete.
     */
    private synchronized void doDbUpdateCheck() {
        if (passiveMode() || !isSignupComplete(mContext)) 
            return;

        /* if already have a thread in progress, return */
        if (mDbUpdateCheckThread != null) 
            return;

        mDbUpdateCheckThread = new Thread() { 
            public void run() {
                try {
                    /* status 1: update both the external and the internal database */
                    if (mCurrentStatus == 1) { 
                        // Both downloads run before any rename. The renames then happen together,
                        // under one hold of the profile update lock.
                        boolean extDownloaded = HotspotDB.handleExternalDbSetup(mContext);
                        boolean intDownloaded = HotspotDB.handleInternalDbUpdate(mContext);

                        if (extDownloaded || intDownloaded) {
                            // Without the lock, the downloaded databases are left unrenamed and
                            // the thread ends.
                            if (!acquireProfileUpdateLock()) 
                                return;
                             
                            if (extDownloaded)
                                HotspotDB.renameExternalDb(mContext);
                            if (intDownloaded)
                                HotspotDB.renameInternalDb(mContext);
                             
                            releaseProfileUpdateLock();
                        }
                    } else {
                        /* otherwise only the external database, on status 7 and
                           when the download on cellular is allowed */
                        if (getResources().getBoolean(R.bool.initial_db_download_on_cellular) &&
                            mCurrentStatus == 7) {
                            // In any status other than 1, only the external database is handled,
                            // and only in status 7 with cellular download allowed.
                            if (HotspotDB.handleExternalDbSetup(mContext)) {
                                if (acquireProfileUpdateLock()) {
                                    HotspotDB.renameExternalDb(mContext);
                                    releaseProfileUpdateLock();
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    Hotspot.hotspotLog("HotspotService", "Throwable in profile db update check: " + e.toString());
                    e.printStackTrace();
                } finally {
                    // The finally block runs on every exit, including the early return when the
                    // lock is not acquired, so the field, counter and wait object are always
                    // restored.
                    mDbUpdateCheckThread = null;
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        };

        // The counter is raised before start() so the thread's finally-block decrement can never
        // come before it. Anyone waiting on the counter sees the thread as outstanding from the
        // start.
        mOutstandingThreads.incrementAndGet();
        mDbUpdateCheckThread.start();
    }

    private void clearTCStateIfMatch(String ssid, String bssid) {
        Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch " + ssid + " " + bssid);
        // A null SSID never clears anything. A null BSSID matches on the SSID alone. Otherwise
        // both must match, so a stored null BSSID never matches.
        if (ssid == null)
            return;
        if (bssid != null) {
            if (mTCSsid != null && mTCBssid != null &&
                mTCSsid.equals(ssid) && mTCBssid.equals(bssid)) {
                Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs");
                hideTCNotification();
                setTCNetwork(null, null, null, 0);
            }
        } else {
            if (mTCSsid != null && mTCSsid.equals(ssid)) {
                Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs with bssid null");
                hideTCNotification();
                setTCNetwork(null, null, null, 0);
            }
        } 
    }

    private void clearTCState() {
        Hotspot.hotspotLog("HotspotService", "clearTCState");
        hideTCNotification();
        setTCNetwork(null, null, null, 0);
    }

    private void updatePassiveModeReportTime(long t) {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("passive-report-time", t);
        prefedit.commit();

        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_REPORT_ALARM");
        doAlarm.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, doAlarm, 0);

        am.set(AlarmManager.RTC, t, pi);
    }

    private void rebootEULANoticeAlarm() {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
        // -1 means no notice is pending. The stored time lets the alarm be set again after a
        // reboot, since AlarmManager alarms do not survive one.
        long alarmTime = prefs.getLong("next-eula-notification-time", -1);
        if (alarmTime != -1)
            setEULANoticeAlarm(alarmTime);
    }

    private void scheduleEULANoticeAlarm() {
        // eula_notify_frequency is in seconds. For example, 86400 gives now + 86,400,000 ms.
        long alarmTime = HotspotUtil.timeNow() +
            getResources().getInteger(R.integer.eula_notify_frequency)*1000;
        SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();

        prefedit.putLong("next-eula-notification-time", alarmTime);
        prefedit.commit();
        setEULANoticeAlarm(alarmTime);
    }

    private void setEULANoticeAlarm(long alarmTime) {
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
        doAlarm.setPackage(getPackageName());
        doAlarm.putExtra("displayed", false);
        // Request code 0 and the same action and package give the same PendingIntent every time.
        // Setting the alarm again replaces the pending one.
        PendingIntent pi = PendingIntent.getService(mContext, 0, doAlarm, 0);
        am.set(AlarmManager.RTC, alarmTime, pi);
    }

    private void cancelEULANoticeAlarm() {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();

        prefedit.putLong("next-eula-notification-time", -1L);
        prefedit.commit();
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
        doAlarm.setPackage(getPackageName());
        // The "displayed" extra is left out here. Extras are not part of Intent matching, so this
        // still cancels the alarm set in setEULANoticeAlarm.
        PendingIntent pi = PendingIntent.getService(mContext, 0, doAlarm, 0);
        am.cancel(pi);
    }

    private boolean isFirstScanProcessed() {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
        return prefs.getBoolean("first-scan-processed", false);
    }

    private void setFirstScanProcessed(boolean processed) {
        SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = sp.edit();
        prefedit.putBoolean("first-scan-processed", processed);
        prefedit.commit();
    }

    /**
     * On the first call no cpid is stored yet. The current EWFN_CPID is saved and the result is
     * "unchanged".
     */
    private boolean cpidChanged() {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
        int cpid = prefs.getInt("cpid", -1);
        if (cpid == -1) {
            cpid = EWFN_CPID;
            SharedPreferences.Editor prefedit = prefs.edit();
            prefedit.putInt("cpid", EWFN_CPID);
            prefedit.commit();
        }
        return cpid != EWFN_CPID;
    }

    private void handleCpidChange() {
        boolean cpidFailed;

        SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
        int cpid = prefs.getInt("cpid", -1);
        // Does nothing when no cpid has been stored.
        if (cpid != -1) {
            /* remove the config if it exists */
            cpidFailed = 
                !mHotspot.hotspotCredentialDelete(cpid) ||
                !mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false);

            /* only save the new cpid when both calls succeeded */
            if (!cpidFailed) {
                Hotspot.hotspotLog("HotspotService", "EWFN CPID changed " + cpid + " -> " + EWFN_CPID);
                SharedPreferences.Editor prefedit = prefs.edit();
                prefedit.putInt("cpid", EWFN_CPID);
                prefedit.commit();
                /* Get rid of external database */
                HotspotDB.deleteExternalDb(mContext);
                Hotspot.hotspotLog("HotspotService", "Removed old external DB");
            }
        }
    }

    /* is there a config for this SSID that matches secure or not */
    private WifiConfiguration getConfiguredNetwork(String ssid, boolean secure) {
        // The SSID is compared in the hex form from HotspotUtil.hexSSID, and the security type
        // must also match. The first match wins. Returns null for a null SSID, no WiFiManager or
        // no configured networks.
        List<WifiConfiguration> nets;
        WifiConfiguration config;

        if (ssid == null || !selectWiFiManager())
            return null;

        nets = mWm.getConfiguredNetworks();
        if (nets == null)
            return null;

        Iterator iter = nets.iterator();
        while (iter.hasNext()) {
            config = (WifiConfiguration)iter.next();
            if (config != null && config.SSID != null) { 
                if (ssid.equals(HotspotUtil.hexSSID(config.SSID))) {
                    if (isSecureConfiguration(config) == secure) {
                        return config;
                    }
                }
            }
        }
        return null;
    }

    /* is there a config for this id */
    private WifiConfiguration getConfiguredNetwork(int id) {
        List<WifiConfiguration> nets;
        WifiConfiguration config;

        // Negative ids never match.
        if (id < 0 || !selectWiFiManager())
            return null;

        nets = mWm.getConfiguredNetworks();
        if (nets == null)
            return null;

        Iterator iter = nets.iterator();
        while (iter.hasNext()) {
            config = (WifiConfiguration)iter.next();
            if (config != null) { 
                if (config.networkId == id) 
                    return config;
            }
        }
        return null;
    }

    private boolean isSecureConfigInRange() {
        // Only secure scan results are checked. Their SSIDs are hex-encoded to match the form that
        // getConfiguredNetwork expects.
        List<ScanResult> list = getFilteredScanResults();
        String hexSSID;
        WifiConfiguration config;

        if (list != null) {
            for (ScanResult sr : list) {
                if (HotspotUtil.hasSecureCapabilities(sr.capabilities)) { 
                    hexSSID = HotspotUtil.hexString(sr.SSID);
                    config = getConfiguredNetwork(hexSSID, true);
                    if (config != null) 
                        return true;
                }
            }
        }
        return false;
    }

    /* is there a config for the hex encoded SSID that is disabled */
    private boolean isConfigDisabled(String ssid, boolean secure) {
        // Returns false when no matching config exists.
        WifiConfiguration config = getConfiguredNetwork(ssid, secure);
        if (config != null && config.status == WifiConfiguration.Status.DISABLED) {
            return true;
        }
        return false;
    }

    /* looks up the ssid and bssid in the filtered scan results */
    private boolean isInProfileDb(String ssid, String bssid) {
        // ssid must be hex-encoded and bssid must be without colons, to match the forms built
        // below. The security type comes from the matching scan result.
        List<ScanResult> list = getFilteredScanResults();
        boolean secure;
        String cmpssid, cmpbssid;

        if (list != null) {
            for (ScanResult sr : list) {
                cmpssid = HotspotUtil.hexString(sr.SSID);
                cmpbssid = sr.BSSID.replaceAll(":", "");
                if (cmpssid.equals(ssid) && (cmpbssid.equals(bssid))) {
                    secure = HotspotUtil.hasSecureCapabilities(sr.capabilities);
                    if (isInProfileDb(ssid, secure))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * The checks run in order: radio control, EULA, already enabled, user-disable backoff, failure
     * delay. The enable count rises only when the trigger succeeds.
     */
    private boolean triggerEnableWifi(boolean isExtScan) {
        Hotspot.hotspotLog("HotspotService", "X-Radio triggerEnableWifi");

        if (!isRadioControlOn()) {
            Hotspot.hotspotLog("HotspotService", "X-Radio triggerEnableWifi: Radio control is off, returning");
            return false;
        }

        /* EULA must be accepted */
        if (!getGlobalTCAccepted()) {
            Hotspot.hotspotLog("HotspotService", "X-Radio triggerEnableWifi: EULA not accepted, returning");
            return false;
        }

        boolean ret;
        // Both time keys default to -1. A missing key never blocks, because the current time is
        // always greater.
        SharedPreferences sp = getSharedPreferences("hotspotservice", 0);

        /* for non external case, if already enabled, don't bother doing it */
        if (!isExtScan) {
            // External-scan requests skip this check. A null mWm does not count as enabled.
            if (mWm != null && mWm.isWifiEnabled()) { 
                Hotspot.hotspotLog("HotspotService", "X-Radio triggerEnableWifi: " +
                           "non-external: Wifi already enabled, returning");
                return false;
            }
        }

        /* don't enable while the user disabling backoff is still running */
        if (HotspotUtil.timeNow() < sp.getLong("user-wifi-disabling-alarm-time", -1)) { 
            Hotspot.hotspotLog("HotspotService", "X-Radio triggerEnableWifi: " +
                       "filtered out by WIFI_DISABLING_ALARM_TIME, returning");
            return false;
        }

        if (HotspotUtil.timeNow() < sp.getLong("enable-wifi-failure-delay", -1)) {
            Hotspot.hotspotLog("HotspotService", "X-Radio triggerEnableWifi: " +
                       "filtered out by WIFI_FAILURE_DELAY, returning");
            return false;
        }

        if (isExtScan)
            ret = HotspotUtil.triggerExternalEnableWifi(mContext, mHotspot);
        else
            ret = HotspotUtil.triggerEnableWifi(mContext, mHotspot);

        if (ret) { 
            SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", 0);
            SharedPreferences.Editor prefedit = prefs.edit();
            prefedit.putInt("enable-wifi-count", 
                            prefs.getInt("enable-wifi-count", 0) + 1);
            prefedit.commit();
        }

        return ret;
    }

    private boolean triggerDisableWifi() {
        if (!isRadioControlOn())
            return false;

        Hotspot.hotspotLog("HotspotService", "X-Radio triggerDisableWifi");

        /* EULA must be accepted */
        if (!getGlobalTCAccepted()) {
            Hotspot.hotspotLog("HotspotService", "X-Radio triggerDisableWifi: EULA not accepted, returning");
            return false;
        }

        boolean ret = HotspotUtil.triggerDisableWifi(mContext, mHotspot);
        // The count rises only on success.
        if (ret) { 
            SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", 0);
            SharedPreferences.Editor prefedit = prefs.edit();
            prefedit.putInt("disable-wifi-count", 
                            prefs.getInt("disable-wifi-count", 0) + 1);
            prefedit.commit();
        }
        return ret;
    }

    private static void rebootRadioMonitorAlarm() {
        // These static helpers use mContext, so it must be set before they are called.
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", 0);
        long alarmTime = prefs.getLong("radio-control-monitor-alarm-time", -1);

        if (alarmTime != -1)
            setRadioMonitorAlarm(alarmTime);
    }

    static void scheduleRadioMonitorAlarm(Context context) {	
        ClientConfigurationManager ccm = ClientConfigurationManager.getInstance(mContext);
        // The parameter is in minutes. For example, 30 gives now + 1,800,000 ms. Preferences are
        // written through context, while the parameter is read through mContext.
        int n = ccm.getConfiguredIntegerParameter("radio_control_enable_connection_wifi_first_timeout", false);

        /* the parameter is in minutes */
        long alarmTime = System.currentTimeMillis() + n * 60 * 1000;

        // The stored time lets rebootRadioMonitorAlarm set the alarm again after a reboot. -1
        // means none is pending.
        SharedPreferences prefs = context.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("radio-control-monitor-alarm-time", alarmTime);
        prefedit.commit();

        setRadioMonitorAlarm(alarmTime);
    }

    private static void setRadioMonitorAlarm(long alarmTime) {
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM");
        doAlarm.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, doAlarm, 0);     
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        Hotspot.hotspotLog("HotspotService", "X-Radio Enable Wifi Connection Timeout - " + alarmTime / 1000);
        am.set(AlarmManager.RTC, alarmTime, pi);
    }

    private static void resetRadioMonitorAlarm() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();

        prefedit.putLong("radio-control-monitor-alarm-time", -1);
        prefedit.commit();
    }

    private static void cancelRadioMonitorAlarm() {
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM");
        doAlarm.setPackage(mContext.getPackageName());
        am.cancel(PendingIntent.getBroadcast(mContext, 0, doAlarm, 0));
        // The stored time is reset only after the alarm is cancelled.
        resetRadioMonitorAlarm();
    }

    private static void rebootUserWifiDisablingAlarm() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", 0);
        long alarmTime = prefs.getLong("user-wifi-disabling-alarm-time", -1);

        if (alarmTime != -1)
            setUserWifiDisablingAlarm(alarmTime);
    }

    private void scheduleUserWifiDisablingAlarm() {
        // The backoff is in minutes. -1 means there is none, and the configured timeout is used
        // instead. For example, 15 gives now + 900,000 ms. The log prints seconds.
        long alarmTime = mHotspot.hotspotGetRadioControlUserDisabledBackoff();
        if (alarmTime == -1) { 
            ClientConfigurationManager ccm = ClientConfigurationManager.getInstance(mContext);
            int n = ccm.getConfiguredIntegerParameter("radio_control_wifi_disabled_timeout",
                                                     false);
            alarmTime = n;
        } 

        /* minutes to an absolute time in ms */
        alarmTime = System.currentTimeMillis() + alarmTime * 60 * 1000;
        
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        // triggerEnableWifi refuses to enable Wi-Fi until this time passes.
        prefedit.putLong("user-wifi-disabling-alarm-time", alarmTime);
        prefedit.commit();
        Hotspot.hotspotLog("HotspotService", "X-Radio User manually disabled wifi, will not enable for " +
                   alarmTime / 1000);

        setUserWifiDisablingAlarm(alarmTime);
    }

    private static void setUserWifiDisablingAlarm(long alarmTime) {
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_USER_WIFI_DISABLING_ALARM");
        doAlarm.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, doAlarm, 0);
        am.set(AlarmManager.RTC, alarmTime, pi);
    }

    private static void resetUserWifiDisablingAlarm() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();

        prefedit.putLong("user-wifi-disabling-alarm-time", -1);
        prefedit.commit();
    }

    private static void cancelUserWifiDisablingAlarm() {
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_USER_WIFI_DISABLING_ALARM");
        doAlarm.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, doAlarm, 0);
        am.cancel(pi);
        resetUserWifiDisablingAlarm();
    }

    public boolean isSignalLowAlarmSet() {
        SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
        // These flags are only persisted here. No alarm is set.
        return sp.getBoolean("signal-below-threshold", false);
    }

    public static void setSignalLowAlarm(Context c, boolean b) {
        SharedPreferences sp = c.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = sp.edit();
        prefedit.putBoolean("signal-below-threshold", b);
        prefedit.commit();
    }

    public boolean isSignalLostAlarmSet() {
        SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
        return sp.getBoolean("signal-out-of-service", false);
    }	

    public static void setSignalLostAlarm(Context c, boolean b) {
        SharedPreferences sp = c.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = sp.edit();
        prefedit.putBoolean("signal-out-of-service", b);
        prefedit.commit();
    }

    void scheduleRoamingCheck(Context context) {
        Hotspot.hotspotLog("HotspotService", "scheduleRoamingCheck");
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_PERIODIC_ROAMING_CHECK");
        doAlarm.setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, doAlarm, 0);
        // A fixed 30 s delay. The persisted flag records that the alarm is pending.
        am.set(AlarmManager.RTC, HotspotUtil.timeNow() + 30*1000, pi);
        setRoamingCheckAlarmSet(true);
    }

    void cancelRoamingCheck(Context context) {
        Hotspot.hotspotLog("HotspotService", "cancelRoamingCheck");
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_PERIODIC_ROAMING_CHECK");
        doAlarm.setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, doAlarm, 0);
        am.cancel(pi);
        setRoamingCheckAlarmSet(false);
    }

    void schedulePeriodicQosTest(Context context) {        	
        int interval = mHotspotPolicy.getValueInteger("qos-test-interval");

        // The interval is in seconds, and a negative value falls back to 60 s. Zero makes the
        // alarm fire at once.
        if (interval < 0)
            interval = 1 * 60;

        try { 
            // Not scheduled while connected to a network that is not in the profile database. If
            // either current SSID or BSSID is unknown, it is scheduled. Any exception in the
            // lookup skips scheduling.
            if (mCurrentSsid != null && mCurrentBssid != null && 
                (!isInProfileDb(mCurrentSsid,
                                isSecure(mCurrentSsid, mCurrentBssid)))) 
                return;
        } catch (Exception e) { 
            return;
        }

        Hotspot.hotspotLog("HotspotService", "schedulePeriodicQosTest");
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_PERIODIC_QOS_TEST");
        doAlarm.setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, doAlarm, 0);
        am.set(AlarmManager.RTC, HotspotUtil.timeNow() + interval*1000, pi);
    }

    void cancelQosTest(Context context) {
        Hotspot.hotspotLog("HotspotService", "cancelRoamingCheck");
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_PERIODIC_QOS_TEST");
        doAlarm.setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, doAlarm, 0);
        am.cancel(pi);
    }

    void schedulePeriodicRadioControlCheck(Context context) {
        /* only reschedule while the screen is on */
        if (HotspotUtil.isScreenOn(context)) {
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_PERIODIC_RADIO_CONTROL_CHECK");
            doAlarm.setPackage(context.getPackageName());
            long period = mHotspot.hotspotGetRadioControlPolicyPollPeriod();
            Hotspot.hotspotLog("HotspotService", "schedulePeriodicRadioControlCheck, period is " + period);
            // The period is in seconds. -1 turns the check off.
            if (period != -1)
                am.set(AlarmManager.RTC, HotspotUtil.timeNow() + period*1000,
                       PendingIntent.getBroadcast(context, 0, doAlarm, 0));
        }
    }

    private static void setScanAlarm(long alarmTime) {
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_SCAN");
        doAlarm.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, doAlarm, 0);     
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, alarmTime, pi);
    }

    private Thread mDbUpdateCheckThread;
}
