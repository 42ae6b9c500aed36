/*
 * Exercises the data-plan checks that run on each DataboosterService round. The plan is stored
 * through PreferencesResolver under the PREF prefix, and usage is inserted into the mobile traffic
 * table. The tick helper drives one round and waits for its STATS_CHANGED broadcast, so
 * notifications can then be read from ShadowNotificationManager. A posted warning is checked by
 * inflating its RemoteViews and by the target of its content intent. Cancelling all notifications
 * and ticking again shows that the record kept in preferences stops a repeat.
 */
package com.ixvirio.databooster.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.MobileTrafficTable;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.models.DataUsageHintsHelper;
import com.ixvirio.databooster.controller.models.ShadowUidTrafficStats;
import com.ixvirio.databooster.ui.activities.StartActivity;
import com.ixvirio.databooster.ui.activities.UsageHintActivity;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import static com.ixvirio.databooster.controller.models.DataUsagePeriodJobTest.insert;
import static com.ixvirio.databooster.controller.services.DataCollectionJobTest.await;
import static com.ixvirio.databooster.controller.services.DataCollectionJobTest.broadcasts;

/**
 * Data-plan warnings: every tick of the service checks the plan; almost used (5 % or less left),
 * the last day of a pay-as-you-go plan and the end of a monthly cycle each post their
 * notification once, record it, and open the hint screen or the app when tapped; an expired
 * pay-as-you-go plan posts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DataPlanWarningJobTest {

    /**
     * Prefix of every data-plan preference key this test writes or reads.
     */
    private static final String PREF = "com.ixvirio.databooster.pref.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final NotificationManager manager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    /**
     * Saved so tearDown can undo the zone change one test makes; the default zone is JVM-wide and
     * would leak into later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ServiceController<DataboosterService> service;
    /**
     * Rounds driven so far; also used as the start id of the next startCommand.
     */
    private int ticks;

    /** Each tick ends with STATS_CHANGED once it has a network and a counter to read. */
    @Before
    public void setUp() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowUidTrafficStats.setUidRxBytes(1000, 1);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        TimeZone.setDefault(zone);
    }

    /** One tick at once, as a screen's RESUME gives it. */
    private void tick() throws Exception {
        Intent resume = new Intent(app, DataboosterService.class).setAction(DataboosterService.ACTION_APPLICATION_RESUME);
        if (service == null) {
            // Create alone leads to the first round; later rounds need startCommand.
            service = Robolectric.buildService(DataboosterService.class, resume).create();
        } else {
            service.withIntent(resume).startCommand(0, ticks);
        }
        // A final copy for the lambda. The wait expects exactly one new broadcast per round, so a
        // round that broadcasts twice or not at all fails here.
        final int n = ++ticks;
        await(() -> broadcasts(app, "com.ixvirio.databooster.action.STATS_CHANGED") == n);
    }

    private String text(Notification notification, int id) {
        // The notification carries RemoteViews, so its text is read by inflating them into a view
        // with no parent.
        View view = notification.contentView.apply(app, null);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void almostUsedPlanWarnsOnceAndOpensTheHint() throws Exception {
        PreferencesResolver.putString(resolver, PREF + "dataplantype", "dataPlanTypeMonthly");
        PreferencesResolver.putInt(resolver, PREF + "dataplanfirstday", 1);
        PreferencesResolver.putLong(resolver, PREF + "dataplandataamountbytes", 1000 * 1024);
        // The plan is 1000 KB and 960 KB is booked now, leaving 40 KB, or 4 % of the plan, inside
        // the 5 % margin.
        insert(resolver, new MobileTrafficTable().getContentUri(), 10050, 960 * 1024, System.currentTimeMillis());

        tick();
        Notification warning = notifications.getNotification(DataboosterService.NotificationDataPlan.ALMOST_USED.id());
        assertEquals("Data plan", text(warning, R.id.notification_dataplan_title));
        assertEquals("Only 40 KB left on your monthly plan.", text(warning, R.id.notification_dataplan_descr));
        // The recorded time is what keeps the warning from being posted on the next round.
        assertTrue(PreferencesResolver.getLong(resolver, PREF + "dataplanalmostusednotifiedat") > 0);
        Intent tap = shadowOf(warning.contentIntent).getSavedIntent();
        assertEquals(UsageHintActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(DataUsageHintsHelper.HintType.DATA_PLAN_ALMOST_EXCEEDED, tap.getSerializableExtra("hintType"));

        manager.cancelAll();
        tick();
        // Same usage and same plan, but the recorded warning keeps it from being posted again.
        assertEquals(0, notifications.size());
    }

    @Test
    public void lastPayAsYouGoDayAndMonthlyCycleEndWarnOnce() throws Exception {
        PreferencesResolver.putString(resolver, PREF + "dataplantype", "dataPlanTypeAsYouGo");
        PreferencesResolver.putLong(resolver, PREF + "dataplanstartdate", System.currentTimeMillis());
        PreferencesResolver.putInt(resolver, PREF + "dataplanresetday", 1);
        PreferencesResolver.putLong(resolver, PREF + "dataplandataamountbytes", 1000 * 1024);
        tick();
        Notification expiring = notifications.getNotification(DataboosterService.NotificationDataPlan.ALMOST_EXPIRED.id());
        // A plan started now with a reset day of 1 is on its last day.
        assertEquals("Your data plan expires in 1 day.", text(expiring, R.id.notification_dataplan_descr));
        assertEquals(StartActivity.class.getName(),
                shadowOf(expiring.contentIntent).getSavedIntent().getComponent().getClassName());
        // Only the expiry notice is posted: no usage was inserted, so the almost-used warning
        // stays off.
        assertEquals(1, notifications.size());

        // A monthly cycle ending today, seen at 22:00 local time (21 hours past its last midnight).
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Sets the offset that puts local time at 22 o'clock: at 15:00 UTC the zone becomes GMT+7,
        // and at 23:00 UTC it becomes GMT-1.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 22 - utcHour)));
        // Built after the zone change, so tomorrow is taken from the new local date. Adding a day
        // rolls the month over, so on the 31st the first day becomes 1.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        PreferencesResolver.putString(resolver, PREF + "dataplantype", "dataPlanTypeMonthly");
        // A first day of tomorrow means the current cycle ends today.
        PreferencesResolver.putInt(resolver, PREF + "dataplanfirstday", tomorrow.get(Calendar.DAY_OF_MONTH));
        manager.cancelAll();
        tick();
        Notification end = notifications.getNotification(DataboosterService.NotificationDataPlan.END_OF_BILLING_CYCLE.id());
        assertEquals("Billing cycle ended", text(end, R.id.notification_dataplan_title));
        assertEquals(UsageHintActivity.class.getName(),
                shadowOf(end.contentIntent).getSavedIntent().getComponent().getClassName());
        // Only the end-of-cycle notice is posted; the pay-as-you-go expiry notice does not return
        // after the switch to monthly.
        assertEquals(1, notifications.size());

        manager.cancelAll();
        tick();
        // The end of cycle was recorded, so the same day gives no second notice.
        assertEquals(0, notifications.size());
    }

    @Test
    public void expiredPayAsYouGoPlanPostsNothing() throws Exception {
        PreferencesResolver.putString(resolver, PREF + "dataplantype", "dataPlanTypeAsYouGo");
        // 40 × 24 × 3600 is 3,456,000. Multiplying by 1000L makes it 3,456,000,000 as a long,
        // which is past the int limit of 2,147,483,647.
        PreferencesResolver.putLong(resolver, PREF + "dataplanstartdate",
                System.currentTimeMillis() - 40 * 24 * 3600 * 1000L);
        PreferencesResolver.putInt(resolver, PREF + "dataplanresetday", 30);
        PreferencesResolver.putLong(resolver, PREF + "dataplandataamountbytes", 500 * 1024 * 1024);
        tick();
        // A 30-day plan started 40 days ago has run out, and nothing is posted, not even an expiry
        // notice.
        assertEquals(0, notifications.size());
    }
}
