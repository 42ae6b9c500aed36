package com.ixvirio.databooster.controller.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.ixvirio.databooster.controller.DBLogger;
import com.ixvirio.databooster.controller.NetworkUtil;
import com.ixvirio.databooster.controller.models.RemoteSettingsHelper;
import com.ixvirio.databooster.controller.services.SpeedTestService;
import com.ixvirio.hotspot.HotspotService;

/**
 * Handles boost status, hotspot status and connectivity broadcasts.
 * <p/>
 * The remote setting <code>useHotspotBroadcasts</code> decides whether
 * hotspot status broadcasts are processed.
 *
 */
public abstract class HotspotStatusReceiver extends BroadcastReceiver {
    private static final DBLogger logger = DBLogger.getLogger(HotspotStatusReceiver.class.getSimpleName());
    public static final String KEY_BOOST_ENABLED = "boostEnabled";
    public static final String BOOST_STATUS = "com.ixvirio.databooster.BOOST_STATUS";
    private static final String PREF_KEY_USE_HOTSPOT_BROADCASTS = "useHotspotBroadcasts";
    private static final String PREF_KEY_LATEST_HOTSPOT_STATUS = "latestHotspotStatus";

    /**
     * Called when a boost status broadcast reports boost as disabled.
     */
    public abstract void onBoostDisabled();

    /**
     * Called when boost is ready but not in progress.
     */
    public abstract void onBoostReady();

    /**
     * Called when boost is in progress.
     *
     * @param fromConnectivityChange true when triggered by a connectivity change,
     *                false when triggered by a hotspot status.
     */
    public abstract void onBoostInProgress(boolean fromConnectivityChange);

    /**
     * Sends a sticky BOOST_STATUS broadcast.
     * If <code>checked</code> is null, receivers fall back to
     * the stored <code>auto-connect</code> preference.
     */
    public static void sendBoostStatusBroadcast(Context ctx, Boolean checked) {
        Intent boostStatusBroadcastIntent = new Intent(BOOST_STATUS);
        if (checked != null) {
            boostStatusBroadcastIntent.putExtra(KEY_BOOST_ENABLED, checked);
        }
        // The broadcast is sticky, so receivers registered later get the latest boost status
        // immediately.
        ctx.sendStickyBroadcast(boostStatusBroadcastIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the remote setting is absent, hotspot broadcasts are processed.
        boolean useHotspotBroadcasts =
                RemoteSettingsHelper.getRemoteSettings(context)
                        .getBoolean(PREF_KEY_USE_HOTSPOT_BROADCASTS, true);
        String action = intent.getAction();
        // With no extra present, the stored auto-connect preference (default true) decides.
        // sendBoostStatusBroadcast relies on this when passed null.
        boolean boostEnabled = intent.getBooleanExtra(KEY_BOOST_ENABLED,
                context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getBoolean("auto-connect", true));
        SharedPreferences statusPrefs = context.getSharedPreferences("status", Context.MODE_PRIVATE);

        if (BOOST_STATUS.equals(action)) {
            if (!boostEnabled) {
                onBoostDisabled();
            } else {
                // MIN_VALUE means no status has been stored yet. It cannot be -1, because -1 is a
                // real stored status.
                int latestStatus = statusPrefs.getInt(PREF_KEY_LATEST_HOTSPOT_STATUS, Integer.MIN_VALUE);
                if (latestStatus != Integer.MIN_VALUE) {
                    processHotspotStatusBroadcast(context, latestStatus);
                }
            }

        } else if (useHotspotBroadcasts && "com.ixvirio.hotspot.HOTSPOT_STATUS".equals(action)) {
            int status = intent.getIntExtra("status", -1);
            // The status is stored even while boost is disabled, so a later BOOST_STATUS enabling
            // boost can replay it.
            statusPrefs.edit().putInt(PREF_KEY_LATEST_HOTSPOT_STATUS, status).commit();
            if (boostEnabled) {
                processHotspotStatusBroadcast(context, status);
            }

        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

            // Started directly rather than through initiateSpeedTest, so a subclass override does
            // not stop this speed test.
            Intent serviceIntent = new Intent(context, SpeedTestService.class);
            context.startService(serviceIntent);

            // Without hotspot broadcasts, connectivity alone decides. Being off Wi-Fi counts as
            // ready.
            if ((!useHotspotBroadcasts) && (!NetworkUtil.isWifiConnected(context))) {
                onBoostReady();
            }

            if ((useHotspotBroadcasts) && (NetworkUtil.isWifiConnected(context)) && (boostEnabled)) {
                onBoostInProgress(true);
            }
        }
    }

    /**
     * Starts the speed test service.
     * <p/>
     * Subclasses may override it to not start a speed test.
     *
     * @param ctx context
     */
    protected void initiateSpeedTest(final Context ctx) {
        Intent serviceIntent = new Intent(ctx, SpeedTestService.class);
        ctx.startService(serviceIntent);
    }

    /**
     * Maps a hotspot status code to the boost callbacks.
     *
     * @param ctx
     * @param status
     */
    protected void processHotspotStatusBroadcast(Context ctx, int status) {
        logger.i("Received hotspot status: " + status);
        // Codes not listed here, such as 0 or 4, trigger no callback. -1 is what a HOTSPOT_STATUS
        // intent without a status extra yields.
        switch (status) {
            case HotspotService.HOTSPOT_STATUS_ERROR:
            case HotspotService.HOTSPOT_STATUS_NO_ACCOUNT:
            case HotspotService.HOTSPOT_STATUS_FAILED:
            case HotspotService.HOTSPOT_STATUS_LOGGED_OUT:
            case HotspotService.HOTSPOT_STATUS_NO_CONNECTIVITY:
            case HotspotService.HOTSPOT_STATUS_CELLULAR:
                onBoostReady();
                break;
            case HotspotService.HOTSPOT_STATUS_ONLINE:
                if (NetworkUtil.isWifiConnected(ctx)) {
                    initiateSpeedTest(ctx);
                    onBoostInProgress(false);
                } else {
                    onBoostReady();
                }
                break;
        }
    }
}
