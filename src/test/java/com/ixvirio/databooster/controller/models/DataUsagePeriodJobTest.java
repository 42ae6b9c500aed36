/*
 * Checks period totals and per-app lists. Rows are inserted one millisecond on either side of each
 * period's start, and the calculation is rerun for every Period. The DAY, insert and todayMidnight
 * helpers are also used by DataPlanRulesTest.
 */
package com.ixvirio.databooster.controller.models;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.ixvirio.databooster.controller.Period;
import com.ixvirio.databooster.controller.db.MobileTrafficTable;
import com.ixvirio.databooster.controller.db.WifiTrafficTable;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Totals and per-app lists for a period, from the provider's total and per-app URIs: a period of
 * N days is today plus the N-1 days before it, from local midnight; ALL is the whole table.
 */
@RunWith(RobolectricTestRunner.class)
public class DataUsagePeriodJobTest {

    public static final long DAY = DataUsageCalculator.MILLIST_IN_DAY;

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** One row, inserted as TrafficStatsCollector inserts it. */
    public static void insert(ContentResolver resolver, Uri table, int uid, long bytes, long date) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("bytes", bytes);
        values.put("date", date);
        values.put("sim", "sim123");
        values.put("statsUnionQuery", "");
        resolver.insert(table, values);
    }

    public static long todayMidnight() {
        Calendar c = Calendar.getInstance();
        // Clearing the time fields gives today's local midnight, the point from which a DAY period
        // starts.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void totalsAndPerAppListsCoverTodayAndTheDaysBeforeIt() {
        Uri wifi = new WifiTrafficTable().getContentUri();
        Uri mobile = new MobileTrafficTable().getContentUri();
        long midnight = todayMidnight();
        // Each pair of rows sits 1 ms after and 1 ms before a boundary: today's midnight starts
        // DAY, six days back starts WEEK, and 29 days back starts MONTH.
        insert(resolver, wifi, 1000, 100, midnight + 1);
        insert(resolver, wifi, 1000, 200, midnight - 1);
        insert(resolver, wifi, 1013, 400, midnight - 6 * DAY + 1);
        insert(resolver, wifi, 1013, 800, midnight - 6 * DAY - 1);
        insert(resolver, mobile, 1000, 1600, midnight - 29 * DAY + 1);
        insert(resolver, mobile, 1000, 3200, midnight - 29 * DAY - 1);

        DataUsageCalculator calc = DataUsageCalculator.getInstance();
        // Each row gives Wi-Fi, then mobile. DAY has only the 100; WEEK adds 200 and 400 for 700;
        // MONTH adds 800 for 1500 and takes the mobile 1600; ALL adds the mobile 3200 for 4800.
        // Rows are indexed by Period's ordinal, so the enum order must stay as it is.
        long[][] expected = {{100, 0}, {700, 0}, {1500, 1600}, {1500, 4800}};
        for (Period period : Period.values()) {
            calc.recalculate(resolver, DataUsageCalculator.CalculationPlan.TOTALS_AND_APPS_WIFI, period.daysCount());
            assertEquals(period.name(), expected[period.ordinal()][0], calc.getTotalWifiBytes());
            assertEquals(period.name(), expected[period.ordinal()][1], calc.getTotalMobileBytes());
        }

        calc.recalculate(resolver, DataUsageCalculator.CalculationPlan.TOTALS_AND_APPS_WIFI, Period.WEEK.daysCount());
        Map<Integer, Long> apps = new HashMap<Integer, Long>();
        Cursor c = calc.getAppsWifiStatsCursor(resolver, Period.WEEK.daysCount());
        while (c.moveToNext()) {
            apps.put(c.getInt(c.getColumnIndex("uid")), c.getLong(c.getColumnIndex("applicationTotal")));
        }
        Map<Integer, Long> week = new HashMap<Integer, Long>();
        week.put(1000, 300L);
        week.put(1013, 400L);
        // Within the week uid 1000 has 100 + 200 and uid 1013 has only the 400 after the week's
        // start. The mobile rows are all older than a week, so the mobile list is empty.
        assertEquals(week, apps);
        assertEquals(0, calc.getAppsMobileStatsCursor(resolver, Period.WEEK.daysCount()).getCount());
    }
}
