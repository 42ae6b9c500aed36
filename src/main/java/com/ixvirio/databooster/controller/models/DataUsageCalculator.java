/*
 * Computes Wi-Fi and mobile traffic totals, per-app traffic cursors and the state of the data
 * plan, and keeps them in one process-wide instance. Traffic comes from content-provider queries
 * on the two traffic tables, and plan settings come from PreferencesResolver. Callers run
 * recalculate with a plan that picks which parts to refresh, then read the results through the
 * getters. Most getters only return, clamp or combine stored values, while the two cursor getters
 * refresh lazily. Plan refresh first derives the cycle's start, end and elapsed days, then reuses
 * the totals routine with that day count.
 */
package com.ixvirio.databooster.controller.models;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.ixvirio.databooster.controller.DBLogger;
import com.ixvirio.databooster.controller.Period;
import com.ixvirio.databooster.controller.db.MobileTrafficTable;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.db.TrafficTable;
import com.ixvirio.databooster.controller.db.WifiTrafficTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Holds mutable results shared by every caller of getInstance, so one caller's recalculate changes
 * what all the others read.
 */
public final class DataUsageCalculator {

    private static final DBLogger L = DBLogger.getLogger(DataUsageCalculator.class
            .getSimpleName());

    /**
     * Selects what recalculate refreshes; both app-stats plans rebuild the same pair of cursors
     * and then the totals, and TOTALS_AND_BOTH_INTERFACES behaves exactly like TOTALS.
     */
    public enum CalculationPlan {
        TOTALS_AND_DATA,
        TOTALS_AND_APPS_WIFI,
        TOTALS_AND_APPS_MOBILE,
        TOTALS,
        TOTALS_AND_BOTH_INTERFACES
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; day offsets below multiply it rather than stepping a
     * Calendar.
     */
    public static final long MILLIST_IN_DAY = 24L * 60L * 60L * 1000L;

    /**
     * Totals for the current window; for pay-as-you-go plans the start snapshot is subtracted from
     * them, so they can go negative, which getTotalWifiBytes and getTotalMobileBytesClear clamp to
     * 0.
     */
    private long totalWifiBytes;
    private long totalMobileBytes;
    /**
     * Mobile bytes stored in preferences as already used; getTotalMobileBytes adds them to the
     * measured mobile total, and every totals refresh resets them to 0.
     */
    private long alreadyUsedMobileBytes;
    /**
     * Totals exactly as last queried by recalculateTotals, before any pay-as-you-go subtraction.
     */
    private long originalTotalWifiBytes;
    private long originalTotalMobileBytes;

    /**
     * Open cursors owned by this instance; each app-stats refresh closes both of them before
     * replacing them.
     */
    private Cursor appsMobileStatsCursor;
    private Cursor appsWifiStatsCursor;

    private boolean hasWifiExceededDataPlan;
    private boolean isDataPlanSet;
    private long dataPlanBytes;
    /**
     * Start and end are each the midnight that opens the cycle's first and last day; both are 0
     * when no plan is active.
     */
    private long dataPlanStartDateTimestamp;
    private long dataPlanEndDatTimestamp;
    /**
     * Days from the cycle start to now, rounded up; the monthly plan uses it as the length of the
     * totals window.
     */
    private int dataPlanPassedDays;
    /**
     * For monthly plans firstDay is the day of the month a cycle begins; for pay-as-you-go plans
     * resetDay is the cycle length in days. Both read -1 when unset and 0 after resetDefaults.
     */
    private int resetDay;
    private int firstDay;

    private static DataUsageCalculator instance;

    private DataUsageCalculator() {
    };

    /**
     * Lazy singleton; the second null check inside the lock keeps two racing first callers from
     * creating two instances.
     */
    public static DataUsageCalculator getInstance() {
        if (instance == null) {
            synchronized (DataUsageCalculator.class) {
                if (instance == null) {
                    instance = new DataUsageCalculator();
                }
            }
        }
        return instance;
    }

    /**
     * statsPeriodCountDays sets the window for totals and app stats; TOTALS_AND_DATA ignores it
     * and derives its own window from the plan.
     */
    public synchronized void recalculate(ContentResolver contentResolver,
            CalculationPlan calculationPlan,
            int statsPeriodCountDays) {
        switch (calculationPlan) {
            case TOTALS_AND_DATA:
                recalculateDataPlanAndCorrespondingTotals(contentResolver);
                break;
            case TOTALS_AND_APPS_WIFI:
            case TOTALS_AND_APPS_MOBILE:
                recalculateAppsStats(contentResolver, statsPeriodCountDays);
                // apps stats also need fresh totals
            case TOTALS_AND_BOTH_INTERFACES:
            case TOTALS:
                recalculateTotals(contentResolver, statsPeriodCountDays);
                break;
            default:
                L.e("Unknown calculation plan in recalculate() : " + calculationPlan.name());
        }
    }

    /**
     * The window runs from local midnight (statsPeriodDays - 1) days back up to now. A value of 7
     * therefore starts six midnights before today and includes today. When statsPeriodDays equals
     * Period.ALL.daysCount(), getTotal ignores the date.
     */
    private void recalculateTotals(ContentResolver contentResolver, int statsPeriodDays) {
        long curdate = getCurrentStatsDate();
        long date = curdate - (statsPeriodDays - 1) * MILLIST_IN_DAY;
        totalWifiBytes = getTotal(contentResolver, new WifiTrafficTable(), date, statsPeriodDays);
        totalMobileBytes = getTotal(contentResolver, new MobileTrafficTable(), date,
                statsPeriodDays);
        // Cleared first because recalculateAlreadyUsedMobile only ever sets the value and leaves
        // it untouched when the stored usage does not apply.
        alreadyUsedMobileBytes = 0L;
        recalculateAlreadyUsedMobile(contentResolver, date, statsPeriodDays);
        // Snapshot taken after the queries, so pay-as-you-go plans can subtract their start dumps
        // from an unmodified copy.
        originalTotalMobileBytes = totalMobileBytes;
        originalTotalWifiBytes = totalWifiBytes;
    }

    /**
     * Closes the previous pair first so a refresh does not leave them open; both cursors are
     * rebuilt even when only one interface was asked for.
     */
    private void recalculateAppsStats(ContentResolver contentResolver, int statsPeriodDays) {
        long curdate = getCurrentStatsDate();
        long date = curdate - (statsPeriodDays - 1) * MILLIST_IN_DAY;
        PreferencesResolver.closeCursorSafely(appsMobileStatsCursor);
        PreferencesResolver.closeCursorSafely(appsWifiStatsCursor);
        appsMobileStatsCursor = getCurrentAppsStats(contentResolver, new MobileTrafficTable(),
                date,
                statsPeriodDays);
        appsWifiStatsCursor = getCurrentAppsStats(contentResolver, new WifiTrafficTable(), date,
                statsPeriodDays);
    }

    /**
     * Applies the stored amount only if it is positive and not yet expired; a missing expiry reads
     * -1 and counts as expired. For a positive window, the window start must also be at or before
     * the time the amount was set. For example, a window from Mar 1 with the amount set on Mar 3
     * applies it, while one set on Feb 20 does not.
     */
    private void recalculateAlreadyUsedMobile(ContentResolver contentResolver, long date,
            int statsPeriodDays) {
        long expiresTimestamp, dataPlanTimestamp;
        long usage = PreferencesResolver.getLong(contentResolver,
                "com.ixvirio.databooster.pref.dataplanused", -1);
        if (usage <= 0) {
            return;
        }
        expiresTimestamp = PreferencesResolver.getLong(contentResolver,
                "com.ixvirio.databooster.pref.dataplanusedexpires", -1);
        if (expiresTimestamp < System.currentTimeMillis()) {
            return;
        }
        if (statsPeriodDays <= 0) {
            alreadyUsedMobileBytes = usage;
        } else if (statsPeriodDays > 0) {
            dataPlanTimestamp = PreferencesResolver.getLong(contentResolver,
                    "com.ixvirio.databooster.pref.dataplanusedset", -1);
            if (date <= dataPlanTimestamp) {
                alreadyUsedMobileBytes = usage;
            }
        }
    }

    /**
     * Returns the first row's "total" column from either the all-time URI or the after-date URI,
     * or 0 when the cursor is null, empty or lacks that column; the finally block hands the cursor
     * to closeCursorSafely on every exit.
     */
    private long getTotal(ContentResolver contentResolver, TrafficTable table, long date,
            int statsPeriodDays) {

        Cursor cursor = null;
        try {
            if (statsPeriodDays == Period.ALL.daysCount()) {
                cursor = contentResolver.query(Uri.withAppendedPath(table.getContentUri(),
                        "totalSuffix"), null, null, null, null);
            } else {
                // The window start goes as the single selection argument, and the provider behind
                // the URI decides how to filter by it.
                cursor = contentResolver.query(Uri.withAppendedPath(
                        table.getContentUri(), "totalAfterDateSuffix"), null, null,
                        new String[] {
                                String.valueOf(date)
                        }, null);
            }
            if ((cursor != null) && (cursor.getCount() != 0)) {
                cursor.moveToFirst();
                int colIndex = cursor.getColumnIndex("total");
                if (colIndex != -1) {
                    return cursor.getLong(colIndex);
                }
            }
            return 0;
        } finally {
            PreferencesResolver.closeCursorSafely(cursor);
        }

    }

    /**
     * Returns the cursor still open; the caller owns it, and recalculateAppsStats keeps it in a
     * field until the next refresh.
     */
    private Cursor getCurrentAppsStats(ContentResolver contentResolver, TrafficTable table,
            long date,
            int statsPeriodDays) {
        return (statsPeriodDays == Period.ALL.daysCount())
                ? contentResolver.query(Uri.withAppendedPath(table.getContentUri(),
                        "applicationTotalSuffix"),
                        new String[] {
                                "bytes", "applicationTotal"
                        }, null, null, null)
                : contentResolver
                        .query(Uri.withAppendedPath(table.getContentUri(),
                                "applicationTotalAfterDateSuffix"),
                                new String[] {
                                        "bytes", "applicationTotal"
                                }, null, new String[] {
                                    String.valueOf(date)
                                }, null);
    }

    /**
     * Reads the plan size and cycle settings, then picks by plan type. Monthly windows the totals
     * to the days elapsed since the cycle start. Pay-as-you-go takes all-time totals minus
     * snapshots stored at the plan start. Any other type, or a missing size or cycle day, falls
     * back to all-time totals with no plan.
     */
    private void recalculateDataPlanAndCorrespondingTotals(ContentResolver contentResolver) {
        dataPlanBytes = PreferencesResolver.getLong(contentResolver,
                "com.ixvirio.databooster.pref.dataplandataamountbytes", -1);
        isDataPlanSet = (dataPlanBytes > 0);
        resetDay = PreferencesResolver.getInt(contentResolver,
                "com.ixvirio.databooster.pref.dataplanresetday", -1);
        // firstDay defaults to resetDay, so a plan with only a reset day stored still passes the
        // check below.
        firstDay = PreferencesResolver.getInt(contentResolver,
                "com.ixvirio.databooster.pref.dataplanfirstday", resetDay);
        if (isDataPlanSet && ((resetDay != -1) || (firstDay != -1))) {
            Calendar curdate = Calendar.getInstance();
            curdate.setTimeInMillis(System.currentTimeMillis());
            if (PreferencesResolver.getString(contentResolver,
                    "com.ixvirio.databooster.pref.dataplantype", "")
                    .equals("dataPlanTypeMonthly")) {
                initMonthlyDataPlanDates(curdate);
                recalculateTotals(contentResolver, dataPlanPassedDays);
            } else if (PreferencesResolver.getString(contentResolver,
                    "com.ixvirio.databooster.pref.dataplantype", "")
                    .equals("dataPlanTypeAsYouGo")) {
                initPayAsYouGoDataPlanDates(contentResolver, curdate);
                recalculateTotals(contentResolver, Period.ALL.daysCount());
                // The end timestamp is the midnight opening the last day, so adding a day keeps
                // the plan until that whole day has passed; an end of Apr 8 00:00 lapses only
                // after Apr 9 00:00, and the totals then stay all-time.
                if (curdate.getTimeInMillis() > (dataPlanEndDatTimestamp + MILLIST_IN_DAY)) {
                    resetDefaults();
                } else {
                    // Usage since the plan start is the all-time totals less the totals stored at
                    // the start, where a missing snapshot reads 0.
                    totalWifiBytes = originalTotalWifiBytes
                            - PreferencesResolver.getLong(contentResolver,
                                    "com.ixvirio.databooster.pref.startdumpwifi",
                                    0);
                    totalMobileBytes = originalTotalMobileBytes
                            - PreferencesResolver.getLong(contentResolver,
                                    "com.ixvirio.databooster.pref.startdumpmobile", 0);
                }
            } else {
                resetDefaults();
                recalculateTotals(contentResolver, Period.ALL.daysCount());
            }
            // Equivalent to isDataPlanSet && totalWifiBytes > dataPlanBytes; for example, 2 GB of
            // Wi-Fi against a 1 GB plan sets it.
            hasWifiExceededDataPlan = !(!isDataPlanSet || (totalWifiBytes <= dataPlanBytes));
        } else {
            resetDefaults();
            recalculateTotals(contentResolver, Period.ALL.daysCount());
        }
    }

    /**
     * Clears only the cycle state; totals, dataPlanBytes and the cursors keep their values, so
     * callers recompute totals afterwards where needed.
     */
    private void resetDefaults() {
        dataPlanPassedDays = 0;
        dataPlanStartDateTimestamp = 0;
        dataPlanEndDatTimestamp = 0;
        hasWifiExceededDataPlan = false;
        isDataPlanSet = false;
        resetDay = 0;
        firstDay = 0;
    }

    /**
     * The cycle starts on firstDay of this month once that day is reached, otherwise on firstDay
     * of last month, and ends on the day before firstDay a month later. With firstDay 15, Mar 10
     * gives Feb 15 to Mar 14 and Mar 20 gives Mar 15 to Apr 14. January and December wrap the
     * year.
     */
    private void initMonthlyDataPlanDates(Calendar curdate) {
        int day = curdate.get(Calendar.DAY_OF_MONTH);
        int month = curdate.get(Calendar.MONTH);
        int year = curdate.get(Calendar.YEAR);
        if (firstDay > day) {
            int lastMonth = (month == 0) ? 11 : month - 1;
            int lastMonthsYear = (month == 0) ? year - 1 : year;
            dataPlanStartDateTimestamp = getAppropriateDate(firstDay, lastMonth, lastMonthsYear,
                    null);
            dataPlanEndDatTimestamp = getAppropriateDate(firstDay - 1, month, year, null);
        } else {
            int nextMonth = (month == 11) ? 0 : month + 1;
            int nextMonthsYear = (month == 11) ? year + 1 : year;
            dataPlanStartDateTimestamp = getAppropriateDate(firstDay, month, year, null);
            // With firstDay 1 this asks for day 0 of next month, which the lenient Calendar turns
            // into the last day of this month; for example, a cycle from Mar 1 ends Mar 31.
            dataPlanEndDatTimestamp = getAppropriateDate(firstDay - 1, nextMonth, nextMonthsYear,
                    null);
        }
        // Rounded up so a partly elapsed day counts: a start of Mar 15 00:00 and a current time of
        // Mar 17 10:00 is about 2.4 days, which gives 3, so recalculateTotals starts its window at
        // Mar 15 again.
        dataPlanPassedDays = (int) Math
                .ceil((curdate.getTimeInMillis() - dataPlanStartDateTimestamp) * 1.0
                        / DataUsageCalculator.MILLIST_IN_DAY);
    }

    /**
     * A missing or non-positive start date disables the plan. Otherwise the cycle starts at local
     * midnight of the stored date and ends resetDay - 1 days later, so resetDay acts as the
     * length: a start of Mar 10 with resetDay 30 ends at Apr 8 00:00.
     */
    private void initPayAsYouGoDataPlanDates(ContentResolver contentResolver,
            Calendar curdate) {
        long dataPlanStartDate = PreferencesResolver.getLong(contentResolver,
                "com.ixvirio.databooster.pref.dataplanstartdate", -1);
        if (dataPlanStartDate <= 0) {
            resetDefaults();
            return;
        }
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(dataPlanStartDate);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        dataPlanStartDateTimestamp = start.getTimeInMillis();
        start.add(Calendar.DAY_OF_YEAR, resetDay - 1);
        dataPlanEndDatTimestamp = start.getTimeInMillis();
        dataPlanPassedDays = (int) Math
                .ceil((curdate.getTimeInMillis() - dataPlanStartDateTimestamp) * 1.0
                        / DataUsageCalculator.MILLIST_IN_DAY);
    }

    /**
     * Returns local midnight of desiredDay, stepping back one day at a time until that date exists
     * in the month; days up to 28 exist in every month and skip the check. Day 31 in February 2023
     * fails at 31, 30 and 29 under strict parsing and lands on the 28th. month is 0-based, hence
     * month + 1 in the parsed text, and the formatter is reused through the recursion.
     */
    public static long getAppropriateDate(int desiredDay, int month, int year,
            SimpleDateFormat sdf) {
        if (desiredDay <= 28) {
            return getTimeInMillisForDay(desiredDay, month, year);
        } else {
            if (sdf == null) {
                sdf = new SimpleDateFormat("yyyy-M-dd");
                sdf.setLenient(false);
            }
            try {
                sdf.parse(String.valueOf(year) + '-' + (month + 1) + '-'
                        + String.valueOf(desiredDay));
                return getTimeInMillisForDay(desiredDay, month, year);
            } catch (ParseException e) {
                // day does not exist in this month, try the previous one
                return getAppropriateDate(desiredDay - 1, month, year, sdf);
            }
        }
    }

    /**
     * Uses the default time zone and a lenient Calendar, so an out-of-range day such as 0 rolls
     * into the neighbouring month instead of failing.
     */
    private static long getTimeInMillisForDay(int day, int month, int year) {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DAY_OF_MONTH, day);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date.getTimeInMillis();
    }

    /**
     * Local midnight today, from which window starts are counted back.
     */
    private long getCurrentStatsDate() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public long getTotalWifiBytes() {
        // Clamped because the pay-as-you-go subtraction can leave a negative total.
        return (totalWifiBytes > 0) ? totalWifiBytes : 0;
    }

    public long getTotalMobileBytes() {
        // Includes the already-used amount and is not clamped.
        return totalMobileBytes + alreadyUsedMobileBytes;
    }

    public long getTotalMobileBytesClear() {
        return (totalMobileBytes > 0) ? totalMobileBytes : 0;
    }

    public long getOriginalWifiBytes() {
        return originalTotalWifiBytes;
    }

    public long getOriginalTotalMobileBytes() {
        return originalTotalMobileBytes;
    }

    /**
     * Wi-Fi share of Wi-Fi plus mobile (mobile including the already-used amount), truncated: 300
     * MB of Wi-Fi and 100 MB of mobile give 75. A sum of 0 or less is replaced by 1 so the
     * division cannot be by zero.
     */
    public int getSavingPercentage() {
        long total = (getTotalWifiBytes() + getTotalMobileBytes());
        if (total <= 0)
            total = 1;
        return (int) ((getTotalWifiBytes() * 100) / total);
    }

    public boolean isDataPlanSet() {
        return isDataPlanSet;
    }

    public boolean hasWifiExceededDataPlan() {
        return hasWifiExceededDataPlan;
    }

    public long getDataPlanBytes() {
        return dataPlanBytes;
    }

    public long getDataPlanStartDateTimestamp() {
        return dataPlanStartDateTimestamp;
    }

    public long getDataPlanEndDateTimestamp() {
        return dataPlanEndDatTimestamp;
    }

    /**
     * False after resetDefaults, which zeroes both days.
     */
    public boolean isBillingDayValid() {
        return (resetDay > 0) || (firstDay > 0);
    }

    public int getDataPlanPassedDays() {
        return dataPlanPassedDays;
    }

    /**
     * Refreshes lazily when the stored cursor is missing or closed; that refresh closes and
     * replaces both cursors, so a Wi-Fi cursor returned earlier is closed as well.
     */
    public Cursor getAppsMobileStatsCursor(ContentResolver contentResolver,
            int statsPeriodCountDays) {
        if ((appsMobileStatsCursor == null) || (appsMobileStatsCursor.isClosed())) {
            recalculateAppsStats(contentResolver, statsPeriodCountDays);
        }
        return appsMobileStatsCursor;
    }

    public Cursor getAppsWifiStatsCursor(ContentResolver contentResolver,
            int statsPeriodCountDays) {
        if ((appsWifiStatsCursor == null) || (appsWifiStatsCursor.isClosed())) {
            recalculateAppsStats(contentResolver, statsPeriodCountDays);
        }
        return appsWifiStatsCursor;
    }

    /**
     * True if Wi-Fi passed the plan at the last plan refresh, or if mobile usage, including the
     * already-used amount, is above a positive plan size.
     */
    public boolean isDataPlanOverridedByAnyInterface() {
        if (hasWifiExceededDataPlan) {
            return true;
        } else {
            return (getDataPlanBytes() > 0) && (getTotalMobileBytes() > getDataPlanBytes());
        }
    }

}
