package com.ixvirio.databooster.controller.speedmeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.Toast;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.NetworkUtil;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.services.SpeedTestService;
import com.ixvirio.databooster.ui.views.ArcScale;

/**
 * Abstract receiver reflecting the state of the speed meter on UI. It reacts to speed test
 * broadcasts (see {@link #updateUI(long)} method). Supports two scale modes - absolute and relative.
 * In absolute mode the measured speed is put on the scale: for 3g speed as the primary scale
 * value, for WiFi as the secondary scale value.
 * In relative mode the speed is shown as a multiple of the average 3G speed.
 * To define distribution of speeds on the scale the {@link #convertSpeedToLinearScaleValue(float)}
 * conversion is used, which puts speeds up to the average 3G speed on the first step of the scale
 * and spreads faster speeds logarithmically over the remaining steps.
 */
public abstract class AbstractSpeedMeterReceiver extends BroadcastReceiver {
    /** Number of minutes in one day. */
    private static final int MINUTES_IN_DAY = 24 * 60;

    /**
     * Speed meter is set up to show a mark each time 3G speed multiples by this number and in
     * total there will be {@link #MIN_MARK_COUNT} of marks, including value 0.
     */
    protected static final double LOG_BASE = 2;
    /**
     * Five marks give the labels 0, 1x, 2x, 4x and 8x of the average 3G speed, because each mark
     * after the first doubles the one before it.
     */
    protected static final int MIN_MARK_COUNT = 5;

    /**
     * The Handler binds to the looper of the thread that constructs the receiver, so the cancel
     * runnable runs on that thread.
     */
    private Handler cancelTestHandler = new Handler();

    /** Finishes a test that is still in progress when the cancel delay has passed. */
    private Runnable cancelTestRunnable = new Runnable() {
        @Override
        public void run() {
            // This is a fallback for a test whose completion or failure broadcast never arrives.
            // The check keeps it from finishing a test that has already finished.
            if (SpeedTestPhase.isInProgress(testPhase)) {
                finishTest();
            }
        }
    };

    public static enum SpeedTestPhase {
        CONNECTING, RUNNING, FINISHED;

        /**
         * Only CONNECTING and RUNNING count as in progress. A null phase, before any test
         * broadcast, counts as not in progress.
         */
        public static boolean isInProgress(SpeedTestPhase phase) {
            return phase == CONNECTING || phase == RUNNING;
        }
    }

    /**
     * Array holding data about which indicator icon to show depending on current speed. Each item
     * in this array is a part of the image name without extension. <br/>
     * The index of an item is the same as the index of the corresponding speed step in the
     * {@link #CAPACITY_SPEEDS} array. The last item is used for speeds not lower than the last
     * step value.
     */
    protected static final String[] CAPACITY_INDICATOR_RES_IDS = {
            "0_0_0_0", "01_0_0_0", "1_0_0_0", "1_01_0_0", "1_1_0_0", "1_1_01_0", "1_1_1_0", "1_1_1_01", "1_1_1_1" };

    /** Speed steps in kbits used to select the capacity indicator icon. */
    protected static final double[] CAPACITY_SPEEDS = { 200, 400, 500, 700, 1000, 1300, 1700, 2000 };

    /** Context of presenter. */
    protected Context context;

    protected ArcScale scale;

    /** <code>true</code> if relative scale mode is on, and <code>false</code> otherwise. */
    protected boolean relativeScaleMode;

    /**
     * Coefficient of conversion between values of speed in absolute and relative scale modes.
     */
    private float absolute2relativeValueRatio;

    private String[] relativeScaleMarks;
    private String[] absoluteScaleMarks;

    /**
     * Speed that was registered as last on the scale being received either as a result of speed
     * test progress or last speed test result.
     */
    private float lastRegisteredSpeedMbits;

    /** Average 3G speed in mbits. Used as a unit of the scale. */
    private float avg3gSpeed;

    private SpeedTestPhase testPhase;

    public static float convertSpeedToMBits(long bytesPerSecond) {
        // The conversion uses binary units, so 131072 bytes per second gives 8 * 131072 / 1048576
        // = 1.0 Mbit.
        return (float) ((8 * bytesPerSecond / 1024d) / 1024d);
    }

    /**
     * Selects icon depending on connection speed.
     *
     * @param speedMBits
     *            connection speed for which the res id is selected. In Mbits.
     */
    public static int selectCapacityHintIconResId(Context context, double speedMBits, boolean isWifi) {
        // getting in kb
        double speed = speedMBits * 1024;
        // For example, 0.5 Mbit is 512 kbit. The first step above that is 700 at index 3, so the
        // icon name is "1_01_0_0".
        String iconName = null;
        int l = CAPACITY_SPEEDS.length;

        for (int i = 0; i < l; i++) {
            if (speed < CAPACITY_SPEEDS[i]) {
                iconName = CAPACITY_INDICATOR_RES_IDS[i];
                break;
            }
        }
        if (iconName == null) {
            // Speeds of 2000 kbit and more fall past the last step and use index 8. This relies on
            // CAPACITY_INDICATOR_RES_IDS holding exactly one more item than CAPACITY_SPEEDS.
            iconName = CAPACITY_INDICATOR_RES_IDS[l];
        }
        // Mobile connections use the "_red" variant of the same icon. A drawable that does not
        // exist resolves to resource id 0.
        iconName = "gauge_indicator_" + iconName + (isWifi ? "" : "_red");
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    /**
     * Sets up the scale, its marks and mode, and the refresh button.
     *
     * @param context
     *            the context.
     */
    protected AbstractSpeedMeterReceiver(Context context, float avg3gSpeed) {
        this.context = context;
        this.avg3gSpeed = avg3gSpeed;
        // The scale has to be found before toggleScaleMode and the setScale* calls below, because
        // all of them use it.
        setUpScale();

        int markCount = MIN_MARK_COUNT;
        initScaleMarks(markCount, avg3gSpeed);
        // The stored preference (default true) is negated here because toggleScaleMode flips it
        // back. The net result is the stored mode, now written back and with its marks and colors
        // applied.
        relativeScaleMode = !PreferencesResolver.getBoolean(context.getContentResolver(), getRelativeScaleModePrefKey(),
                true);
        toggleScaleMode();

        // Marks are spaced one average-3G-speed apart. With 5 marks and 1.5 Mbit, the maximum is
        // 6.0.
        float maxValue = avg3gSpeed * (getScaleMarkCount() - 1);
        setScaleMaxValue(maxValue);
        // With 5 marks this ratio equals avg3gSpeed, so relative values are multiples of the
        // average 3G speed.
        absolute2relativeValueRatio = maxValue / 4;
        setScalePrimaryValue(0);
        setScaleSecondaryValue(0);

        setUpScaleClickListener();
        setUpRefreshButton();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // -1 failure, 0 started, 1 progress, 2 complete
        int statusCode = intent.getIntExtra("testState", -2);
        // A missing "testState" extra defaults to -2 and falls through to a refresh from stored
        // values.
        switch (statusCode) {

            case SpeedTestService.STATE_SPEED_TEST_FAILED:

                onTestFailure();
                break;

            case SpeedTestService.STATE_SPEED_TEST_STARTED:
                onTestStarted();
                break;

            case SpeedTestService.STATE_SPEED_TEST_PROGRESS:
                // A missing speed extra gives -1, which updateUI treats as a request to use the
                // stored speed.
                onTestProgress(intent.getLongExtra("speedBytesPerSecond", -1));
                break;

            case SpeedTestService.STATE_SPEED_TEST_COMPLETE:
                onTestComplete(intent.getLongExtra("speedBytesPerSecond", -1));
                break;

            default:
                updateUI(-1);
                break;
        }
    }

    private void initScaleMarks(int markCount, float scaleUnitValue) {
        relativeScaleMarks = new String[markCount];
        absoluteScaleMarks = new String[markCount];
        for (int i = 0; i < markCount; i++) {
            // The int cast applies only to the power. With a unit of 1.5, the values are 0, 1.5,
            // 3, 6 and 12, which gives the labels "0", "1x", "2x", "4x", "8x" and "0.0" to "12.0".
            float value = (i == 0) ? 0 : (int) Math.pow(LOG_BASE, i - 1) * scaleUnitValue;
            relativeScaleMarks[i] = Math.round(value / scaleUnitValue) + (i > 0 ? "x" : "");
            absoluteScaleMarks[i] = String.format("%.1f", value);
        }
    }

    protected void toggleScaleMode() {
        // The new mode is persisted at once, so the next receiver constructed restores it.
        relativeScaleMode = !relativeScaleMode;
        PreferencesResolver.putBoolean(context.getContentResolver(), getRelativeScaleModePrefKey(), relativeScaleMode);
        updateScaleColors();
        setScaleMarks(relativeScaleMode ? relativeScaleMarks : absoluteScaleMarks);
        updateValueDescription();
    }

    /**
     * Updates UI with the given speed, or with the last stored speed of the current connection.
     *
     * @param speed
     *            The speed in bytes per second, or -1 to use the stored speed.
     */
    protected void updateUI(long speed) {
        boolean isWifi = NetworkUtil.isWifiConnected(context);
        // On mobile, this name is used as the key suffix for the "lastUpdate" preference passed to
        // updateTimer.
        String ssid = "com.ixvirio.databooster_3g";
        String key;

        if (isWifi) {
            ssid = NetworkUtil.getCurrentWifiSSID(context, WifiManager.UNKNOWN_SSID);
            key = "speedWifi" + ssid;
        } else {
            key = "speed3g";
        }

        // Only -1 selects the stored speed for the current connection. A stored speed that is
        // missing reads as 0.
        long speedAutoDetect = speed == -1 ? PreferencesResolver.getLong(context.getContentResolver(), key, 0) : speed;
        float speedMBits = convertSpeedToMBits(speedAutoDetect);
        // This must be stored before updateValueDescription, which formats the last registered
        // speed.
        lastRegisteredSpeedMbits = speedMBits;
        float scaleValue = convertSpeedToLinearScaleValue(speedMBits);
        updateScaleColors();

        // Only the active connection's needle shows a value; the other is reset to 0.
        if (isWifi) {
            setScaleSecondaryValue(scaleValue);
            setScalePrimaryValue(0);
        } else {
            setScalePrimaryValue(scaleValue);
            setScaleSecondaryValue(0);
        }

        // Update service hint icons
        updateServiceHintBackgroundResource(isWifi);
        updateServiceHintImageResource(selectCapacityHintIconResId(context, speedMBits, isWifi));

        updateValueDescription();

        // The refresh button stays disabled while a test is connecting or running.
        setRefreshButtonEnabled(!SpeedTestPhase.isInProgress(testPhase));
        updateTimer(ssid);
    }

    /**
     * Converts the speed value according to our realization of logarithmic speed scale shape. <br/>
     * Speeds up to the average 3G speed are placed linearly on the first step of the scale. Faster
     * speeds are placed logarithmically, so that a speed in range [3G*2^(i-1); 3G*2^i) is placed
     * between marks[i] and marks[i+1].
     *
     * @param speedMbits
     *            Speed in MBits to convert to scale.
     */
    private float convertSpeedToLinearScaleValue(float speedMbits) {
        if (speedMbits <= avg3gSpeed) {
            return speedMbits;
        }
        // With an average of 1 Mbit, 4 Mbit maps to (1 + log2 4) * 1 = 3.0, which sits on the mark
        // labelled "4x".
        return (float) ((1 + Math.log(speedMbits / avg3gSpeed) / Math.log(LOG_BASE)) * avg3gSpeed);
    }

    private void updateScaleColors() {
        setPaintScaleFirstStepAsPrimary(relativeScaleMode);
    }

    private void updateValueDescription() {
        int format = relativeScaleMode ? R.string.PerformanceSpeedMeterRelativeSpeedUnit
                : R.string.PerformanceSpeedMeterSpeedUnit;
        // In relative mode, the value is shown as a multiple of absolute2relativeValueRatio rather
        // than in Mbit.
        float displayValue = relativeScaleMode ? lastRegisteredSpeedMbits / absolute2relativeValueRatio
                : lastRegisteredSpeedMbits;
        String valueDescription = String.format(context.getString(format), displayValue);
        setScaleValueDescription(valueDescription);
    }

    void updateTimer(String key) {
        // While a test is in progress, a phase text replaces the elapsed time.
        if (testPhase == SpeedTestPhase.CONNECTING) {
            setLastUpdatedText(R.string.PerformanceSpeedMeterTestConnecting);
            return;
        }
        if (testPhase == SpeedTestPhase.RUNNING) {
            setLastUpdatedText(R.string.PerformanceSpeedMeterTestInProgress);
            return;
        }

        String lastUpdatePreferenceKey = "lastUpdate" + key;
        long lastUpdateTime = PreferencesResolver.getLong(context.getContentResolver(), lastUpdatePreferenceKey, 0);
        // With no stored time, the field is cleared.
        if (lastUpdateTime <= 0) {
            setLastUpdatedText("");
        } else {

            long now = System.currentTimeMillis();
            // Whole minutes, truncated. For example, 1500 minutes shows as 1 day and 90 minutes
            // shows as 1 hour.
            long elapsedTime = (now - lastUpdateTime) / (1000 * 60);

            String elapsedTimeString = "";
            Resources r = context.getResources();
            if (elapsedTime >= MINUTES_IN_DAY) {
                elapsedTime = elapsedTime / MINUTES_IN_DAY;
                elapsedTimeString = r.getQuantityString(R.plurals.PerformanceSpeedMeterDays, (int) elapsedTime,
                        elapsedTime);
            } else if (elapsedTime >= 60) {
                elapsedTime = elapsedTime / 60;
                elapsedTimeString = r.getQuantityString(R.plurals.PerformanceSpeedMeterHours, (int) elapsedTime,
                        elapsedTime);
            } else {
                elapsedTimeString = r.getQuantityString(R.plurals.PerformanceSpeedMeterMinutes, (int) elapsedTime,
                        elapsedTime);
            }

            setLastUpdatedText(r.getString(R.string.PerformanceSpeedMeterUpdatedTextFormat, elapsedTimeString));
        }
    }

    /** Starts speed test. */
    protected void startTest() {
        Intent intent = new Intent(context, SpeedTestService.class);
        // This extra marks the test as started by the user's button press.
        intent.putExtra("causedByRefreshButton", true);
        context.startService(intent);
    }

    protected void onTestStarted() {

        // if no test is already running
        if (!PreferencesResolver.getBoolean(context.getContentResolver(), "speedTestServiceRunning",
                false)) {
            // A start broadcast while the service flag is false does not begin a test phase; the
            // meter is left idle instead.
            setTestPhase(SpeedTestPhase.FINISHED);
            setRefreshButtonEnabled(true);
        } else {
            setTestPhase(SpeedTestPhase.CONNECTING);
            setScalePrimaryValue(0);
            setScaleSecondaryValue(0);
            // The meter shows 0 while connecting, not the stored speed.
            updateUI(0);
        }
    }

    protected void onTestComplete(long speed) {
        setTestPhase(SpeedTestPhase.FINISHED);
        updateUI(speed);
        // The button label is refreshed because a completed test stores a "lastUpdate" time, which
        // turns "start" into "refresh".
        setUpRefreshButton();
        setRefreshButtonEnabled(true);
    }

    protected void onTestProgress(long speed) {
        setTestPhase(SpeedTestPhase.RUNNING);
        updateUI(speed);
    }

    protected void onTestFailure() {
        Toast.makeText(context, R.string.PerformanceSpeedMeterFailureMessage, Toast.LENGTH_SHORT).show();
        finishTest();
    }

    private void finishTest() {
        setTestPhase(SpeedTestPhase.FINISHED);
        // -1 shows the last stored speed instead of a partial value.
        updateUI(-1);
        setUpRefreshButton();
        setRefreshButtonEnabled(true);
    }

    /**
     * @return Number of marks on the scale.
     */
    protected int getScaleMarkCount() {
        return scale.getScaleMarkCount();
    }

    /**
     * Sets max value representable on the scale.
     *
     * @param maxValue
     *            Max value on the scale.
     */
    protected void setScaleMaxValue(float maxValue) {
        scale.setMaxValue(maxValue);
    }

    /**
     * Sets value to display on the primary value of the scale.
     *
     * @param value
     *            Value fo the scale that should be visually signaled.
     */
    protected void setScalePrimaryValue(float value) {
        scale.setPrimaryValue(value);
    }

    /**
     * Sets value to display on the secondary value of the scale.
     *
     * @param value
     *            Value of the scale that should be visually signaled.
     */
    protected void setScaleSecondaryValue(float value) {
        scale.setSecondaryValue(value);
    }

    /**
     * Sets description of the value to show under scale.
     *
     * @param descriptionResId
     *            String resource id of description to set.
     */
    protected void setScaleValueDecription(int descriptionResId) {
        scale.setValueDescription(descriptionResId);
        scale.invalidate();
    }

    /**
     * Sets description of the value to show under scale.
     *
     * @param valueDescription
     *            Description to set.
     */
    protected void setScaleValueDescription(String valueDescription) {
        scale.setValueDescription(valueDescription);
        scale.invalidate();
    }

    /**
     * Sets marks on the scale.
     *
     * @param marks
     *            Labels of each tick mark.
     */
    protected void setScaleMarks(String[] marks) {
        scale.setScaleMarks(marks);
    }

    /**
     * Sets if you want to use primary color for paining first step of the scale.
     *
     * @param paintFirstStepAsPrimary
     *            <code>true</code> if first step of the scale is to be painted in primary color,
     *            and <code>false</code> if the opposite.
     */
    protected void setPaintScaleFirstStepAsPrimary(boolean paintFirstStepAsPrimary) {
        scale.setPaintFirstStepAsPrimary(paintFirstStepAsPrimary);
    }

    /** Abstract method for getting preference key which hold the scale mode. */
    protected abstract String getRelativeScaleModePrefKey();

    protected abstract void setUpScaleClickListener();

    protected abstract void setUpScale();

    protected abstract void setUpRefreshButton();

    /** Abstract method for enabling or disabling the Refresh Button. */
    protected abstract void setRefreshButtonEnabled(boolean enabled);

    /**
     * Abstract method for updating capacity hint icon.
     *
     * @param resId
     *            resource id of capacity icon.
     */
    protected abstract void updateServiceHintImageResource(int resId);

    protected abstract void updateServiceHintBackgroundResource(boolean isWifi);

    /** Sets text of the "last updated" field to specified value. */
    protected abstract void setLastUpdatedText(String value);

    /** Sets text of the "last updated" field to specified value. */
    protected abstract void setLastUpdatedText(int resId);

    private void setTestPhase(SpeedTestPhase testPhase) {

        this.testPhase = testPhase;
        if (SpeedTestPhase.isInProgress(testPhase)) {
            // Every in-progress phase change posts another cancel, 28 s later. This is longer than
            // SpeedMeterTask.TEST_DELAY.
            cancelTestHandler.postDelayed(cancelTestRunnable, 28000L);
        } else {
            // removeCallbacks drops all pending posts of the runnable, however many were queued.
            cancelTestHandler.removeCallbacks(cancelTestRunnable);
        }
    }
}
