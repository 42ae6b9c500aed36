package com.ixvirio.databooster.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.MobileTrafficTable;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.db.WifiTrafficTable;
import com.ixvirio.databooster.controller.models.DataUsageCalculator;
import com.ixvirio.databooster.controller.models.DataUsageHintsHelper;
import com.ixvirio.databooster.controller.models.HotspotSettings;
import com.ixvirio.databooster.controller.receivers.HotspotStatusReceiver;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen: traffic split, saving percentage and quality from the provider's traffic
 * tables, the boost state in the action-bar subtitle, the lamp of a data-plan hint and the
 * refresh on STATS_CHANGED.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageMainScreenJobTest {

    private static final long MB = 1024L * 1024L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * DataUsageCalculator is a process-wide singleton holding the last totals and cursors, which
     * the test application does not reset.
     */
    @Before
    @After
    public void forgetCalculator() {
        ReflectionHelpers.setStaticField(DataUsageCalculator.class, "instance", null);
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /** One row of traffic, inserted through the provider as TrafficStatsCollector does. */
    static void insertTraffic(Context context, Uri table, int uid, long bytes, long date) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("date", date);
        values.put("bytes", bytes);
        values.put("sim", "sim123");
        values.put("statsUnionQuery", "");
        context.getContentResolver().insert(table, values);
    }

    static PerformanceActivity startMainScreen(Context context) {
        PerformanceActivity main = Robolectric.buildActivity(PerformanceActivity.class,
                new Intent(context, PerformanceActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The colour the title receiver gave the action bar. */
    static int barColor(android.app.Activity activity) {
        View container = activity.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
        Object background = ReflectionHelpers.getField(container, "mBackground");
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    /** A completed Wi-Fi connection, as HotspotUtil.isWifiConnected checks it. */
    private static void connectWifi(Context context) throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setSSID("\"Cafe\"");
        shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 0, 1}));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void mainScreenShowsSplitQualityAndBoostStateAndRefreshesOnStatsChanged() {
        long now = System.currentTimeMillis();
        insertTraffic(app, new WifiTrafficTable().getContentUri(), 10050, 300 * MB, now);
        insertTraffic(app, new MobileTrafficTable().getContentUri(), 10050, 100 * MB, now);
        PreferencesResolver.putBoolean(resolver, "com.ixvirio.databooster.pref.initanimationshown", true);

        PerformanceActivity main = startMainScreen(app);
        assertEquals("300 MB", text(main, R.id.qualityscale_wifi));
        assertEquals("100 MB", text(main, R.id.qualityscale_mobile));
        assertEquals("75%", text(main, R.id.qualityscale_percentage));
        assertEquals("Excellent", text(main, R.id.qualityscale_quality));
        assertEquals(View.GONE, main.findViewById(R.id.qualityscale_warning).getVisibility());

        HotspotSettings.getInstance(app).enableBoost(false, null);
        HotspotStatusReceiver.sendBoostStatusBroadcast(app, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Boost disabled", main.getSupportActionBar().getSubtitle());
        assertEquals(Color.GRAY, barColor(main));

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        insertTraffic(app, new MobileTrafficTable().getContentUri(), 10060, 200 * MB, now);
        app.sendBroadcast(new Intent("com.ixvirio.databooster.action.STATS_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("300 MB", text(main, R.id.qualityscale_mobile));
        assertEquals("50%", text(main, R.id.qualityscale_percentage));
        assertEquals("Very good", text(main, R.id.qualityscale_quality));
    }

    @Test
    public void noTrafficShowsTheNoDataWarning() {
        PreferencesResolver.putBoolean(resolver, "com.ixvirio.databooster.pref.initanimationshown", true);
        PerformanceActivity main = startMainScreen(app);
        assertEquals("0 B", text(main, R.id.qualityscale_wifi));
        assertEquals(View.VISIBLE, main.findViewById(R.id.qualityscale_warning).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.qualityscale_percentage).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.qualityscale_quality).getVisibility());
    }

    @Test
    public void subtitleFollowsHotspotStatusAndReplaysItWhenBoostIsEnabledAgain() throws Exception {
        PerformanceActivity main = startMainScreen(app);
        Intent status = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");

        app.sendBroadcast(status.putExtra("status", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Boost ready", main.getSupportActionBar().getSubtitle());
        assertEquals(Color.RED, barColor(main));

        HotspotSettings.getInstance(app).enableBoost(false, null);
        HotspotStatusReceiver.sendBoostStatusBroadcast(app, null);
        app.sendBroadcast(status.putExtra("status", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Boost disabled", main.getSupportActionBar().getSubtitle());

        connectWifi(app);
        HotspotSettings.getInstance(app).enableBoost(true, null);
        HotspotStatusReceiver.sendBoostStatusBroadcast(app, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Boosting", main.getSupportActionBar().getSubtitle());
        assertEquals(Color.BLUE, barColor(main));
    }

    @Test
    public void dataPlanHintTakesTheHeaderAndItsLampOpensTheHint() {
        PreferencesResolver.putLong(resolver, "com.ixvirio.databooster.pref.dataplandataamountbytes", 100 * MB);
        PreferencesResolver.putInt(resolver, "com.ixvirio.databooster.pref.dataplanfirstday",
                java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH));
        PreferencesResolver.putString(resolver, "com.ixvirio.databooster.pref.dataplantype", "dataPlanTypeMonthly");
        insertTraffic(app, new MobileTrafficTable().getContentUri(), 10050, 96 * MB, System.currentTimeMillis());

        PerformanceActivity main = startMainScreen(app);
        assertEquals("96% of your data plan is used", main.getSupportActionBar().getTitle());
        assertNull(main.getSupportActionBar().getSubtitle());
        assertEquals(96, ((ProgressBar) main.findViewById(R.id.qualityscale_progress)).getProgress());
        assertTrue(main.optionsMenu.findItem(R.drawable.ic_lamp).isVisible());
        assertFalse(main.optionsMenu.findItem(R.drawable.ic_share).isVisible());

        HotspotSettings.getInstance(app).enableBoost(false, null);
        HotspotStatusReceiver.sendBoostStatusBroadcast(app, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportActionBar().getSubtitle());

        ((MenuWrapper) main.optionsMenu).unwrap().performIdentifierAction(R.drawable.ic_lamp, 0);
        Intent hint = shadowOf(main).getNextStartedActivity();
        assertEquals(UsageHintActivity.class.getName(), hint.getComponent().getClassName());
        assertEquals(DataUsageHintsHelper.HintType.DATA_PLAN_ALMOST_EXCEEDED, hint.getSerializableExtra("hintType"));
    }
}
