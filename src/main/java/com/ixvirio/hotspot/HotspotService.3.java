package com.ixvirio.hotspot;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Bundle;

/** Hotspot service implementation class
 *
 * Handles the actions delivered to it by intent, among them:
 * login/logout, scan results, network and Wi-Fi state, blacklist
 * add/delete, connect requests, EULA state, periodic alive checks,
 * passive mode reports and Wi-Fi radio control triggers.
 */
public class HotspotService extends Service {

	// Context
	static Context mContext = null;

	// Hotspot object
	private Hotspot mHotspot  = null;

	// Wi-Fi manager
	private WiFiManager mWm   = null;

	// OFT local hotspots seen list
	private HotspotOftSeenStore mOftSeenStore = null;

    // Handle for session report
	private HotspotSessionReporter mSessionReporter = null;

	// whether auto-connect is running.
	private boolean mAutoConnectRunning = false;

	// Terms and Conditions state:
	// the data needed to re-display the T&C notification
	private String mTCSsid;
	private String mTCBssid;
	private Bundle mTCBundle;

	// Whether EULA screen is displayed
	protected boolean mEulaScreenDisplayed;

	// Whether EULA agreement notice has been displayed
	protected boolean mEulaNoticeDisplayed;

	// Whether we are doing periodic alive check
	private boolean doingPeriodicAliveCheck;

	// Whether we are doing passive mode reporting
	private boolean doingPassiveModeReport;

	// Number of AP state change broadcasts received
	private int numAPStateChangeReceived;

	/**
	 * Dispatches on the intent action. Most branches fall through to the tail at the end, which
	 * records startId and wakes the service thread. The SignalStrength early returns call
	 * checkServiceThread and signalWaitObject themselves, but they do not record startId.
	 */
	protected void onHandleIntent(Intent intent, int startId) {
    	// Pull in persistent state
		SharedPreferences prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
    	// Reread from preferences on every intent, so a notice shown during an earlier start still
    	// counts after the service object is recreated.
    	mEulaNoticeDisplayed = prefs.getBoolean("eula-notice-displayed", false);

    	// Runs before any branch because many branches read mWm. Those branches treat a null mWm
    	// as Wi-Fi not enabled, except PowerDisconnected.
    	selectWiFiManager();

	    String action = intent.getAction();

	    // If we have no action, then replace it with a "default" action
	    if (action == null) {
	    	Hotspot.hotspotLog("HotspotService","null action") ;
	    	// A start with no action is handled exactly like a Login.
	    	action = "com.ixvirio.hotspot.HotspotService.Login";
	    }

	    Hotspot.hotspotLog("HotspotService", "onStart: " + action) ;

	    if (action.equals("com.ixvirio.hotspot.HotspotService.Login")) {
            // Bypass the blacklist on a manual login or while auto-connect is running
			boolean bypassBlacklist = true;
			// The default passed here is false, so a missing extra counts as a non-manual login.
			// Bypass is true only when the extra is true or auto-connect is running.
			if (intent.getBooleanExtra("manual_login", !bypassBlacklist)
					|| mAutoConnectRunning) {
				bypassBlacklist = true;
			}
			else {
				bypassBlacklist = false;
			}
			setBypassBlacklist(bypassBlacklist);
			Hotspot.hotspotLog("HotspotService","external login set bypassBlacklist to "+bypassBlacklist) ;

			setHotspotLogin();
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.Logout")) {
	    	setHotspotLogout();
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.DisconnectOccurred")) {

	    	setDisconnectOccurred();
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.ScanResultsAvail")) {
			setScanResultsAvail();

            // The first-scan EULA notice is shown at most once per first-scan flag. BootCompleted
            // clears the flag.
            if (!getGlobalTCAccepted() && !mEulaNoticeDisplayed) {
                if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("show_eula_on_first_scan")) {
                    if (!isFirstScanProcessed()) {
                        setFirstScanProcessed(true);
                        showGlobalEULANotice();
                    }
                }
            }

	    	// Count down the scans allowed after a screen unlock enabled Wi-Fi
			if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_enable_at_user_activity")) {
				// Scan counters share one convention: above 0 counts down by one per scan, 0 fires
				// once, and -1 means idle. Setting the counter to -1 on firing keeps the same scan
				// from firing it again.
				int remaining = remainingScreenUnlockScans();
				if (remaining > 0) {
					setRemainingScreenUnlockScans(remaining - 1);
				} else if (remaining == 0) {
					Hotspot.hotspotLog("HotspotService", "X-Radio Screen unlock timer fired");
					setRemainingScreenUnlockScans(-1);
					// Wi-Fi is turned off only if it never connected while the counter ran.
					if (!HotspotUtil.isWifiConnected(mContext, null)) {
						triggerDisableWifi();
					}
				}
			}

			// Keep track of the number of scan results triggered for external connection
			int remaining = remainingExternalTriggerScans();
			if (remaining > 0) {
				setRemainingExternalTriggerScans(remaining - 1);
			} else if (remaining == 0){
				setRemainingExternalTriggerScans(-1);
				// The Declined response goes out at most once per trigger, because the flag is
				// cleared right after sending.
				if (HotspotUtil.externalTriggerNeedsConnectingResponse) {
					// Send response back that WiFi timed out for connection
					Hotspot.hotspotLog("HotspotService", "X-Radio External trigger connection time expired");
					HotspotExternalRadioTriggerDispositionResponse.getInstance(mContext).sendDispositionResponse("Declined");
					HotspotUtil.externalTriggerNeedsConnectingResponse = false;
				}
			}

			// Count down the scans allowed after a power event enabled Wi-Fi
			if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_use_connection_timeout_at_power_connect_disconnect")) {
				remaining= remainingPowerDisconnectScans();
				if (remaining > 0) {
					setRemainingPowerDisconnectScans(remaining - 1);
				} else if (remaining == 0) {
					Hotspot.hotspotLog("HotspotService", "X-Radio radio control power disconnect timer fired");
					setRemainingPowerDisconnectScans(-1);
					if (!HotspotUtil.isWifiConnected(mContext, null)) {
						triggerDisableWifi();
					}
				}
			}

			// Start checking connectivity after Wi-Fi has been enabled due to radio control.  If
			// Wi-Fi Settings is currently open, immediately cancel the alarms.

			remaining = remainingRadioControlScans();
			// While Wi-Fi Settings is in the foreground, any active counter (0 or more) is
			// cancelled without turning Wi-Fi off. An idle counter (-1) is left alone.
			if (HotspotUtil.isForegroundActivityWifiSettings(mContext) && remaining >= 0) {
				Hotspot.hotspotLog("HotspotService", "X-Radio radio control canceling because of WiFi Settings");
				cancelRadioControlScans();
			} else if (remaining > 0) {
				setRemainingRadioControlScans(remaining - 1);
			} else if (remaining == 0) {
				Hotspot.hotspotLog("HotspotService", "X-Radio radio control timer fired");
				cancelRadioControlScans();
				if (!HotspotUtil.isWifiConnected(mContext, null)) {
					triggerDisableWifi();
				}
			}
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.StartProfileUpdate")) {
	    	setProfileUpdate();
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.LocationAvail")) {
	    	setLocationAvail();
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.NetworkState")) {
	    	setNetworkState((android.net.NetworkInfo)intent.getParcelableExtra("networkInfo"),
	    			        intent.getBooleanExtra("noConnectivity",false));
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.WiFiState")) {
	    	// A missing extra defaults to 4, which is WifiManager.WIFI_STATE_UNKNOWN.
	    	int state = intent.getIntExtra("wifi_state", 4);
	    	setWiFiState(state);
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.ClearBlacklist")) {
	    	clearBlacklist();
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.BlacklistCurrent")) {
	    	// Permanent:
	    	// we will attempt to _permanently_ disable
	    	// whatever we're associated with at time of receipt of this request
	    	boolean persistent = intent.getBooleanExtra("permanent", false);
	    	blacklistCurrentConnection(persistent);
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.AddBlacklist")) {
	    	// Permanent:
	    	// we will attempt to _permanently_ disable
	    	// whatever AP is specified in the ssid or bssid
	    	boolean persistent = intent.getBooleanExtra("permanent", false);
	    	String ssid = intent.getStringExtra("ssid");
	    	String bssid = intent.getStringExtra("bssid");
	    	// Only when both are null does this target the current connection. If just one is
	    	// given, the null one is passed on unchanged.
	    	if ((ssid == null) && (bssid == null)) {
	    		// this is equivalent to the BlacklistCurrent rule
	    		blacklistCurrentConnection(persistent);
	    	}
	    	else {
	    		if (persistent) {
	    			// Take the access point _permanently_ offline
	    			doDisableNetwork(ssid, bssid);
	    		}
	    		else {
	    			addToBlacklist(ssid, bssid);
	    		}
	    	}
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.ConnectTo")) {
	    	// blacklist:
	    	// if true, tells us to ignore the blacklist when asked to connect (manual mode)
	    	String ssid = intent.getStringExtra("ssid");
	    	String bssid = intent.getStringExtra("bssid");
	    	// A true value here means bypass the blacklist, not add to it.
	    	boolean bypassBlacklist = intent.getBooleanExtra("blacklist", false);
	    	doConnectTo(ssid, bssid, bypassBlacklist);
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.DisableNetwork")) {
	    	String ssid = intent.getStringExtra("ssid");
	    	String bssid = intent.getStringExtra("bssid");
	    	doDisableNetwork(ssid, bssid);
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.DeleteBlacklist")) {
	    	String ssid = intent.getStringExtra("ssid");
	    	String bssid = intent.getStringExtra("bssid");
	    	deleteFromBlacklist(ssid, bssid);
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.DisplayTC")) {
	    	// Re-display the Terms and Conditions if we have the saved data for it
	    	if ((mTCSsid != null) && (mTCBssid != null) && (mTCBundle != null)) {
				// Record this one as disabled for TC
				addToBlacklist(mTCSsid, mTCBssid);
				// The SSID is kept in hex form and converted only for display.
				displayTCNotification(getString(R.string.hotspot_tc_notification),
									HotspotUtil.unhexString(mTCSsid),
							   R.drawable.post_login_icon, mTCBundle);
	    	}
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.UserActivity")) {
	    	// wake_service is set if triggered from external application
	    	if (intent.getBooleanExtra("wake_service", false)) {
	    		mHotspot.hotspotEasywifiNetworkEnableLocally();
	    	}

	    	if (isScreenOn()) {
    			Hotspot.hotspotLog("HotspotService", "Got user activity: isScreenON: " + true) ;
    			// User unlocked the screen
				setJustWokeUp(Integer.MAX_VALUE);
    			setScreenOn(false);
    		}
    		else {
    			Hotspot.hotspotLog("HotspotService", "Got user activity: isScreenON: " + false) ;
    		}
	    	// Use this as an opportunity
			// to see if the profile for this user has changed.
			if (hasNumberChanged()) {
				// Because our number has changed, we need to re-register with the service...
		    	doHotspotRegister(153);
		    	// Reset the signups tracker
		    	setSignupComplete(false);
			}

			// Have our operation initiate an automatic Service signup if the conditions are met
	    	checkAutoSignup();

			// Wifi try re-enable
			if ((ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_enable_at_user_activity") || mHotspot.hotspotIsRadioControlScreenLockingEnabled()) && isRadioControlOn()) {
				// A null mWm counts as disabled, so an enable is attempted.
				if (mWm ==  null || !mWm.isWifiEnabled()) {
					Hotspot.hotspotLog("HotspotService", "X-Radio Enabled WiFi - user activity");
					if (triggerEnableWifi(false)) {
						if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_enable_at_user_activity")) {
							// Example: valid limit 3 plus missed limit 2, minus 1, gives 4. The
							// counter then reads 4, 3, 2, 1, 0 and fires on the fifth scan, which
							// is valid plus missed.
							setRemainingScreenUnlockScans((mHotspot.hotspotGetScanListAgingValidLimit() + mHotspot.hotspotGetScanListAgingMissedLimit()) - 1);
						} if (mHotspot.hotspotIsRadioControlScreenLockingEnabled()) {
							initializeRadioControlScans();
						}
					}
				}
			}

			if ((mWm == null || !mWm.isWifiEnabled()) && isRadioControlOn()) { // If not enabled, schedule periodic checks
				schedulePeriodicRadioControlCheck(mContext);
			}

			WifiInfo wi = mWm != null ? mWm.getConnectionInfo() : null;

			// Reconnect only from the DISCONNECTED supplicant state. Other states, or no
			// connection info, are left alone.
			if (wi != null && wi.getSupplicantState() == SupplicantState.DISCONNECTED) {
				reconnect();
			}
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.SDCardPresent")) {
	    	Hotspot.hotspotLog("HotspotService","SDCard is present");

	    	setSdcardPresent();
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.SDCardGone")) {
	    	Hotspot.hotspotLog("HotspotService","SDCard is gone");

	    	setSdcardGone();
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.SDCardEjected")) {
	    	Hotspot.hotspotLog("HotspotService","SDCard is being ejected");

	    	setSdcardEjected();
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState")) {
	    	mEulaScreenDisplayed = intent.getBooleanExtra("displayed", false);
	    	SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
	    	SharedPreferences.Editor prefedit = sp.edit();
	    	prefedit.putBoolean("eula-screen-displayed", mEulaScreenDisplayed);
	    	// commit() writes synchronously, so the new flag is stored before any alarm or
	    	// notification work below.
	    	prefedit.commit();

	    	// Cancel the alarm _before_ the notification re-display
	    	cancelEULANoticeAlarm();
			if (mEulaScreenDisplayed) {
				hideGlobalTCNotification();
			} else {
				// Re-display the global EULA notice if eula was not accepted
				if (!getGlobalTCAccepted()) {
					showGlobalEULANotice();
				} else {
					mHotspot.hotspotEasywifiNetworkEnableLocally();
					showNotification();
					// When Wi-Fi is already connected, run the login check. Otherwise start a
					// network test.
					if (HotspotUtil.isWifiConnected(mContext,	null)) {
						setHotspotLogin();
					} else {
						setTestNetwork();
					}
					checkAutoSignup();

					TrafficStats.startPeriodicCheck(mContext);

					if ((mWm == null || !mWm.isWifiEnabled()) && isRadioControlOn()) { // If not enabled, schedule periodic checks
						schedulePeriodicRadioControlCheck(mContext);
					}
				}
			}
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.ReportAlarmFired")) {
	    	Hotspot.hotspotLog("HotspotService","Passive mode: need to send a report");
	    	doingPassiveModeReport = true;
			// Initiate a Test.  This will prompt a Report to be run.
	    	setTestNetwork();
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.SystemShutdown")) {
	    	// Order matters: the session report is closed first, then alarms and counters are
	    	// cleared, and resetState runs last.
	    	mSessionReporter.onShutDown();
			// Remove Wi-Fi Control alarms
			if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_trigger_no_service"))
				setSignalLostAlarm(mContext, false);
			if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_trigger_low_signal"))
				setSignalLowAlarm(mContext, false);

			// Forget about this period's counters
			TrafficStats.onShutDown(mContext);

			// Clean up periodic checks
			HotspotPeriodicRadioControl.getInstance(mContext).onShutDown();

			// Tear down all other state
			resetState();
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.BootCompleted")) {
	    	// State is reset first, so every later step in this branch starts from a clean slate.
	    	resetState();

			setFirstScanProcessed(false);

	    	// Check registration if global TC accepted and registration is in error
	    	if (getGlobalTCAccepted() && getRegState() == 151) {
	    		registrationStateChanged("unknown");
	    	}

			// Clear a pending OFT notification
	    	if (getGlobalTCAccepted() && mOftSeenStore.isNotificationPending()) {
	            mOftSeenStore.setNotificationPending(null, null, false);
	            mOftSeenStore.setLastSentIntent(mOftSeenStore.getPendingNotificationSSID(),
	            		mOftSeenStore.getPendingNotificationBSSID(),
	                                				HotspotUtil.timeNow());
	    	}

			// Restore the auto-connect preference
	    	if (getResources().getBoolean(R.bool.use_adaptive_auto_connect_setting)) {
		    	SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
				SharedPreferences.Editor spe = sp.edit();
				// When the resource flag is set, every boot turns the auto-connect preference back
				// on.
				spe.putBoolean("auto-connect", true);
				spe.commit();
	    	}

	    	// We have completely unknown result state...
	    	// clear the blacklist so we don't end up connecting
			clearBlacklist();

			// Reset Wi-Fi Control alarms

			ClientConfigurationManager configMgr = ClientConfigurationManager.getInstance(mContext);

			if (getGlobalTCAccepted() && configMgr.getConfiguredBooleanParameter("wifi_control_monitor_success"))
				rebootRadioMonitorAlarm();

			// Only the manual-disabling option requires accepted T&C. The power, low-battery and
			// user-disabling options reschedule this alarm even without acceptance.
			if ((getGlobalTCAccepted() && configMgr.getConfiguredBooleanParameter("wifi_control_manual_disabling_filters_all")) || configMgr.getConfiguredBooleanParameter("wifi_monitor_power") || configMgr.getConfiguredBooleanParameter("wifi_control_trigger_disable_battery_low") || mHotspot.hotspotIsRadioControlUserDisablingEnabled())
				rebootUserWifiDisablingAlarm();

			if (getGlobalTCAccepted() && configMgr.getConfiguredBooleanParameter("wifi_control_enable_at_reboot") && isRadioControlOn())
				triggerEnableWifi(false);

			if (getGlobalTCAccepted()) {
				// Start tally of Traffic Stats again
				TrafficStats.startPeriodicCheck(mContext);

				// Wi-Fi Control periodic tasks
				if ((mWm == null || !mWm.isWifiEnabled()) && isRadioControlOn()) {
					schedulePeriodicRadioControlCheck(mContext);
				}
			}

			// Initialize EULA notice
			mEulaScreenDisplayed = false;
			// Both EULA flags are cleared and persisted before the notice alarm is scheduled, so
			// the next intent reads false at the top of this method.
			mEulaNoticeDisplayed = false;
	    	SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
	    	SharedPreferences.Editor spe = sp.edit();
	    	spe.putBoolean("eula-screen-displayed", mEulaScreenDisplayed);
	    	spe.putBoolean("eula-notice-displayed", mEulaNoticeDisplayed);
	    	spe.commit();

			// Schedule EULA acknowledgement notice alarm
	    	rebootEULANoticeAlarm();

	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.AliveCheckAlarmFired")) {
	    	doingPeriodicAliveCheck = true;
	    	// Setup the next alive check
	    	long alivePeriod = mHotspot.hotspotGetAliveCheckPeriod();

			// A non-positive period from the native layer falls back to 300.
			if (alivePeriod <= 0) {
				// Fall back to a default period
				alivePeriod = 300L;
			}
			// The next alive check is scheduled before this one runs, so the chain continues
			// whatever this check's outcome.
			mSessionReporter.schedulePeriodicAliveCheck(alivePeriod);

	    	// Now do the checking
			setHotspotLogin();
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow")) {
	    	handleOftSeenHotspotFlow(intent);
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared")) {
            // User has cleared the OFT hotspot notice;
            // handle notification as if it were obeyed
            mOftSeenStore.setNotificationPending(null, null, false);
            // This mirrors the BootCompleted handling: the pending flag is cleared, then the send
            // time is recorded.
            mOftSeenStore.setLastSentIntent(mOftSeenStore.getPendingNotificationSSID(),
            		mOftSeenStore.getPendingNotificationBSSID(),
																HotspotUtil.timeNow());
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.EULANoticeCleared")) {
	    	// Schedule EULA acknowledgement notice alarm
	    	scheduleEULANoticeAlarm();
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.PowerConnected")) {
	    	if ((ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_monitor_power") || mHotspot.hotspotIsRadioControlUSBChargerEnabled()) && isRadioControlOn()) {
				if (mWm == null || !mWm.isWifiEnabled()) {
					Hotspot.hotspotLog("HotspotService", "X-Radio: Power connected, attempting to enable WiFi");
					// The power-event marker is set only when the enable succeeded.
					// PowerDisconnected relies on it to turn off only Wi-Fi that this path turned
					// on.
					if (triggerEnableWifi(false)) {
						if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_use_connection_timeout_at_power_connect_disconnect")) {
							initializeRadioControlPowerDisconnectedScans();
						}
						setWifiEnabledAtPowerEvent(true);
						if (mHotspot.hotspotIsRadioControlUSBChargerEnabled()) {
							initializeRadioControlScans();
						}
					}
				}
			}
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.PowerDisconnected")) {
	    	if ((ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_monitor_power") || mHotspot.hotspotIsRadioControlUSBChargerEnabled()) && isRadioControlOn()) {
				// Here a null mWm counts as enabled, so disabling is still considered.
				if (mWm == null || mWm.isWifiEnabled()) {
					// Wi-Fi is disabled only if the app enabled it and it was enabled at a power
					// event.
					if (HotspotUtil.isWifiAppEnabled(mContext) && wifiEnabledAtPowerEvent()) {
						Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected: Wifi was enabled by app and power event");
						if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_check_battery_level_on_power_disconnect")) {
							// Check battery level before disabling WiFi
							IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
							// A null receiver returns the sticky battery broadcast without
							// registering anything.
							Intent batteryState = mContext.registerReceiver(null, ifilter);
							int level = batteryState.getIntExtra("level", -1);
							// Held as a double so the division is not integer division. Example:
							// level 45, scale 100 gives 45.0 percent, where int math would give 0.
							double scale = batteryState.getIntExtra("scale", -1);
							// If either extra is missing (-1), nothing is done and Wi-Fi stays on.
							if (level >= 0 && scale > 0) {
								double percentCharged = (level / scale) * 100;
								// The threshold is inclusive: a charge exactly at the threshold
								// still turns Wi-Fi off.
								if (percentCharged <= mHotspot.hotspotGetRadioControlBatteryLevelThreshold()) {
									Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected, disabling WiFi, battery level below threshold");
									triggerDisableWifi();
									setWifiEnabledAtPowerEvent(false);
									if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_use_connection_timeout_at_power_connect_disconnect")) {
										cancelRadioControlPowerDisconnectedScans();
									}
									cancelRadioControlScans();
								} else {
									Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected, not disabling WiFi, battery level above threshold");
								}
							}
						} else {
							Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected");
							triggerDisableWifi();
							setWifiEnabledAtPowerEvent(false);
							if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_use_connection_timeout_at_power_connect_disconnect")) {
								cancelRadioControlPowerDisconnectedScans();
							}
							cancelRadioControlScans();
						}
					} else {
						Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected: Wifi was connected or was not enabled by app or was not enabled at power connected");
					}
				}
			}
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerEnableWifi")) {
	    	if (isRadioControlOn()) {
	    		// For external event triggers, start scanning to evaluate wifi connectivity
	    		if (triggerEnableWifi(intent.getBooleanExtra("external", false))) {
		    		if (mHotspot.hotspotIsRadioControlStateOutServiceEnabled() || mHotspot.hotspotIsRadioControlSignalStrengthEnabled()) {
		    			initializeRadioControlScans();
		    		}
	    		}
	    	}
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerDisableWifi")) {
	    	if (isRadioControlOn()) {
	    		triggerDisableWifi();
	    	}
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.UserWifiDisablingAlarm")) {
	    	// The user-disabled flag is cleared before the alarm is reset, so a radio check
	    	// scheduled below is not blocked by it.
	    	HotspotUtil.setWifiUserDisabled(mContext, false);
	    	resetUserWifiDisablingAlarm();
			if ((mWm == null || !mWm.isWifiEnabled()) && isRadioControlOn()) {
				schedulePeriodicRadioControlCheck(mContext);
			}
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.EnableWifiConnectionAlarm")) {
	    	Hotspot.hotspotLog("HotspotService", "X-Radio Trigger-enabled Wifi no connection timer");

	    	// Wi-Fi enabled by a trigger never connected, so turn it back off

			if (isRadioControlOn()) {
				triggerDisableWifi();
			}

	    	SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
	    	SharedPreferences.Editor spe = sp.edit();
	    	// The stored value is an absolute time in milliseconds, not a delay. Example: a
	    	// timeout of 5 minutes stores now plus 300000.
	    	long delay = HotspotUtil.timeNow() + ClientConfigurationManager.getInstance(mContext).getConfiguredIntegerParameter("radio_control_enable_connection_wifi_subsequent_timeout", false)*60*1000;
	    	spe.putLong("enable-wifi-failure-delay", delay);
	    	spe.commit();

			resetRadioMonitorAlarm();
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer")) {
	    	// Same formula as the screen-unlock counter. Example: limits 3 and 2 give 4, so the
	    	// counter expires on the fifth scan.
	    	int scans = (mHotspot.hotspotGetScanListAgingValidLimit() + mHotspot.hotspotGetScanListAgingMissedLimit()) - 1;
			setRemainingExternalTriggerScans(scans);
			setInitialExternalTriggerScans(scans);
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.CellServiceState")) {
	    	if ((ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_trigger_no_service") || mHotspot.hotspotIsRadioControlStateOutServiceEnabled()) && isRadioControlOn()) {
				int serviceState = intent.getIntExtra("state", -1);
				// 1 is the out of service state
				if (serviceState == 1) {
					Hotspot.hotspotLog("HotspotService", "X-Radio SERVICE_STATE went STATE_OUT_OF_SERVICE");
					// Only one out-of-service alarm is armed at a time. Repeated out-of-service
					// broadcasts do not push it later.
					if (!isSignalLostAlarmSet()) {
						AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
						Intent intentAlarm = new Intent("com.ixvirio.hotspot.SIGNAL_OUT_OF_SERVICE_ALARM");
						intentAlarm.setPackage(mContext.getPackageName());
						PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intentAlarm, 0);
						long delay = ClientConfigurationManager.getInstance(mContext).getConfiguredIntegerParameter("radio_control_signal_strength_duration", false);
						// A configured -1 falls back to the native policy wait time.
						if (delay == -1) {
							delay = mHotspot.hotspotGetRadioControlPolicyWaitTime();
						}
						Hotspot.hotspotLog("HotspotService", "X-Radio STATE_OUT_OF_SERVICE: setting alarm. Alarm time is " + delay + " seconds ahead") ;
						// The delay is in seconds. Example: 120 arms the alarm 120000 ms from now.
						alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + (1000 * delay), pendingIntent);
						setSignalLostAlarm(mContext, true);
					}
				} else {
					// Any state other than 1, including a missing extra (-1), cancels the alarm.
					// The cancel matches because the action, package and request code equal those
					// used when setting it.
					AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
					Intent intentAlarm = new Intent("com.ixvirio.hotspot.SIGNAL_OUT_OF_SERVICE_ALARM");
					intentAlarm.setPackage(mContext.getPackageName());
					PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intentAlarm, 0);
					alarmManager.cancel(pendingIntent);
					setSignalLostAlarm(mContext, false);
				}
			}
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.SignalStrength")) {

	    	if (isRadioControlOn()) {

				ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();

				// Ignore cell signal strength while the active network is WiMAX
				if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIMAX) {
					checkServiceThread();
                    signalWaitObject();
					return;
				}

				boolean isGSM = false;
				TelephonyManager tm = null;
				try {
					// The constructor can throw ClassNotFoundException, in which case the signal
					// cannot be judged. If the network type is unknown, the phone type is tried
					// next.
					tm = new TelephonyManager(mContext);
					isGSM = tm.isNetworkTypeGSM();
				} catch (ClassNotFoundException e) {
					checkServiceThread();
                    signalWaitObject();
					return;
				} catch (TelephonyManager.NetworkTypeUnknownException e) {
					try {
						isGSM = tm.isPhoneTypeGSM();
					} catch (TelephonyManager.PhoneTypeUnknownException e1) {
						checkServiceThread();
                        signalWaitObject();
						return; // Won't know what telephony stack we are dealing with
					}
				}

				int signalStrength = -1;
				if (isGSM) {
					Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for GSM device");
					signalStrength = intent.getIntExtra("GsmSignalStrength", -1);
				} else {
					Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for CDMA device");
					signalStrength = intent.getIntExtra("CdmaDbm", -1);
				}

				// -1 here means the extra was absent for the chosen stack.
				if (signalStrength != -1 && signalStrength != 99) { // 99 means signal strength isn't discoverable
					// The test is strict: a reading equal to the threshold counts as acceptable
					// and cancels the alarm.
					if (signalStrength < ClientConfigurationManager.getInstance(mContext).getConfiguredIntegerParameter("radio_control_signal_strength_threshold", false)) {
						Hotspot.hotspotLog("HotspotService", "X-Radio Signal is less than threshold");
						if (!isSignalLowAlarmSet()) {
							Hotspot.hotspotLog("HotspotService", "X-Radio Signal is less than threshold: setting alarm") ;
							AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
							Intent intentAlarm = new Intent("com.ixvirio.hotspot.SIGNAL_BELOW_THRESHOLD_ALARM");
							intentAlarm.setPackage(mContext.getPackageName());
							PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intentAlarm, 0);
							// The duration is taken as seconds. Example: 30 arms the alarm 30000
							// ms ahead.
							long delay = ClientConfigurationManager.getInstance(mContext).getConfiguredIntegerParameter("radio_control_signal_strength_duration", false)*1000;
							alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);
							setSignalLowAlarm(mContext, true);
						}
					} else {
						AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
						Intent intentAlarm = new Intent("com.ixvirio.hotspot.SIGNAL_BELOW_THRESHOLD_ALARM");
						intentAlarm.setPackage(mContext.getPackageName());
						PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intentAlarm, 0);
						alarmManager.cancel(pendingIntent);
						setSignalLowAlarm(mContext, false);
					}
				}
			}
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.RoamingCheckAlarmFired")) {
			if (isRadioControlOn()) {
				if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_enable_at_allowed_carrier")) {
					try {
						// Wi-Fi is enabled only when roaming. An unknown roaming state or a
						// missing class skips the enable, but the next check is still scheduled
						// below.
						if (new TelephonyManager(mContext).isNetworkRoaming()) {
							Hotspot.hotspotLog("HotspotService", "Roaming state detected while not connected to data");
							Hotspot.hotspotLog("HotspotService", "X-Radio Enabled WiFi - roaming + allowed carrier");
							triggerEnableWifi(false);
						}
					} catch (TelephonyManager.RoamingStateUnknownException e1) {
						Hotspot.hotspotLog("HotspotService", "Roaming state unknown; not enabling WiFi");
					} catch (ClassNotFoundException e) { }
					scheduleRoamingCheck(mContext);
				}
			}

		} else if (action.equals("com.ixvirio.hotspot.HotspotService.RadioControlCheckAlarmFired")) {
			// Periodic check for RF state; only check while the screen is on
			if (HotspotUtil.isScreenOn(mContext)) {
				HotspotPeriodicRadioControl.getInstance(mContext, mHotspot).doPeriodicCheck(mHotspot
						.hotspotIsRadioControlRoamingCheckEnabled(), mHotspot.hotspotIsRadioControlSignalStrengthEnabled(),
						mHotspot.hotspotIsRadioControlStateOutServiceEnabled());
			}

			// Rescheduled whether or not the screen was on, so the periodic chain never stops
			// here.
			schedulePeriodicRadioControlCheck(mContext);
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.RadioControlPoorSignalAlarmFired")) {
			if (isRadioControlOn()) {
				if (HotspotPeriodicRadioControl.getInstance(mContext, mHotspot).checkTelephonySignal()) {
					if (triggerEnableWifi(false)) {
						initializeRadioControlScans();
					}
				}
				// Reported on every firing while radio control is on, whether or not Wi-Fi was
				// enabled.
				HotspotPeriodicRadioControl.getInstance().signalLowAlarmTriggered();
			}
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.APState")) {
			// Only every other APState broadcast is handled
			if(numAPStateChangeReceived !=0 ) {
				numAPStateChangeReceived = 0;
				return;
			}
			numAPStateChangeReceived = 1;
			boolean apModeChanged = intent.getBooleanExtra("enabled", false);
			TrafficStats.setAPModeEnabled(mContext, apModeChanged);
			if (apModeChanged) {
				if (isRadioControlOn()) {
					setRadioControl(false);
				}
			} else {
				// When AP mode turns off, radio control is restored only outside airplane mode.
				if (!HotspotUtil.isAirplaneMode(mContext) && isRadioControlOn()) {
					setRadioControl(true);
				}
			}
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.AirplaneModeChange")) {
			boolean apModeEnabled = intent.getBooleanExtra("state", false);
			if (apModeEnabled) {
				if (isRadioControlOn()) {
					setRadioControl(false);
				}
			} else {
				if (isRadioControlOn()) {
					setRadioControl(true);
				}
			}
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.QosTestAlarmFired")) {
			setQosTest();
    		// The next QoS test is scheduled after this one is started.
    		schedulePeriodicQosTest(mContext);
		}
	    // Common tail for every branch that does not return early.
	    setStartId(startId);
	    checkServiceThread();
	    signalWaitObject();
		return;
	}

}
