package com.ixvirio.databooster.controller.models;

import android.content.ContentResolver;
import android.content.Context;

import com.ixvirio.databooster.controller.db.PreferencesResolver;

/**
 * Checks the state of the data plan against the current usage.
 */
public class DataPlanChecker {

    // check for last day of data plan usage
    /** Days before the data plan end date constant. */
    public static final int DATA_PLAN_ALMOST_EXPIRED_DAYS = 1;

    private boolean isMostDataUsed;
    private boolean isDataAlmostExpired;
    private boolean isEndOfBillingCycle;

    private long bytesLeft;
    private String dataPlanType;

    public void checkDataPlan(Context context, DataUsageCalculator calculator) {
        ContentResolver contentResolver = context.getContentResolver();
        // Clearing and recomputing happen under one lock, so two concurrent checks cannot mix
        // their results. The getters do not take this lock.
        synchronized (this) {
            // clear previous analysis
            clear();

            // check whether the data plan is set
            if (calculator.isDataPlanSet()) {

                // When no type is stored, the plan is treated as monthly.
                dataPlanType = PreferencesResolver.getString(contentResolver, "com.ixvirio.databooster.pref.dataplantype", "dataPlanTypeMonthly");
                // This can be negative when usage exceeds the plan. It is only clamped to 0 in
                // checkForAlmostUsedData.
                bytesLeft = calculator.getDataPlanBytes() - calculator.getTotalMobileBytes();

                checkForEndOfBillingCycle(contentResolver, calculator);
                // Once the billing cycle has ended, the almost-used and one-day-left checks are
                // skipped.
                if (isEndOfBillingCycle == false) {
                    checkForAlmostUsedData(contentResolver, calculator);
                    checkForOneDayLeft(contentResolver, calculator);
                }
            }
        }
    }

    /**
     * 75600000 ms is 21 hours. With a 1000000-byte plan, the 5% rule needs more than 50000 bytes
     * left.
     */
    private void checkForEndOfBillingCycle(final ContentResolver contentResolver, final DataUsageCalculator calculator) {

        // not yet notified, 21 hours past the end date, monthly plan and more than 5% of the plan left
        if (PreferencesResolver.getBoolean(contentResolver, "com.ixvirio.databooster.pref.dataplanendnotified") != true
                && calculator.getDataPlanEndDateTimestamp() + 75600000L <= System
                        .currentTimeMillis()
                && "dataPlanTypeMonthly".equals(dataPlanType)
                && bytesLeft > calculator.getDataPlanBytes() * 0.05F) {
            isEndOfBillingCycle = true;
        }
    }

    /**
     * The stored timestamp defaults to -1, so a plan never notified always counts as earlier than
     * the plan start. Notifying again only happens in a later cycle.
     */
    private void checkForAlmostUsedData(ContentResolver contentResolver, DataUsageCalculator calculator) {

        // check whether the data plan is almost used
        if (PreferencesResolver.getLong(contentResolver, "com.ixvirio.databooster.pref.dataplanalmostusednotifiedat", -1) < calculator.getDataPlanStartDateTimestamp()) {

            // no negative amount left
            if (bytesLeft < 0) {
                bytesLeft = 0;
            }

            // compare with data plan threshold (5% left)
            if (bytesLeft <= calculator.getDataPlanBytes() * 0.05F) {
                isMostDataUsed = true;
            }
        }
    }

    /**
     * Applies only to pay-as-you-go plans that were not yet notified, once the end timestamp has
     * passed.
     */
    private void checkForOneDayLeft(ContentResolver contentResolver, DataUsageCalculator calculator) {

        // check for one-day left of data plan usage
        if ("dataPlanTypeAsYouGo".equals(dataPlanType) && PreferencesResolver.getBoolean(contentResolver,
                "com.ixvirio.databooster.pref.dataplanalmostexpirednotified") != true && calculator.getDataPlanEndDateTimestamp() <= System.currentTimeMillis()) {

            isDataAlmostExpired = true;
        }
    }

    /**
     * dataPlanType is not reset here, so it keeps its last value when no plan is set.
     */
    private void clear() {

        isMostDataUsed = false;
        isDataAlmostExpired = false;
        isEndOfBillingCycle = false;

        bytesLeft = 0;
    }

    public boolean isMostDataUsed() {
        return isMostDataUsed;
    }

    public boolean isDataAlmostExpired() {
        return isDataAlmostExpired;
    }

    public boolean isEndOfBillingCycle() {
        return isEndOfBillingCycle;
    }

    public long getBytesLeft() {
        return bytesLeft;
    }

    public String getDataPlanType() {
        return dataPlanType;
    }
}
