/*
 * Builds and pushes a home-screen widget that shows how total traffic splits between wifi and
 * mobile, a quality label for that split, a data-plan progress area, and a drawn quality scale. A
 * custom refresh broadcast is sent when the widget is first enabled and when the details view is
 * tapped. onReceive catches that broadcast, looks up every placed instance of this provider and
 * calls onUpdate. onUpdate builds one RemoteViews through createRemoteViews and applies it to all
 * ids. createRemoteViews first recalculates the shared DataUsageCalculator singleton, then hands
 * off to the private helpers, which switch views between visible and gone and fill in texts,
 * colours and bitmaps.
 */
package com.ixvirio.databooster.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.DBLogger;
import com.ixvirio.databooster.controller.models.DataFormatter;
import com.ixvirio.databooster.controller.models.DataUsageCalculator;
import com.ixvirio.databooster.ui.activities.StartActivity;
import com.ixvirio.databooster.ui.views.BoostQualityScale;
import com.ixvirio.databooster.ui.views.TodayIndicator;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DataBoostQualityWidgetProvider extends AppWidgetProvider {
	
	/**
	 * Shared logger; onUpdate uses it to note each refresh.
	 */
	static DBLogger L = DBLogger.getLogger();

	@Override
	public void onEnabled(Context context) {
		// The analytics session opened here is closed in onDeleted, and the refresh broadcast sent
		// below asks for the widget to be drawn at once.
		super.onEnabled(context);
        FlurryAgent.onStartSession(context, context.getResources().getString(R.string.flurry_api_key));
		FlurryAgent.onEvent("dataBoostWidgetAdded");
		
		Intent updateWidgetIntent = new Intent("com.ixvirio.databooster.action.REFRESH_DATABOOST_WIDGET");
		context.sendBroadcast(updateWidgetIntent);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// The framework calls onDeleted for each removed instance, so the session is ended and the
		// event logged on every removal.
		super.onDeleted(context, appWidgetIds);
		
		FlurryAgent.onEvent("dataBoostWidgetRemoved");
		FlurryAgent.onEndSession(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, 
			int[] appWidgetIds) {
		
		// The content does not depend on the widget id, so one RemoteViews is built and applied to
		// every id; an empty array skips the costly recalculation.
		final int N = appWidgetIds.length;
		if (N>0) {
			RemoteViews views = createRemoteViews(context);
			L.e("updating " + appWidgetIds);
			appWidgetManager.updateAppWidget(appWidgetIds, views);
		}
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // A refresh queries the system for all ids bound to this provider class, so every instance
        // is redrawn; any other action goes to the base class, which dispatches to onUpdate,
        // onEnabled or onDeleted.
        if ("com.ixvirio.databooster.action.REFRESH_DATABOOST_WIDGET".equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName appWidget = new ComponentName(context, getClass());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(appWidget);
            onUpdate(context, appWidgetManager, appWidgetIds);
        } else {
            super.onReceive(context, intent);
        }
    }
	
	public static RemoteViews createRemoteViews(Context context) {
		
		// recalculate must run before the getters below, because they read the totals it stores in
		// the singleton.
		DataUsageCalculator calc = DataUsageCalculator.getInstance();
		calc.recalculate(context.getContentResolver(), DataUsageCalculator.CalculationPlan.TOTALS_AND_DATA, -1);
		
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.databoost_quality_widget);
		final long totalWifiBytes = calc.getTotalWifiBytes();
		final long totalMobileBytes = calc.getTotalMobileBytes();
		final long allBytes = totalWifiBytes + totalMobileBytes;
		// Long arithmetic with the multiply done first keeps precision; with no traffic at all the
		// divisor becomes 1 and the result is 0. Example: wifi 300, mobile 100 gives 100*300/400 =
		// 75, while wifi 1, mobile 199 truncates to 0.
		final int percentageValue = (int) (100*totalWifiBytes / (allBytes>0?allBytes:1));
		
		rv.setTextViewText(R.id.databoost_quality_widget_mobile, 
				DataFormatter.getHumanReadableTrafficUsage(totalMobileBytes));
		rv.setTextViewText(R.id.databoost_quality_widget_wifi, 
				DataFormatter.getHumanReadableTrafficUsage(totalWifiBytes));
		
		// Percentage and quality
		if (percentageValue>0) {
			showBoostQuality(context, rv, percentageValue);
		} else showNoBoostYet(rv);
		
		// Data plan elements
		if (calc.isDataPlanSet()) {
			initDataPlanViews(context, rv, calc);
		} else {
			//no data plan set
			rv.setViewVisibility(R.id.databoost_quality_widget_set_data_plan, View.VISIBLE);
			rv.setViewVisibility(R.id.databoost_quality_widget_progress_layout, View.GONE);
			rv.setViewVisibility(R.id.databoost_quality_widget_start_date, View.GONE);
			rv.setViewVisibility(R.id.databoost_quality_widget_end_date, View.GONE);
		}
		
		
		// Init and draw the data boost scale
		BoostQualityScale bqs = new BoostQualityScale(context);
		// RemoteViews cannot host custom views, so the scale is drawn into an off-screen bitmap.
		// The bitmap is 2.1 times the external radius on each side, a little more than the
		// diameter; a radius of 100 gives 210x210, which is then scaled by 1/1.5 to 140x140.
		bqs.setValues(calc, true);
		int width = (int) (bqs.getExternalRadius()*2.1f);
		int height = (int) (bqs.getExternalRadius()*2.1f);
		Log.e("data scale", "width = " + width + ", height = " + height);
		Bitmap bitmapScale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvasScale = new Canvas(bitmapScale);
		bqs.draw(canvasScale);
		
		rv.setImageViewBitmap(R.id.databoost_quality_widget_scale, 
				Bitmap.createScaledBitmap(bitmapScale, (int) (width/1.5), (int) (height/1.5), true));
		
		// The widest label is measured with a default Paint. If it exceeds a third of the external
		// radius, the quality text is cleared whatever label was chosen. This must run after
		// showBoostQuality, or that method would write the label back.
		Paint paint = new Paint();
		int textWidth = (int) paint.measureText(context.getResources().getString(R.string.BoostQualityExcellent));
		if (textWidth > bqs.getExternalRadius()/3.0f) {
			rv.setTextViewText(R.id.databoost_quality_widget_quality, "");
		}
		
        //Clickable widgets
        final Intent openAppIntent = new Intent(context, StartActivity.class);
        openAppIntent.putExtra("startedByWidgetClicked", true);
        final PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.databoost_quality_widget_scale, openAppPendingIntent);
        rv.setOnClickPendingIntent(R.id.databoost_quality_widget_bottom, openAppPendingIntent);
        rv.setOnClickPendingIntent(R.id.databoost_quality_widget_root, openAppPendingIntent);
		
        // Tapping the details view sends the same refresh broadcast that onReceive handles, so it
        // redraws the widget in place.
        final Intent widgetUpdateIntent = new Intent("com.ixvirio.databooster.action.REFRESH_DATABOOST_WIDGET");
        final PendingIntent widgetUpdatePendingIntent = PendingIntent.getBroadcast(context, 1, widgetUpdateIntent, 0);
        rv.setOnClickPendingIntent(R.id.databoost_quality_widget_details, widgetUpdatePendingIntent);
		
		return rv;
	}
	
	/**
	 * Thresholds come from integer resources and are tested from highest to lowest, with the first
	 * match winning. For example, if excellent were 80 and very good 60, a value of 65 would fail
	 * the first test and get the very-good label.
	 */
	private static void showBoostQuality(Context context,
			RemoteViews rv, final int percentageValue) {
		
		rv.setViewVisibility(R.id.databoost_quality_widget_warning, View.GONE);
		rv.setViewVisibility(R.id.databoost_quality_widget_percentage, View.VISIBLE);
		rv.setViewVisibility(R.id.databoost_quality_widget_quality, View.VISIBLE);
		
		rv.setTextViewText(R.id.databoost_quality_widget_percentage, percentageValue + "%");
		
		Resources res = context.getResources();
		if (percentageValue>=res.getInteger(R.integer.boost_quality_percentage_excellent)) {
			rv.setTextViewText(R.id.databoost_quality_widget_quality,
					res.getString(R.string.BoostQualityExcellent));
		} else if (percentageValue>=res.getInteger(R.integer.boost_quality_percentage_verygood)) {
			rv.setTextViewText(R.id.databoost_quality_widget_quality,
					res.getString(R.string.BoostQualityVeryGood));
		} else if (percentageValue>=res.getInteger(R.integer.boost_quality_percentage_good)) {
			rv.setTextViewText(R.id.databoost_quality_widget_quality,
					res.getString(R.string.BoostQualityGood));
		} else if (percentageValue>=res.getInteger(R.integer.boost_quality_percentage_fair)) {
			rv.setTextViewText(R.id.databoost_quality_widget_quality,
					res.getString(R.string.BoostQualityFair));
		} else {
			rv.setTextViewText(R.id.databoost_quality_widget_quality,
					res.getString(R.string.BoostQualityPoor));
		}
	}

	/**
	 * Mirror of the visibility set in showBoostQuality: the percentage and label are hidden and
	 * the warning is shown.
	 */
	static private void showNoBoostYet(RemoteViews rv) {
		rv.setViewVisibility(R.id.databoost_quality_widget_percentage, View.GONE);
		rv.setViewVisibility(R.id.databoost_quality_widget_quality, View.GONE);
		rv.setViewVisibility(R.id.databoost_quality_widget_warning, View.VISIBLE);
	}
	
	/**
	 * Dates are formatted as abbreviated month and day in the default locale, then upper-cased.
	 * The end date is set to light grey here because showTodayIndicator may overwrite it with the
	 * today label in white. Usage equal to the plan size fails the strict comparison below and
	 * counts as exceeded.
	 */
	static private void initDataPlanViews(Context context, 
			RemoteViews rv, DataUsageCalculator calc) {
        
        rv.setViewVisibility(R.id.databoost_quality_widget_set_data_plan, View.GONE);
        rv.setViewVisibility(R.id.databoost_quality_widget_progress_layout, View.VISIBLE);
        rv.setViewVisibility(R.id.databoost_quality_widget_start_date, View.VISIBLE);
        rv.setViewVisibility(R.id.databoost_quality_widget_end_date, View.VISIBLE);
        rv.setTextViewText(R.id.databoost_quality_widget_start_date, 
        		(new SimpleDateFormat("MMM d"))
        		.format(new Date(calc.getDataPlanStartDateTimestamp())).toUpperCase());
        rv.setTextViewText(R.id.databoost_quality_widget_end_date, 
        		(new SimpleDateFormat("MMM d"))
        		.format(new Date(calc.getDataPlanEndDateTimestamp())).toUpperCase());
        rv.setTextColor(R.id.databoost_quality_widget_end_date, Color.LTGRAY);
        
        // Today indicator
        showTodayIndicator(context, rv, calc);
        
        if (calc.getDataPlanBytes()>calc.getTotalMobileBytes()) {
        	// Normal case: data used within data plan range
        	showDataPlanNormal(rv, calc);
        } else {
        	//Data plan exceeded
        	showDataPlanExceeded(context, rv, calc);
        }
	}
	
	/**
	 * The marker position is days passed as a percentage of the plan length in days. Example: a
	 * span of exactly 30 days gives ceil(30)+1 = 31 days, and 15 passed days give 100*15/31 = 48.
	 * The +1 counts both end dates.
	 */
	static private void showTodayIndicator(Context context,
			RemoteViews rv, DataUsageCalculator calc) {
		
		// 8.64E7 ms is one day
		int totalDays = (int) Math.ceil(1.0 * (calc.getDataPlanEndDateTimestamp()-calc.getDataPlanStartDateTimestamp()) / 8.64E7) + 1;
       
		int todayIndShift = 100 * calc.getDataPlanPassedDays() / totalDays;
		// Clamped to at least 1, so on the first day the marker still sits at the start.
		if (todayIndShift<1) todayIndShift = 1;
        
        String todayLabel = context.getResources().getString(R.string.PerformanceDataBoostTodayLabel);
        
        // Once the plan period is used up, the marker is hidden and the end-date text turns into
        // the white today label.
        if (todayIndShift>=100) {
    		rv.setViewVisibility(R.id.databoost_quality_widget_today, View.GONE);
        	
    		rv.setTextViewText(R.id.databoost_quality_widget_end_date, todayLabel);
    		rv.setTextColor(R.id.databoost_quality_widget_end_date, Color.WHITE);
    		
        } else {
    		
    		rv.setViewVisibility(R.id.databoost_quality_widget_today, View.VISIBLE);
    		
    		// The indicator is drawn into a bitmap of its own reported size, because the widget
    		// can only show it as an image.
    		TodayIndicator ti = new TodayIndicator(context);
    		
    		ti.setShift(todayIndShift, todayLabel);
    		Bitmap todayInd = Bitmap.createBitmap((int)ti.getViewWidth(), (int) ti.getViewHeight(), 
    				Bitmap.Config.ARGB_8888);
    		Canvas todayCan = new Canvas(todayInd);
    		ti.draw(todayCan);
    		rv.setImageViewBitmap(R.id.databoost_quality_widget_today, 
    				Bitmap.createScaledBitmap(todayInd, todayInd.getWidth(), todayInd.getHeight(), true));
        }
	}
	/**
	 * The progress bar has a maximum of 100, so value is the share of the plan used; 1.5 GB of a 2
	 * GB plan gives 75. With a positive plan size, the caller's strict check keeps this below 100.
	 */
	static private void showDataPlanNormal(RemoteViews rv, DataUsageCalculator calc) {
		
		rv.setViewVisibility(R.id.databoost_quality_widget_data_plan_overrided_layout, View.GONE);
		
		rv.setViewVisibility(R.id.databoost_quality_widget_data_plan_0, View.VISIBLE);
        
    	int value = (int) (100*calc.getTotalMobileBytes() / calc.getDataPlanBytes());
        rv.setViewVisibility(R.id.databoost_quality_widget_progress, View.VISIBLE);
        rv.setProgressBar(R.id.databoost_quality_widget_progress, 100, value, false);
        
        rv.setTextViewText(R.id.databoost_quality_widget_data_plan_bytes, 
        		DataFormatter.getHumanReadableTrafficUsage(calc.getDataPlanBytes()));
        rv.setTextColor(R.id.databoost_quality_widget_data_plan_bytes, Color.LTGRAY);
	}

	/**
	 * Shows only the overage, which is never negative because the caller checks it first. For
	 * example, 2.3 GB used on a 2 GB plan displays 0.3 GB with the over-usage label in the warning
	 * colour.
	 */
	static private void showDataPlanExceeded(Context context, RemoteViews rv, DataUsageCalculator calc) {
        
        rv.setViewVisibility(R.id.databoost_quality_widget_progress, View.GONE);
        rv.setViewVisibility(R.id.databoost_quality_widget_data_plan_0, View.GONE);
        
        rv.setViewVisibility(R.id.databoost_quality_widget_data_plan_overrided_layout, View.VISIBLE);
        
        rv.setTextViewText(R.id.databoost_quality_widget_data_plan_bytes, 
        		DataFormatter.getHumanReadableTrafficUsage(
        				calc.getTotalMobileBytes() - calc.getDataPlanBytes()) + " " + 
        				context.getResources().getString(R.string.QualityBoostOverUsage));
        rv.setTextColor(R.id.databoost_quality_widget_data_plan_bytes, 
        		context.getResources().getColor(R.color.QualityScaleOverUsageWarning));
	}
}
