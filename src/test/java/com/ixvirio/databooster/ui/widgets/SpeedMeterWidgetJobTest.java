package com.ixvirio.databooster.ui.widgets;

import static com.ixvirio.databooster.ui.activities.SpeedTestJobTest.runStartedSpeedTest;
import static com.ixvirio.databooster.ui.widgets.UsageWidgetJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.stubs.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The speed-meter widget: its refresh button runs SpeedTestService, whose broadcasts redraw the
 * widget; a tap on the scale switches between relative and absolute mode.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedMeterWidgetJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void refreshButtonRunsTheTestAndTheWidgetShowsItsResult() throws Exception {
        app.getSharedPreferences("remoteSettings", 0).edit()
                .putString("speedTestUrlList", "http://127.0.0.1:18765/download?bytes=98304&rate=131072").commit();
        PreferencesResolver.putBoolean(app.getContentResolver(), "com.ixvirio.databooster.pref.initanimationshown", true);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.bindAppWidgetId(7, new ComponentName(app, SpeedMeterWidgetProvider.class));
        // What the home screen sends when the widget is placed.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(app, SpeedMeterWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(widgets.getViewFor(7), R.id.textViewUpdatedWhen));

        widgets.getViewFor(7).findViewById(R.id.buttonRefresh).performClick();
        runStartedSpeedTest(app);
        assertTrue(PreferencesResolver.getLong(app.getContentResolver(), "speed3g", 0) > 100000);
        View widget = widgets.getViewFor(7);
        assertEquals("Updated 0 minutes ago", text(widget, R.id.textViewUpdatedWhen));
        assertEquals("Mobile speed", text(widget, R.id.speed_meter_title));

        widget.findViewById(R.id.imageViewScale).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Speed test", text(widgets.getViewFor(7), R.id.speed_meter_title));
        assertFalse(PreferencesResolver.getBoolean(app.getContentResolver(), "widgetRelativeScaleMode", true));
    }
}
