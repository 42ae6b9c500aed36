/*
 * Shows the boost state in the action bar of the given activity. It uses a gray background with
 * the disabled subtitle, red for ready and blue for boosting, and each change also resets the
 * title and icon to the application's label and icon. The activity calls register to start
 * receiving BOOST_STATUS, hotspot status and connectivity broadcasts, and unregister to stop.
 * skipBroadcasts(true) silences every header change while the receiver stays registered.
 */
package com.ixvirio.databooster.controller.receivers;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixvirio.databooster.R;

public class PerformanceScreenTitleReceiver extends HotspotStatusReceiver {
    private SherlockFragmentActivity sherlockActivity;
    private IntentFilter filter;
    /**
     * While true, all three callbacks return without touching the action bar.
     */
    private boolean skipBroadcasts;

    public PerformanceScreenTitleReceiver(SherlockFragmentActivity sherlockActivity) {
        this.sherlockActivity = sherlockActivity;
    }

    @Override
    public void onBoostDisabled() {
        if (!skipBroadcasts) {
            setHeaderBoostDisabled();
        }
    }

    @Override
    public void onBoostReady() {
        if (!skipBroadcasts) {
            setHeaderBoostReady();
        }
    }

    @Override
    public void onBoostInProgress(boolean fromConnectivityChange) {
        // In-progress reported from a connectivity change (fromConnectivityChange true) leaves the
        // header as it is. Only a hotspot status shows boosting.
        if (!skipBroadcasts && !fromConnectivityChange) {
            setHeaderBoostInProgress();
        }
    }

    /**
     * Left empty, so a hotspot ONLINE status on Wi-Fi only updates the header. The base class's
     * connectivity branch still starts SpeedTestService directly.
     */
    @Override
    protected void initiateSpeedTest(Context ctx) {
        // speed tests are not started from this receiver
    }

    /**
     * The filter is built once and reused on later calls.
     */
    public void register() {
        if (filter == null) {
            filter = new IntentFilter(HotspotStatusReceiver.BOOST_STATUS);
            filter.addAction("com.ixvirio.hotspot.HOTSPOT_STATUS");
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        sherlockActivity.registerReceiver(this, filter);
    }

    public void unregister() {
        // Android throws IllegalArgumentException if this receiver is not currently registered, so
        // calls must pair with register.
        sherlockActivity.unregisterReceiver(this);
    }

    private void setHeaderBoostDisabled() {
        changeTitleAndIcon(R.string.notificationDisabled, new ColorDrawable(Color.GRAY));
    }

    private void setHeaderBoostReady() {
        changeTitleAndIcon(R.string.notificationReady, new ColorDrawable(Color.RED));
    }

    private void setHeaderBoostInProgress() {
        changeTitleAndIcon(R.string.notificationBoosting, new ColorDrawable(Color.BLUE));
    }

    /**
     * The title and icon come from the application info's resource ids, so every state change also
     * restores them.
     */
    private void changeTitleAndIcon(int subtitle, Drawable drawable){
        sherlockActivity.getSupportActionBar().setSubtitle(subtitle);
        sherlockActivity.getSupportActionBar().setBackgroundDrawable(drawable);
        sherlockActivity.getSupportActionBar().setTitle(sherlockActivity.getApplication().getApplicationInfo().labelRes);
        sherlockActivity.getSupportActionBar().setIcon(sherlockActivity.getApplication().getApplicationInfo().icon);
    }

    public void skipBroadcasts(boolean skipBroadcasts) {
        this.skipBroadcasts = skipBroadcasts;
    }
}
