/*
 * Checks remote settings end to end. Starting PerformanceActivity loads the bundled defaults and
 * fetches the remote properties over them from a local HTTP server; a fetch with no server running
 * leaves the defaults. Both tests read the preferences that RemoteSettingsHelper hands out.
 */
package com.ixvirio.databooster.controller.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixvirio.databooster.ui.activities.PerformanceActivity;
import com.ixvirio.stubs.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.ixvirio.databooster.controller.receivers.DataActiveDaysJobTest.logs;
import static com.ixvirio.databooster.controller.services.DataCollectionJobTest.await;

/**
 * Remote settings: the main screen's update loads the asset's defaults once, then fetches the
 * properties file from R.string.remoteSettingsUrl (the stand-in server) over them; a failed fetch
 * keeps the defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRemoteSettingsJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = RemoteSettingsHelper.getRemoteSettings(app);
    private HttpServer server;

    @After
    public void stopServer() {
        // Stopping the server after each test frees its port for the next test; a test that
        // started none leaves the field null.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void mainScreenFetchesTheRemoteFileOverTheDefaults() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        // setup drives the activity through its start-up, which begins the update. The defaults
        // flag is set by the time setup returns, while the fetched value arrives later and is
        // polled with await.
        Robolectric.buildActivity(PerformanceActivity.class, new Intent(app, PerformanceActivity.class)).setup();
        assertTrue(settings.getBoolean("defaultsLoaded", false));
        await(() -> "43200".equals(settings.getString("updatePeriodSeconds", null)));
    }

    @Test
    public void failedFetchKeepsTheDefaults() throws Exception {
        // No server is listening here, so the fetch fails, and the error log shows that it has
        // finished.
        RemoteSettingsHelper.updateRemoteSettings(app);
        await(() -> logs("RemoteSettingsHelper", Log.ERROR).contains("Retrieving remote settings failed."));
        assertEquals("86400", settings.getString("updatePeriodSeconds", null));
        // The test requires the same key to read both as text and as a long.
        assertEquals(86400L, settings.getLong("updatePeriodSeconds", 0));
    }
}
