/*
 * Checks SpeedTestService's choice to measure or skip, which depends on the Wi-Fi state set
 * through onWifi, rows in WifiSpeedTestTable and the lastTestedWifiSSID preference. A local
 * HttpServer started before each test serves the download. The measures helper starts a fresh
 * service and tells a skip from a measurement by whether the service stopped itself during its
 * start command. Results are read back from preferences keyed by network name.
 */
package com.ixvirio.databooster.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.format.DateUtils;

import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.db.WifiSpeedTestTable;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/**
 * When SpeedTestService measures: not off Wi-Fi, not on the network tested last, not on one with
 * a test younger than three days, unless the refresh button asked; a network whose name is hidden
 * is measured too.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestRulesTest {

    /**
     * Points at the port each test's local server listens on; the query sets the size and pace of
     * the download.
     */
    private static final String URL = "http://127.0.0.1:18765/download?bytes=98304&rate=131072";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        PreferencesResolver.putBoolean(resolver, "com.ixvirio.databooster.pref.initanimationshown", true);
    }

    @After
    public void stopServer() {
        // Stops at once, so the port is free for the next test's server.
        server.stop(0);
    }

    /** Connects Wi-Fi; a null ssid is a network whose name the system does not give. */
    public static void onWifi(Context context, String ssid) throws Exception {
        // Sets both WifiManager and ConnectivityManager, so code reading either one sees a
        // completed, connected Wi-Fi network with an address.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        // Null becomes WifiManager.UNKNOWN_SSID, the value the system gives when it withholds the
        // name.
        shadowOf(info).setSSID(ssid == null ? WifiManager.UNKNOWN_SSID : ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    private void testedDaysAgo(String ssid, int days) {
        ContentValues row = new ContentValues();
        row.put("ssid", ssid);
        row.put("speed", 1000L);
        // Ages the row by whole days, so 2 and 4 fall on either side of the three-day limit.
        row.put("timestamp", System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS);
        resolver.insert(WifiSpeedTestTable.CONTENT_URI, row);
    }

    /** Starts the service as the app does and returns whether it measured (false: it skipped). */
    private boolean measures(boolean refreshButton) throws Exception {
        Intent intent = new Intent(app, SpeedTestService.class).putExtra("causedByRefreshButton", refreshButton)
                .putExtra("urls", new String[] {URL});
        ServiceController<SpeedTestService> service = Robolectric.buildService(SpeedTestService.class, intent).create()
                .startCommand(0, 1);
        // A skip stops the service within the start command itself; anything else means a
        // measurement is under way.
        if (shadowOf(service.get()).isStoppedBySelf()) {
            return false;
        }
        // The measurement's results reach the main looper, so it is idled every 20 ms for up to
        // five seconds until the service stops itself.
        for (long end = System.currentTimeMillis() + 5000; !shadowOf(service.get()).isStoppedBySelf()
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        return true;
    }

    @Test
    public void skipsOffWifiTheLastNetworkAndRecentTestsUnlessTheButtonAsks() throws Exception {
        // No Wi-Fi yet, so the service skips.
        assertFalse(measures(false));

        PreferencesResolver.putString(resolver, "lastTestedWifiSSID", "Home");
        onWifi(app, "Home");
        // The same name as lastTestedWifiSSID, so the service skips.
        assertFalse(measures(false));

        testedDaysAgo("Office", 2);
        onWifi(app, "Office");
        // Tested two days ago, under three, so it skips unless the refresh button asks.
        assertFalse(measures(false));
        assertTrue(measures(true));
        // The measured speed is stored under speedWifi plus the network name.
        assertTrue(PreferencesResolver.getLong(resolver, "speedWifiOffice", 0) > 100000);
        assertTrue(PreferencesResolver.contains(resolver, "lastUpdateOffice"));
        assertEquals("Office", PreferencesResolver.getString(resolver, "lastTestedWifiSSID", null));

        testedDaysAgo("Cafe", 4);
        onWifi(app, "Cafe");
        // Four days old, so it is measured without the button and becomes the network tested last.
        assertTrue(measures(false));
        assertEquals("Cafe", PreferencesResolver.getString(resolver, "lastTestedWifiSSID", null));
    }

    @Test
    public void networkWithoutANameIsMeasuredOnceLikeANamedOne() throws Exception {
        onWifi(app, null);
        assertTrue(measures(false));
        // The hidden name is stored as UNKNOWN_SSID, keyed like any other name.
        assertTrue(PreferencesResolver.getLong(resolver, "speedWifi" + WifiManager.UNKNOWN_SSID, 0) > 100000);
        // It is now the network tested last, so a second start skips.
        assertFalse(measures(false));
    }
}
