/*
 * Decides, on each periodic check, whether poor cellular conditions should push the app onto
 * Wi-Fi. doPeriodicCheck runs the enabled checks in a fixed order: roaming, then signal strength,
 * then out-of-service. It stops at the first check that reports a problem. The out-of-service
 * check never decides anything itself and always hands the raw service state to HotspotService. A
 * poor-signal result arms a one-shot AlarmManager alarm that broadcasts POOR_SIGNAL_ALARM, and a
 * flag in the "hotspotservice" shared preferences records that the alarm is pending so repeated
 * checks don't re-arm it; signalLowAlarmTriggered and onShutDown clear that flag. The singleton's
 * context, and hotspot for the threshold getters, must be set through getInstance before any check
 * runs.
 */
package com.ixvirio.hotspot;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * A class for detecting poor cellular signal conditions and then triggering
 * enable-WiFi behavior. The checks to perform are selected with boolean flags
 * (roaming, signal strength, out-of-service).
 */
public class HotspotPeriodicRadioControl {
	
	/** Intent name to call back when a timer expires while signal is poor/out-of-service/roaming. **/
	static final String POOR_SIGNAL_ALARM = "com.ixvirio.hotspot.RADIO_CONTROL_POOR_SIGNAL_ALARM";
	
	/** Name used to store alarm '*is on*' flag in local shared preferences.	**/
	private static final String SETTINGS_SIGNAL_POOR_ALARM = "signal-poor-alarm";

	// ---------------------------------------------------------------------------------------
	private static HotspotPeriodicRadioControl instance = new HotspotPeriodicRadioControl();
	
	/**
	 * checkTelephonySignal dereferences this when it reads thresholds and the wait time, so the
	 * two-argument getInstance must have run before a signal check reaches a comparison.
	 */
	private Hotspot hotspot;								// set by getInstance(Context, Hotspot)
	private Context context;								// set by getInstance(Context[, Hotspot])
	
	// ---------------------------------------------------------------------------------------
	private static final String TAG = HotspotPeriodicRadioControl.class.getSimpleName();
	
	/**
	 * Constructor.
	 */
	private HotspotPeriodicRadioControl() { }

	/**
	 * Get instance of HotspotPeriodicRadioControl.
	 */
	static HotspotPeriodicRadioControl getInstance() {
		return instance;
	}
	
	/**
	 * Get instance of HotspotPeriodicRadioControl with a specific Context.
	 * 
	 * @param context A valid Context.
	 */
	static HotspotPeriodicRadioControl getInstance(Context context) {
		// Every caller shares the one instance, so each call replaces the context used by all
		// later checks, whoever made them.
		instance.context = context;
		return instance;
	}
	
	/**
	 * Get instance of HotspotPeriodicRadioControl with a specific Hotspot and Context.
	 * 
	 * @param context A valid Context.
	 * @param hotspot A valid Hotspot.
	 */
	static HotspotPeriodicRadioControl getInstance(Context context, Hotspot hotspot) {
		// Sets both shared fields at once; a later one-argument call changes only the context and
		// keeps this hotspot.
		instance.context = context;
		instance.hotspot = hotspot;
		return instance;
	}
	
	/**
	 * Perform the appropriate periodic check, based on passed boolean flags.
	 * 
	 * @param roam True if roaming status should be checked, otherwise false.
	 * @param signal True if strength of signal should be checked, otherwise false.
	 * @param service True if in-service status should be checked, otherwise false.
	 */
	void doPeriodicCheck(boolean roam, boolean signal, boolean service) {
		
		// roaming = true
		if (roam) {
			// Each branch relies on short-circuit evaluation: a later check runs only when the
			// earlier ones returned false, so at most one trigger is sent per call. For example,
			// with all three flags true while roaming, only the roaming trigger is sent and signal
			// and service state are never read.
			if (signal) {
				if (service) {
					// if roaming or signal poor or out of service trigger wifi
					if (checkRoaming() || checkTelephonySignal() ) { /*do nothing*/ }
					else checkOutOfService();
				} 
				else {
					// if roaming or signal poor trigger wifi
					if (checkRoaming()) { /*do nothing*/ }
					else checkTelephonySignal();
				}
			} 
			else {
				if (service) {
					// if roaming or out of service trigger wifi
					if (checkRoaming()) { /*do nothing*/ }
					else checkOutOfService();
				} 
				else {
					// trigger wifi if roaming
					checkRoaming();
				}
			}
		} 
		// roaming = false
		else {
			if (signal) {
				if (service) {
					// if signal poor or out of service trigger wifi
					if (checkTelephonySignal()) { /*do nothing*/ }
					else checkOutOfService();
				} 
				else {
					// if signal poor trigger wifi
					checkTelephonySignal();
				}
			} 
			else {
				// With all three flags false, nothing is checked and nothing is sent.
				if (service) {
					// if out of service trigger wifi
					checkOutOfService();
				}
			}
		}
	}
	
	/**
	 * Check for cellular roaming and enable Wi-Fi if necessary. 
	 * 
	 * @return True if roaming detected, otherwise false.
	 */
	private boolean checkRoaming() {						
		
		// Any failure to learn the roaming state counts as not roaming, so the next check in
		// doPeriodicCheck gets its turn.
		try {
			// Get roaming status.
			TelephonyManager tm = new TelephonyManager(context);
			if ( !tm.isNetworkRoaming()) return false;

		} catch (ClassNotFoundException e) {
			return false;
		} 
		catch (TelephonyManager.RoamingStateUnknownException e) { 			
			return false;									
		} 
		
		// Roaming detected; send intent to cause wifi start.
		Hotspot.hotspotLog(TAG, "X-Radio Enabled WiFi - roaming");
		
		// The trigger goes to the app's own package through setPackage. It is sent on every
		// roaming check, with no alarm and no flag to suppress repeats.
		Intent i = new Intent("com.ixvirio.hotspot.HotspotService.TriggerEnableWifi");
		i.setPackage(context.getPackageName());
		context.startService(i);
		
		return true;
	}
	
	/**
	 * Check for 'out of service' condition.
	 * 
	 * Sends the current service state to the hotspot service for further handling.
	 */
	private void checkOutOfService() {
		
		// Get signal status.
		Intent signalstate = context.registerReceiver(null, 
								new IntentFilter("android.intent.action.SERVICE_STATE"));

		// Send intent to cause further handling of detected signal status.
		Intent i = new Intent("com.ixvirio.hotspot.HotspotService.CellServiceState");
		// A registerReceiver call with a null receiver only returns the last sticky SERVICE_STATE
		// broadcast. Its extras are copied whole, so HotspotService interprets the state.
		i.putExtras(signalstate);
		i.setPackage(context.getPackageName());
		context.startService(i);
	}
	
	/** 
	 * Check for poor cellular signal and enable Wi-Fi if necessary.
	 * Alarm timers are set if they are not already set.
	 * 
	 * @return True if poor signal detected, otherwise false
	 */
	boolean checkTelephonySignal() {
		
        // On a WiMAX connection, WiFi doesn't need to be turned on.
        boolean turnOnWifi = false;
        // An active WiMAX network ends the check at once with false, before any telephony state is
        // read, so no alarm is armed.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwinfo = cm.getActiveNetworkInfo();
        if (nwinfo != null && nwinfo.getType() == ConnectivityManager.TYPE_WIMAX) {
            return turnOnWifi;
        }
				
		// Determine whether the network is GSM; otherwise it is treated as CDMA.
		// Need telephony manager to determine the type so exit if that fails.
		TelephonyManager tm = null;
		// gsm chooses between the GSM comparison and the CDMA comparisons below; evdo gates the
		// two EVDO comparisons.
		boolean gsm = false;
    	boolean evdo = false;
    	try {
    		tm = new TelephonyManager(context);    	
    		gsm = tm.isNetworkTypeGSM();
	        
    	} catch (ClassNotFoundException e) {
    		return false;
    	} catch (TelephonyManager.NetworkTypeUnknownException e) {
    		// Network type unknown; fall back to the phone type.
    		try {
    			// If the network type is unknown, the phone type decides GSM versus CDMA; if that
    			// is unknown too, the check gives up with false.
    			gsm = tm.isPhoneTypeGSM();
    		} catch (TelephonyManager.PhoneTypeUnknownException e2) {
    			return turnOnWifi;  // return false
    		}
    	}
    	
		// Detect GSM related signal-poor conditions, where a value other than
		// -1/unknown and 99/not-detectable that is less than threshold => poor signal.
		// Get signal status.
		Intent i = context.registerReceiver(null, 
							new IntentFilter("android.intent.action.SIG_STR"));
		
		// -1 is used when the sticky broadcast lacks this extra, which is the same value the GSM
		// test treats as unknown.
		int gsmSignalStrength = i.getIntExtra("GsmSignalStrength", -1 );
		
		Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, GsmSignalStrength is " + gsmSignalStrength);
		
		// Example: with a threshold of 8, a reading of 5 is poor, 12 is not, and 99 or -1 never
		// are, whatever the threshold.
		if ( gsm &&
			 gsmSignalStrength != -1 &&
			 gsmSignalStrength != 99 &&
		     gsmSignalStrength < hotspot.hotspotGetRadioControlGSMSignalStrengthThreshold() ) {
			
			Hotspot.hotspotLog(TAG, "X-Radio Signal measurement GSMSignalStrength is less than threshold");
			turnOnWifi = true;
		}
        
        // Each later block runs only while no earlier one has found poor signal, so the first
        // failing measurement wins and the remaining extras are not even read.
        if (turnOnWifi == false) {
        	// Detect CDMA related signal-poor conditions, where:
        	// a known value less than threshold => poor signal. 

        	int cdmaSignalStrength = i.getIntExtra("CdmaDbm", -1);
        	Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, CDMARssi is " + cdmaSignalStrength);
        	
            // Applies only on CDMA (gsm false); a reading of -1 is skipped as missing.
            if ( !gsm && cdmaSignalStrength != -1 && 
	                 cdmaSignalStrength < hotspot.hotspotGetRadioControlCDMARssiThreshold() ) {
            	Hotspot.hotspotLog(TAG, "X-Radio Signal measurement CDMARssi is less than threshold");
            	turnOnWifi = true;
            }
        }
        
        if (turnOnWifi == false) {
	        int cdmaEcioSignalStrength = i.getIntExtra("CdmaEcio", -1);
	          
        	Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, CDMAEcio is " + cdmaEcioSignalStrength);
        	
	        // Ecio is reported in tenths of a unit.
	        if (!gsm && cdmaEcioSignalStrength != -1 &&
		            cdmaEcioSignalStrength / 10 < hotspot.hotspotGetRadioControlCDMAEcioThreshold()) {
	        	
	        	Hotspot.hotspotLog(TAG, "X-Radio Signal measurement CDMAEcio is less than threshold");
	        	turnOnWifi = true;
	        }
        }
        
        if (turnOnWifi == false) {
			// Get EVDO 
	    	int evdoSignalStrength = i.getIntExtra("EvdoEcio", -1);
	    	
	    	Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, EVDOEcio is " + evdoSignalStrength);
	    	
	    	// Same tenths scaling as CdmaEcio, compared with the EVDO Ecio threshold.
	    	if (evdo && evdoSignalStrength != -1 &&
	        		evdoSignalStrength / 10 < hotspot.hotspotGetRadioControlEVDOEcioThreshold()) {
	    		
	    		Hotspot.hotspotLog(TAG, "X-Radio Signal measurement EVDOEcio is less than threshold");
	    		turnOnWifi = true;
	    	}
        }
    	
        if (turnOnWifi == false) {
		    int evdoSignalStrength = i.getIntExtra("EvdoDbm", -1);    
		    
		    Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, EVDORssi is " + evdoSignalStrength);
		    
	        // The EVDO dBm reading is compared unscaled, like CdmaDbm.
	        if (evdo && evdoSignalStrength != -1 &&
	        		evdoSignalStrength < hotspot.hotspotGetRadioControlEVDORssiThreshold()) {
	        	
	        	Hotspot.hotspotLog(TAG, "X-Radio Signal measurement EVDORssi is less than threshold");
	           	turnOnWifi = true;
	        }
        }
        
        if (turnOnWifi) {
        	// While the stored flag is true no new alarm is armed, so only the first poor reading
        	// in a run starts the countdown; later poor readings still return true.
        	if (!isSignalPoorAlarmSet()) { // if timer isn't already started, start it now
	        	
	        	AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        	Intent doAlarm = new Intent(POOR_SIGNAL_ALARM);
	        	doAlarm.setPackage(context.getPackageName());
	        	// Request code 0 with the same action and package yields an equal PendingIntent
	        	// each time, so a new set replaces any earlier alarm rather than adding one.
	        	PendingIntent pi = PendingIntent.getBroadcast(context, 0, doAlarm, 0);
	        	long waitSeconds = hotspot.hotspotGetRadioControlPolicyWaitTime();
	        	
	        	Hotspot.hotspotLog(TAG, "X-Radio Signal is less than threshold: setting alarm to " + waitSeconds + " seconds ahead");
	        	
	        	// RTC uses wall-clock time and does not wake the device. The wait time is in
	        	// seconds, so 30 schedules the broadcast 30000 ms after now.
	        	am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000L * waitSeconds, pi);
	 	    	// Written after the alarm is set; it stays true until signalLowAlarmTriggered or
	 	    	// onShutDown clears it.
	 	    	setSignalPoorAlarm(true);
        	}
        }
        
        return turnOnWifi;
	}

	/**
	 * Perform cleanup on shutdown.
	 */
	void onShutDown() {
		
		// Only the flag is cleared, not the scheduled alarm, so the next session arms a fresh
		// alarm on its first poor reading.
		setSignalPoorAlarm(false); // signal poor alarm must be turned off
	}

	/**
	 * An alarm associated with poor signal, out-of-service, or roaming has triggered.
	 */
	void signalLowAlarmTriggered() {
		
		// Clearing the flag lets the next poor-signal check arm a new alarm.
		setSignalPoorAlarm(false);
	}
	
	/**
	 * Get boolean value indicating if the signal poor alarm is "on" or not.
	 * 
	 * @return True if signal-poor alarm is on, otherwise false.
	 */
	public boolean isSignalPoorAlarmSet() {
	    
		SharedPreferences status = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		// Returns false when the key has never been written, so a fresh install starts with no
		// alarm pending.
		return status.getBoolean(SETTINGS_SIGNAL_POOR_ALARM, false);
	}
	
	/**
	 * Set boolean value indicating if the signal poor alarm is "on" or not.
	 * 
	 * @param alarmOn True for alarm on, false for alarm off.
	 */
	public void setSignalPoorAlarm(boolean alarmOn) {
		
		SharedPreferences status = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = status.edit();
        prefedit.putBoolean(SETTINGS_SIGNAL_POOR_ALARM, alarmOn);
        // commit writes synchronously, so the flag is stored before the next isSignalPoorAlarmSet
        // reads it.
        prefedit.commit();
	}
}
