/*
 * Measures a download from a local HTTP server through the main screen's Refresh button. Each test
 * stores a URL list under speedTestUrlList and taps Refresh. It then runs the SpeedTestService
 * started by the tap until the service stops itself, and idles the main looper so the result
 * reaches the screen. The checks read the speed stored as speed3g, the meter and button text, the
 * scheduled minute alarm, and toasts. The server is started before each test and stopped after it,
 * on the fixed port the URLs name.
 */
package com.ixvirio.databooster.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.services.SpeedTestService;
import com.ixvirio.databooster.controller.speedmeter.AbstractSpeedMeterReceiver;
import com.ixvirio.databooster.ui.views.ArcScale;
import com.ixvirio.stubs.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The speed test from the main screen: Refresh runs SpeedTestService against the stand-in server,
 * which stores the speed and broadcasts it back to the meter; a failed download shows the failure
 * text.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestJobTest {

    /** 96 KB paced at 128 KB/s: 0.75 s, long enough for the meter to publish a speed. */
    static final String URL = "http://127.0.0.1:18765/download?bytes=98304&rate=131072";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private PerformanceActivity main;

    @Before
    public void openMainScreen() throws Exception {
        // Started on the port the URLs name; stopServer stops it after every test, so each test
        // starts its own server.
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        // Stored before the screen is built, so the screen reads it at setup.
        PreferencesResolver.putBoolean(app.getContentResolver(), "com.ixvirio.databooster.pref.initanimationshown", true);
        // Settings as loaded and fetched just now, so the screen's fetch does not replace the test's URL list.
        app.getSharedPreferences("remoteSettings", 0).edit().putBoolean("defaultsLoaded", true)
                .putString("updatePeriodSeconds", "86400").putLong("lastUpdate", System.currentTimeMillis()).commit();
        main = Robolectric.buildActivity(PerformanceActivity.class).setup().get();
        // Drops the services that setup started, so the next started service is the one that
        // Refresh starts.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the SpeedTestService a tapped refresh button started, until it stops itself. */
    public static void runStartedSpeedTest(Application app) throws Exception {
        // Fails if the refresh did not start SpeedTestService as its next service.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SpeedTestService.class.getName(), start.getComponent().getClassName());
        // create and startCommand run the service as the system would, with flags 0 and start id
        // 1.
        ServiceController<SpeedTestService> service = Robolectric.buildService(SpeedTestService.class, start).create()
                .startCommand(0, 1);
        // Polls for at most 5 s of real time, every 20 ms. Each pass idles the main looper so the
        // service's posted work and broadcasts run while the paced download takes its real time.
        for (long end = System.currentTimeMillis() + 5000; !shadowOf(service.get()).isStoppedBySelf()
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails when the 5 s ran out before the service stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** Taps Refresh with the given URL list and runs the service it starts until it stops. */
    private void refresh(String urls) throws Exception {
        // The list is stored before the tap, since the tap is what starts the service.
        app.getSharedPreferences("remoteSettings", 0).edit().putString("speedTestUrlList", urls).commit();
        main.findViewById(R.id.buttonRefresh).performClick();
        runStartedSpeedTest(app);
        // A last idle delivers what the service sent just before it stopped.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String meterText() {
        return ((ArcScale) main.findViewById(R.id.scale)).getValueDescription();
    }

    @Test
    public void refreshMeasuresStoresAndShowsTheSpeed() throws Exception {
        assertEquals("Start test", ((TextView) main.findViewById(R.id.buttonRefresh)).getText().toString());
        refresh(URL);

        long speed = PreferencesResolver.getLong(app.getContentResolver(), "speed3g", 0);
        // The URL paces the download at 131072 per second, so a working measurement falls between
        // 100000 and 200000. The failure message carries the measured value.
        assertTrue("speed " + speed, speed > 100000 && speed < 200000);
        // The meter text is the stored speed passed through convertSpeedToMBits and formatted with
        // the unit string.
        assertEquals(app.getString(R.string.PerformanceSpeedMeterSpeedUnit,
                AbstractSpeedMeterReceiver.convertSpeedToMBits(speed)), meterText());
        // The whole run takes well under a minute, so the age reads 0 minutes.
        assertEquals("Updated 0 minutes ago", ((TextView) main.findViewById(R.id.textViewUpdatedWhen)).getText().toString());
        assertEquals("Test again", ((TextView) main.findViewById(R.id.buttonRefresh)).getText().toString());
        assertTrue(main.findViewById(R.id.buttonRefresh).isEnabled());
        // A minute's alarm then refreshes "updated N minutes ago".
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(DateUtils.MINUTE_IN_MILLIS, alarm.getIntervalMs());
        assertEquals(SpeedTestService.ACTION_SPEED_TEST_UPDATE, shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void failedDownloadShowsTheFailureTextAndTheNextUrlIsTried() throws Exception {
        // Two URLs separated by ";;": a download asked for with bytes=-1 and the nothing path. The
        // checks below show that both fail.
        refresh("http://127.0.0.1:18765/download?bytes=-1;;http://127.0.0.1:18765/nothing");
        assertEquals(app.getString(R.string.PerformanceSpeedMeterFailureMessage), ShadowToast.getTextOfLatestToast());
        // With no speed measured, the meter shows zero and nothing is stored under speed3g. The
        // running flag is cleared and Refresh stays enabled.
        assertEquals("0.0 Mbps", meterText());
        assertTrue(main.findViewById(R.id.buttonRefresh).isEnabled());
        assertFalse(PreferencesResolver.getBoolean(app.getContentResolver(), "speedTestServiceRunning"));
        assertFalse(PreferencesResolver.contains(app.getContentResolver(), "speed3g"));

        // Clears the toasts so that the count below covers only the second run.
        ShadowToast.reset();
        // A failing URL comes first and a working one second. The service moves on to the next
        // URL, stores its speed and shows no failure toast.
        refresh("http://127.0.0.1:18765/nothing;;" + URL);
        assertTrue(PreferencesResolver.getLong(app.getContentResolver(), "speed3g", 0) > 100000);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
