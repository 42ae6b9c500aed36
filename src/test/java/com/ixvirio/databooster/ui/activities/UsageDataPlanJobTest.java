/*
 * Drives SetDataPlanActivity through its widgets and checks what it writes through
 * PreferencesResolver and how PerformanceActivity then draws the plan. Activities are started and
 * read with the helpers of UsageMainScreenJobTest. clickForDialog makes the form's managed dialogs
 * behave as on a device, typeDay and submit wrap the reset-day dialog and the Submit button, and
 * pref reads a stored value back. Every test starts from empty preferences except the last, which
 * seeds a stored plan straight into the resolver.
 */
package com.ixvirio.databooster.ui.activities;

import static com.ixvirio.databooster.ui.activities.UsageMainScreenJobTest.start;
import static com.ixvirio.databooster.ui.activities.UsageMainScreenJobTest.startMainScreen;
import static com.ixvirio.databooster.ui.activities.UsageMainScreenJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.ui.views.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * The data plan form: opened from the main screen and its menu, the reset day and "already used"
 * dialogs, Submit storing the plan and opening the main screen with its progress and today marker,
 * the typed amount kept across plan types, an invalid amount erasing the plan, and Clear.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageDataPlanJobTest {

    /**
     * Prefix of every plan key; pref and the seeding calls add it, so tests name keys by their
     * suffix only.
     */
    private static final String PREF = "com.ixvirio.databooster.pref.";
    /**
     * Amounts are stored in bytes, so 100 typed in MB is expected as 100 * MB = 104857600.
     */
    private static final long MB = 1024L * 1024L;
    /**
     * Ids the form passes to showDialog for its two rows; clickForDialog creates and prepares
     * dialogs by these ids, so they must match the activity's.
     */
    private static final int DIALOG_BILLING_CYCLE = 101;
    private static final int DIALOG_DATA_USED = 102;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    private SetDataPlanActivity openForm() {
        return start(SetDataPlanActivity.class, new Intent(app, SetDataPlanActivity.class));
    }

    /**
     * Clicks a form row and returns the dialog it shows. The platform's showDialog creates a
     * managed dialog (its onCreate) before onPrepareDialog and prepares it on every show;
     * Robolectric's shadow prepares it before its onCreate and only once. Do the platform's steps,
     * then let the real click show it.
     */
    private static Dialog clickForDialog(Activity form, int row, int id) {
        // Robolectric's shadow keeps managed dialogs in this private map; filling it before the
        // click makes the shadow show the dialog prepared here instead of building its own.
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(form), "dialogForId");
        // Created only once per id, as the platform does, so a second show reuses the same dialog
        // and its widgets.
        if (!dialogs.containsKey(id)) {
            // Activity.createDialog calls onCreateDialog and then the dialog's onCreate; the two
            // null bundles mean no saved state and no arguments.
            dialogs.put(id, (Dialog) ReflectionHelpers.callInstanceMethod(Activity.class, form, "createDialog",
                    ClassParameter.from(Integer.class, id), ClassParameter.from(Bundle.class, null),
                    ClassParameter.from(Bundle.class, null)));
        }
        // Runs before every show, so the activity's preparing code runs each time in the
        // platform's order.
        ReflectionHelpers.callInstanceMethod(Activity.class, form, "onPrepareDialog",
                ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialogs.get(id)));
        form.findViewById(row).performClick();
        assertEquals(id, (int) shadowOf(form).getLastShownDialogId());
        return dialogs.get(id);
    }

    /** Types the day into the picker's text field; OK must commit it. */
    private static NumberPicker typeDay(SetDataPlanActivity form, int day) {
        Dialog dialog = clickForDialog(form, R.id.data_plan_reset_date, DIALOG_BILLING_CYCLE);
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.data_plan_day);
        // The field is looked up by the framework's own id, so the text goes into the picker's
        // input as a user's typing would.
        EditText input = (EditText) picker.findViewById(
                Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
        // Focus comes first, so the OK click has to take the value from the focused field rather
        // than from one already set on the picker.
        input.requestFocus();
        input.setText(String.valueOf(day));
        dialog.findViewById(R.id.dlg_billing_cycle_ok).performClick();
        return picker;
    }

    /**
     * Submit must finish the form and start the main screen; the returned intent lets the caller
     * build that screen as it would open.
     */
    private static Intent submit(SetDataPlanActivity form) {
        form.findViewById(R.id.data_plan_submit).performClick();
        assertTrue(form.isFinishing());
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(PerformanceActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Yields null when the key is absent, which is how the tests check that a key was removed.
     */
    private String pref(String key) {
        return PreferencesResolver.getString(resolver, PREF + key, null);
    }

    @Test
    public void planSetFromTheMainScreenIsStoredAndShownWithProgressAndTodayMarker() {
        PerformanceActivity main = startMainScreen(app);
        assertFalse(main.findViewById(R.id.qualityscale_data_plan_0).isShown()); // no plan, no scale
        ((MenuWrapper) main.optionsMenu).unwrap().performIdentifierAction(R.id.menu_data_plan, 0);
        // The menu item and the link below both start the form; this check consumes the menu's
        // start, so the next read gets the link's.
        assertEquals(SetDataPlanActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.qualityscale_set_data_plan).performClick();
        SetDataPlanActivity form = start(SetDataPlanActivity.class, shadowOf(main).getNextStartedActivity());

        ((EditText) form.findViewById(R.id.data_plan_available_data_amount)).setText("100");
        Dialog cycle = clickForDialog(form, R.id.data_plan_reset_date, DIALOG_BILLING_CYCLE);
        NumberPicker picker = (NumberPicker) cycle.findViewById(R.id.data_plan_day);
        assertEquals(31, picker.getMaxValue());
        // Picking today makes the cycle start today, which the start-date label and today-marker
        // checks below rely on.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        picker.setCurrent(today);
        cycle.findViewById(R.id.dlg_billing_cycle_ok).performClick();
        assertEquals("设定：" + today, text(form, R.id.data_plan_reset_date_hint));
        Dialog used = clickForDialog(form, R.id.data_plan_used, DIALOG_DATA_USED);
        ((EditText) used.findViewById(R.id.dlg_used_bytes)).setText("96");
        used.findViewById(R.id.dlg_used_ok).performClick();
        assertEquals("设定：96 MB", text(form, R.id.data_plan_used_hint));

        PerformanceActivity plan = start(PerformanceActivity.class, submit(form));
        assertEquals("dataPlanTypeMonthly", pref("dataplantype"));
        assertEquals(String.valueOf(today), pref("dataplanfirstday"));
        // 100 MB typed is stored as 104857600 bytes, and 96 MB used as 100663296.
        assertEquals(String.valueOf(100 * MB), pref("dataplandataamountbytes"));
        assertEquals(String.valueOf(96 * MB), pref("dataplanused"));
        assertEquals(View.GONE, plan.findViewById(R.id.qualityscale_set_data_plan).getVisibility());
        // 96 MB used of a 100 MB plan shows as 96 on the bar.
        assertEquals(96, ((ProgressBar) plan.findViewById(R.id.qualityscale_progress)).getProgress());
        assertEquals("100 MB", text(plan, R.id.qualityscale_data_plan_bytes));
        // The cycle began today, so the label is today's month and day in the default locale,
        // upper-cased.
        assertEquals(new SimpleDateFormat("MMM d").format(new Date()).toUpperCase(),
                text(plan, R.id.qualityscale_start_date));
        assertEquals(View.VISIBLE, plan.findViewById(R.id.qualityscale_today).getVisibility());
        assertEquals(View.VISIBLE, plan.findViewById(R.id.qualityscale_today_marker).getVisibility());
    }

    /** The last day each picker offers (31st of the month, 365 days) is stored as chosen. */
    @Test
    public void lastDaysOfThePickerRangesAreKeptAndAStoredPlanRefillsTheForm() {
        SetDataPlanActivity form = openForm();
        ((EditText) form.findViewById(R.id.data_plan_available_data_amount)).setText("1.5");
        // GB is chosen after typing, so 1.5 GB must become 1.5 * 1024 = 1536 MB in bytes.
        form.findViewById(R.id.data_plan_units_gb).performClick();
        // 31 is typed, not set, so the top of the monthly range must survive the OK commit.
        typeDay(form, 31);
        assertEquals("设定：31", text(form, R.id.data_plan_reset_date_hint));
        submit(form);
        assertEquals("31", pref("dataplanfirstday"));
        assertEquals(String.valueOf(1536 * MB), pref("dataplandataamountbytes"));

        form = openForm();
        // Reopening refills the form from storage, showing the amount as 1.5 again rather than in
        // MB.
        assertEquals("1.5", text(form, R.id.data_plan_available_data_amount));
        assertEquals("设定：31", text(form, R.id.data_plan_reset_date_hint));
        form.findViewById(R.id.data_plan_type_payg).performClick();
        // Switching to pay-as-you-go widens the picker to 365, and 365 typed is kept.
        assertEquals(365, typeDay(form, 365).getMaxValue());
        submit(form);
        assertEquals("dataPlanTypeAsYouGo", pref("dataplantype"));
        // A pay-as-you-go plan keeps the chosen day under dataplanresetday, drops the monthly
        // first day and records a start date.
        assertEquals("365", pref("dataplanresetday"));
        assertEquals(null, pref("dataplanfirstday"));
        assertTrue(PreferencesResolver.contains(resolver, PREF + "dataplanstartdate"));
    }

    @Test
    public void amountAndUnitTypedBeforeChoosingThePlanTypeAreKept() {
        SetDataPlanActivity form = openForm();
        ((EditText) form.findViewById(R.id.data_plan_available_data_amount)).setText("2");
        form.findViewById(R.id.data_plan_units_gb).performClick();
        // Changing the type after typing must clear neither the amount nor the GB unit; 2 GB is
        // then stored as 2048 MB.
        form.findViewById(R.id.data_plan_type_payg).performClick();
        assertEquals("2", text(form, R.id.data_plan_available_data_amount));
        typeDay(form, 30);
        submit(form);
        assertEquals(String.valueOf(2048 * MB), pref("dataplandataamountbytes"));
    }

    @Test
    public void clearResetsOnlyTheFormAndAnInvalidAmountErasesThePlan() {
        // Seeds a stored pay-as-you-go plan straight into the resolver, as an earlier Submit would
        // leave it.
        PreferencesResolver.putString(resolver, PREF + "dataplantype", "dataPlanTypeAsYouGo");
        PreferencesResolver.putLong(resolver, PREF + "dataplandataamountbytes", 200 * MB);
        PreferencesResolver.putInt(resolver, PREF + "dataplanresetday", 10);
        PreferencesResolver.putLong(resolver, PREF + "dataplanused", 5 * MB);
        // The used amount expired one millisecond ago, so the form must treat it as stale.
        PreferencesResolver.putLong(resolver, PREF + "dataplanusedexpires", System.currentTimeMillis() - 1);
        // Set so the test can see an erased plan clear it.
        PreferencesResolver.putBoolean(resolver, PREF + "hintalmostexcedeed", true);

        SetDataPlanActivity form = openForm();
        assertTrue(((android.widget.RadioButton) form.findViewById(R.id.data_plan_type_payg)).isChecked());
        assertEquals("200", text(form, R.id.data_plan_available_data_amount));
        assertEquals("设定：10", text(form, R.id.data_plan_reset_date_hint));
        // The expired used amount gives the default hint instead of 5 MB, and the key itself is
        // already removed when the form opens.
        assertEquals(form.getString(R.string.DataPlanAlreadyUsedHint), text(form, R.id.data_plan_used_hint));
        assertEquals(null, pref("dataplanused"));

        // Clear resets the widgets to their defaults but writes nothing: the stored reset day is
        // still 10.
        form.findViewById(R.id.data_plan_clear).performClick();
        assertTrue(((android.widget.RadioButton) form.findViewById(R.id.data_plan_type_monthly)).isChecked());
        assertEquals("", text(form, R.id.data_plan_available_data_amount));
        assertEquals(form.getString(R.string.DataPlanResetDayHint), text(form, R.id.data_plan_reset_date_hint));
        assertEquals("10", pref("dataplanresetday"));

        ((EditText) form.findViewById(R.id.data_plan_available_data_amount)).setText("-5");
        // A negative amount still lets Submit finish and open the main screen, but every plan key
        // is removed and the almost-exceeded flag is cleared.
        PerformanceActivity main = start(PerformanceActivity.class, submit(form));
        assertEquals(null, pref("dataplantype"));
        assertEquals(null, pref("dataplandataamountbytes"));
        assertEquals(null, pref("dataplanresetday"));
        assertFalse(PreferencesResolver.getBoolean(resolver, PREF + "hintalmostexcedeed"));
        // Without a plan, the main screen offers the link again and hides the progress.
        assertEquals(View.VISIBLE, main.findViewById(R.id.qualityscale_set_data_plan).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.qualityscale_progress_layout).getVisibility());
    }
}
