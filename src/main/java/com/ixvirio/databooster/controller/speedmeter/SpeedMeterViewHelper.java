/*
 * Connects the speed meter to an activity's views. The base constructor first sets up the scale
 * and the refresh button. This constructor then looks up the title, the hint and the connection
 * icon views, and opens in absolute mode. Broadcasts arrive only between onResume and onPause.
 * They are passed on only while a stored preference marks the performance activity as being in the
 * foreground. Each updateUI also refreshes the title and the Wi-Fi/mobile icons for the current
 * connection. The refresh button starts a test, and any other click toggles the scale mode.
 */
package com.ixvirio.databooster.controller.speedmeter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.NetworkUtil;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.ui.views.ArcScale;
import com.flurry.android.FlurryAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Presenter reflecting state of the speed meter on the views of an activity. Clicking the scale
 * toggles between absolute and relative scale modes; clicking the refresh button starts a speed
 * test.
 */
public class SpeedMeterViewHelper extends AbstractSpeedMeterReceiver implements View.OnClickListener {

    /** Name of the preference used to store current scale mode. */
    protected static final String PREF_KEY_RELATIVE_SCALE_MODE = "relativeScaleMode";

    /**
     * Assigned during the base constructor through setUpRefreshButton. Because the field has no
     * initializer, the value is not cleared when this class's own field initialization runs after
     * super returns.
     */
    private View refreshButton;

    private TextView lastUpdatedTextView;
    /** Layout holding info about "current" connection. */
    private View serviceHintLayout;
    /** Image view displaying the capacity icon of the current connection. */
    private ImageView serviceHintImageView;

    /**
     * Keeps the pending re-enable task so that a newer disable can cancel the older one.
     */
    private TimerTask enableButtonTask;

    private TextView title;
    private ImageView wifiIcon;
    private ImageView mobileIcon;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (PreferencesResolver.getBoolean(context.getContentResolver(),
                "isPerformanceActivityInForeground")) {
            super.onReceive(context, intent);
        }
    }

    public SpeedMeterViewHelper(Activity context, float avg3gSpeed) {
        super(context, avg3gSpeed);
        serviceHintLayout = context.findViewById(R.id.layoutServiceHint);
        serviceHintImageView = (ImageView) context.findViewById(R.id.imageViewServiceCapacityHint);
        lastUpdatedTextView = (TextView) context.findViewById(R.id.textViewUpdatedWhen);
        title = (TextView) context.findViewById(R.id.speed_meter_title);
        wifiIcon = (ImageView) context.findViewById(R.id.speed_meter_icon_wifi);
        mobileIcon = (ImageView) context.findViewById(R.id.speed_meter_icon_mobile);

        // The base constructor restores the saved mode. Toggling here makes the helper always
        // start in absolute mode, and toggleScaleMode also writes false back to the preference.
        if (relativeScaleMode) {
            toggleScaleMode();
        }
        boolean isWifi = NetworkUtil.isWifiConnected(context);
        updateTitle(isWifi);
        updateActiveConnectionIcons(isWifi);
    }

    /**
     * In relative mode the title depends on the connection type. In absolute mode a single data
     * title is shown.
     */
    private void updateTitle(boolean isWifi) {
        if (relativeScaleMode) {
            title.setText(isWifi ? R.string.PerformanceSpeedBoostTitle : R.string.PerformanceSpeedBoostMobileTitle);
        } else {
            title.setText(R.string.PerformanceSpeedTestTitleData);
        }
    }

    private void updateActiveConnectionIcons(boolean isWifi) {
        if (isWifi) {
            wifiIcon.setImageResource(R.drawable.ic_gauge_wifi);
            mobileIcon.setImageResource(R.drawable.ic_3g_inactive);
        } else {
            wifiIcon.setImageResource(R.drawable.ic_wifi_inactive);
            mobileIcon.setImageResource(R.drawable.ic_3g_piechart);
        }
    }

    /**
     * The same listener is attached to the scale and to the refresh button. Any view other than
     * the refresh button is treated as the scale. The title is updated after the toggle because it
     * depends on relativeScaleMode.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonRefresh) {
            FlurryAgent.onEvent("speedTestRefresh");
            startTest();
        } else {
            FlurryAgent.onEvent("speedBoostScaleToggled");
            toggleScaleMode();
            updateTitle(NetworkUtil.isWifiConnected(context));
        }
    }

    /**
     * Registers this presenter to be notified about speed test progress.
     */
    public void onResume() {
        // Must be paired with onPause, which unregisters the receiver. updateUI(-1) immediately
        // shows the stored speed for the current connection.
        IntentFilter filter = new IntentFilter("com.ixvirio.databooster.action.UPDATE_SPEED_TEST");
        context.registerReceiver(this, filter);
        updateUI(-1);
    }

    /**
     * Undoes {@link #onResume()}. Removes this presenter from being notified about speed test
     * results.
     */
    public void onPause() {
        context.unregisterReceiver(this);
    }

    public void showScaleAnimation() {
        scale.loadAnimation();
    }

    @Override
    protected void setUpScale() {
        scale = (ArcScale) ((Activity) context).findViewById(R.id.scale);
    }

    @Override
    protected String getRelativeScaleModePrefKey() {
        return PREF_KEY_RELATIVE_SCALE_MODE;
    }

    @Override
    protected void setUpScaleClickListener() {
        scale.setOnClickListener(this);
    }

    @Override
    protected void setUpRefreshButton() {
        // The button is looked up and given its listener only once. Its text is chosen on every
        // call: the refresh text once a last-update entry exists for the current connection,
        // otherwise the start text.
        if (refreshButton == null) {
            refreshButton = ((Activity) context).findViewById(R.id.buttonRefresh);
            refreshButton.setOnClickListener(this);
        }
        ((TextView) refreshButton).setText(isTested() ? context.getResources().getString(
                R.string.PerformanceSpeedMeterRefreshButtonText) : context.getResources().getString(
                R.string.PerformanceSpeedMeterStartButtonText));
    }

    /**
     * Disabling schedules a re-enable after SpeedMeterTask.TEST_DELAY (20000 ms) on a Timer
     * thread. Posting to the button moves the setEnabled call onto the UI thread. Only the latest
     * disable's task stays scheduled, because the previous one is cancelled.
     */
    @Override
    protected void setRefreshButtonEnabled(boolean enabled) {
        refreshButton.setEnabled(enabled);
        if (!enabled) {
            Timer timer = new Timer();
            if (enableButtonTask != null) {
                enableButtonTask.cancel();
            }
            enableButtonTask = new TimerTask() {
                @Override
                public void run() {
                    if (refreshButton != null) {
                        refreshButton.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshButton.setEnabled(true);
                            }
                        });
                    }
                }
            };
            timer.schedule(enableButtonTask, SpeedMeterTask.TEST_DELAY);
        }
    }

    @Override
    protected void updateServiceHintImageResource(int resId) {
        serviceHintImageView.setImageResource(resId);
    }

    @Override
    protected void updateServiceHintBackgroundResource(boolean isWifi) {
        serviceHintLayout.setBackgroundResource(isWifi ? R.drawable.service_hint_bg : R.drawable.service_hint_bg_red);
    }

    @Override
    protected void setLastUpdatedText(int resId) {
        lastUpdatedTextView.setText(resId);
    }

    @Override
    protected void setLastUpdatedText(String text) {
        lastUpdatedTextView.setText(text);
    }

    /**
     * The connection can change between broadcasts, so the title and icons are recomputed from the
     * live connection state after the base update.
     */
    @Override
    protected void updateUI(long speedBytesPerSecond) {
        super.updateUI(speedBytesPerSecond);
        boolean isWifi = NetworkUtil.isWifiConnected(context);
        updateTitle(isWifi);
        updateActiveConnectionIcons(isWifi);
    }

    /**
     * Builds the same key that the base updateUI passes to updateTimer: the Wi-Fi SSID, or the 3G
     * constant. The start/refresh label therefore matches whether a last-updated time exists to be
     * shown.
     */
    private boolean isTested() {
        boolean isWifi = NetworkUtil.isWifiConnected(context);
        String key = "com.ixvirio.databooster_3g";
        if (isWifi) {
            key = NetworkUtil.getCurrentWifiSSID(context, WifiManager.UNKNOWN_SSID);
        }
        return PreferencesResolver.contains(context.getContentResolver(), "lastUpdate"
                + key);
    }
}
