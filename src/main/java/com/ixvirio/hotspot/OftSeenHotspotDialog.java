package com.ixvirio.hotspot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

/**
 * Asks whether the user has the password for an often seen network. Every exit goes through
 * finishUp, so the pending notification is always cleared.
 */
public class OftSeenHotspotDialog extends Activity
{
    private static final String	TAG = OftSeenHotspotDialog.class.getSimpleName();
	
	// the ssid and bssid of the area we are talking about
	private String ssid;
	private String bssid;

	// the password entry dialog, null until the user accepts the first question
	private AlertDialog passwordDialog = null;

	private HotspotAnalytics mAnalytics = null;

	public	static void createDialog(Context context, Intent _intent)
	{
	    Intent i = new Intent(context, OftSeenHotspotDialog.class);
	    i.putExtras(_intent);
	    // NEW_TASK lets this start from a non-Activity context such as a service.
	    // EXCLUDE_FROM_RECENTS keeps the prompt out of the recent apps list.
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
		       | Intent.FLAG_ACTIVITY_MULTIPLE_TASK 
		       | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    context.startActivity(i); 		
	}
	
	/**
	 * Shows the initial question dialog for the network given in the intent.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
	    Intent intent = getIntent();
	    
	    ssid = intent.getStringExtra("ssid");
	    bssid = intent.getStringExtra("bssid");
	    
		// Both extras are required. Without them no dialog is built.
		if (( ssid == null ) || ( bssid == null ))
		{
		    return;
		}
		
		// From here on every lookup, report and profile uses this cleaned name, not the raw extra.
		ssid = ssid.replace("\n", "").replace("\r", "").replace("\t", "")
				.replace("\b", "").replace("\f", "");
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setIcon(R.drawable.easywifi);
        
        builder.setMessage(getResources().getString(R.string.do_you_have_wifi_password)
        		+" "+ssid+" ?");
        
        /**
         * Handles the user hitting yes to the home wifi notification. We just
         * need to fire off the dialog to get the password.
         */
        builder.setPositiveButton(getResources()
				.getString(R.string.yes), new DialogInterface.OnClickListener()
        {
        	public void onClick(DialogInterface dialog, int id)
			{
        		
	    		FlurryAgent.onEvent("hnd accept");
		    	// mAnalytics is assigned at the end of onCreate. That is early enough because
		    	// button handlers only run after onCreate returns.
		    	mAnalytics.sendEvent("hnd accept");
		    	
		    	HashMap<String, String> m = new HashMap<String, String>();
				m.put("X-DS-HND", HotspotUtil.hexString(ssid) + "," + bssid + "," + "accept");
				mAnalytics.sendEvent(m);
		    	
			    Hotspot.hotspotLog( TAG, "X-HND-Reporting Hit Yes on HND-Notification sent dialog");
		    	
                AlertDialog.Builder builder = new AlertDialog.Builder(OftSeenHotspotDialog.this);

                builder.setIcon(R.drawable.ic_launcher);
                /**
                 * This will be the name of the hotspot
                 */
                builder.setTitle(ssid);
                builder.setMessage(getResources().getString(R.string.home_wifi_message_start) + ssid + getResources().getString(R.string.home_wifi_message_end));

                LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                final View view = inflater.inflate(R.layout.wifi_dialog_view, null);
                builder.setView(view);
                
                /**
                 * Connect is handled by the click listener set after the
                 * dialog is shown.
                 */
                builder.setPositiveButton(getResources().getString(R.string.connect), null);
                
                /**
                 * Cancel finishes up without adding the network.
                 */
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
	                public void onClick(DialogInterface dialog, int whichButton)
	                {
						FlurryAgent.onEvent("hnd cancel");
				    	mAnalytics.sendEvent("hnd cancel");
				    	
				    	HashMap<String, String> m = new HashMap<String, String>();
						m.put("X-DS-HND", HotspotUtil.hexString(ssid) + "," + bssid + "," + "cancel");
						mAnalytics.sendEvent(m);
                		
	                    Hotspot.hotspotLog( TAG, "Hit Cancel on the password entry dialog");
	                    finishUp(true);
	                }
                });
                
                /**
                 * Back does the same thing as Cancel.
                 */
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
	                public void onCancel(DialogInterface dialog)
	                {
           	    		FlurryAgent.onEvent("hnd cancel");
		    	    	mAnalytics.sendEvent("hnd cancel");
		    	    	
				    	HashMap<String, String> m = new HashMap<String, String>();
						m.put("X-DS-HND", HotspotUtil.hexString(ssid) + "," + bssid + "," + "cancel");
						mAnalytics.sendEvent(m);
		    	    	
	                    Hotspot.hotspotLog( TAG, "Hit Back on the password entry dialog");
	                    finishUp(true);
	                }
                });
                
                HotspotOftSeenStore db = new HotspotOftSeenStore(OftSeenHotspotDialog.this);
            
                
                // get the security mode for this network 
                final int secure;
                try
                {
                    // If the store cannot be opened, the password dialog is never shown and the
                    // activity ends.
                    if (db.dbOpen() == false)
                    {
                    	finishUp(true);
                        return;
                    }
                    // Read before the dialog and kept final so the Connect handler can check the
                    // WPA length rule.
                    secure = db.getSecurity(ssid, bssid);
                }
                finally
                {
                    db.dbClose();
                }            
                
            	/** 
                 * Put up the dialog.
                 */
                passwordDialog = builder.create();
				passwordDialog.show();

                /**
                 * We do not dismiss when connect is clicked, but we do display
                 * error dialogs when something is wrong and require the 
                 * input to be corrected. 
                 */
                passwordDialog.findViewById(android.R.id.button1)
                .setOnClickListener(new View.OnClickListener()
				{
                    public void onClick(View arg0)
                    {
                    	Hotspot.hotspotLog( TAG, "Hit Connect on the password entry dialog");
                        String psw = ((TextView)view.findViewById(R.id.wifi_password_edittext)).getText().toString().trim();

                        if (psw.length() == 0)
                        {
                            /** 
                             * Too short, require some input.
                             */
                        	Hotspot.hotspotLog( TAG, "Password too short: 0 length");
                            /** 
                             * Message box tells them to put something in.
                             */
                            showError(getResources()
                        			.getString(R.string.too_short), getResources()
                        			.getString(R.string.please_make_entry));
                        }
                        else if ((secure == HotspotOftSeenStore.ENTRY_SECURE_WPA) && (psw.length() < 8))
                        {
                            /** 
                             * Too short, require 8 chars for WPA.
                             */
                        	Hotspot.hotspotLog( TAG, "Password too short: < 8");
                            /** 
                             * Message box tells them to put something in.
                             */
                            showError(getResources()
                        			.getString(R.string.too_short), getResources()
                        			.getString(R.string.password_must_be_8_chars));
                        }
                        else
                        {
                        	WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);

                        	// A null WifiManager is treated as enabled, and the network is still
                        	// added.
                        	if (( wm != null ) && (wm.isWifiEnabled() == false))
                        	{
                        		// wifi disabled.
                        		
                        		Hotspot.hotspotLog( TAG, "WiFi disabled");
                        		
                        		showError(getResources()
                        				.getString(R.string.wifi_disabled), getResources()
                        				.getString(R.string.cant_add_wifi_radio_disabled));
                        	}
                        	else
                        	{
                        		// addNetwork also fails when the store will not open or the
                        		// network cannot be added. Both cases show the incorrect password
                        		// message.
                        		if (addNetwork(ssid, bssid, psw) == false)
                        		{
                        			// incorrect password
                        			
                        			Hotspot.hotspotLog( TAG, "Incorrect password");
                        			
                        			showError(getResources()
                        					.getString(R.string.incorrect_password), getResources()
                        					.getString(R.string.please_try_again));
                        		}
                        		else        		
                        		{
                        	    	FlurryAgent.onEvent("hnd complete");
                			    	mAnalytics.sendEvent("hnd complete");
                			    	
                                    // The dialog is dismissed only on success. On any error it
                                    // stays up under the error box so the entry can be corrected.
                                    passwordDialog.dismiss();
                                    
                                    // reset the reporting counters
                                    HotspotOftSeenStore db = new HotspotOftSeenStore(OftSeenHotspotDialog.this);
                                    try
                                    {
                                        if (db.dbOpen() == true)
                                        {
                                        	db.resetReportingCounters(ssid, bssid);
                                        }
                                    }
                                    finally
                                    {
                                        db.dbClose();
                                    }
                                    
                                    // This is the only exit that passes false, so a completed
                                    // setup does not stamp the last sent time.
                                    finishUp(false);
                        		}
                        	}
                        }
                    }
                }
                );

            }
        });
        
        // No and Help share the negative button slot, so at most one of them appears. With neither
        // flag set there is no negative button.
        if (getResources().getBoolean(R.bool.hnd_no_response_available))
        {
	        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() 
	        {
	        	public void onClick(DialogInterface dialog, int id) 
	        	{
	        		Hotspot.hotspotLog( TAG, "X-HND-Reporting Hit No on HND-Notification sent dialog");
	        		
		    		HashMap<String, String> m = new HashMap<String, String>();
					m.put("X-DS-HND", HotspotUtil.hexString(ssid) + "," + bssid + "," + "cancel");
					mAnalytics.sendEvent(m);
					
	                // reset counters and move to IGNORE state
	                moveToIgnoreState(ssid, bssid);

                    finishUp(true);
	        	}
	        });
        }
        else if (getResources().getBoolean(R.bool.help_setting_visible))
        {        	
	        builder.setNegativeButton(getResources().getString(R.string.help), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
                    Hotspot.hotspotLog( TAG, "Hit help on the initial dialog");
                    Intent myIntent = new Intent();
                    // The help screen class name comes from resources and is started inside this
                    // package.
                    myIntent.setClassName(getPackageName(), getResources().getString(R.string.hnd_help_screen_class));
                    startActivity(myIntent);
                    
                    finishUp(true);
				}
			}
			);
        }
        
        builder.setNeutralButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) 
			{
		    	FlurryAgent.onEvent("hnd later");
		    	mAnalytics.sendEvent("hnd later");
		    	
		    	HashMap<String, String> m = new HashMap<String, String>();
				m.put("X-DS-HND", HotspotUtil.hexString(ssid) + "," + bssid + "," + "later");
				mAnalytics.sendEvent(m);
				
		    	Hotspot.hotspotLog( TAG, "X-HND-Reporting Hit Later on HND-Notification sent dialog");
		    	
                finishUp(true);
			}
		}
		);
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
            public void onCancel(DialogInterface dialog)
            {
    	    	FlurryAgent.onEvent("hnd cancel");
    	    	mAnalytics.sendEvent("hnd cancel");
    	    	
    	    	Hotspot.hotspotLog( TAG, "Hit Back on the initial dialog");
    	    	
		    	HashMap<String, String> m = new HashMap<String, String>();
				m.put("X-DS-HND", HotspotUtil.hexString(ssid) + "," + bssid + "," + "cancel");
				mAnalytics.sendEvent(m);
		    	
                // reset counters and move to IGNORE state
                moveToIgnoreState(ssid, bssid);

                finishUp(true);
            }
        });
        
        AlertDialog alert = builder.create();
        alert.show();
        
        // Assigned after the dialog is shown. The dialog handlers above use it only on later
        // clicks.
        mAnalytics = HotspotUtil.selectHotspotAnalytics(this);
    	
    	FlurryAgent.onEvent("hnd dialog");
    	mAnalytics.sendEvent("hnd dialog");
	}

    @Override
    protected void onStart() 
    {
      super.onStart();
      // Paired with onEndSession in onStop, so each visible period is one Flurry session.
      FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
    }

    @Override
    protected void onStop() 
    {
      super.onStop();
      FlurryAgent.onEndSession(this);
    }	

	@Override
	public void onDestroy()
	{
		// Null when onCreate returned early for missing extras.
		if (mAnalytics != null)
		{
			mAnalytics.endSession();
		}
		super.onDestroy();
	}
	
    
    /*
     * Move the state to ignore when the user leaves us before the password
     * dialog is up.
     * @see android.app.Activity#onUserLeaveHint()
     */
    public void onUserLeaveHint()
    {
    	Hotspot.hotspotLog( TAG, "onUserLeaveHint: passwordDialog= "+passwordDialog);

    	// Only a user who leaves before accepting the first question moves the network to IGNORE.
    	// Once the password dialog exists, leaving just ends the activity.
    	if ( passwordDialog == null )
    	{
    		moveToIgnoreState(ssid, bssid);
    	}
        finishUp(true);
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	Hotspot.hotspotLog( TAG, "onPause");

    	// Any pause not caused by finishing ends the activity and stamps the last sent time, so
    	// the prompt never outlives leaving the screen. The isFinishing check keeps finishUp from
    	// running a second time after a button has already called it.
    	if ( !isFinishing() )
    	{
            finishUp(true);
    	}
    }
    
    /**
     * General function to put up an error dialog that does not do anything
     * when they hit OK.
     * @param subject Text for title bar.
     * @param text The summary text the user will see.
     */
    private void showError(String subject, String text)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(subject);
        builder.setMessage(text);
        builder.setPositiveButton(getResources().getString(R.string.ok), null);
        final AlertDialog dia = builder.create();
        dia.show();
    }
    
    /**
     * Move the network state machine to the IGNORE state. Also clears the
     * reporting counters. Finishes up if it cannot open the table.
     * @param ssid The network name.
     * @param bssid The BSSID.
     */
    private	void moveToIgnoreState(String ssid, String bssid)
    {
        HotspotOftSeenStore db = new HotspotOftSeenStore(OftSeenHotspotDialog.this);
        try
        {
            if (db.dbOpen() == false)
            {
            	finishUp(true);
            	return;
            }
            // Counters are reset before the state is set, and both happen in the same open
            // session.
            db.resetReportingCounters(ssid, bssid);
            db.setState(ssid, bssid, HotspotOftSeenStore.STATE_IGNORING);
        }
        finally
        {
            db.dbClose();
        }
    }
    
    /**
     * Add this network to the Android configuration and move it to the
     * MONITORING state.
     * @param ssid The network name.
     * @param bssid The BSSID.
     * @param psw The password.
     * @return true if the network is configured successfully.
     */
    private boolean addNetwork(String ssid, String bssid, String psw)
	{
    	Hotspot.hotspotLog( TAG, "addNetwork ssid: "+ssid+" bssid: "+bssid);
    	
		boolean success = false;

        HotspotOftSeenStore db = new HotspotOftSeenStore(OftSeenHotspotDialog.this);
        try
        {
            if (db.dbOpen() == false)
            {
                return success;
            }
            
            ProfileXMLHandler.HotspotProfile prof = new ProfileXMLHandler.HotspotProfile();
            // The profile carries the hex form of the name, while the store calls use the plain
            // name.
            prof.ssid = HotspotUtil.hexString(ssid);
            int secure = db.getSecurity(ssid, bssid);
            // A security value of 1 fills the WEP key. Every other value, including 2, fills the
            // PSK.
            if (secure == HotspotOftSeenStore.ENTRY_SECURE_WEP)
            {
            	Hotspot.hotspotLog( TAG, "addNetwork: wep");
            	prof.wepkey = psw;
            } 
            else 
            {
            	Hotspot.hotspotLog( TAG, "addNetwork: wpa");
            	prof.psk = psw;
            }
            
            int netId = HotspotUtil.addNetworkEntry(this, prof, true);

            // A negative id means the network was not added. The state is then left unchanged and
            // false is returned.
            if ( netId < 0 )
            {
            	return success;
            }
            
        	Hotspot.hotspotLog( TAG, "addNetwork success, moving to MONITORING state");

            db.setState(ssid, bssid, HotspotOftSeenStore.STATE_MONITORING);
        }
        finally
        {
            db.dbClose();
        }
    	// Reached only when the store opened and the network was added. Returning from inside the
    	// try skips this and gives false.
    	success = true;
		return success;
	}
    
    /**
     * Ends us. Clears the pending notification and, if asked, sets the last
     * time the notification was sent. We do cleanup in here so it has the
     * same resets in all cases.
     * @param update Set the last time the notification was sent if true.
     */
    private void finishUp(boolean update)
    {
    	/**
    	 * We always clear the pending notification
    	 */
        HotspotOftSeenStore db = new HotspotOftSeenStore(OftSeenHotspotDialog.this);
        try
        {
            if (db.dbOpen() == false)
            {
            	finish();
            	return;
            }
            // Clears whatever notification is pending, not just the one for this network.
            db.setNotificationPending(null, null, false);
            
            /**
             * Update tells us to do this part
             */
            if ( update == true )
            {
                db.setLastSentIntent(ssid, bssid, HotspotUtil.timeNow());
            }
        }
        finally
        {
            db.dbClose();
            // finish runs in finally, so the activity ends even if a store call throws.
            finish();
        }
    }
    
}
