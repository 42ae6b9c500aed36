package com.ixvirio.hotspot;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This service handles incoming intents, maintains the state of the hotspot,
 * and handles the connection and logout processing.
  */
public class HotspotService extends Service {
    /* System and service objects */
    static Context mContext = null;
    private HotspotSessionReporter mSessionReporter;

    /* Service thread control */
    private Thread mServiceThread = null;
    private Hotspot mHotspot = null;
    private boolean mDoHotspotLogin = false;
    private boolean mDoQosTest = false;
    private boolean mDoHotspotLogout = false;
    private boolean mDoProfileUpdate = false;
    private boolean mScanResultsAvail = false;
    private boolean mLocationAvail = false;
    private boolean mServiceStopRequested = false;
    private boolean mTestNetwork = false;
    private boolean mNetworkState = false;
    private boolean mWiFiState = false;
    private boolean mSdcardPresent = false;
    private boolean mSdcardGone = false;
    private boolean mSdcardEjected = false;
    private WiFiManager mWm = null;
    private NetworkInfo mNetworkInfo = null;
    private boolean mNoConnectivity = false;
    private int mWiFiStateExtra = 0;

    /**
     * Number of started operations that keep the service loop alive. Each worker decrements it in
     * its finally block.
     */
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    /**
     * Static lock, shared by all service instances, used to wake the service loop.
     */
    private static Object mThreadWaitObj = new Object();

    private HotspotBlacklist mBlacklist = null;
    private HotspotOftSeenStore mOftSeenStore = null;
    private boolean mClearBlacklist = false;
    private boolean mProcessingScanList = false;
    private boolean mProcessingFix = false;
    private boolean mProcessingProfile = false;

    /* State variables */
    private static int mCurrentStatus = -1;
    /**
     * Static, so the alternation in handleWiFiStateChange carries across service instances.
     * Starting at 1 means the first change received is skipped.
     */
    private static int numWiFiStateChangeReceived = 1;
    private String mCurrentSsid = null;
    private String mCurrentBssid = null;
    private boolean mAutoConnectRunning = false;
    private String mTCSsid;
    private String mTCBssid;
    private Thread mQosTestThread;
    private boolean mRegistrationResultPending;
    private int mStartId;
    private boolean stopFlag;

    private void handleNetworkStateChange() {
        Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: mNoConnectivity="+mNoConnectivity
                 + " mNetworkInfo="+mNetworkInfo);
        if(mNoConnectivity) {
            /* Deregister if still registered */
            if(getRegState() == 151) {
                registrationStateChanged("unknown");
            }
            Intent inten = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
            inten.putExtra("status", 6);
            boolean manual = manualConnect();
            inten.putExtra("manualconnect", manual);
            Hotspot.hotspotLog("HotspotService","Added manualconnect="+manual);
            // Sticky, so receivers registered later still get the last status.
            sendStickyBroadcast(inten);
            Hotspot.hotspotLog("HotspotService", "No connectivity");
            postNotification(getString(R.string.wifi_not_connected), R.drawable.status_offline, 0);
	    hidePostLoginNotification();
            // Clearing the current network makes the next WiFi connect fail the same-network
            // check, so a login is requested again.
            setCurrentNetwork(null, null);
            setQosFailures(0);
            // Checked before setCurrentStatus(6) below. The status must be updated last, or an
            // active session (status 1) would never be disconnected or reported as ended.
            if(mCurrentStatus == 1) {
               mHotspot.hotspotDisconnect();
               mSessionReporter.sessionEnded();
            }
            setDisconnectOccurred();
	    // Radio control scans are initialized only when remainingRadioControlScans() returns -1.
	    if(mWm.isWifiEnabled()) {
                if(HotspotUtil.isWifiAppEnabled(mContext) && isRadioControlOn() &&
                        remainingRadioControlScans() == -1) initializeRadioControlScans();
            }
            setCurrentStatus(6);
            return;
        }
        // WIFI Mgr
        if(!selectWiFiManager()) {
            return;
        }

        WifiInfo inf = mWm.getConnectionInfo();

        NetworkInfo ni = mNetworkInfo;
        switch (ni.getType()) {
            case ConnectivityManager.TYPE_WIFI: 
                if (ni.getState() == NetworkInfo.State.CONNECTED && HotspotUtil.isWifiConnected(mContext, inf))
                {
                    SSID ss = new SSID(inf);
                    String bssid = inf.getBSSID();

                    // mCurrentBssid is stored with colons removed, for example "00:11:22:33:44:55"
                    // is stored as "001122334455". The incoming BSSID is stripped the same way
                    // before comparing. A repeat event for the same SSID and BSSID does not
                    // trigger a second login.
                    if(bssid != null && mCurrentBssid != null && mCurrentBssid.equals(bssid.replaceAll(":", ""))
                                && mCurrentSsid != null && mCurrentSsid.equals(ss.getString())) {
                        Hotspot.hotspotLog("HotspotService", "login not needed");
                    } else if (isInPermanentBlacklist(ss.getString())) {
                        postNotification(getString(R.string.wifi_connected), R.drawable.status_offline, 0);
		        Hotspot.hotspotLog("HotspotService", "Login next 1");
                        setHotspotLogin();
                    } else if ((!mAutoConnectRunning &&
			       isCurrentConnectionBlacklisted()) ||
			       ((isSignupComplete(mContext) && !autoConnectEnabled()) &&
			           (!(getResources().getBoolean(R.bool.scanner_behavior) && mAutoConnectRunning))) ||
                               (bssid != null && isInLoginFailList(ss.getString(), bssid.replaceAll(":", "")) &&
                               !mBlacklist.isProfileInstalled(ss.getString(), bssid.replaceAll(":", "")))) {
                        // No automatic login here: offer the "Tap for Login" notification instead
                        postNotification(getString(R.string.wifi_tap_to_login),
                                R.drawable.status_offline, 1);
                    } else if (bssid != null) {
                        // Stored before the login request so the login and later duplicate events
                        // see this network.
                        setCurrentNetwork(ss.getString(), bssid.replaceAll(":", ""));
                        // Auto-connect keeps whatever bypass setting it chose. Only other
                        // connections reset it.
                        if(!mAutoConnectRunning) {
                            setBypassBlacklist(false);
                        }

                        Hotspot.hotspotLog("HotspotService", "conn event login - " + bypassBlacklist());
                        setHotspotLogin();
                    }
                } 
                else if(ni.getState() == NetworkInfo.State.DISCONNECTED) 
                {
                    cancelQosTest(mContext);
                    postNotification(getString(R.string.wifi_not_connected), 
                            R.drawable.status_offline, 0);
                    setCurrentNetwork(null, null);
                    setQosFailures(0);
                    hidePostLoginNotification();
                    if(mCurrentStatus == 1) {
                        mHotspot.hotspotDisconnect();
                        mSessionReporter.sessionEnded();
                    }
                    setDisconnectOccurred();
                    Intent inte = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
                    inte.putExtra("status", 6);
                    boolean manual = manualConnect();
                    inte.putExtra("manualconnect",manual);
                    Hotspot.hotspotLog("HotspotService","Added manualconnect="+manual);
                    sendStickyBroadcast(inte);
                    Hotspot.hotspotLog("HotspotService", "No connectivity (cellular maybe reconnecting)");
		    if(mWm.isWifiEnabled()) {
              	        if(HotspotUtil.isWifiAppEnabled(mContext) && isRadioControlOn() &&
                        remainingRadioControlScans() == -1) initializeRadioControlScans();
                    }
		    setCurrentStatus(6);
                }
                break;
            // These connection types are ignored entirely.
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_BLUETOOTH:
            case ConnectivityManager.TYPE_DUMMY:
            case ConnectivityManager.TYPE_ETHERNET:
                break;
            // TYPE_MOBILE and any other type not listed above are handled as cellular.
            default:
                if(ni.getState() == NetworkInfo.State.CONNECTED) {
                    cancelQosTest(mContext);
                    TrafficStats.interfaceAdded();
                    /* On connect - check for auto-signup */
                    checkAutoSignup();

                    ConnectivityManager connectivityManager = (ConnectivityManager)
                            getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // Status 7 is broadcast only when this network is the active one and status 7
                    // is not already set, which avoids repeated sticky broadcasts.
                    if((networkInfo.getType() == ni.getType()) && (mCurrentStatus != 7)) {
                        Intent inte = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
                        inte.putExtra("status", 7);
                        boolean manual = manualConnect();
                        inte.putExtra("manualconnect", manual);
                        Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + manual);
                        setCurrentStatus(7);
                        sendStickyBroadcast(inte);
                    }
                    Hotspot.hotspotLog("HotspotService", "Cellular network");
                    // see if we want to check roaming AND we're enabled at allowed carrier AND wifi radio control is enabled
                    if ((ClientConfigurationManager.getInstance(mContext).
                            getConfiguredBooleanParameter("wifi_enable_at_allowed_carrier") ||
                            mHotspot.hotspotIsRadioControlRoamingCheckEnabled()) &&
                            isRadioControlOn() && networkInfo.isRoaming()) {
                        Hotspot.hotspotLog("HotspotService", "Roaming state detected");
                        Hotspot.hotspotLog("HotspotService", "X-Radio Enabled WiFi - roaming + allowed carrier");
                        if (triggerEnableWifi(false)) {
                            // WiFi enabled, so initialize the radio control scans
                            if(mHotspot.hotspotIsRadioControlRoamingCheckEnabled()) {
                                initializeRadioControlScans();
                            }
                        }
                    }
                    
                    // With cellular up and WiFi not connected, the WiFi session state is cleared
                    // as on a WiFi disconnect.
                    if(!HotspotUtil.isWifiConnected(mContext, inf))
	            {
                        postNotification(getString(R.string.wifi_not_connected), 
                                R.drawable.status_offline, 0);
                        setCurrentNetwork(null, null);
                        setQosFailures(0);
                        if(mCurrentStatus == 1) {
                            mHotspot.hotspotDisconnect();
                            mSessionReporter.sessionEnded();
                        }
                        setDisconnectOccurred();
                    }
                } else {
                  TrafficStats.interfaceRemoved(mContext);
                }
                break;
        }
    }
    
    private void handleWiFiStateChange() {
        Hotspot.hotspotLog("HotspotService", "handleWiFiStateChange : state = " + mWiFiStateExtra);

        ClientConfigurationManager configMgr = ClientConfigurationManager.getInstance(mContext);
	// Only every other WiFi state change is handled. The counter starts at 1, so the first change
	// only sets it to 0, the second is handled and sets it back to 1, and so on.
	if(numWiFiStateChangeReceived == 0) {
            numWiFiStateChangeReceived = 1;
            /* See what state we are in */
            switch(mWiFiStateExtra) {
            default:
                /* Ignore */
                break;

            case WifiManager.WIFI_STATE_ENABLING:
	    case WifiManager.WIFI_STATE_ENABLED:
                setCurrentQosScore(mContext, 0.0);
                // Set when WiFi was last turned off. When any user-disabling filter is configured,
                // the lists are cleared only if WiFi was not enabled by the app.
                if(mClearBlacklist) {
                    if(configMgr.getConfiguredBooleanParameter("wifi_control_manual_disabling_filters_all") ||
                                configMgr.getConfiguredBooleanParameter("wifi_monitor_power") ||
                                configMgr.getConfiguredBooleanParameter("wifi_control_trigger_disable_battery_low")||
				mHotspot.hotspotIsRadioControlUserDisablingEnabled()) {
                        if(!HotspotUtil.isWifiAppEnabled(mContext)) {
                            clearBlacklist();
                            clearFailedLoginList();
                        }
                    } else {
                        clearBlacklist();
                        clearFailedLoginList();
                    }
                    // Reset so the lists are cleared only once per off/on cycle.
                    setClearBlacklist(false);
                }
                if(isScreenOn()) {
                	Hotspot.hotspotLog("HotspotService", "WiFi enabled: isScreenON: true");
                    setJustWokeUp(Integer.MAX_VALUE);
                    setScreenOn(false);
                } else {
                	Hotspot.hotspotLog("HotspotService", "WiFi enabled: isScreenON: false");
                }
	        cancelPeriodicRadioControlCheck(mContext);
                /* Check if the user is manually disabling WIFI in which case
                ** the service should not re-enable WIFI.
                */
                if(configMgr.getConfiguredBooleanParameter("wifi_control_manual_disabling_filters_all") ||
                                configMgr.getConfiguredBooleanParameter("wifi_monitor_power") ||
                                configMgr.getConfiguredBooleanParameter("wifi_control_trigger_disable_battery_low")||
				mHotspot.hotspotIsRadioControlUserDisablingEnabled()) {
                    if(!HotspotUtil.isWifiAppEnabled(mContext)) {
                        Hotspot.hotspotLog("HotspotService", "X-Radio Wifi enabled by user");
            	        cancelUserWifiDisablingAlarm();
                    } else {
                        Hotspot.hotspotLog("HotspotService", "X-Radio Wifi enabled by app");
                    }
                    // Both flags are reset once it is known who enabled WiFi.
                    HotspotUtil.setWifiAppDisabled(mContext, false);
                    HotspotUtil.setWifiUserDisabled(mContext, false);
                }
                break;
            case WifiManager.WIFI_STATE_DISABLING:
	    case WifiManager.WIFI_STATE_DISABLED:
                setCurrentQosScore(mContext, 0.0);
                cancelQosTest(mContext);
                setFailedQosBssid(mContext, null);
                setCurrentNetwork(null, null);
		setQosFailures(0);
	        setWifiEnabledAtPowerEvent(false);
                /* check for pending notification with no WiFi */

                if(mOftSeenStore.isNotificationPending()) {
                    /* Since there's no wifi, just remove the notification */
                    String pendingBSSID = mOftSeenStore.getPendingNotificationBSSID();
                    String pendingSSID = mOftSeenStore.getPendingNotificationSSID();
                    Hotspot.hotspotLog("HotspotService", "handleWiFiStateChange: notification up while disabling WiFi. Removing notification for ssid=" + pendingSSID + " bssid=" + pendingBSSID);

                    cancelPendingNotification(pendingSSID, pendingBSSID);
                }

                Hotspot.hotspotLog("HotspotService", "WiFi disabled");
                setDisconnectOccurred();
                // Check if AP is enabled - dont do any cleanup stuff in that case
                WiFiManager wm = HotspotUtil.selectWiFiManager(mContext);
                // No cleanup is done while the device runs as an access point or is in airplane
                // mode.
                if(!(wm != null && wm.isWifiApEnabled()) && !HotspotUtil.isAirplaneMode(mContext)) {
                    if(configMgr.getConfiguredBooleanParameter("wifi_control_manual_disabling_filters_all") ||
                                configMgr.getConfiguredBooleanParameter("wifi_monitor_power") ||
                                configMgr.getConfiguredBooleanParameter("wifi_control_trigger_disable_battery_low")||
				mHotspot.hotspotIsRadioControlUserDisablingEnabled()) {
                        // A disable is treated as a user action unless the app-disabled flag is
                        // set.
                        if(!HotspotUtil.isWifiAppDisabled(mContext)) {
                            /* Wifi was disabled by the user */ 
                            SharedPreferences preferences = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefedit = preferences.edit();
                            int disableCount = preferences.getInt("manual-disable-wifi-count", 0);
                            disableCount++;
                            prefedit.putInt("manual-disable-wifi-count", disableCount);
                            // commit() writes synchronously, so the count is persisted before the
                            // alarm is scheduled.
                            prefedit.commit();

                            Hotspot.hotspotLog("HotspotService", "X-Radio Wifi disabled by user");
                            HotspotUtil.setWifiUserDisabled(mContext, true);

                            scheduleUserWifiDisablingAlarm();
                            cancelPeriodicRadioControlCheck(mContext);
                        } else {
                            HotspotUtil.setWifiUserDisabled(mContext, false);

                            if(isRadioControlOn() && !HotspotUtil.isAirplaneMode(mContext))
                            {
                                schedulePeriodicRadioControlCheck(mContext);
                            }
                        }
                        // Reset APP enabled flag 
                        HotspotUtil.setWifiAppEnabled(mContext, false);
                    } else if(isRadioControlOn() && !HotspotUtil.isAirplaneMode(mContext)) {
                        schedulePeriodicRadioControlCheck(mContext);
                    }
                    if(!HotspotUtil.isAirplaneMode(mContext) && !mWm.isWifiApEnabled())
                        resetScanCounters();
                    mSessionReporter.cancelPeriodicAliveCheck();
                }
                break;
            }
            String wifiState = android.provider.Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.WIFI_ON);
            // When WiFi is off, the T&C network is removed from the blacklist and its
            // notifications are hidden. setClearBlacklist(true) arms the list clearing done on the
            // next enable.
            if ((wifiState != null && wifiState.equals("0")) || mWm.isWifiEnabled()==false) {
                if(mTCSsid != null && mTCBssid != null) {
                    deleteFromBlacklist(mTCSsid, mTCBssid);
                }
                setTCNetwork(null, null, null, 0);
                hideNotification(true);
                hideTCNotification();
                hidePostLoginNotification();
                setClearBlacklist(true);
            }
        } else {
            /* Every other wifi state change notification is ignored */
            numWiFiStateChangeReceived = 0;
        }
    }
   
    /* SD-Card handling */
    private void handleSdcardPresent(){
     	    
    }

    private void handleSdcardGone(){
     	     
    }

    private void handleSdcardEjected(){

    }

    /**
     * Runs the flag-driven work loop. It ends when a stop is requested, or when no flags are set,
     * no workers are outstanding and no new start id has arrived.
     */
    private void serviceThread() {
    	
        boolean more;
        int startId;

        // stopSelf() without an id stops the service even if later starts are pending.
        if(!selectWiFiManager())
        {
            Hotspot.hotspotLog("HotspotService", "serviceThread: unable to set WiFiManager: stopFlag set");
            stopFlag = true;
            stopSelf();
            return;
        }
    	
        do {
            // The id seen at the start of this pass. It is compared below to detect start commands
            // that arrived during the pass.
            startId = getStartId();
	    try{
                if(mScanResultsAvail) {
                    /* Clear flag before processing so we don't miss new scan */
                    mScanResultsAvail = false;
                    // Requests that arrive while a scan list is already processing, or while a
                    // profile update runs, are dropped, not queued.
                    if(!mProcessingScanList && !isProfileUpdateRunning()) {
                        mProcessingScanList = true;
                        Thread t = new Thread() {
                           public void run() {
                              try {
                                  /* Trim preferred list to 100 entries */
                                  trimPreferredList(100, false);
                                  /* trim the blacklist */
                                  clearExpiredBlacklistEntries();
                                  doProcessScanResults();  
                              } catch(Throwable tr) {
		                  Hotspot.hotspotLog("HotspotService", "Throwable in scan list thread: "+tr.toString());
			          tr.printStackTrace();
                              } finally {
                                  // The finally block must always run. Otherwise
                                  // mProcessingScanList stays true and blocks later scans, and the
                                  // loop keeps waiting on a count that never drops.
                                  mProcessingScanList = false;
                                  mOutstandingThreads.decrementAndGet();
                                  signalWaitObject();
                              }
			   }};
                        // Incremented before start() so the worker's decrement can never come
                        // first and the count never reads 0 while it is starting.
                        mOutstandingThreads.incrementAndGet();
                        t.start();
                    } 

                }
                if(mDoHotspotLogout) {
                    mDoHotspotLogout = false;
                    Hotspot.hotspotLog("HotspotService", "Logout");
                    doHotspotLogout();
                    mOutstandingThreads.incrementAndGet();
                }
                if(mDoHotspotLogin) {
                   mDoHotspotLogin =  false;
                   Hotspot.hotspotLog("HotspotService", "Login");
                   if(!doHotspotLogin()) {
                       Hotspot.hotspotLog("HotspotService", "Failed to start the login process");
                   } else {
                       // Counted only when the login process actually started, so a failed start
                       // does not keep the loop alive.
                       mOutstandingThreads.incrementAndGet();
                   }
                }
                if(mDoQosTest) {
                   mDoQosTest = false;
                   Hotspot.hotspotLog("HotspotService", "Qos Test");
                   doQoSCheck(mCurrentSsid, mCurrentBssid);
                }
                // While a registration result is pending, the flag stays set, so the test is
                // retried on a later pass.
                if(mTestNetwork && !mRegistrationResultPending) {
                   mTestNetwork = false;
		   // only test when the global T&C are accepted
		   if(getGlobalTCAccepted()){
                        Hotspot.hotspotLog("HotspotService", "Test");
			try {
			if(getResources().getBoolean(R.bool.wifi_enable_at_allowed_carrier) ||
					mHotspot.hotspotIsRadioControlRoamingCheckEnabled()) {
			/* check for roaming - if roaming wait 3 seconds */
			   
			   TelephonyManager tm = new TelephonyManager(mContext);
                           if(tm.isNetworkRoaming()) {
                               // This sleep blocks the whole service loop for 3 s, so no other
                               // flags are handled meanwhile.
                               Thread.currentThread().sleep(3000);
                           }
 			}
 			} catch(ClassNotFoundException e1) {}
                        hotspotTestNetwork();
                        mOutstandingThreads.incrementAndGet();
                    }
                }
                // Deferred while scan results are processing. The flag stays set, so it is retried
                // on a later pass.
                if(mDoProfileUpdate && !mProcessingScanList) {
                   mDoProfileUpdate = false;
                   /* Process in separate thread */
                   if(!mProcessingProfile && isSignupComplete(mContext) && (mQosTestThread == null)) {
                       mProcessingProfile = true;
                       Thread t = new Thread() {
                           public void run() {
                              try {
		                  Hotspot.hotspotLog("HotspotService", "Profile update running");
                                  doProfileUpdate();
			          Hotspot.hotspotLog("HotspotService", "profile update thread completed");
                              } catch(Throwable tr) {
		                  Hotspot.hotspotLog("HotspotService", "Throwable in profile update thread: "+tr.toString());
			          tr.printStackTrace();
                              } finally {
                                  mProcessingProfile = false;
                                  mOutstandingThreads.decrementAndGet();
                                  signalWaitObject();
                              }
			   }};
                        mOutstandingThreads.incrementAndGet();
                        t.start();
                    }
                }
                if(mLocationAvail) {
                    mLocationAvail = false;
		    Hotspot.hotspotLog("HotspotService", "Location update requested");
                    // Location requests that arrive while a fix is being processed are dropped.
                    if(!mProcessingFix) {
                       mProcessingFix = true;
		       Thread t = new Thread() {
                           public void run() {
                              try {
		                  Hotspot.hotspotLog("HotspotService", "Location update running");
                                  processFix();
			          Hotspot.hotspotLog("HotspotService", "location update thread completed");
                              } catch(Throwable tr) {
		                  Hotspot.hotspotLog("HotspotService", "Throwable in location update thread: "+tr.toString());
			          tr.printStackTrace();
                              } finally {
                                  mProcessingFix = false;
                                  mOutstandingThreads.decrementAndGet();
                                  signalWaitObject();
                              }
			   }};
                       mOutstandingThreads.incrementAndGet();
                       t.start();
                    }
                }
                if(mNetworkState) {
                    mNetworkState = false;
                    handleNetworkStateChange();
                }
                if(mWiFiState) {
                    mWiFiState = false;
                    handleWiFiStateChange();
                }
                if(mSdcardPresent) {
                    mSdcardPresent = false;
                    handleSdcardPresent();
                }
                if(mSdcardGone) {
                    mSdcardGone = false;
                    handleSdcardGone();
                }

                if(mSdcardEjected) {
                    mSdcardEjected = false;
                    handleSdcardEjected();
                }
	    } catch(Exception e){
	        Hotspot.hotspotLog("HotspotService", "serviceThread: Exception " + e + " trace ");
            e.printStackTrace();
            break;
	    }
            // The sdcard flags are not counted here, so they are only handled when the loop runs
            // again for another reason.
            if(mScanResultsAvail || mDoHotspotLogout || mDoHotspotLogin
                        || mDoQosTest || mTestNetwork || mDoProfileUpdate
                        || mLocationAvail || mNetworkState || mWiFiState) { 
                more = true;
            } else {
                more = false; 
            }

            // Waits only when no flags are pending but workers are outstanding or a new start
            // arrived. signalWaitObject from a finishing worker ends the 1 s wait early.
            if(!more && (mOutstandingThreads.get() > 0 || startId != getStartId())) {
               try {
                  synchronized(mThreadWaitObj) {
                     mThreadWaitObj.wait(1000);
                  }
               } catch(Exception ie) {
                  Hotspot.hotspotLog("HotspotService", "serviceThread: Exception "+ie);
               } finally {
                  // After the wait, another pass is forced only by a new start id. Outstanding
                  // workers alone keep the loop going through the while condition.
                  if(startId != getStartId()) {
                     more = true;
                  } else {
                     more = false;
                  }
               }
            }
        } while (!mServiceStopRequested && (mOutstandingThreads.get() > 0 || more));
        // Service.stopSelf(int) does nothing if a newer start id has been delivered since startId
        // was read. A start that arrives while the loop is exiting therefore keeps the service
        // alive.
        stopSelf(startId);
    }

    /**
     * Synchronized so the service thread sees the latest id written through setStartId.
     */
    private synchronized int getStartId() {
        return mStartId;
    }

    private synchronized void setStartId(int id) {
        mStartId = id;
    }

    /**
     * Synchronized so two callers cannot both create a thread. A new one is created only after the
     * previous thread has exited.
     */
    private synchronized void checkServiceThread() {
        /* Start required thread if needed */
        if(mServiceThread == null || !mServiceThread.isAlive()) {
            mServiceThread = new Thread() {
                    public void run() {
                        try {
                           serviceThread();
                        } catch(Throwable t) {
                           Hotspot.hotspotLog("HotspotService", "Throwable from service thread: "+t.toString());
                           t.printStackTrace();
                        }

                    }
                };
            mServiceThread.start();
        }
    }

    private static void signalWaitObject() {
       synchronized(mThreadWaitObj) {
            mThreadWaitObj.notify();
       } 
    }

    private void setHotspotLogin() {
       mDoHotspotLogin = true;
    }

    private void setQosTest() {
        mDoQosTest = true;
    }

    private void setHotspotLogout() {

       mDoHotspotLogout = true;
    }
     
    /**
     * Requests are ignored while getRegState() is 151.
     */
    private void setTestNetwork() {
        if(getRegState() != 151) {
           mTestNetwork = true;
        }
    }
}
