package com.ixvirio.databooster.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.ui.activities.SetDataPlanActivity;
import com.ixvirio.databooster.ui.views.NumberPicker;

/**
 * Dialog for setting the data plan billing cycle reset day
 */
public class DataPlanBillingCycleDialog extends Dialog {

	/**
	 * Set data plan activity
	 */
	private SetDataPlanActivity activity;

	/**
	 * Whether billing cycle is monthly (otherwise PAYG)
	 */
	private boolean isMonthlyBillingCycle;

	/**
	 * Title TextView
	 */
	private TextView title;

	/**
	 * Picker for reset day
	 */
	private NumberPicker resetDayPicker;

	/**
	 * Default reset day value
	 */
	private int defaultResetDay;

	/**
	 * First billing day for billing cycle
	 */
	private int firstBillingDay;

	/**
	 * Selected reset day value
	 */
	private int resetDayValue;

	/**
	* Constructor
	*
	* @param c The caller
	*/
	public DataPlanBillingCycleDialog(SetDataPlanActivity c, boolean isMonthlyBillingCycle) {
		super(c);
		this.activity = c;
		this.isMonthlyBillingCycle = isMonthlyBillingCycle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_data_plan_billing_cycle);

		title = (TextView) findViewById(R.id.dlg_billing_cycle_title);
		resetDayPicker = (NumberPicker)findViewById(R.id.data_plan_day);
		
		View okButton = findViewById(R.id.dlg_billing_cycle_ok);
		okButton.setOnClickListener(okClickListener);
		View cancelButton = findViewById(R.id.dlg_billing_cycle_cancel);
		cancelButton.setOnClickListener(cancelClickListener);

		// The views are found above before this call, because it writes to the title and the
		// picker.
		reinitBillingCycleDependentViews();
	}
	
	/**
	 * Reinit dialog according to set billing cycle, need because dialog can initially set to show default cycle,
	 * and then billing cycle can be changed by user.
	 */
	private void reinitBillingCycleDependentViews() {
		// Each mode sets its own picker range: days 1..31 for monthly, or 1..365 expiration days
		// for PAYG.
		if (this.isMonthlyBillingCycle) {
			initMonthlyBillingCycle();
		} else {
			initPaygBillingCycle();
		}
	}
	
	/**
	 * Init dialog for monthly billing cycle
	 */
	private void initMonthlyBillingCycle() {
		title.setText(R.string.DataPlanResetDate);
		resetDayPicker.setRange(1, SetDataPlanActivity.DATA_PLAN_DAYS_RANGE_MONTHLY);
		
		int newFirstBillingDay;
		// The order of preference is the earlier first billing day, then the default, then 1 if
		// the value falls outside 1..31.
		if (firstBillingDay > 0) {
			newFirstBillingDay = firstBillingDay;
		} else {
			newFirstBillingDay = defaultResetDay;
		}
		if ((newFirstBillingDay < 1) || (newFirstBillingDay > SetDataPlanActivity.DATA_PLAN_DAYS_RANGE_MONTHLY)) {
			newFirstBillingDay = SetDataPlanActivity.DEFAULT_RESET_DAY_MONTHLY;
		}
		// Kept so that switching from PAYG back to monthly restores the same day.
		firstBillingDay = newFirstBillingDay;
		resetDayPicker.setCurrent(firstBillingDay);
	}
	
	/**
	 * Init dialog for PAYG billing cycle
	 */
	private void initPaygBillingCycle() {
		title.setText(R.string.DataPlanExpirationDays);
		resetDayPicker.setRange(1, SetDataPlanActivity.DATA_PLAN_DAYS_RANGE_PAYG);

		// The order of preference is the last confirmed value, then the default, then 30 days.
		if (resetDayValue > 0) {
			resetDayPicker.setCurrent(resetDayValue);
		} else if (defaultResetDay > 0) {
			resetDayPicker.setCurrent(defaultResetDay);
		} else {
			resetDayPicker.setCurrent(SetDataPlanActivity.DEFAULT_RESET_DAY_PAYG);
		}
	}
	
	/**
	 * Set the isMonthlyBillingCycle field
	 * 
	 * @param isMonthlyBillingCycle 
	 * @return The this pointer
	 */
	public DataPlanBillingCycleDialog setIsMonthlyBillingCycle(boolean isMonthlyBillingCycle) {
		// Must be called after onCreate, since it rebuilds the title and picker.
		this.isMonthlyBillingCycle = isMonthlyBillingCycle;
		reinitBillingCycleDependentViews();
		return this;
	}

	/**
	 * Set default reset day field (first billing day for monthly billing cycle, expiration days for PAYG)
	 * 
	 * @param defaultResetDay
	 * @return The this pointer
	 */
	public DataPlanBillingCycleDialog setDefaultResetDay(int defaultResetDay) {
		// Must be called after onCreate, since it rebuilds the title and picker.
		this.defaultResetDay = defaultResetDay;
		reinitBillingCycleDependentViews();
		return this;
	}

	/**
	 * Ok button click listener
	 */
	private View.OnClickListener okClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			resetDayPicker.validate();
			// Stored so the PAYG picker starts from this value when the mode changes again.
			resetDayValue = resetDayPicker.getCurrent();

			activity.setResetDay(resetDayValue);
			hideKeyboard(v.getContext());
			dismiss();
		}
	};

	/**
	 * Cancel button click listener
	 */
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			hideKeyboard(v.getContext());
			dismiss();
		}
	};
	
	/**
	 * Hide keyboard called after 'Save' or after 'Cancel'
	 * 
	 * @param context
	 */
	private void hideKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(resetDayPicker.getWindowToken(), 0);
	}

	/**
	 * Set the reset day value field
	 * 
	 * @param resetDayValue New value
	 * @return The this pointer
	 */
	public DataPlanBillingCycleDialog setResetDayValue(int resetDayValue) {
		this.resetDayValue = resetDayValue;
		// A value of zero or less falls back to 1 for monthly or 30 for PAYG. Unlike the other
		// setters, this does not rerun the mode setup.
		resetDayPicker.setCurrent(resetDayValue > 0 ? resetDayValue : isMonthlyBillingCycle
				? SetDataPlanActivity.DEFAULT_RESET_DAY_MONTHLY : SetDataPlanActivity.DEFAULT_RESET_DAY_PAYG);
		return this;
	}
}
