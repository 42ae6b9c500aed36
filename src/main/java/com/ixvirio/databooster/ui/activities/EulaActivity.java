/*
 * Abstract EULA screen that wires three views, given by resource id, to showing the EULA for
 * acceptance and to acceptEula and declineEula, which subclasses define. notifyHotspotAboutEula
 * starts a service with an action intent limited to this package, telling it whether the EULA
 * screen is displayed.
 */
package com.ixvirio.databooster.ui.activities;

import android.content.Intent;
import android.view.View;

import com.ixvirio.databooster.controller.models.HotspotSettings;

public abstract class EulaActivity extends EasyWifiActivity {

   /**
    * Each id must exist in the current layout, so call this after setContentView; otherwise
    * findViewById returns null here.
    */
   protected void initButtons(int acceptEulaResId, int declineEulaResId, int eulaLinkResId) {
      findViewById(eulaLinkResId).setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            HotspotSettings.getInstance(EulaActivity.this).showEulaForAcceptance();
         }
      });

      findViewById(acceptEulaResId).setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            acceptEula();
         }
      });

      findViewById(declineEulaResId).setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            declineEula();
         }
      });
   }

   protected void notifyHotspotAboutEula(boolean isDisplayed) {
      Intent intent = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
      intent.setPackage(getPackageName());
      intent.putExtra("displayed", isDisplayed);
      startService(intent);
   }

   protected abstract void acceptEula();

   protected abstract void declineEula();

}
