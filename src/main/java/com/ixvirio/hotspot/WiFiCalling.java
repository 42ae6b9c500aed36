/*
 * Shows a dialog suggesting WiFi calling when the cellular radio looks unusable, and records when
 * the user opts out of further prompts. Callers use either the checked trigger, which tests
 * out-of-service, weak signal and roaming, or the unchecked one. Both end in a shared step that
 * returns early if the opt-out is saved or a dialog is already showing, and otherwise starts this
 * activity in a new task. onCreate builds and shows the dialog and keeps it in a static field,
 * which onPause and onDestroy clear so a later trigger can show it again.
 */
package com.ixvirio.hotspot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.ServiceState;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

public class WiFiCalling extends Activity {
	private static final String TAG    = WiFiCalling.class.getSimpleName();

	/**
	 * Static so the static trigger methods can tell whether a dialog is up; it is non-null only
	 * from onCreate until the next onPause or onDestroy.
	 */
	private static AlertDialog alert = null;
	/**
	 * Read by the positive-button listener to decide whether to save the opt-out.
	 */
	private static CheckBox checkbox = null;
	private static final String SETTINGS_PROMPT_DISABLED = "wifi-calling-prompt-disabled";	

	/**
	 * Any one criterion is enough to prompt, and each starts true until its check fails. Signal
	 * counts as weak only when it is neither -1 nor 99 and below the configured threshold, so with
	 * a threshold of 10 a strength of 5 meets it, while 10 or 99 do not.
	 */
	public static void triggerCheckedEnableWifiCalling(Context context, int serviceState, int signalStrength){
		Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling");
		boolean criterion1Met = true;
		boolean criterion2Met = true;
		boolean criterion3Met = true;

		//Can't call
		if (serviceState != ServiceState.STATE_OUT_OF_SERVICE){
			Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling: SERVICE_STATE == STATE_OUT_OF_SERVICE criterion not met");
			criterion1Met = false;
		}

		//If there is signal, but it's really weak
		if (signalStrength == -1 || 
				signalStrength == 99 ||
				signalStrength >= ClientConfigurationManager.getInstance(context).getConfiguredIntegerParameter("radio_control_signal_strength_threshold", false) ){
			Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling: Signal strength threshold criterion not met");
			criterion2Met = false;
		}

		//Roam
		try{
			// Missing telephony support or an unknown roaming state both count as not roaming.
			TelephonyManager telephonyManager = new TelephonyManager(context);
			if (true != telephonyManager.isNetworkRoaming()){
				Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling: Roaming criterion not met");
				criterion3Met = false;
			}
		}catch(ClassNotFoundException e){
			Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling: No Telephony");
			criterion3Met = false;
		}catch(TelephonyManager.RoamingStateUnknownException e){
			Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling: Roaming state unknown");
			criterion3Met = false;
		}

		//One of the criteria should be met to enable wifi
		if (criterion1Met || criterion2Met || criterion3Met){
			triggerEnableWifiCalling(context);			
		} else {
			Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling: none of the criteria met");
		}
	}

	public static void triggerUnCheckedEnableWifiCalling(Context context){
		triggerEnableWifiCalling(context);
	}
	
	private static void triggerEnableWifiCalling(Context context){
		Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifiCalling");
		// The opt-out is checked before the dialog guard, so once it is saved no trigger starts
		// the activity again.
		if (isWifiCallingPromptDisabled(context)){
			//Already acted on it? just return
			Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifiCalling: prompt disabled, return");
			return;
		}		
		if (null == alert){
			//Starting an Activity to show the dialog
			Intent myIntent = new Intent(context, WiFiCalling.class);
			// NEW_TASK lets a non-activity context such as a service start the activity, and the
			// dialog host is kept out of the recents list.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			context.startActivity(myIntent);
		} else {
			Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifiCalling: dialog already up, aborting");
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.easywifi);		
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View v = li.inflate(R.layout.wifi_calling_dialog, null);
		checkbox = (CheckBox)v.findViewById(R.id.wifi_calling_do_not_remind_checkbox);
		//Making sure the button is checked
		checkbox.setChecked(true);
		builder.setView(v);
		builder.setPositiveButton(getResources().getString(R.string.dismiss), 
				new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int id) {
				// Dismissing with the box still ticked saves the opt-out; pressing back goes
				// through the cancel listener instead and saves nothing.
				if (checkbox.isChecked()){
					Hotspot.hotspotLog(TAG, "X-Radio Disabled wifi calling prompt");
					setWifiCallingPromptDisabled(WiFiCalling.this);
				}
				Hotspot.hotspotLog(TAG, "X-Radio Hit ok on the WiFi calling dialog");
				WiFiCalling.this.finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				Hotspot.hotspotLog(TAG, "X-Radio Hit Back on the WiFi calling dialog");
				WiFiCalling.this.finish();
			} 
		});
		alert = builder.create();
		alert.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		Hotspot.hotspotLog(TAG, "User left the WiFi calling dialog");
		// Leaving the dialog, for example by pressing home, ends the activity instead of leaving
		// it paused; clearing alert then lets the next trigger launch it again.
		if (!isFinishing()){
			finish();
		}
		alert=null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		alert = null;
	}

	/**
	 * Defaults to false, so the prompt keeps showing until the user opts out.
	 */
	public static boolean isWifiCallingPromptDisabled(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		boolean disablePrompt = prefs.getBoolean(SETTINGS_PROMPT_DISABLED, false);			
		return disablePrompt;		
	}

	public static void setWifiCallingPromptDisabled(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean(SETTINGS_PROMPT_DISABLED, true);
		// commit writes synchronously, so the flag is stored before the dialog's activity
		// finishes.
		prefedit.commit();		
	}
}
