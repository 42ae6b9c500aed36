/*
 * Shows the terms of one hotspot, whose url, msg, ssid and bssid arrive in a "bundle" extra, once
 * EasyWiFiManager reports its service connected. It then clears the terms notification, asks
 * HotspotService to connect if the device is not already on that SSID, and shows a dialog. Accept
 * calls acceptTC and, on success, login. Decline sends a DisableNetwork intent. Either choice sets
 * choiceMade. If the activity pauses with no choice made and the user not reading the full terms,
 * it sends a DisplayTC intent and finishes. onDestroy releases the manager and the dialog.
 */
package com.ixvirio.hotspot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class HotspotDisplayTCActivity extends Activity {
	private static final String TAG = "HotspotDisplayTCActivity";

	private EasyWiFiManager mEasyWiFi = null;
	private String mUrl = null;
	private String mMsg = null;
	private String mSsid = null;
	private String mBssid = null;
	private Bundle mBundle = null;
	private AlertDialog mAlert = null;
	private boolean readingTerms = false;
	private boolean choiceMade = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        mBundle = getIntent().getBundleExtra("bundle");
        // With no bundle there is no network to show, so the activity finishes at once; onDestroy
        // then sees mEasyWiFi still null.
        if (mBundle == null) {
        	Hotspot.hotspotLog(TAG, "Empty bundle...");
        	finish();
        	return;
        }

        mUrl = mBundle.getString("url");
        mMsg = mBundle.getString("msg");
        mSsid = mBundle.getString("ssid");
        mBssid = mBundle.getString("bssid");

		// Setup continues only in serviceConnected, so the dialog and its acceptTC and login calls
		// come after the manager is connected. A disconnect is ignored.
		mEasyWiFi = new EasyWiFiManager(this,
			new EasyWiFiManagerCallbacks() {
				@Override
				public void serviceConnected() {
					onCreateContinued();
				}
				@Override
				public void serviceDisconnected() {
				}
			}
		);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mEasyWiFi != null) mEasyWiFi.close();
		if (mAlert != null) mAlert.cancel();
	}

	private void connectTo(String ssid, String bssid) {
		Hotspot.hotspotLog(TAG, "Connecting to " + ssid);
    	Intent i = new Intent("com.ixvirio.hotspot.HotspotService.ConnectTo");
    	i.setPackage(getPackageName());
    	i.putExtra("ssid", ssid);
    	i.putExtra("bssid", bssid);
    	i.putExtra("blacklist", false);
    	startService(i);
	}
	
	public void onCreateContinued() {
		
		// get rid of the notification
		NotificationManager mNotificationManager =
			(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(HotspotService.TC_NOTIFICATION_ID);

		// connect to this network if haven't been connected already...
		try {
	        WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
	        SSID current = new SSID(wm.getConnectionInfo());
	        // The raw mSsid is compared case-insensitively here and passed to the service, while
	        // the dialog and acceptTC use HotspotUtil.unhexString(mSsid). Any failure reading the
	        // current network falls back to requesting the connection anyway.
	        if (!current.getString().equalsIgnoreCase(mSsid)) {
	        	connectTo(mSsid, mBssid);
	        }
		} catch (Exception e) {
			// recover as best as possible...
        	connectTo(mSsid, mBssid);
		}

		showTCMessage();
	}

	@Override
	public void onResume() {
		super.onResume();
		readingTerms = false;
		choiceMade = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Covers pauses caused by anything other than a choice or the terms screen. For example,
		// after a Home press the service gets DisplayTC again and this instance finishes, so the
		// prompt is requested again rather than dropped.
		if (!readingTerms && !choiceMade) {
	    	Intent i = new Intent("com.ixvirio.hotspot.HotspotService.DisplayTC");
    		i.setPackage(getPackageName());
    		startService(i);
    		finish();
		}
	}

	private boolean showTCMessage() {
		Hotspot.hotspotLog(TAG, "SHOW TC MESSAGE FROM ACTIVITY");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.easywifi);
		LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = li.inflate(R.layout.tc_dialog, null);
		TextView tvSsid = (TextView) v.findViewById(R.id.tc_ssid_msg);
		TextView tvAcceptMsg = (TextView) v.findViewById(R.id.tc_accept_msg);
		TextView tvReadTerms = (TextView) v.findViewById(R.id.tc_read_terms_msg);

		tvReadTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeps onPause from finishing this activity and re-requesting the terms while the
				// full text is open.
				readingTerms = true;
				Intent i = new Intent();
				i.setClassName(getPackageName(), "com.ixvirio.hotspot.HotspotTCTextActivity");
				i.putExtra("url", mUrl);
				startActivity(i);
			}
		});

		tvSsid.setText(HotspotUtil.unhexString(mSsid));
		// Without a msg, the layout's own text for this line stays.
		if (mMsg != null) tvAcceptMsg.setText(mMsg);

		builder.setTitle(getResources().getString(R.string.wifi_available_here));
		builder.setView(v);
		builder.setCancelable(true);
		builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Hotspot.hotspotLog(TAG, "TC acceptance in progress");
				// acceptTC receives the unhexed SSID, while ConnectTo and DisableNetwork receive
				// the raw value.
				if (mEasyWiFi.acceptTC(HotspotUtil.unhexString(mSsid), mBssid)) {
					Hotspot.hotspotLog(TAG, "TC acceptance success - trigger a new login");
					mEasyWiFi.login();
				} else {
					Hotspot.hotspotLog(TAG, "TC acceptance failure");
				}
				// Set before finish because finishing runs onPause, which would otherwise send
				// DisplayTC again.
				choiceMade = true;
				if (!isFinishing()) {
					finish();
				}
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// decline, hence disable this network

		    	Intent i = new Intent("com.ixvirio.hotspot.HotspotService.DisableNetwork");
		    	i.setPackage(getPackageName());
		    	i.putExtra("ssid", mSsid);
		    	i.putExtra("bssid", mBssid);
		    	startService(i);

				// Same ordering as accept: the flag must be set before finish so that onPause
				// stays quiet.
				choiceMade = true;

				if (!isFinishing()) {
					finish();
				}
			}
		});
    	builder.setOnCancelListener (new DialogInterface.OnCancelListener () {
            @Override
            public void onCancel (DialogInterface dialog) {
				// Cancelling leaves choiceMade false. Back therefore leads to onCancel, then
				// finish, then onPause, which sends DisplayTC again.
				if (!isFinishing()) {
					finish();
				}
            }
        });

		// If the dialog cannot be shown, the activity finishes instead of staying empty on screen.
		try {
			mAlert = builder.create();
			mAlert.show();
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception displaying dialog: " + e.toString());
			if (!isFinishing()) {
				finish();
			}
		}
		return false;
	}
}
