/*
 * Turns a DataUsageCalculator's Wi-Fi and mobile byte totals into a Wi-Fi share percentage, a
 * quality label and an optional data-plan progress strip. The constructor inflates the layout and
 * caches its child views, and reinit then fills them: first the chart, then the usage texts, then
 * the percentage and label, then the plan section. The fields boostPercentageValue and
 * boostQualityLabel are set in reinit. The click listener that opens the hint screen reads them
 * later. Tapping the plan area or the percentage and label opens other screens.
 */
package com.ixvirio.databooster.ui.components;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.models.DataFormatter;
import com.ixvirio.databooster.controller.models.DataUsageCalculator;
import com.ixvirio.databooster.controller.models.DataUsageHintsHelper;
import com.ixvirio.databooster.ui.activities.BoostHintActivity;
import com.ixvirio.databooster.ui.views.BoostQualityScale;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Showing Quality Boost Scale information screen
 */
public class DataBoostQualityScale extends DataBoostBase {

	/**
	 * Boost quality scale widget for showing Wi-Fi usage as chart
	 */
	private final BoostQualityScale boostScale;

	/**
	 * Wi-Fi usage bytes
	 */
	private final TextView wifiUsage;

	/**
	 * Mobile usage bytes
	 */
	private final TextView mobileUsage;

	/**
	 * Boost percentage
	 */
	private final TextView percentage;

	/**
	 * Boost quality (Excellent, Good, etc.)
	 */
	private final TextView quality;

	/**
	 * Message displayed when no data yet collected
	 */
	private final TextView warning;

	/**
	 * Layout holding the data plan usage progress bar
	 */
	private final LinearLayout progressLayout;

	/**
	 * Progress bar
	 */
	private final ProgressBar progress;

	/**
	 * "Today" label
	 */
	private final TextView todayIndicator;

	/**
	 * "Today" line
	 */
	private final View todayMarker;

	/**
	 * Data plan start date
	 */
	private final TextView startDate;

	/**
	 * Data plan end date
	 */
	private final TextView endDate;

	/**
	 * Data plan bytes
	 */
	private final TextView dataPlanBytes;

	/**
	 * Bottom data plan layout
	 */
	private final View bottomLayout;

	/**
	 * Overrided layout show when data plan is exceeded
	 */
	private final View overridedLayout;

	/**
	 * Data plan bytes start
	 */
	private final View bytesStart;

	/**
	 * Boost percentage value
	 */
	private int boostPercentageValue;

	/**
	 * Boost quality string label
	 */
	private String boostQualityLabel;

	/**
	 * Quality boost scale view
	 * 
	 * @param context
	 */
	public DataBoostQualityScale(Context context) {
		this(context, null);
	}

	/**
	 * Quality boost scale view
	 * 
	 * @param context 
	 * @param attrs 
	 */
	public DataBoostQualityScale(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflation must happen before any findViewById below, since those lookups search the
		// children of this inflated layout.
		inflateView(R.layout.databoost_quality_scale);
		Resources r = getResources();
		boostScale = (BoostQualityScale) findViewById(R.id.boost_scale);
		wifiUsage = (TextView)findViewById(R.id.qualityscale_wifi);
		// The gradient spans y = 0 to 30 pixels with CLAMP, so any part of the text below 30 px is
		// drawn in the end colour.
		wifiUsage.getPaint().setShader(getWifiShader(r));
		mobileUsage = (TextView)findViewById(R.id.qualityscale_mobile);
		mobileUsage.getPaint().setShader(getMobileShader(r));
		percentage = (TextView)findViewById(R.id.qualityscale_percentage);
		percentage.setIncludeFontPadding(false);
		quality = (TextView)findViewById(R.id.qualityscale_quality);
		quality.setIncludeFontPadding(false);
		quality.getPaint().setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
		warning = (TextView) findViewById(R.id.qualityscale_warning);

		progressLayout = (LinearLayout) findViewById(R.id.qualityscale_progress_layout);
		progress = (ProgressBar) findViewById(R.id.qualityscale_progress);
		todayIndicator = (TextView) findViewById(R.id.qualityscale_today);
		todayIndicator.setIncludeFontPadding(false);
		todayMarker = findViewById(R.id.qualityscale_today_marker);
		startDate = (TextView) findViewById(R.id.qualityscale_start_date);
		endDate = (TextView) findViewById(R.id.qualityscale_end_date);
		dataPlanBytes = (TextView) findViewById(R.id.qualityscale_data_plan_bytes);
		overridedLayout = findViewById(R.id.qualityscale_data_plan_overrided_layout);
		bytesStart = findViewById(R.id.qualityscale_data_plan_0);
		// initButtons assigns the inherited dataUsageDetailsButton and setDataPlanButton. It must
		// run before the extra-large scaling below and before any reinit, both of which use those
		// buttons.
		initButtons();

		bottomLayout = findViewById(R.id.qualityscale_data_plan_layout);
		bottomLayout.setOnClickListener(setDataPlanClickListener);
		percentage.setOnClickListener(usageHintClickListener);
		quality.setOnClickListener(usageHintClickListener);
		// The larger label text and 1.5x details button are applied only when the screen size
		// class is extra-large.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				== Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			quality.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 20);
			dataUsageDetailsButton.setScaleX((float) 1.5);
			dataUsageDetailsButton.setScaleY((float) 1.5);
		}
	}

	/**
	 * Init buttons and clickers listeners
	 */
	private void initButtons() {
		dataUsageDetailsButton = findViewById(R.id.qualityscale_details);
		setDataPlanButton = findViewById(R.id.qualityscale_set_data_plan);
		initButtonsClickers();
	}

	@Override
	public void reinit(DataUsageCalculator calc, boolean isForWidget) {
		boostScale.setValues(calc, isForWidget);

		long wifiBytes = calc.getTotalWifiBytes();
		long mobileBytes = calc.getTotalMobileBytes();
		setDataUsageStatsText(wifiBytes, mobileBytes);

		// If the sum is zero or negative the divisor becomes 1, which avoids division by zero.
		// With no traffic at all the percentage then comes out as 0.
		long totalBytes = wifiBytes + mobileBytes;
		if (totalBytes <= 0) {
			totalBytes = 1;
		}
		// Long arithmetic truncated to int. For example, 3 GB of Wi-Fi and 1 GB of mobile gives
		// 300 GB / 4 GB = 75.
		boostPercentageValue = (int) (wifiBytes * 100 / totalBytes);
		initBoostQualityLabel();
		// The percentage and label appear only when the Wi-Fi share is above 0 and the stored
		// preference flag is true. Otherwise the no-data warning is shown instead.
		if ((boostPercentageValue > 0) && 
				PreferencesResolver.getBoolean(context.getContentResolver(),
						"com.ixvirio.databooster.pref.initanimationshown", false)) {
			showBoostQuality();
		} else {
			showNoBoostYet();
		}
		
		// With no plan, only the set-plan button stays visible, and the progress strip and both
		// dates are hidden.
		if (calc.isDataPlanSet()) {
			initDataPlanViews(calc);
		} else {
			setDataPlanButton.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.GONE);
			startDate.setVisibility(View.GONE);
			endDate.setVisibility(View.GONE);
		}
	}

	/**
	 * Set data usage text
	 * 
	 * @param wifiBytes 
	 * @param mobileBytes 
	 */
	public void setDataUsageStatsText(long wifiBytes, long mobileBytes) {
		wifiUsage.setText(DataFormatter.getHumanReadableTrafficUsage(wifiBytes));
		mobileUsage.setText(DataFormatter.getHumanReadableTrafficUsage(mobileBytes));
	}

	/**
	 * Show data boost percentage and quality label
	 */
	private void showBoostQuality() {
		warning.setVisibility(View.GONE);
		percentage.setVisibility(View.VISIBLE);
		quality.setVisibility(View.VISIBLE);

		percentage.setText(boostPercentageValue + "%");
		quality.setText(boostQualityLabel);
	}

	/**
	 * Show warning about no data
	 */
	private void showNoBoostYet() {
		percentage.setVisibility(View.GONE);
		quality.setVisibility(View.GONE);
		warning.setVisibility(View.VISIBLE);
	}

	/**
	 * Init data plan views. Data plan must be already set.
	 * 
	 * @param calc 
	 */
	private void initDataPlanViews(DataUsageCalculator calc) {
		setDataPlanButton.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		startDate.setVisibility(View.VISIBLE);
		endDate.setVisibility(View.VISIBLE);
		// Dates use the default locale's short month and day, upper-cased, so 5 March shows as
		// "MAR 5" in English.
		startDate.setText(
				new SimpleDateFormat("MMM d").format(new Date(calc.getDataPlanStartDateTimestamp())).toUpperCase());
		endDate.setText(
				new SimpleDateFormat("MMM d").format(new Date(calc.getDataPlanEndDateTimestamp())).toUpperCase());
		// Text and colour of endDate are reset here on every call because showTodayIndicator,
		// which runs next, may replace them with a white "Today" label.
		endDate.setTextColor(Color.LTGRAY);

		showTodayIndicator(calc);

		// The comparison is strict, so mobile usage exactly equal to the plan is treated as
		// exceeded.
		if (calc.getDataPlanBytes() > calc.getTotalMobileBytes()) {
			showDataPlanNormal(calc);
		} else {
			showDataPlanExceeded(calc);
		}
	}

	/**
	 * Show data plan usage progress
	 * 
	 * @param calc 
	 */
	private void showDataPlanNormal(DataUsageCalculator calc) {
		overridedLayout.setVisibility(View.GONE);
		bytesStart.setVisibility(View.VISIBLE);
		// This is the share of the plan used, as an integer percent. For example, 250 MB used of a
		// 1000 MB plan gives 25. This branch runs only when the plan is larger than usage, so the
		// value stays below 100.
		int progressValue = (int) (calc.getTotalMobileBytes() * 100 / calc.getDataPlanBytes());
		progress.setVisibility(View.VISIBLE);
		progress.setProgress(progressValue);

		dataPlanBytes.setText(DataFormatter.getHumanReadableTrafficUsage(calc.getDataPlanBytes()));
		dataPlanBytes.setTextColor(Color.LTGRAY);
	}

	/**
	 * Show how exceeded are data plan
	 * 
	 * @param calc 
	 */
	private void showDataPlanExceeded(DataUsageCalculator calc) {
		progress.setVisibility(View.GONE);
		bytesStart.setVisibility(View.GONE);
		overridedLayout.setVisibility(View.VISIBLE);

		// Shows only the overage. For example, 1.2 GB used on a 1 GB plan shows the formatted 0.2
		// GB followed by the over-usage string.
		dataPlanBytes.setText(
				DataFormatter.getHumanReadableTrafficUsage(calc.getTotalMobileBytes() - calc.getDataPlanBytes()) 
				+ " " + getResources().getString(R.string.QualityBoostOverUsage));
		dataPlanBytes.setTextColor(getResources().getColor(R.color.QualityScaleOverUsageWarning));
	}

	/**
	 * Show "Today" pointer beneath progress bar.
	 * 
	 * @param calc 
	 */
	private void showTodayIndicator(DataUsageCalculator calc) {
		// The millisecond span is divided by one day and rounded up, then 1 is added so both the
		// start and end days count. For example, a span of exactly 30 days gives 31.
		int totalDataPlanDays = 
				(int) Math.ceil((calc.getDataPlanEndDateTimestamp() - calc.getDataPlanStartDateTimestamp()) * 1.0 
						/ (24 * 60 * 60 * 1000)) + 1;
		// This is the integer percentage of plan days already passed. For example, 15 of 31 days
		// gives 48. It is raised to at least 1 so the marker is never given a zero weight.
		int shift = 100 * calc.getDataPlanPassedDays() / totalDataPlanDays; 
		if (shift < 1) {
			shift = 1;
		}

		// Once elapsed days reach the whole plan, the moving marker is hidden and the end-date
		// label itself reads "Today" in white.
		if (shift >= 100) {
			todayIndicator.setVisibility(View.GONE);
			todayMarker.setVisibility(View.GONE);

			endDate.setText(getResources().getString(R.string.PerformanceDataBoostTodayLabel));
			endDate.setTextColor(Color.WHITE);
		} else {
			todayIndicator.setVisibility(View.VISIBLE);
			todayMarker.setVisibility(View.VISIBLE);

			LinearLayout.LayoutParams todayParams = (LinearLayout.LayoutParams) todayIndicator.getLayoutParams();
			// The label and the marker both get shift as their LinearLayout weight, so their
			// horizontal position grows with elapsed days.
			todayParams.weight = shift;
			todayIndicator.setLayoutParams(todayParams);
			todayIndicator.setText(getResources().getString(R.string.PerformanceDataBoostTodayLabel));

			LinearLayout.LayoutParams markerParams = (LinearLayout.LayoutParams) todayMarker.getLayoutParams();
			markerParams.weight = shift;
			todayMarker.setLayoutParams(markerParams);
		}
	}

	/**
	 * @param r Resources object
	 * @return shader with color for mobile label
	 */
	private Shader getMobileShader(Resources r) {
		return new LinearGradient(0, 0, 0, 30, new int[] {r.getColor(R.color.MobileLabelGradientStart), 
				r.getColor(R.color.MobileLabelGradientEnd)}, new float[]{0, 1}, Shader.TileMode.CLAMP);
	}

	/**
	 * @param r Resources object
	 * @return shader with color for Wi-Fi label
	 */
	private Shader getWifiShader(Resources r) {
		return new LinearGradient(0, 0, 0, 30, new int[] {r.getColor(R.color.WifiLabelGradientStart), 
				r.getColor(R.color.WifiLabelGradientEnd)}, new float[]{0, 1}, Shader.TileMode.CLAMP);
	}

	@Override
	public void showScaleAnimation() {
		boostScale.loadAnimation();
	}

	/**
	 * Init boost quality string label
	 */
	private void initBoostQualityLabel() {
		Resources r = getResources();
		// The resource thresholds are tested from highest to lowest, and the first one the
		// percentage meets or exceeds picks the label.
		if (boostPercentageValue >= r.getInteger(R.integer.boost_quality_percentage_excellent)) {
			boostQualityLabel = r.getString(R.string.BoostQualityExcellent);
		} else if (boostPercentageValue >= r.getInteger(R.integer.boost_quality_percentage_verygood)) {
			boostQualityLabel = r.getString(R.string.BoostQualityVeryGood);
		} else if (boostPercentageValue >= r.getInteger(R.integer.boost_quality_percentage_good)) {
			boostQualityLabel = r.getString(R.string.BoostQualityGood);
		} else if (boostPercentageValue >= r.getInteger(R.integer.boost_quality_percentage_fair)) {
			boostQualityLabel = r.getString(R.string.BoostQualityFair);
		} else {
			boostQualityLabel = r.getString(R.string.BoostQualityPoor);
		}
	}

	/**
	 * Action to show usage hint details
	 */
	private View.OnClickListener usageHintClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// An analytics event carrying the current quality label is logged before the hint
			// screen is launched.
			Map<String, String> flurryEventParams = new HashMap<String, String>();
			flurryEventParams.put("boostValue", boostQualityLabel);
			FlurryAgent.onEvent("viewBoostHint", flurryEventParams);
			
			Intent intent = new Intent(getContext(), BoostHintActivity.class);
			Resources r = getResources();
			// The hint type uses three tiers instead of five. At or above the very-good threshold
			// gives EXCELLENT, the good tier gives GOOD, and fair and poor both give POOR.
			if (boostPercentageValue >= r.getInteger(R.integer.boost_quality_percentage_verygood)) {
				intent.putExtra("hintType", DataUsageHintsHelper.HintType.EXCELLENT);
			} else if (boostPercentageValue >= r.getInteger(R.integer.boost_quality_percentage_good)) {
				intent.putExtra("hintType", DataUsageHintsHelper.HintType.GOOD);
			} else {
				intent.putExtra("hintType", DataUsageHintsHelper.HintType.POOR);
			}
			intent.putExtra("boostStatus", boostQualityLabel);
			getContext().startActivity(intent);
		}
	};
}
