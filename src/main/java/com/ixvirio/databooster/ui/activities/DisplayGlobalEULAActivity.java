/*
 * Shows the global EULA read-only on top of HotspotGlobalEULADisplay. setContentView inflates the
 * EULA layout and removes the accept and decline buttons from their parent layouts.
 */
package com.ixvirio.databooster.ui.activities;

import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixvirio.databooster.R;
import com.ixvirio.hotspot.HotspotGlobalEULADisplay;

public class DisplayGlobalEULAActivity extends HotspotGlobalEULADisplay {

   @Override
   public void setContentView() {
      setContentView(R.layout.eula);
      Button btn = (Button) findViewById(R.id.eula_accept);
      LinearLayout lay = (LinearLayout) btn.getParent();
      lay.removeView(btn);
      btn = (Button) findViewById(R.id.eula_decline);
      lay = (LinearLayout) btn.getParent();
      lay.removeView(btn);
   }

   @Override
   public void endOnCreate() {
   }

   @Override
   public WebView getWebView() {
      return (WebView) findViewById(R.id.eula_webview);
   }

   @Override
   public Button getAcceptButton() {
      // Null for both buttons, since both were removed from the layout in setContentView.
      return null;
   }

   @Override
   public Button getDeclineButton() {
      return null;
   }
}
