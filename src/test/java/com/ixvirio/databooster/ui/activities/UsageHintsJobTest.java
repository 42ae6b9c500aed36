/*
 * Follows each way a hint is reached: the boost hint from the main screen's percentage and quality
 * label, and the usage hint from the lamp menu item, from DataboosterService's data-plan
 * notification and straight from DataUsageHintsHelper. Plans and traffic are seeded through
 * PreferencesResolver and DataUsagePeriodJobTest.insert before any screen opens. Button targets
 * are read with next. A shown usage hint must set a stored flag that makes both the lamp and a
 * fresh helper stop offering it.
 */
package com.ixvirio.databooster.ui.activities;

import static com.ixvirio.databooster.controller.models.DataUsagePeriodJobTest.insert;
import static com.ixvirio.databooster.ui.activities.UsageMainScreenJobTest.start;
import static com.ixvirio.databooster.ui.activities.UsageMainScreenJobTest.startMainScreen;
import static com.ixvirio.databooster.ui.activities.UsageMainScreenJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.MobileTrafficTable;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.db.WifiTrafficTable;
import com.ixvirio.databooster.controller.models.DataUsageCalculator;
import com.ixvirio.databooster.controller.models.DataUsageHintsHelper;
import com.ixvirio.databooster.controller.models.DataUsageHintsHelper.HintType;
import com.ixvirio.databooster.controller.services.DataboosterService;
import com.ixvirio.databooster.ui.dialogs.ShareDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Hints: the boost hint from the main screen's percentage and label, the usage hint from the lamp
 * and from a data-plan notification, their buttons, and a shown hint marked so the lamp goes.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageHintsJobTest {

    private static final String PREF = "com.ixvirio.databooster.pref.";
    private static final long MB = 1024L * 1024L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /** A monthly plan of 100 MB whose cycle starts today, far from its end, with mobileMb used. */
    private void planWithMobileUse(long mobileMb) {
        PreferencesResolver.putLong(resolver, PREF + "dataplandataamountbytes", 100 * MB);
        PreferencesResolver.putInt(resolver, PREF + "dataplanfirstday", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        PreferencesResolver.putString(resolver, PREF + "dataplantype", "dataPlanTypeMonthly");
        insert(resolver, new MobileTrafficTable().getContentUri(), 10050, mobileMb * MB, System.currentTimeMillis());
    }

    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Intents for the rating page and the Wi-Fi picker carry only an action, so that is
        // returned; named classes come back short, relative to the package, as in
        // ".ui.activities.PerformanceActivity".
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction();
    }

    @Test
    public void boostHintOpensFromPercentageAndLabelWithItsButtons() {
        PreferencesResolver.putBoolean(resolver, PREF + "initanimationshown", true);
        // 300 MB over Wi-Fi against 100 MB mobile rates the boost Excellent.
        insert(resolver, new WifiTrafficTable().getContentUri(), 10050, 300 * MB, System.currentTimeMillis());
        insert(resolver, new MobileTrafficTable().getContentUri(), 10050, 100 * MB, System.currentTimeMillis());
        PerformanceActivity main = startMainScreen(app);
        main.findViewById(R.id.qualityscale_percentage).performClick();
        Intent excellent = shadowOf(main).getNextStartedActivity();
        // The click's intent names the hint through the INTENT_HINT_TYPE extra.
        assertEquals(HintType.EXCELLENT, excellent.getSerializableExtra(BaseHintActivity.INTENT_HINT_TYPE));
        BoostHintActivity hint = start(BoostHintActivity.class, excellent);
        assertEquals("Your boost is Excellent!", text(hint, R.id.boost_hint_title));
        assertEquals("Your boost is Excellent. Most of your data goes over Wi-Fi.",
                text(hint, R.id.boost_hint_excellent_descr));
        // Rate starts a plain view intent; Share shows the app's ShareDialog.
        hint.findViewById(R.id.boost_hint_excellent_rate).performClick();
        assertEquals(Intent.ACTION_VIEW, next(hint));
        hint.findViewById(R.id.boost_hint_excellent_share).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);

        // 1000 MB more mobile, 1100 against 300, drops the rating to Fair; a new main screen reads
        // the new totals.
        insert(resolver, new MobileTrafficTable().getContentUri(), 10050, 1000 * MB, System.currentTimeMillis());
        main = startMainScreen(app);
        // The quality label opens the same boost hint as the percentage.
        main.findViewById(R.id.qualityscale_quality).performClick();
        hint = start(BoostHintActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Your boost is Fair", text(hint, R.id.boost_hint_title));
        assertEquals("Your boost is Fair because most of your data goes over the mobile network.",
                text(hint, R.id.boost_hint_poor_descr));
        hint.findViewById(R.id.boost_hint_wifi).performClick();
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, next(hint));
        hint.findViewById(R.id.boost_hint_account).performClick();
        assertEquals(".ui.activities.PersonalHotspotSettingsActivity", next(hint));
    }

    @Test
    public void lampOpensTheUsageHintWhichIsMarkedShownSoTheLampGoes() {
        planWithMobileUse(96);
        // The controller is kept so the main screen can be paused and resumed later.
        ActivityController<PerformanceActivity> controller =
                Robolectric.buildActivity(PerformanceActivity.class, new Intent(app, PerformanceActivity.class)).setup();
        PerformanceActivity main = controller.get();
        // 96% is used and no hint has been shown yet, so the lamp is in the menu.
        assertTrue(main.optionsMenu.findItem(R.drawable.ic_lamp).isVisible());
        ((MenuWrapper) main.optionsMenu).unwrap().performIdentifierAction(R.drawable.ic_lamp, 0);
        UsageHintActivity hint = start(UsageHintActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("96% of your data plan is used", text(hint, R.id.hint_data_plan_title));
        assertEquals("4 MB left", text(hint, R.id.hint_data_plan_saving));
        assertTrue(text(hint, R.id.hint_data_plan_descr).startsWith("4 MB left, with "));
        // Showing the hint stores the almost-exceeded flag.
        assertTrue(PreferencesResolver.getBoolean(resolver, PREF + "hintalmostexcedeed"));
        hint.findViewById(R.id.hint_data_plan_settings).performClick();
        assertEquals(".ui.activities.PersonalHotspotSettingsActivity", next(hint));

        // Pausing, resuming and idling the looper makes the screen check the stored flag again:
        // the lamp is gone and the share item shows instead.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.optionsMenu.findItem(R.drawable.ic_lamp).isVisible());
        assertTrue(main.optionsMenu.findItem(R.drawable.ic_share).isVisible());
    }

    @Test
    public void dataPlanNotificationOpensTheHintWhichClearsTheNotifications() throws Exception {
        planWithMobileUse(96);
        // create() starts the service's work on a background executor; the loop polls up to 200 ×
        // 50 ms, about 10 s, until a notification has been posted.
        ServiceController<DataboosterService> service = Robolectric.buildService(DataboosterService.class).create();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int wait = 0; wait < 200 && shadowOf(notifications).getAllNotifications().isEmpty(); wait++) {
            Thread.sleep(50);
        }
        // The executor is read before destroy so the test can wait for its threads to finish,
        // leaving no background work running after this test.
        ExecutorService collector = ReflectionHelpers.getField(service.get(), "scheduledExecutor");
        service.destroy();
        assertTrue(collector.awaitTermination(10, TimeUnit.SECONDS));

        Notification almostUsed = shadowOf(notifications).getNotification(
                DataboosterService.NotificationDataPlan.ALMOST_USED.id());
        // getSavedIntent unwraps the Intent inside the notification's PendingIntent, which the
        // test then starts by hand.
        Intent open = shadowOf(almostUsed.contentIntent).getSavedIntent();
        UsageHintActivity hint = start(UsageHintActivity.class, open);
        assertEquals(HintType.DATA_PLAN_ALMOST_EXCEEDED, open.getSerializableExtra(BaseHintActivity.INTENT_HINT_TYPE));
        assertEquals("96% of your data plan is used", text(hint, R.id.hint_data_plan_title));
        // Opening the hint cancels the service's notifications.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Once shown, the helper finds no hint: the intent it then gives sends the user home.
        DataUsageCalculator.getInstance().recalculate(resolver, DataUsageCalculator.CalculationPlan.TOTALS_AND_DATA, -1);
        DataUsageHintsHelper helper = new DataUsageHintsHelper(app);
        assertFalse(helper.shouldShowHint(DataUsageCalculator.getInstance()));
        // With no hint to show, the helper's intent still opens UsageHintActivity, which finishes
        // at once and forwards to the main screen.
        hint = start(UsageHintActivity.class, helper.getHintActivityIntent());
        assertTrue(hint.isFinishing());
        assertEquals(".ui.activities.PerformanceActivity", next(hint));
    }

    @Test
    public void exceededPlanGivesTheExceededInCycleHintOnce() {
        planWithMobileUse(120);
        DataUsageCalculator calc = DataUsageCalculator.getInstance();
        calc.recalculate(resolver, DataUsageCalculator.CalculationPlan.TOTALS_AND_DATA, -1);
        DataUsageHintsHelper helper = new DataUsageHintsHelper(app);
        // 120 MB of a 100 MB plan is past the plan, so the helper picks the exceeded hint.
        assertTrue(helper.shouldShowHint(calc));
        assertEquals(app.getString(R.string.HintExceededTitle), helper.getTitle());
        UsageHintActivity hint = start(UsageHintActivity.class, helper.getHintActivityIntent());
        // All traffic is mobile, so the boost is Poor at 0% and nothing was saved.
        assertEquals("Poor, 0%", text(hint, R.id.hint_data_plan_boost));
        assertEquals("Nothing saved", text(hint, R.id.hint_data_plan_saving));
        hint.findViewById(R.id.hint_improve_boost_wifi).performClick();
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, next(hint));
        // Showing this hint stores hintexcedeedincycle, and a brand-new helper honours it, so the
        // limit lives in storage, not in the helper's fields.
        assertTrue(PreferencesResolver.getBoolean(resolver, PREF + "hintexcedeedincycle"));
        assertFalse(new DataUsageHintsHelper(app).shouldShowHint(calc));
    }
}
