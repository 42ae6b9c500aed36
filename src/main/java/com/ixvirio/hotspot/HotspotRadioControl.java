/*
 * Decides when the app switches the device's wifi radio on or off, and keeps the bookkeeping
 * behind those decisions. Cellular checks (out of service, roaming, weak signal) either arm a
 * poor-signal alarm or start the service with a trigger type. triggerEnableWifi then runs a chain
 * of guards (policy, back-off windows, airplane and access-point mode, battery) before the static
 * enable helpers drive the WiFiManager wrapper. Most state lives in the "hotspotservice" and
 * "radio-control" SharedPreferences: absolute back-off deadlines, scan budgets, the pending
 * trigger type and per-trigger counters that wifiConnected and getWrcHeader read later. The policy
 * integer "radio-control-enable-disable" is a bit mask that gates each check, and a value of zero
 * turns the feature off.
 */
package com.ixvirio.hotspot;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.text.format.Formatter;

import com.flurry.android.FlurryAgent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Instance methods need the owning HotspotService for context, policy and scheduler. The static
 * methods take a Context, or a Hotspot, so receivers and other classes can use them without an
 * instance.
 */
public class HotspotRadioControl {

    private static final String TAG = "HotspotRadioControl";

    /**
     * Name of a second preferences file that holds only the pending trigger type and the trigger
     * and connect counters. Every other key in this class lives in "hotspotservice".
     */
    private static final String SETTINGS_BUNDLE = "radio-control";
    /**
     * Stored in "hotspotservice", not in SETTINGS_BUNDLE. isRadioControlOn reads it with a default
     * of true, so radio control counts as on until turnRadioControl(false) is called.
     */
    private static final String SETTINGS_RADIO_CONTROL = "radio-control-enabled";
    /**
     * Persisted flag that is set just before a poor-signal alarm is armed. The three arming paths
     * (checkOutOfService, checkTelephonySignal and the service-state listener) skip arming while
     * it is true. It is cleared only by signalLowAlarmTriggered, onShutDown or an explicit
     * setSignalPoorAlarm(false).
     */
    private static final String SETTINGS_SIGNAL_POOR_ALARM = "signal-poor-alarm";
    /**
     * Holds the type of the last non-external trigger attempt. wifiConnected credits that type's
     * connect counter and then removes the key. triggerDisableWifi also removes it after a
     * successful disable, so a later connection is not credited to a trigger that wifi was already
     * turned off after.
     */
    private static final String SETTINGS_TRIGGER_TYPE = "trigger-type";
    /**
     * These three flags record who owns the current wifi state. The enable paths set the
     * app-enabled flag. triggerDisableWifi sets the app-disabled flag when policy asks it to. The
     * user-disabled flag is only reachable through its static accessors.
     */
    private static final String SETTINGS_WIFI_APPLICATION_ENABLED = "wifi-app-enabled";
    private static final String SETTINGS_WIFI_APPLICATION_DISABLED = "wifi-app-disabled";
    private static final String SETTINGS_WIFI_USER_DISABLED = "wifi-user-disabled";

    /**
     * Each trigger type has a trigger counter and a connect counter in SETTINGS_BUNDLE. Trigger
     * counters grow in the non-external branch of triggerEnableWifi, and connect counters grow in
     * wifiConnected. getWrcHeader emits them in pairs, in the order declared here.
     */
    private static final String SETTINGS_USER_ACTIVITY_TRIGGER_COUNT = "user-activity-trigger-count";
    private static final String SETTINGS_USER_ACTIVITY_CONNECT_COUNT = "user-activity-connect-count";
    private static final String SETTINGS_POWER_TRIGGER_COUNT = "power-trigger-count";
    private static final String SETTINGS_POWER_CONNECT_COUNT = "power-connect-count";
    private static final String SETTINGS_NO_COVERAGE_TRIGGER_COUNT = "no-coverage-trigger-count";
    private static final String SETTINGS_NO_COVERAGE_CONNECT_COUNT = "no-coverage-connect-count";
    private static final String SETTINGS_LOW_SIGNAL_TRIGGER_COUNT = "low-signal-trigger-count";
    private static final String SETTINGS_LOW_SIGNAL_CONNECT_COUNT = "low-signal-connect-count";
    private static final String SETTINGS_ROAMING_TRIGGER_COUNT = "roaming-trigger-count";
    private static final String SETTINGS_ROAMING_CONNECT_COUNT = "roaming-connect-count";
    private static final String SETTINGS_LOCATION_TRIGGER_COUNT = "location-trigger-count";
    private static final String SETTINGS_LOCATION_CONNECT_COUNT = "location-connect-count";
    private static final String SETTINGS_USER_DISABLE_WIFI_COUNT = "user-disable-wifi-count";

    // Bits of the "radio-control-enable-disable" policy value
    private static final int RADIO_CONTROL_STATE_OUT_SERVICE_FLAG = 1;
    /**
     * Each flag is one bit, so the policy value can combine them. For example, 37 (1 + 4 + 32)
     * turns on the out-of-service, roaming and signal-strength checks. Those are exactly the three
     * bits that isRadioControlPeriodicCheckEnabled and doPeriodicCheck look at.
     */
    private static final int RADIO_CONTROL_SCREEN_LOCK_CHECK_FLAG = 2;
    private static final int RADIO_CONTROL_ROAMING_CHECK_FLAG = 4;
    private static final int RADIO_CONTROL_USER_DISABLING_CHECK_FLAG = 8;
    private static final int RADIO_CONTROL_USB_CHARGER_CHECK_FLAG = 16;
    private static final int RADIO_CONTROL_SIGNAL_STRENGTH_CHECK_FLAG = 32;
    private static final int RADIO_CONTROL_LOCATION_HISTORY_FLAG = 64;

    /**
     * mRssiMin and mRssiMax start at 1, the same value that restoreRssiRange and resetState use
     * when nothing is stored. A real reading below 1 therefore replaces the minimum on its first
     * call to updateRssiRange.
     */
    private HotspotService mHotspotService = null;
    private int mRssiMin = 1;
    private int mRssiMax = 1;
    /**
     * In-memory count of trigger attempts per trigger type, for both external and non-external
     * triggers. A trigger is counted only after every guard in triggerEnableWifi(int, boolean) has
     * passed. The table is not persisted and is cleared by resetStatistics.
     */
    private Hashtable<Integer, Integer> mTriggerCounts = new Hashtable<Integer, Integer>(
            7);
    /**
     * Counts, per trigger type, the attempts whose enable call returned true. An actual network
     * connection is not required, because connections are counted persistently by wifiConnected
     * instead.
     */
    private Hashtable<Integer, Integer> mConnectionCounts = new Hashtable<Integer, Integer>(
            7);
    /**
     * Type of the most recent trigger and of the most recent successful enable. Both are in memory
     * only, and 0 means none since the last resetStatistics.
     */
    private int mLastTriggerType = 0;
    private int mLastConnectionType = 0;
    /**
     * These four counters are changed only through their setters and resetStatistics in this
     * class.
     */
    private int mWifiDisabledByAppCount = 0;
    private int mWifiDisabledByUserCount = 0;
    private int mWifiEnabledByAppCount = 0;
    private int mWifiEnabledByUserCount = 0;

    /**
     * Same action string that the poor-signal alarm intents in this class build from a literal, so
     * receivers can match on this constant.
     */
    public static final String POOR_SIGNAL_ALARM = "com.ixvirio.hotspot.RADIO_CONTROL_POOR_SIGNAL_ALARM";
    
    // Security state
    private static final int UNSECURE = 0;
    /**
     * Values returned by getLinkSecurity. UNKNOWN is the starting value, so it is what comes back
     * when no context or wifi service is available or no scan result matches the connected BSSID.
     */
    private static final int SECURE = 1;
    private static final int DISCONNECTED = 2;
    private static final int UNKNOWN = 3;
    
    /**
     * These values double as indexes into TRIGGER_TYPE_NAME, where index 0 ("User") has no
     * constant. TRIGGER_BLACKHOLE_AVOIDANCE is the only trigger not blocked while blackhole
     * avoidance is active. Together with POWER and USER_ACTIVITY, it may also run inside the app
     * back-off window.
     */
    public static final int TRIGGER_USER_ACTIVITY = 1;
    public static final int TRIGGER_POWER = 2;
    public static final int TRIGGER_NO_COVERAGE = 3;
    public static final int TRIGGER_LOW_SIGNAL = 4;
    public static final int TRIGGER_ROAMING = 5;
    public static final int TRIGGER_LOCATION = 6;
    public static final int TRIGGER_REBOOT = 7;
    public static final int TRIGGER_BLACKHOLE_AVOIDANCE = 8;
    
    /**
     * Indexed by trigger value through nameForTrigger. The array has 9 entries for values 0 to 8,
     * so adding a trigger constant needs a matching name at the same position.
     */
    private static final String[] TRIGGER_TYPE_NAME = { "User",
        "User Activity", "Power", "No Coverage", "Low Signal", "Roaming",
        "Location", "Reboot", "Blackhole Avoidance" };

    /**
     * These keys hold absolute epoch-millisecond deadlines, not durations. Each setter computes
     * now plus a policy period in minutes, and each isWithin check compares the current time
     * against the stored value.
     */
    private static final String WIFI_DISABLED_TIMEOUT_UNTIL_TS_PREF 
            = "HOTSPOTRADIOCONTROL_WIFI_DISABLED_TIMEOUT_UNTIL_TS";
    private static final String WIFI_APP_DISABLED_TIMEOUT_UNTIL_TS_PREF 
            = "HOTSPOTRADIOCONTROL_WIFI_APP_DISABLED_TIMEOUT_UNTIL_TS";
    // Tracks the period to leave wifi enabled when trying to make a connection
    private static final String WIFI_ENABLE_CONNECTION_PERIOD_UNTIL_TS_PREF
            = "HOTSPOTRADIOCONTROL_WIFI_ENABLE_CONNECTION_PERIOD_UNTIL_TS";
    /**
     * Scan-budget keys stored as ints in "hotspotservice". Their getters default to -1, and the
     * cancel and reset methods write -1, so -1 means no budget is active.
     */
    private static final String INITIAL_EXTERNAL_TRIGGER_SCANS
            = "initial-external-trigger-scans";
    private static final String EXTERNAL_TRIGGER_SCANS
            = "external-trigger-scans";
    private static final String POWER_DISCONNECT_SCANS
        = "power-disconnect-scans";
    private static final String RADIO_CONTROL_SCANS
            = "radio-control-scans";
    private static final String SCREEN_UNLOCK_SCANS
            = "screen-unlock-scans";
    /**
     * Remember whether wifi was enabled or disabled at a power event. Both read back false when
     * never stored.
     */
    private static final String WIFI_ENABLED_AT_POWER_EVENT
            = "wifi-enabled-at-power-event";
    private static final String WIFI_DISABLED_AT_POWER_EVENT
            = "wifi-disabled-at-power-event";
    /**
     * Persisted copies of mRssiMin and mRssiMax, written together by setRssiRange and read by
     * restoreRssiRange.
     */
    private static final String RSSI_MIN = "rssi-min";
    private static final String RSSI_MAX = "rssi-max";

    /**
     * isForegroundActivityWifiSettings compares the top activity's class name exactly against
     * these two names.
     */
    private static final String WIFI_SETTINGS_ACTIVITY_CLASS_2X = "com.android.settings.wifi.WifiSettings";
    private static final String WIFI_SETTINGS_ACTIVITY_CLASS_4X = "com.android.settings.SubSettings";

    // Used to determine if an external trigger needs a response
    // to network/scan events.
    private static boolean mExternalTriggerNeedsConnectingResponse = false;
    /**
     * Static, so they are shared by every instance and last as long as the process, not the
     * object. triggerExternalEnableWifi sets both to true after it enables wifi, and only the
     * static setters change them.
     */
    private static boolean mExternalTriggerNeedsScanningResponse = false;
    
    // Intent extra keys
    public static String PROFILE_EXTRA = "profileExtra";
    /**
     * Keys for extras in the add-network broadcast. enableNetworkEntryWithCheck sets PROFILE_EXTRA
     * and CMP_SSID_EXTRA, and the receiver must read them back with the same names.
     */
    public static String DISABLE_OTHERS_EXTRA = "disableOthersExtra";
    public static String CMP_SSID_EXTRA = "cmpSsid";
    
    /**
     * Every instance method reaches context, policy, scheduler and hotspot through this service,
     * so it must be non-null before any other call.
     */
    public HotspotRadioControl(HotspotService hotspotService) {
        mHotspotService = hotspotService;
    }

    /**
     * Any nonzero policy bit mask defers to the stored user flag. For example, policy 0 returns
     * false even when the flag is true, while policy 64 with no stored flag returns true.
     */
    public boolean isRadioControlOn() {
        
        // If turned off by policy, return false
        if (mHotspotService.getHotspotPolicy().getValueInteger(
                "radio-control-enable-disable") == 0) {
            return false;
        }
        
        // return the application-stored flag
        SharedPreferences prefs = mHotspotService.getContext()
                .getSharedPreferences("hotspotservice", 0);
        return prefs.getBoolean(SETTINGS_RADIO_CONTROL, true);
    }

    /**
     * When enabling is blocked by a zero policy, this returns false and stores nothing. Otherwise
     * it persists the requested flag first, so isRadioControlOn agrees with it, and then lets
     * setRadioControl schedule or cancel the tasks. Disabling is never blocked.
     */
    public boolean turnRadioControl(boolean enable) {
        boolean ret = false;

        // If turned off by policy, then disable radio control,
        // despite requested state argument
        if (enable
                && mHotspotService.getHotspotPolicy().getValueInteger(
                        "radio-control-enable-disable") == 0) {
            return ret;
        }

        SharedPreferences prefs = mHotspotService.getContext()
                .getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putBoolean(SETTINGS_RADIO_CONTROL, enable);
        prefedit.commit();

        ret = setRadioControl(enable);

        return ret;
    }

    public int getRssiMin() {
        return mRssiMin;
    }

    /**
     * Unlike setRssiRange, the two single setters change only the in-memory bound. A later
     * restoreRssiRange brings back the stored value.
     */
    public void setRssiMin(int min) {
        mRssiMin = min;
    }

    public int getRssiMax() {
        return mRssiMax;
    }

    public void setRssiMax(int max) {
        mRssiMax = max;
    }

    /**
     * Out-of-range values give an empty string instead of throwing. For example, 4 gives "Low
     * Signal" and 9 or -1 gives "".
     */
    public String nameForTrigger(int trigger) {
        String name = "";
        if (trigger >= 0 && trigger < TRIGGER_TYPE_NAME.length)
            name = TRIGGER_TYPE_NAME[trigger];
        return name;
    }

    /**
     * Returns true on both paths. Turning on may schedule the location-history WifiEnablerTask,
     * and then schedules the periodic check if any of its bits are set. Turning off cancels both
     * tasks, whether or not they exist.
     */
    public boolean setRadioControl(boolean on) {
        if (on) {
            if (isRadioControlLocationHistoryEnabled()) {
                // The location task is scheduled only when none is pending, airplane and
                // access-point modes are off, auto-connect is on, passive mode is off and the
                // battery is not below the policy threshold.
                if (!mHotspotService
                        .getHotspotScheduler()
                        .scheduleItemExists(
                                "com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask")
                        && !isAirplaneMode(mHotspotService.getContext())
                        && !isAPMode(mHotspotService.getContext())
                        && mHotspotService.autoConnectEnabled()
                        && !mHotspotService.passiveMode()
                        && !belowNecessaryBatteryLevel()) {
                    HotspotConnectionHistory connHistory = mHotspotService
                            .getHotspotConnectionHistory();
                    // There is nothing to schedule when the history is missing, disabled or empty.
                    // The existence check is repeated right before creating the task.
                    if (connHistory != null && !connHistory.isDisabled()
                            && !connHistory.isEmpty()
                            && !mHotspotService
                            .getHotspotScheduler()
                            .scheduleItemExists(
                                    "com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask")) {
                        // getNextScheduleTime can return INVALID_SCHEDULE_TIME, and in that case
                        // the task is only logged and never handed to the scheduler.
                        HotspotConnectionHistory.WifiEnablerTask task = new HotspotConnectionHistory.WifiEnablerTask(true, mHotspotService);
                        long scheduleTime = task.getNextScheduleTime();
                        if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                            HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();
                            // The history's wifi-enable attempt period is cleared before the new
                            // item is rescheduled.
                            connHistory.clearWifiEnableAttemptPeriod();
                            mHotspotService.getHotspotScheduler().rescheduleItem(item);
                        Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: scheduling task for " + new Date(item.getScheduledTime()));
                        } else {
                            Hotspot.hotspotLog("HotspotRadioControl", "invalidate schedule time for WifiEnablerTask");
                        }
                    }
                }
            }
            if (isRadioControlPeriodicCheckEnabled()) {
                schedulePeriodicRadioControlCheck();
            }
        } else {
            // Cancellation is by the task's class-name key, the same string used for scheduling
            // and for the existence check.
            if (mHotspotService
                    .getHotspotScheduler()
                    .scheduleItemExists(
                            "com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask")) {
                mHotspotService
                        .getHotspotScheduler()
                        .cancelScheduleItem(
                                "com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask");
            }
            cancelPeriodicRadioControlCheck();
        }
        
        return true;
    }

    // Returns true if and only if requested mode is enabled in policy
    // This function can be extended for other modes this way
    public boolean isRadioControlStateOutServiceEnabled() {
        // Each of these flag checks reads the policy again on every call, so a policy update takes
        // effect on the next check without restarting anything. For example, a value of 6 enables
        // screen-lock and roaming but not out-of-service.
        int val = mHotspotService.getHotspotPolicy().getValueInteger(
                "radio-control-enable-disable");
        return (val & RADIO_CONTROL_STATE_OUT_SERVICE_FLAG) != 0;
    }
    public boolean isRadioControlLocationHistoryEnabled() {
        int val = mHotspotService.getHotspotPolicy().getValueInteger(
                "radio-control-enable-disable");
        return (val & RADIO_CONTROL_LOCATION_HISTORY_FLAG) != 0;
    }
    public boolean isRadioControlScreenLockingEnabled() {
        int val = mHotspotService.getHotspotPolicy().getValueInteger(
                "radio-control-enable-disable");
        return (val & RADIO_CONTROL_SCREEN_LOCK_CHECK_FLAG) != 0;
    }
    public boolean isRadioControlRoamingCheckEnabled() {
        int val = mHotspotService.getHotspotPolicy().getValueInteger(
                "radio-control-enable-disable");
        return (val & RADIO_CONTROL_ROAMING_CHECK_FLAG) != 0;
    }
    public boolean isRadioControlUserDisablingEnabled() {
        int val = mHotspotService.getHotspotPolicy().getValueInteger(
                "radio-control-enable-disable");
        return (val & RADIO_CONTROL_USER_DISABLING_CHECK_FLAG) != 0;
    }
    public boolean isRadioControlUSBChargerEnabled() {
        int val = mHotspotService.getHotspotPolicy().getValueInteger(
                "radio-control-enable-disable");
        return (val & RADIO_CONTROL_USB_CHARGER_CHECK_FLAG) != 0;
    }
    public boolean isRadioControlSignalStrengthEnabled() {
        int val = mHotspotService.getHotspotPolicy().getValueInteger(
                "radio-control-enable-disable");
        return (val & RADIO_CONTROL_SIGNAL_STRENGTH_CHECK_FLAG) != 0;
    }
    /**
     * Only the signal, out-of-service and roaming bits count. A policy of 64 (location history
     * alone) or 16 (USB charger alone) therefore schedules no periodic task.
     */
    public boolean isRadioControlPeriodicCheckEnabled() {
        return isRadioControlSignalStrengthEnabled()
            || isRadioControlStateOutServiceEnabled()
            || isRadioControlRoamingCheckEnabled();
    }
    
    /**
     * Policy minutes are turned into milliseconds in int arithmetic. For example, 30 becomes
     * 1,800,000 ms, and values above 35791 minutes wrap negative. A non-positive result is logged
     * and reported to Flurry, and the previous deadline stays in place.
     */
    public void setWifiDisabledTimeoutPeriod() {
        Context ctx = mHotspotService.getContext();
        HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
        int period = hotspotPolicy.getValueInteger("radio-control-user-disabled-backoff")*60*1000;
        if (period <= 0) {
            Hotspot.hotspotLog(TAG, "X-Radio: Invalid user disabled back off period");
            // A session is opened only to send this one event, and it is closed right after.
            FlurryAgent.onStartSession(ctx, "YOUR_FLURRY_API_KEY");
            Map<String, String> values = new HashMap<String, String>();
            values.put("model", Build.MANUFACTURER + ' ' + Build.MODEL);
            values.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
            FlurryAgent.onEvent("invalid_user_disabled_back_off_period", values);
            FlurryAgent.onEndSession(ctx);
        } else {
            Hotspot.hotspotLog(TAG, String.format("X-Radio: %s = %d", "radio-control-user-disabled-backoff", hotspotPolicy.getValueInteger("radio-control-user-disabled-backoff")));
        Date now = new Date();
        // Deadline equals now plus the period. With a period of 1,800,000 ms set at time T,
        // isWithinWifiDisabledTimeoutPeriod stays true until T + 1,800,000 inclusive.
        long ts = now.getTime() + period;
        SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(WIFI_DISABLED_TIMEOUT_UNTIL_TS_PREF, ts);
        prefedit.commit();
        Hotspot.hotspotLog(TAG, "X-Radio: Setting user wifi re-enable backoff to: " + new Date(ts));
        }
    }
    /**
     * Returns 0 when no deadline has been stored, which every comparison against the current time
     * treats as already expired.
     */
    public long getWifiDisabledTimeoutPeriod() {
        Context ctx = mHotspotService.getContext();
        SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", 0);
        return prefs.getLong(WIFI_DISABLED_TIMEOUT_UNTIL_TS_PREF, 0L);
    }
    /**
     * Removing the key, instead of writing 0, makes the getter return its 0 default.
     */
    public void clearWifiDisabledTimeoutPeriod() {
        Context ctx = mHotspotService.getContext();
        SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.remove(WIFI_DISABLED_TIMEOUT_UNTIL_TS_PREF);
        prefedit.commit();
    }
    /**
     * The check is inclusive, and with no stored deadline it compares the current time against 0,
     * so it returns false.
     */
    public boolean isWithinWifiDisabledTimeoutPeriod() {
        Date now = new Date();
        long backoffuntil = getWifiDisabledTimeoutPeriod();
        return now.getTime() <= backoffuntil;
    }
    
    /**
     * Same shape as the user back-off, but with its own policy key and preference, and an invalid
     * period is only logged. triggerEnableWifi lets POWER, USER_ACTIVITY and BLACKHOLE_AVOIDANCE
     * through this window and blocks other triggers.
     */
    public void setWifiAppDisabledTimeoutPeriod() {
        HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
        int period = hotspotPolicy.getValueInteger("radio-control-app-disabled-backoff")*60*1000;
        if (period <= 0) {
            Hotspot.hotspotLog(TAG, "X-Radio: Invalid wifi app disabled time out period");
        } else {
            Hotspot.hotspotLog(TAG, String.format("X-Radio: %s = %d", "radio-control-app-disabled-backoff", hotspotPolicy.getValueInteger("radio-control-app-disabled-backoff")));
        Date now = new Date();
        long ts = now.getTime() + period;
        SharedPreferences prefs = mHotspotService.getContext().getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(HotspotRadioControl.WIFI_APP_DISABLED_TIMEOUT_UNTIL_TS_PREF, ts);
        prefedit.commit();
        Hotspot.hotspotLog(TAG, "X-Radio: Setting app wifi re-enable backoff to: " + new Date(ts));
        }
    }
    public long getWifiAppDisabledTimeoutPeriod() {
        Context ctx = mHotspotService.getContext();
        SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", 0);
        return prefs.getLong(WIFI_APP_DISABLED_TIMEOUT_UNTIL_TS_PREF, 0L);
    }
    public void clearWifiAppDisabledTimeoutPeriod() {
        Context ctx = mHotspotService.getContext();
        SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.remove(WIFI_APP_DISABLED_TIMEOUT_UNTIL_TS_PREF);
        prefedit.commit();
    }
    public boolean isWithinWifiAppDisabledTimeoutPeriod() {
        Date now = new Date();
        long backoffuntil = getWifiAppDisabledTimeoutPeriod();
        return now.getTime() <= backoffuntil;
    }
    
    /**
     * Stores how long wifi may stay on without an access-point connection after the app enables
     * it. A non-positive policy value leaves any earlier deadline unchanged. For example, 5
     * minutes gives now + 300,000 ms.
     */
    public void setWifiEnableConnectionPeriod() {
        HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
        int period = hotspotPolicy.getValueInteger("radio-control-app-enable-wifi-connection-timeout")*60*1000;
        if (period <= 0) {
            Hotspot.hotspotLog(TAG, "X-Radio: Invalid wifi enable time out period");
        } else {
        Date now = new Date();
        long ts = now.getTime() + period;
        SharedPreferences prefs = mHotspotService.getContext().getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(HotspotRadioControl.WIFI_ENABLE_CONNECTION_PERIOD_UNTIL_TS_PREF, ts);
        prefedit.commit();

        Hotspot.hotspotLog(TAG, "X-Radio: Leave wifi enabled (without AP connection) until: " + new Date(ts));
        }
    }
    /**
     * The default here is -1 rather than 0. Either way, a missing deadline compares as already
     * past.
     */
    public long getWifiEnableConnectionPeriod() {
        Context ctx = mHotspotService.getContext();
        SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", 0);
        return prefs.getLong(WIFI_ENABLE_CONNECTION_PERIOD_UNTIL_TS_PREF, -1);
    }
    public void clearWifiEnableConnectionPeriod() {
        Context ctx = mHotspotService.getContext();
        SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.remove(WIFI_ENABLE_CONNECTION_PERIOD_UNTIL_TS_PREF);
        prefedit.commit();
    }
    /**
     * The check is inclusive, and false when no deadline is stored.
     */
    public boolean isWithinWifiEnableConnectionPeriod() {
        Date now = new Date();
        long backoffuntil = getWifiEnableConnectionPeriod();
        return now.getTime() <= backoffuntil;
    }
    
    /**
     * The periodic check is scheduled only when one of its bits is set, auto-connect is on,
     * passive mode is off and the battery is not low. If a back-off deadline is still in the
     * future, the task is pushed back to that deadline instead of its own next time.
     */
    public void schedulePeriodicRadioControlCheck() {
        if (isRadioControlPeriodicCheckEnabled()
                && mHotspotService.autoConnectEnabled()
                && !mHotspotService.passiveMode()
                && !belowNecessaryBatteryLevel()) {
            HotspotPeriodicRadioControlTask task = new HotspotPeriodicRadioControlTask(mHotspotService);
            long scheduleTime = task.getNextScheduleTime();
            if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();
                // Takes the later of the user and app deadlines, whichever ones are set. For
                // example, user = now+5 min and app = now+20 min gives now+20 min. User unset and
                // app unset gives 0.
                long backoff = getWifiDisabledTimeoutPeriod();
                if (backoff <= 0) backoff = getWifiAppDisabledTimeoutPeriod();
                else {
                    long appbackoff = getWifiAppDisabledTimeoutPeriod();
                    if (appbackoff > backoff) backoff = appbackoff;
                }
                // A deadline already in the past is treated as no back-off. For example, user =
                // now-1 min with app unset drops to 0, and the item runs at its normal time.
                if (backoff > 0) {
                    Date now = new Date();
                    if (now.getTime() > backoff) backoff = 0;
                }
                // Back-off 0 uses the task's own scheduler item. Otherwise the task is rescheduled
                // by class-name key at the absolute back-off time. The log below always prints the
                // task's own time, even when it was delayed.
                if (backoff <= 0) mHotspotService.getHotspotScheduler().rescheduleItem(item);
                else mHotspotService.getHotspotScheduler().rescheduleItem("com.ixvirio.hotspot.HotspotPeriodicRadioControlTask", backoff);
                Hotspot.hotspotLog(TAG, "X-Radio: Schedule periodic radio contro check, scheduled time is " + new Date(scheduleTime));
            } else {
                Hotspot.hotspotLog(TAG, "X-Radio: Invalidate schedule time for HotspotPeriodicRadioControlTask");
            }
        } else {
            Hotspot.hotspotLog(TAG, "X-Radio: Skipping schedule of periodic radio control check");
        }
    }
    
    /**
     * Cancels by the same class-name key used in the delayed reschedule.
     */
    public void cancelPeriodicRadioControlCheck() {
        Hotspot.hotspotLog(TAG, "cancelPeriodicRadioControlCheck");
        mHotspotService.getHotspotScheduler().cancelScheduleItem("com.ixvirio.hotspot.HotspotPeriodicRadioControlTask");
    }
    
    /**
     * The alarm time is read back from preferences, because AlarmManager alarms do not survive a
     * reboot. A stored -1, written by resetRadioMonitorAlarm, means none is pending. A time
     * already in the past is still set, and AlarmManager delivers it right away.
     */
    public void rebootRadioMonitorAlarm() {
        Context context = mHotspotService.getContext();
        SharedPreferences prefs = context.getSharedPreferences("hotspotservice", 0);
        long alarmTime = prefs.getLong("radio-control-monitor-alarm-time", -1);
        if (alarmTime != -1) {
            setRadioMonitorAlarm(alarmTime);
        }
    }
    
    /*
     * Arms the alarm that ends the wifi-enable connection period and stores
     * its time so it can be restored by rebootRadioMonitorAlarm.
     */
    public void scheduleRadioMonitorAlarm() {
        Context context = mHotspotService.getContext();
        HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
        // Policy minutes are turned into an absolute time; for example, 5 gives now + 300,000 ms.
        // The time is stored before the alarm is set, so rebootRadioMonitorAlarm can rebuild it.
        long alarmTime = System.currentTimeMillis() + hotspotPolicy.getValueInteger("radio-control-app-enable-wifi-connection-timeout")*60*1000;
        SharedPreferences prefs = context.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("radio-control-monitor-alarm-time", alarmTime);
        prefedit.commit();
        setRadioMonitorAlarm(alarmTime);
    }
    
    /**
     * The intent has a fixed action, the app's own package, request code 0 and flags 0. Calling
     * this again replaces the earlier pending alarm instead of adding a second one. RTC does not
     * wake a sleeping device, so delivery can wait until the device is awake.
     */
    public void setRadioMonitorAlarm(long alarmTime) {
        Context context = mHotspotService.getContext();
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM");
        doAlarm.setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, doAlarm, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Hotspot.hotspotLog(TAG, "X-Radio Enable Wifi Connection Timeout - " + (alarmTime / 1000));
        am.set(AlarmManager.RTC, alarmTime, pi);
    }
    /**
     * Only clears the stored time. The alarm itself stays armed unless cancelRadioMonitorAlarm is
     * used.
     */
    public void resetRadioMonitorAlarm() {
        SharedPreferences prefs = mHotspotService.getContext().getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("radio-control-monitor-alarm-time", -1);
        prefedit.commit();
    }
    /**
     * Rebuilds an intent with the same action, package and request code so that
     * AlarmManager.cancel matches the armed PendingIntent. It then resets the stored time so
     * reboot recovery does not re-arm it.
     */
    public void cancelRadioMonitorAlarm() {
        Context context = mHotspotService.getContext();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM");
        doAlarm.setPackage(context.getPackageName());
        am.cancel(PendingIntent.getBroadcast(context, 0, doAlarm, 0));
        resetRadioMonitorAlarm();
    }

    /**
     * triggerEnableWifi
     * 
     * @param triggerType
     *          The type of trigger to enable wifi for.
     * @param external
     *          True when this is an external wifi trigger.
     */
    public boolean triggerEnableWifi(int triggerType, boolean external) {
        // Guards run cheapest and broadest first: feature off, blackhole avoidance, terms not
        // accepted, user back-off, app back-off, airplane or access-point mode, already enabled,
        // the disabling-alarm and failure-delay windows. The first one that matches returns false
        // before any counter changes.
        Context context = mHotspotService.getContext();
        Hotspot hotspot = mHotspotService.getHotspot();
        HotspotConnectionHistory connHistory = mHotspotService
        .getHotspotConnectionHistory();
        // The wrapper can be null, so the access-point and already-enabled checks below run only
        // when it exists.
        WiFiManager wM = mHotspotService.getWiFiManager();
        
        boolean triggerTaken;
        SharedPreferences prefs;
        SharedPreferences.Editor prefedit;
        
        Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi");
        
        // Radio control is off
        if (!isRadioControlOn()) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Radio control is off, returning");
            return false;
        }
        
        // Blackhole avoidance blocks every other trigger
        if (mHotspotService.blackHoleAvoidanceActive()
                && triggerType != TRIGGER_BLACKHOLE_AVOIDANCE) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Blackhole Avoidance is active, returning");
            return false;
        }
        
        // Return if EULA not accepted
        if (!mHotspotService.getGlobalTCAccepted()) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: EULA not accepted, returning");
            return false;
        }
        
        // Return if we are in the user disabled back off period
        if (isWithinWifiDisabledTimeoutPeriod()) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: user disabled wifi, within back off period, returning");
            return false;
        }
        
        // Return if we are in the app disabled back off period
        // unless the trigger is power/user/blackhole avoidance
        if (isWithinWifiAppDisabledTimeoutPeriod()) {
        	// Inside the app back-off window, a LOW_SIGNAL (4) or ROAMING (5) trigger returns
        	// false here, while POWER (2) logs and continues.
        	if (triggerType != TRIGGER_POWER && triggerType != TRIGGER_USER_ACTIVITY 
        	        && triggerType != TRIGGER_BLACKHOLE_AVOIDANCE) {
        		Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: app disabled wifi, within back off period, returning");
        		return false;
        	}
        	Hotspot.hotspotLog(TAG, String.format("X-Radio triggerEnableWifi: app disabled wifi, within back off period, but trigger was %s, proceeding", nameForTrigger(triggerType)));
        }

        // airplane mode: don't re-enable wifi
        // AP mode: can't connect during AP mode
        if (isAirplaneMode(context)) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Airplane mode, returning");
            return false;
        }
        // Uses the service's wrapper directly rather than isAPMode, which would build a new one.
        if (wM != null && wM.isWifiApEnabled()) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Access Point enabled, returning");
            return false;
        }
        prefs = context.getSharedPreferences("hotspotservice", 0);
        // External triggers get past this even when wifi is on. triggerExternalEnableWifi then
        // decides, based on whether the app or the user turned it on.
        if (!external && wM != null && wM.isWifiEnabled()) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: non-external: Wifi already enabled, returning");
            return false;
        }
        // A missing key reads as -1, and the current time is never below -1, so no stored alarm
        // time means no filtering.
        if (System.currentTimeMillis() < prefs.getLong("user-wifi-disabling-alarm-time", -1)) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: filtered out by WIFI_DISABLING_ALARM_TIME, returning");
            return false;
        }
        // Same pattern: an enable-failure delay blocks triggers only while its stored time is
        // still in the future.
        if (System.currentTimeMillis() < prefs.getLong("enable-wifi-failure-delay",-1)) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: filtered out by WIFI_FAILURE_DELAY, returning");
            return false;
        }
        
        // Schedule location history task, if applicable, when enabling wifi
        if (isRadioControlLocationHistoryEnabled()) {
            // Same location-task conditions as setRadioControl. Enabling wifi through any trigger
            // may therefore also schedule the history task.
            if (!mHotspotService
                    .getHotspotScheduler()
                    .scheduleItemExists(
                            "com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask")
                    && !isAirplaneMode(context)
                    && !isAPMode(context)
                    && mHotspotService.autoConnectEnabled()
                    && !mHotspotService.passiveMode()
                    && !belowNecessaryBatteryLevel()) {
                if (connHistory != null && !connHistory.isDisabled()
                        && !connHistory.isEmpty()) {
                    HotspotConnectionHistory.WifiEnablerTask task = new HotspotConnectionHistory.WifiEnablerTask(true, mHotspotService);
                    long scheduleTime = task.getNextScheduleTime();
                    if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                        HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();
                        connHistory.clearWifiEnableAttemptPeriod();
                        mHotspotService.getHotspotScheduler().rescheduleItem(item);
                    } else {
                        Hotspot.hotspotLog("HotspotRadioControl", "invalidate schedule time for WifiEnablerTask");
                    }
                }
            }
        }
        
        // update triggers
        if (mTriggerCounts.get(triggerType) == null) {
            mTriggerCounts.put(triggerType, 1);
        } else {
            mTriggerCounts.put(triggerType,
                mTriggerCounts.get(triggerType).intValue() + 1);
        }
        mLastTriggerType = triggerType;

        // Will externalEnable or enable wifi
        if (external) {
            // The external path does not store SETTINGS_TRIGGER_TYPE or bump the persisted trigger
            // counters, so wifiConnected never credits an external trigger.
            triggerTaken = triggerExternalEnableWifi(triggerType, context, hotspot);
        } else {
            // The static overload checks blackhole avoidance and both back-off windows again, and
            // also checks monitor mode, battery and the USB-charger bit for POWER triggers.
            triggerTaken = triggerEnableWifi(triggerType, context, hotspot);
            // Switches prefs to SETTINGS_BUNDLE. The trigger type is stored even when the enable
            // failed, and it replaces any earlier pending type.
            prefs = context.getSharedPreferences(SETTINGS_BUNDLE, 0);
            prefedit = prefs.edit();
            prefedit.putInt(SETTINGS_TRIGGER_TYPE, triggerType);
            // REBOOT and BLACKHOLE_AVOIDANCE have no case, so for them only the pending type is
            // stored. LOCATION is the last case and needs no break.
            switch (triggerType) {
            case TRIGGER_USER_ACTIVITY:
                prefedit.putInt(SETTINGS_USER_ACTIVITY_TRIGGER_COUNT,
                        prefs.getInt(SETTINGS_USER_ACTIVITY_TRIGGER_COUNT, 0) + 1);
                break;
            case TRIGGER_POWER:
                prefedit.putInt(SETTINGS_POWER_TRIGGER_COUNT,
                        prefs.getInt(SETTINGS_POWER_TRIGGER_COUNT, 0) + 1);
                break;
            case TRIGGER_NO_COVERAGE:
                prefedit.putInt(SETTINGS_NO_COVERAGE_TRIGGER_COUNT,
                        prefs.getInt(SETTINGS_NO_COVERAGE_TRIGGER_COUNT, 0) + 1);
                break;
            case TRIGGER_LOW_SIGNAL:
                prefedit.putInt(SETTINGS_LOW_SIGNAL_TRIGGER_COUNT,
                        prefs.getInt(SETTINGS_LOW_SIGNAL_TRIGGER_COUNT, 0) + 1);
                break;
            case TRIGGER_ROAMING:
                prefedit.putInt(SETTINGS_ROAMING_TRIGGER_COUNT,
                        prefs.getInt(SETTINGS_ROAMING_TRIGGER_COUNT, 0) + 1);
                break;
            case TRIGGER_LOCATION:
                prefedit.putInt(SETTINGS_LOCATION_TRIGGER_COUNT,
                        prefs.getInt(SETTINGS_LOCATION_TRIGGER_COUNT, 0) + 1);
            }
            prefedit.commit();
        }

        // update trigger monitors/stats
        if (triggerTaken) {
            // Runs only when the enable call returned true. It bumps the in-memory success count
            // and the persisted "enable-wifi-count" in "hotspotservice".
            if (mConnectionCounts.get(triggerType) == null) {
                mConnectionCounts.put(triggerType, 1);
            } else {
                mConnectionCounts.put(triggerType, mConnectionCounts.get(triggerType)
                        .intValue() + 1);
            }
            mLastConnectionType = triggerType;
            prefs = context.getSharedPreferences("hotspotservice", 0);
            prefedit = prefs.edit();
            prefedit.putInt("enable-wifi-count", prefs.getInt(
                    "enable-wifi-count", 0) + 1);
            prefedit.commit();
        }
        
        return triggerTaken;
    }

    /**
     * Disables wifi on behalf of radio control.
     */
    public boolean triggerDisableWifi() {
        // Checks the feature and the terms here, and leaves monitor mode and the actual switch to
        // the static overload. After a successful disable, it bumps "disable-wifi-count" and drops
        // the pending trigger type.
        Context context = mHotspotService.getContext();
        Hotspot hotspot = mHotspotService.getHotspot();
        
        if (!isRadioControlOn())
            return false;
        Hotspot.hotspotLog(TAG, "X-Radio triggerDisableWifi");
        
        // EULA not accepted
        if (!mHotspotService.getGlobalTCAccepted()) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerDisableWifi: EULA not accepted, returning");
            return false;
        }
        
        if (triggerDisableWifi(context, hotspot)) {
            SharedPreferences prefs = context.getSharedPreferences("hotspotservice", 0);
            SharedPreferences.Editor prefedit = prefs.edit();
            prefedit.putInt("disable-wifi-count", prefs.getInt(
                    "disable-wifi-count", 0) + 1);
            prefedit.commit();
            // Removing the pending type means a later connection cannot be credited to the trigger
            // that was active before wifi was turned off.
            prefedit = context.getSharedPreferences(SETTINGS_BUNDLE, 0).edit();
            prefedit.remove(SETTINGS_TRIGGER_TYPE);
            prefedit.commit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears only the external-trigger and radio-control scan budgets. The screen-unlock budget
     * and power-event flags are left alone, unlike resetState.
     */
    public void resetScanCounters() {
        setRemainingExternalTriggerScans(-1);
        setInitialExternalTriggerScans(-1);
        cancelRadioControlScans();
        cancelRadioControlPowerDisconnectedScans();
    }
    
    // Scan budget is the policy's valid and missed hysteresis limits combined, minus one.
    public void initializeRadioControlScans() {
        // For example, valid limit 3 and missed limit 2 give a budget of 4 scans.
        setRemainingRadioControlScans(
                 mHotspotService.getHotspotPolicy().getValueInteger("scan-list-hysteresis-valid-limit")
               + mHotspotService.getHotspotPolicy().getValueInteger("scan-list-hysteresis-missed-limit") - 1);
    }
    /**
     * Writing -1 matches the getter's default, so a cancelled budget reads the same as one that
     * was never started.
     */
    public void cancelRadioControlScans() {
        setRemainingRadioControlScans(-1);
    }

    // same as above
    public void initializeRadioControlPowerDisconnectedScans() {
        // Same formula as initializeRadioControlScans, written to the power-disconnect key, so the
        // two budgets count down independently.
        setRemainingPowerDisconnectScans(
                 mHotspotService.getHotspotPolicy().getValueInteger("scan-list-hysteresis-valid-limit")
               + mHotspotService.getHotspotPolicy().getValueInteger("scan-list-hysteresis-missed-limit") - 1);
    }
    public void cancelRadioControlPowerDisconnectedScans() {
        setRemainingPowerDisconnectScans(-1);
    }
    
    /**
     * Each setter commits at once, so a getter called right after it returns the new value.
     */
    public void setRemainingExternalTriggerScans(int val) {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(EXTERNAL_TRIGGER_SCANS, val);
        spe.commit();
    }
    /**
     * -1 means no external-trigger budget is active.
     */
    public int remainingExternalTriggerScans() {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences("hotspotservice", 0);
        return sp.getInt(EXTERNAL_TRIGGER_SCANS, -1);
    }

    public void setInitialExternalTriggerScans(int val) {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(INITIAL_EXTERNAL_TRIGGER_SCANS, val);
        spe.commit();
    }
    public int initialExternalTriggerScans() {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences("hotspotservice", 0);
        return sp.getInt(INITIAL_EXTERNAL_TRIGGER_SCANS, -1);
    }
    
    /**
     * The power-disconnect and radio-control budgets have the same setter and getter pair, also
     * with -1 for inactive.
     */
    public void setRemainingPowerDisconnectScans(int val) {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(POWER_DISCONNECT_SCANS, val);
        spe.commit();
    }
    public int remainingPowerDisconnectScans() {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences("hotspotservice", 0);
        return sp.getInt(POWER_DISCONNECT_SCANS, -1);
    }
    
    public void setRemainingRadioControlScans(int val) {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(RADIO_CONTROL_SCANS, val);
        spe.commit();
    }
    public int remainingRadioControlScans() {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences("hotspotservice", 0);
        return sp.getInt(RADIO_CONTROL_SCANS, -1);
    }

    /**
     * These two flags are separate keys, so both can be true at once. resetState clears only the
     * enabled one.
     */
    public void setWifiEnabledAtPowerEvent(boolean set) {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(WIFI_ENABLED_AT_POWER_EVENT, set);
        spe.commit();
    }
    public void setWifiDisabledAtPowerEvent(boolean set) {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(WIFI_DISABLED_AT_POWER_EVENT, set);
        spe.commit();
    }

    /**
     * Screen-unlock scan budget, using the same -1 convention as the other budgets.
     */
    public void setRemainingScreenUnlockScans(int val) {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences(
                "hotspotservice", 0);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(SCREEN_UNLOCK_SCANS, val);
        spe.commit();
    }

    public int remainingScreenUnlockScans() {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences(
                "hotspotservice", 0);
        return sp.getInt(SCREEN_UNLOCK_SCANS, -1);
    }

    /**
     * Both getters default to false when the key has never been written.
     */
    public boolean wifiEnabledAtPowerEvent() {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences("hotspotservice", 0);
        return sp.getBoolean(WIFI_ENABLED_AT_POWER_EVENT, false);
    }
    public boolean wifiDisabledAtPowerEvent() {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences("hotspotservice", 0);
        return sp.getBoolean(WIFI_DISABLED_AT_POWER_EVENT, false);
    }

    /**
     * Only one bound moves per call, and the span is capped at 75 by pulling the maximum down.
     * From (1,1), rssi -90 gives min -90, then max is capped to -15, and (-90,-15) is stored. A
     * later -10 raises max to -10, the cap pulls it back to -15, and that is stored again.
     */
    public void updateRssiRange(int rssi) {
        boolean changed = false;

        if (rssi < mRssiMin) {
            mRssiMin = rssi;
            changed = true;
        } else if (rssi > mRssiMax) {
            mRssiMax = rssi;
            changed = true;
        }

        // The cap runs even when neither bound moved. In that case the in-memory maximum can
        // change without being written.
        if (mRssiMax - mRssiMin > 75)
            mRssiMax = mRssiMin + 75;

        if (changed)
            setRssiRange(mRssiMin, mRssiMax);
    }

    /**
     * Updates memory and preferences together, so restoreRssiRange after a restart returns the
     * same pair.
     */
    public void setRssiRange(int min, int max) {
        mRssiMin = min;
        mRssiMax = max;
        SharedPreferences sp = mHotspotService.getContext()
                .getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(RSSI_MIN, min);
        spe.putInt(RSSI_MAX, max);
        spe.commit();
    }

    /**
     * Falls back to 1 for each bound when nothing has been stored.
     */
    public void restoreRssiRange() {
        SharedPreferences sp = mHotspotService.getContext()
                .getSharedPreferences("hotspotservice", 0);
        mRssiMin = sp.getInt(RSSI_MIN, 1);
        mRssiMax = sp.getInt(RSSI_MAX, 1);
    }

    /**
     * Any exception from these writes is logged and swallowed. Back-off deadlines, the signal-poor
     * flag and the disabled-at-power-event flag are not touched.
     */
    public void resetState() {
        try {
            setRssiRange(1, 1);
            setRemainingScreenUnlockScans(-1);
            setRemainingExternalTriggerScans(-1);
            setInitialExternalTriggerScans(-1);
            setRemainingPowerDisconnectScans(-1);
            setRemainingRadioControlScans(-1);
            setWifiEnabledAtPowerEvent(false);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception resetting state: " + e.toString());
        }
    }
    
    /**
     * Each check runs only when its own bit is set. Their results are ignored here, because each
     * one acts through alarms or service intents.
     */
    public void doPeriodicCheck() {
        if (isRadioControlStateOutServiceEnabled()) {
            checkOutOfService();
        }
        if (isRadioControlRoamingCheckEnabled()) {
            checkRoaming();
        }
        if (isRadioControlSignalStrengthEnabled()) {
            checkTelephonySignal();
        }
    }
    
    /*
     * Checks whether the device is currently roaming, and bring up wifi if it is.
     */
    public boolean checkRoaming() {
        Context context;
        TelephonyManager tm;

        // Builds the package's telephony wrapper from the context. A missing class or an unknown
        // roaming state falls through to false without logging.
        try {
            context = mHotspotService.getContext();
            tm = new TelephonyManager(context);
            if (tm.isNetworkRoaming()) {
                Hotspot.hotspotLog(TAG, "X-Radio Enabling WiFi - roaming");
                Intent i = new Intent("com.ixvirio.hotspot.HotspotService.TriggerEnableWifi");
                i.putExtra("type", HotspotRadioControl.TRIGGER_ROAMING);
                i.setPackage(context.getPackageName());
                // Hands the roaming trigger to the service through an intent instead of calling
                // triggerEnableWifi directly. True means the intent was sent, not that wifi came
                // on.
                context.startService(i);
                return true;
            } 

        } catch (ClassNotFoundException cnf) {
        } catch (TelephonyManager.RoamingStateUnknownException rsue) {
        }

        return false;
    }

    public void checkOutOfService() {
        HotspotPolicy policy;

        // When isCellService returns true it also registers the service-state check listener, so
        // even a passing check can arm the no-coverage alarm later through that listener.
        policy = mHotspotService.getHotspotPolicy();
        Context context = mHotspotService.getContext();
        
        // Check whether we should be turning on wifi
        if (!isCellService(context, policy)) {
            Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE went STATE_OUT_OF_SERVICE");
            // Set the alarm to turn on wifi
            if (!isSignalPoorAlarmSet()) {
                // The flag is set before the alarm is armed, so a second check in the same
                // interval sees it and does not push the alarm further out.
                setSignalPoorAlarm(true);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent doAlarm = new Intent("com.ixvirio.hotspot.RADIO_CONTROL_POOR_SIGNAL_ALARM");
                doAlarm.putExtra("type", HotspotRadioControl.TRIGGER_NO_COVERAGE);
                doAlarm.setPackage(context.getPackageName());
                PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                        doAlarm, 0);
                long waitTime = policy
                        .getValueInteger("radio-control-policy-wait-time"); // in seconds
                Hotspot.hotspotLog(TAG, "X-Radio STATE_OUT_OF_SERVICE: setting alarm.  Alarm time is " + waitTime + " seconds ahead");
                // waitTime is a long, so the product is long. For example, a policy of 30 seconds
                // fires at now + 30,000 ms.
                am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000 * waitTime, pi);
            }
        }
    }
    
    /*
     * Check the signal strength of the 3G or LTE.
     * If weak connection, set the alarm to trigger the enablement of WiFi.
     */
    public boolean checkTelephonySignal() {
        // A signal is weak when the first matching rule fires: LTE without service or with RSRP
        // below threshold, then GSM strength, then CDMA dBm and Ec/Io, then EVDO Ec/Io and dBm.
        // Once a rule fires, the later rules are skipped.
        boolean turnedOn;
        TelephonyManager tm = null;
        int signalMesurementItem;
        HotspotPolicy policy;
        boolean isLTE = false;
        boolean isGSM = false;
        boolean isEVDO = false;
        
        turnedOn = false;
        Hotspot hotspot = mHotspotService.getHotspot();
        Context context = mHotspotService.getContext();
        policy = mHotspotService.getHotspotPolicy();
        
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // When WiMAX is the active network, no cellular reading is checked and the result is
        // false.
        if (active != null && active.getType() == ConnectivityManager.TYPE_WIMAX) {
            // already on WiMAX, nothing to check
            return turnedOn;
        }
        
        // When the network type is unknown, the check falls back to the phone type to decide GSM,
        // and isLTE stays false. If the phone type is unknown too, or the wrapper class is
        // missing, the result is false.
        try {
            tm = new TelephonyManager(context);
            // First check what kind of the network we are using
            isLTE = tm.isNetworkTypeLTE();
            isGSM = tm.isNetworkTypeGSM();
        } catch (ClassNotFoundException cnf) {
            return turnedOn;
        } catch (TelephonyManager.NetworkTypeUnknownException ntue) {
            try {
                isGSM = tm.isPhoneTypeGSM();
            } catch (TelephonyManager.PhoneTypeUnknownException ptue) {
                return turnedOn;
            }
        }

        // Registering a null receiver only returns the current sticky broadcast for this action.
        // Without one, the result is null and no check is made.
        Intent signalState = context.registerReceiver(null, new IntentFilter(
                "android.intent.action.SIG_STR"));
        if (signalState == null) {
            return turnedOn;
        }

        // Missing extras read as -1, which the GSM, CDMA and EVDO rules below treat as no reading.
        if (isLTE) {
            signalMesurementItem = signalState.getIntExtra("LteRsrp", -1);
            Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, LteRsrp is " + signalMesurementItem);
        } else {
            signalMesurementItem = signalState.getIntExtra("GsmSignalStrength", -1);
            Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, GsmSignalStrength is "
                                + signalMesurementItem);
        }
        // LTE counts as weak with no cell service or RSRP below threshold; for example, -115
        // against -110. A later GSM rule fires on strength below its threshold, except for the
        // values -1 and 99, which are ignored.
        if (isLTE && (!isCellService(context, policy)
                || signalMesurementItem < hotspot.getHotspotPolicy().getValueInteger("radio-control-lte-rsrp-signal-threshold"))) {
            Hotspot.hotspotLog(TAG, "X-Radio Signal measurement LteRsrp is less than threshold");
            turnedOn = true;
        }
        // might be the case that we are using 3G
        if (!turnedOn && !isLTE && isGSM
                && signalMesurementItem != -1
                && signalMesurementItem != 99
                && signalMesurementItem < hotspot.getHotspotPolicy()
                                                 .getValueInteger("radio-control-gsm-signal-threshold")) {
            Hotspot.hotspotLog(TAG, "X-Radio Signal measurement GSMSignalStrength is less than threshold");
            turnedOn = true;
        }
        // The CDMA and EVDO extras are read whatever the network type. The CDMA rules count only
        // when the device is neither LTE nor GSM.
        if (!turnedOn) { // might be the case that we are using 1xRTT
            // check CdmaDbm;
            signalMesurementItem = signalState.getIntExtra("CdmaDbm", -1);
            Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, CDMARssi is " + signalMesurementItem);
            if (!isLTE && !isGSM && signalMesurementItem != -1 
                    && signalMesurementItem < hotspot.getHotspotPolicy().getValueInteger("radio-control-cdma-rssi-threshold")) {
                Hotspot.hotspotLog(TAG, "X-Radio Signal measurement CDMARssi is less than threshold");
                turnedOn = true;
            }
            if (!turnedOn) {
                // check CdmaEcio
                signalMesurementItem = signalState.getIntExtra(
                        "CdmaEcio", -1);
                Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, CDMAEcio is " + signalMesurementItem);
                // Ec/Io is divided by 10 in integer arithmetic, truncating toward zero. For
                // example, -125 becomes -12, which is not below a threshold of -12, while -135
                // becomes -13, which is.
                if (!isLTE && !isGSM && signalMesurementItem != -1 
                        && (signalMesurementItem /10) < hotspot.getHotspotPolicy().getValueInteger("radio-control-cdma-ecio-threshold")) {
                    Hotspot.hotspotLog(TAG, "X-Radio Signal measurement CDMAEcio is less than threshold");
                    turnedOn = true;
                }
                if (!turnedOn) { // might be the case that we are using EVDO
                    // check EvdoEcio
                    signalMesurementItem = signalState.getIntExtra("EvdoEcio", -1);
                    Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, EVDOEcio is " + signalMesurementItem);
                    // The EVDO rules use the same /10 scaling for Ec/Io and count only when isEVDO
                    // is true.
                    if (isEVDO && signalMesurementItem != -1 
                            && (signalMesurementItem/10) < hotspot.getHotspotPolicy().getValueInteger("radio-control-evdo-ecio-threshold")) {
                        Hotspot.hotspotLog(TAG, "X-Radio Signal measurement EVDOEcio is less than threshold");
                        turnedOn = true;
                    }
                    if (!turnedOn) {
                        // check EvdoDbm;
                        signalMesurementItem = signalState.getIntExtra("EvdoDbm", -1);
                        Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, EVDORssi is " + signalMesurementItem);
                        if (isEVDO && signalMesurementItem != -1
                                && signalMesurementItem < hotspot.getHotspotPolicy().getValueInteger("radio-control-evdo-rssi-threshold")) {
                            Hotspot.hotspotLog(TAG, "X-Radio Signal measurement EVDORssi is less than threshold");
                            turnedOn = true;
                        }
                    }
                }
            }
        }

        // Uses the same action, package and request code as the no-coverage alarm, but with the
        // LOW_SIGNAL type. The shared flag stops a second arming while either one is pending.
        if (turnedOn) {
            if (!isSignalPoorAlarmSet()) {
                setSignalPoorAlarm(true);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent doAlarm = new Intent("com.ixvirio.hotspot.RADIO_CONTROL_POOR_SIGNAL_ALARM");
                doAlarm.putExtra("type", HotspotRadioControl.TRIGGER_LOW_SIGNAL);
                doAlarm.setPackage(context.getPackageName());
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, doAlarm, 0);
                long waitTime = hotspot.getHotspotPolicy().getValueInteger("radio-control-policy-wait-time"); // in seconds
                Hotspot.hotspotLog(TAG, "X-Radio STATE_OUT_OF_SERVICE: setting alarm.  Alarm time is " + waitTime + " seconds ahead");
                am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000 * waitTime, pi);
            }
        }
        return turnedOn;
    } // end of checkTelephonySignal

    /**
     * Only clears the persisted flag, so the next check after restart is free to arm a new alarm.
     */
    public void onShutDown() {
        setSignalPoorAlarm(false);
    }
    
    /*
     * This is called by signal-poor alarm.
     */
    public void signalLowAlarmTriggered() {
        // Clearing the flag lets the next poor-signal detection arm a fresh alarm.
        setSignalPoorAlarm(false);
    }
    

    /**
     * Defaults to false, so a missing key means no alarm is pending.
     */
    public boolean isSignalPoorAlarmSet() {
        Context ctx = mHotspotService.getContext();
        SharedPreferences prefs;
        
        prefs = ctx.getSharedPreferences("hotspotservice", 0);
        return prefs.getBoolean(SETTINGS_SIGNAL_POOR_ALARM, false);
    }

    public void setSignalPoorAlarm(boolean set) {
        Context ctx = mHotspotService.getContext();
        SharedPreferences prefs;
        SharedPreferences.Editor prefedit;
        
        prefs = ctx.getSharedPreferences("hotspotservice", 0);
        prefedit = prefs.edit();
        prefedit.putBoolean(SETTINGS_SIGNAL_POOR_ALARM, set);
        prefedit.commit();
    }
    
    //
    // static methods
    //

    public static boolean isCellDataAvailable(Context ctx) {
        // A null context gives false. The check asks whether the mobile network is available, not
        // whether it is connected.
        boolean is = false;
        if (ctx == null)
            return is;
        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo inf = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (inf != null && inf.isAvailable())
            is = true;
        return is;
    }

    // Used to determine if an external trigger needs a response
    // to network events.
    public static boolean getExternalTriggerNeedsConnectingResponse () {
        // These accessors read and write the static fields, so every instance and static caller
        // sees the same value.
        return mExternalTriggerNeedsConnectingResponse;
    }
    public static void setExternalTriggerNeedsConnectingResponse (boolean b) {
        mExternalTriggerNeedsConnectingResponse = b;
    }

    // Used to determine if an external trigger needs a response
    // to scan events.
    public static boolean getExternalTriggerNeedsScanningResponse () {
        return mExternalTriggerNeedsScanningResponse;
    }
    public static void setExternalTriggerNeedsScanningResponse (boolean b) {
        mExternalTriggerNeedsScanningResponse = b;
    }

    /*
     * Arms the alarm that ends the wifi-enable connection period and stores
     * its time so it can be restored later.
     */
    public static void scheduleRadioMonitorAlarm(Context ctx) {
        HotspotPolicy hotspotPolicy;
        SharedPreferences prefs;
        SharedPreferences.Editor prefedit;
        
        // Builds its own HotspotPolicy from the context, so a caller without a running service can
        // schedule the alarm. It stores the same preference key as the instance version.
        hotspotPolicy = new HotspotPolicy(ctx);
        long alarmTime = System.currentTimeMillis() + hotspotPolicy.getValueInteger("radio-control-app-enable-wifi-connection-timeout")*60*1000;
        prefs = ctx.getSharedPreferences("hotspotservice", 0);
        prefedit = prefs.edit();
        prefedit.putLong("radio-control-monitor-alarm-time", alarmTime);
        prefedit.commit();
        setRadioMonitorAlarm(ctx, alarmTime);
    }

    /*
     * Turns off the system wifi watchdog
     */
    public static void disableWifiWatchdog(Context context) {
        // Looks up Settings.Global and its WIFI_WATCHDOG_ON name by reflection. Any exception on
        // that path falls back to writing "wifi_watchdog_on" in Settings.Secure, and a failure
        // there is silently ignored.
        try {
            Class<?> sg = Class.forName("android.provider.Settings$Global");
            String sn = (String) sg.getDeclaredField("WIFI_WATCHDOG_ON").get(null);
            Method m = sg.getDeclaredMethod("putInt", ContentResolver.class, String.class, Integer.class);
            m.invoke(null, context.getContentResolver(), sn, new Integer(0));
        } catch (Exception e) {
            try {
                Settings.Secure.putInt(context.getContentResolver(),
                        "wifi_watchdog_on", 0);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Builds the same intent identity as the instance setRadioMonitorAlarm, so either version's
     * alarm is replaced or cancelled by the other.
     */
    public static void setRadioMonitorAlarm(Context ctx, long alarmTime) {
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM");
        doAlarm.setPackage(ctx.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, doAlarm, 0);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Hotspot.hotspotLog(TAG, "X-Radio Enable Wifi Connection Timeout - " + (alarmTime / 1000));
        am.set(AlarmManager.RTC, alarmTime, pi);
    }

    /**
     * Returns {SSID, BSSID, dotted IP}, or null when not connected or when there is no wifi
     * service. A null WifiInfo is replaced by the current connection info.
     */
    public static String[] getBasicWifiInfo(Context ctx, WifiInfo inf) {
        String[] info = null;
        if (inf == null) {
            WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return info;
            inf = wm.getConnectionInfo();
        }
        if (isWifiConnected(ctx, inf)) {
            // extract SSID, BSSID, IP
            int ip = inf.getIpAddress();
            String ipAddress = Formatter.formatIpAddress(ip);
            info = new String[] { inf.getSSID(), inf.getBSSID(), ipAddress };
        }
        return info;
    }

    /**
     * Counts as connected only when every check passes in order: info present, supplicant
     * COMPLETED, non-null BSSID and SSID, a nonzero IP, a BSSID that is not all zeros, and wifi as
     * the active network. Any exception during the info checks gives false.
     */
    public static boolean isWifiConnected(Context ctx, WifiInfo inf) {
        if (inf == null) {
            WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                inf = wm.getConnectionInfo();
            }
        }

        try {
            if (inf == null) {
                Hotspot.hotspotLog(TAG, "isWifiConnected: wi == null");
                return false;
            }
            SupplicantState ss = inf.getSupplicantState();
            if (ss != SupplicantState.COMPLETED) {
                Hotspot.hotspotLog(TAG, "isWifiConnected: getSupplicantState == " + ss);
                return false;
            }
            if (inf.getBSSID() == null) {
                Hotspot.hotspotLog(TAG, "isWifiConnected: bssid == null");
                return false;
            }
            if (inf.getSSID() == null) {
                Hotspot.hotspotLog(TAG, "isWifiConnected: ssid == null");
                return false;
            }
            if (inf.getIpAddress() == 0) {
                Hotspot.hotspotLog(TAG, "isWifiConnected: ipaddr == 0");
                return false;
            }
            // stripBssid removes the separators before the compare, so a BSSID that reduces to
            // twelve zero digits is rejected.
            if (HotspotUtil.stripBssid(inf.getBSSID()).equals("000000000000")) {
                Hotspot.hotspotLog(TAG, "isWifiConnected: bssid == 000000000000");
                return false;
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "isWifiConnected: exception " + e);
            return false;
        }
        // Even with a complete supplicant state, the connection is rejected unless the system's
        // active network is wifi.
        ConnectivityManager cm = (ConnectivityManager) ctx
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        if (active == null || active.getType() != ConnectivityManager.TYPE_WIFI) {
            Hotspot.hotspotLog(TAG, "isWifiConnected: active network not wifi " + active);
            return false;
        }
        return true;
    }
    
    /** Returns an instance of a WifiManager wrapper class
     */
    public static WiFiManager selectWiFiManager(Context context) {
        // The wrapper class name comes from a string resource, and the class needs a public
        // constructor that takes a Context. Each call builds a new instance, and every failure is
        // logged and returns null, so callers must handle null.
        WiFiManager wm = null;
        
        String managerClass 
            = context.getResources().getString(R.string.wifi_manager_class);
        if (managerClass != null) {
            try {
                Class<?> wmc = Class.forName(managerClass);
                Constructor<?> cons = wmc.getConstructor(new Class[] { Context.class });
                wm = (WiFiManager)cons.newInstance(context);
            } catch (ClassNotFoundException cnfe) {
                Hotspot.hotspotLog(TAG, "Unable to find WiFi Manager class: " + managerClass);
            } catch (NoSuchMethodException nsme) {
                Hotspot.hotspotLog(TAG, "Unable to find compatible constructor for " + managerClass);
            } catch (InstantiationException ie) {
                Hotspot.hotspotLog(TAG, "Unable to create WiFi Manager instance for " + managerClass);
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception creating WiFi Manager (" + managerClass + "): " + e.toString());
            }
        }
                
        return wm;
    }
    
    /***
     * Check if a supplied ssid is disabled. 
     * 
     * @param context Android context
     * @param cmpSsid correctly formatted ssid to compare
     * @return true if a supplied stored ssid is disabled
     *         false if not found or enabled 
     */
    public static boolean isNetworkDisabled(Context context,
            String cmpSsid) {

        // Compares the hex form of each configured SSID, so cmpSsid must already be in that form.
        // Only entries with status DISABLED are compared. With no wrapper, no list or no match,
        // the result is false.
        WiFiManager wm = selectWiFiManager(context);
        if (wm != null) {
            List<WifiConfiguration> configuredNets 
                = wm.getConfiguredNetworks();
            if (configuredNets != null) {
                for (WifiConfiguration cfg : configuredNets) {
                    if (cfg != null && cfg.SSID != null) {
                        // Status is checked before the SSID conversion. A null cmpSsid throws only
                        // once a disabled entry is reached.
                        if (cfg.status == WifiConfiguration.Status.DISABLED) {
                            String ssid = HotspotUtil.hexSSID(cfg.SSID);
                            if (cmpSsid.equals(ssid)) {
                                return true;
                            }
                        }
                    }
                } // Enumerate configured networks
            } // Configured nets check
        } // wm check
        return false;
    }

    /**
     * Broadcasts a request to add and enable the network described by the
     * given profile.
     * 
     * @param context Android context
     * @param cmpSsid correctly formatted ssid to compare
     * @param prof HotspotProfile
     */
    public static void enableNetworkEntryWithCheck(Context context,
            String cmpSsid, ProfileXMLHandler.HotspotProfile prof) {
        // Does no work itself. The add and enable steps happen in whatever receiver handles this
        // action, and setPackage limits delivery to this app.
        Intent intent = new Intent("com.ixvirio.databooster.AddNetworkReceiver.ADD_NETWORK_ACTION");
        intent.putExtra(HotspotRadioControl.PROFILE_EXTRA, prof);
        intent.putExtra(HotspotRadioControl.CMP_SSID_EXTRA, cmpSsid);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent); 
    }

    /***
     * Enables a single disabled network to be brought up by Android Supplicant.
     * This assumes the network is in the supplicants list.
     * 
     * @param context Android context
     * @param cmpSsid correctly formatted ssid to compare
     * @return the Android system network id, or -1 if none was enabled
     */
    public static int enableNetworkEntry(Context context,
            String cmpSsid) {
        // Enables only the first matching entry whose status is DISABLED, without disabling
        // others, and returns its network id. Matching entries that are already enabled are passed
        // over, so when there are only such entries the result is -1.
        int ret = -1;
        WiFiManager wm = selectWiFiManager(context);
        if (wm != null) {
            List<WifiConfiguration> configuredNets 
                = wm.getConfiguredNetworks();
            if (configuredNets != null) {
                for (WifiConfiguration cfg : configuredNets) {
                    try{
                        if (cfg != null && cfg.SSID != null) {
                            String ssid = HotspotUtil.hexSSID(cfg.SSID);
                            if (cmpSsid.equals(ssid)) {
                                // The result of enableNetwork is not checked, so the returned id
                                // means the request was made, not that it succeeded.
                                if (cfg.status == WifiConfiguration.Status.DISABLED) {
                                    Hotspot.hotspotLog(TAG,
                                            "Enabling " + ssid);
                                    wm.enableNetwork(cfg.networkId, false);
                                    return cfg.networkId;
                                }
                                //Otherwise just continue because ssid is already enabled.
                            }
                        }
                    }catch(NullPointerException npe) {
                        // The entry is invalid; continue with the next network.
                        Hotspot.hotspotLog(TAG,"Null pointer while enabling network entry (skipping)");
                        // A NullPointerException from one entry is logged and that entry is
                        // skipped, so one bad configuration does not stop the scan.
                        continue;
                    }
                } // Enumerate configured networks
            } // Configured nets check
        } // wm check

        return ret;
    }

    /***
     * Adds a single network to the configured network list.
     * 
     * @param context Android context
     * @param prof profile describing the network
     * @param disableOthers whether to disable other networks when enabling this one
     * @return the Android system network id
     */
    public static int addNetworkEntry(Context context,
            ProfileXMLHandler.HotspotProfile prof,
            boolean disableOthers) {
        // A PSK of 8 to 64 characters selects WPA-PSK. Anything else, including a null PSK,
        // creates an open entry, which gets a WEP key when one is present. The SSID is copied from
        // the profile unchanged.
        String ssid = prof.ssid;
        WifiConfiguration cfg = new WifiConfiguration();
        cfg.SSID = ssid;
        cfg.hiddenSSID = prof.hidden;
        // The stored key is not prof.psk itself but the value Hotspot.hotspotWPAPSK returns for
        // this SSID and PSK.
        if (prof.psk != null
                && prof.psk.length() >= 8
                && prof.psk.length() <= 64) {
            Hotspot.hotspotLog(TAG, "addNetworkEntry: psk ssid=" + ssid);
            cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            cfg.preSharedKey = Hotspot.hotspotWPAPSK(ssid, prof.psk);
        }
        else {
            cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            if (prof.wepkey != null && prof.wepkey.length() > 0) {
                Hotspot.hotspotLog(TAG, "addNetworkEntry: wep ssid=" + ssid);
                // WEP
                int len = prof.wepkey.length();
                // A WEP key of 10, 26 or 58 characters that is all hex digits is stored raw, and
                // any other key is wrapped in double quotes as text. For example, "1A2B3C4D5E" is
                // stored raw, and "secret" becomes "\"secret\"".
                if ((len == 10 || len == 26 || len == 58)
                    && prof.wepkey.matches("[0-9A-Fa-f]*")) {
                    cfg.wepKeys[0] = prof.wepkey;
                } else {
                    cfg.wepKeys[0] = '"' + prof.wepkey + '"';
                }
                // The key goes in slot 0, and both open and shared authentication are allowed.
                cfg.wepTxKeyIndex = 0;
                cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            }
        }
        WiFiManager wm = selectWiFiManager(context);
        if (wm != null) {
            // addNetwork returns -1 when the entry cannot be added, and then the enable step is
            // skipped.
            int nid = wm.addNetwork(cfg);
            
            /*
             * disableOthers indicates whether we want our network to be the only one to be 
             * connected after the addition of the ssid is finished.
             *  
             * Otherwise, we are just adding entries silently.
             */
            Hotspot.hotspotLog(TAG, "addNetworkEntry: ssid=" + ssid
                    + " networkId=" + nid);
            // Success is taken to mean the wrapper's enableNetwork returned 0. disableOthers is
            // passed through unchanged.
            if (nid != -1
                && wm.enableNetwork(nid, disableOthers) == 0) {
                // Successfully added and enabled
                Hotspot.hotspotLog(TAG, "addNetworkEntry: enabling successful" +
                                        " for ssid=" + ssid
                                       + " networkId=" + nid);
                // Check for connection
                WifiInfo wi = wm.getConnectionInfo();
                // A successful add does not connect by itself, so reassociate is requested when
                // the device is not already connected.
                if (!isWifiConnected(context, wi)) {
                    Hotspot.hotspotLog(TAG, "addNetworkEntry: reassociating");
                    wm.reassociate();
                }
            } else {
                // Either could not add entry or enable network.
                Hotspot.hotspotLog(TAG,
                          "addNetworkEntry: failed to add and enable " + nid
                                + " for ssid " + ssid);
            }
            // Returns the new id even when enabling failed. -1 means no wrapper, or a failed add.
            return nid;
        }
        return -1;
    }

    /*
     * Figure out what the link speed is.
     */
    public static int getWifiLinkSpeed(Context ctx) {
        // WifiInfo reports link speed in Mbps. Not connected gives 0, and a negative value from
        // the platform is clamped to 0.
        int linkSpeed = 0;
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo inf = wm.getConnectionInfo();
        if (isWifiConnected(ctx, inf)) {
            linkSpeed = inf.getLinkSpeed();
            if (linkSpeed < 0) linkSpeed = 0;
        }
        return linkSpeed;
    }

    /**
     * @param context Android Context
     * @return one of UNSECURE, SECURE, DISCONNECTED, UNKNOWN
     */
    public static int getLinkSecurity(Context context) {
        // Looks up the scan result with the same hex SSID and the same BSSID as the connection,
        // then classifies it by its capabilities string. A connected device with no matching
        // result stays UNKNOWN.
        int security = UNKNOWN;
        if (context != null) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo inf = wm.getConnectionInfo();
                if (inf != null) {
                    if (isWifiConnected(context, inf)) {
                        SSID ssid = new SSID(inf);
                        String bssid = inf.getBSSID();
                        List<ScanResult> results = wm.getScanResults();
                        if (results != null) {
                            for (ScanResult res : results) {
                                // Both sides are compared in hex form, so an SSID with quotes or
                                // unusual bytes still matches.
                                String rs = HotspotUtil.hexString(res.SSID);
                                String rb = res.BSSID;
                                if (rs.equals(ssid.getString())
                                    && rb.equals(bssid)) {
                                    if (hasSecureCapabilities(res.capabilities)) {
                                        security = SECURE;
                                    } else {
                                        security = UNSECURE;
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        // Wifi info is present but the full connection test fails.
                        security = DISCONNECTED;
                    }
                }
            }
        }
        return security;
    }
    
    /**
     * Plain substring search. For example, "[WPA2-PSK-CCMP][ESS]" is secure and "[ESS]" is not. A
     * null string throws.
     */
    public static boolean hasSecureCapabilities(String caps) {
        if (caps.contains("WEP")
                || caps.contains("WPA") || caps.contains("RSN"))
            return true;
        return false;
    }
    
    /**
     * Any capability string containing "EAP" counts as enterprise.
     */
    public static boolean hasEnterpriseSecureCapabilities(String caps) {
        if (caps.contains("EAP")) {
            return true;
        }
        return false;
    }
    
    public static String getIp(String hostName) {
        // An IP literal is returned as given. A host name is resolved through DNS, which can
        // block. Any failure, including an unknown host, gives null.
        String ipret = null;
        try {
            InetAddress addr = InetAddress.getByName(hostName);
            ipret = addr.getHostAddress();
        } catch (Exception e) {
        }
        return ipret;
    }
    
    /**
     * Airplane mode with signup complete is allowed at once. Otherwise the comma list comes from
     * the "hotspot" preferences, or from a resource when no preference is stored, and an empty or
     * blank list allows every carrier. Otherwise the device's code must match an entry.
     */
    public static boolean isCarrierAllowed(Context ctx) {
        if (isAirplaneMode(ctx) && HotspotService.isSignupComplete(ctx))
            return true;
        // A stored list, even an empty one, takes priority over the resource value.
        String carrierCodes = null;
        SharedPreferences sp = ctx.getSharedPreferences("hotspot", 0);
        carrierCodes = sp.getString("sim-lock-carrier-codes", null);
        if (carrierCodes == null) {
            if (ctx.getResources() != null) {
                carrierCodes = ctx.getResources().getString(
                        R.string.sim_lock_carrier_codes);
            }
            if (carrierCodes == null || carrierCodes.length() == 0
                    || carrierCodes.trim().length() == 0) {
                return true;
            }
        } else if (carrierCodes.length() == 0
                || carrierCodes.trim().length() == 0) {
            return true;
        }

        TelephonyManager tm;
        String deviceCarrierCode = "";

        try {
            tm = new TelephonyManager(ctx);
            // When the wrapper class is missing, the device code stays "", so the first pass can
            // match nothing unless the list itself has an empty token.
            deviceCarrierCode = tm.getCarrierCode();
        } catch (ClassNotFoundException cnfe) {
        }

        StringTokenizer stringTokenizer;
        // Tokens are trimmed, so a list of "111, 222" matches a device code of "222".
        stringTokenizer = new StringTokenizer(carrierCodes.trim(), ",");
        String carrierCode;
        while (stringTokenizer.hasMoreTokens()) {
            carrierCode = stringTokenizer.nextToken().trim();
            if (deviceCarrierCode.equals(carrierCode)) {
                return true;
            }
        }
        // Second pass, using the CDMA home-operator system property. A null property becomes "",
        // so it can only fail to match.
        deviceCarrierCode = HotspotUtil
                .getAndroidSystemProperty("ro.cdma.home.operator.numeric");
        if (deviceCarrierCode == null) {
            deviceCarrierCode = "";
        }
        stringTokenizer = new StringTokenizer(carrierCodes, ",");
        while (stringTokenizer.hasMoreTokens()) {
            carrierCode = stringTokenizer.nextToken().trim();
            if (deviceCarrierCode.equals(carrierCode)) {
                return true;
            }
        } // WHILE tokenizer
        return false;
    } // END isCarrierAllowed()

    /**
     * Reads the setting from Settings.Global by reflection. Any failure falls back to
     * Settings.System with a default of 0, and a second failure leaves the mode at 0.
     */
    public static boolean isAirplaneMode(Context ctx) {
        int mode = 0;
        try {
            Class<?> sg = Class.forName("android.provider.Settings$Global");
            String sn = (String)sg.getDeclaredField("AIRPLANE_MODE_ON").get(null);
            Method m = sg.getDeclaredMethod("getInt", ContentResolver.class, String.class);
            Integer i = (Integer)m.invoke(null, ctx.getContentResolver(), sn);
            mode = i.intValue();
        } catch (Exception e) {
            try {
                mode = Settings.System.getInt(
                    ctx.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
            } catch (Exception e2) {
            }
        }
        // Any nonzero setting counts as airplane mode.
        return (mode == 0 ? false : true);
    }

    /**
     * A missing wrapper is treated as not in access-point mode.
     */
    public static boolean isAPMode(Context context) {
        boolean ret = false;
        WiFiManager wm = selectWiFiManager(context);
        if (wm ==null) {
            Hotspot.hotspotLog(TAG, "X-Radio isAPMode: selectWiFiManager failed, returning");
            return ret;
        }
        if (wm.isWifiApEnabled()) {
            ret = true;
        }
        return ret;
    }

    /**
     * Reads the sticky battery broadcast. For example, level 45 and scale 100 give 45.0. A missing
     * or negative level, or a scale that is not positive, gives -1.
     */
    public static double batteryPercentCharged(Context context) {
        Intent batteryState = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryState.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        double scale = (double)batteryState.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Guard against missing battery extras
        double percentage = -1;
        if ((level >= 0) && (scale > 0)) {
            percentage = ((double) level / (double) scale) * 100;
        }
        
        return percentage;
    }
    
    /**
     * The battery is never called low while plugged into AC or USB. Unplugged at 15 percent with a
     * threshold of 20, it returns true. An unknown level, or a threshold of -1, returns false, so
     * the caller goes ahead.
     */
    public boolean belowNecessaryBatteryLevel() {
        Context context = mHotspotService.getContext();
        HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
        
        if (!isPowerConnected(context)) {
        double batteryPercentCharged = batteryPercentCharged(context);
        double batteryLevelThreshold = hotspotPolicy.getValueInteger("radio-control-battery-level-threshold");
        if (batteryPercentCharged == -1 || batteryLevelThreshold == -1) {
            Hotspot.hotspotLog(TAG, "X-Radio belowNecessaryBatteryLevel: unable to compute level, returning");
            return false;
        }

            if (batteryPercentCharged < batteryLevelThreshold) {
            return true;
        }
        }
        return false;
    }
    
    /**
     * Only AC and USB count. Unplugged (0), a missing extra (-1) and any other plug type return
     * false.
     */
    public static boolean isPowerConnected(Context context) {
    	Intent batteryState = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	int status = batteryState.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
    	return (status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB);
    }

    // Enables wifi directly after mode, backoff and battery checks
    public static boolean triggerEnableWifi(int triggerType, Context context, 
            Hotspot hotspot) {
        // Gets the service singleton for the blackhole check, then uses this hotspot's policy and
        // radio control for the rest. Wifi is enabled only when it is currently off, and true
        // means the enable call succeeded.
        HotspotPolicy hotspotPolicy;
        HotspotRadioControl hotspotRadioControl;
        
    	Hotspot.hotspotLog(TAG, "triggerEnableWifi");
    	
        if (HotspotService.getInstance().blackHoleAvoidanceActive()
                && triggerType != TRIGGER_BLACKHOLE_AVOIDANCE) {
        	Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Blackhole Avoidance is active, returning");
        	return false;
        }
        
        hotspotPolicy = hotspot.getHotspotPolicy();
        hotspotRadioControl = hotspot.getHotspotRadioControl();
        
        // Monitor mode, meaning passive mode on or auto-connect off, blocks enabling only when the
        // policy flag asks for it.
        if (hotspotPolicy.getValueBoolean("wifi-control-enable-monitor-mode")
                && isMonitorMode(context)) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: We are in monitor mode, returning");
            return false;
        }
         
        WiFiManager wM = selectWiFiManager(context);
        if (wM == null) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: selectWiFiManager failed, returning");
            return false;
        }
        
        // Repeats the back-off checks from the instance method, because this static method can
        // also be called directly.
        if (hotspotRadioControl.isWithinWifiDisabledTimeoutPeriod()) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: user disabled wifi, within back off period, returning");
            return false;
        }
        
        if (hotspotRadioControl.isWithinWifiAppDisabledTimeoutPeriod()) {
        	if (triggerType != TRIGGER_POWER && triggerType != TRIGGER_USER_ACTIVITY 
        	        && triggerType != TRIGGER_BLACKHOLE_AVOIDANCE) {
        		Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: app disabled wifi, within back off period, returning");
        		return false;
        	}
        	Hotspot.hotspotLog(TAG, String.format("X-Radio triggerEnableWifi: app disabled wifi, within back off period, but trigger was %s, proceeding", hotspotRadioControl.nameForTrigger(triggerType)));
        }
        
        Intent batteryState = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Here any nonzero plugged value counts as powered, which is wider than isPowerConnected.
        // For example, unplugged at level 30 out of 200 is 15 percent, and against a threshold of
        // 20 that returns false. Unknown battery extras skip the check.
        boolean power = batteryState.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        if (!power) {
        int level = batteryState.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        double scale = batteryState.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Guard against missing battery extras
        if ((level >= 0) && (scale > 0)) {
            double percentage = ((double) level / (double) scale) * 100;
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: battery level is "
                            + percentage);
            if (percentage < hotspot.getHotspotPolicy().getValueInteger(
                    "radio-control-battery-level-threshold")) {
            Hotspot
            .hotspotLog(TAG,
                    "X-Radio triggerEnableWifi: battery level below threshold, returning");
            return false;
            }
        }
        }
            
        if (wM.isWifiApEnabled()) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Access Point enabled, returning");
            return false;
        }

        if (isAirplaneMode(context)) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Airplane mode, returning");
            return false;
        }
        
        // POWER triggers need the USB-charger bit (16) in the policy bit mask.
        if (triggerType == TRIGGER_POWER 
				       && !hotspotRadioControl.isRadioControlUSBChargerEnabled()) {
                Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Trigger type is POWER but not in USB Charger mode, returning");
                return false;
        }
            
        boolean  didEnable = false;
        if (!wM.isWifiEnabled()) {
        	Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: enabling wifi");
            if (wM.setWifiEnabled(true)) {
                // For normal triggers this starts the connection window, marks wifi as app-enabled
                // and sends "wifi on". A blackhole enable instead clears the window and the flag,
                // so triggerExternalEnableWifi later treats that wifi as turned on by the user.
                if (triggerType != TRIGGER_BLACKHOLE_AVOIDANCE) {
                    hotspotRadioControl.setWifiEnableConnectionPeriod();
                    Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: wifi attempt connection period set until: " + new Date(hotspotRadioControl.getWifiEnableConnectionPeriod()));
                    setWifiAppEnabled(context, true);
                    HotspotUtil.selectHotspotAnalytics(context).sendEvent("wifi on");
                }
                else {
                    hotspotRadioControl.clearWifiEnableConnectionPeriod();
            		setWifiAppEnabled(context, false);
                }
                didEnable = true;
            } else {
            	Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: enabling wifi failed");
            }
        } else {
        	// Wifi already on returns false and leaves all flags and the window unchanged.
        	Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Wifi already enabled, returning");
        	didEnable = false;
        }
        return didEnable;
    } // END triggerEnableWifi()

    // Enables wifi for an external trigger and starts a scan and the external trigger timer
    public static boolean triggerExternalEnableWifi(int triggerType, Context context,
            Hotspot hotspot) {
        // No blackhole or back-off checks are made here, because the instance caller has done
        // them. Wifi that is already on is accepted when the app turned it on. After enabling,
        // both response flags are set, a scan is requested and the external-trigger timer service
        // is started.
        HotspotPolicy hotspotPolicy;
        HotspotRadioControl hotspotRadioControl;
    	Hotspot.hotspotLog(TAG, "triggerExternalEnableWifi");
        hotspotPolicy = hotspot.getHotspotPolicy();
        hotspotRadioControl = hotspot.getHotspotRadioControl();
        // Monitor mode check- don't touch the wifi state
        if (hotspotPolicy.getValueBoolean("wifi-control-enable-monitor-mode")
                && isMonitorMode(context)) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: We are in monitor mode");
            return false;
        }
         
        WiFiManager wM = selectWiFiManager(context);
        if (wM == null) return false;
        
        Intent batteryState = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Same battery rule as triggerEnableWifi: any nonzero plugged value skips it, and unknown
        // extras let the enable go ahead.
        boolean power = batteryState.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        if (!power) {
        int level = batteryState.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        double scale = batteryState.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Guard against missing battery extras
        if ((level >= 0) && (scale > 0)) {
            double percentage = ((double) level / (double) scale) * 100;
            Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: battery level is "
                            + percentage);
            if (percentage < hotspotPolicy.getValueInteger(
                    "radio-control-battery-level-threshold")) {
            Hotspot.hotspotLog(TAG,
                    "X-Radio triggerExternalEnableWifi: battery level below threshold");
            return false;
            }
        }
        }
        
        // Airplane mode and AP mode checks - can't turn on wifi
        if (wM.isWifiApEnabled()) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: Access Point enabled");
            return false;
        }

        if (isAirplaneMode(context)) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: Airplane mode");
            return false; 
        }
         
        // Check if wifi is already enabled by the user
        if (wM.isWifiEnabled() && !isWifiAppEnabled(context)) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: wifi already enabled by user");
            return false;
        }

        if (triggerType == TRIGGER_POWER 
			       && !hotspotRadioControl.isRadioControlUSBChargerEnabled()) {
               Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: Trigger type is POWER but not in USB Charger mode, returning");
               return false;
        }
 
        // Enable wifi
        Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: proceeding");
        
        boolean didEnable = false;
        // setWifiEnabled(true) is called even when wifi is already on under app ownership. Its
        // result decides success.
        if (wM.setWifiEnabled(true)) {
            if (triggerType != TRIGGER_BLACKHOLE_AVOIDANCE) {
                  hotspotRadioControl.setWifiEnableConnectionPeriod();
            	  setWifiAppEnabled(context, true);
            }
            else {
                hotspotRadioControl.clearWifiEnableConnectionPeriod();
        		setWifiAppEnabled(context, false);
        	}
            didEnable = true;
        } else {
        	Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: enabling wifi failed");
            return false;
        }
        
        // The flags are set before the scan is requested and the timer service is started. Nothing
        // in this class clears them again.
        setExternalTriggerNeedsConnectingResponse(true);
        setExternalTriggerNeedsScanningResponse(true);
        wM.startScan();
        Intent i = new Intent("com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer");
        i.setPackage(context.getPackageName());
        context.startService(i);

        return didEnable;
    } // END triggerExternalEnableWifi()

    public static boolean triggerDisableWifi(Context context, Hotspot hotspot) {
        // Returns true once it has asked wifi to turn off, whatever setWifiEnabled returns. It
        // returns false when wifi was already off, in monitor mode, or when no wrapper exists.
        Hotspot.hotspotLog(TAG, "triggerDisableWifi");
        HotspotPolicy hotspotPolicy = hotspot.getHotspotPolicy();

        if (hotspotPolicy.getValueBoolean("wifi-control-enable-monitor-mode")
                && isMonitorMode(context)) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerDisableWifi: We are in monitor mode, returning");
            return false;
        }
 
        WiFiManager wM = selectWiFiManager(context);
        if (wM == null) return false;
        
        if (wM.isWifiEnabled()) {
        	Hotspot.hotspotLog(TAG, "X-Radio triggerDisableWifi: disabling wifi");
            // The app-disabled flag is set only when policy asks for manual-disable filtering or
            // battery-low disabling, or when the user-disabling bit is on. Otherwise the disable
            // is not marked as the app's.
            if (hotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all")
                    || hotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low")
                    || hotspot.getHotspotRadioControl().isRadioControlUserDisablingEnabled()) {
                setWifiAppDisabled(context, true);
            }
        HotspotUtil.selectHotspotAnalytics(context).sendEvent("wifi off");
            wM.setWifiEnabled(false);
            return true;
        }
        
        return false;
    } // END triggerDisableWifi()
    
    public static boolean isMonitorMode(Context context) {
        // Preference defaults come from resources. For example, passive false with auto-connect
        // true is not monitor mode, and auto-connect false is monitor mode whatever passive is.
        SharedPreferences sp = context.getSharedPreferences("hotspotservice", 0);
        boolean as = sp.getBoolean("passive", 
                context.getResources().getBoolean(R.bool.passive_mode_default));
        boolean ac = sp.getBoolean("auto-connect", 
                context.getResources().getBoolean(R.bool.auto_connect_default));
        return (as || !ac);
    } 

    public static boolean isWifiAppEnabled(Context c) {
        // The app-enabled flag is set by the enable paths for normal triggers and cleared for
        // blackhole avoidance. triggerExternalEnableWifi uses it to tell app-owned wifi from
        // user-owned wifi.
        SharedPreferences prefs = c.getSharedPreferences("hotspotservice", 0);
        return prefs.getBoolean(HotspotRadioControl.SETTINGS_WIFI_APPLICATION_ENABLED, false);
    }
    public static void setWifiAppEnabled(Context c, boolean set) {
        SharedPreferences prefs = c.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putBoolean(HotspotRadioControl.SETTINGS_WIFI_APPLICATION_ENABLED, set);
        prefedit.commit();
    }
    public static boolean isWifiAppDisabled(Context c) {
        // The app-disabled flag is set only by triggerDisableWifi when its policy conditions hold.
        SharedPreferences prefs = c.getSharedPreferences("hotspotservice", 0);
        return prefs.getBoolean(HotspotRadioControl.SETTINGS_WIFI_APPLICATION_DISABLED, false);
    }
    public static void setWifiAppDisabled(Context c, boolean set) {
        SharedPreferences prefs = c.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putBoolean(HotspotRadioControl.SETTINGS_WIFI_APPLICATION_DISABLED, set);
        prefedit.commit();
    }
    public static boolean isWifiUserDisabled(Context c) {
        // The user-disabled flag is written and read only through these two accessors.
        SharedPreferences prefs = c.getSharedPreferences("hotspotservice", 0);
        return prefs.getBoolean(HotspotRadioControl.SETTINGS_WIFI_USER_DISABLED, false);
    }
    public static void setWifiUserDisabled(Context c, boolean set) {
        SharedPreferences prefs = c.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putBoolean(HotspotRadioControl.SETTINGS_WIFI_USER_DISABLED, set);
        prefedit.commit();
    }
    
    // User is viewing wifi settings if the top running task is either 
    // "com.android.settings.wifi.WifiSettings" or
    // "com.android.settings.SubSettings"
    public static boolean isForegroundActivityWifiSettings(Context context) {
        // Checks only the top activity of the first running task, and get(0) assumes at least one
        // task is returned. Any other settings screen, or a subclass name, does not match.
        boolean matchingActivity = false;
        
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName componentInfo =
                activityManager.getRunningTasks(1).get(0).topActivity;
        String activityClassName = componentInfo.getClassName();
        if (activityClassName.equals(WIFI_SETTINGS_ACTIVITY_CLASS_2X)
                || activityClassName.equals(WIFI_SETTINGS_ACTIVITY_CLASS_4X))
            matchingActivity = true;
        return matchingActivity;
    }

    public static boolean isWifiOnlyMode(Context ctx) {
        // Wifi-only when the first condition holds, in order: no mobile network info or mobile
        // neither available nor connecting, airplane mode, mobile_data not 1 (default 1), GSM with
        // no SIM, or roaming with data_roaming 0. A null context gives false.
        boolean ret = false;
        ConnectivityManager cm;
        NetworkInfo inf;

        if (ctx == null)
            return ret;
        cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        inf = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (inf == null || (!inf.isAvailable() && !inf.isConnectedOrConnecting())) {
            ret = true;
        } else if (isAirplaneMode(ctx)) {
            ret = true;
        } else if (Settings.Secure.getInt(ctx.getContentResolver(),
                "mobile_data", 1) != 1) {
            ret = true;
        } else {
            try {
                // Exceptions from the wrapper leave the result false, so unknown SIM, phone-type
                // or roaming state does not count as wifi-only.
                TelephonyManager tm = new TelephonyManager(ctx);
                if (tm.isPhoneTypeGSM() && tm.isSimAbsent()) {
                    ret = true;
                } else {
                    if (tm.isNetworkRoaming() && Settings.System.getInt(ctx.getContentResolver(), "data_roaming", 0) == 0) {
                        ret = true;
                    }
                }
            } catch (ClassNotFoundException cfne) {
            } catch (TelephonyManager.SimStateUnknownException sue) {
            } catch (TelephonyManager.PhoneTypeUnknownException ptue) {
            } catch (TelephonyManager.RoamingStateUnknownException rsue) {
            }
        }
        return ret;
    } // END isWifiOnlyMode()

    /**
     * Registered by isCellService. It unregisters itself on its first service-state callback, so
     * each registration produces at most one reaction. Out of service or power off arms the
     * no-coverage alarm unless one is pending. Emergency-only and in-service are only logged.
     */
    private final PhoneStateListener mPhoneStateListenerCheck = 
        new PhoneStateListener() {
        public void onCellLocationChanged(CellLocation loc) {
        }
        public void onCallForwardingIndicatorChanged(boolean cfi) {
        }
        public void onCallStateChanged(int state, String incomingNumber) {
        }
        public void onDataActivity(int direction) {
        }
        public void onDataConnectionStateChanged(int state) {
        }
        public void onMessageWaitingIndicatorChanged(boolean mwi) {
        }
        public void onSignalStrengthChanged(int asu) {
        }

        // Only the service-state callback has a body. Every other callback is overridden as a
        // no-op.
        public void onServiceStateChanged(ServiceState serviceState) {
            Context context = mHotspotService.getContext();
            HotspotPolicy policy 
                = mHotspotService.getHotspotPolicy();
            android.telephony.TelephonyManager tm 
                = (android.telephony.TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Unregisters before looking at the state, so even a null or ignored state ends
                // the one-shot listener.
                tm.listen(this, PhoneStateListener.LISTEN_NONE);
            } else {
                Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE : Null Telephony Manager");
            }

            if (serviceState == null) {
                return;
            }
            switch (serviceState.getState()) {
            case ServiceState.STATE_EMERGENCY_ONLY:
                Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE went STATE_EMERGENCY_ONLY");
                return;
                
            case ServiceState.STATE_IN_SERVICE:
                Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE went STATE_IN_SERVICE");
                return;
                
            case ServiceState.STATE_OUT_OF_SERVICE:
            case ServiceState.STATE_POWER_OFF:
                Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE went STATE_OUT_OF_SERVICE");
                if (isSignalPoorAlarmSet()) {
                    // Already set, do nothing
                    return;
                } else {
                    // Set the alarm to turn on wifi
                    setSignalPoorAlarm(true);
                    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    Intent doAlarm = new Intent("com.ixvirio.hotspot.RADIO_CONTROL_POOR_SIGNAL_ALARM");
                    doAlarm.putExtra("type", HotspotRadioControl.TRIGGER_NO_COVERAGE);
                    doAlarm.setPackage(context.getPackageName());
                    PendingIntent pi = PendingIntent.getBroadcast(context, 0, doAlarm, 0);
                    long waitTime = policy
                            .getValueInteger("radio-control-policy-wait-time");
                    Hotspot.hotspotLog(TAG, "X-Radio STATE_OUT_OF_SERVICE: setting alarm.  Alarm time is " + waitTime + " seconds ahead");
                    am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000 * waitTime, pi);
                }
            }
        }
    };
    
    /**
     * Registered by triggerWifiIfNoCellService, and also one-shot. Out of service or power off
     * calls the non-external triggerEnableWifi with NO_COVERAGE, and there is no alarm or wait.
     */
    private final PhoneStateListener mPhoneStateListenerTrigger = 
        new PhoneStateListener() {
        public void onCellLocationChanged(CellLocation loc) {
        }
        public void onCallForwardingIndicatorChanged(boolean cfi) {
        }
        public void onCallStateChanged(int state, String incomingNumber) {
        }
        public void onDataActivity(int direction) {
        }
        public void onDataConnectionStateChanged(int state) {
        }
        public void onMessageWaitingIndicatorChanged(boolean mwi) {
        }
        public void onSignalStrengthChanged(int asu) {
        }

        // onServiceStateChanged will attempt enablewifi trigger when the state
        // goes out of service or POWER_OFF.
        public void onServiceStateChanged(ServiceState serviceState) {
            // Unregisters first, for the same one-shot reason as the check listener.
            Context context = mHotspotService.getContext();
            android.telephony.TelephonyManager tm 
                = (android.telephony.TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                tm.listen(this, PhoneStateListener.LISTEN_NONE);
            } else {
                Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE : Null Telephony Manager");
            }

            if (serviceState == null) {
                return;
            }
            switch (serviceState.getState()) {
            case ServiceState.STATE_EMERGENCY_ONLY:
            case ServiceState.STATE_IN_SERVICE:
                return;
            case ServiceState.STATE_OUT_OF_SERVICE:
            case ServiceState.STATE_POWER_OFF:
                {
                // The scan budget starts only when wifi was actually enabled and the
                // out-of-service or signal bit is set.
                if (triggerEnableWifi(TRIGGER_NO_COVERAGE, false)) {
                    // Wifi was enabled; reset the scan budget for finding a network.
                if (isRadioControlStateOutServiceEnabled()
                		|| isRadioControlSignalStrengthEnabled()) {
                		initializeRadioControlScans();
                	}
                }
                }
                return;
            }
        }
    };
    
    /**
     * Only registers the trigger listener. The decision happens in its callback, and any exception
     * here is logged.
     */
    public void triggerWifiIfNoCellService(Context context) {
        try {
            android.telephony.TelephonyManager tm 
                = (android.telephony.TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                tm.listen(mPhoneStateListenerTrigger, PhoneStateListener.LISTEN_SERVICE_STATE);
            } else {
                Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE : Null Telephony Manager");
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
    }
    
    public boolean isCellService(Context context, HotspotPolicy policy) {

        // The sticky signal broadcast is read before the network type is known. The LTE and GSM
        // checks below use extras from it.
        Intent signalState = context.registerReceiver(null, new IntentFilter(
                "android.intent.action.SIG_STR"));
        TelephonyManager tm = null;
        int signalMesurementItem;
        boolean isLTE = false;
        boolean isGSM = false;

        // A missing wrapper, or an unknown network type with an unknown phone type, gives false,
        // which callers treat as no service.
        try {
            tm = new TelephonyManager(context);
            // First check what kind of the network we are using
            isLTE = tm.isNetworkTypeLTE();
            isGSM = tm.isNetworkTypeGSM();
        } catch (ClassNotFoundException cnf) {
            return false;
        } catch (TelephonyManager.NetworkTypeUnknownException ntue) {
            try {
                isGSM = tm.isPhoneTypeGSM();
            } catch (TelephonyManager.PhoneTypeUnknownException ptue) {
                return false;
            }
        }

        // LTE RSRP equal to Integer.MAX_VALUE means no service. Without GSM, -120 does too.
        if (isLTE) {
            signalMesurementItem = signalState.getIntExtra("LteRsrp", -1);
            Hotspot.hotspotLog(TAG,
                    "X-Radio checkTelephonySignal, LteRsrp is "
                            + signalMesurementItem);
            if (isGSM) {
                if (signalMesurementItem == Integer.MAX_VALUE) {
                    return false;
                }
            } else if (signalMesurementItem == Integer.MAX_VALUE
                    || signalMesurementItem == -120) {
                return false;

            }
        }
        // A GSM strength of -99 means no service. Any other value, including a missing extra (-1),
        // passes.
        if (isGSM) {
            signalMesurementItem = signalState
                    .getIntExtra("GsmSignalStrength", -1);
            Hotspot.hotspotLog(TAG,
                    "X-Radio checkTelephonySignal, GsmSignalStrength is "
                            + signalMesurementItem);
            if (signalMesurementItem == -99) {
                return false;
            }

        }
        // Returning true also registers the one-shot check listener, so the next service-state
        // callback can still arm the no-coverage alarm.
        try {
            android.telephony.TelephonyManager atm = (android.telephony.TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (atm != null) {
                atm.listen(mPhoneStateListenerCheck, PhoneStateListener.LISTEN_SERVICE_STATE);
            } else {
                Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE : Null Telephony Manager");
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }

        return true;
    }
    
    /**
     * Credits the pending trigger's connect counter once, then removes the type. A second
     * connection without a new trigger is not counted. Types without a case (REBOOT,
     * BLACKHOLE_AVOIDANCE) only have the type removed.
     */
    public static void wifiConnected(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_BUNDLE, 0);
        int triggerType = prefs.getInt(SETTINGS_TRIGGER_TYPE, -1);
        if (triggerType == -1) return;  // no trigger pending
        SharedPreferences.Editor prefedit = prefs.edit();
        switch (triggerType) {
        case TRIGGER_USER_ACTIVITY:
            prefedit.putInt(SETTINGS_USER_ACTIVITY_CONNECT_COUNT,
                    prefs.getInt(SETTINGS_USER_ACTIVITY_CONNECT_COUNT, 0) + 1);
            break;
        case TRIGGER_POWER:
            prefedit.putInt(SETTINGS_POWER_CONNECT_COUNT,
                    prefs.getInt(SETTINGS_POWER_CONNECT_COUNT, 0) + 1);
            break;
        case TRIGGER_NO_COVERAGE:
            prefedit.putInt(SETTINGS_NO_COVERAGE_CONNECT_COUNT,
                    prefs.getInt(SETTINGS_NO_COVERAGE_CONNECT_COUNT, 0) + 1);
            break;
        case TRIGGER_LOW_SIGNAL:
            prefedit.putInt(SETTINGS_LOW_SIGNAL_CONNECT_COUNT,
                    prefs.getInt(SETTINGS_LOW_SIGNAL_CONNECT_COUNT, 0) + 1);
            break;
        case TRIGGER_ROAMING:
            prefedit.putInt(SETTINGS_ROAMING_CONNECT_COUNT,
                    prefs.getInt(SETTINGS_ROAMING_CONNECT_COUNT, 0) + 1);
            break;
        case TRIGGER_LOCATION:
            prefedit.putInt(SETTINGS_LOCATION_CONNECT_COUNT,
                    prefs.getInt(SETTINGS_LOCATION_CONNECT_COUNT, 0) + 1);
            break;
        }
        prefedit.remove(SETTINGS_TRIGGER_TYPE);
        prefedit.commit();
    }
    
    /**
     * Only bumps the persisted counter. Back-off and ownership flags are set elsewhere.
     */
    public void userDisabledWifi(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_BUNDLE, 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putInt(SETTINGS_USER_DISABLE_WIFI_COUNT,
                prefs.getInt(SETTINGS_USER_DISABLE_WIFI_COUNT, 0) + 1);
        prefedit.commit();
    }
    
    /**
     * Clears every persisted counter and the pending type, all in one commit. The in-memory tables
     * and counts need resetStatistics.
     */
    public static void clearRadioControlCounters(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_BUNDLE, 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.remove(SETTINGS_TRIGGER_TYPE);
        prefedit.remove(SETTINGS_USER_ACTIVITY_TRIGGER_COUNT);
        prefedit.remove(SETTINGS_POWER_TRIGGER_COUNT);
        prefedit.remove(SETTINGS_NO_COVERAGE_TRIGGER_COUNT);
        prefedit.remove(SETTINGS_LOW_SIGNAL_TRIGGER_COUNT);
        prefedit.remove(SETTINGS_ROAMING_TRIGGER_COUNT);
        prefedit.remove(SETTINGS_LOCATION_TRIGGER_COUNT);
        prefedit.remove(SETTINGS_USER_ACTIVITY_CONNECT_COUNT);
        prefedit.remove(SETTINGS_POWER_CONNECT_COUNT);
        prefedit.remove(SETTINGS_NO_COVERAGE_CONNECT_COUNT);
        prefedit.remove(SETTINGS_LOW_SIGNAL_CONNECT_COUNT);
        prefedit.remove(SETTINGS_ROAMING_CONNECT_COUNT);
        prefedit.remove(SETTINGS_LOCATION_CONNECT_COUNT);
        prefedit.remove(SETTINGS_USER_DISABLE_WIFI_COUNT);
        prefedit.commit();
    }
    
    /**
     * Builds 13 comma-separated values: a trigger and connect pair for each of the six types in
     * declaration order, then the user-disable count. With nothing stored it is
     * "0,0,0,0,0,0,0,0,0,0,0,0,0".
     */
    public static String getWrcHeader(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_BUNDLE, 0);
        String hdr = "";
        hdr += prefs.getInt(SETTINGS_USER_ACTIVITY_TRIGGER_COUNT, 0) + ",";
        hdr += prefs.getInt(SETTINGS_USER_ACTIVITY_CONNECT_COUNT, 0) + ",";
        hdr += prefs.getInt(SETTINGS_POWER_TRIGGER_COUNT, 0) + ",";
        hdr += prefs.getInt(SETTINGS_POWER_CONNECT_COUNT, 0) + ",";
        hdr += prefs.getInt(SETTINGS_NO_COVERAGE_TRIGGER_COUNT, 0) + ",";
        hdr += prefs.getInt(SETTINGS_NO_COVERAGE_CONNECT_COUNT, 0) + ",";
        hdr += prefs.getInt(SETTINGS_LOW_SIGNAL_TRIGGER_COUNT, 0) + ",";
        hdr += prefs.getInt(SETTINGS_LOW_SIGNAL_CONNECT_COUNT, 0) + ",";
        hdr += prefs.getInt(SETTINGS_ROAMING_TRIGGER_COUNT, 0) + ",";
        hdr += prefs.getInt(SETTINGS_ROAMING_CONNECT_COUNT, 0) + ",";
        hdr += prefs.getInt(SETTINGS_LOCATION_TRIGGER_COUNT, 0) + ",";
        hdr += prefs.getInt(SETTINGS_LOCATION_CONNECT_COUNT, 0) + ",";
        hdr += prefs.getInt(SETTINGS_USER_DISABLE_WIFI_COUNT, 0);
        return hdr;
    }

    /**
     * Resets only in-memory statistics. Persisted counters survive until
     * clearRadioControlCounters.
     */
    public void resetStatistics() {
        mTriggerCounts.clear();
        mConnectionCounts.clear();
        mLastTriggerType = 0;
        mLastConnectionType = 0;
        mWifiDisabledByAppCount = 0;
        mWifiDisabledByUserCount = 0;
        mWifiEnabledByAppCount = 0;
        mWifiEnabledByUserCount = 0;
    }
    /**
     * Returns the live tables themselves, so a caller that changes them changes this object's
     * statistics.
     */
    public Hashtable<Integer, Integer> getTriggerCounts() {
        return mTriggerCounts;
    }
    public Hashtable<Integer, Integer> getConnectionCounts() {
        return mConnectionCounts;
    }
    public int getLastTriggerType() {
        return mLastTriggerType; 
    }
    public void setLastTriggerType(int t) {
        mLastTriggerType=t; 
    }
    public int getLastConnectionType() {
        return mLastConnectionType; 
    }
    public void setLastConnectionType(int t) {
        mLastConnectionType=t; 
    }
    /**
     * These getters and setters have no side effects and do not persist anything.
     */
    public int getWifiDisabledByAppCount() {
        return mWifiDisabledByAppCount; 
    }
    public void setWifiDisabledByAppCount(int c) {
        mWifiDisabledByAppCount=c; 
    }
    public int getWifiDisabledByUserCount() {
        return mWifiDisabledByUserCount; 
    }
    public void setWifiDisabledByUserCount(int c) {
        mWifiDisabledByUserCount=c; 
    }
    public int getWifiEnabledByAppCount() {
        return mWifiEnabledByAppCount; 
    }
    public void setWifiEnabledByAppCount(int c) {
        mWifiEnabledByAppCount=c; 
    }
    public int getWifiEnabledByUserCount() {
        return mWifiEnabledByUserCount; 
    }
    public void setWifiEnabledByUserCount(int c) {
        mWifiEnabledByUserCount=c; 
    }
}
