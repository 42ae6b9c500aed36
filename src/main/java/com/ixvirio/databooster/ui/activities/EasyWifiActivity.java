/*
 * Abstract base activity that keeps one EasyWiFiManager open while the activity is started. The
 * manager is created in onCreate or onStart when absent, and closed and dropped in onStop.
 * Subclasses reach it through getEasyWifiManager and isInProfileDB, and can call checkWifi to
 * offer Wi-Fi settings when Wi-Fi is unavailable.
 */
package com.ixvirio.databooster.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.DBLogger;
import com.ixvirio.hotspot.EasyWiFiManager;
import com.ixvirio.hotspot.EasyWiFiManagerCallbacks;
import com.flurry.android.FlurryAgent;

public abstract class EasyWifiActivity extends FlurrySherlockActivity {

   private static final DBLogger L = DBLogger.getLogger(EasyWifiActivity.class.getSimpleName());

   public static final String CHECK_WIFI_SHOWN = "checkWifiShown";

   private EasyWiFiManager easyWifiManager;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      initEasyWifiManager();
   }

   @Override
   protected void onStart() {
      super.onStart();
      // Recreates the manager after onStop has closed it. The null check stops onCreate followed
      // by onStart from making two.
      initEasyWifiManager();
   }

   @Override
   protected void onStop() {
      super.onStop();
      closeEasyWifiManager();
   }

   private void initEasyWifiManager() {
      if (easyWifiManager == null) {
         // Both callbacks are empty, so nothing here reacts to the service connecting or
         // disconnecting.
         easyWifiManager = new EasyWiFiManager(this, new EasyWiFiManagerCallbacks() {

            @Override
            public void serviceDisconnected() {
            }

            @Override
            public void serviceConnected() {

            }
         });

      }
   }

   private void closeEasyWifiManager() {
      if (easyWifiManager != null) {
         easyWifiManager.close();
         // Cleared so that the next initEasyWifiManager builds a fresh manager instead of reusing
         // a closed one.
         easyWifiManager = null;
      }
   }

   /**
    * Returns null between onStop and the next onStart.
    */
   public EasyWiFiManager getEasyWifiManager() {
      return easyWifiManager;
   }

   protected void checkWifi() {
      ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      // Checks availability, not connection, so Wi-Fi that is available but not connected shows no
      // dialog.
      if (!mWifi.isAvailable()) {
         showWifiNotAvailableDialog();
      }
   }

   protected void showWifiNotAvailableDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(com.ixvirio.databooster.R.string.WifiDialogMessage)
            .setPositiveButton(com.ixvirio.databooster.R.string.WifiPositiveButtonText, new DialogInterface.OnClickListener() {

               public void onClick(DialogInterface dialog, int id) {
                  FlurryAgent.onEvent("wifiOffDialogSettingsPressed");
                  startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
               }
            }).setNegativeButton(com.ixvirio.databooster.R.string.WifiNegativeButtonText, null);
      AlertDialog alert = builder.create();
      FlurryAgent.onEvent("wifiOffDialogShown");
      alert.show();

   }

   public boolean isInProfileDB(String ssid, String bssid) {
      // Stays false when the manager is null or the hotspot service is unavailable; that exception
      // is logged as a warning.
      boolean isInProfile = false;

      if (easyWifiManager != null) {
         try {
            isInProfile = easyWifiManager.isInProfileDB(ssid, bssid);
         } catch (EasyWiFiManager.HotspotServiceUnavailableException e) {
            L.w("Exception at isInProfileDB(" + ssid + ", " + bssid + "):" + e.getMessage());
         }
      }
      return isInProfile;
   }

}
