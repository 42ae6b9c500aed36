/*
 * Checks the data plan arithmetic against rows put straight into the mobile traffic table. Plan
 * settings go in through PreferencesResolver, check recalculates the totals and runs
 * DataPlanChecker, and the asserts read cycle dates, days passed, mobile bytes and bytes left.
 * Expected dates are built from todayMidnight, so they follow the day the tests run.
 */
package com.ixvirio.databooster.controller.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;

import com.ixvirio.databooster.controller.db.MobileTrafficTable;
import com.ixvirio.databooster.controller.db.PreferencesResolver;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.ixvirio.databooster.controller.models.DataUsagePeriodJobTest.DAY;
import static com.ixvirio.databooster.controller.models.DataUsagePeriodJobTest.insert;
import static com.ixvirio.databooster.controller.models.DataUsagePeriodJobTest.todayMidnight;

/**
 * The plan arithmetic the warnings and screens rest on: cycle dates, days passed, usage counted
 * from the plan's start and the bytes left.
 */
@RunWith(RobolectricTestRunner.class)
public class DataPlanRulesTest {

    private static final String PREF = "com.ixvirio.databooster.pref.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final Uri mobile = new MobileTrafficTable().getContentUri();
    private final DataUsageCalculator calc = DataUsageCalculator.getInstance();
    private final DataPlanChecker checker = new DataPlanChecker();

    private void check() {
        // The day count -1 sets no period limit, so the plan's own start date decides which rows
        // count.
        calc.recalculate(resolver, DataUsageCalculator.CalculationPlan.TOTALS_AND_DATA, -1);
        checker.checkDataPlan(app, calc);
    }

    private static long midnight(int year, int month, int day) {
        // Seeding from todayMidnight zeroes the hour, minute, second and millisecond, which
        // Calendar.set(year, month, day) leaves as they were, so the result is that day's local
        // midnight.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(todayMidnight());
        c.set(year, month, day);
        return c.getTimeInMillis();
    }

    @Test
    public void billingDayMissingFromAMonthFallsToItsLastDay() {
        // Day 31 in February 2024, a leap year, gives the 29th; day 30 in February 2023 gives the
        // 28th.
        assertEquals(midnight(2024, Calendar.FEBRUARY, 29),
                DataUsageCalculator.getAppropriateDate(31, Calendar.FEBRUARY, 2024, null));
        assertEquals(midnight(2023, Calendar.FEBRUARY, 28),
                DataUsageCalculator.getAppropriateDate(30, Calendar.FEBRUARY, 2023, null));
    }

    @Test
    public void monthlyCycleCountsFromItsFirstDayWithTheUsageEnteredByHand() {
        Calendar today = Calendar.getInstance();
        long start = midnight(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1);
        PreferencesResolver.putString(resolver, PREF + "dataplantype", "dataPlanTypeMonthly");
        PreferencesResolver.putInt(resolver, PREF + "dataplanfirstday", 1);
        PreferencesResolver.putLong(resolver, PREF + "dataplandataamountbytes", 1000000);
        PreferencesResolver.putLong(resolver, PREF + "dataplanused", 100000);
        PreferencesResolver.putLong(resolver, PREF + "dataplanusedset", System.currentTimeMillis());
        PreferencesResolver.putLong(resolver, PREF + "dataplanusedexpires", System.currentTimeMillis() + DAY);
        // The 600,000 just after the cycle start counts and the 300,000 just before it does not.
        // With the 100,000 entered by hand the total is 700,000, which leaves 300,000 of the
        // 1,000,000 plan.
        insert(resolver, mobile, 10050, 600000, start + 1);
        insert(resolver, mobile, 10050, 300000, start - 1);

        check();
        assertEquals(start, calc.getDataPlanStartDateTimestamp());
        assertEquals(midnight(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.getActualMaximum(Calendar.DAY_OF_MONTH)), calc.getDataPlanEndDateTimestamp());
        // Days passed include today, so on the 1st this is 1.
        assertEquals(today.get(Calendar.DAY_OF_MONTH), calc.getDataPlanPassedDays());
        assertEquals(700000, calc.getTotalMobileBytes());
        assertEquals(300000, checker.getBytesLeft());
        assertFalse(checker.isMostDataUsed());
    }

    @Test
    public void payAsYouGoCountsFromItsStartDumpForItsDaysThenLapses() {
        long start = todayMidnight() - 2 * DAY;
        PreferencesResolver.putString(resolver, PREF + "dataplantype", "dataPlanTypeAsYouGo");
        // The start is stored one hour past midnight two days ago; the calculator reports it as
        // that midnight.
        PreferencesResolver.putLong(resolver, PREF + "dataplanstartdate", start + 3600000);
        PreferencesResolver.putInt(resolver, PREF + "dataplanresetday", 30);
        PreferencesResolver.putLong(resolver, PREF + "dataplandataamountbytes", 1000000);
        PreferencesResolver.putLong(resolver, PREF + "startdumpmobile", 200000);
        insert(resolver, mobile, 10050, 200000, start - DAY);
        insert(resolver, mobile, 10050, 760000, start + DAY);

        check();
        assertEquals(start, calc.getDataPlanStartDateTimestamp());
        // A 30-day plan ends on its 30th day, start plus 29 days, and two days ago, yesterday and
        // today make 3 days passed. Only the 760,000 after the start counts, so 240,000 of the
        // 1,000,000 remain.
        assertEquals(start + 29 * DAY, calc.getDataPlanEndDateTimestamp());
        assertEquals(3, calc.getDataPlanPassedDays());
        assertEquals(760000, calc.getTotalMobileBytes());
        assertEquals(240000, checker.getBytesLeft());
        assertTrue(calc.isDataPlanSet());

        // Moved back 30 days, the plan's last day, start minus one day, is already past, so the
        // plan no longer counts as set.
        PreferencesResolver.putLong(resolver, PREF + "dataplanstartdate", start - 30 * DAY);
        check();
        assertFalse(calc.isDataPlanSet());
    }
}
