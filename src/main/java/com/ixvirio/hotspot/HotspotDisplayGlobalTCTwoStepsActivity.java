/*
 * Presents the app-wide terms as a dialog over a bare activity, with accept and decline buttons
 * and a link that opens the full terms activity named in a resource. Accept and decline store 1 or
 * -1 under "global-tc-accepted" in the "hotspotservice" preferences, and accept then launches the
 * configured follow-up activity if one is named. The readingTerms flag lets the user move to the
 * terms screen without this activity finishing itself, and onResume clears the flags on return. On
 * destroy it reports displayed=false to HotspotService unless readingTerms or choiceMade is set,
 * then cancels the dialog.
 */
package com.ixvirio.hotspot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class HotspotDisplayGlobalTCTwoStepsActivity extends Activity {

	private static final String TAG = "HotspotDisplayGlobalTCTwoStepsActivity";
	private AlertDialog mAlert = null;
	private boolean readingTerms = false;
	private boolean choiceMade = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.easywifi);
		LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = li.inflate(R.layout.tc_dialog, null);

		TextView tvSsid = (TextView) v.findViewById(R.id.tc_ssid_msg);
		tvSsid.setText(getResources().getString(R.string.global_tc_notify_text));
		TextView tvAcceptMsg = (TextView) v.findViewById(R.id.tc_accept_msg);
		// The per-network acceptance line in the shared layout is hidden for the global terms.
		tvAcceptMsg.setVisibility(View.GONE);
		TextView tvReadTerms = (TextView) v.findViewById(R.id.tc_read_terms_msg);

		tvReadTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before startActivity because starting another activity triggers
				// onUserLeaveHint here. Without the flag, that callback would finish this activity
				// and onDestroy would report the screen as gone.
				readingTerms = true;
				Intent i = new Intent();
				i.setClassName(getPackageName(), getResources().getString(R.string.eula_accept_terms_activity));
				startActivity(i);
			}
		});

		builder.setTitle(getResources().getString(R.string.global_tc_app_name));
		builder.setView(v);
		// Back or an outside tap runs the cancel listener, which finishes without storing any
		// answer.
		builder.setCancelable(true);
		builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Hotspot.hotspotLog(TAG, "Global TC accept");
				setResult(RESULT_OK);
				SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
				SharedPreferences.Editor spe = sp.edit();
				spe.putInt("global-tc-accepted", 1);
				spe.commit();
				if (!isFinishing()) {
			    	// once terms are accepted, launch the configured activity
					String iClassName = getResources().getString(R.string.eula_accept_activity_class);
			        // An empty resource skips the launch and only finishes.
			        if (iClassName != null && iClassName.length() != 0) {
						Intent i = new Intent();
				    	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    	i.setClassName(getPackageName(), iClassName);
						startActivity(i);
			        }
					finish();
				}
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Hotspot.hotspotLog(TAG, "Global TC decline");
				setResult(RESULT_CANCELED);
				SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
				SharedPreferences.Editor spe = sp.edit();
				spe.putInt("global-tc-accepted", -1);
				spe.commit();
				if (!isFinishing()) {
					finish();
				}
			}
		});
    	builder.setOnCancelListener (new DialogInterface.OnCancelListener () {
            @Override
            public void onCancel (DialogInterface dialog) {
            	if (!isFinishing()) {
            		finish();
            	}
            }
        });

		// The dialog is kept so onDestroy can cancel it and its window does not outlive the
		// activity.
		mAlert = builder.create();
		mAlert.show();
	}

	@Override
	public void onUserLeaveHint() {
		if (!readingTerms && !isFinishing()) {
			finish();
 		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning from the terms screen clears readingTerms, so a later Home press finishes this
		// activity again.
		readingTerms = false;
		choiceMade = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!readingTerms && !choiceMade) {
	    	Intent i = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
	    	i.setPackage(getPackageName());
	    	i.putExtra("displayed", false);
	    	startService(i);
		}
		if (mAlert != null) {
			mAlert.cancel();
		}
	}
}
