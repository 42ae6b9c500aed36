/*
 * Covers SpeedMeterTestSuite, SpeedMeterTask and the meter on PerformanceActivity. The first two
 * tests run real downloads from a local HttpServer and wait by idling the main looper, where
 * listener callbacks arrive. Listener events are gathered into a list or an array and compared
 * once they arrive or five seconds pass. The third test writes a stored Wi-Fi speed to preferences
 * and checks the scale text and title as taps switch the unit.
 */
package com.ixvirio.databooster.controller.speedmeter;

import static com.ixvirio.databooster.controller.services.SpeedTestRulesTest.onWifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.ui.activities.PerformanceActivity;
import com.ixvirio.databooster.ui.views.ArcScale;
import com.ixvirio.stubs.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The meter's rules: a cancelled download counts as a failure, on the UI thread, and the next URL
 * is tried; a short download reports its average speed; the stored speed is shown in Mbit/s or,
 * after a tap on the scale, as a multiple of 3G.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedMeterRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void cancelledOrFailedDownloadIsAFailureOnTheUiThreadAndTheNextUrlIsTried() throws Exception {
        // Callbacks are turned into strings so the whole sequence, including the thread a failure
        // ran on, compares in one assertion.
        final List<String> events = new ArrayList<String>();
        SpeedMeterListener listener = new SpeedMeterListener() {
            public void onTestStarted() {
                events.add("started");
            }

            public void onTestComplete(long speed) {
                events.add("complete " + (speed > 100000));
            }

            public void onProgress(long speed) {
            }

            public void onFailure(String msg) {
                events.add("failure on UI thread " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
        HttpServer server = StandInServer.start(StandInServer.DEFAULT_PORT);
        try {
            // The first URL is a larger paced download, still running when the suite is stopped;
            // the second is short enough to finish.
            SpeedMeterTestSuite suite = new SpeedMeterTestSuite("http://127.0.0.1:18765/download?bytes=1048576&rate=131072",
                    "http://127.0.0.1:18765/download?bytes=98304&rate=131072");
            suite.runTestSuite(listener, app);
            // What the 20 s timer of SpeedMeterTask does.
            suite.stopTestSuite();
            // Waits for two events, idling the main looper every 20 ms for at most five seconds.
            for (long end = System.currentTimeMillis() + 5000; events.size() < 2 && System.currentTimeMillis() < end;
                    Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The cancelled first download sends no failure event; the suite moves to the second
            // URL, and only that completion reaches the listener.
            assertEquals(Arrays.asList("started", "complete true"), events);

            events.clear();
            // A single URL that fails, with no other to fall back on, so onFailure reaches the
            // listener.
            new SpeedMeterTestSuite("http://127.0.0.1:18765/nothing").runTestSuite(listener, app);
            for (long end = System.currentTimeMillis() + 5000; events.size() < 2 && System.currentTimeMillis() < end;
                    Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(Arrays.asList("started", "failure on UI thread true"), events);
        } finally {
            server.stop(0);
        }
    }

    /** Unpaced loopback ends before the first half second of read time that publishes a speed. */
    @Test
    public void downloadEndingBeforeTheFirstPublishReportsItsAverageSpeed() throws Exception {
        // Starts at -1 so the wait can tell a missing result from a stored one.
        final long[] speed = {-1};
        HttpServer server = StandInServer.start(StandInServer.DEFAULT_PORT);
        try {
            new SpeedMeterTask(new SpeedMeterListener() {
                public void onTestStarted() {
                }

                public void onTestComplete(long result) {
                    speed[0] = result;
                }

                public void onProgress(long result) {
                }

                public void onFailure(String msg) {
                }
            }).execute("http://127.0.0.1:18765/download?bytes=65536");
            for (long end = System.currentTimeMillis() + 5000; speed[0] < 0 && System.currentTimeMillis() < end;
                    Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Above 65536, so a real average was reported even though the read ended before any
            // progress was published.
            assertTrue(speed[0] > 65536);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tapOnTheScaleSwitchesBetweenMbitsAndMultipleOf3g() throws Exception {
        onWifi(app, "Home");
        // 2.6 Mbit/s, twice the average 3G speed of 1.3, measured 5 minutes ago.
        PreferencesResolver.putLong(resolver, "speedWifiHome", 340787);
        PreferencesResolver.putLong(resolver, "lastUpdateHome", System.currentTimeMillis() - 5 * DateUtils.MINUTE_IN_MILLIS);
        PreferencesResolver.putBoolean(resolver, "com.ixvirio.databooster.pref.initanimationshown", true);

        // The preferences are written before the activity starts, so setup reads them.
        PerformanceActivity main = Robolectric.buildActivity(PerformanceActivity.class).setup().get();
        ArcScale scale = (ArcScale) main.findViewById(R.id.scale);
        TextView title = (TextView) main.findViewById(R.id.speed_meter_title);
        assertEquals("2.6 Mbps", scale.getValueDescription());
        assertEquals("Speed test", title.getText().toString());
        assertEquals("Updated 5 minutes ago", ((TextView) main.findViewById(R.id.textViewUpdatedWhen)).getText().toString());
        assertEquals("Test again", ((TextView) main.findViewById(R.id.buttonRefresh)).getText().toString());
        assertEquals(R.drawable.gauge_indicator_1_1_1_1,
                shadowOf(((ImageView) main.findViewById(R.id.imageViewServiceCapacityHint)).getDrawable()).getCreatedFromResId());

        scale.performClick();
        // 2.6 divided by the 1.3 of 3G gives 2.0x, and the title switches with it.
        assertEquals("2.0x", scale.getValueDescription());
        assertEquals("Wi-Fi speed boost", title.getText().toString());
        // The tap toggles, so the second one restores the first view.
        scale.performClick();
        assertEquals("2.6 Mbps", scale.getValueDescription());
        assertEquals("Speed test", title.getText().toString());
    }
}
