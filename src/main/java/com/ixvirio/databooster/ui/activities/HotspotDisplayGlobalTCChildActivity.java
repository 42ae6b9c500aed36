/*
 * Starts the accept-EULA service through HotspotSettings before the base class handles the accept
 * press.
 */
package com.ixvirio.databooster.ui.activities;

import android.view.View;

import com.ixvirio.databooster.controller.models.HotspotSettings;
import com.ixvirio.hotspot.HotspotDisplayGlobalTCActivity;

public class HotspotDisplayGlobalTCChildActivity extends HotspotDisplayGlobalTCActivity {

   @Override
   public void eulaAccept(View view) {
      HotspotSettings.getInstance(this).startAcceptEulaService();
      super.eulaAccept(view);
   }

}
