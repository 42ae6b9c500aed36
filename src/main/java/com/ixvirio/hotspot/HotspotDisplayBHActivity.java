/*
 * Shows a dialog for the current hotspot that offers three choices: open a browser at a sign-in
 * address, stay connected, or forget the network. A static trigger method first stores the SSID
 * and BSSID in static fields and then starts the activity, and onCreate builds the dialog from
 * those fields. If the remember checkbox is ticked, sign-in and stay send the choice to
 * HotspotService as an intent. Leaving by the back key, or leaving without opening the browser,
 * asks the service to post a notification instead. A broadcast received while the activity is
 * resumed closes it.
 */
package com.ixvirio.hotspot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class HotspotDisplayBHActivity extends Activity {

	private final static String TAG = "HotspotDisplayBHActivity";
	private AlertDialog mAlert;
	/**
	 * Static so triggerBlackHoleDialog can set them before any instance exists; every instance
	 * reads the same values, and the two-argument trigger leaves whatever was stored last. The
	 * SSID is kept unhexed.
	 */
	private static String mCurrentSSID = "";
	private static String mCurrentBSSID = "";
	/**
	 * Set only by launchBrowser; it stops onUserLeaveHint from posting a notification when the
	 * browser is what moved this activity to the background.
	 */
	private boolean mLaunchBrowserFlag;
	/**
	 * Mirrors the checkbox on each tap and is read by the sign-in and stay handlers when deciding
	 * whether to record the choice.
	 */
	private boolean mCheckBoxChecked;
	
	/**
	 * Values sent as the "selection" extra in updateBlackHoleDB.
	 */
	public final static int HOTSPOT_BLACKHOLE_SIGNIN = 1;
	public final static int HOTSPOT_BLACKHOLE_FORGET = 2;
	public final static int HOTSPOT_BLACKHOLE_STAY = 3;
	
	{
		mAlert = null;
		mLaunchBrowserFlag = false;
		mCheckBoxChecked = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		showBHMessage();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cancels the dialog with the activity so it does not outlive it.
		if(mAlert != null)
			mAlert.cancel();
	}
	
	@Override
	public void onResume() {
		// Registered here and unregistered in onPause, so the clear broadcast only closes the
		// activity while it is in the foreground.
		registerReceiver(clearActivity, new IntentFilter("com.ixvirio.hotspot.DO_BLACKHOLE_NOTIFY_CLEAR"));
		
		// onStop dismisses the dialog, so show it again when the activity comes back.
		if (mAlert != null && !mAlert.isShowing() && isFinishing() == false)
			mAlert.show();
		
		super.onResume();
	}

	@Override
	public void onPause() {
		unregisterReceiver(clearActivity);
		
		super.onPause();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    
	    if (mAlert != null)
			mAlert.dismiss();
	}
	
	@Override
	public void onUserLeaveHint() {    
	    // Leaving through the browser skips the notification; any other user exit posts one, and
	    // the activity always finishes.
	    if( mLaunchBrowserFlag == false )
	    	showNotification();
	    
	    if(isFinishing() == false)
	    	finish();
	}
	
	private void showBHMessage() {
		
		String ssid = getCurrentSSID();
		
		/* initialize the flags */
		
		mLaunchBrowserFlag = false;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		String sBlackHoleHeader = getString(R.string.blackhole_title) + "\n" + ssid;
		TextView myView = new TextView(this);
		
		myView.setText(sBlackHoleHeader);
		myView.setTextSize(20);
	   	myView.setTypeface(null, Typeface.BOLD);
	   	myView.setPadding(10, 10, 5, 10);
	   	
	   	/* add drawable image to the custom title view */	
	   	
	   	Drawable d1 = getResources().getDrawable(R.drawable.ic_launcher);
        Bitmap bitmap = ((BitmapDrawable) d1).getBitmap();
        // The launcher icon is shrunk to 80%, e.g. 72x72 px becomes 57x57 because the cast
        // truncates 57.6.
        int new_height = (int) (0.8 * bitmap.getHeight());
        int new_width = (int) (0.8 * bitmap.getWidth());
        d1 = new BitmapDrawable(getResources(),Bitmap.createScaledBitmap(bitmap,new_width, new_height, true));
        myView.setCompoundDrawablesWithIntrinsicBounds(d1, null, null, null);
        // The padding makes up for the shrink, so icon plus gap spans the original width plus 10
        // px: 72 + 10 - 57 = 25 px in the example above.
        myView.setCompoundDrawablePadding(bitmap.getWidth()+10 - new_width);

		builder.setCustomTitle(myView);
		builder.setCancelable(true);
		
		/* use the dialog box layout we have created */
		
		LayoutInflater inflater = this.getLayoutInflater();
	    View dialogView = inflater.inflate(R.layout.black_hole_dialog, null);
	    
	    builder.setView(dialogView);
	    
	    CheckBox userChoice = (CheckBox) dialogView.findViewById(R.id.blackHoleCheckBox);
	    
	    /* indent the check box by 17dp */
	    
	    float scale = getResources().getDisplayMetrics().density;
		// Converts 17dp to pixels with rounding, e.g. density 2.0 gives 17 * 2.0 + 0.5 = 34.5,
		// truncated to 34 px added to the left padding.
		userChoice.setPadding (userChoice.getPaddingLeft() + (int) (17.0f * scale + 0.5f),
		     userChoice.getPaddingTop(),
		     userChoice.getPaddingRight(),
	         userChoice.getPaddingBottom());
	    
	    // Reset each time the dialog is built because a fresh checkbox starts unchecked.
	    mCheckBoxChecked = false;
    	
	    userChoice.setOnClickListener(new Button.OnClickListener() {
	    public void onClick(View v) {
    		mCheckBoxChecked = userChoice.isChecked();
    		Hotspot.hotspotLog(TAG,
    				String.format("User Tapped Remember Choice, Enabled = %b",mCheckBoxChecked));
    	}
    	});
	    
		Button signIn = (Button)dialogView.findViewById(R.id.buttonSignIn);
		
    	signIn.setOnClickListener(new Button.OnClickListener() {
    	    public void onClick(View v) {
    	    	
    	    	Hotspot.hotspotLog(TAG,
    					String.format("User option in black hole dialog - Sign In"));
    	    	
    	    	// The browser is started before the DB update and finish, so mLaunchBrowserFlag is
    	    	// already true when onUserLeaveHint runs.
    	    	launchBrowser();
    	    	
    	    	/* user wants to remember the option */
    	    	if( mCheckBoxChecked == true ) {
    	    		/* Update the DB to reflect the new action */
    	    		updateBlackHoleDB(HOTSPOT_BLACKHOLE_SIGNIN);
    	    	}
    	    	
    			if(isFinishing() == false)
    				finish();
    	    }
    	});
		
		Button laterOpt = (Button)dialogView.findViewById(R.id.buttonLater);
    	laterOpt.setOnClickListener(new Button.OnClickListener() {
    	    public void onClick(View v) {
    	    	
    	    	Hotspot.hotspotLog(TAG,
    					String.format("User option in black hole dialog - Stay Connected"));
    	    	
    	    	/* check for remember the option the next time */
    	    	if(mCheckBoxChecked == true) {
    	    		/* Update the DB to reflect the new action */
    	    		updateBlackHoleDB(HOTSPOT_BLACKHOLE_STAY);
    	    	}
    	    	
    			if(isFinishing() == false)
    				finish();
    	    }
    	});
		
    	// Forgetting does not consult the checkbox; no choice is recorded for this button.
    	Button forgetHotspot = (Button)dialogView.findViewById(R.id.buttonForgetHotspot);
    	forgetHotspot.setOnClickListener(new Button.OnClickListener() {
    	    public void onClick(View v) {
    	    	
    	    	Hotspot.hotspotLog(TAG,
    					String.format("User option in black hole dialog - Forget Hotspot"));
    	    	
    	    	forgetWifiNetwork();
    	    	
    			if(isFinishing() == false)
    					finish();
    			}
    	});
    	
    	// Consumes the back key so it posts a notification and finishes the activity instead of
    	// only cancelling the dialog.
    	builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog,int keyCode,KeyEvent event) {
                // On back press, show the notification and finish the activity
	    		if( keyCode == KeyEvent.KEYCODE_BACK ) {

	    			showNotification();	    			
	    			if(isFinishing() == false)
	    				finish();
	    			
	    			return true;
	    		}
	    		return false;
            }
    	});
	
		try{
			mAlert = builder.create();
			// Touches outside the dialog are ignored; only the buttons and back key close it.
			mAlert.setCanceledOnTouchOutside(false);
			
			Hotspot.hotspotLog(TAG,
					String.format("doBlackHoleCheck - showing dialog"));
			
			mAlert.show();
		}
		catch( Exception e ) {
			Hotspot.hotspotLog(TAG, "Exception displaying dialog: " + e.toString() );
			// If the dialog cannot be shown, the activity closes rather than staying open with no
			// visible content.
			if(isFinishing() == false) {
				/* Finish the activity */
				finish();
				/* also dismiss the alert dialog */
				if(mAlert != null)
	    			mAlert.dismiss();
			}
		}	
    
	}

	private void updateBlackHoleDB( int selection ) {
		final String unquotedSSID = getCurrentSSID();
		// The stored SSID is unhexed on the way in, so it is hex-encoded again before being sent
		// to the service.
		final String ssid = HotspotUtil.hexString(unquotedSSID);
		final String bssid = getCurrentBSSID();

		/* Send the command to access the black hole DB to the service */	
		Intent i = new Intent("com.ixvirio.hotspot.HotspotService.ManipulateBlackHoleDB");
		i.setPackage(getPackageName());
		i.putExtra("ssid", ssid);
		i.putExtra("bssid", bssid);
		i.putExtra("selection", selection);
		i.putExtra("operation", 2);
		this.startService(i);
	}
    
	private void showNotification(){
		String ssid = getCurrentSSID();
		
	   	// The service is only asked for a notification when an SSID is known.
	   	if(ssid != null) {
	   		Intent i = new Intent("com.ixvirio.hotspot.HotspotService.DoBlackholeNotify");
	        i.setPackage(getPackageName());
	        i.putExtra("displayed", false);
	        i.putExtra("ssid", ssid);
	        startService(i);
	   	}
	}
	
	private String getCurrentSSID(){
		return mCurrentSSID;
	}
	
	private String getCurrentBSSID(){
		return mCurrentBSSID;
	}
	
    private void forgetWifiNetwork(){
    	final String unquotedSSID = getCurrentSSID();
		
		// Without a running service there is nothing to remove the network through.
		if(unquotedSSID != null && HotspotService.getInstance() != null) {
			// Same hex encoding as updateBlackHoleDB, since the service receives SSIDs in that
			// form.
			final String ssid = HotspotUtil.hexString(unquotedSSID);
			HotspotService.getInstance().removeFromPreferredList(ssid, false);
		}
   }

  
    private void launchBrowser() {
    	String url = "http://www.hotspot-vendor.example" ;
    	try {
    		// If the service lookup or call throws, the fallback address assigned above is used.
    		url = HotspotService.getInstance().getAliveServiceUrl();
    	}
    	catch (Exception e) {
    		Hotspot.hotspotLogStackTrace(TAG, e);
		}
    	
    	Hotspot.hotspotLog(TAG, "launch browser");
    	/* remember that browser is launched */
    	mLaunchBrowserFlag = true;
    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    // NEW_TASK opens the browser in its own task rather than inside this one.
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    try {
	    	startActivity(i);
	    }catch(Exception e) {
	    	Hotspot.hotspotLog(TAG, "Exception in launch browser stater activity" + e.toString());
	    }
    }
    
    /**
     * Finishes the activity when the DO_BLACKHOLE_NOTIFY_CLEAR broadcast arrives.
     */
    private final BroadcastReceiver clearActivity = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {				
			if(isFinishing() == false)
				finish();
			
		}
    };
    
	public static void triggerBlackHoleDialog(Context context, Intent intent, String ssid, String bssid) {
		
		// The static fields must be set before startActivity, because onCreate reads them when
		// building the dialog.
		mCurrentSSID =  HotspotUtil.unhexString(ssid);
		mCurrentBSSID = bssid;
		
		Intent myIntent = new Intent(context, HotspotDisplayBHActivity.class);
		myIntent.putExtras(intent);
		// NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK clears the task
		// it starts in so only this dialog activity remains.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						  Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		context.startActivity(myIntent);
	}

	/**
	 * Starts the dialog without updating the stored SSID and BSSID, so it shows the values from
	 * the last four-argument call.
	 */
	public static void triggerBlackHoleDialog(Context context, Intent intent) {
		Intent myIntent = new Intent(context, HotspotDisplayBHActivity.class);
		myIntent.putExtras(intent);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						  Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		context.startActivity(myIntent);
	}
}
