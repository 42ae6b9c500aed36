/*
 * Gives Sherlock preference screens a themed action bar with up navigation, a Flurry session from
 * start to stop, and an EasyWiFiManager that subclasses read through getEasyWifiManager.
 */
package com.ixvirio.databooster.ui.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixvirio.databooster.R;
import com.ixvirio.hotspot.EasyWiFiManager;

/**
 * Base for preference screens that use the hotspot service through an EasyWiFiManager: the
 * preference twin of EasyWifiActivity over FlurrySherlockActivity. The manager is held only from
 * onStart until onStop.
 */
public abstract class EasyWifiPreferenceActivity extends SherlockPreferenceActivity {

   private EasyWiFiManager easyWifiManager;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // setTheme must come before super.onCreate, or the action bar will not use the theme.
      setTheme(R.style.Theme_Sherlock);
      super.onCreate(savedInstanceState);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      // Building the manager here as well lets a subclass use it in its own onCreate after calling
      // super, before onStart runs.
      initEasyWifiManager();
   }

   @Override
   protected void onStart() {
      super.onStart();
      FlurryConfigurator.startFlurry(this);
      // Builds a fresh manager after onStop has dropped the old one; on the first start the
      // manager from onCreate is kept, since initEasyWifiManager only builds one when none is
      // held.
      initEasyWifiManager();
   }

   @Override
   protected void onStop() {
      super.onStop();
      FlurryConfigurator.finishFlurry(this);
      if (easyWifiManager != null) {
         // Closing and nulling together means getEasyWifiManager does not hand out a closed
         // manager, and the next onStart builds a new one.
         easyWifiManager.close();
         easyWifiManager = null;
      }
   }

   private void initEasyWifiManager() {
      if (easyWifiManager == null) {
         // The preference screens need no connection callbacks.
         easyWifiManager = new EasyWiFiManager(this, null);
      }
   }

   /**
    * May return null, for example before onCreate or after onStop.
    */
   public EasyWiFiManager getEasyWifiManager() {
      return easyWifiManager;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == android.R.id.home) {
         // Home/up just finishes this activity rather than navigating to a parent.
         finish();
      }
      return super.onOptionsItemSelected(item);
   }
}
