package com.ixvirio.databooster.controller.models;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.SystemClock;

import com.ixvirio.databooster.controller.NetworkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Issue4ProbeTest {
    @Test
    public void probe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("PROBE now=" + System.currentTimeMillis() + " sysclock=" + SystemClock.currentThreadTimeMillis());
        System.out.println("PROBE uid1000=" + TrafficStats.getUidRxBytes(1000));
        ShadowUidTrafficStats.setUidRxBytes(1000, 1234);
        System.out.println("PROBE uid1000 after=" + TrafficStats.getUidRxBytes(1000) + " tx=" + TrafficStats.getUidTxBytes(1000));
        System.out.println("PROBE tether=" + NetworkUtil.isTehthering(app));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        System.out.println("PROBE active=" + cm.getActiveNetworkInfo());
        android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        java.lang.reflect.Field f = android.net.wifi.WifiManager.class.getDeclaredField("mService");
        f.setAccessible(true);
        System.out.println("PROBE mService=" + f.get(wm) + " type=" + f.getType());
        Object proxy = java.lang.reflect.Proxy.newProxyInstance(f.getType().getClassLoader(), new Class<?>[] {f.getType()},
            (o, m, a) -> "getWifiApEnabledState".equals(m.getName()) ? 13 : null);
        f.set(wm, proxy);
        System.out.println("PROBE tether2=" + NetworkUtil.isTehthering(app) + " same=" + (wm == app.getApplicationContext().getSystemService(Context.WIFI_SERVICE)));
        SystemClock.setCurrentTimeMillis(1700000000000L);
        System.out.println("PROBE now2=" + System.currentTimeMillis() + " cal=" + java.util.Calendar.getInstance().getTimeInMillis()+ " tz=" + java.util.TimeZone.getDefault().getID());
    }
}
