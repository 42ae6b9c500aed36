/*
 * Shows the app-wide terms through HotspotGlobalEULADisplay, supplying its layout, web view and
 * buttons through overridden hooks. It stores the user's answer as 1 or -1 under
 * "global-tc-accepted" in the "hotspotservice" preferences. It tells HotspotService through an
 * EulaScreenState intent that the screen is displayed after creation and no longer displayed on
 * each stop. Accepting opens the activity named in a string resource, and the user leaving the app
 * closes the screen.
 */
package com.ixvirio.hotspot;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class HotspotDisplayGlobalTCActivity extends HotspotGlobalEULADisplay {
	private final static String TAG = "HotspotDisplayGlobalTCActivity";

    @Override
    public void setContentView() {
    	setContentView(R.layout.eula);
    }

	@Override
	public void endOnCreate() {
    	Intent i = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
    	i.setPackage(getPackageName());
    	i.putExtra("displayed", true);
    	startService(i);
	}

	@Override
	public WebView getWebView() {
		return ((WebView) findViewById(R.id.eula_webview));
	}

	@Override
	public Button getAcceptButton() {
		return ((Button) findViewById(R.id.eula_accept));
	}

	@Override
	public Button getDeclineButton() {
		return ((Button) findViewById(R.id.eula_decline));
	}

	@Override
	public void onUserLeaveHint() {
		// Finishes when the user leaves, for example with Home, so the terms screen is not left
		// waiting in the back stack.
		if (!isFinishing()) {
			finish();
 		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		// Runs on every stop, including when the screen only goes to the background, so the
		// service is told displayed=false each time.
		super.onStop();
    	Intent i = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
    	i.setPackage(getPackageName());
    	i.putExtra("displayed", false);
    	startService(i);
	}

	public void eulaAccept(View v) {
		Hotspot.hotspotLog(TAG, "Global TC accept");
		setResult(RESULT_OK);
    	SharedPreferences sp = this.getSharedPreferences("hotspotservice", MODE_PRIVATE);
    	SharedPreferences.Editor spe = sp.edit();
    	spe.putInt("global-tc-accepted", 1);
    	// commit writes synchronously, so the stored answer is in place before the next activity
    	// starts.
    	spe.commit();
		if (!isFinishing()) {
			// once terms are accepted, launch the configured activity
			String iClassName = getResources().getString(R.string.eula_accept_activity_class);
            // An empty resource means no follow-up activity; the screen just finishes.
            if (iClassName != null && iClassName.length() != 0) {
				Intent i = new Intent();
				// If the target activity is already in the task, the activities above it are
				// cleared.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.setClassName(getPackageName(), iClassName);
				startActivity(i);
            }
			finish();
		}
	}

	public void eulaDecline(View v) {
		Hotspot.hotspotLog(TAG, "Global TC decline");
		setResult(RESULT_CANCELED);
    	SharedPreferences sp = this.getSharedPreferences("hotspotservice", MODE_PRIVATE);
    	SharedPreferences.Editor spe = sp.edit();
    	spe.putInt("global-tc-accepted", -1);
    	spe.commit();
		if (!isFinishing()) {
			finish();
		}
	}
}
