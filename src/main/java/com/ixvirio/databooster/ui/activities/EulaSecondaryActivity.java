/*
 * Lets the user accept the EULA from the start layout. Accepting records it, enables the EasyWiFi
 * network unless the limited-boost preference was changed by hand, removes initialEulaDeclined and
 * closes the screen. Declining only closes it.
 */
package com.ixvirio.databooster.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.models.HotspotSettings;
import com.flurry.android.FlurryAgent;

public class EulaSecondaryActivity extends EulaActivity {

   @Override
   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      setContentView(R.layout.start);
      initButtons(R.id.start_accept, R.id.start_decline, R.id.start_tc);
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Tells the hotspot service on each resume that the EULA screen is displayed.
      notifyHotspotAboutEula(true);
   }

   @Override
   protected void acceptEula() {
      FlurryAgent.onEvent("eulaAcceptedLater");
      HotspotSettings.getInstance(this).acceptEula();
      // A manual earlier change to that preference is kept by skipping the enable.
      if (!PreferencesResolver.getBoolean(getContentResolver(),
            "com.ixvirio.databooster.pref.islimitedboostchangedmanually")) {
         HotspotSettings.getInstance(this).enableEasyWiFiNetwork(true, getEasyWifiManager());
      }
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      prefs.edit().remove("initialEulaDeclined").commit();
      finish();
   }

   @Override
   protected void declineEula() {
      finish();
   }

}
