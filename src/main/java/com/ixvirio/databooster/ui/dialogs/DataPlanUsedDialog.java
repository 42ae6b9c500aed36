package com.ixvirio.databooster.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.models.DataFormatter;
import com.ixvirio.databooster.ui.activities.SetDataPlanActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This dialog is used to show and control "Data used" setting.
 */
public class DataPlanUsedDialog extends Dialog {

	/**
	 * Label for showing "Currently Used"
	 */
	private TextView label;

	/**
	 * Used data
	 */
	private EditText bytes;

	/**
	 * 'MB' bytes units picture button
	 */
	private ImageView unitsMb;

	/**
	 * 'GB' bytes units picture button
	 */
	private ImageView unitsGb;

	/**
	 * 'OK' button
	 */
	private Button btnOk;

	/**
	 * 'Cancel' button
	 */
	private Button btnCancel;

	/**
	 * Flag is 'GB' bytes units selected
	 */
	private boolean isSelectedUnitsGB;

	/**
	 * Set data plan activity
	 */
	private SetDataPlanActivity activity;
	
	/**
	* Constructor
	*
	* @param c The caller
	*/
	public DataPlanUsedDialog(SetDataPlanActivity c) {
		super(c);
		this.activity = c;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_data_plan_used);

		label = (TextView)findViewById(R.id.dlg_used_label);
		// Uses the full month name in the default locale, with the date taken when the dialog is
		// created.
		label.setText(activity.getResources().getString(R.string.DataPlanUsedLabel) + " " + (new SimpleDateFormat("MMMMM d, yyyy")).format(new Date()));
		bytes = (EditText)findViewById(R.id.dlg_used_bytes);
		unitsMb = (ImageView)findViewById(R.id.dlg_used_units_mb);
		unitsMb.setOnClickListener(unitsClickListener);
		unitsGb = (ImageView)findViewById(R.id.dlg_used_units_gb);
		unitsGb.setOnClickListener(unitsClickListener);
		
		btnOk = (Button)findViewById(R.id.dlg_used_ok);
		btnOk.setOnClickListener(okClickListener);
		btnCancel = (Button)findViewById(R.id.dlg_used_cancel);
		btnCancel.setOnClickListener(cancelClickListener);
	}
	
	/**
	 * Mark 'MB' bytes units as selected
	 */
	private void markUnitsMbSelected() {
		unitsMb.setImageResource(R.drawable.btn_mb_pressed);
		unitsGb.setImageResource(R.drawable.btn_gb_unpressed);
		isSelectedUnitsGB = false;
	}
	
	/**
	 * Mark 'GB' bytes units as selected
	 */
	private void markUnitsGbSelected() {
		unitsGb.setImageResource(R.drawable.btn_gb_pressed);
		unitsMb.setImageResource(R.drawable.btn_mb_unpressed);
		isSelectedUnitsGB = true;
	}

	/**
	 * Click listener of 'OK' button
	 */
	private View.OnClickListener okClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			activity.setUsedBytes(getDataAmountBytes());
			hideKeyboard();
			dismiss();
		}
	};

	/**
	 * Click listener of 'Cancel' button
	 */
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			hideKeyboard();
			dismiss();
		}
	};

	/**
	 * Click listener for bytes units buttons
	 */
	private View.OnClickListener unitsClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (v.getId() == R.id.dlg_used_units_mb) {
				markUnitsMbSelected();
			} else if (v.getId() == R.id.dlg_used_units_gb) {
				markUnitsGbSelected();
			}
		}
	};

	/**
	 * Set used traffic bytes
	 * 
	 * @param usedBytes
	 */
	public void setUsedBytes(long usedBytes) {
		// Zero or negative usage shows an empty field with MB selected. Like the other setters,
		// this must be called after onCreate.
		if (usedBytes <= 0) {
			bytes.setText("");
			markUnitsMbSelected();
		} else {
			String val[] = DataFormatter.getHumanReadableTrafficUsageAsArray(usedBytes);
			bytes.setText(val[0]);

			// GB is chosen from 1 GiB (1,073,741,824 bytes) upward. The literal still fits in an
			// int.
			if (usedBytes >= (1024 * 1024 * 1024)) {
				markUnitsGbSelected();
			} else {
				markUnitsMbSelected();
			}
		}
	}

	/**
	 * Calculate used bytes from entered amount and selected units
	 * 
	 * @return Used amount in bytes, or -1 if nothing valid is entered
	 */
	private long getDataAmountBytes() {
		// -1 is returned for empty or unparsable input and is passed to the activity unchanged.
		long amountBytes = -1;

		String amountStr = bytes.getText().toString().trim();
		if ((amountStr == null) | (amountStr.length() < 1)) {
			return amountBytes;
		}

		try {
			float dataAmountUnits = Float.parseFloat(amountStr);
			// For example, "1.5" GB gives 1,610,612,736 bytes and "200" MB gives 209,715,200. The
			// long cast truncates toward zero.
			float multiplier = isSelectedUnitsGB ? (1024.0f * 1024.0f * 1024.0f) : (1024.0f * 1024.0f);
			// Negative entries parse and give negative byte counts.
			amountBytes = (long) (dataAmountUnits * multiplier);
		} catch (NumberFormatException e) {
		}

		return amountBytes;
	}

	/**
	 * Hide keyboard called after 'Save' or after 'Cancel'
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(bytes.getWindowToken(), 0);
	}
}
