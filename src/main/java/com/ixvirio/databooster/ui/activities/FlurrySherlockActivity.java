/*
 * Base activity that opens a FlurryAgent session in onStart and closes it in onStop. It also logs
 * a one-time applicationInstalled event, and sets the Sherlock theme and home-as-up for most
 * subclasses. Pressing home finishes the activity.
 */
package com.ixvirio.databooster.ui.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 *         Common parent for all activities which uses flurry analytics service
 */
public abstract class FlurrySherlockActivity extends SherlockFragmentActivity {

   private static final String NOT_FIRST_LAUNCH = "notFirstLaunch";

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // StartActivity keeps its own theme and gets no up button. setTheme must come before
      // super.onCreate to take effect. PerformanceActivity gets the theme but not the up arrow.
      if (this instanceof StartActivity) {
         super.onCreate(savedInstanceState);
      } else {
         setTheme(R.style.Theme_Sherlock);
         super.onCreate(savedInstanceState);
         if (!(this instanceof PerformanceActivity)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         }
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
      FlurryConfigurator.startFlurry(this);
      // NOT_FIRST_LAUNCH is written only after the event, so the installed event is sent once per
      // stored flag. Its date uses yyyy.MM.dd in the default locale.
      if (!PreferencesResolver.contains(getContentResolver(), NOT_FIRST_LAUNCH)) {
         Map<String, String> flurryEventParams = new HashMap<String, String>();
         DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
         Date date = new Date();
         flurryEventParams.put("date", dateFormat.format(date));
         FlurryAgent.onEvent("applicationInstalled", flurryEventParams);
         PreferencesResolver.putBoolean(getContentResolver(), NOT_FIRST_LAUNCH, true);
      }
   }

   @Override
   protected void onStop() {
      super.onStop();
      FlurryConfigurator.finishFlurry(this);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == android.R.id.home) {
         finish();
      }
      return super.onOptionsItemSelected(item);
   }

}
