package com.ixvirio.hotspot;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android service that takes work as intents and runs it through a ServiceHandler on
 * serviceLooper. Most state here is per instance, but the lock objects, mProfileUpdateRunning,
 * mCurrentStatus, mContext and mLastDisplayedNotification are static and shared by every instance
 * in the process.
 */
public class HotspotService extends Service {

	/**
	 * Handler bound to the looper it is given. Each message must carry the Intent in obj and the
	 * start id in arg1, which are handed to onHandleIntent.
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		/**
		 * A message whose obj is not an Intent fails the cast; that exception is caught below and
		 * only logged. A null obj passes through to onHandleIntent as a null Intent.
		 */
		@Override
		public void handleMessage(Message msg) {
			try {
				onHandleIntent((Intent)msg.obj, msg.arg1);
			} catch(Exception e) {
				Hotspot.hotspotLog(TAG, "ServiceHandler:handleMessage: "+e.toString());
			} finally {
				// The decrement sits in finally so it runs on success, on a caught exception and
				// on an Error. Every message handled here must have been counted up exactly once,
				// or mOutstandingThreads drifts and can go negative.
				mOutstandingThreads.decrementAndGet();
			}
		}
	}

	public static final String SERVICE_ALIVE_CHECK_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.AliveCheckAlarmFired";
	public static final String SERVICE_DISCONNECTED = "com.ixvirio.hotspot.HotspotService.DisconnectOccurred";
	/**
	 * Unlike its neighbours, this action has no HotspotService segment, so it must be matched by
	 * its exact string.
	 */
	public static final String SERVICE_SCANLIST_CHANGED = "com.ixvirio.hotspot.SCANLIST_CHANGED";
	public static final String SERVICE_LOGIN = "com.ixvirio.hotspot.HotspotService.Login";
	public static final String SERVICE_ENABLE_WIFI_CONNECTION_ALARM = "com.ixvirio.hotspot.HotspotService.EnableWifiConnectionAlarm";
	public static final String SERVICE_REPORT_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.ReportAlarmFired";
	public static final String SERVICE_USER_WIFI_DISABLING_ALARM = "com.ixvirio.hotspot.HotspotService.UserWifiDisablingAlarm";
	public static final String SERVICE_CURRENT_QOS_SCORE = "com.ixvirio.hotspot.HotspotService.CurrentQosScore";
	public static final String SERVICE_LOGOUT = "com.ixvirio.hotspot.HotspotService.Logout";
	public static final String SERVICE_WIFI_STATE = "com.ixvirio.hotspot.HotspotService.WiFiState";
	
	public static final String SERVICE_INVALID_CARRIER = "com.ixvirio.hotspot.HotspotService.InvalidCarrier";
	public static final String SERVICE_UPDATE_PROFILE = "com.ixvirio.hotspot.HotspotService.StartProfileUpdate";
	public static final String SERVICE_PERIODIC_QOS_TEST_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.QosTestAlarmFired";

	public static final String SERVICE_PERIODIC_RADIO_CONTROL_CHECK_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.RadioControlCheckAlarmFired";
	public static final String SERVICE_POOR_SIGNAL_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.RadioControlPoorSignalAlarmFired";
	public static final String SERVICE_ROAMING_CHECK_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.RoamingCheckAlarmFired";

	public static final String SERVICE_START_EXTERNAL_TRIGGER_TIMER = "com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer";
	public static final String SERVICE_EULA_NOTICE_CLEARED = "com.ixvirio.hotspot.HotspotService.EULANoticeCleared";
	public static final String SERVICE_EULA_SCREEN_STATE = "com.ixvirio.hotspot.HotspotService.EulaScreenState";
	public static final String SERVICE_DISPLAY_TC = "com.ixvirio.hotspot.HotspotService.DisplayTC";
	public static final String SERVICE_USER_ACTIVITY = "com.ixvirio.hotspot.HotspotService.UserActivity";
	public static final String SERVICE_OFT_SEEN_HOTSPOT_NOTICE_CLEARED = "com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared";
	public static final String SERVICE_OFT_SEEN_HOTSPOT = "com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow";

	public static final String SERVICE_TRIGGER_DISABLE_WIFI = "com.ixvirio.hotspot.HotspotService.TriggerDisableWifi";
	public static final String SERVICE_TRIGGER_ENABLE_WIFI = "com.ixvirio.hotspot.HotspotService.TriggerEnableWifi";

	
	private static final String TAG = "HotspotService";
	private Thread mServiceThread = null;
	
	private Hotspot mHotspot = null;

	private boolean mDoHotspotLogin = false;
	private boolean mDoQosTest = false;
	private boolean mDoHotspotLogout = false;
	private boolean mDoProfileUpdate = false;
	/**
	 * Static, so one profile update flag is shared by all instances, unlike the per-instance mDo*
	 * flags above.
	 */
	private static boolean mProfileUpdateRunning = false;
	/**
	 * These lock objects are static, so a wait on one can be woken by a notify from any instance
	 * of the service.
	 */
	private static Object mThreadWaitObj = new Object();
	private static Object mRegWaitObj = new Object();
	private static Object mProfileUpdateSyncObj = new Object();
	private boolean mScanResultsAvail = false;
	private boolean mLocationAvail = false;
	
	public static final String SERVICE_LOCATION = "com.ixvirio.hotspot.HotspotService.LocationAvail";
	public static final String SERVICE_NETWORK_STATE = "com.ixvirio.hotspot.HotspotService.NetworkState";
	public static final String SERVICE_SIGNAL_STRENGTH = "com.ixvirio.hotspot.HotspotService.SignalStrength";
	public static final String SERVICE_BOOT_COMPLETED = "com.ixvirio.hotspot.HotspotService.BootCompleted";
	public static final String SERVICE_SYSTEM_SHUTTING_DOWN = "com.ixvirio.hotspot.HotspotService.SystemShutdown";
	public static final String SERVICE_POWER_CONNECTED = "com.ixvirio.hotspot.HotspotService.PowerConnected";
	public static final String SERVICE_POWER_DISCONNECTED = "com.ixvirio.hotspot.HotspotService.PowerDisconnected";
	public static final String SERVICE_AIRPLANE_MODE_CHANGE = "com.ixvirio.hotspot.HotspotService.AirplaneModeChange";
	public static final String SERVICE_CONNECT_TO = "com.ixvirio.hotspot.HotspotService.ConnectTo";
	public static final String SERVICE_DISABLE_NETWORK = "com.ixvirio.hotspot.HotspotService.DisableNetwork";
	public static final String SERVICE_BLACKLIST_CURRENT = "com.ixvirio.hotspot.HotspotService.BlacklistCurrent";
	public static final String SERVICE_CLEAR_BLACKLIST = "com.ixvirio.hotspot.HotspotService.ClearBlacklist";
	public static final String SERVICE_DELETE_BLACKLIST = "com.ixvirio.hotspot.HotspotService.DeleteBlacklist";
	public static final String SERVICE_ADD_BLACKLIST = "com.ixvirio.hotspot.HotspotService.AddBlacklist";
	public static final String SERVICE_CELL_SERVICE_STATE = "com.ixvirio.hotspot.HotspotService.CellServiceState";
	public static final String SERVICE_AP_STATE = "com.ixvirio.hotspot.HotspotService.APState";
	public static final String SERVICE_SCAN_RESULTS = "com.ixvirio.hotspot.HotspotService.ScanResultsAvail";

	public static final String SERVICE_SDCARD_PRESENT = "com.ixvirio.hotspot.HotspotService.SDCardPresent";
	public static final String SERVICE_SDCARD_GONE = "com.ixvirio.hotspot.HotspotService.SDCardGone";
	public static final String SERVICE_SDCARD_EJECTED = "com.ixvirio.hotspot.HotspotService.SDCardEjected";

	public static final String SETTINGS_BUNDLE = "hotspotservice";
	public static final String SETTINGS_FIRST_SCAN_PROCESSED = "first-scan-processed";
	public static final String SETTINGS_GLOBAL_TC_ACCEPTED = "global-tc-accepted";
	public static final String SETTINGS_EULA_NOTICE_DISPLAYED = "eula-notice-displayed";
	public static final String SETTINGS_REPORT_LOCATIONS = "report-locations";
	public static final String SETTINGS_NOTIFICATIONS = "notifications-enabled";
	public static final String SETTINGS_TRY_NEW_NETWORKS = "try_new_networks";
	public static final String SETTINGS_RADIO_CONTROL = "radio-control-enabled";
	public static final String SETTINGS_HND_SERVER = "hnd-server-enabled";
	public static final String SETTINGS_HND_CLIENT = "hnd-client-enabled";
    public static final String SETTINGS_AUTO_CONNECT = "auto-connect";
    public static final String SETTINGS_NEXT_WRC_REPORT = "next-wrc-report";
    public static final String SETTINGS_NEXT_EULA_NOTIFICATION_TIME = "next-eula-notification-time";
	public static final String SETTINGS_CPID = "cpid";
	public static final String SETTINGS_PHONE_NUMBER = "phonenumber";
	public static final String SETTINGS_NEXT_PASSIVE_REPORT_TIME = "passive-report-time";
	public static final String SETTINGS_CONNECTION_COUNT = "wifi-connection-count";
	public static final String SETTINGS_ENABLE_WIFI_COUNT = "enable-wifi-count";
	public static final String SETTINGS_DISABLE_WIFI_COUNT = "disable-wifi-count";
	public static final String SETTINGS_MANUAL_DISABLE_WIFI_COUNT = "manual-disable-wifi-count";
	public static final String SETTINGS_ENABLE_WIFI_FAILURE_DELAY = "enable-wifi-failure-delay";
	public static final String SETTINGS_PASSIVE_MODE = "passive";
	public static final String SETTINGS_CURRENT_QOS_SCORE = "current-qos-score";
	public static final String SETTINGS_FAILED_QOS_BSSID = "failed-qos-bssid";
	public static final String SETTINGS_EULA_SCREEN_DISPLAYED = "eula-screen-displayed";
	public static final String SETTINGS_RADIO_CONTROL_MONITOR_ALARM_TIME = "radio-control-monitor-alarm-time";
	public static final String SETTINGS_USER_WIFI_DISABLING_ALARM_TIME = "user-wifi-disabling-alarm-time";
	
	/**
	 * 300000 ms is 5 minutes.
	 */
	public static final long PASSIVE_MODE_REPORT_FAILURE_DELAY = 300000L;
	/**
	 * 86400000 ms is 24 hours, i.e. 24 * 60 * 60 * 1000.
	 */
	public static final long PASSIVE_MODE_REPORT_SUCCESS_DELAY = 86400000L;
	
	/**
	 * NotificationManager replaces a posted notification that has the same id, so these six ids
	 * (100 to 105) must stay distinct. They are not declared in numeric order.
	 */
	public static final int NOTIFICATION_ID = 100;
	public static final int POST_LOGIN_NOTIFICATION_ID = 101;
	public static final int TC_NOTIFICATION_ID = 102;
	public static final int UPDATE_NOTIFICATION_ID = 104;
	public static final int GLOBAL_TC_NOTIFICATION_ID = 103;
	public static final int GLOBAL_TC_DELETE_NOTIFICATION_ID = 105;
	
	/**
	 * Three-way state. 0 is also the default of an unset int, so a missing value reads as unknown,
	 * not as declined.
	 */
	public static final int GLOBAL_TC_UNKNOWN = 0;
	public static final int GLOBAL_TC_DECLINED = -1;
	public static final int GLOBAL_TC_ACCEPTED = 1;

	public static final int PROFILE_PAGE_SIZE = 1000;
	private static final int MAX_PROFILES_PER_TRANSACTION = 10;

	
	private static final String CURRENT_SSID = "current-ssid";
	private static final String CURRENT_BSSID = "current-bssid";
	private static final String LOCATION_BSSID = "location-bssid";

	private static final String TC_URL = "tc-url";
	private static final String TC_MSG = "tc-msg";

	private static final String TC_BSSID = "tc-bssid";
	private static final String TC_SSID = "tc-ssid";
	private static final String NOTIFICATION_MESSAGE = "notification-message";
	private static final String NOTIFICATION_ICON = "notification-icon";
	private static final String NOTIFICATION_ACTION = "notification-action";
	private static final String MANUAL_CONNECT = "manual-connect";
	private static final String BYPASS_BLACKLIST = "bypass-blackist";
	private static final String CLEAR_BLACKLIST = "clear-blacklist";
	private static final String PASSIVE_MODE = "passive-mode";

	/**
	 * NOTICE_ACTION_NOTHING is 0, the same as the default of mNotificationAction.
	 */
	private static final int NOTICE_ACTION_NOTHING = 0;
	private static final int NOTICE_ACTION_LOGIN = 1;
	private static final int NOTICE_ACTION_LOGOUT = 2;
	private static final int NOTICE_ACTION_MANUAL_LOGIN = 3;

	/**
	 * Login, logout and test result codes, 0 to 11. They must stay distinct. LOGIN_NEED_TC_ACCEPT
	 * takes the next free value rather than sitting beside the other login codes.
	 */
	private static final int LOGIN_STARTED = 0;
	private static final int LOGIN_FAILED = 1;
	private static final int LOGIN_NO_ACCOUNT = 2;
	private static final int LOGIN_NONE_REQUIRED = 3;
	private static final int LOGIN_SUCCESSFUL = 4;
	private static final int LOGOUT_FAILED = 5;
	private static final int LOGOUT_STARTED = 6;
	private static final int LOGOUT_SUCCESSFUL = 7;
	private static final int TEST_SUCCESSFUL = 8;
	private static final int TEST_FAILED = 9;
	private static final int TEST_STARTED = 10;
	private static final int LOGIN_NEED_TC_ACCEPT = 11;

	private static final int ALIVE_CHECK_TIMEOUT = 30;
	
	/**
	 * Status codes run 0 to 8, with -1 for error.
	 */
	public static final String HOTSPOT_STATUS = "com.ixvirio.hotspot.HOTSPOT_STATUS";
	public static final int HOTSPOT_STATUS_LOGGING_IN = 0;
	public static final int HOTSPOT_STATUS_ONLINE = 1;
	public static final int HOTSPOT_STATUS_NO_ACCOUNT = 2;
	public static final int HOTSPOT_STATUS_FAILED = 3;
	public static final int HOTSPOT_STATUS_LOGGING_OUT = 4;
	public static final int HOTSPOT_STATUS_LOGGED_OUT = 5;
	public static final int HOTSPOT_STATUS_NO_CONNECTIVITY = 6;
	public static final int HOTSPOT_STATUS_CELLULAR = 7;
	public static final int HOTSPOT_STATUS_TEST_STARTED = 8;
	/**
	 * -1 is also the starting value of mCurrentStatus, so before any status is set it reads the
	 * same as an error.
	 */
	public static final int HOTSPOT_STATUS_ERROR = -1;
	public static final String CURRENT_STATUS = "current-status";

	public static final String DO_LOGIN = "com.ixvirio.hotspot.DO_LOGIN";
	public static final String DO_MANUAL_LOGIN = "com.ixvirio.hotspot.DO_MANUAL_LOGIN";
	public static final String DO_EULA_NOTICE_CLEARED = "com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED";
	public static final String DO_DISPLAY_TC = "com.ixvirio.hotspot.DO_DISPLAY_TC";
	public static final String DO_NOTHING = "com.ixvirio.hotspot.DO_NOTHING";
	public static final String DO_LOGOUT = "com.ixvirio.hotspot.DO_LOGOUT";
	public static final String DO_UPDATE = "com.ixvirio.hotspot.DO_UPDATE";
	public static final String DO_REPORT_ALARM = "com.ixvirio.hotspot.DO_REPORT_ALARM";
	public static final String DO_PERIODIC_ALIVE_CHECK = "com.ixvirio.hotspot.DO_PERIODIC_ALIVE_CHECK";
	public static final String DO_PERIODIC_QOS_TEST = "com.ixvirio.hotspot.DO_PERIODIC_QOS_TEST";
	public static final String DO_ENABLE_WIFI_CONNECTION_ALARM = "com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM";
	public static final String DO_PERIODIC_RADIO_CONTROL_CHECK = "com.ixvirio.hotspot.DO_PERIODIC_RADIO_CONTROL_CHECK";
	public static final String DO_PERIODIC_ROAMING_CHECK = "com.ixvirio.hotspot.DO_PERIODIC_ROAMING_CHECK";
	public static final String DO_USER_WIFI_DISABLING_ALARM = "com.ixvirio.hotspot.DO_USER_WIFI_DISABLING_ALARM";
	public static final String DO_OFT_SEEN_HOTSPOT_FLOW = "com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW";
	public static final String DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED = "com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED";
	
	public static final String OFT_SEEN_HOTSPOT = "com.ixvirio.hotspot.OFT_SEEN_HOTSPOT";
	public static final String SIGNAL_BELOW_THRESHOLD_ALARM = "com.ixvirio.hotspot.SIGNAL_BELOW_THRESHOLD_ALARM";
	public static final String SIGNAL_OUT_OF_SERVICE_ALARM = "com.ixvirio.hotspot.SIGNAL_OUT_OF_SERVICE_ALARM";

	private static final String SCREEN_UNLOCK_SCANS = "screen-unlock-scans";
	private static final String EXTERNAL_TRIGGER_SCANS = "external-trigger-scans";
	private static final String RADIO_CONTROL_SCANS = "radio-control-scans";
	private static final String POWER_DISCONNECT_SCANS = "power-disconnect-scans";
	private static final String LAST_BROADCAST_INTENT_ACTION = "last-broadcast-intent-action";
	private static final String IS_SCREEN_ON = "is-screen-on";
	private static final String LAST_UPDATE_TIME = "last-update-time";
	private static final String WIFI_ENABLED_AT_POWER_EVENT = "wifi-enabled-at-power-event";
	private static final String INITIAL_EXTERNAL_TRIGGER_SCANS = "initial-external-trigger-scans";
    private static final String SETTINGS_OUT_OF_SERVICE_ALARM = "signal-out-of-service";
    private static final String SETTINGS_SIGNAL_BELOW_THRESHOLD_ALARM = "signal-below-threshold";
    private static final String QOS_FAILURES = "qos-failures";
    
    private static final String LAST_POSTLOGIN_URL = "last-postlogin-url";
    private static final String LAST_POSTLOGIN_TITLE = "last-postlogin-title";
    private static final String LAST_POSTLOGIN_MESSAGE = "last-postlogin-msg";
    private static final String TC_SCAN_STRIKES = "tc-scan-strikes";
    private static final String JUST_WOKE_UP = "just-woke-up";
    private static final String RSSI_MIN = "rssi-min";
    private static final String RSSI_MAX = "rssi-max";
    private static final String ROAMING_CHECK_ALARM_SET = "roaming-check-alarm-set";

	/**
	 * Static, so this holds whichever Context was last stored, for every instance and for static
	 * code alike.
	 */
	static Context mContext = null;

	private final static int LOCATION_UPDATE_MIN_TIME = 10000; //10 sec
	// Meters
	private final static int LOCATION_UPDATE_MIN_DISTANCE = 10;
	// Maximum location fix age (ms)
	private final static int MAX_FIX_AGE = 60000;
	private static final int MAX_PREFERRED_LIST_SIZE = 100;

	private int EWFN_CPID;

	private HotspotBroadcastReceiver mBroadcastReceiver;
	/**
	 * Volatile so that a handler or looper set on one thread is seen by other threads without a
	 * lock.
	 */
	private volatile ServiceHandler serviceHandler;
	private volatile Looper serviceLooper;

	private boolean mServiceStopRequested = false;
	private boolean mTestNetwork = false;
	
	// Current state of connectivity - true - online, false - offline
	private boolean mNetworkState = false;
	// Current state of wifi - true - enabled, false - disabled
	private boolean mWiFiState = false;
	// true if the SD card is present
	private boolean mSdcardPresent = false;
	// true if the SD card is gone
	private boolean mSdcardGone = false;
	// true if the SD card is ejected
	private boolean mSdcardEjected = false;

	// Which hotspots did we find in the last scan
	private ArrayList<ProfileXMLHandler.HotspotProfile> mFoundHotspots = new ArrayList<ProfileXMLHandler.HotspotProfile>();

	/**
	 * WiFiManager is this package's own type. It is not android.net.wifi.WifiManager, which is
	 * imported only for the WifiLock below.
	 */
	private WiFiManager mWm = null;
	private LocationManager mLm = null;
	/**
	 * Each java.util.Timer runs its tasks on its own background thread, not on serviceLooper.
	 */
	private Timer mLocTimer = null;
	private Location mLastFix = null;
	private boolean mDisconnectOccurred = false;

	private NetworkInfo mNetworkInfo = null;
	private boolean mNoConnectivity = false;
	// Last EXTRA_WIFI_STATE we saw
	private int mWiFiStateExtra = 0;
	private ScanList mScanList = null;
	
	/**
	 * mNotificationAction defaults to 0, which is NOTICE_ACTION_NOTHING.
	 */
	private String mNotificationMsg = null;
	private int mNotificationIcon = 0;
	private int mNotificationAction = 0;

	/**
	 * Count of messages handed to ServiceHandler and not yet finished. Only the handler's finally
	 * block decrements it.
	 */
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
	private Timer mConnectToTimer = null;
	
	private HotspotBlacklist mBlacklist = null;
	private HotspotSessionReporter mSessionReporter;
	private HotspotConnectivityStateStore mConnStore = null;
	private HotspotOftSeenStore mOftSeenStore = null;
	private boolean mClearBlacklist = false;
	
	private boolean mProcessingScanList = false;
	private boolean mProcessingFix = false;
	private boolean mProcessingProfile = false;
	/**
	 * Static, so the last notification is shared across instances and outlives any one of them.
	 */
	private static Notification mLastDisplayedNotification = null;
	private String mCurrentSsid = null;
	private String mCurrentBssid = null;
	private String mLocationBssid = null;
	
	private List<Hotspot.WiFiNetwork> mNetworkList = null;
	
	private boolean mDoAutoConnect = false;

	private boolean mAutoConnectRunning = false;
	private Hotspot.WiFiNetwork mCurrentAutoConnectNetwork = null;
	/**
	 * These final timeouts have no initialiser, so every constructor must assign each of them
	 * exactly once.
	 */
	private final int AUTO_CONNECT_TIMEOUT;
    private final int AUTO_CONNECT_LOGIN_TIMEOUT;
	
	/**
	 * Static like the other wait objects, so auto-connect waits and notifies are shared across
	 * instances.
	 */
	private static Object mAutoConnectWaitObj = new Object();
	
	// Current HOTSPOT_STATUS; -1 until a status is set
	private static int mCurrentStatus = -1;
	
	// Terms and conditions state
	private String mTCSsid;
	private String mTCBssid;
	private int mTCScanStrikes;

	private Bundle mTCBundle;
	private Thread mAutoSignupThread;

	private Thread mQosTestThread;

	private boolean mRegistrationResultPending;

	protected boolean mEulaScreenDisplayed;

	protected boolean mEulaNoticeDisplayed;

	private boolean mNewAutoConnectScanListRequested;

	private Thread mDbUpdateCheckThread;

	private NotificationManager notificationMgr;

	/**
	 * Static and starting at 1, while numAPStateChangeReceived is per instance and starts at 0.
	 * Code that compares the two counters must allow for this.
	 */
	private static int numWiFiStateChangeReceived = 1;

	private WifiManager.WifiLock mWifiLock;

	private long mAliveCheckStart;
	private boolean doingPeriodicAliveCheck;
	private boolean doingPassiveModeReport;
	private int mRssiMin;
	private int mRssiMax;
	private boolean stopFlag;
	/**
	 * Holds the start id last received, which arrives as msg.arg1 in ServiceHandler.
	 */
	private int mStartId;
	private Timer mAliveCheckTimer;
	private Thread mAliveCheckThread;
	private HotspotAnalytics mAnalytics;
	private String mLastPostLoginMessage;
	private String mLastPostLoginTitle;
	private String mLastPostLoginURL;
	private int numAPStateChangeReceived;
	private int removeAtNextScan;
	private HotspotPolicy mHotspotPolicy;
	private Geocoder mGeocoder;
	LocationListener mLocListener;
	/**
	 * Final with no initialiser, so every constructor must create it.
	 */
	private final ExecutorService singleThreadPool;
}
