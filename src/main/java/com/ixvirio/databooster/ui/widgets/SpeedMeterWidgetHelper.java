/*
 * Adapts the speed meter receiver to a home-screen widget by implementing its hooks with writes
 * into a RemoteViews instead of live views. setUpScale measures and lays out an ArcScale
 * off-screen and creates remoteViews. The other hooks, such as the title, refresh binding,
 * last-updated text and service hint, write into that object, so they need setUpScale to have run.
 * createRemoteViews draws the scale into a bitmap, sized for the screen orientation, and returns
 * the finished views. context, scale and relativeScaleMode are inherited from the base receiver.
 */
package com.ixvirio.databooster.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.NetworkUtil;
import com.ixvirio.databooster.controller.services.SpeedTestService;
import com.ixvirio.databooster.controller.speedmeter.AbstractSpeedMeterReceiver;
import com.ixvirio.databooster.ui.views.ArcScale;

/**
 * Simple in-widget speed meter.
 * 
 * @see SpeedMeterWidgetProvider
 *
 */
public class SpeedMeterWidgetHelper extends AbstractSpeedMeterReceiver  {
	
	/**
	 * Intent extra key that requests toggling the scale mode.
	 */
	public static final String KEY_TOGGLE_SCALE_TYPE = "toggleScaleType";
	
	/**
	 * Returned by getRelativeScaleModePrefKey, so the widget stores its scale mode under this key.
	 */
	protected static final String PREF_KEY_RELATIVE_SCALE_MODE = "widgetRelativeScaleMode";
	

	/**
	 * averageSpeed3g is passed straight to the base receiver.
	 */
	protected SpeedMeterWidgetHelper(Context context, float averageSpeed3g) {
		super(context, averageSpeed3g);
	}
	
	/** 
	 * Widget layout being built.
	 */
	protected RemoteViews remoteViews;
	
	/**
	 * On an update carrying the toggle extra, the mode is flipped before the base class handles
	 * the intent. The title is refreshed after super so it matches the mode that results.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			if (intent.getBooleanExtra(KEY_TOGGLE_SCALE_TYPE, false)) {
				toggleScaleMode();
			}
			setRefreshButtonEnabled(true);
		}
		super.onReceive(context, intent);
		
		updateTitle();
	}

	private void updateTitle() {
		// In relative mode the title names the current link, wifi or mobile; otherwise it is the
		// data speed-test title.
		if (relativeScaleMode) {
			boolean wifi = NetworkUtil.isWifiConnected(context); 
			remoteViews.setTextViewText(R.id.speed_meter_title, 
					context.getResources().getString(
							wifi ? R.string.PerformanceSpeedBoostTitle : R.string.PerformanceSpeedBoostMobileTitle
							));
		} else {
			remoteViews.setTextViewText(R.id.speed_meter_title, 
					context.getResources().getString(
							R.string.PerformanceSpeedTestTitleData
							));
		}
		
	}

	/**
	 * The width is the screen width minus 35 px, given as an AT_MOST limit with an unconstrained
	 * height, so the scale picks its own height. On a 1080 px screen this allows up to 1045 px.
	 * The layout call gives the view real bounds, so getWidth and getHeight in createRemoteViews
	 * return the measured size.
	 */
	@Override
	protected void setUpScale() {
	    ArcScale scale = new ArcScale(context);

	    DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
	    final int width_overhead = 35;
	    int width = displaymetrics.widthPixels - width_overhead;
		int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
	    int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	    
	    scale.measure(widthSpec, heightSpec);
	    int height = scale.getMeasuredHeight();
	    scale.layout(0, 0, width, height);
	    
	    this.scale = scale;

		this.remoteViews = new RemoteViews(context.getPackageName(), R.layout.speed_meter_widget);
		updateTitle();
	}

	@Override
	protected String getRelativeScaleModePrefKey() {
		return PREF_KEY_RELATIVE_SCALE_MODE;
	}

	@Override
	protected void setUpScaleClickListener() {
        // Tapping the scale sends an explicit update broadcast to SpeedMeterWidgetProvider
        // carrying the toggle extra; the provider redraws and onReceive here flips the mode.
        final Intent widgetUpdateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widgetUpdateIntent.setClass(context, SpeedMeterWidgetProvider.class);
        widgetUpdateIntent.putExtra(KEY_TOGGLE_SCALE_TYPE, true);
        final PendingIntent widgetUpdatePendingIntent = PendingIntent.getBroadcast(context, 0, widgetUpdateIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.imageViewScale, widgetUpdatePendingIntent);
	}

	/**
	 * Nothing to set up here; the refresh click is bound in setRefreshButtonEnabled.
	 */
	@Override
	protected void setUpRefreshButton() {
	}

	@Override
	protected void setRefreshButtonEnabled(boolean clickToRefreshButton) {
		// Only true binds a click, which starts SpeedTestService with a flag marking a
		// refresh-button tap; false binds nothing.
		if (clickToRefreshButton) {
			Intent speedTestUpdate = new Intent(context, SpeedTestService.class);
            speedTestUpdate.putExtra("causedByRefreshButton", true);
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, speedTestUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.buttonRefresh, pendingIntent);
		}
	}

	@Override
	protected void setLastUpdatedText(int resId) {
		// This calls TextView.setText(int), so resId must be a string resource id.
		remoteViews.setInt(R.id.textViewUpdatedWhen, "setText", resId);
	}

	@Override
	protected void setLastUpdatedText(String text) {
		remoteViews.setTextViewText(R.id.textViewUpdatedWhen, text);
	}

	/**
	 * In landscape, the factor 0.60 shrinks the image. Only the top 70% of the scale is kept, and
	 * its width is boosted by 1/0.7. For a 1045x600 scale, portrait gives about 815x468, and
	 * landscape crops to 420 rows and gives about 698x280.
	 */
	public RemoteViews createRemoteViews() {
		
        final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay(); 
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        final double initialScaleFactor = width>height ? 0.60 : 1;

		int scWidth = scale.getWidth();
		int scHeight = scale.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(scWidth, scHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		super.scale.draw(canvas);
		if (initialScaleFactor<1) {
			Bitmap cropped = Bitmap.createBitmap(bitmap, 0, 0, scWidth, (int) (scHeight*0.7));
			remoteViews.setImageViewBitmap(R.id.imageViewScale, 
					Bitmap.createScaledBitmap(cropped, 
							(int) (scWidth*0.78*initialScaleFactor*1.4285714285714286), 
							(int) (scHeight*0.78*initialScaleFactor), 
							true));
		} else {
			remoteViews.setImageViewBitmap(R.id.imageViewScale, 
				Bitmap.createScaledBitmap(Bitmap.createBitmap(bitmap, 0, 0, scWidth, scHeight), 
						(int) (scWidth*0.78*initialScaleFactor), 
						(int) (scHeight*0.78*initialScaleFactor), 
						true));
		}
		
		return remoteViews;
	}

	@Override
	protected void updateServiceHintImageResource(
			int serviceCapacityHintDrawableResId) {
		// The resource id is given by the base receiver; it is set on the hint image view.
		remoteViews.setImageViewResource(R.id.imageViewServiceCapacityHint, 
				serviceCapacityHintDrawableResId);
	}

	@Override
	protected void updateServiceHintBackgroundResource(boolean wifi) {
		// The normal hint background is used on wifi and the red variant otherwise.
		remoteViews.setInt(R.id.layoutServiceHint, "setBackgroundResource", 
				wifi ? R.drawable.widget_service_hint_bg : R.drawable.widget_service_hint_bg_red);
	}
}
