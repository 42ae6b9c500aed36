package com.ixvirio.hotspot;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
	static Context mContext = null;

	private Thread mServiceThread = null;

	private Hotspot mHotspot = null;

	private boolean mServiceStopRequested = false;

	
	private WiFiManager mWm = null;
	private LocationManager mLm = null;
	private ScanList mScanList = null;
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

	private HotspotBlacklist mBlacklist = null;
	private HotspotConnectivityStateStore mConnStore = null;
	private HotspotOftSeenStore mOftSeenStore = null;
	private HotspotBroadcastReceiver mBroadcastReceiver;

	private final int AUTO_CONNECT_TIMEOUT = 10000;
	private final int AUTO_CONNECT_LOGIN_TIMEOUT = 30000;

	private String mTCSsid = null;
	private String mTCBssid = null;
	private Bundle mTCBundle = null;
	private int mTCScanStrikes = 0;

	private Thread mAutoSignupThread = null;

	private Thread mQosTestThread = null;

	private boolean mRegistrationResultPending = false;
	protected boolean mEulaScreenDisplayed = false;
	protected boolean mEulaNoticeDisplayed = false;
	private boolean mNewAutoConnectScanListRequested = false;

	private Thread mDbUpdateCheckThread = null;
	private NotificationManager notificationMgr = null;

	private WifiManager.WifiLock mWifiLock = null;
	private long mAliveCheckStart = 0;
	private boolean doingPeriodicAliveCheck = false;
	private boolean doingPassiveModeReport = false;

	// 1/1 means the RSSI range has not been set yet
	private int mRssiMin = 1;
	private int mRssiMax = 1;

	private boolean stopFlag = false;

	private int mStartId = 0;

	private HotspotSessionReporter mSessionReporter;

	private Timer mAliveCheckTimer = null;
	private Thread mAliveCheckThread = null;

	private HotspotAnalytics mAnalytics = null;
	private String mLastPostLoginMessage = null;
	private String mLastPostLoginTitle = null;
	private String mLastPostLoginURL = null;

	private int numAPStateChangeReceived = 1; // number of AP state changes
												// received

	private int removeAtNextScan = -1;
	
	private HotspotPolicy mHotspotPolicy = null;

	private int EWFN_CPID;

	private Geocoder mGeocoder = null;

	LocationListener mLocListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location l) {
			// The fix is stored before the location is marked available, so a thread woken by
			// signalWaitObject finds the new fix.
			setFix(l);
			setLocationAvail();
			signalWaitObject();
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Losing the provider clears the fix so a stale location is not used.
			setFix(null);
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private volatile Looper serviceLooper;
	private volatile ServiceHandler serviceHandler;

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				onHandleIntent((Intent) msg.obj, msg.arg1);
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "ServiceHandler:handleMessage: "
						+ e.toString());
			} finally {
				// Balances the increment made before the message was sent. Exceptions are logged
				// rather than rethrown so the dispatch looper keeps running for later intents.
				mOutstandingThreads.decrementAndGet();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		IBinder result = null;
		// Returns a null binder until onCreate has built both the Hotspot object and the
		// blacklist.
		if ((mHotspot == null) || (mBlacklist == null)) {
			Hotspot.hotspotLog("HotspotService", "onBind: service not initialized");
		} else {
			// A live binding counts as outstanding work until onUnbind decrements it.
			mOutstandingThreads.incrementAndGet();
			selectWiFiManager();
			result = new IHotspotService.Stub() {
				/*
				 * uuid() - Get the ID of this device
				 */
				@Override
				public String uuid() {
					return mHotspot.hotspotUuid();
				}

				public String version() {
					return mHotspot.hotspotVersion();
				}

				/*
				 * canLogout() - Whether this device supports Logout.
				 */
				public boolean canLogout() {
					return mHotspot.hotspotCanLogout();
				}

				/*
				 * login() - Request a login on the current connection.
				 */
				public void login() {
					Hotspot.hotspotLog("HotspotService", "api login");
					// Each request sets its flag, wakes the waiting service thread, then makes
					// sure that thread is running.
					setHotspotLogin();
					signalWaitObject();
					checkServiceThread();
				}

				public void testNetwork() {
					setTestNetwork();
					signalWaitObject();
					checkServiceThread();
				}

				/*
				 * logout() - Request a logout on the current connection (if
				 * possible, see canLogout()).
				 */
				public void logout() {
					setHotspotLogout();
					signalWaitObject();
					checkServiceThread();
				}

				/*
				 * accountExists(username, password) - Check an account's name
				 * and password.
				 */
				public int accountExists(String username, String password) {
					return mHotspot.hotspotAccountExists(username, password);
				}

				/*
				 * accountAddDevice() - Add this device to the currently active
				 * account.
				 */
				public boolean accountAddDevice() {
					return mHotspot.hotspotAccountAddDevice();
				}

				/*
				 * accountCreate(username, password, opt) - Create a new
				 * account.
				 */
				public int accountCreate(String username, String password,
						boolean opt) {
					return mHotspot.hotspotAccountCreate(username, password, opt);
				}

				/*
				 * accountEdit(opt) - Update current account options.
				 */
				public int accountEdit(int opt) {
					return mHotspot.hotspotAccountEdit(opt);
				}

				/*
				 * credentialAdd(id, username, password) - Add a credential to
				 * an account. Return true if successful.
				 */
				public boolean credentialAdd(int id, String username,
						String password) {
					return mHotspot.hotspotCredentialAdd(id, username, password);
				}

				/*
				 * credentialDelete(id) - Delete the credential with the
				 * indicated id from the current account. Return true if
				 * successful.
				 */
				public boolean credentialDelete(int id) {
					boolean rc = mHotspot.hotspotCredentialDelete(id);
					// Local handling of the deleted credential runs whether or not the Hotspot
					// delete succeeded.
					handleCredentialDelete(id);
					return rc;
				}

				/*
				 * credentialEdit(id, username, password) - Edit the credential
				 * with the indicated id for the current account. Return true if
				 * successful.
				 */
				public boolean credentialEdit(int id, String username, String password) {
					return mHotspot.hotspotCredentialEdit(id, username, password);
				}

				/* locationSearch(): returns a list of locations */
				public List locationSearch(String bssid, double latitude,
						double longitude, double minLat, double minLong,
						double maxLat, double maxLong, int minScore,
						int pageSize, int pageNum, boolean extended,
						int width, int height, int clusterDistance) {
					DSServerRequest sr = new DSServerRequest(mContext, mHotspot);
					return sr.locationSearch(bssid, latitude, longitude, minLat,
							minLong, maxLat, maxLong, minScore, pageSize, pageNum,
							extended, width, height, clusterDistance);
				}

				/* metaData(): returns a Map object */
				public Map metaData(String bssid, int venueId) {
					DSServerRequest sr = new DSServerRequest(mContext, mHotspot);
					return sr.metaData(bssid, venueId);
				}

				/* metaDataUpload(): uploads venue meta data */
				public float metaDataUpload(String bssid, int venueId,
						String name, String location, int rating, List tags,
						String comment, String reportIssue, String reportMessage,
						int reportCommentId) {
					DSServerRequest sr = new DSServerRequest(mContext, mHotspot);
					return sr.metaDataUpload(bssid, venueId, name, location,
							rating, tags, comment, reportIssue, reportMessage,
							reportCommentId);
				}

				/*
				 * lastBroadcastIntentAction() - Get the last broadcast intent
				 * action message.
				 */
				public String lastBroadcastIntentAction() {
					return getLastBroadcastIntentAction();
				}

				public String hotspotMessage() {
					return mHotspot.hotspotHotspotMessage();
				}

				/**
				 * Return the EasyWiFi-Network enabled state
				 * 
				 * @return info of whether the EasyWiFiNetwork is enabled
				 */
				public boolean getEasyWiFiNetworkEnabled() {
					return mHotspot.hotspotEasywifiNetworkIsEnabled();
				}

				/**
				 * Set the EasyWiFi-Network enabled state. We rely on the
				 * Hotspot library for this
				 * 
				 * @param enabled
				 *            => true to enable, false to disable
				 * @param journal
				 *            => boolean sent to Hotspot
				 * @return the Hotspot result when enabling, true when disabling
				 */
				public boolean setEasyWiFiNetworkEnabled(boolean enabled,
						boolean journal) {
					if (enabled) {
						return (mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, journal));
					} else {
						// Disabling always reports success, whatever the Hotspot library does.
						mHotspot.hotspotEasywifiNetworkDisable();
						return (true);
					}
				}

				public boolean isRadioControlEnabled() {
					return isRadioControlOn();
				}

				public void setRadioControlEnabled(boolean enable) {
					turnRadioControl(enable);
				}

				/**
				 * Return whether or not the community message is enabled.
				 * 
				 * @return info of whether the community message is enabled
				 */
				public boolean getCommunityMessageEnabled() {
					return mHotspot.hotspotCommunityMessageIsEnabled();
				}

				/**
				 * Enable or disable the community message.
				 * 
				 * @param enable
				 *            true to enable, false to disable
				 * @return true on success
				 */
				public boolean setCommunityMessageEnabled(boolean enable) {
					boolean result = false;

					if (enable) {
						// The account option is updated first; the community message setting
						// changes only if that edit returns 0, otherwise false is returned.
						int rc = mHotspot
								.hotspotAccountEdit(1);

						if (rc == 0) {
							result = mHotspot.hotspotCommunityMessageEnable();
						}
					} else {
						int rc = mHotspot
								.hotspotAccountEdit(0);

						if (rc == 0) {
							result = mHotspot.hotspotCommunityMessageDisable();
						}
					}

					return (result);
				}

				/**
				 * Return the registration result
				 * 
				 * @return true if complete
				 */
				public boolean registrationIsComplete() {
					// Only registration state 150 counts as complete.
					return getRegState() == 150;
				}

				public boolean mapIsBroken() {
					return mHotspot.hotspotMapIsBroken();
				}

				/**
				 * Get user's connection history
				 * 
				 * @return a List
				 */
				public List history() {
					DSServerRequest sr = new DSServerRequest(mContext, mHotspot);
					return sr.history();
				}

				/**
				 * Get list of credentials
				 * 
				 * @return a List
				 */
				public List credentialList() {
					DSServerRequest sr = new DSServerRequest(mContext, mHotspot);
					return sr.credentialList();
				}

				/**
				 * Get list of providers
				 * 
				 * @return a List
				 */
				public List providerList(String query) {
					DSServerRequest sr = new DSServerRequest(mContext, mHotspot);
					return sr.providerList(query);
				}

				public void hideServiceNotification() {
					hideNotification(false);
				}

				public void showServiceNotification() {
					showNotification();
				}

				public void postServiceNotification(String msg, int icon,
						int action) {
					postNotification(msg, icon, action);
				}

				public void setLocationFix(Location l) {
					setFix(l);
				}

				public void clearLocationFix() {
					setFix(null);
				}

				public boolean isBlacklisted(String ssid, String bssid) {
					// The permanent blacklist is checked by SSID alone and takes precedence over
					// per-BSSID entries.
					if (isInPermanentBlacklist(ssid)) {
						return (true);
					}

					// Colons are removed from the BSSID before lookup, so "00:11:22:33:44:55"
					// becomes "001122334455"; an empty BSSID falls back to an SSID-only check.
					return ((bssid.length() > 0) ? isInBlacklist(ssid,
							bssid.replace(":", "")) : isInBlacklist(ssid));
				}

				public void setRegistration(int state) {
					mHotspot.hotspotSetRegistration(state);
				}

				public void register(int currentState) {
					doHotspotRegister(currentState);
				}

				public List<Hotspot.WiFiNetwork> scanList(boolean includeSecure) {
					return (_scanList(includeSecure));
				}

				public void autoConnect(boolean clearList) {
					_autoConnect(clearList);
				}

				public boolean autoConnecting() {
					return (_autoConnecting());
				}

				public void connectTo(String ssid, String bssid,
						boolean bypassBlacklist) {
					// The connection is flagged as manual before the connect request is made.
					setManualConnect(true);
					doConnectTo(ssid, bssid, bypassBlacklist);
				}

				public void disableNetwork(String ssid, String bssid) {
					doDisableNetwork(ssid, bssid);
				}

				public String getTC(String ssid, String bssid) {
					return (_getTC(ssid, bssid));
				}

				public boolean acceptTC(String ssid, String bssid) {
					return (_acceptTC(ssid, bssid));
				}

				public void triggerWiFiScan() { 
					_triggerWiFiScan();
				}

				public boolean isInProfileDB(String ssid, String bssid) {
					boolean secure = false;
					boolean result = false;

					// Returns false when either the SSID or the BSSID is null.
					if ((ssid != null) && (bssid != null)) {
						List<ScanResult> lsr = getFilteredScanResults();

						if (lsr != null) {
							for (ScanResult sr : lsr) {
								if (ssid.equals(sr.SSID) && bssid.equals(sr.BSSID)) {
									// Security is read from the matching current scan result; a
									// network missing from the scan is looked up as open.
									secure = HotspotUtil.hasSecureCapabilities(sr.capabilities);
									break;
								}
							}
						}

						// The profile database is keyed by the hex form of the SSID.
						result = isInProfileDb(HotspotUtil.hexString(ssid), secure);
					}

					return (result);
				}
			};
		}
		return (result);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (mHotspot == null) {
			Hotspot.hotspotLog("HotspotService", "onUnbind: no hotspot object");
		} else {
			mOutstandingThreads.decrementAndGet();
		}
		// Returning false means onRebind is not called for later binds.
		return (false);
	}

	/**
	 * Perform one time initialization for the hotspot service.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();

		// The log file name is the app name in lower case with spaces replaced by underscores, so
		// "My App" becomes "my_app".
		Hotspot.nativeHotspotSetLogFileName(mContext.getString(R.string.app_name)
				.toLowerCase().replace(" ", "_"));

		stopFlag = false;

		// Without a WiFi manager the service cannot run, so stopFlag makes every later start
		// request a no-op while stopSelf takes effect.
		if (!selectWiFiManager()) {
			Hotspot.hotspotLog("HotspotService", "onCreate unable to set WiFiManager: stopFlag set");
			stopFlag = true;
			stopSelf();
		} else {

			EWFN_CPID = getResources().getInteger(R.integer.ewfn_cpid);
			
			// Relax the thread policy where the platform supports it
			try {
				new StrictMode().permitAll();
			} catch (ClassNotFoundException e) {
			}

			mScanList = new ScanList(mContext);

			ApplicationInfo ai = mContext.getApplicationInfo();
			if (ai != null) {
				// The WiFi watchdog is disabled only when the app is installed as a system app.
				if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
					HotspotUtil.disableWifiWatchdog(mContext);
				}
			}

			mHotspotPolicy = new HotspotPolicy(mContext);

			mSessionReporter = new HotspotSessionReporter(mContext);
			// State is restored before the RSSI range is read from the Hotspot configuration, so a
			// restored range is kept and the 1/1 defaults are replaced only when nothing was
			// restored.
			restoreStateOnCreate();

			try {
				mHotspot = new Hotspot(mContext, getResources().getString(
						R.string.ixvirio_license));
			} catch (IllegalStateException e) {
				Hotspot.hotspotLog("HotspotService",
						"IllegalStateException creating Hotspot object: " + e);
				// With mHotspot null, onBind and onStartCommand refuse all work.
				mHotspot = null;
				stopSelf();
				return;
			}

			mAnalytics = HotspotUtil.selectHotspotAnalytics(mContext);

			/* initialize RSSI range from the hotspot configuration */
            if ((mRssiMin == 1) && (mRssiMax == 1)) {
                setRssiRange ( mHotspot.hotspotGetRSSiMin(), mHotspot.hotspotGetRSSiMax() );
            }

			notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Set this component's Location Manager
			mLm = (LocationManager) getSystemService(LOCATION_SERVICE);           

			if (getResources().getBoolean(R.bool.check_logout)) {
                mHotspot.hotspotEnableLogout();
			} else {
                mHotspot.hotspotDisableLogout();
			}
			
            boolean before = passiveMode();
			boolean after = false;
			// A policy value of -1 means unset and falls back to the resource default; 1 selects
			// passive mode and any other value turns it off.
			int mode = mHotspotPolicy.getValueInteger( "passive" );
		
			if (mode != -1){
				if (mode == 1){
					after = true;
				}
			} else {
				after = getResources().getBoolean(R.bool.passive_mode_default);
			}
			setPassiveMode(after);
			
			if (after){
				Hotspot.hotspotLog("HotspotService", "Passive mode");
			}

			// Radio control is the inverse of passive mode when the mode changes
            if (before != after) {
                turnRadioControl(!after);
			}
            
			SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			// Without a stored time, the first passive-mode report is scheduled 86400000 ms (24
			// hours) from now.
			updatePassiveModeReportTime( sp.getLong("passive-report-time", HotspotUtil.timeNow() + 86400000L) );
			
			// Start our Broadcast Receiver
			mBroadcastReceiver = new HotspotBroadcastReceiver();
			mBroadcastReceiver.register();
			
			// Initialize the Hotspot Blacklist
			mBlacklist = new HotspotBlacklist(mContext, mHotspot.hotspotGetWifiOnlyRetryInitial(), 
					mHotspot.hotspotGetWifiOnlyRetryMultiplier(), mHotspot.hotspotGetWifiOnlyRetryMaximum(),
					mHotspot.hotspotGetOffloadRetryInitial(), mHotspot.hotspotGetOffloadRetryMultiplier(), 
					mHotspot.hotspotGetOffloadRetryMaximum());

			// The blacklist database is required; the connectivity and often-seen stores are
			// optional and are left null when their databases fail to open.
			if (mBlacklist != null && mBlacklist.dbOpen()) {
				// Initialize the Connectivity State Store
				mConnStore = new HotspotConnectivityStateStore(mContext);
				if (!mConnStore.dbOpen()) {
					mConnStore = null;
				}
				
				mOftSeenStore = new HotspotOftSeenStore(mContext);
				if (!mOftSeenStore.dbOpen()) {
					mOftSeenStore = null;
				}
				
				// enable clearing
				if (getResources().getBoolean(R.bool.eula_notification_clearable) && eulaNotifyNeeded()) {
					mEulaNoticeDisplayed = false;
					
					SharedPreferences.Editor spe = sp.edit();
					spe.putBoolean("eula-notice-displayed", mEulaNoticeDisplayed);
					spe.commit();
				}
				
				ClientConfigurationManager clientConfig = ClientConfigurationManager.getInstance( mContext );
				if (clientConfig.getConfiguredBooleanParameter("wifi_enable_at_allowed_carrier")) {
					// A roaming check is scheduled only when none is pending and radio control is
					// on.
					if (!roamingCheckAlarmSet() && isRadioControlOn()) {
						scheduleRoamingCheck( mContext );
					}
				}

				mGeocoder = new Geocoder(mContext);
				
		        HandlerThread t = new HandlerThread ("HotspotServiceIntentDispatchQueue");
		        t.start();
		        
		        // Get the HandlerThread's Looper and use it for our Handler 
		        serviceLooper = t.getLooper();
		        // serviceHandler stays null if no looper is available, and onStartCommand then
		        // handles intents inline.
		        if( serviceLooper != null ) {
		        	serviceHandler = new ServiceHandler(serviceLooper);
		        }
			} else {
				// Problems opening the blacklist -> we must exit!
				Hotspot.hotspotLog("HotspotService", "Failed to open the blacklist database");
				stopSelf();
			}
		}
	}

	@Override
    public void onDestroy() {
        Hotspot.hotspotLog("HotspotService", "onDestroy");
        
        super.onDestroy();

        if ( mBroadcastReceiver != null ) {
            mBroadcastReceiver.unregister();
            mBroadcastReceiver = null;
        }
        
        if( serviceLooper != null ) {
            // Quitting the looper drops intents still waiting in the dispatch queue.
            serviceLooper.quit();
        }
        
        if (mServiceThread != null) {
            // The service thread waits on the wait object, so it must be signalled to notice the
            // stop request.
            mServiceStopRequested = true;
            signalWaitObject();
        }

        if ( mBlacklist != null ) {
            mBlacklist.dbClose();
            mBlacklist = null;
        }
        
        if ( mConnStore != null ) {
            mConnStore.dbClose();
            mConnStore = null;
        }
        
        if ( mOftSeenStore != null ) {
            mOftSeenStore.dbClose();
            mOftSeenStore = null;
        }

        if ( mWm != null ) {
            mWm.terminate();
            mWm = null;
        }
        
        if (mAnalytics != null) {
			mAnalytics.endSession();
        }

        // Hotspot state and the scan list are saved last, after the receiver and databases are
        // released.
        if (mHotspot != null) {
            mHotspot.hotspotSaveState();
        }

        if (mScanList != null) {
        	mScanList.save(mContext);
        }
    }

	/**
	 * Handle service startup intent on a single worker thread.
	 */
	@Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
       
    	// Start work runs on a single-thread executor so this method returns at once and intents
    	// are handled one at a time, in the order they arrive.
    	singleThreadPool.submit(new Runnable(){
    		public void run() {

    			// Paired with the decrement in the finally block, so every exit path, including an
    			// exception, leaves the count balanced.
    			mOutstandingThreads.incrementAndGet();

    				try {
    	    			if ((mHotspot == null) || (mBlacklist == null)) {
    	    				Hotspot.hotspotLog("HotspotService", "onStart: service not initialized");
    	    			} else if (stopFlag){
    	    				Hotspot.hotspotLog("HotspotService", "onStart: stopFlag set");
    	    			} else if (intent == null) {
    	    				Hotspot.hotspotLog("HotspotService", "onStart: null intent");
    	    			} else {
    	    				String pkg = intent.getPackage();
    	    				// Only intents addressed to this package are handled; an intent with
    	    				// no package set is rejected as well.
    	    				if (pkg == null || !pkg.equals(getPackageName())) {
    	    					Hotspot.hotspotLog("HotspotService", "onStart: foreign intent received");
    	    				} else {
    	    					String action = intent.getAction();
    	    					// A null action and the EULA screen-state action are handled even
    	    					// when the carrier is not allowed; any other action is dropped and
    	    					// the service notifications are hidden instead.
    	    					if (action == null || action.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState")
    	    							|| HotspotUtil.isCarrierAllowed(HotspotService.this)) {
    	    						
    	    						if ( serviceHandler != null ) {
    					        		// Taken for the queued message and released in
    					        		// ServiceHandler.handleMessage, so the count stays above
    					        		// zero between the pool task finishing and the handler
    					        		// running the intent.
    					        		mOutstandingThreads.incrementAndGet();
    	    				            Message msg = serviceHandler.obtainMessage();
    	    				            msg.arg1 = startId;
    	    				            msg.obj = intent;
    	    				            serviceHandler.sendMessage(msg);
    	    				        } else {
    	    				            // Without a dispatch handler the intent is handled
    	    				            // directly on the pool thread.
    	    				            onHandleIntent(intent, startId);
    	    				        }
    	    					} else {
    	    						hideNotification(true);
    	    						hideTCNotification();
    	    						hidePostLoginNotification();
    	    					}
    	    				}
    	    			}
    	    		} catch(Exception e ){
    	    			Hotspot.hotspotLog("HotspotService", "onStart: " + e.toString());
    	    		} finally {
    	    			mOutstandingThreads.decrementAndGet();
    	    		}
    	    		
    		}
    	});

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A field initializer, so the executor exists before the first onStartCommand call.
	 */
	private final ExecutorService singleThreadPool = Executors.newSingleThreadExecutor();
}
