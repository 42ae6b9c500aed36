/*
 * Abstract LinearLayout base for data usage views: a subclass inflates its layout into itself with
 * inflateView, assigns dataUsageDetailsButton and setDataPlanButton from that layout, then calls
 * initButtonsClickers to wire them. One button opens the data usage details screen and the other
 * the set-data-plan screen, both started from the context given to the constructor. reinit is the
 * hook each subclass implements to refresh its content from a DataUsageCalculator.
 */
package com.ixvirio.databooster.ui.components;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvirio.databooster.controller.models.DataUsageCalculator;
import com.ixvirio.databooster.ui.activities.DataUsageDetailsActivity;
import com.ixvirio.databooster.ui.activities.SetDataPlanActivity;

public abstract class DataBoostBase extends LinearLayout {
	/**
	 * 100 MB == 104857600 Bytes
	 */
	public static final long DEAULT_DATA_PLAN_BYTES = 104857600;

	protected final Context context;
	protected View dataUsageDetailsButton;
	protected View setDataPlanButton;

	/**
	 * Creates the view from code.
	 * 
	 * @param context
	 *            {@link Context}
	 */
	public DataBoostBase(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Creates class in the XML. Set layout params from XML file.
	 * 
	 * @param context
	 *            {@link Context}
	 * @param attrs
	 *            {@link AttributeSet}
	 */
	public DataBoostBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Created as a field initializer, before the constructor body assigns context; this works
	 * because context is read only when a click happens.
	 */
	protected OnClickListener setDataPlanClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, SetDataPlanActivity.class);
			context.startActivity(intent);
		}
	};

	protected OnClickListener detailsClickListener = new OnClickListener() {
		/* Start details activity. */
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, DataUsageDetailsActivity.class);
			context.startActivity(intent);
		}
	};

	protected void initButtonsClickers() {
		// Buttons a subclass left null are skipped, so a layout may omit either one.
		if (dataUsageDetailsButton != null) {
			dataUsageDetailsButton.setOnClickListener(detailsClickListener);
		}

		if (setDataPlanButton != null) {
			setDataPlanButton.setOnClickListener(setDataPlanClickListener);
		}
	}

	protected void inflateView(int layoutId) {
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches the inflated layout as children of this view.
		layoutInflater.inflate(layoutId, this, true);
	}

	public abstract void reinit(DataUsageCalculator aDataUsageCalculator,
			boolean isForWidget);

	public void showScaleAnimation() {

	}
}
