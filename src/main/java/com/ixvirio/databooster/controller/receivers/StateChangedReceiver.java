/*
 * Reacts to connectivity changes and boot. On a connectivity change it broadcasts an
 * UPDATE_SPEED_TEST action. When the attached NetworkInfo reports DISCONNECTED, it also starts
 * this package's traffic-stats dump, tagged as Wi-Fi or mobile. On boot it starts a relative
 * traffic-stats dump and, if auto-connect is turned off, announces boost status through
 * HotspotStatusReceiver.
 */
package com.ixvirio.databooster.controller.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixvirio.databooster.controller.DBLogger;
import com.ixvirio.databooster.controller.models.TrafficStatsCollector;

public class StateChangedReceiver extends BroadcastReceiver {

    private static final DBLogger logger = DBLogger.getLogger(StateChangedReceiver.class
            .getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // A broadcast without an action is ignored.
        if (intentAction != null) {
            if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Intent speedTestIntent = new Intent(
                        "com.ixvirio.databooster.action.UPDATE_SPEED_TEST");
                context.sendBroadcast(speedTestIntent);

                logger.d("received" + ConnectivityManager.CONNECTIVITY_ACTION);
                NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // Without the network info extra no traffic stats are dumped, though the
                // speed-test broadcast has already gone out.
                if (ni != null) {
                    logger.d("network state = " + ni.getState().name());
                    if (ni.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                        Intent dumpTrafficStatsIntent = new Intent(
                                "com.ixvirio.databooster.action.DUMP_TRAFFIC_STATS");
                        // WiMAX counts as Wi-Fi here; every other network type is recorded as
                        // mobile.
                        dumpTrafficStatsIntent.putExtra(
                                "com.ixvirio.databooster.extra.networkType",
                                (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_WIMAX) ? TrafficStatsCollector.NetworkType.WIFI
                                        : TrafficStatsCollector.NetworkType.MOBILE);
                        // Restricting the action to this package makes the implicit service intent
                        // resolve only within this app.
                        dumpTrafficStatsIntent.setPackage(context.getPackageName());
                        context.startService(dumpTrafficStatsIntent);
                    }
                }
            } else if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
                // after boot, dump relative traffic stats and announce a disabled boost
                Intent dumpTrafficStatsIntent = new Intent(
                        "com.ixvirio.databooster.action.DUMP_RELATIVE_TRAFFIC_STATS");
                dumpTrafficStatsIntent.setPackage(context.getPackageName());
                context.startService(dumpTrafficStatsIntent);
                SharedPreferences hotspotPrefs = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
                // The default of true means a missing preference counts as enabled, so the
                // broadcast goes out only when auto-connect is stored as false.
                if (!hotspotPrefs.getBoolean("auto-connect", true)) {
                    // Passing null leaves out the enabled extra, so HotspotStatusReceiver falls
                    // back to the stored auto-connect value (false here) and calls
                    // onBoostDisabled.
                    HotspotStatusReceiver.sendBoostStatusBroadcast(context, null);
                }
            }

        }
    }

}
