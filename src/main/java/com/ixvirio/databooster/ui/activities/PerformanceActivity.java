/*
 * Drives the main data-boost screen, which inflates the quality scale from a stub and builds the
 * speed meter, title receiver and hint helper once in onCreate. On each resume it marks the screen
 * as in the foreground, refreshes remote settings and recalculates usage totals, then rebuilds the
 * scale and registers for two animation-end broadcasts. On first run these broadcasts chain the
 * effects: SPEEDTEST_ANIMATION_END starts the databoost scale animation, and
 * DATABOOST_ANIMATION_END records the animation as shown and starts SpeedTestService. Whether a
 * hint is due decides whether the title receiver listens and whether the share or the lamp menu
 * group is visible.
 */
package com.ixvirio.databooster.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewStub;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.DBLogger;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.models.DataUsageCalculator;
import com.ixvirio.databooster.controller.models.DataUsageHintsHelper;
import com.ixvirio.databooster.controller.models.RemoteSettingsHelper;
import com.ixvirio.databooster.controller.receivers.PerformanceScreenTitleReceiver;
import com.ixvirio.databooster.controller.services.SpeedTestService;
import com.ixvirio.databooster.controller.speedmeter.SpeedMeterViewHelper;
import com.ixvirio.databooster.ui.components.DataBoostQualityScale;
import com.flurry.android.FlurryAgent;

import java.io.IOException;

/**
 * Main databoost state screen
 */
public class PerformanceActivity extends BaseActivity {
	private static final DBLogger L = DBLogger.getLogger(PerformanceActivity.class.getSimpleName());

	/**
	 * Preference key set true in onResume and false in onPause; handleStatsChange reads it so no
	 * recalculation runs while the screen is hidden.
	 */
	public static final String IS_PERFORMANCE_ACTIVITY_IN_FOREGROUND = "isPerformanceActivityInForeground";

	/**
	 * Passed to SpeedMeterViewHelper in onCreate as a speed in Mbit/s.
	 */
	public static final float AVERAGE_3G_SPEED_MBITS = 1.3f;

	/**
	 * Used both as the group id in menu.add and in setGroupVisible, so each item is shown or
	 * hidden through its own group.
	 */
	private static final int MENU_SHARE = "menuShare".hashCode();
	private static final int MENU_LAMP = "menuLamp".hashCode();
	
	private PerformanceScreenTitleReceiver receiver;
	private DataBoostQualityScale databoost;
	private SpeedMeterViewHelper speedMeter;
	private AnimationEventReceiver animationEventReceiver;
	private DataUsageHintsHelper hintHelper; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.performance);
		
		// ViewStub.inflate replaces the stub in the layout with the real view, so it can succeed
		// only once per content view.
		databoost = (DataBoostQualityScale) ((ViewStub) findViewById(R.id.performance_databoostqualityscale)).inflate();
		speedMeter = new SpeedMeterViewHelper(this, AVERAGE_3G_SPEED_MBITS);
		
		//subscribe for title-changed indications
		receiver = new PerformanceScreenTitleReceiver(this);
		receiver.register();
		
		hintHelper = new DataUsageHintsHelper(this);
		
		animationEventReceiver = new AnimationEventReceiver();
		
		//If the launching intent asks for it, show the check WiFi dialog once
		if(getIntent().getBooleanExtra("required_check_wifi", false)) {
			// Only the key's presence is checked, so the dialog appears at most once, however
			// often the extra is sent.
			if(!PreferencesResolver.contains(getContentResolver(), "checkWifiShown")) {
				checkWifi();
				PreferencesResolver.putBoolean(getContentResolver(), "checkWifiShown", true);
			}
		}
		
		//unless the initial EULA was declined, tell the service that the EULA screen
		//is displayed so the notification is not shown to the user.
		ensureUelaNotificationIsNotShown();
	}

	@Override
	protected void onResume() {		
		super.onResume();
		PreferencesResolver.putBoolean(getContentResolver(), IS_PERFORMANCE_ACTIVITY_IN_FOREGROUND, true);
		// A failed remote settings update is only logged, and the screen still refreshes with the
		// settings it has.
		try {
			RemoteSettingsHelper.updateRemoteSettings(this);
		} catch (IOException e) {
			L.e("Failed to update remote settings.", e);
		}
		// Recalculation must come first because reinitDataboostComponent reads the totals from the
		// same DataUsageCalculator singleton.
		recalculate();
		reinitDataboostComponent();
		speedMeter.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixvirio.databooster.action.SPEEDTEST_ANIMATION_END");
		filter.addAction("com.ixvirio.databooster.action.DATABOOST_ANIMATION_END");
		// Registered here and unregistered in onPause, so animation broadcasts that arrive while
		// the screen is paused are not handled.
		registerReceiver(animationEventReceiver, filter);

		showAnimationifNeeded();
		FlurryAgent.onEvent("viewHome");
	}

	private void showAnimationifNeeded() {
		if(shouldShowInitialAnimation()) {
			speedMeter.showScaleAnimation();
		}	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		PreferencesResolver.putBoolean(getContentResolver(), IS_PERFORMANCE_ACTIVITY_IN_FOREGROUND, false);
		speedMeter.onPause();
		try {
			// unregisterReceiver throws if the receiver is not registered; that case is logged and
			// ignored.
			unregisterReceiver(animationEventReceiver);
		} catch(Exception e) {
			L.e(e);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			receiver.unregister();
		} catch (Exception e) {
			L.e(e);
		}
	}

	@Override
	public void onBackPressed() {
		if (!moveTaskToBack(true)) {
			super.onBackPressed();
		}
	}
	
	/**
	 * Runs on the main thread from onResume and on a worker thread from RecalculateTask.
	 */
	private void recalculate() {
		DataUsageCalculator dataUsageCalculator = DataUsageCalculator.getInstance();
		//Calculate totals and data
		dataUsageCalculator.recalculate(getContentResolver(), DataUsageCalculator.CalculationPlan.TOTALS_AND_DATA, -1);
	}

	
	//all data has changed and databoost might be switched from one type to another
	//we need to reinit to show correct component
	private void reinitDataboostComponent() {
		databoost.reinit(DataUsageCalculator.getInstance(), false);
		showHintIfNeeded();
	}
	

	private void showHintIfNeeded() {
		//If we need to show Hint, then unregister the title broadcast receiver,
		//since Title must contain Hint info
		if(hintHelper.shouldShowHint(DataUsageCalculator.getInstance())) {
			try {
				receiver.skipBroadcasts(true);
				receiver.unregister(); 
			} catch(Exception e) {
				L.d("Receiver not registered");
			}
			getSupportActionBar().setTitle(hintHelper.getTitle());
			getSupportActionBar().setIcon(hintHelper.getIconResourceId());
			getSupportActionBar().setSubtitle(null);
			// If the menu does not exist yet, its groups are left alone; onCreateOptionsMenu calls
			// reinitDataboostComponent again once the items are added. With a hint, the lamp shows
			// only when shouldShowLamp is true; otherwise share stays visible.
			if(optionsMenu != null) {
				//lamp is shown only when the hint helper asks for it
				showDefaultMenu(!hintHelper.shouldShowLamp());
			}
		//When we don't show hints - then register the title broadcast receiver again
		} else {
			// Without a hint, title broadcasts are accepted again and the share group is restored.
			receiver.skipBroadcasts(false);
			receiver.register();
			if(optionsMenu != null) {
				showDefaultMenu(true);
			}
		}
	}
	
	private void showDefaultMenu(boolean showDefault) {
		//If we need to show share icon, then lamp must be hidden and vice-versa
		optionsMenu.setGroupVisible(MENU_SHARE, showDefault);
		// Example: showDefault true gives share visible and lamp hidden; false gives the reverse.
		optionsMenu.setGroupVisible(MENU_LAMP, !showDefault);
	}
	
	/**
	 * Initial animation is shown until it has been marked as shown.
	 */
	private boolean shouldShowInitialAnimation() {
		L.i("animation-already-shown=" + PreferencesResolver.getBoolean(getContentResolver(), "com.ixvirio.databooster.pref.initanimationshown"));
		return !PreferencesResolver.getBoolean(getContentResolver(), "com.ixvirio.databooster.pref.initanimationshown");
	}
		

	@Override
	protected void handleStatsChange() {
		// Stats changes that arrive while the screen is paused are dropped; onResume recalculates
		// anyway.
		if(PreferencesResolver.getBoolean(getContentResolver(), IS_PERFORMANCE_ACTIVITY_IN_FOREGROUND)) {
			new RecalculateTask().execute();
		}
	}
	
	/**
	 * The recalculation runs off the main thread, and onPostExecute then updates the scale and
	 * action bar on the main thread.
	 */
	private class RecalculateTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			recalculate();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void res) {
			reinitDataboostComponent();
		}
	}


	private void ensureUelaNotificationIsNotShown() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing value counts as not declined, so on a fresh install the service is told that
		// the EULA screen is displayed.
		boolean initialEulaDeclined = prefs.getBoolean("initialEulaDeclined", false);
		if(!initialEulaDeclined) {
			Intent displayEulaIntent = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
			// Limits the intent to a service in this app's own package.
			displayEulaIntent.setPackage(getPackageName());				
			displayEulaIntent.putExtra("displayed", true);
			startService(displayEulaIntent);			
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item id is the drawable resource id, which onOptionsItemSelected compares against to
		// spot the lamp.
		MenuItem shareMenuItem = menu.add(MENU_SHARE, R.drawable.ic_share, 0, getResources().getString(R.string.share));
		shareMenuItem.setIcon(R.drawable.ic_share);
		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);						
		MenuItem lampMenuItem = menu.add(MENU_LAMP, R.drawable.ic_lamp, 0, "lamp");
		lampMenuItem.setIcon(R.drawable.ic_lamp);
		lampMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The lamp starts hidden, and only the hint logic can make it visible.
		menu.setGroupVisible(MENU_LAMP, false);		
		boolean res = super.onCreateOptionsMenu(menu);
		// The menu now exists, so reinitializing applies the hint-dependent group visibility right
		// away.
		reinitDataboostComponent();		
		return res;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.drawable.ic_lamp) {
			hintHelper.showHintActivity();
		} 
		// The lamp click still reaches the superclass after the hint activity is started.
		return super.onOptionsItemSelected(item);
	}
	
	private class AnimationEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if("com.ixvirio.databooster.action.SPEEDTEST_ANIMATION_END".equals(intent.getAction())) {
				// The scale animation touches views, so it is posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						databoost.showScaleAnimation();
					}
				});
			} else if("com.ixvirio.databooster.action.DATABOOST_ANIMATION_END".equals(intent.getAction())) {
				//Save preference that initial animation was shown
				PreferencesResolver.putBoolean(ctx.getContentResolver(), "com.ixvirio.databooster.pref.initanimationshown", true);
				//Start the speed test
				Intent startSpeedtestIntent = new Intent(PerformanceActivity.this, SpeedTestService.class);
				startService(startSpeedtestIntent);
			}
		}
	}
}
