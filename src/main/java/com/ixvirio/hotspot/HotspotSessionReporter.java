/*
 * Keeps running mobile and Wi-Fi byte totals in the private "hotspotservice" SharedPreferences and
 * derives per-session and per-report figures from them. getUpdatedCounterValues is the core step.
 * It reads raw readings from TrafficStats, adds each reading's growth since the stored tracker to
 * a stored total, then stores the new readings as trackers. Every public query and session method
 * calls it first, so totals are current before a Wi-Fi session baseline is taken or a difference
 * is computed. Wi-Fi session baselines are subtracted from the totals without being consumed,
 * while the mobile last-report values advance on every read, so each mobile delta is returned
 * once.
 */
package com.ixvirio.hotspot;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class HotspotSessionReporter {

    private static final String TAG = "HotspotSessionReporter";

    /**
     * Static lock shared by every instance; mobileSessionEnded's worker thread holds it around the
     * native call, so such calls from any instance run one at a time.
     */
    static Object syncObj = new Object();

    /**
     * Preference keys: the DATA_RX/TX keys hold accumulated byte totals, the TRACKER keys hold the
     * raw counter reading seen at the last fold, and the LAST_REPORT keys hold the mobile total as
     * of the last getSessionUpdateMobileRx/Tx call.
     */
    private static final String OFFLOAD_WIFI_DATA_RX = "wifi-data-rx";
    private static final String OFFLOAD_WIFI_DATA_TX = "wifi-data-tx";
    private static final String OFFLOAD_WIFI_DATA_RX_TRACKER = "wifi-data-rx-tracker";
    private static final String OFFLOAD_WIFI_DATA_TX_TRACKER = "wifi-data-tx-tracker";
    private static final String OFFLOAD_MOBILE_DATA_RX = "mobile-data-rx";
    private static final String OFFLOAD_MOBILE_DATA_TX = "mobile-data-tx";
    private static final String OFFLOAD_MOBILE_DATA_RX_TRACKER = "mobile-data-rx-tracker";
    private static final String OFFLOAD_MOBILE_DATA_TX_TRACKER = "mobile-data-tx-tracker";
    private static final String OFFLOAD_MOBILE_DATA_RX_LAST_REPORT = "mobile-data-rx-last-report";
    private static final String OFFLOAD_MOBILE_DATA_TX_LAST_REPORT = "mobile-data-tx-last-report";
    
    /**
     * Keys for the current Wi-Fi session: the network it is on, its start time, and the Wi-Fi
     * totals at its start, which serve as the baseline that session differences are measured from.
     */
    private static final String OFFLOAD_WIFI_SESSION_START_SEQUENCE = "wifi-session-start-sequence";
    private static final String OFFLOAD_WIFI_SESSION_START_SSID = "wifi-session-start-ssid";
    private static final String OFFLOAD_WIFI_SESSION_START_BSSID = "wifi-session-start-bssid";
    private static final String OFFLOAD_WIFI_SESSION_START_DATA_RX = "wifi-session-start-data-rx";
    private static final String OFFLOAD_WIFI_SESSION_START_DATA_TX = "wifi-session-start-data-tx";
    private static final String OFFLOAD_WIFI_SESSION_START_TIME = "wifi-session-start-time";
    private static final String OFFLOAD_MOBILE_SESSION_START_DATA_RX = "mobile-session-start-data-rx";
    private static final String OFFLOAD_MOBILE_SESSION_START_DATA_TX = "mobile-session-start-data-tx";

    /**
     * Context used for the preferences file, the alarm service and the package name that scopes
     * the alarm broadcast.
     */
    private Context mContext;

    HotspotSessionReporter(Context ctx) {
        mContext = ctx;
    }

    void mobileSessionEnded() {
        Hotspot.hotspotLog(TAG, "mobileSessionEnded");
        
        // The native call runs off the caller's thread, so this method returns at once and gives
        // no sign of when the native work finishes.
        new Thread() {
            public void run() {
                synchronized(syncObj) {
                    mobileSessionEndedNative();
                }
            }
        }.start();
    }
    
    /**
     * when is in seconds and is multiplied by 1000 before being added to HotspotUtil.timeNow();
     * for example when = 900 puts the alarm 900000 ahead, and RTC reads the sum as wall-clock
     * milliseconds and does not wake a sleeping device.
     */
    synchronized void schedulePeriodicAliveCheck(long when) {
        Hotspot.hotspotLog(TAG, "schedulePeriodicAliveCheck");

        AlarmManager mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

        // The action and package here must match cancelPeriodicAliveCheck's intent exactly: with
        // request code 0 and no flags both calls resolve to the same PendingIntent, so a new set
        // replaces any pending alarm and cancel removes it.
        Intent intentAlarm = new Intent("com.ixvirio.hotspot.DO_PERIODIC_ALIVE_CHECK");
        intentAlarm.setPackage(mContext.getPackageName());

        Hotspot.hotspotLog(TAG, "schedulePeriodicAliveCheck: period is " + when);
        
        mAlarmManager.set(AlarmManager.RTC,
                          HotspotUtil.timeNow() + (when * 1000),
                          PendingIntent.getBroadcast(mContext, 0, intentAlarm, 0));
    }

    synchronized void cancelPeriodicAliveCheck() {
        Hotspot.hotspotLog(TAG, "cancelPeriodicAliveCheck");
        
        AlarmManager mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        
        Intent intentAlarm = new Intent("com.ixvirio.hotspot.DO_PERIODIC_ALIVE_CHECK");
        intentAlarm.setPackage(mContext.getPackageName());
        
        // Cancel matches by PendingIntent equality, which is why this intent is built identically
        // to the one in schedulePeriodicAliveCheck.
        mAlarmManager.cancel(PendingIntent.getBroadcast(mContext, 0, intentAlarm, 0));
    }

    /**
     * Folds the latest counter readings into the stored totals so the readings taken so far are
     * persisted when the service stops; the returned counters are not needed.
     */
    void onShutDown() {
        Hotspot.hotspotLog(TAG, "onShutDown");

        getUpdatedCounterValues();
    }
    
    /* package */ UpdatedCounters getUpdatedCounterValues() {
        // Each counter is folded on its own: growth = current reading - tracker is added to the
        // total when the tracker is 0 or the growth is positive, and the tracker then becomes the
        // current reading. Example: total 200, tracker 1000, reading 1500 gives total 700 and
        // tracker 1500. If the reading falls below a nonzero tracker, say to 300, the total stays
        // and the tracker becomes 300, so later growth is measured from 300.
        TrafficStats mStats = new TrafficStats(mContext);

        long mRx = getMobileRxValue();
        long mTx = getMobileTxValue();

        long wRx = getWifiRxValue();
        long wTx = getWifiTxValue();

        long mRxt = getMobileRxValueTracker();
        long mTxt = getMobileTxValueTracker();

        long wRxt = getWifiRxValueTracker();
        long wTxt = getWifiTxValueTracker();
        
        long mobileReceived = mStats.getMobileRxBytes();
        long mobileSent = mStats.getMobileTxBytes();
        long wifiReceived = mStats.getWifiRxBytes();
        long wifiSent = mStats.getWifiTxBytes();

        Hotspot.hotspotLog(TAG, "CURRENT STATS VALUES " +
                           mobileReceived + " " +
                           mobileSent + " " +
                           wifiReceived + " " +
                           wifiSent);

        Hotspot.hotspotLog(TAG, "SAVED STATS VALUES " +
                           mRx + " " +
                           mTx + " " +
                           wRx + " " +
                           wTx);

        // A zero tracker means no earlier reading was stored, so the whole current reading counts
        // as growth; an unchanged reading adds nothing either way.
        if (mRxt == 0 || ((mobileReceived - mRxt) > 0)) {
            mRx += (mobileReceived - mRxt);
        }
        
        if (mTxt == 0 || ((mobileSent - mTxt) > 0)) {
            mTx += (mobileSent - mTxt);
        }
        
        if (wRxt == 0 || ((wifiReceived - wRxt) > 0)) {
            wRx += (wifiReceived - wRxt);
        }
        
        if (wTxt == 0 || ((wifiSent - wTxt) > 0)) {
            wTx += (wifiSent - wTxt);
        }

        // The setters store any negative value as 0 and commit synchronously, so the totals are
        // written before the trackers are moved.
        setMobileRxValue(mRx);
        setMobileTxValue(mTx);

        setWifiRxValue(wRx);
        setWifiTxValue(wTx);
        
        // Trackers always take the raw readings, even when the growth was not added to the total.
        setMobileRxValueTracker(mobileReceived);
        setMobileTxValueTracker(mobileSent);
        
        setWifiRxValueTracker(wifiReceived);
        setWifiTxValueTracker(wifiSent);
        
        Hotspot.hotspotLog(TAG, "ADJUSTED STATS VALUES " +
                           mRx + " " +
                           mTx + " " +
                           wRx + " " +
                           wTx);

        // The result mirrors what was just stored; most callers ignore it and re-read the
        // preferences instead.
        return new UpdatedCounters(mRx, mTx, wRx, wTx);
    }
    
    /**
     * Each accessor reopens the "hotspotservice" preferences; an absent long key reads as 0 and an
     * absent string key as null, which the fold and session code treat as never set.
     */
    private long getWifiRxValue() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long value = prefs.getLong(OFFLOAD_WIFI_DATA_RX, 0);
        
        return value;
    }
    
    /**
     * Each long setter stores a negative count as 0 and uses commit(), which writes to disk before
     * returning.
     */
    private void setWifiRxValue(final long count) {
        long value = count;
        
        if (count < 0) {
            value = 0;
        }
        
        final SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(OFFLOAD_WIFI_DATA_RX, value);
        prefedit.commit();
    }

    private long getWifiTxValue() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long value = prefs.getLong(OFFLOAD_WIFI_DATA_TX, 0);
        
        return value;
    }
    
    private void setWifiTxValue(final long count) {
        long value = count;
        
        if (count < 0) {
            value = 0;
        }

        final SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(OFFLOAD_WIFI_DATA_TX, value);
        prefedit.commit();
    }
    
    private long getWifiRxValueTracker() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long value = prefs.getLong(OFFLOAD_WIFI_DATA_RX_TRACKER, 0);
        
        return value;
    }
    
    private void setWifiRxValueTracker(final long count) {
        long value = count;

        if (count < 0) {
            value = 0;
        }
        
        final SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(OFFLOAD_WIFI_DATA_RX_TRACKER, value);
        prefedit.commit();
    }
    
    private long getWifiTxValueTracker() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long value = prefs.getLong(OFFLOAD_WIFI_DATA_TX_TRACKER, 0);
        
        return value;
    }
    
    private void setWifiTxValueTracker(final long count) {
        long value = count;

        if (count < 0) {
            value = 0;
        }
        
        final SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(OFFLOAD_WIFI_DATA_TX_TRACKER, value);
        prefedit.commit();
    }
    
    private long getMobileRxValue() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long value = prefs.getLong(OFFLOAD_MOBILE_DATA_RX, 0);

        return value;
    }
    
    private void setMobileRxValue(final long count) {
        long value = count;

        if (count < 0) {
            value = 0;
        }
        
        final SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(OFFLOAD_MOBILE_DATA_RX, value);
        prefedit.commit();
    }
    
    private long getMobileTxValue() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long value = prefs.getLong(OFFLOAD_MOBILE_DATA_TX, 0);
        
        return value;
    }
    
    private void setMobileTxValue(final long count) {
        long value = count;

        if (count < 0) {
            value = 0;
        }
        
        final SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(OFFLOAD_MOBILE_DATA_TX, value);
        prefedit.commit();
    }
    
    private long getMobileRxValueTracker() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long value = prefs.getLong(OFFLOAD_MOBILE_DATA_RX_TRACKER, 0);
        
        return value;
    }
    
    private void setMobileRxValueTracker(final long count) {
        long value = count;

        if (count < 0) {
            value = 0;
        }
        
        final SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(OFFLOAD_MOBILE_DATA_RX_TRACKER, value);
        prefedit.commit();
    }

    private long getMobileTxValueTracker() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long value = prefs.getLong(OFFLOAD_MOBILE_DATA_TX_TRACKER, 0);
        
        return value;
    }
    
    private void setMobileTxValueTracker(final long count) {
        long value = count;

        if (count < 0) {
            value = 0;
        }
        
        final SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(OFFLOAD_MOBILE_DATA_TX_TRACKER, value);
        prefedit.commit();
    }
    
    private long getWifiSessionStartRxValue() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long value = prefs.getLong(OFFLOAD_WIFI_SESSION_START_DATA_RX, 0);
        
        return value;
    }
    
    private void setWifiSessionStartRxValue(final long count) {
        Hotspot.hotspotLog(TAG, "setWifiSessionStartRxValue = " + count);
        long value = count;

        if (count < 0) {
            value = 0;
        }
        
        final SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(OFFLOAD_WIFI_SESSION_START_DATA_RX, value);
        prefedit.commit();
    }
    
    private long getWifiSessionStartTxValue() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long value = prefs.getLong(OFFLOAD_WIFI_SESSION_START_DATA_TX, 0);
        
        return value;
    }
    
    private void setWifiSessionStartTxValue(final long count) { 
        Hotspot.hotspotLog(TAG, "setWifiSessionStartTxValue = " + count);
        long value = count;

        if (count < 0) {
            value = 0;
        }
        
        final SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(OFFLOAD_WIFI_SESSION_START_DATA_TX, value);
        prefedit.commit();
    }
    
    private long getWifiSessionStartTime() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long value = prefs.getLong(OFFLOAD_WIFI_SESSION_START_TIME, 0);
        
        return value;
    }
    
    /**
     * Unlike the count setters, the time is stored as given with no clamping; sessionEnded uses 0
     * to mark no session.
     */
    private void setWifiSessionStartTime(final long when) {
        final SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(OFFLOAD_WIFI_SESSION_START_TIME, when);
        prefedit.commit();
    }
    
    /**
     * Passing null removes the key, so a later getWifiSessionStartSsid returns null; sessionEnded
     * relies on this to mark that no session is open.
     */
    private void setWifiSessionStartSsid(final String ssid) {
        final SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putString(OFFLOAD_WIFI_SESSION_START_SSID, ssid);
        prefedit.commit();
    }
    
    private void setWifiSessionStartBssid(final String bssid) {
        final SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putString(OFFLOAD_WIFI_SESSION_START_BSSID, bssid);
        prefedit.commit();
    }
    
    private String getWifiSessionStartSsid() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        String value = prefs.getString(OFFLOAD_WIFI_SESSION_START_SSID, null);
        
        return value;
    }

    private String getWifiSessionStartBssid() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        String value = prefs.getString(OFFLOAD_WIFI_SESSION_START_BSSID, null);
        
        return value;
    }
    
    private long getMobileSessionStartRxValue() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long value = prefs.getLong(OFFLOAD_MOBILE_SESSION_START_DATA_RX, 0);
        
        return value;
    }
    
    private void setMobileSessionStartRxValue(final long count) {
        Hotspot.hotspotLog(TAG, "setMobileSessionStartRxValue = " + count);
        long value = count;

        if (count < 0) {
            value = 0;
        }
        
        final SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(OFFLOAD_MOBILE_SESSION_START_DATA_RX, value);
        prefedit.commit();
    }

    private long getMobileSessionStartTxValue() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long value = prefs.getLong(OFFLOAD_MOBILE_SESSION_START_DATA_TX, 0);
        
        return value;
    }
    
    private void setMobileSessionStartTxValue(final long count) { 
        Hotspot.hotspotLog(TAG, "setMobileSessionStartTxValue = " + count);
        long value = count;

        if (count < 0) {
            value = 0;
        }
        
        final SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(OFFLOAD_MOBILE_SESSION_START_DATA_TX, value);
        prefedit.commit();
    }

    private long getMobileRxValueLastReport() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long value = prefs.getLong(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT, 0);
        
        return value;
    }
    
    private void setMobileRxValueLastReport(final long count) { 
        long value = count;

        if (count < 0) {
            value = 0;
        }
        
        final SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT, value);
        prefedit.commit();
    }

    private long getMobileTxValueLastReport() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long value = prefs.getLong(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT, 0);
        
        return value;
    }
    
    private void setMobileTxValueLastReport(final long count) { 
        long value = count;

        if (count < 0) {
            value = 0;
        }
        
        final SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT, value);
        prefedit.commit();
    }

    /**
     * Starts a new Wi-Fi session baseline only when no session is stored or the network differs;
     * repeated calls for the same ssid and bssid leave the start time and baseline untouched, so
     * session differences keep growing from the first call.
     */
    public void updateSessionStartValues(long when, String ssid, String bssid) {
        String pssid = getWifiSessionStartSsid();
        String pbssid = getWifiSessionStartBssid();

        if (pssid == null || pbssid == null || !ssid.equals(pssid) || !bssid.equals(pbssid)) {

            // Totals are folded before they are copied as the baseline; otherwise bytes not yet
            // folded would later be added to the totals and charged to the new session instead of
            // the old one.
            getUpdatedCounterValues();

            setWifiSessionStartSsid(ssid);
            setWifiSessionStartBssid(bssid);

            setWifiSessionStartTime(when);
            
            setWifiSessionStartTxValue(getWifiTxValue());
            setWifiSessionStartRxValue(getWifiRxValue());
        }
    }

    /**
     * Closes the Wi-Fi session: after the fold, ssid and bssid are removed, the start time is 0
     * and the baseline equals the current totals, so session differences read 0 until traffic
     * arrives and the next updateSessionStartValues call starts a new session whatever the
     * network.
     */
    public void sessionEnded() {
        getUpdatedCounterValues();
        
        setWifiSessionStartSsid(null);
        setWifiSessionStartBssid(null);
        
        setWifiSessionStartTime(0);
        
        setWifiSessionStartTxValue(getWifiTxValue());
        setWifiSessionStartRxValue(getWifiRxValue());
    }
    
    /**
     * Returns "time ssid bssid rx tx", where rx and tx are Wi-Fi bytes since the session baseline;
     * with no open session the time prints 0 and the names print "null".
     */
    public String getSessionEndHeader() {
        getUpdatedCounterValues();
        
        long rxdiff = getWifiRxValue() - getWifiSessionStartRxValue();
        long txdiff = getWifiTxValue() - getWifiSessionStartTxValue();

        String h = getWifiSessionStartTime() + " " +
            getWifiSessionStartSsid() + " " +
            getWifiSessionStartBssid() + " " +
            rxdiff + " " + txdiff;

        return h;
    }

    /**
     * Same differences as getSessionEndHeader without the session fields, as "rx tx"; like the two
     * getters below, reading does not move the baseline, so repeated calls return the running
     * session figure.
     */
    public String getSessionUpdateHeader() {
        getUpdatedCounterValues();
        
        long rxdiff = getWifiRxValue() - getWifiSessionStartRxValue();
        long txdiff = getWifiTxValue() - getWifiSessionStartTxValue();
        
        String h = rxdiff + " " + txdiff;
        
        return h;
    }

    public long getSessionUpdateRx() {
        getUpdatedCounterValues();
        return getWifiRxValue() - getWifiSessionStartRxValue();
    }

    public long getSessionUpdateTx() {
        getUpdatedCounterValues();
        return getWifiTxValue() - getWifiSessionStartTxValue();
    }

    /**
     * Returns mobile bytes received since the previous call and advances the last-report value to
     * the current total, so each byte is reported once. Example: total 5000 against last report
     * 3000 returns 2000 and stores 5000, and a call right after returns 0. If the total is below
     * the last report, say 1000 against 3000, the whole total 1000 is returned and stored.
     */
    public long getSessionUpdateMobileRx() {
        getUpdatedCounterValues();

        long val = getMobileRxValue() - getMobileRxValueLastReport();

        if (val < 0) {
            val = getMobileRxValue();
            setMobileRxValueLastReport(val);
        } else if (val > 0) {
            // getMobileRxValueLastReport() + val equals the current total, so after any nonzero
            // result the stored value matches the total.
            setMobileRxValueLastReport(getMobileRxValueLastReport() + val);
        }
        
        return val;
    }

    /**
     * Transmit counterpart of getSessionUpdateMobileRx with the same rules and the same
     * consume-on-read behaviour.
     */
    public long getSessionUpdateMobileTx() {
        getUpdatedCounterValues();

        long val = getMobileTxValue() - getMobileTxValueLastReport();

        if (val < 0) {
            val = getMobileTxValue();
            setMobileTxValueLastReport(val);
        } else if (val > 0) {
            setMobileTxValueLastReport(getMobileTxValueLastReport() + val);
        }

        return val;
    }
    
    /**
     * Snapshot of the four stored totals after a fold: mobile receive, mobile transmit, Wi-Fi
     * receive, Wi-Fi transmit.
     */
    private static class UpdatedCounters {
        UpdatedCounters(final long mRx, final long mTx, final long wRx, final long wTx) {
            this.mRx = mRx;
            this.mTx = mTx;
            this.wRx = wRx;
            this.wTx = wTx;
        }
    
        long mRx;
        long mTx;
        long wRx;
        long wTx;
    }

    /**
     * Body is supplied through JNI; within this class it is called only from mobileSessionEnded's
     * thread while syncObj is held.
     */
    private native void mobileSessionEndedNative();
}
