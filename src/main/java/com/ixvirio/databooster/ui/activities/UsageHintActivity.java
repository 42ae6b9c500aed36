/*
 * Fills in a usage hint screen for one HintType. A static block maps each type to a layout in the
 * inherited hintTypeLayout table, and three types share the improve-boost layout. processHint runs
 * the base handling, records that the hint was shown and reads the boost, saving, days-left and
 * usage-percentage extras into fields. It then calls the show method for the type, which writes
 * those values into the layout's views and attaches inherited click listeners.
 */
package com.ixvirio.databooster.ui.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.widget.TextView;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.models.DataUsageHintsHelper.HintType;

public class UsageHintActivity extends BaseHintActivity{
    
    static {
        // Each show method below looks up ids that must exist in the layout chosen here; EXCEEDED
        // and DATA_PLAN_EXCEEDED share hint_improve_boost, which showExceededHint fills with other
        // title and label texts.
        hintTypeLayout.put(HintType.IMPROVE_BOOST, R.layout.hint_improve_boost);
        hintTypeLayout.put(HintType.GOOD_BOOST, R.layout.hint_good_boost);
        hintTypeLayout.put(HintType.EXCEEDED, R.layout.hint_improve_boost);
        hintTypeLayout.put(HintType.DATA_PLAN_ALMOST_EXCEEDED, R.layout.hint_data_plan);
        hintTypeLayout.put(HintType.DATA_PLAN_EXCEEDED, R.layout.hint_improve_boost);
        hintTypeLayout.put(HintType.DATA_PLAN_EXCEEDED_IN_CYCLE, R.layout.hint_exceeded_in_cycle);
    }

    public static final String INTENT_BOOST = "boost";

    public static final String INTENT_SAVING = "saving";
    
    public static final String INTENT_DAYS_LEFT = "daysLeft";
    
    public static final String INTENT_USAGE_PERCENTAGE = "usagePercentage";
    
    /**
     * The four fields are filled in processHint before showHint reads them.
     */
    private String boostValue;

    private String savingValue;

    private int daysLeft;
    
    private int usagePercentage;
    
    @Override
    protected void processHint(HintType hintType) {
        super.processHint(hintType);

        saveHintIsShown(hintType);

        Intent startIntent = getIntent();
        boostValue = startIntent.getStringExtra(INTENT_BOOST);
        savingValue = startIntent.getStringExtra(INTENT_SAVING);
        // Missing number extras fall back to 1 day left and 95 percent; missing string extras stay
        // null.
        daysLeft = startIntent.getIntExtra(INTENT_DAYS_LEFT, 1);
        usagePercentage = startIntent.getIntExtra(INTENT_USAGE_PERCENTAGE, 95);
        
        showHint(hintType);
    }

    /**
     * The three boost types share one end-of-cycle flag, so showing any of them sets it; each
     * data-plan type has its own flag.
     */
    private void saveHintIsShown(HintType hintType) {
        switch (hintType) {
            case GOOD_BOOST:
            case IMPROVE_BOOST:
            case EXCEEDED:
                PreferencesResolver.putBoolean(getContentResolver(), "com.ixvirio.databooster.pref.hintendofcycle", true);
                break;
            case DATA_PLAN_ALMOST_EXCEEDED:
                PreferencesResolver.putBoolean(getContentResolver(), "com.ixvirio.databooster.pref.hintalmostexcedeed", true);
                break;
            case DATA_PLAN_EXCEEDED:
                PreferencesResolver.putBoolean(getContentResolver(), "com.ixvirio.databooster.pref.hintexcedeed", true);
                break;
            case DATA_PLAN_EXCEEDED_IN_CYCLE:
                PreferencesResolver.putBoolean(getContentResolver(), "com.ixvirio.databooster.pref.hintexcedeedincycle", true);
                break;
            // Any other type writes no flag.
            default:
                break;
        }
    }        
    
    private void showHint(HintType hintType) {
        switch (hintType) {
            case GOOD_BOOST:
                showGoodBoostHint();
                break;
            case IMPROVE_BOOST:
                showImproveBoostHint();
                break;
            case EXCEEDED:
            case DATA_PLAN_EXCEEDED:
                showExceededHint();
                break;
            case DATA_PLAN_ALMOST_EXCEEDED:
                showAlmostExceeded();
                break;
            case DATA_PLAN_EXCEEDED_IN_CYCLE:
                showExceededInCycleHint();
                break;
            // Any other type gets no values or listeners.
            default:
                break;
        }
    }

    /**
     * Only the good-boost hint wires the share and rate buttons.
     */
    private void showGoodBoostHint() {
        ((TextView)findViewById(R.id.hint_good_boost)).setText(boostValue);
        ((TextView)findViewById(R.id.hint_good_boost_saving)).setText(savingValue);
        findViewById(R.id.hint_good_boost_share).setOnClickListener(shareClickListener);
        findViewById(R.id.hint_good_boost_rate).setOnClickListener(rateUsClickListener);
    }

    private void showImproveBoostHint() {
        ((TextView)findViewById(R.id.hint_improve_boost_title)).setText(R.string.HintImproveBoostTitle);
        ((TextView)findViewById(R.id.hint_improve_boost_saving_label)).setText(R.string.HintLabelSaving);
        ((TextView)findViewById(R.id.hint_improve_boost)).setText(boostValue);
        ((TextView)findViewById(R.id.hint_improve_boost_saving)).setText(savingValue);
        findViewById(R.id.hint_improve_boost_settings).setOnClickListener(boostSettingsClickListener);
        findViewById(R.id.hint_improve_boost_wifi).setOnClickListener(wifiSettingsClickListener);
    }

    private void showExceededHint() {
        ((TextView)findViewById(R.id.hint_improve_boost_title)).setText(R.string.HintDataPlanExceededTitle);
        ((TextView)findViewById(R.id.hint_improve_boost_saving_label)).setText(R.string.HintDataPlanCap);
        ((TextView)findViewById(R.id.hint_improve_boost)).setText(boostValue);
        ((TextView)findViewById(R.id.hint_improve_boost_saving)).setText(savingValue);
        findViewById(R.id.hint_improve_boost_settings).setOnClickListener(boostSettingsClickListener);
        findViewById(R.id.hint_improve_boost_wifi).setOnClickListener(wifiSettingsClickListener);
    }

    private void showAlmostExceeded() {
        // The title's format takes usagePercentage, for example 95 with the default extra. The
        // description takes the plural days text chosen by daysLeft (1 selects the singular) and
        // the saving value.
        Resources r = getResources();
        ((TextView)findViewById(R.id.hint_data_plan_title)).setText(String.format(r.getString(R.string.HintAlmostExceededTitle), usagePercentage));
        ((TextView)findViewById(R.id.hint_data_plan_boost)).setText(boostValue);
        ((TextView)findViewById(R.id.hint_data_plan_saving)).setText(savingValue);
        String descr = String.format(r.getString(R.string.HintAlmostExceededDescr),
                r.getQuantityString(R.plurals.HintDays, daysLeft, daysLeft),
                savingValue
                );
        ((TextView)findViewById(R.id.hint_data_plan_descr)).setText(descr);
        findViewById(R.id.hint_data_plan_settings).setOnClickListener(boostSettingsClickListener);
    }

    /**
     * Uses the data-plan value ids and the improve-boost button ids, all expected in
     * hint_exceeded_in_cycle.
     */
    private void showExceededInCycleHint() {
        ((TextView)findViewById(R.id.hint_data_plan_boost)).setText(boostValue);
        ((TextView)findViewById(R.id.hint_data_plan_saving)).setText(savingValue);
        findViewById(R.id.hint_improve_boost_settings).setOnClickListener(boostSettingsClickListener);
        findViewById(R.id.hint_improve_boost_wifi).setOnClickListener(wifiSettingsClickListener);
    }

}
