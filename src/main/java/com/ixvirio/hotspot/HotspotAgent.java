/*
 * Receives system broadcasts and the app's own alarm and notification actions, and turns each one
 * into an explicit service intent with a HotspotService action name, started inside this package.
 * Before any of that, it stops early when a peer app is installed, and on a disallowed carrier it
 * clears three service notifications. A "boot-processed" flag in the "hotspotservice" preferences
 * links the boot paths: it is set by BOOT_COMPLETED or by a boot intent sent for two device
 * models, and while it stays true that model-specific boot is not sent again. Some actions start
 * an activity or do their work directly and return without starting the service.
 */
package com.ixvirio.hotspot;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

public class HotspotAgent extends BroadcastReceiver {

    /**
     * Tag passed to every Hotspot.hotspotLog call in this receiver.
     */
    private static final String TAG = "HotspotAgent";

    /**
     * The peer-app and carrier checks come first, so a blocked broadcast neither sets the log file
     * name nor starts anything. The final block starts at most one routed service intent per
     * broadcast; the model-specific boot intent is started in addition to it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Relax StrictMode where the platform supports it
        try {
            // A ClassNotFoundException is swallowed, so the receiver carries on where that class
            // cannot be loaded.
            new StrictMode().permitAll();
        } catch (ClassNotFoundException e) {
        }

        // If peer app present then skip the processing in
        // HotspotAgent and HotspotService
        if (HotspotUtil.isPeerAppInstalled(context)) {
            return;
        }

        // Clearing these three notification IDs keeps earlier notices from staying on screen while
        // all processing is skipped for this carrier.
        if (!HotspotUtil.isCarrierAllowed(context)) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(HotspotService.NOTIFICATION_ID);
            notificationManager.cancel(HotspotService.POST_LOGIN_NOTIFICATION_ID);
            notificationManager.cancel(HotspotService.TC_NOTIFICATION_ID);
            return;
        }

        // The app name is lower-cased and its spaces become underscores; for example "My Hotspot"
        // gives "my_hotspot".
        String log_filename = context.getString(R.string.app_name).toLowerCase().replace(" ", "_");
        Hotspot.nativeHotspotSetLogFileName(log_filename);

        Intent serviceIntent = null;

        // This fires only while boot is not yet recorded and elapsedRealtime, in milliseconds
        // since boot, is under 200000, which is the first 200 seconds. Whatever broadcast arrives
        // first in that window sends BootCompleted, and the flag is then set so it is not sent
        // again.
        if ((android.os.Build.MODEL.equals("USCCADR3305") ||
                android.os.Build.MODEL.equals("ADR6325")) &&
                !isBootProcessed(context) &&
                SystemClock.elapsedRealtime() < 200000) {

            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.BootCompleted");

            Hotspot.hotspotLog(TAG, "Sending action: " +
                serviceIntent.getAction());

            serviceIntent.setPackage(context.getPackageName());
            context.startService(serviceIntent);

            // Resetting to null is needed because the routing below relies on null meaning
            // "nothing to send"; otherwise an unmatched action would start the boot intent a
            // second time.
            serviceIntent = null;
            setBootProcessed(context, true);
        }

        // Every broadcast handled here must carry an action, because equals is called on it
        // directly.
        String action = intent.getAction();
        // The periodic stats poll is the one action kept out of the "Received" log.
        if (!action.equals("com.ixvirio.hotspot.DO_PERIODIC_MOBILE_STATS_POLL")) {
            Hotspot.hotspotLog(TAG, "Received: " + action);
        }

        if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.WiFiState");

            // Falls back to WIFI_STATE_UNKNOWN when the broadcast has no state extra.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN);
            serviceIntent.putExtra(WifiManager.EXTRA_WIFI_STATE, wifiState);
        } else if (action.equals("android.net.wifi.SCAN_RESULTS")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.ScanResultsAvail");
        } else if (action.equals("com.ixvirio.hotspot.DO_LOGIN")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.Login");
            // The manual_login extra tells this Login apart from the one sent after a package
            // replacement, which carries no extra.
            serviceIntent.putExtra("manual_login", true);
        } else if (action.equals("com.ixvirio.hotspot.DO_LOGOUT")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.Logout");
        } else if (action.equals("android.intent.action.USER_PRESENT")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.UserActivity");
        } else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.BootCompleted");
            // Recording boot here means the model-specific boot intent above will not fire later.
            setBootProcessed(context, true);
        } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.Login");
            // After the package is replaced, the periodic traffic check is restarted and a Login
            // is sent.
            TrafficStats.startPeriodicCheck(context);
        } else if (action.equals("com.ixvirio.hotspot.DO_DISPLAY_TC")) {
            Intent i2 = new Intent();
            i2.setClassName(context.getPackageName(), "com.ixvirio.hotspot.HotspotDisplayTCActivity");
            i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // All extras of the broadcast go to the activity; FLAG_ACTIVITY_NEW_TASK is needed
            // because the activity is started from a receiver context rather than an activity.
            i2.putExtras(intent);
            Hotspot.hotspotLog(TAG, "Starting activity: "
                    + i2.getAction());
            context.startActivity(i2);
            return;
        } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            Hotspot.hotspotLog(TAG, "Connectivity action content: "
                + intent.getParcelableExtra("networkInfo"));
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.NetworkState");
            // The whole extras bundle, including the network info that was logged, goes to the
            // service.
            serviceIntent.putExtras(intent);
        } else if (action.equals("com.ixvirio.hotspot.DO_UPDATE")) {
            // The URL is trimmed before parsing. When there is no URL the receiver only logs and
            // returns, so the update notification stays in place.
            String urlUpdate = intent.getStringExtra("url");
            if (urlUpdate != null) {
                Intent intentUpdate = new Intent(Intent.ACTION_VIEW, Uri.parse(urlUpdate.trim()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentUpdate);
                NotificationManager nm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(HotspotService.UPDATE_NOTIFICATION_ID);
                return;
            } else {
                Hotspot.hotspotLog(TAG, "No update URL found");
                return;
            }
        } else if (action.equals("com.ixvirio.hotspot.DO_REPORT_ALARM")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.ReportAlarmFired");
        } else if (action.equals("com.ixvirio.hotspot.DO_PERIODIC_ALIVE_CHECK")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.AliveCheckAlarmFired");
        } else if (action.equals("com.ixvirio.hotspot.DO_PERIODIC_MOBILE_STATS_POLL")) {
            // The poll runs here in the receiver; serviceIntent stays null, so no service is
            // started.
            TrafficStats.doPeriodicPoll(context);
        } else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
            // The AP state is read from the selected manager, not from the broadcast; with no
            // manager available, nothing is sent.
            WiFiManager wmgr = HotspotUtil.selectWiFiManager(context);
            if (wmgr != null) {
                serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.APState");
                serviceIntent.putExtra("enabled", wmgr.isWifiApEnabled());
            }
        } else if (action.equals("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow");
            serviceIntent.putExtras(intent);
        } else if (action.equals("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared");
        } else if (action.equals("android.intent.action.ACTION_SHUTDOWN")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.SystemShutdown");
        } else if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.PowerConnected");
        } else if (action.equals("com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.EULANoticeCleared");
        } else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.PowerDisconnected");
        } else if (action.equals("android.intent.action.SERVICE_STATE")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.CellServiceState");
            serviceIntent.putExtras(intent);
        } else if (action.equals("android.intent.action.SIG_STR")
                && ClientConfigurationManager.getInstance(context).getConfiguredBooleanParameter("wifi_control_trigger_low_signal")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.SignalStrength");
            serviceIntent.putExtras(intent);
        } else if (action.equals("com.ixvirio.hotspot.SIGNAL_BELOW_THRESHOLD_ALARM")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.TriggerEnableWifi");
            // Both signal alarms lead to the same TriggerEnableWifi action, and each first passes
            // false to its own alarm setter.
            HotspotService.setSignalLowAlarm(context, false);
        } else if (action.equals("com.ixvirio.hotspot.SIGNAL_OUT_OF_SERVICE_ALARM")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.TriggerEnableWifi");
            HotspotService.setSignalLostAlarm(context, false);
        } else if (action.equals("com.ixvirio.hotspot.DO_USER_WIFI_DISABLING_ALARM")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.UserWifiDisablingAlarm");
        } else if (action.equals("com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.EnableWifiConnectionAlarm");
        } else if (action.equals("com.ixvirio.hotspot.DO_MANUAL_LOGIN")) {
            // Opens the manual login URL from resources and cancels the main notification, without
            // involving the service.
            Intent i2 = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(context.getString(R.string.wifi_manual_login_url)))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i2);
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(HotspotService.NOTIFICATION_ID);
            return;
        } else if (action.equals("com.ixvirio.hotspot.DO_PERIODIC_ROAMING_CHECK")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.RoamingCheckAlarmFired");
        } else if (action.equals("com.ixvirio.hotspot.DO_PERIODIC_RADIO_CONTROL_CHECK")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.RadioControlCheckAlarmFired");
        } else if (action.equals("com.ixvirio.hotspot.RADIO_CONTROL_POOR_SIGNAL_ALARM")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.RadioControlPoorSignalAlarmFired");
        } else if (action.equals("com.ixvirio.hotspot.qa.TRIGGER_DISABLE_WIFI")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.TriggerDisableWifi");
        } else if (action.equals("com.ixvirio.hotspot.DO_PERIODIC_QOS_TEST")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.QosTestAlarmFired");
        } else if (action.equals("com.ixvirio.hotspot.DO_SCAN")) {
            // Starts the scan directly and returns; with no manager it falls through with
            // serviceIntent still null, so nothing is sent in either case.
            WiFiManager wm = HotspotUtil.selectWiFiManager(context);
            if (wm != null) {
                wm.startScan();
                return;
            }
        } else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.AirplaneModeChange");
            serviceIntent.putExtras(intent);
        }

        // This is the only place a routed intent is sent; setPackage limits delivery to this app's
        // own service.
        if (serviceIntent != null) {
            Hotspot.hotspotLog(TAG, "Sending action: " +
                    serviceIntent.getAction());
            serviceIntent.setPackage(context.getPackageName());
            context.startService(serviceIntent);
        }
    }

    /**
     * Defaults to false when the flag was never written, so the first boot window after install
     * can send the model-specific boot intent.
     */
    private static boolean isBootProcessed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return prefs.getBoolean("boot-processed", false);
    }

    private static void setBootProcessed(Context context, boolean processed) {
        SharedPreferences sp = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = sp.edit();
        prefedit.putBoolean("boot-processed", processed);
        // commit writes the flag synchronously, so it is stored before the receiver returns and
        // the next broadcast reads the updated value.
        prefedit.commit();
    }

}
