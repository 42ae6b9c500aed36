/*
 * Follows DataboosterService from boot through three collection rounds and checks the rows booked
 * in the Wi-Fi and mobile traffic tables. Counters come from ShadowUidTrafficStats and setTotals.
 * The service works on its own scheduler thread, so each round is awaited by polling the count of
 * STATS_CHANGED broadcasts. The await and broadcasts helpers are shared with other job tests.
 */
package com.ixvirio.databooster.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixvirio.databooster.controller.db.MobileTrafficTable;
import com.ixvirio.databooster.controller.db.WifiTrafficTable;
import com.ixvirio.databooster.controller.models.ShadowUidTrafficStats;
import com.ixvirio.databooster.controller.receivers.StateChangedReceiver;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import static com.ixvirio.databooster.controller.models.DataTrafficRulesTest.map;
import static com.ixvirio.databooster.controller.models.DataTrafficRulesTest.perApp;
import static com.ixvirio.databooster.controller.models.DataTrafficRulesTest.setTotals;

/**
 * Traffic collection: the service started at boot collects on its own schedule, boot's relative
 * dump and a screen's RESUME collect at once, each round books per-app increases and the rest to
 * the OS UID in the table of the active network and broadcasts STATS_CHANGED; a network going
 * down flushes its counters into its own table.
 */
@RunWith(RobolectricTestRunner.class)
public class DataCollectionJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DataboosterService> service;

    @After
    public void stopService() {
        // Stays null if the test fails before building the service; otherwise the service is
        // destroyed so it does not carry into the next test.
        if (service != null) {
            service.destroy();
        }
    }

    /** Waits for the service's scheduler thread. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times, 20 ms apart, so about ten seconds, then checks once more, so a
        // condition that never held fails the test with an AssertionError.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    public static int broadcasts(Application app, String action) {
        int count = 0;
        // Copies the list first because the service thread can add broadcasts while they are being
        // counted.
        for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void bootStartsCollectingResumeBooksAtOnceAndNetworkDownFlushes() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowUidTrafficStats.setUidRxBytes(1000, 4000);
        ShadowUidTrafficStats.setUidRxBytes(1013, 1000);
        setTotals(10000, 2000);

        new StateChangedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent boot = shadowOf(app).getNextStartedService();
        // Resolving the started intent checks where it lands rather than how it was built.
        assertEquals(DataboosterService.class.getName(),
                app.getPackageManager().resolveService(boot, 0).serviceInfo.name);
        service = Robolectric.buildService(DataboosterService.class, boot).create();
        // The round on create records the current counters as the baseline that the next round
        // subtracts.
        await(() -> broadcasts(app, "com.ixvirio.databooster.action.STATS_CHANGED") == 1); // snapshot

        // Boot's relative dump reaches the running service and books the increase at once.
        ShadowUidTrafficStats.setUidRxBytes(1000, 7000);
        ShadowUidTrafficStats.setUidRxBytes(1013, 1500);
        setTotals(15000, 2000);
        // The controller still holds the boot intent, so this delivers it again as the relative
        // dump.
        service.startCommand(0, 1);
        await(() -> broadcasts(app, "com.ixvirio.databooster.action.STATS_CHANGED") == 2);
        // UID 1000 rose from 4000 to 7000 and 1013 from 1000 to 1500, which is 3500 in all. The
        // first total rose from 10000 to 15000, and the 1500 not covered by app increases is
        // booked under key 1.
        assertEquals(map(1000, 3000, 1013, 500, 1, 1500), perApp(app, new WifiTrafficTable().getContentUri()));

        ShadowUidTrafficStats.setUidRxBytes(1000, 8000);
        setTotals(16000, 2000);
        service.withIntent(new Intent(app, DataboosterService.class)
                .setAction(DataboosterService.ACTION_APPLICATION_RESUME)).startCommand(0, 2);
        await(() -> broadcasts(app, "com.ixvirio.databooster.action.STATS_CHANGED") == 3);
        // Only UID 1000 moved, by 1000, matching the rise of the first total, so key 1 stays at
        // 1500 and UID 1000 reaches 4000.
        assertEquals(map(1000, 4000, 1013, 500, 1, 1500), perApp(app, new WifiTrafficTable().getContentUri()));

        // Mobile data goes down: what it moved since is flushed into the mobile table.
        ShadowUidTrafficStats.setUidRxBytes(1000, 9000);
        setTotals(17000, 3000);
        Intent down = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
                ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                        NetworkInfo.State.DISCONNECTED));
        // The active network is still Wi-Fi. The intent's own network info names the mobile
        // network that went down, and the flush goes to that network's table.
        new StateChangedReceiver().onReceive(app, down);
        Intent dump = shadowOf(app).getNextStartedService();
        assertEquals(DataboosterService.class.getName(),
                app.getPackageManager().resolveService(dump, 0).serviceInfo.name);
        service.withIntent(dump).startCommand(0, 3);
        // UID 1000 moved 1000 and the first total rose by the same 1000, so the mobile table holds
        // that UID alone and the Wi-Fi rows stay as they were.
        await(() -> perApp(app, new MobileTrafficTable().getContentUri()).equals(map(1000, 1000)));
        assertEquals(map(1000, 4000, 1013, 500, 1, 1500), perApp(app, new WifiTrafficTable().getContentUri()));
    }
}
