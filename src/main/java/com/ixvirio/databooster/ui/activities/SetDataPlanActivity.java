/*
 * Lets the user enter a data plan (monthly or pay-as-you-go), an amount in MB or GB, a billing day
 * and data already used, and stores it through PreferencesResolver under preference keys. onCreate
 * wires the buttons, then reinitViews loads the stored preferences into the form and into the
 * fields firstBillingDay, resetDayValue and usedBytes. The two managed dialogs receive these
 * fields in onPrepareDialog, and the public setResetDay(int) and setUsedBytes accept new values
 * for them. On submit the form is validated, then the plan is either saved or removed from
 * storage, and in both cases PerformanceActivity is started and this activity finishes.
 */
package com.ixvirio.databooster.ui.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.models.DataFormatter;
import com.ixvirio.databooster.controller.models.DataUsageCalculator;
import com.ixvirio.databooster.ui.dialogs.DataPlanBillingCycleDialog;
import com.ixvirio.databooster.ui.dialogs.DataPlanUsedDialog;
import com.flurry.android.FlurryAgent;

import java.util.Calendar;

/**
 * The checked plan-type radio button decides which of firstBillingDay or resetDayValue the
 * day-related code reads and writes; most branches test only for the monthly id and treat anything
 * else as pay-as-you-go.
 */
public class SetDataPlanActivity extends FlurrySherlockActivity {

    /**
     * Fallback plan length in days: checkFormValidity substitutes it when resetDayValue is outside
     * 1..365, and onPrepareDialog passes it as the dialog default for pay-as-you-go.
     */
    public static final int DEFAULT_RESET_DAY_PAYG = 30;

    /**
     * Fallback first billing day: substituted when firstBillingDay is outside 1..31, and the
     * dialog default for monthly plans.
     */
    public static final int DEFAULT_RESET_DAY_MONTHLY = 1;

    public static final int DATA_PLAN_DAYS_RANGE_PAYG = 365;

    public static final int DATA_PLAN_DAYS_RANGE_MONTHLY = 31;

    /**
     * 1,073,741,824 bytes; it converts typed GB amounts and decides whether a stored amount is
     * shown in GB.
     */
    private static final long BYTES_IN_GB = 1024 * 1024 * 1024;

    private static final long BYTES_IN_MB = 1024 * 1024;

    /**
     * Null while no progress dialog is shown, which also keeps showProgressDialog from opening a
     * second one.
     */
    private ProgressDialog progressDialog;

    private RadioGroup planTypeRadioGroup;

    /**
     * Only markUnitsMbSelected and markUnitsGbSelected change this flag, which keeps it in step
     * with the button images; getDataAmountBytes multiplies by the unit it selects.
     */
    private boolean isSelectedUnitsGB;

    /**
     * Pay-as-you-go plan length in days; -1 when nothing is stored and 0 after clear, both outside
     * the accepted range.
     */
    private int resetDayValue;

    /**
     * Day of month a monthly cycle starts, with the same out-of-range values as resetDayValue when
     * unset.
     */
    private int firstBillingDay;

    /**
     * Bytes already used this cycle; zero or less counts as none and is not stored.
     */
    private long usedBytes;

    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_BILLING_CYCLE = 101;

    private static final int DIALOG_DATA_USED = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.data_plan);

        getSupportActionBar().setTitle(R.string.HeaderSetDataPlan);

        this.planTypeRadioGroup = (RadioGroup) findViewById(R.id.data_plan_type_radio_group);

        // RadioGroup.check fires this listener when the selection changes, so the check calls made
        // while loading stored values in reinitViews also run it.
        this.planTypeRadioGroup.setOnCheckedChangeListener(planTypeChangedListener);

        setupChooseUnitButtons();
        setupBillingCycleButton();
        setupDataUsedButton();
        setupSubmitButton();
        setupCleanButtton();

        // Runs last because it needs planTypeRadioGroup and fills the views that the setup calls
        // have wired.
        reinitViews();
    }

    /**
     * Both unit buttons share onUnitChoose, which tells them apart by view id.
     */
    private void setupChooseUnitButtons() {
        findViewById(R.id.data_plan_units_mb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUnitChoose(v);
            }
        });

        findViewById(R.id.data_plan_units_gb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUnitChoose(v);
            }
        });
    }

    private void setupBillingCycleButton() {
        findViewById(R.id.data_plan_reset_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first showDialog call builds the dialog in onCreateDialog; later calls reuse
                // it, and only onPrepareDialog refreshes its values.
                showDialog(DIALOG_BILLING_CYCLE);
            }
        });
    }

    private void setupDataUsedButton() {
        findViewById(R.id.data_plan_used).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DIALOG_DATA_USED);
            }
        });
    }

    private void setupCleanButtton() {
        findViewById(R.id.data_plan_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the form only; stored preferences stay as they are until submit.
                SetDataPlanActivity.this.clear();

            }
        });
    }

    private void setupSubmitButton() {
        findViewById(R.id.data_plan_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetDataPlanActivity.this.showProgressDialog();
                // Besides checking the amount, the validity check replaces out-of-range days with
                // defaults before they are saved.
                if (checkFormValidity()) {
                    SetDataPlanActivity.this.saveDataPlanSettings();
                } else {
                    // An empty, zero or non-numeric amount makes submit remove the stored plan
                    // instead of saving one.
                    SetDataPlanActivity.this.clearDataPlan();
                }
                SetDataPlanActivity.this.hideProgressDialog();

                // Reached after either branch; finishing keeps this form out of the back stack.
                Intent intent = new Intent(SetDataPlanActivity.this, PerformanceActivity.class);
                startActivity(intent);
                SetDataPlanActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.onEvent("viewSetDataPlan");
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids return null.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_BILLING_CYCLE:
                // The monthly flag is fixed when the dialog is built; since the instance is
                // reused, onPrepareDialog sets it again on every show.
                dialog = new DataPlanBillingCycleDialog(SetDataPlanActivity.this,
                        (planTypeRadioGroup.getCheckedRadioButtonId() == R.id.data_plan_type_monthly));
                break;
            case DIALOG_DATA_USED:
                dialog = new DataPlanUsedDialog(SetDataPlanActivity.this);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every display, so the dialog gets the current plan type and field even if it
        // was built under the other type. Example: monthly with firstBillingDay 15 gives default 1
        // and value 15; pay-as-you-go with resetDayValue 30 gives default 30 and value 30.
        if (id == DIALOG_BILLING_CYCLE && dialog instanceof DataPlanBillingCycleDialog) {
            final boolean isMonthlyPlan = planTypeRadioGroup.getCheckedRadioButtonId() == R.id.data_plan_type_monthly;
            ((DataPlanBillingCycleDialog) dialog).setIsMonthlyBillingCycle(isMonthlyPlan)
                    .setDefaultResetDay(!isMonthlyPlan ? DEFAULT_RESET_DAY_PAYG : DEFAULT_RESET_DAY_MONTHLY)
                    .setResetDayValue(isMonthlyPlan ? firstBillingDay : resetDayValue);
        } else if (id == DIALOG_DATA_USED && dialog instanceof DataPlanUsedDialog) {
            ((DataPlanUsedDialog) dialog).setUsedBytes(usedBytes);
        }
    }

    private void reinitViews() {
        ContentResolver resolver = getContentResolver();
        if (isDataPlanSet()) {
            // A missing type key falls back to monthly.
            if ("dataPlanTypeMonthly".equals(PreferencesResolver.getString(resolver,
                    "com.ixvirio.databooster.pref.dataplantype", "dataPlanTypeMonthly"))) {
                showMonthlyPlanSettings();
            } else {
                showPayAsYouGoPlanSettings();
            }
        } else {
            showMonthlyPlanSettings();
            // Without a complete stored plan the form starts as monthly with MB.
            markUnitsMbSelected();
        }
        // Must follow the plan-type selection above, since it reads the checked radio button to
        // pick which field to fill.
        setResetDay(resolver);

        // A stored used amount is kept only until its expiry time; a missing key gives -1 and
        // shows no value.
        long usedBytes = PreferencesResolver.getLong(resolver, "com.ixvirio.databooster.pref.dataplanused", -1);
        if (usedBytes > 0) {
            long usedExpiresAt = PreferencesResolver.getLong(resolver,
                    "com.ixvirio.databooster.pref.dataplanusedexpires", -1);
            // An expiry at or after now is still valid.
            if (usedExpiresAt >= System.currentTimeMillis()) {
                setUsedBytes(usedBytes);
            } else {
                // Both keys are removed together so the expired amount is not loaded again.
                PreferencesResolver.remove(resolver, new String[]{"com.ixvirio.databooster.pref.dataplanused",
                        "com.ixvirio.databooster.pref.dataplanusedexpires"});
                setUsedBytes(0);
            }
        } else {
            setUsedBytes(0);
        }
    }

    /**
     * A plan counts as set when the amount key exists, the type is one of the two known values,
     * and the day key of that type is positive. Each (!type || day > 0) term applies its day check
     * only to its own type: pay-as-you-go with reset day 30 and no first day gives true.
     */
    private boolean isDataPlanSet() {
        ContentResolver resolver = getContentResolver();
        String planType = PreferencesResolver.getString(resolver, "com.ixvirio.databooster.pref.dataplantype",
                null);
        return PreferencesResolver.contains(resolver, "com.ixvirio.databooster.pref.dataplandataamountbytes")
                && ("dataPlanTypeMonthly".equals(planType) || "dataPlanTypeAsYouGo".equals(planType))
                && ((!"dataPlanTypeAsYouGo".equals(planType)) || PreferencesResolver.getLong(resolver,
                "com.ixvirio.databooster.pref.dataplanresetday", -1) > 0)
                && ((!"dataPlanTypeMonthly".equals(planType)) || PreferencesResolver.getLong(resolver,
                "com.ixvirio.databooster.pref.dataplanfirstday", -1) > 0);
    }

    private void showMonthlyPlanSettings() {
        planTypeRadioGroup.check(R.id.data_plan_type_monthly);
        initDataAmountView();

        ((TextView) findViewById(R.id.data_plan_reset_date_header)).setText(R.string.DataPlanResetDate);
        ((TextView) findViewById(R.id.data_plan_reset_date_hint)).setText(R.string.DataPlanResetDayHint);
    }

    /**
     * -1 means no stored amount. Example: 1,610,612,736 bytes is at least 1 GB, so 1.5 is shown
     * with GB; 524,288,000 bytes gives 500.0 and MB.
     */
    private void initDataAmountView() {
        EditText dataPlanAmount = (EditText) findViewById(R.id.data_plan_available_data_amount);
        long dataPlanBytes = PreferencesResolver.getLong(getContentResolver(),
                "com.ixvirio.databooster.pref.dataplandataamountbytes", -1);
        if (dataPlanBytes == -1) {
            dataPlanAmount.setText("");
            markUnitsMbSelected();
        } else {
            double amount;
            if (dataPlanBytes >= BYTES_IN_GB) {
                amount = Double.valueOf(dataPlanBytes) / BYTES_IN_GB;
                markUnitsGbSelected();
            } else {
                amount = Double.valueOf(dataPlanBytes) / BYTES_IN_MB;
                markUnitsMbSelected();
            }
            // Whole numbers are printed without a fraction, so 500.0 appears as 500 while 1.5
            // stays 1.5.
            dataPlanAmount.setText(Math.round(amount) == amount ? String.valueOf(Math.round(amount)) : String.valueOf(amount));
        }
    }

    private void showPayAsYouGoPlanSettings() {
        planTypeRadioGroup.check(R.id.data_plan_type_payg);
        initDataAmountView();

        ((TextView) findViewById(R.id.data_plan_reset_date_header)).setText(R.string.DataPlanExpirationDays);
        ((TextView) findViewById(R.id.data_plan_reset_date_hint)).setText(R.string.DataPlanExpirationDaysHint);
    }

    private void markUnitsMbSelected() {
        ((ImageView) findViewById(R.id.data_plan_units_mb)).setImageResource(R.drawable.btn_mb_pressed);
        ((ImageView) findViewById(R.id.data_plan_units_gb)).setImageResource(R.drawable.btn_gb_unpressed);
        isSelectedUnitsGB = false;
    }

    private void markUnitsGbSelected() {
        ((ImageView) findViewById(R.id.data_plan_units_mb)).setImageResource(R.drawable.btn_mb_unpressed);
        ((ImageView) findViewById(R.id.data_plan_units_gb)).setImageResource(R.drawable.btn_gb_pressed);
        isSelectedUnitsGB = true;
    }

    private void saveDataPlanSettings() {
        FlurryAgent.onEvent("setDataDlan");

        ContentResolver resolver = getContentResolver();

        // Type, day, baseline and amount are written before the used-bytes keys.
        saveConstantSettings();

        // The used amount is stored with the time it was set and an expiry at the end of the
        // current cycle for the checked plan type.
        if (usedBytes > 0) {
            PreferencesResolver.putLong(resolver, "com.ixvirio.databooster.pref.dataplanused", usedBytes);
            PreferencesResolver.putLong(resolver, "com.ixvirio.databooster.pref.dataplanusedset",
                    System.currentTimeMillis());
            PreferencesResolver.putLong(resolver,
                    "com.ixvirio.databooster.pref.dataplanusedexpires",
                    planTypeRadioGroup.getCheckedRadioButtonId() == R.id.data_plan_type_monthly ? getExpiresAtMonthly()
                            : getExpiresAtAsYouGo());
        } else {
            PreferencesResolver.remove(resolver, new String[]{"com.ixvirio.databooster.pref.dataplanused",
                    "com.ixvirio.databooster.pref.dataplanusedexpires",
                    "com.ixvirio.databooster.pref.dataplanusedset"});
        }

        // These notified and hint keys are removed whenever a plan is saved, so their values are
        // not carried over from the previous plan.
        PreferencesResolver.remove(resolver, new String[]{
                "com.ixvirio.databooster.pref.dataplanalmostusednotifiedat",
                "com.ixvirio.databooster.pref.dataplanendnotified",
                "com.ixvirio.databooster.pref.dataplanalmostexpirednotified",
                "com.ixvirio.databooster.pref.hintendofcycle",
                "com.ixvirio.databooster.pref.hintalmostexcedeed",
                "com.ixvirio.databooster.pref.hintexcedeed", "com.ixvirio.databooster.pref.hintexcedeedincycle"});
    }

    /**
     * Writes the plan type and that type's day key and removes the other type's day key, so
     * isDataPlanSet finds exactly the key it checks.
     */
    private void saveConstantSettings() {
        ContentResolver resolver = getContentResolver();

        if (planTypeRadioGroup.getCheckedRadioButtonId() == R.id.data_plan_type_monthly) {
            PreferencesResolver.putString(resolver, "com.ixvirio.databooster.pref.dataplantype", "dataPlanTypeMonthly");
            PreferencesResolver.putInt(resolver, "com.ixvirio.databooster.pref.dataplanfirstday",
                    firstBillingDay);
            PreferencesResolver.remove(resolver, "com.ixvirio.databooster.pref.dataplanresetday");
        } else {
            PreferencesResolver.putString(resolver, "com.ixvirio.databooster.pref.dataplantype", "dataPlanTypeAsYouGo");

            // Pay-as-you-go also records now as its start date together with wifi and mobile byte
            // counts from a fresh TOTALS recalculation taken at saving time.
            PreferencesResolver.putLong(resolver, "com.ixvirio.databooster.pref.dataplanstartdate",
                    System.currentTimeMillis());
            DataUsageCalculator calculator = DataUsageCalculator.getInstance();
            calculator.recalculate(getContentResolver(), DataUsageCalculator.CalculationPlan.TOTALS, -1);
            PreferencesResolver.putLong(resolver, "com.ixvirio.databooster.pref.startdumpwifi",
                    calculator.getOriginalWifiBytes());
            PreferencesResolver.putLong(resolver, "com.ixvirio.databooster.pref.startdumpmobile",
                    calculator.getOriginalTotalMobileBytes());

            PreferencesResolver.putInt(resolver, "com.ixvirio.databooster.pref.dataplanresetday",
                    resetDayValue);
            PreferencesResolver.remove(resolver,
                    "com.ixvirio.databooster.pref.dataplanfirstday");
        }

        // Stored for both plan types, using the unit selected at submit.
        PreferencesResolver.putLong(resolver, "com.ixvirio.databooster.pref.dataplandataamountbytes",
                getDataAmountBytes());
    }

    /**
     * Ends the cycle on the day before firstBillingDay: this month if today is before that day,
     * otherwise next month. Calendar months are 0-based, so December (11) wraps to January (0) of
     * the next year. Example: firstBillingDay 10 on 5 March passes day 9 of March; on 20 March it
     * passes day 9 of April.
     */
    private long getExpiresAtMonthly() {
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(System.currentTimeMillis());
        long endAt;
        int currentDay = endCal.get(Calendar.DAY_OF_MONTH);
        int currentMonth = endCal.get(Calendar.MONTH);
        int currentYear = endCal.get(Calendar.YEAR);
        if (currentDay < firstBillingDay) {
            endAt = DataUsageCalculator.getAppropriateDate(firstBillingDay - 1, currentMonth, currentYear, null);
        } else {
            int endMonth;
            int endYear;
            if (currentMonth == 11) {
                endMonth = 0;
                endYear = currentYear + 1;
            } else {
                endMonth = currentMonth + 1;
                endYear = currentYear;
            }
            endAt = DataUsageCalculator.getAppropriateDate(firstBillingDay - 1, endMonth, endYear, null);
        }
        // The date found above is moved to its last millisecond.
        endCal.setTimeInMillis(endAt);
        setLastMillisOfDay(endCal);
        return endCal.getTimeInMillis();
    }

    /**
     * Example: resetDayValue 30 starting 1 June adds 29 days and ends 30 June at 23:59:59.999, so
     * today counts as day one.
     */
    private long getExpiresAtAsYouGo() {
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(System.currentTimeMillis());
        endCal.add(Calendar.DAY_OF_YEAR, resetDayValue - 1);
        setLastMillisOfDay(endCal);
        return endCal.getTimeInMillis();
    }

    /**
     * Pushing expiry to the last millisecond keeps the whole end day valid for the expiry >= now
     * test in reinitViews.
     */
    private void setLastMillisOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }

    /**
     * True only when one of the two plan types is checked and the amount exceeds zero bytes. Days
     * of both types are checked here, so an unset day (-1 or 0) becomes 30 or 1 before saving.
     */
    private boolean checkFormValidity() {
        boolean result = false;
        if ((planTypeRadioGroup.getCheckedRadioButtonId() == R.id.data_plan_type_payg)
                || planTypeRadioGroup.getCheckedRadioButtonId() == R.id.data_plan_type_monthly) {
            if (getDataAmountBytes() > 0) {

                if (!isResetDayInAvailableRange()) {
                    resetDayValue = DEFAULT_RESET_DAY_PAYG;
                }
                if (!isFirstDayInAvailableRange()) {
                    firstBillingDay = DEFAULT_RESET_DAY_MONTHLY;
                }
                result = true;
            }
        }

        return result;
    }

    private boolean isResetDayInAvailableRange() {
        // Accepts 1 to 365, the days the billing cycle dialog offers.
        return resetDayValue > 0 && resetDayValue <= DATA_PLAN_DAYS_RANGE_PAYG;
    }

    private boolean isFirstDayInAvailableRange() {
        // Accepts 1 to 31, the days the billing cycle dialog offers.
        return firstBillingDay > 0 && firstBillingDay <= DATA_PLAN_DAYS_RANGE_MONTHLY;
    }

    private RadioGroup.OnCheckedChangeListener planTypeChangedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup rgroup, int checkedId) {
            EditText amountView = (EditText) findViewById(R.id.data_plan_available_data_amount);
            // Captured before the plan settings are shown, because initDataAmountView overwrites
            // the amount text and unit with stored values.
            String typedAmount = amountView.getText().toString();
            boolean typedUnitsGB = isSelectedUnitsGB;

            if (checkedId == R.id.data_plan_type_payg) {
                showPayAsYouGoPlanSettings();
            } else {
                showMonthlyPlanSettings();
            }
            // Switching the plan type keeps the amount and unit the user has entered.
            amountView.setText(typedAmount);
            if (typedUnitsGB) {
                markUnitsGbSelected();
            } else {
                markUnitsMbSelected();
            }
            // Refreshes the hint from the field of the newly checked type.
            reinitBillingDayHint();
        }
    };

    private void showProgressDialog() {
        if (progressDialog == null) {
            // Indeterminate and titled with an empty string; shown and dismissed within the same
            // submit click.
            progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.ProgressSaving),
                    true);
        }
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns -1 for empty or non-numeric text. Example: 1.5 with GB gives 1.5 × 1,073,741,824 =
     * 1,610,612,736 bytes; 500 with MB gives 524,288,000. The cast to long drops any fraction of a
     * byte.
     */
    private long getDataAmountBytes() {
        String strDataAmount = ((EditText) findViewById(R.id.data_plan_available_data_amount)).getText().toString().trim();
        long dataPlanNumBytes = -1;
        if (strDataAmount != null && strDataAmount.length() >= 1) {
            try {
                float dataPlanNumUnits = Float.parseFloat(strDataAmount);
                dataPlanNumBytes = (long) (dataPlanNumUnits * (isSelectedUnitsGB ? BYTES_IN_GB : BYTES_IN_MB));
            } catch (NumberFormatException e) {
                // not a number: the amount stays unset
            }
        }
        return dataPlanNumBytes;
    }

    private void clearDataPlan() {
        // Removes the type, amount and pay-as-you-go day keys with every used, notified and hint
        // key, so isDataPlanSet then reports no plan.
        PreferencesResolver.remove(getContentResolver(),
                new String[]{
                        "com.ixvirio.databooster.pref.dataplantype",
                        "com.ixvirio.databooster.pref.dataplandataamountbytes",
                        "com.ixvirio.databooster.pref.dataplanresetday",
                        "com.ixvirio.databooster.pref.dataplanalmostusednotifiedat",
                        "com.ixvirio.databooster.pref.dataplanendnotified",
                        "com.ixvirio.databooster.pref.dataplanalmostexpirednotified",
                        "com.ixvirio.databooster.pref.dataplanused", "com.ixvirio.databooster.pref.dataplanusedexpires",
                        "com.ixvirio.databooster.pref.dataplanusedset", "com.ixvirio.databooster.pref.hintendofcycle",
                        "com.ixvirio.databooster.pref.hintalmostexcedeed", "com.ixvirio.databooster.pref.hintexcedeed",
                        "com.ixvirio.databooster.pref.hintexcedeedincycle"});
    }

    /**
     * Views with any other id are ignored.
     */
    private void onUnitChoose(View v) {
        if (v.getId() == R.id.data_plan_units_mb) {
            markUnitsMbSelected();
        } else if (v.getId() == R.id.data_plan_units_gb) {
            markUnitsGbSelected();
        }
    }

    /**
     * Reads the stored day for the checked plan type. When monthly is checked and only the
     * pay-as-you-go day key exists, that value becomes the first billing day, e.g. a stored reset
     * day of 30 loads as firstBillingDay 30.
     */
    public void setResetDay(ContentResolver resolver) {

        if (planTypeRadioGroup.getCheckedRadioButtonId() == R.id.data_plan_type_monthly) {
            if (!PreferencesResolver.contains(resolver, "com.ixvirio.databooster.pref.dataplanfirstday")
                    && PreferencesResolver.contains(resolver, "com.ixvirio.databooster.pref.dataplanresetday")) {
                firstBillingDay = PreferencesResolver.getInt(resolver,
                        "com.ixvirio.databooster.pref.dataplanresetday", -1);
            } else {
                firstBillingDay = PreferencesResolver.getInt(resolver,
                        "com.ixvirio.databooster.pref.dataplanfirstday", -1);
            }
        } else {
            resetDayValue = PreferencesResolver.getInt(resolver,
                    "com.ixvirio.databooster.pref.dataplanresetday", -1);
        }

        reinitBillingDayHint();
    }

    /**
     * Writes the day into the field of the checked type only; the other type's field keeps its
     * value.
     */
    public void setResetDay(int day) {
        if (planTypeRadioGroup.getCheckedRadioButtonId() == R.id.data_plan_type_monthly) {
            firstBillingDay = day;
        } else {
            resetDayValue = day;
        }

        reinitBillingDayHint();
    }

    /**
     * Zero is outside both ranges, so the hints show their instruction text and submit falls back
     * to the defaults.
     */
    private void clearResetDay() {
        firstBillingDay = 0;
        resetDayValue = 0;
    }

    /**
     * Updates the hint together with the field so the two stay in step.
     */
    public void setUsedBytes(long bytes) {
        usedBytes = bytes;
        reinitUsedBytesHint();
    }

    /**
     * Shows the chosen day after a fixed label only when it lies in the accepted range; otherwise
     * the type's instruction text is shown.
     */
    private void reinitBillingDayHint() {
        TextView resetDayHintTextView = (TextView) findViewById(R.id.data_plan_reset_date_hint);
        if (planTypeRadioGroup.getCheckedRadioButtonId() == R.id.data_plan_type_monthly) {
            resetDayHintTextView.setText(isFirstDayInAvailableRange() ? "设定：" + firstBillingDay : getResources()
                    .getString(R.string.DataPlanResetDayHint));
        } else {
            resetDayHintTextView.setText(isResetDayInAvailableRange() ? "设定：" + resetDayValue : getResources()
                    .getString(R.string.DataPlanExpirationDaysHint));
        }
    }

    private void reinitUsedBytesHint() {
        TextView dataUsedHint = (TextView) findViewById(R.id.data_plan_used_hint);
        if (usedBytes > 0) {
            // The amount is formatted by DataFormatter after the same fixed label as the day hint.
            dataUsedHint.setText("设定：" + DataFormatter.getHumanReadableTrafficUsage(usedBytes));
        } else {
            dataUsedHint.setText(R.string.DataPlanAlreadyUsedHint);
        }
    }

    private void clear() {
        // Also reselects monthly, which runs the plan-type listener when the selection changes.
        showMonthlyPlanSettings();
        markUnitsMbSelected();
        ((EditText) findViewById(R.id.data_plan_available_data_amount)).setText("");
        clearResetDay();
        setUsedBytes(0);
    }
}
