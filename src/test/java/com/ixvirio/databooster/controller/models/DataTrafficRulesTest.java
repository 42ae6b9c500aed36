/*
 * Drives TrafficStatsCollector through Wi-Fi rounds using Robolectric's traffic counters, then
 * reads the booked per-app bytes back through the Wi-Fi table's per-app URI. The interface total
 * accumulates across rounds in total. Each round sets the per-UID counters and that total before
 * collecting, so every round's booking is measured against the previous round's snapshot.
 */
package com.ixvirio.databooster.controller.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.db.WifiTrafficTable;
import com.ixvirio.databooster.controller.models.TrafficStatsCollector.NetworkType;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules a collecting round books by: per-app increases against the last snapshot, the rest
 * of the interface total to the OS (or, while tethering, the tethered) UID, and the one-time
 * check for doubled per-app counters. Rounds run as a network-down DUMP runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTrafficRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TrafficStatsCollector collector = new TrafficStatsCollector(app);
    private int total;

    /** Sets the counters (per-UID pairs, then the interface total) and runs one wifi round. */
    private void round(int totalIncrease, long... uidBytes) throws InterruptedException {
        // The arguments must come as uid, bytes pairs.
        for (int i = 0; i < uidBytes.length; i += 2) {
            ShadowUidTrafficStats.setUidRxBytes((int) uidBytes[i], uidBytes[i + 1]);
        }
        total += totalIncrease;
        // Only received Wi-Fi bytes are set and mobile stays at zero, so a round's whole increase
        // is Wi-Fi traffic.
        setTotals(total, 0);
        collector.enqueueStatsCollectingForNetworkType(NetworkType.WIFI);
        Thread.sleep(2); // rows are keyed by uid and millisecond, as rounds 15 s apart are
    }

    public static void setTotals(int all, int mobile) {
        ShadowTrafficStats.setTotalRxBytes(all);
        ShadowTrafficStats.setTotalTxBytes(0);
        ShadowTrafficStats.setMobileRxBytes(mobile);
        ShadowTrafficStats.setMobileTxBytes(0);
    }

    /** The per-app list a screen reads: uid to bytes summed over all rows. */
    public static Map<Integer, Long> perApp(Context context, Uri table) {
        Map<Integer, Long> apps = new HashMap<Integer, Long>();
        Cursor c = context.getContentResolver().query(Uri.withAppendedPath(table, "applicationTotalSuffix"),
                null, null, null, null);
        while (c.moveToNext()) {
            // Column 0 is the uid and column 1 the bytes summed over its rows.
            apps.put(c.getInt(0), c.getLong(1));
        }
        c.close();
        return apps;
    }

    /** A per-app list from uid, bytes pairs. */
    public static Map<Integer, Long> map(long... pairs) {
        Map<Integer, Long> m = new HashMap<Integer, Long>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((int) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    @Test
    public void restOfTotalGoesToOsOrTetheredUidAndAppsAboveTotalAreDropped() throws Exception {
        round(1000, 1000, 2000);              // first round: snapshot only
        round(5000, 1000, 4000);              // app 2000 of 5000
        // In round two the interface total rose by 5000 and uid 1000's counter went from 2000 to
        // 4000, so 2000 goes to uid 1000 and the other 3000 to uid 1.
        assertEquals(map(1000, 2000, 1, 3000), perApp(app, new WifiTrafficTable().getContentUri()));

        // A Wi-Fi hotspot on: the rest goes to the tethered UID. A UID first counted now books
        // its whole counter.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Class<?> service = ReflectionHelpers.getField(wifi, "mService").getClass().getInterfaces()[0];
        // Replaces the WifiManager's service with a proxy of that service's first interface. The
        // proxy answers only getWifiApEnabledState, with the enabled state, and every other call
        // returns null.
        ReflectionHelpers.setField(wifi, "mService", Proxy.newProxyInstance(service.getClassLoader(),
                new Class<?>[] {service}, (proxy, method, args) ->
                        "getWifiApEnabledState".equals(method.getName()) ? WifiManager.WIFI_AP_STATE_ENABLED : null));
        round(3000, 1000, 5000, 1013, 700);
        // In round three uid 1000 takes 1000 and the newly seen 1013 takes its whole 700, which
        // leaves 1300 of the 3000 for uid 3.
        assertEquals(map(1000, 3000, 1013, 700, 1, 3000, 3, 1300),
                perApp(app, new WifiTrafficTable().getContentUri()));

        // Apps moved more than the interfaces: only the total is booked, all of it to the rest.
        round(400, 1000, 5600);
        // In round four uid 1000's counter rose by 600 while the total rose by only 400, so the
        // app increase is dropped and all 400 go to uid 3, giving 1700.
        assertEquals(map(1000, 3000, 1013, 700, 1, 3000, 3, 1700),
                perApp(app, new WifiTrafficTable().getContentUri()));
    }

    @Test
    public void doubledAppCountersAreHalvedFromTheRoundTheyAreFound() throws Exception {
        round(1000, 1000, 2000);
        round(5000, 1000, 11000);             // apps 9000 > 1.5 * 5000: really 4500
        // 9000 exceeds 1.5 × 5000 = 7500, so the flag is stored and the app's share is halved to
        // 4500, which leaves 500 for uid 1.
        assertTrue(PreferencesResolver.getBoolean(app.getContentResolver(), "doublingBugPresent"));
        assertEquals(map(1000, 4500, 1, 500), perApp(app, new WifiTrafficTable().getContentUri()));

        round(1500, 1000, 13000);             // the same collector halves: 1000 of 1500
        // The counter's rise of 2000 halves to 1000, leaving 500 of the 1500 for uid 1; the sums
        // become 5500 and 1000.
        assertEquals(map(1000, 5500, 1, 1000), perApp(app, new WifiTrafficTable().getContentUri()));
    }
}
