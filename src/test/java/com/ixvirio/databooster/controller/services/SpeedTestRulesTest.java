package com.ixvirio.databooster.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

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

@RunWith(RobolectricTestRunner.class)
public class SpeedTestRulesTest {

    private static final String URL = "http://127.0.0.1:18765/download?bytes=98304&rate=131072";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        PreferencesResolver.putBoolean(app.getContentResolver(), "com.ixvirio.databooster.pref.initanimationshown", true);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void onWifi(String ssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        }
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    private ServiceController<SpeedTestService> run(boolean refresh, String... urls) throws Exception {
        Intent intent = new Intent(app, SpeedTestService.class).putExtra("causedByRefreshButton", refresh);
        if (urls.length > 0) intent.putExtra("urls", urls);
        ServiceController<SpeedTestService> service = Robolectric.buildService(SpeedTestService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 5000;
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return service;
    }

    @Test
    public void hiddenSsid() throws Exception {
        onWifi(null);
        ServiceController<SpeedTestService> s = run(false, URL);
        System.out.println("stopped " + shadowOf(s.get()).isStoppedBySelf());
    }

    @Test
    public void failures() throws Exception {
        ServiceController<SpeedTestService> s = run(true, "http://127.0.0.1:18765/download?bytes=-1", URL);
        System.out.println("stopped " + shadowOf(s.get()).isStoppedBySelf() + " " + PreferencesResolver.getLong(app.getContentResolver(), "speed3g", 0));
        s = run(true, "http://127.0.0.1:18765/download?bytes=-1", "http://127.0.0.1:18765/nothing");
        System.out.println("stopped " + shadowOf(s.get()).isStoppedBySelf() + " " + PreferencesResolver.getBoolean(app.getContentResolver(), "speedTestServiceRunning"));
        for (Intent i : shadowOf(app).getBroadcastIntents()) System.out.println(i + " " + i.getIntExtra("testState", -5));
    }
}
