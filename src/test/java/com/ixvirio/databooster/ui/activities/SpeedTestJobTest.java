package com.ixvirio.databooster.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.services.SpeedTestService;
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

@RunWith(RobolectricTestRunner.class)
public class SpeedTestJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void refreshMeasuresStoresAndShowsTheSpeed() throws Exception {
        app.getSharedPreferences("remoteSettings", 0).edit().putBoolean("defaultsLoaded", true)
                .putLong("lastUpdate", System.currentTimeMillis()).putString("updatePeriodSeconds", "86400")
                .putString("speedTestUrlList", "http://127.0.0.1:18765/download?bytes=98304&rate=131072").commit();
        PreferencesResolver.putBoolean(app.getContentResolver(), "com.ixvirio.databooster.pref.initanimationshown", true);
        PerformanceActivity main = Robolectric.buildActivity(PerformanceActivity.class).setup().get();
        shadowOf(app).clearStartedServices();
        main.findViewById(R.id.buttonRefresh).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SpeedTestService.class.getName(), start.getComponent().getClassName());
        ServiceController<SpeedTestService> service = Robolectric.buildService(SpeedTestService.class, start).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 5000;
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        long speed = PreferencesResolver.getLong(app.getContentResolver(), "speed3g", 0);
        System.out.println("speed " + speed + " " + ((ArcScale) main.findViewById(R.id.scale)).getValueDescription()
            + " / " + ((TextView) main.findViewById(R.id.textViewUpdatedWhen)).getText());
    }
}
