package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.ixvirio.databooster.controller.services.DataboosterHotspotService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;

/**
 * The hotspot engine as the app's screens reach it: EasyWiFiManager binds the action
 * com.ixvirio.hotspot.HotspotService, the manifest resolves it to DataboosterHotspotService, and
 * the engine stops at its refused licence without handing itself out through getInstance().
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotLicenceJobTest {

    @Before
    public void setUp() throws Exception {
        // Robolectric then binds the service the manifest names: onCreate, onBind, and
        // onServiceConnected or (for a null binder) onNullBinding, as a device does.
        System.setProperty("robolectric.bindRealServices", "true");
        // The engine's own switch for its log (config.txt beside the app's external files).
        Application app = RuntimeEnvironment.getApplication();
        FileWriter config = new FileWriter(new File(app.getExternalFilesDir(null), "config.txt"));
        config.write("logging_enabled=true\n");
        config.close();
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void boundEngineStopsAtRefusedLicenceAndManagerReportsItUnavailable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final boolean[] connected = { false };
        EasyWiFiManager manager = new EasyWiFiManager(app, new EasyWiFiManagerCallbacks() {
            public void serviceConnected() { connected[0] = true; }
            public void serviceDisconnected() { }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(logged("IllegalStateException creating Hotspot object: "
                + "java.lang.IllegalStateException: nativeHotspotInit: no handle returned"));
        assertTrue(logged("onBind: service not initialized"));
        assertNull(HotspotService.getInstance());
        assertFalse(connected[0]);
        try {
            manager.canLogout();
            fail("engine reported available");
        } catch (EasyWiFiManager.HotspotServiceUnavailableException expected) {
        }
        manager.close();
        shadowOf(Looper.getMainLooper()).idle();

        // The engine the manifest names for that intent, reached through its controller: it
        // stops itself and a start request does no work.
        Intent bind = new Intent("com.ixvirio.hotspot.HotspotService").setPackage(app.getPackageName());
        assertEquals(DataboosterHotspotService.class.getName(),
                app.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        ServiceController<DataboosterHotspotService> controller =
                Robolectric.buildService(DataboosterHotspotService.class, bind).create();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(HotspotService.getInstance());
        controller.withIntent(new Intent("com.ixvirio.hotspot.HotspotService.Login")
                .setPackage(app.getPackageName())).startCommand(0, 1);
        for (int i = 0; i < 100 && !logged("onStart: service not initialized"); i++) {
            Thread.sleep(20);
        }
        assertTrue(logged("onStart: service not initialized"));
        controller.destroy();
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HotspotService")) {
            if (item.type == Log.ERROR && item.msg.endsWith(": " + message)) {
                return true;
            }
        }
        return false;
    }
}
