package com.ixvirio.databooster.ui.activities;

import static com.ixvirio.databooster.controller.models.DataUsagePeriodJobTest.insert;
import static com.ixvirio.databooster.controller.services.SpeedTestRulesTest.onWifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.MobileTrafficTable;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.db.WifiTrafficTable;
import com.ixvirio.databooster.controller.models.DataUsageHintsHelper;
import com.ixvirio.databooster.controller.models.HotspotSettings;
import com.ixvirio.databooster.controller.receivers.HotspotStatusReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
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

    @After
    public void restoreAsyncTaskExecutor() {
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static PerformanceActivity startMainScreen(Context context) {
        return start(PerformanceActivity.class, new Intent(context, PerformanceActivity.class));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The colour the title receiver gave the action bar. */
    static int barColor(Activity activity) {
        View container = activity.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
        Object background = ReflectionHelpers.getField(container, "mBackground");
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    @Test
    public void mainScreenShowsSplitQualityAndBoostStateAndRefreshesOnStatsChanged() {
        long now = System.currentTimeMillis();
        insert(resolver, new WifiTrafficTable().getContentUri(), 10050, 300 * MB, now);
        insert(resolver, new MobileTrafficTable().getContentUri(), 10050, 100 * MB, now);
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
        insert(resolver, new MobileTrafficTable().getContentUri(), 10060, 200 * MB, now);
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

        onWifi(app, "\"Cafe\"");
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
        insert(resolver, new MobileTrafficTable().getContentUri(), 10050, 96 * MB, System.currentTimeMillis());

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
