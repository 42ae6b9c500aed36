/*
 * Chooses at most one usage hint from a DataUsageCalculator's results, fills in its title, icon,
 * boost text and saving text, and builds the Intent that opens UsageHintActivity with them.
 * shouldShowHint must run first: it tries the end-of-cycle hint, then the in-cycle data plan hint.
 * Each check either returns false early or sets the fields that getTitle, getIconResourceId,
 * shouldShowLamp and getHintActivityIntent read. Boolean preference flags suppress individual
 * hints, and the time tests around the cycle end keep the two kinds of hint apart.
 */
package com.ixvirio.databooster.controller.models;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.ui.activities.UsageHintActivity;

public class DataUsageHintsHelper {

    /**
     * Only GOOD_BOOST, IMPROVE_BOOST, EXCEEDED, DATA_PLAN_ALMOST_EXCEEDED and
     * DATA_PLAN_EXCEEDED_IN_CYCLE are assigned in this class.
     */
    public static enum HintType {
        GOOD_BOOST,
        IMPROVE_BOOST,
        EXCEEDED,
        DATA_PLAN_ALMOST_EXCEEDED,
        DATA_PLAN_EXCEEDED,
        DATA_PLAN_EXCEEDED_IN_CYCLE,
        POOR,
        GOOD,
        EXCELLENT
    }

    private final Context context;

    /**
     * Values from the last shouldShowHint call that returned true; a false return leaves whatever
     * an earlier call set.
     */
    private int usagePercentage;
    private int daysLeft;
    private int hintIconResource;
    private String hintTitle;
    private String savingValue;
    private String boostValue;
    private HintType hintType;
    private boolean shouldShowLamp;

    public DataUsageHintsHelper(Context context) {
        this.context = context;
    }

    /**
     * The end-of-cycle check runs first, so once a cycle is over its hint wins.
     */
    public boolean shouldShowHint(final DataUsageCalculator dataUsageCalculator) {
        if (shouldShowEndOfBillingCycleHint(dataUsageCalculator)) {
            return true;
        } else {
            return shouldShowDataPlanHint(dataUsageCalculator);
        }
    }

    /**
     * Applies only when a plan is set and the time is at least 21 hours past the end timestamp,
     * which is the midnight opening the cycle's last day, so the hint starts from 21:00 on that
     * day; the hintendofcycle flag turns it off.
     */
    private boolean shouldShowEndOfBillingCycleHint(
            final DataUsageCalculator dataUsageCalculator) {
        if (!dataUsageCalculator.isDataPlanSet()) {
            return false;
        }
        // 21 hours after the end of the billing cycle
        if (dataUsageCalculator.getDataPlanEndDateTimestamp()
                + 75600000L > System
                .currentTimeMillis()) {
            return false;
        }
        ContentResolver contentResolver = context.getContentResolver();
        if (PreferencesResolver.getBoolean(contentResolver,
                "com.ixvirio.databooster.pref.hintendofcycle")) {
            return false;
        }
        // Each branch sets hintType before defineBoostAndSavingValues runs, because that method
        // reads hintType to decide on the "Only" prefix.
        int saving = dataUsageCalculator.getSavingPercentage();
        if (dataUsageCalculator.getDataPlanBytes() < dataUsageCalculator
                .getTotalMobileBytes()) {
            hintType = HintType.EXCEEDED;
            hintTitle = context.getResources().getString(
                    R.string.HintEndOfBillingCycleExceeded);
            hintIconResource = R.drawable.hint_icon_red;
            shouldShowLamp = true;
            defineBoostAndSavingValues(saving, dataUsageCalculator.getTotalWifiBytes());
        } else {
            // A saving of 25% or less shows a red icon below 10% and a yellow icon from 10% to
            // 25%; anything above 25% counts as a good boost.
            if (saving <= 25) {
                hintType = HintType.IMPROVE_BOOST;
                hintTitle = String.format(context.getResources().getString(
                        R.string.HintEndOfBillingCyclePoorTmpl),
                        saving);
                hintIconResource = (saving < 10) ?
                        R.drawable.hint_icon_red :
                        R.drawable.hint_icon_yellow;

                shouldShowLamp = true;
            } else {
                hintType = HintType.GOOD_BOOST;
                hintTitle = String.format(context.getResources().getString(
                        R.string.HintEndOfBillingCycleGoodTmpl), saving);
                hintIconResource = R.drawable.hint_icon_green;
                shouldShowLamp = true;
            }
            defineBoostAndSavingValues(saving, dataUsageCalculator.getTotalWifiBytes());
        }
        return true;
    }

    private boolean shouldShowDataPlanHint(final DataUsageCalculator dataUsageCalculator) {
        if (!dataUsageCalculator.isDataPlanSet()) {
            return false;
        }
        // Skips once the time is more than 21 hours past the end timestamp, which is the span left
        // to the end-of-cycle hint.
        if (dataUsageCalculator.getDataPlanEndDateTimestamp()
                + 75600000L < System
                .currentTimeMillis()) {
            return false;
        }

        // hint only once 95% of the data plan is used
        if (0.95F
                * dataUsageCalculator.getDataPlanBytes() > dataUsageCalculator
                        .getTotalMobileBytes()) {
            return false;
        }

        int saving = dataUsageCalculator.getSavingPercentage();
        Resources r = context.getResources();
        // Using more than the plan gives the exceeded hint, which any of three flags blocks;
        // otherwise 95% to 100% of the plan is used and the almost-exceeded hint applies.
        if (dataUsageCalculator.getDataPlanBytes() < dataUsageCalculator.getTotalMobileBytes()) {
            if (PreferencesResolver.getBoolean(context.getContentResolver(),
                    "com.ixvirio.databooster.pref.hintendofcycle")
                    || PreferencesResolver.getBoolean(context.getContentResolver(),
                            "com.ixvirio.databooster.pref.hintexcedeed")
                    || PreferencesResolver.getBoolean(context.getContentResolver(),
                            "com.ixvirio.databooster.pref.hintexcedeedincycle")) {
                return false;
            }
            hintType = HintType.DATA_PLAN_EXCEEDED_IN_CYCLE;
            hintTitle = r.getString(R.string.HintExceededTitle);
            // Milliseconds to the end timestamp divided by 86,400,000 and rounded up: 2.5 days
            // left gives 3, and once the end timestamp has passed the result is 0 or negative.
            daysLeft = (int) Math.ceil((dataUsageCalculator.getDataPlanEndDateTimestamp() - System
                    .currentTimeMillis()) / 8.64E07);
            defineBoostAndSavingValues(saving, dataUsageCalculator.getTotalWifiBytes());
        } else {
            if (PreferencesResolver.getBoolean(context.getContentResolver(),
                    "com.ixvirio.databooster.pref.hintalmostexcedeed")) {
                return false;
            }
            // Integer percent of the plan used: 970 MB of 1000 MB gives 97.
            usagePercentage = (int) ((dataUsageCalculator.getTotalMobileBytes() * 100L) /
                    dataUsageCalculator
                    .getDataPlanBytes());
            hintTitle = String.format(r.getString(R.string.HintAlmostExceededTitle),
                    usagePercentage);
            hintType = HintType.DATA_PLAN_ALMOST_EXCEEDED;
            defineBoostAndSavingValues(saving, dataUsageCalculator.getTotalWifiBytes());
            // Overwrites the saving text set just above with the bytes still left in the plan, so
            // any "Only" prefix never reaches this hint.
            savingValue = String.format(r.getString(R.string.HintBytesLeft),
                    DataFormatter.getHumanReadableTrafficUsage(dataUsageCalculator
                            .getDataPlanBytes()
                            - dataUsageCalculator.getTotalMobileBytes()));
            daysLeft = (int) Math.ceil((dataUsageCalculator.getDataPlanEndDateTimestamp() - System
                    .currentTimeMillis()) / 8.64E07);
        }

        // Both data plan hints share the red icon and the lamp.
        hintIconResource = R.drawable.hint_icon_red;
        shouldShowLamp = true;

        return true;
    }

    /**
     * boost is the saving percentage and swaving is the Wi-Fi byte total. The saving text states
     * bytes saved or exceeded. The boost text pairs a quality label with the percent, checking
     * resource thresholds from excellent downward so the first one met wins. Fair and poor add
     * "Only " to the saving text except for the two exceeded hint types.
     */
    private void defineBoostAndSavingValues(int boost, long swaving) {
        Resources r = context.getResources();

        if (swaving < 0) {
            savingValue = "Exceeded by "
                    + DataFormatter.getHumanReadableTrafficUsage(-swaving);
        } else if (swaving == 0) {
            savingValue = "Nothing saved";
        } else {
            savingValue = DataFormatter.getHumanReadableTrafficUsage(swaving) + " saved";
        }

        if (boost >= r.getInteger(R.integer.boost_quality_percentage_excellent)) {
            boostValue = r.getString(R.string.BoostQualityExcellent) + ", " + boost + "%";
        } else if (boost >= r.getInteger(R.integer.boost_quality_percentage_verygood)) {
            boostValue = r.getString(R.string.BoostQualityVeryGood) + ", " + boost + "%";
        } else if (boost >= r.getInteger(R.integer.boost_quality_percentage_good)) {
            boostValue = r.getString(R.string.BoostQualityGood) + ", " + boost + "%";
        } else if (boost >= r.getInteger(R.integer.boost_quality_percentage_fair)) {
            boostValue = r.getString(R.string.BoostQualityFair) + ", " + boost + "%";
            if (hintType != HintType.DATA_PLAN_EXCEEDED_IN_CYCLE && hintType != HintType.EXCEEDED) {
                savingValue = "Only " + savingValue;
            }
        } else {
            boostValue = r.getString(R.string.BoostQualityPoor) + ", " + boost + "%";
            if (hintType != HintType.DATA_PLAN_EXCEEDED_IN_CYCLE && hintType != HintType.EXCEEDED) {
                savingValue = "Only " + savingValue;
            }
        }
    }

    public String getTitle() {
        return hintTitle;
    }

    public boolean shouldShowLamp() {
        return shouldShowLamp;
    }

    public int getIconResourceId() {
        return hintIconResource;
    }

    /**
     * daysLeft and usagePercentage are attached only for the two data plan hint types; the hint
     * type goes as a Serializable enum extra.
     */
    public Intent getHintActivityIntent() {
        Intent intent = new Intent(context, UsageHintActivity.class);
        intent.putExtra("hintType", hintType);
        intent.putExtra("boost", boostValue);
        intent.putExtra("saving", savingValue);
        if ((hintType == HintType.DATA_PLAN_ALMOST_EXCEEDED)
                || (hintType == HintType.DATA_PLAN_EXCEEDED_IN_CYCLE)) {
            intent.putExtra("daysLeft", daysLeft);
            intent.putExtra("usagePercentage", usagePercentage);
        }
        return intent;
    }

    /**
     * Needs a prior shouldShowHint that returned true; otherwise the extras are null or left over
     * from an earlier hint.
     */
    public void showHintActivity() {
        context.startActivity(getHintActivityIntent());
    }

}
