/*
 * Seeds mobile and Wi-Fi traffic rows with DataUsagePeriodJobTest.insert and installs one labelled
 * package for uid 10050. It then opens DataUsageDetailsActivity from the main screen's details
 * link and checks the chart texts, the pie's mobile value and the rows of the two list fragments.
 * The main looper is idled after setup and after each tab or period change, so work posted to it
 * has run before the assertions. row renders a list row and joins its name, traffic and
 * percentage, so one string comparison checks all three.
 */
package com.ixvirio.databooster.ui.activities;

import static com.ixvirio.databooster.controller.models.DataUsagePeriodJobTest.insert;
import static com.ixvirio.databooster.ui.activities.UsageMainScreenJobTest.startMainScreen;
import static com.ixvirio.databooster.ui.activities.UsageMainScreenJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.MobileTrafficTable;
import com.ixvirio.databooster.controller.db.WifiTrafficTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Per-app details, opened from the main screen: Mobile/Wi-Fi tabs, the period from the calendar
 * item, the pie of the split and the sorted per-app list with bars and percentages.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageDetailsJobTest {

    private static final long MB = 1024L * 1024L;
    private static final long DAY = 24L * 60L * 60L * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Null convertView and parent make the adapter inflate a fresh row on each call.
     */
    private static String row(ListAdapter adapter, int position) {
        View row = adapter.getView(position, null, null);
        return rowText(row, R.id.app_stats_name) + " " + rowText(row, R.id.app_stats_traffic_value) + " "
                + rowText(row, R.id.app_stats_traffic_percentage);
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ListAdapter list(DataUsageDetailsActivity details, int fragmentId) {
        return ((ListFragment) details.getSupportFragmentManager().findFragmentById(fragmentId)).getListAdapter();
    }

    @Test
    public void detailsShowPieAndSortedAppsPerTabAndPeriodFromCalendar() {
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        maps.applicationInfo = new android.content.pm.ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        maps.applicationInfo.uid = 10050;
        maps.applicationInfo.nonLocalizedLabel = "Maps";
        shadowOf(app.getPackageManager()).installPackage(maps);
        // Only uid 10050 maps to a package; per the rows checked below, 1001 and 1002 end up
        // together as "Android system" and 99999 as "Removed apps".
        shadowOf(app.getPackageManager()).setPackagesForUid(10050, maps.packageName);
        ContentResolver resolver = app.getContentResolver();
        long now = System.currentTimeMillis();
        Uri mobile = new MobileTrafficTable().getContentUri();
        insert(resolver, mobile, 10050, 40 * MB, now);
        insert(resolver, mobile, 1001, 20 * MB, now);
        insert(resolver, mobile, 1002, 10 * MB, now);
        insert(resolver, mobile, 99999, 10 * MB, now);
        // Three days old: counted in the all-time totals but left out of the period picked from
        // the calendar below.
        insert(resolver, mobile, 10050, 120 * MB, now - 3 * DAY);
        insert(resolver, new WifiTrafficTable().getContentUri(), 10050, 50 * MB, now);

        PerformanceActivity main = startMainScreen(app);
        main.findViewById(R.id.qualityscale_details).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DataUsageDetailsActivity.class.getName(), open.getComponent().getClassName());
        DataUsageDetailsActivity details =
                Robolectric.buildActivity(DataUsageDetailsActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // All time, Mobile tab: 200 MB mobile against 50 MB Wi-Fi
        assertEquals("200 MB", text(details, R.id.data_usage_chart_value_mobile));
        // Mobile is 40 + 20 + 10 + 10 + 120 = 200 MB of 250 MB in all, so 80%, and Wi-Fi's 50 MB
        // is 20%.
        assertEquals("80%", text(details, R.id.data_usage_chart_percantage_mobile));
        assertEquals("50 MB", text(details, R.id.data_usage_chart_value_wifi));
        assertEquals("20%", text(details, R.id.data_usage_chart_percantage_wifi));
        // 288 is 80% of 360, the mobile share as degrees of the pie.
        assertEquals(288, (int) ReflectionHelpers.getField(details.findViewById(R.id.data_usage_chart), "mobileValue"));
        ListAdapter mobileApps = list(details, R.id.mobile_stats_fragment);
        // Rows are sorted by traffic: Maps at 40 + 120 = 160 MB is 80% of 200, the two system
        // uids' 30 MB is 15%, and 99999's 10 MB is 5%.
        assertEquals(3, mobileApps.getCount());
        assertEquals("Maps 160 MB 80%", row(mobileApps, 0));
        assertEquals("Android system 30 MB 15%", row(mobileApps, 1));
        assertEquals("Removed apps 10 MB 5%", row(mobileApps, 2));
        View bar = mobileApps.getView(0, null, null);
        // On the Mobile tab a row shows only its mobile bar.
        assertEquals(View.VISIBLE, bar.findViewById(R.id.app_stats_progress_mobile).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.app_stats_progress_wifi).getVisibility());

        details.findViewById(R.id.data_usage_apps_stats_header_wifi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Switching tabs hides the mobile fragment rather than removing it; the Wi-Fi list has
        // only Maps, which holds all 50 MB.
        assertTrue(details.getSupportFragmentManager().findFragmentById(R.id.mobile_stats_fragment).isHidden());
        ListAdapter wifiApps = list(details, R.id.wifi_stats_fragment);
        assertEquals(1, wifiApps.getCount());
        assertEquals("Maps 50 MB 100%", row(wifiApps, 0));
        assertEquals(View.VISIBLE, wifiApps.getView(0, null, null).findViewById(R.id.app_stats_progress_wifi).getVisibility());

        ((MenuWrapper) details.optionsMenu).unwrap().performIdentifierAction(R.drawable.ic_calendar, 0);
        // The calendar item opens a list of periods; picking item 0 is stored as
        // lastSelectedPeriod in the default shared preferences.
        AlertDialog periods = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(periods).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("lastSelectedPeriod", -1));
        // Item 0's period drops the three-day-old row, leaving mobile 80 MB against Wi-Fi 50 MB:
        // 80/130 is about 61.5%, shown as 61%, and Wi-Fi's 38.5% is shown as 39%, so the two add
        // to 100.
        assertEquals("80 MB", text(details, R.id.data_usage_chart_value_mobile));
        assertEquals("61%", text(details, R.id.data_usage_chart_percantage_mobile));
        assertEquals("39%", text(details, R.id.data_usage_chart_percantage_wifi));

        // A new activity from the same intent reads the stored period, so it opens on 80 MB, with
        // Maps at 40 of 80 MB, or 50%.
        DataUsageDetailsActivity again =
                Robolectric.buildActivity(DataUsageDetailsActivity.class, open).setup().get();
        assertEquals("80 MB", text(again, R.id.data_usage_chart_value_mobile));
        assertEquals("Maps 40 MB 50%", row(list(again, R.id.mobile_stats_fragment), 0));
    }

    @Test
    public void detailsWithoutTrafficShowAnEmptySplit() {
        DataUsageDetailsActivity details = Robolectric.buildActivity(DataUsageDetailsActivity.class,
                new Intent(app, DataUsageDetailsActivity.class)).setup().get();
        // With no traffic at all, both shares show 0% and the list is empty.
        assertEquals("0 B", text(details, R.id.data_usage_chart_value_mobile));
        assertEquals("0%", text(details, R.id.data_usage_chart_percantage_mobile));
        assertEquals("0%", text(details, R.id.data_usage_chart_percantage_wifi));
        assertEquals(0, list(details, R.id.mobile_stats_fragment).getCount());
    }
}
