/*
 * Shows a boost-quality hint for EXCELLENT, GOOD or POOR. The static block registers layouts in
 * the shared base map. processHint then sets the layout, optionally retitles it from the
 * boostStatus extra, and fills the text and button listeners for that type.
 */
package com.ixvirio.databooster.ui.activities;

import android.text.TextUtils;
import android.widget.TextView;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.models.DataUsageHintsHelper.HintType;

public class BoostHintActivity extends BaseHintActivity {

    static {
        hintTypeLayout.put(HintType.EXCELLENT, R.layout.boost_hint_excellent);
        // GOOD reuses the poor layout, so showGoodBoostHint fills the same view ids as
        // showPoorBoostHint with different strings.
        hintTypeLayout.put(HintType.GOOD, R.layout.boost_hint_poor);
        hintTypeLayout.put(HintType.POOR, R.layout.boost_hint_poor);
    }

    /**
     * Intent extra holding the status text that goes into the title and into the POOR and
     * EXCELLENT descriptions.
     */
    public static final String INTENT_REAL_BOOST_STATUS = "boostStatus";

    @Override
    protected void processHint(HintType hintType) {
        super.processHint(hintType);
        showHint(hintType);
    }

    private void showHint(HintType type) {
        String realStatus = getIntent().getStringExtra(INTENT_REAL_BOOST_STATUS);

        // With no status extra the layout's own title stays. Otherwise BoostStatusTitle is
        // formatted with the status, and for EXCELLENT a trailing "!" is appended.
        if (!TextUtils.isEmpty(realStatus)) {
            String boostHintTitle = String.format(getString(R.string.BoostStatusTitle), realStatus);
            if (type == HintType.EXCELLENT) {
                boostHintTitle += "!";
            }

            ((TextView) findViewById(R.id.boost_hint_title)).setText(boostHintTitle);
        }


        // Handles only the three mapped types; the title step above has already run for each of
        // them.
        switch (type) {
            case POOR:
                showPoorBoostHint(realStatus);
                break;
            case GOOD:
                showGoodBoostHint();
                break;
            case EXCELLENT:
                showExcellentBoostHint(realStatus);
                break;
        }
    }

    /**
     * Formats the status into the first line, sets three fixed lines, and links the Wi-Fi and
     * booster-settings buttons.
     */
    private void showPoorBoostHint(String realStatus) {
        ((TextView) findViewById(R.id.boost_hint_poor_descr)).setText(String.format(
                getString(R.string.BoostHintDescrPoor), realStatus));
        ((TextView) findViewById(R.id.boost_hint_poor_descr1)).setText(R.string.BoostHintDescrPoor1);
        ((TextView) findViewById(R.id.boost_hint_poor_descr2)).setText(R.string.BoostHintDescrPoor2);
        ((TextView) findViewById(R.id.boost_hint_poor_descr3)).setText(R.string.BoostHintDescrPoor3);
        findViewById(R.id.boost_hint_wifi).setOnClickListener(wifiSettingsClickListener);
        findViewById(R.id.boost_hint_account).setOnClickListener(boostSettingsClickListener);
    }

    private void showGoodBoostHint() {
        ((TextView) findViewById(R.id.boost_hint_poor_descr)).setText(R.string.BoostHintDescrGood);
        ((TextView) findViewById(R.id.boost_hint_poor_descr1)).setText(R.string.BoostHintDescrGood1);
        ((TextView) findViewById(R.id.boost_hint_poor_descr2)).setText(R.string.BoostHintDescrGood2);
        ((TextView) findViewById(R.id.boost_hint_poor_descr3)).setText(R.string.BoostHintDescrGood3);
        findViewById(R.id.boost_hint_wifi).setOnClickListener(wifiSettingsClickListener);
        findViewById(R.id.boost_hint_account).setOnClickListener(boostSettingsClickListener);
    }

    /**
     * The excellent layout offers rate-us and share buttons instead of the settings links.
     */
    private void showExcellentBoostHint(String realStatus) {
        ((TextView) findViewById(R.id.boost_hint_excellent_descr)).setText(String.format(
                getString(R.string.BoostHintDescrExcellent), realStatus));
        findViewById(R.id.boost_hint_excellent_rate).setOnClickListener(rateUsClickListener);
        findViewById(R.id.boost_hint_excellent_share).setOnClickListener(shareClickListener);
    }
}
