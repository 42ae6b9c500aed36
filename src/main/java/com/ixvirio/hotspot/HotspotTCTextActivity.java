/*
 * Shows terms text in a WebView, either loaded from a URL extra or taken from a bundled HTML
 * string, and hands control back to the service when the user leaves.
 */
package com.ixvirio.hotspot;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

/**
 * Displays the Service Terms and Conditions (TC), loaded from the URL passed
 * in the intent, or the default TC text when no URL is given.
 */
public class HotspotTCTextActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The left title icon must be requested before setContentView and its drawable set after
        // it, hence the two identical checks; both apply only below Honeycomb.
        if (getResources().getBoolean(R.bool.display_app_logo_in_title_all_platforms) && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }

        setContentView(R.layout.tc_text);

        if (getResources().getBoolean(R.bool.display_app_logo_in_title_all_platforms) && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.easywifi);
        }

        WebView wv = (WebView) findViewById (R.id.tc_webview);

        String url = getIntent ().getStringExtra ("url");

        if (url != null) {
            wv.loadUrl(url);
        } else {
            String tos = getResources().getString(R.string.default_tos);
            wv.loadData(tos, "text/html", "utf-8");
        }
    }

    @Override
    public void onUserLeaveHint() {
        // When the user leaves, for example with Home, a DisplayTC request goes to the service in
        // this package and the activity closes; isFinishing() skips this when it is already
        // closing.
        if (!isFinishing()) {
            Intent displayTC = new Intent("com.ixvirio.hotspot.HotspotService.DisplayTC");
            displayTC.setPackage(getPackageName());
            startService(displayTC);
            finish();
        }
    }
}
