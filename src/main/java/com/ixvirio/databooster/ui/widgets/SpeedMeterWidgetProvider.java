/*
 * Home-screen provider for the speed meter. It reacts to the speed-test update broadcast and to
 * scale-toggle taps by redrawing every placed instance. Each redraw builds a new
 * SpeedMeterWidgetHelper, feeds it the last received intent and applies the views it returns to
 * all ids. Analytics events mark when the widget is added and removed.
 */
package com.ixvirio.databooster.ui.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.ui.activities.PerformanceActivity;
import com.flurry.android.FlurryAgent;

public class SpeedMeterWidgetProvider extends AppWidgetProvider {

	/**
	 * Holds the intent from the latest onReceive, because onUpdate's signature has no intent to
	 * pass to the helper.
	 */
	private Intent intent;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
        FlurryAgent.onStartSession(context, context.getResources().getString(R.string.flurry_api_key));
	    FlurryAgent.onEvent("speedTestWidgetAdded");
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
        FlurryAgent.onEvent("speedTestWidgetRemoved");
        FlurryAgent.onEndSession(context);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.intent = intent;
		final String action = intent.getAction();
		// The extra name matches SpeedMeterWidgetHelper.KEY_TOGGLE_SCALE_TYPE; a toggle tap
		// arrives as an update broadcast with this extra and is handled here rather than in super.
		if ("com.ixvirio.databooster.action.UPDATE_SPEED_TEST".equals(action) || intent.hasExtra("toggleScaleType")) {
			onSpeedTestUpdate(context);
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, 
			int[] appWidgetIds) {
		
		final int N = appWidgetIds.length;
		if (N>0) {
			// One RemoteViews is built per refresh and reused for each id.
			final RemoteViews rv = createRemoteViews(context, intent);
			for (int i=0; i<N; i++) {
				final int appWidgetId = appWidgetIds[i];
				appWidgetManager.updateAppWidget(appWidgetId, rv);
			}
			return;
		}
		
	}
	
	private void onSpeedTestUpdate(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName appWidget = new ComponentName(context, getClass());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(appWidget);
        onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * A new helper handles each refresh. It receives the intent so it can toggle the mode and bind
	 * the refresh button, and is then asked to render.
	 */
	private static RemoteViews createRemoteViews(Context context, Intent intent) {
        SpeedMeterWidgetHelper widgetHelper = new SpeedMeterWidgetHelper(context, PerformanceActivity.AVERAGE_3G_SPEED_MBITS);
		widgetHelper.onReceive(context, intent);
        return widgetHelper.createRemoteViews();
	}

	/**
	 * Size changes are only passed to the base class; the views are not rebuilt here.
	 */
	@Override
	public void onAppWidgetOptionsChanged (Context context, AppWidgetManager appWidgetManager, 
			int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		
    }
	
    
}
