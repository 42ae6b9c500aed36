package com.ixvirio.hotspot;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixvirio.hotspot.ProfileXMLHandler.HotspotProfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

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

	/**
	 * The running service, or null: set in onCreate once the engine and its blacklist are up,
	 * cleared in onDestroy.
	 */
	private static HotspotService mInstance = null;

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
	private final int AUTO_CONNECT_TIMEOUT = 10000;
	private final int AUTO_CONNECT_LOGIN_TIMEOUT = 30000;
	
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
	 * Static and starting at 1, while numAPStateChangeReceived is per instance and also starts at 1.
	 * Code that compares the two counters must allow for this.
	 */
	private static int numWiFiStateChangeReceived = 1;

	private WifiManager.WifiLock mWifiLock;

	private long mAliveCheckStart;
	private boolean doingPeriodicAliveCheck;
	private boolean doingPassiveModeReport;
	// 1/1 means the RSSI range has not been set yet
	private int mRssiMin = 1;
	private int mRssiMax = 1;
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
	private int numAPStateChangeReceived = 1; // number of AP state changes
												// received
	private int removeAtNextScan = -1;
	private HotspotPolicy mHotspotPolicy;
	private Geocoder mGeocoder;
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
	/**
	 * A field initializer, so the executor exists before the first onStartCommand call.
	 */
	private final ExecutorService singleThreadPool = Executors.newSingleThreadExecutor();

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

	public static HotspotService getInstance() {
		return mInstance;
	}

	/**
	 * Page opened in the browser to sign in on a network that fails the alive check.
	 */
	public String getAliveServiceUrl() {
		return getString(R.string.wifi_manual_login_url);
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
				mInstance = this;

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
        mInstance = null;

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
	    	// A missing extra defaults to WifiManager.WIFI_STATE_UNKNOWN.
	    	int state = intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN);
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
	    	if (getGlobalTCAccepted() && mOftSeenStore != null && mOftSeenStore.isNotificationPending()) {
	            mOftSeenStore.setLastSentIntent(mOftSeenStore.getPendingNotificationSSID(),
	            		mOftSeenStore.getPendingNotificationBSSID(),
	                                				HotspotUtil.timeNow());
	            mOftSeenStore.setNotificationPending(null, null, false);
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
            // This mirrors the BootCompleted handling: the send time is recorded for the pending
            // network, then the pending notice is cleared.
            if (mOftSeenStore != null) {
                mOftSeenStore.setLastSentIntent(mOftSeenStore.getPendingNotificationSSID(),
                		mOftSeenStore.getPendingNotificationBSSID(),
																HotspotUtil.timeNow());
                mOftSeenStore.setNotificationPending(null, null, false);
            }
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
			boolean apModeEnabled = intent.getBooleanExtra("enabled", false);
			TrafficStats.setAPModeEnabled(mContext, apModeEnabled);
			if (apModeEnabled) {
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
			boolean airplaneModeOn = intent.getBooleanExtra("state", false);
			if (airplaneModeOn) {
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

    //
    // Shows the dialog for an often seen hotspot
    // 
    protected void handleOftSeenHotspotFlow(Intent intent){
    	OftSeenHotspotDialog.createDialog(mContext, intent);
    }
    
    private synchronized boolean selectWiFiManager() {
        if (mWm != null) {
            return true;
        }
        // The WiFi manager class is named in resources and needs a public constructor taking a
        // Context; on any failure mWm stays null and the next call tries again.
        String clsname = getResources().getString(R.string.wifi_manager_class);
        if (clsname != null) {
            try {
                Class<?> cls = Class.forName(clsname);
                Constructor<?> ctor = cls.getConstructor(Context.class);
                mWm = (WiFiManager) ctor.newInstance(this);
            } catch (ClassNotFoundException e) {
                Hotspot.hotspotLog("HotspotService", "Unable to find WiFi Manager class: " + clsname);
            } catch (NoSuchMethodException e) {
                Hotspot.hotspotLog("HotspotService", "Unable to find compatible constructor for "
                        + clsname);
            } catch (InstantiationException e) {
                Hotspot.hotspotLog("HotspotService", "Unable to create WiFi Manager instance for " + clsname);
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "Exception creating WiFi Manager (" + clsname + "): "
                        + e.toString());
            }
        }
        // The lock is created only with a working manager, so mWifiLock may be null.
        if (mWm != null) {
            mWifiLock = mWm.createWifiLock(WifiManager.WIFI_MODE_FULL, "HotspotService");
        }
        return mWm != null;
    }
    
    /**
     * Decide if we should try open networks that are not already stored as
     * profiles.
     * 
     * @return true if we should try open networks, false if not.
     */
    private boolean parseScanListAllowAllOpen() {
        // Rule 1 allows open networks only without cell data, rule 2 always, any other value
        // never.
        int rule = getTryNewNetworks();
        boolean cellDataAvailable = cellDataAvailable();
        Hotspot.hotspotLog("HotspotService", "parseScanListAllowAllOpen rule " + rule + " "
                + cellDataAvailable);
        if (rule == 1) {
            return !cellDataAvailable;
        } else {
            return rule == 2;
        }
    }
    
    private HotspotProfile getProfile(HotspotDB db, SSID ssid, boolean secure) {
        String rawSsid = ssid.toString();
        // A null return makes the caller treat the network as having no stored profile.
        if (HotspotUtil.isStaticallyBlacklisted(mContext, rawSsid)) {
            return null;
        } else {
            return db.getProfile(ssid, secure);
        }
    }

    /**
     * Synchronized so database opens, including forced ones during rebuild, do not overlap.
     */
    private synchronized HotspotDB openHotspotDB(boolean force) {
        HotspotDB db = new HotspotDB(mContext, force);
        db.dbOpen();
        return db;
    }

    private HotspotDB openHotspotDB() {
        return openHotspotDB(false);
    }

    private HotspotDB parseScanList(HotspotDB db, List<ScanResult> scanlist) {
        if (scanlist != null) {
            boolean foundtc = false;
            boolean tryAllOpenList = parseScanListAllowAllOpen();
            ArrayList<HotspotProfile> probeList = new ArrayList<HotspotProfile>();
            boolean easywifiEnabled = mHotspot.hotspotEasywifiNetworkIsEnabled();
            Hotspot.hotspotLog("HotspotService", "removeAtNextScan " + removeAtNextScan);
            if (removeAtNextScan != -1) {
                WifiConfiguration cmpCfg = getConfiguredNetwork(removeAtNextScan);
                if (cmpCfg != null) {
                    // The pending network is removed only once it is no longer the current
                    // connection; otherwise removeAtNextScan stays set and is retried on the next
                    // scan.
                    if (cmpCfg.status != WifiConfiguration.Status.CURRENT) {
                        Hotspot.hotspotLog("HotspotService", "remove " + cmpCfg.networkId);
                        mWm.removeNetwork(cmpCfg.networkId);
                        removeAtNextScan = -1;
                    }
                }
            }
            boolean externalDb = db.usingExternal();
            for (ScanResult res : scanlist) {
                try {
                    SSID ssid;
                    if (res.SSID == null) {
                        continue;
                    }
                    // SSID bytes come from the platform default charset.
                    ssid = new SSID(res.SSID.getBytes());
                    if (!foundtc) {
                        if (mTCSsid != null && ssid.getString().equals(mTCSsid)) {
                            foundtc = true;
                        }
                    }
                    boolean secure = HotspotUtil.hasSecureCapabilities(res.capabilities);
                    HotspotProfile prof = getProfile(db, ssid, secure);
                    if (prof != null) {
                        // With the EasyWiFi network disabled, its own profiles are skipped, and so
                        // are cpid 0 profiles unless the database is external.
                        if (!easywifiEnabled) {
                            if (prof.cpid == EWFN_CPID) {
                                continue;
                            }
                            if (prof.cpid == 0 && !externalDb) {
                                continue;
                            }
                        }
                        // BSSIDs are stored without colons, the form the blacklist checks use.
                        prof.bssid = res.BSSID.replaceAll(":", "");
                        prof.ssidBlacklisted = isInBlacklist(ssid.getString());
                        prof.bssidBlacklisted = isInBlacklist(ssid.getString(), prof.bssid);
                        prof.secure = secure;
                        mFoundHotspots.add(prof);
                    } else {
                        if (tryAllOpenList && !secure) {
                            prof = new HotspotProfile();
                            prof.ssid = HotspotUtil.hexString(res.SSID);
                            prof.bssid = res.BSSID.replaceAll(":", "");
                            prof.ssidBlacklisted = isInBlacklist(ssid.getString());
                            prof.bssidBlacklisted = isInBlacklist(ssid.getString(), prof.bssid);
                            prof.secure = false;
                            probeList.add(prof);
                        }
                    }
                } catch (Exception e) {
                    Hotspot.hotspotLog("HotspotService", "Skipping scan list item (" + e + ")");
                }
            }
            // Until the global T&C is accepted, matches only trigger the EULA and are dropped, the
            // probe list is discarded, and the database corruption check below is skipped by the
            // early return.
            if (!getGlobalTCAccepted()) {
                if (mFoundHotspots.size() > 0) {
                    Hotspot.hotspotLog("HotspotService", "Display global EULA (found "
                            + mFoundHotspots.size() + " matching SSIDs)");
                    showGlobalEULA();
                    mFoundHotspots.clear();
                }
                return db;
            } else {
                mFoundHotspots.addAll(probeList);
                String carrierPreferredSsids = mHotspot.hotspotGetPreferredPartnersNetworks();
                if (carrierPreferredSsids != null && carrierPreferredSsids.trim().length() > 0) {
                    String[] carrierSsids = carrierPreferredSsids.trim().split(",");
                    ArrayList<HotspotProfile> carrierProfiles = new ArrayList<HotspotProfile>();
                    for (ScanResult res : scanlist) {
                        try {
                            for (int i = 0; i < carrierSsids.length; i++) {
                                // Carrier SSIDs are compared in their hex string form, not as raw
                                // text.
                                if (carrierSsids[i].equals(HotspotUtil.hexString(res.SSID))) {
                                    if (!isInBlacklist(carrierSsids[i])) {
                                        HotspotProfile tempProf = new HotspotProfile();
                                        tempProf.ssid = carrierSsids[i];
                                        tempProf.bssid = res.BSSID.replaceAll(":", "");
                                        Hotspot.hotspotLog("HotspotService",
                                                "Adding carrier preferred network " + tempProf.ssid);
                                        carrierProfiles.add(tempProf);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Hotspot.hotspotLog("HotspotService", "Skipping scan list item (" + e + ")");
                        }
                    }
                    // Any visible carrier preferred SSID replaces the whole found list, so stored
                    // profiles and open probes are not tried while one is in range.
                    if (carrierProfiles.size() > 0) {
                        mFoundHotspots.clear();
                        mFoundHotspots.addAll(carrierProfiles);
                        trimPreferredList(-1, false);
                    }
                }
                if (!foundtc && mTCSsid != null) {
                    // The T&C network must be missing from three scans before its notifications,
                    // blacklist entry and saved state are cleared; one missed scan is not enough.
                    if (incTCScanStrikes() > 2) {
                        hideTCNotification();
                        hidePostLoginNotification();
                        deleteFromBlacklist(mTCSsid, mTCBssid);
                        setTCNetwork(null, null, null, 0);
                    }
                } else if (mTCSsid == null) {
                    hideTCNotification();
                }
            }
            // Rebuild only when errors were seen, the shipped database is not itself corrupt, and
            // the database in use is reachable; startInitialDbSetup gates this so
            // endInitialDbSetup must always run.
            if (db.errors()
                    && !db.initialDbCorrupt()
                    && ((db.usingExternal() && HotspotDB.isExternalDbAvailable(mContext)) || !db
                            .usingExternal())) {
                if (startInitialDbSetup()) {
                    try {
                        Hotspot.hotspotLog("HotspotService", "Database corrupt, rebuilding");
                        db.dbClose();
                        if (db.usingExternal()) {
                            boolean ok = HotspotDB.deleteExternalDb(mContext);
                            if (ok) {
                                Hotspot.hotspotLog("HotspotService", "Deleted external db file");
                            }
                            // After the external file is deleted a normal open is enough; the
                            // internal database needs a forced open.
                            db = openHotspotDB();
                        } else {
                            db = openHotspotDB(true);
                        }
                        db.clearErrors();
                        doDbUpdateCheck();
                    } catch (Throwable t) {
                        Hotspot.hotspotLog("HotspotService", "Throwable setting up initial db: "
                                + t.toString());
                        t.printStackTrace();
                    } finally {
                        endInitialDbSetup();
                    }
                }
            }
        }
        return db;
    }

    private void resetInvisibleFailedLoginEntries(List<ScanResult> scanlist) {
        if (scanlist == null || mBlacklist == null) {
            return;
        }
        ArrayList<HashMap<String, String>> faillist = mBlacklist.getFailedLoginEntries();
        if (faillist == null || faillist.size() == 0) {
            return;
        }
        for (ScanResult res : scanlist) {
            try {
                if (res.SSID == null) {
                    continue;
                }
                SSID ssid = new SSID(res.SSID.getBytes());
                String bssid = res.BSSID.replaceAll(":", "");
                for (HashMap<String, String> faitem : faillist) {
                    String local_ssid = faitem.get("ssid");
                    String local_bssid = faitem.get("bssid");
                    // A failed login entry without an ssid or bssid throws here and skips the rest
                    // of this scan item.
                    if (local_ssid.equals(ssid.getString()) && local_bssid.equals(bssid)) {
                        faitem.put("found", "yes");
                    }
                }
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "Skipping scan list item (" + e + ")");
            }
        }
        for (HashMap<String, String> faitem : faillist) {
            String local_ssid = faitem.get("ssid");
            String local_bssid = faitem.get("bssid");
            // Entries not matched by any visible SSID and BSSID pair are dropped from the failed
            // login list.
            if (!faitem.containsKey("found")) {
                Hotspot.hotspotLog("HotspotService", "No longer visible " + local_ssid + " " + local_bssid
                        + " removed from failed login list");
                deleteFromBlacklist(local_ssid, local_bssid);
            }
        }
    }

    private void parseFoundHotspots() {
        if (!autoConnectEnabled()) {
            return;
        }
        // A non-negative try-new-networks rule together with manual connect disables automatic
        // joining.
        if (getTryNewNetworks() >= 0 && manualConnect()) {
            return;
        }
        WifiInfo inf = mWm.getConnectionInfo();
        // Nothing is added while WiFi is already connected.
        if (HotspotUtil.isWifiConnected(mContext, inf)) {
            return;
        }
        for (HotspotProfile prof : mFoundHotspots) {
            if (prof != null && prof.ssid != null) {
                if (isNetworkAlreadyEnabled(prof.ssid, prof.secure)) {
                    Hotspot.hotspotLog("HotspotService", "Already enabled: " + prof.ssid.toString());
                } else if (!isInPermanentBlacklist(prof.ssid) && (!isInBlacklist(prof.ssid)
                        || !isBssidBlacklistedEntryVisible(prof)
                        && !isCarrierPreferred(HotspotUtil.hexString(prof.ssid))
                        || mBlacklist.isProfileInstalled(prof.ssid, prof.bssid))) {
                    if (HotspotUtil.isNetworkDisabled(mContext, prof.ssid)) {
                        Hotspot.hotspotLog("HotspotService", "Enabling " + prof.ssid.toString());
                        HotspotUtil.enableNetworkEntry(mContext, prof.ssid);
                    } else {
                        Hotspot.hotspotLog("HotspotService", "Adding " + prof.ssid.toString());
                        HotspotUtil.addNetworkEntry(mContext, prof, false);
                    }
                    // Only the first eligible profile is enabled or added per call; the rest wait
                    // for a later scan.
                    break;
                } else {
                    Hotspot.hotspotLog("HotspotService", "Blacklisted: " + prof.ssid.toString());
                }
            } else {
                Hotspot.hotspotLog("HotspotService", "Profile SSID is null?");
            }
        }
    }
    
    private boolean doHotspotLogin() {
        boolean ret = false;

        if (!getGlobalTCAccepted()) {
            return ret;
        }

        if (!selectWiFiManager()) {
            return ret;
        }
        // Acquired only if not already held, so repeated logins do not stack holds.
        if (mWifiLock != null && !mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
        // In passive mode no login is made; the network test is counted as outstanding work.
        if (passiveMode()) {
            Hotspot.hotspotLog("HotspotService", "Passive mode: trigger alive instead of login");
            hotspotTestNetwork();
            ret = true;
        } else {
            WifiInfo inf = mWm.getConnectionInfo();
            if (inf.getSSID() == null || inf.getBSSID() == null) {
                Hotspot.hotspotLog("HotspotService", "Not doing login for null ssid or bssid");
            } else {
                SSID ssid = new SSID(inf);
                // A reconnect to the T&C network waits for acceptance instead of logging in.
                if (mTCSsid != null && mTCBssid != null && ssid.getString().equals(mTCSsid)
                        && ssid.getBssid().equals(mTCBssid)) {
                    Hotspot.hotspotLog("HotspotService",
                            "Not doing login for reconnect to T&C network - wait for acceptance");
                } else {
                    handlePeriodicWrcReport();
                    mHotspot.hotspotLogin(inf);
                    ret = true;
                }
            }
        }
        return ret;
    }

    private boolean hasNumberChanged() {
        boolean ret = false;
        // In airplane mode the number is never treated as changed.
        if (!HotspotUtil.isAirplaneMode(mContext)) {
            SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            String savedpn = prefs.getString("phonenumber", null);
            String currentpn = getPhoneNumber(mContext);
            // Saved number present but current unreadable counts as unchanged; with neither known,
            // only an incomplete signup counts as changed.
            if (savedpn == null && currentpn == null) {
                if (!isSignupComplete(mContext)) {
                    ret = true;
                }
            } else if (savedpn == null && currentpn != null) {
                ret = true;
            } else if (savedpn != null && currentpn == null) {
                // do nothing
            } else if (!savedpn.equals(currentpn)) {
                ret = true;
            }
        }
        return ret;
    }

    
    private synchronized void checkAutoSignup() {
        Hotspot.hotspotLog("HotspotService", "checkAutoSignup");
        if (!HotspotUtil.isAirplaneMode(mContext)) {
            // Only one auto-signup thread exists at a time; a CPID change is handled only when no
            // signup is started.
            if (isSignupComplete(mContext) || !getResources().getBoolean(R.bool.auto_signup)
                    || (mAutoSignupThread != null)) {
                if (cpidChanged()) {
                    handleCpidChange();
                }
            } else {
                mAutoSignupThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Hotspot.hotspotLog("HotspotService", "Auto-signup started");
                            doAutoSignup();
                            Hotspot.hotspotLog("HotspotService", "Auto-signup completed");
                        } catch (Throwable t) {
                            Hotspot.hotspotLog("HotspotService", "Throwable in auto-signup thread: "
                                    + t.toString());
                            t.printStackTrace();
                        } finally {
                        	// Cleared in finally so a failed signup does not block later checks.
                        	mAutoSignupThread = null;
                            mOutstandingThreads.decrementAndGet();
                            signalWaitObject();
                        }
                    }
                };
                // Counted before start so the decrement in the thread's finally block can never
                // come first.
                mOutstandingThreads.incrementAndGet();
                mAutoSignupThread.start();
            }
        }
    }
    
    private boolean isInScanList(String bssid) {
        boolean ret = false;
        Hotspot.hotspotLog("HotspotService", "isInScanList(" + bssid + ")");
        float limit_percent = (float) mHotspot.hotspotGetRSSiLimitPercent();
        // Signal threshold as a percentage of the way from mRssiMin to mRssiMax, e.g. min -90, max
        // -40, 20 percent gives delta 10 and level -80 dBm.
        float delta = ((float) (mRssiMax - mRssiMin)) * (limit_percent / 100.0f);
        float level = mRssiMin + delta;
        // Only the first entry with a matching BSSID is tested; a weaker duplicate ends the search
        // as false.
        for (ScanResult sr : mScanList.getActive()) {
            String b = sr.BSSID.replaceAll(":", "");
            if (b.equals(bssid)) {
                Hotspot.hotspotLog("HotspotService", "isInScanList(" + bssid
                        + ") matched; checking level " + sr.level);
                if (sr.level >= level) {
                    ret = true;
                }
                break;
            }
        }
        return ret;
    }

    private void startGps(String bssid) {
        Hotspot.hotspotLog("HotspotService", "startGps(" + bssid + "); mLocationBssid=" + mLocationBssid);
        // No new location fix while the last reported network is the requested one or is still
        // visible above the signal threshold.
        if (mLocationBssid != null && (mLocationBssid.equals(bssid) || isInScanList(mLocationBssid))) {
            Hotspot.hotspotLog("HotspotService",
                    "Don't request location report: last reported network still visible");
            return;
        }
        setLocationBssid(bssid);
        if (getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getBoolean(
                "report-locations", true)
                && mLm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Updates at most every 10 s or 10 m, delivered on the main looper.
            mLm.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, mLocListener,
                    getMainLooper());
            // The old timer's task will never run, so the count it added is released here instead.
            if (mLocTimer != null) {
                mLocTimer.cancel();
                mOutstandingThreads.decrementAndGet();
            }
            mLocTimer = new Timer();
            // The timer stops GPS after hotspotGetGpsTimeout seconds and releases its outstanding
            // count; it also clears mLocTimer so a later startGps does not decrement a second
            // time.
            mLocTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        Hotspot.hotspotLog("HotspotService", "Location timer expired: giving up on GPS");
                        mLm.removeUpdates(mLocListener);
                    } finally {
                        if (mLocTimer != null) {
                            mLocTimer.cancel();
                            mLocTimer = null;
                        }
                        mOutstandingThreads.decrementAndGet();
                        signalWaitObject();
                    }
                }
            }, mHotspot.hotspotGetGpsTimeout() * 1000);
            mOutstandingThreads.incrementAndGet();
        }
    }
    
	/**
	 * Handle hotspot state changes
	 * @param state
	 * @param i
	 */
	private void handleHotspotState(int state, Intent i) {
		try {
			int status = -1;
			boolean complete = false;

			cancelConnectionTimer();

			String ssid = i.getStringExtra("ssid");
			String bssid = i.getStringExtra("bssid");
			
			long aliveCheckLatency = -1;

			switch (state) {
			case LOGIN_STARTED: {
				if (!isInScanList(bssid))
					mScanList.updatePendingResult(bssid);
				if (mAutoConnectRunning) 
					Hotspot.hotspotLog("HotspotService", "AC login started - notify");
				status = 0;
				if (ssid != null && !isInPermanentBlacklist(ssid) && !doingPeriodicAliveCheck) {
					postNotification(getString(R.string.wifi_logging_in) + " "  + HotspotUtil.unhexString(ssid), R.drawable.status_updating, 0);
					setCurrentQosScore(mContext, 0);
				}
				
				mDisconnectOccurred = false;
			}
				break;

			case LOGIN_FAILED: {
			    
				if ((mWifiLock != null) && mWifiLock.isHeld()) {
					mWifiLock.release();
				}
				
				if (mCurrentAutoConnectNetwork != null)
					mCurrentAutoConnectNetwork.status = 4;
				status = 3;
				String msg;
				if (ssid != null) {
					msg = getString(R.string.wifi_login_failed) + " "  + HotspotUtil.unhexString(ssid);
				} else {
					msg = getString(R.string.wifi_login_failed_no_ssid);
				}
				// only show the notification if we don't find out we have disconnected after failing to log in
				if( !mDisconnectOccurred){
					postNotification(msg, R.drawable.status_offline, 1);
				}
				
				Hotspot.hotspotLog("HotspotService", "LOGIN FAILED - mDisconnectOccurred " + mDisconnectOccurred +
				                         " bypassBlacklist " + bypassBlacklist());
				if(!mDisconnectOccurred || (mDisconnectOccurred && isConfigDisabled(mCurrentSsid, false))){
					if (i.getBooleanExtra("blacklisted", false)) {
						if (!isInPermanentBlacklist(ssid, bssid))
							_disableNetwork(ssid, bssid, false);
					} else {
						if (!bypassBlacklist())
							addToBlacklist(ssid, bssid);
					}
				}
				
				if (mAutoConnectRunning)
					Hotspot.hotspotLog("HotspotService", "AC login failed");
				else
					setBypassBlacklist(false);
					
				setCurrentNetwork(null, null);
				setQosFailures( 0 );
				
				complete = true;
			}
				break;

			case LOGIN_NO_ACCOUNT: {
				
				if ((mWifiLock != null) && mWifiLock.isHeld()) {
					mWifiLock.release();
				}
				
				if (mCurrentAutoConnectNetwork != null)
					mCurrentAutoConnectNetwork.status = 2;
				status = 2;

				// support manual login for configured products
				if (!mContext.getResources().getBoolean(
						R.bool.wifi_manual_login_for_no_account) || isInProfileDb(ssid, bssid)) {

					postNotification(getString(R.string.wifi_no_account) + " "
							+ HotspotUtil.unhexString(ssid), R.drawable.status_offline,
							1);
				} else {
					postNotification(getString(R.string.wifi_manual_login) + " "
							+ HotspotUtil.unhexString(ssid), R.drawable.status_offline,
							3);
				}

				if (!bypassBlacklist())
					addToBlacklist(ssid, bssid);
				if (mAutoConnectRunning)
					Hotspot.hotspotLog("HotspotService", "AC login no account");
				else
					setBypassBlacklist(false);

				setCurrentNetwork(null, null);
				setQosFailures( 0 );

				complete = true;
			}

				break;

			case LOGIN_NONE_REQUIRED:
			case LOGIN_SUCCESSFUL: {
				mHotspot.hotspotSaveState();

				if (!bypassBlacklist() && !doingPeriodicAliveCheck) {
				    mSessionReporter.updateSessionStartValues(System.currentTimeMillis()/1000, ssid, bssid);
		            setQosTest();
		            cancelQosTest(mContext);
		            schedulePeriodicQosTest(mContext);
				
					if (HotspotUtil.isWifiAppEnabled(mContext)) {
						SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
						SharedPreferences.Editor prefedit = prefs.edit();

						prefedit.putInt("wifi-connection-count", prefs.getInt("wifi-connection-count", 0) + 1);
						prefedit.commit();
					}

					long period = mHotspot.hotspotGetAliveCheckPeriod();
					if (period <= 0) {
						period = 300L;
					}
					mSessionReporter.schedulePeriodicAliveCheck(period);
				}
				
				if ((mWifiLock != null) && mWifiLock.isHeld()) {
					mWifiLock.release();
				}
				
				setTCNetwork(null, null, null, 0);
				
				// Start a location fix for this access point
				if (!doingPeriodicAliveCheck) {
					startGps(bssid);
				}
				
				hideTCNotification();
				
				if (mCurrentAutoConnectNetwork != null)
					mCurrentAutoConnectNetwork.status = 1;
				status = 1;

				if (ssid != null) {
					String ssidString = HotspotUtil.unhexString(ssid);
					postNotification(getString(R.string.wifi_logged_in) + " " + ssidString,
							R.drawable.status_online, 2);
					
					deleteFromBlacklist(ssid, null);
					
					String rawmsg = mHotspot.hotspotGetPostLoginMessage(ssidString.getBytes(), bssid);
					if(rawmsg != null && rawmsg.length() > 0){
	                    try{
	                        String msg = null;
	                        String url = null;
	                        String elements[] = rawmsg.split("\u0001");
	                        if(elements != null) {
	                            if(elements.length > 0) msg = elements[0];
	                            if(elements.length > 1) url = elements[1];
	                        }
	                        if(msg != null) {
	                            String title = ssidString;
	                            int idx = msg.indexOf(": ");
	                            if (idx >= 0){
	                                title = msg.substring(0,idx);
	                                msg = msg.substring(idx+2);
	                            }
	                            
	                            if ((mLastPostLoginMessage == null) && (mLastPostLoginTitle == null) && (mLastPostLoginURL == null)) {
	                                displayPostLoginNotification(msg, title, url, R.drawable.post_login_icon);
	                            } else {
	                                if (doingPeriodicAliveCheck) {
	                                	if( ((mLastPostLoginMessage != null) && !mLastPostLoginMessage.equals(msg)) ||
	                                			((mLastPostLoginTitle != null) && !mLastPostLoginTitle.equals(title)) ||
	                                					((mLastPostLoginURL != null) && !mLastPostLoginURL.equals(url)) ) {
	                                		displayPostLoginNotification(msg, title, url, R.drawable.post_login_icon);
	                                	}
	                                } else {
	                                    displayPostLoginNotification(msg, title, url, R.drawable.post_login_icon);	                                    
	                                }
	                            }
	                        }
	                    } catch(Exception e) {
	                        Hotspot.hotspotLog("HotspotService", "Exception processing DNS message: " + rawmsg + " => " + e.toString());
	                    }
	                } else {
	                    Hotspot.hotspotLog("HotspotService", "Null/zero length venue message from server");
	                }

					HashMap<String, String> haparms = new HashMap<String, String>();
					haparms.put("ssid", ssid);
					mAnalytics.sendEvent("wifi connected", haparms);
				}
				
				if (!mAutoConnectRunning)
					setBypassBlacklist(false);

				updatePassiveModeReportTime(HotspotUtil.timeNow() + PASSIVE_MODE_REPORT_SUCCESS_DELAY);
				Hotspot.hotspotLog("HotspotService", "Passive mode: report success, set delay to 86400000");
				
				mAnalytics.eventsSent();

				doDbUpdateCheck();
				
				setProfileUpdate();
				
				complete = true;
			}

				break;

			case LOGOUT_FAILED: {
				status = 3;
				postNotification(getString(R.string.wifi_logout_failed) + " "
						+ HotspotUtil.unhexString(ssid), R.drawable.status_online,
						2);

				complete = true;

			}

				break;

			case LOGOUT_STARTED: {
				status = 4;
				postNotification(getString(R.string.wifi_logging_out) + " "
						+ HotspotUtil.unhexString(ssid), R.drawable.status_updating,
						0);

				setCurrentNetwork(null, null);
				setQosFailures( 0 );

			}

				break;

			case LOGOUT_SUCCESSFUL: {
				status = 5;
				postNotification(getString(R.string.wifi_logged_out) + " "
						+ HotspotUtil.unhexString(ssid), R.drawable.status_updating,
						1);

				complete = true;
			}

				break;

			case TEST_SUCCESSFUL: {
				mAliveCheckThread = null;
				if (mAliveCheckTimer != null) {
					mAliveCheckTimer.cancel();
					mOutstandingThreads.decrementAndGet();
					mAliveCheckTimer = null;
				}
				
				if (selectWiFiManager()) {
					WifiInfo wi = mWm.getConnectionInfo();
					if (HotspotUtil.isWifiConnected(mContext, wi)) {
						status = 1;
						aliveCheckLatency = HotspotUtil.timeNow() - mAliveCheckStart;				
					} else
						status = 7;
						
					if (isCurrentConnectionBlacklisted()) {
						Hotspot.hotspotLog("HotspotService", "Network is alive - clear its blacklist");					
						deleteFromBlacklist(new SSID(wi).getString(), null);
					}
					
					if (ssid != null && status == 1 && getGlobalTCAccepted() 
						&& !passiveMode()&& mHotspot.hotspotEasywifiNetworkIsEnabled() 
						&& autoConnectEnabled())
						postNotification(getString(R.string.wifi_logged_in) + " "
								+ HotspotUtil.unhexString(ssid), R.drawable.status_online,
								2);
					
					updatePassiveModeReportTime(HotspotUtil.timeNow() + PASSIVE_MODE_REPORT_SUCCESS_DELAY);
					Hotspot.hotspotLog("HotspotService", "Passive mode: report success, set delay to 86400000");
					
					mAnalytics.eventsSent();

					complete = true;
				}
			}
				break;

			case TEST_FAILED: {
				mAliveCheckThread = null;
				if (mAliveCheckTimer != null) {
					mAliveCheckTimer.cancel();
					mOutstandingThreads.decrementAndGet();
					mAliveCheckTimer = null;
				}

				status = 3;

				if (isCurrentConnectionBlacklisted() && !isInLoginFailList(ssid, bssid)) {
					Hotspot.hotspotLog("HotspotService", "Network is not alive - reapply blacklist");
					reapplyBlacklist();
				}

				if (!mDisconnectOccurred && HotspotUtil.isWifiConnected(mContext, null)) {
					if (!bypassBlacklist())
						addToBlacklist(ssid, bssid);
				}
				
				if (!doingPassiveModeReport)
					postNotification(getString(R.string.wifi_limited_connectivity), R.drawable.status_offline, 0);

				updatePassiveModeReportTime(HotspotUtil.timeNow() + PASSIVE_MODE_REPORT_FAILURE_DELAY);
				Hotspot.hotspotLog("HotspotService", "Passive mode: report failure, set delay to 300000");
				
				complete = true;
			}
				break;

			case TEST_STARTED: {
				if (ssid != null && bssid != null) {
					if (!isInScanList(bssid))
						mScanList.updatePendingResult(bssid);
				}
			}
			status = 8;
				break;

			case LOGIN_NEED_TC_ACCEPT: {
			    
				if ((mWifiLock != null) && mWifiLock.isHeld()) {
					mWifiLock.release();
				}
				
				Hotspot.hotspotLog("HotspotService", "LOGIN_NEED_TC_ACCEPT");

				status = 3;
				if (mCurrentAutoConnectNetwork != null)
					mCurrentAutoConnectNetwork.status = 3;
				if (mAutoConnectRunning) 
					Hotspot.hotspotLog("HotspotService", "AC login need terms - notify");
				
				if (!isSignupComplete(mContext)) {
					Hotspot.hotspotLog("HotspotService", "Blacklist T&C network before signup is complete");
			        addToBlacklist(ssid, bssid);
			        complete = true;
				} else {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							Toast.makeText(mContext, getResources().getString(R.string.wifi_available_check_notice), Toast.LENGTH_LONG).show();
						}
					});
					
					Bundle b = new Bundle();
					b.putString("ssid", ssid);
					b.putString("bssid", bssid);

					// terms message and optional URL, separated by \u0001
					String rawmsg = _getTC(HotspotUtil.unhexString(ssid), bssid);
					if (rawmsg != null) {
						StringTokenizer tok = new StringTokenizer(rawmsg, "\u0001");
						String url = null;
						try {
							String tcmsg = tok.nextToken();
							if (tok.hasMoreTokens())
								url = tok.nextToken();
							if (tcmsg != null)
								b.putString("msg", tcmsg);
							if (url != null)
								b.putString("url", url);
						} catch (NoSuchElementException e) {
							Hotspot.hotspotLog("HotspotService", "invalid message from DNS: " + rawmsg);
						} catch (Exception e) {
							Hotspot.hotspotLog("HotspotService", "Exception processing DNS message: " + rawmsg + " => " + e.toString());
						}
					}

					setTCNetwork(ssid, bssid, b, 0);
					Hotspot.hotspotLog("HotspotService", "Calling postNotification with bundle " + b);

					displayTCNotification(getString(R.string.hotspot_tc_notification), HotspotUtil.unhexString(ssid), R.drawable.post_login_icon, b);
					if (!isInBlacklist(ssid)) {
						_disableNetwork(ssid, bssid, true);
					} else {
						postNotification(getString(R.string.wifi_connected), R.drawable.status_offline, 0);
						setCurrentNetwork(null, null);
					}
					
					complete = true;
				}
				
			}
				break;

			default: {
			    if ((mWifiLock != null) && mWifiLock.isHeld()) {
					mWifiLock.release();
				}
				status = -1;
			}
				break;
			}

			Intent in = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");

			if (status == 1) {
				in.putExtra("periodic", doingPeriodicAliveCheck);
				
				/*
				 * update our last connected
				 */
				if (mOftSeenStore != null)
					mOftSeenStore.setLastConnected(ssid, bssid);

				if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_monitor_success")) {			
					Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling radio monitor alarm");
					cancelRadioMonitorAlarm();
				}

				if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_enable_at_user_activity") &&
						remainingScreenUnlockScans() != -1) {
					Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling screen unlock timeout scan sequence");				
					setRemainingScreenUnlockScans(-1);
				}
				
				boolean externalTriggered = remainingExternalTriggerScans() != -1;
				if (externalTriggered) {
					Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling external trigger timeout scan sequence");				
					setRemainingExternalTriggerScans(-1);
					
					if (HotspotUtil.externalTriggerNeedsConnectingResponse) {					
						HotspotExternalRadioTriggerDispositionResponse.getInstance(mContext).sendDispositionResponse("Honored");
						HotspotUtil.externalTriggerNeedsScanningResponse = false;
						HotspotUtil.externalTriggerNeedsConnectingResponse = false;
					}					
				}
				
				if (!doingPeriodicAliveCheck){
					in.putExtra("doWiFiCallingSequence", true);
					in.putExtra("external", externalTriggered);
				}
									
				if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_use_connection_timeout_at_power_connect_disconnect") &&
					remainingPowerDisconnectScans() != -1) {					
					Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling power disconnected timeout scan sequence");				
					setRemainingPowerDisconnectScans(-1);
				}
					
				if (remainingRadioControlScans() != -1) {
					Hotspot.hotspotLog("HotspotService",	"X-Radio Cancelling timeout scan sequence");
					cancelRadioControlScans();
				}				
			}
			
			if (state == LOGIN_SUCCESSFUL || state == LOGIN_NONE_REQUIRED || state == LOGIN_NEED_TC_ACCEPT
					|| state == LOGIN_FAILED) {
				 doingPeriodicAliveCheck = false;
			}
			
			if (state == TEST_SUCCESSFUL || state == TEST_FAILED) {
				doingPassiveModeReport = false;
			}

			setCurrentStatus(status);
			
			in.putExtra("status", status);
			in.putExtra("manualconnect", manualConnect());
			in.putExtra("passive", passiveMode());
			if (mCurrentSsid != null)
				in.putExtra("ssid", mCurrentSsid);
			if (mCurrentBssid != null)
				in.putExtra("bssid", mCurrentBssid);
			if (aliveCheckLatency > -1)
				in.putExtra("alivelatency", aliveCheckLatency);

			if (status == 1 && mOftSeenStore != null) {
				mOftSeenStore.setLastConnected(ssid, bssid);
			}
			sendStickyBroadcast(in);
			Hotspot.hotspotLog("HotspotService", "Hotspot Status: " + in);
			
			if (mAutoConnectRunning) {
				try {
					synchronized(mAutoConnectWaitObj) {
						mAutoConnectWaitObj.notify();
					}
				} catch (Exception e) {
					Hotspot.hotspotLog("HotspotService", "runAutoConnect: Exception " + e);
				}
			}
			
			if (complete) {
				mOutstandingThreads.decrementAndGet();
				checkServiceThread();
				signalWaitObject();
			}
		} catch (Exception e) {}
	}

    private int getQosMaxFailures( String ssid, String bssid ) {

        int max_failures;
        String last_failed_bssid = getFailedQosBssid(mContext);
        
        boolean bssid_failure = ( (last_failed_bssid != null) && last_failed_bssid.equals(bssid) );
        
        if( bssid_failure || mBlacklist.isProfileInstalled(ssid, bssid) || (mBlacklist.getBlacklistCount(ssid, bssid) > 0) ) {
            max_failures = mHotspotPolicy.getValueInteger("qos-max-failures-after-blacklist");
            if( max_failures < 0 ) max_failures = 2; // default-min
        } else {
            max_failures = mHotspotPolicy.getValueInteger("qos-max-failures-before-blacklist");
            if( max_failures < 0 ) max_failures = 3; // default
        }
        return max_failures;
    }

	private void doQoSCheck(final String ssid, final String bssid) {
		try {
			// Only one QoS test runs at a time. A non-null thread means one is still active.
			if (isInBlacklist(ssid, bssid) || mQosTestThread != null) {
				return; // already blacklisted or thread active
			}

			if (mProcessingProfile) {
				return;
			}
		} catch (Exception e) {
			return;
		}

		mQosTestThread = new Thread() {
			@Override
			public void run() {
				try {
					String echo_server_ip = HotspotUtil
							.getIp(getString(R.string.echo_server));

					if (echo_server_ip == null) {
						return; // no IP found so no test
					}

					Hotspot.hotspotLog("HotspotService", "Echo server IP "
							+ echo_server_ip);

					double ping_score = mHotspot.hotspotPingTest(
							echo_server_ip,
							mHotspot.hotspotGetQosPingBurst(), 1,
							mHotspot.hotspotGetQosPingWeight());

					// A zero ping score counts as a failed check and goes to the failure branch.
					if (ping_score != 0) {
						double qos_score;
						double link_score;
						qos_score = mHotspot.hotspotGetQosScore(
								ping_score,
								mHotspot.hotspotGetQosPingWeight(),
								HotspotUtil.getWifiLinkSpeed(mContext),
								mHotspot.hotspotGetQosLinkMax(),
								mHotspot.hotspotGetQosLinkWeight());
						link_score = mHotspot
								.hotspotGetQosLinkScore(
										HotspotUtil
												.getWifiLinkSpeed(mContext),
										mHotspot.hotspotGetQosLinkMax(),
										mHotspot
												.hotspotGetQosLinkWeight());
						Hotspot
								.hotspotLog("HotspotService",
										"qos_report=," + new SSID(ssid).toString() + ","
												+ ping_score + ","
												+ link_score + ","
												+ qos_score);
						// The report holds space-separated fields: ping avg, stddev, pings sent,
						// pings answered, link speed and QoS score. Commas are replaced because
						// the default locale may use them as the decimal mark.
						mHotspot.hotspotQoSReport(
										mContext,
										new StringBuilder(String.format(
													"%.3f",
													mHotspot.hotspotGetPingAvg()).replace(',', '.'))
										.append(' ')
										.append(String
														.format(
																"%.3f",
																mHotspot.hotspotGetPingStddev()).replace(',', '.'))
										.append(' ')
										.append(mHotspot.hotspotGetPingNpings())
										.append(' ')
										.append(mHotspot.hotspotGetPingNsuccess())
										.append(' ')
										.append(HotspotUtil.getWifiLinkSpeed(mContext))
										.append(' ')
										.append(String.format("%.3f", qos_score).replace(',','.'))
										.toString());

						setCurrentQosScore(mContext, qos_score);

						HashMap<String, String> haparms = new HashMap<String, String>();
						haparms.put("score",
								String.format("%.1f", qos_score).replace(',', '.'));
						mAnalytics.sendEvent("qos report", haparms);

						if (qos_score < mHotspot.hotspotGetQosThreshold()) {
							int qf = incQosFailures();

							if (qf >= getQosMaxFailures(ssid, bssid)
									&& !isInBlacklist(ssid, bssid)) {
								// A repeat failure of the stored BSSID is tagged MID. A failure of
								// any other BSSID is tagged INIT.
								String tbssid = getFailedQosBssid(mContext);

								if (tbssid != null && tbssid.equals(bssid)) {
									HashMap<String, String> m = new HashMap<String, String>();

									m.put("X-DS-QOE", ssid + ","
											+ bssid + ","
											+ "MID");
									mAnalytics.sendEvent(m);

								} else {
									HashMap<String, String> m = new HashMap<String, String>();

									m.put("X-DS-QOE", ssid + ","
											+ bssid + ","
											+ "INIT");
									mAnalytics.sendEvent(m);

								}
								setFailedQosBssid(mContext, bssid);

								Hotspot
										.hotspotLog("HotspotService",
												"Below QoS threshold - blacklist");
								addToBlacklist(ssid, bssid);
							} else {
								Hotspot
										.hotspotLog("HotspotService",
												"Below QoS threshold - not blacklist; failed "
														+ qf + " of "
														+ getQosMaxFailures(ssid, bssid));
							}
						} else {
							// A passing score clears the stored failed BSSID, lifts any blacklist
							// entry and restarts the failure count.
							setFailedQosBssid(mContext, null);
							if (isInBlacklist(ssid, bssid)) {
								deleteFromBlacklist(ssid, bssid);
							}

							setQosFailures(0);
						}
					} else {
						int qf = incQosFailures();

						qf++;

						if (qf >= getQosMaxFailures(ssid, bssid)
								&& !isInBlacklist(ssid, bssid)) {
							Hotspot.hotspotLog("HotspotService",
									"QoS check failed - blacklist");
							addToBlacklist(ssid, bssid);
						} else {
							Hotspot
									.hotspotLog(
											"HotspotService",
											"QoS check failed - not blacklist; failed"
													+ qf
													+ " of "
													+ getQosMaxFailures(ssid, bssid));
						}
					}
				} catch (Throwable e) {
					// errors end the check quietly
				} finally {
					// Every exit from run, including the early return, clears the field so a later
					// doQoSCheck can start a new test.
					mQosTestThread = null;
					mOutstandingThreads.decrementAndGet();
				}
			}
		};

		// Count before start so the decrement in the thread's finally block always follows a
		// matching increment.
		mOutstandingThreads.incrementAndGet();
		mQosTestThread.start();
	}

	private boolean doHotspotLogout() {
		boolean loggedOut = false;

		Hotspot.hotspotLog("HotspotService", "doHotspotLogout");

		if (mHotspot.hotspotCanLogout()) {
			mHotspot.hotspotLogout(mWm.getConnectionInfo());
			loggedOut = true;
		}
		return loggedOut;
	}

	private void buildLocationReport(List<ScanResult> results) {
		if (results == null) {
			return;
		}

		/*
		 * Check the settings first. It may not be set up for reporting and we
		 * don't want to do any work for nothing.
		 */
		SharedPreferences sp = getSharedPreferences("hotspotservice",
				Context.MODE_PRIVATE);

		// Reporting is on unless the preference was set to false.
		if (sp.getBoolean("report-locations", true) == false) {
			return;
		}

		// check accuracy of GPS
		if (!mLastFix.hasAccuracy()
				|| mLastFix.getAccuracy() > mHotspot.hotspotGetGpsMinAccuracy()) {
			return;
		}

		String scanlist = "";

		/* Unregister the LocationListener */
		mLm.removeUpdates(mLocListener);

		/* Cancel the timeout timer */
		if (mLocTimer != null) {
			try {
				mLocTimer.cancel();
				mOutstandingThreads.decrementAndGet();
			} catch (Exception ex) {
				Hotspot.hotspotLog("HotspotService",
						"Exception canceling location timer: " + ex.toString());
			}

			mLocTimer = null;
		}

		int numResults = results.size();

		for (int i = 0; i < numResults; i++) {
			ScanResult r = results.get(i);
			boolean lastone = false;
			if (i + 1 == numResults) {
				lastone = true;
			}

			// Entries are joined by ':' with no separator after the last one. Each entry is
			// ssid,bssid-without-colons,level,secure, e.g. "Net,001122334455,-60,1".
			String last = ":";
			if (lastone == true) {
				last = "";
			}
			int secure = 0;
			if (HotspotUtil.hasSecureCapabilities(r.capabilities)) {
				secure = 1;
			}
			try {
				scanlist += new SSID(r.SSID.getBytes()).getString() + ","
						+ r.BSSID.replaceAll(":", "") + "," + r.level
						+ "," + secure + last;
			} catch (NullPointerException e) {
				Hotspot
						.hotspotLog("HotspotService",
								"Null pointer processing scan list entry (skipping)");
			}
		}

		try {
			long lastUpdate = lastUpdateTime();

			// Report at most once every 5 minutes (300000 ms). A stored time of 0 means no report
			// has been sent yet.
			if (lastUpdate == 0 || HotspotUtil.timeNow() > lastUpdate + (5 * 60000)) {
				String cur_bssid = null;
				SSID cur_ssid = null;
				WifiInfo inf = mWm.getConnectionInfo();
				if (HotspotUtil.isWifiConnected(mContext, inf)) {
					cur_bssid = inf.getBSSID();
					cur_ssid = new SSID(inf);

					if (cur_bssid != null) {
						// A broadcast or all-zero BSSID means not connected. Otherwise colons are
						// removed to match the scan list format.
						if (cur_bssid.equals("ff:ff:ff:ff:ff:ff")
								|| cur_bssid.equals("00:00:00:00:00:00")) {
							cur_bssid = null; // not connected
						} else {
							cur_bssid = cur_bssid.replaceAll(":", "");
						}
					}
				}

				Hotspot.hotspotLog("HotspotService",
						"location report from " + mLastFix + " with list " + scanlist
								+ " cur_ssid " + cur_ssid + " cur_bssid "
								+ cur_bssid);

				mHotspot.hotspotLocationUpdate(mLastFix.getLatitude(),
						mLastFix.getLongitude(),
						mLastFix.getAltitude(),
						mLastFix.getAccuracy(),
						scanlist, cur_ssid,
						cur_bssid);

				setLastUpdateTime(HotspotUtil.timeNow());
			}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService",
					"location report exception: " + e);
		}

	}
	
	private List<ScanResult> getFilteredScanResults() {
		List<ScanResult> results = null;
		List<ScanResult> raw = null;

		ArrayList<ScanResult> result = null;

		/* WiFiManager not selected yet */
		if (mWm == null) {
			if (!selectWiFiManager()) {
				// Returns null when no manager can be selected or no scan results exist. An empty
				// list means every AP failed the cutoff.
				return result;
			}
		}

		results = mWm.getScanResults();

		if (results != null) {
			// Aging limits are refreshed before update so this scan ages entries with the current
			// settings.
			ScanEntry.refreshLimits(mHotspot
					.hotspotGetScanListAgingValidLimit(), mHotspot
					.hotspotGetScanListAgingMissedLimit());
			mScanList.update(results);
			raw = mScanList.getActive();

			result = new ArrayList<ScanResult>();
			int limitPercent = mHotspot.hotspotGetRSSiLimitPercent();
			
			Hotspot.hotspotLog("HotspotService", "Beginning Rssi Range: " + mRssiMin + " to " + mRssiMax);
			// The cutoff uses the range from earlier scans, since updateRssiRange runs only inside
			// the loop below. With mRssiMin -90, mRssiMax -40 and limitPercent 20, minLevel is -90
			// + 50 * 0.2 = -80.
			float minLevel = mRssiMin  + (mRssiMax - mRssiMin) * (limitPercent / 100f);
			Hotspot.hotspotLog("HotspotService", "Min Rssi: " + minLevel + " with limitPercent= " + limitPercent );
			
			for (ScanResult sr : raw) {
				// Every active entry widens the range, including ones that fail the cutoff. The
				// new range only affects the next call.
				updateRssiRange(sr.level);
				if (sr.level >= minLevel) {
					result.add(sr);
				}
			}
			Hotspot.hotspotLog("HotspotService", "Ending Rssi Range: " + mRssiMin + " to " + mRssiMax);

			/*
			 * if there were external triggers and we got our scans and no
			 * access point passed the signal filter
			 */
			if (HotspotUtil.externalTriggerNeedsScanningResponse) {
				// Respond only after more than the valid-limit number of scans have run since the
				// trigger. With 5 initial, valid limit 2 and 2 remaining, 2 + 2 < 5 holds because
				// 3 scans have run.
				if ((remainingExternalTriggerScans() + mHotspot
						.hotspotGetScanListAgingValidLimit()) < initialExternalTriggerScans()) {
					if (result.size() == 0) {
						Hotspot.hotspotLog("HotspotService",
								"X-Radio No AP found");
						HotspotExternalRadioTriggerDispositionResponse.getInstance(
										mContext).sendDispositionResponse(
										"No Network");
						HotspotUtil.externalTriggerNeedsConnectingResponse = false;
					}
					HotspotUtil.externalTriggerNeedsScanningResponse = false;
				}
			}
		}
		return result;
	}

	private void processForOftSeenNotifications(List<ScanResult> results) {
		if (!getGlobalTCAccepted()) {
			Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: GlobalTC not yet accepted, quit");
			return;
		}

		if (passiveMode()) {
			Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: Passive Mode, quit");
			return;
		}

		if (mOftSeenStore == null) {
			return;
		}


		/*
		 * if a notification is pending, and we are not connected and the SSID
		 * in question is no longer visible then reset the lastIntendSent time
		 * so we do not miss a future intent broadcast
		 */
		if (mOftSeenStore.isNotificationPending()) {
			// The pending BSSID may be null. The not-visible check then sends no cancel.
			String bssid = mOftSeenStore.getPendingNotificationBSSID();
			    Hotspot.hotspotLog(TAG, "isNotificationPending: bssid= "
			        + bssid);
			String[] removedBssids = null;

			if (!HotspotUtil.isWifiConnected(mContext, null)) {
    		    Hotspot.hotspotLog(TAG, "isNotificationPending: Wifi not connected");

		    if (bssid != null) {

			  removedBssids = mScanList.getLatestRemoved();
			  for (int i = 0; i < removedBssids.length; i++) {
				if (bssid.equals(removedBssids[i])) {
					// Send Cancel for the one that's no longer visible
					String ssid = mOftSeenStore.getPendingNotificationSSID();
					Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: no longer visible, ssid: " + ssid + " bssid: " + bssid);
					cancelPendingNotification(ssid, bssid);
				}
			  }
			}
		    } else {
			// We have an outstanding notification while we are already
			// connected (probably a manual user intervention).
			// For now, delete the notification

			String ssid =mOftSeenStore.getPendingNotificationSSID();
			Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: notification up while connected in the mean-time. Removing notification for ssid=" + ssid + " bssid=" + bssid);
			cancelPendingNotification(ssid, bssid);
		    }
		}

		/*
		 * if both min-unique-days and days-limit are 0 we disable the HND
		 * Server otherwise the server is enabled.
		 */

		int minUniqueDays = mHotspot.hotspotGetOftSeenMinUniqueDays();
		int daysSeenLimit = mHotspot.hotspotGetOftSeenDaysLimit();
		int maxNoticeFreq = mHotspot.hotspotGetOftSeenMaxNoticeFrequency();
		int maxNoticeTimes = mHotspot.hotspotGetOftSeenMaxNoticeTimes();
		int ignoreMaxUnseen = mHotspot.hotspotGetOftSeenMaxIngnoreUnseen();
		int oftSeenMaxNoConnect = mHotspot.hotspotGetOftSeenMaxNoConnect();

		Hotspot.hotspotLog(TAG, "X-HND processForOftSeenNotifications minUniqueDays: " + minUniqueDays +
		" days-limit  : " + daysSeenLimit +
		" max-notice-frequency: " + maxNoticeFreq +
		" max-notice-number : " + maxNoticeTimes +
		" ignore-not-seen-days: " + ignoreMaxUnseen +
		" no-connect-days : " + oftSeenMaxNoConnect);

		if (minUniqueDays == 0 && daysSeenLimit == 0) {
			/*
			 * disable the HND server
			 */
			if (isHNDServerEnabled(mContext)) {
			    Hotspot.hotspotLog(TAG, "disabling HNDServer");
			    setHNDServerEnabled(mContext, false);
			}
		} else {
			/*
			 * enable the HND server
			 */
			if (!isHNDServerEnabled(mContext)) {
				Hotspot.hotspotLog(TAG, "enabling HNDServer");
				setHNDServerEnabled(mContext, true);
			}

		}

		// This check comes after the server flag is synced from the parameters, because the client
		// can still be disabled on its own.
		if (!isHNDServerEnabled(mContext) || !isHNDClientEnabled(mContext)) {
			Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: dynamically disabled, quit");
			return;
		}

		if (!HotspotUtil.isScreenOn(mContext)) {
			if (isScreenOn()) {
			    Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: screen off initially detected, quit");
			    // Setting MAX_VALUE while the screen is off makes the next screen-on pass start the
			    // settling count from 0.
			    setJustWokeUp(Integer.MAX_VALUE);
			    setScreenOn(false);
			} else {
			    Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: already in screen off mode, quit");
			}
			return;
		}

		if (!isScreenOn()) {
			Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: screen or wifi back on" );
			setJustWokeUp(0);
			setScreenOn(true);
        }

		/*
		 * When we come back from screen/wifi off, wait a certain # or scans
		 * to stabilize.
		 */

		int jwu = justWokeUp();

		// After screen or wifi comes back on, the counter starts at 0. Each pass counts one scan
		// and returns until the missed limit is reached. With a limit of 3, the first three passes
		// return early and the third sets MAX_VALUE. Integer.MAX_VALUE marks the settled state.
		if (jwu < mHotspot.hotspotGetScanListAgingMissedLimit()) {
			Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: just woke up still smaller than MissedLimit");
			jwu++;
			if (jwu >= mHotspot.hotspotGetScanListAgingMissedLimit()) {
				setJustWokeUp(Integer.MAX_VALUE);
			} else {
				setJustWokeUp(jwu);
			}
			return;
		}

		setScreenOn(true);
		setJustWokeUp(Integer.MAX_VALUE);

		if (results.size() == 0) {
		    Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: no results to process, quit");
		    return;
		}

		// One timestamp is used for every age comparison in this pass, so all hotspots are judged
		// against the same instant.
		long timeNow = HotspotUtil.timeNow();
		mOftSeenStore.setCurrentTime(timeNow);

		ScanResult toSubmit = null;

		boolean cvnInRange = false;
		boolean foundEnterprise = false;

		// Networks in the profile DB are never candidates, but one in range that is not
		// permanently blacklisted sets cvnInRange, which holds back every notice below. Enterprise
		// networks are skipped too.
		for (ScanResult sr : results) {
			String hexSSID = HotspotUtil.hexString(sr.SSID);
        	boolean secure = HotspotUtil.hasSecureCapabilities(sr.capabilities);

    		/* exclude any learning scans which the HND DB has already */

        	if (isInProfileDb(hexSSID, secure)) {
			Hotspot.hotspotLog( TAG, "processForOftSeenNotifications: CVN network detected, ssid: " + sr.SSID);
        		if (!mBlacklist.isPermanentBlacklisted(hexSSID)) {
        			Hotspot.hotspotLog(TAG, "processForOftSeenNotifications: detected CVN network is not permanently blacklisted");
        			cvnInRange = true;
        		}

        		continue;
        	}

	    	/*
	    	 * select the best secured network which is not within the HND DB per
	    	 * iteration
	    	 */

	    	if (secure) {

	    		/*
	    		 * If this is an enterprise secure network, just skip. We don't
	    		 * want to send an HND Intent for this.
	    		 */

	    		if (HotspotUtil.hasEnterpriseSecureCapabilities(sr.capabilities)) {

	    			foundEnterprise = true;
	    			continue;
	    		}

	    		if (toSubmit == null) {
	    			// We found a secure network that's not in the profile DB,
	    			// remember it.
	    			toSubmit = sr;
	    			continue;
	    		}

	    		// If this one is stronger than our current best, remember it.
	    		if ((sr.level > toSubmit.level)) {
	    			toSubmit = sr;
	    		}

	    	} // secure

		} // All found results... for loop

		if (foundEnterprise) {
			mAnalytics.sendEvent("hnd enterprise");
		}

		/*
		 * Check whether we can toggle to minutes mode
		 */
		boolean minutesMode = false;

		// getExternalFilesDir returns null when external storage is unavailable. Minutes mode is
		// then off.
		File folder = mContext.getExternalFilesDir(null);

		if (folder != null && new File(folder, "minutes").exists()) {
		    minutesMode = true;
		    Hotspot.hotspotLog(TAG, "We are in minutes mode");

		}

		/*
		 * Only submit to the oft seen store if we're not already connected to
		 * a network.
		 */

		HotspotOftSeenStore.OftSeenHotspot oftSeenLearningHotspots[] = null;

		// A hotspot is submitted to the store only while disconnected. Learning qualification is
		// asked only after a submit.
		if (!HotspotUtil.isWifiConnected(mContext, null)) {
			Hotspot.hotspotLog(TAG, "toSubmit: Wifi not connected");

			if (toSubmit != null) {
				mOftSeenStore.submit(toSubmit);

				// In minutes mode the unique-day minimum is passed as 0, while the days limit
				// stays as configured.
				if (minutesMode) {
				    minUniqueDays = 0;
				}
				oftSeenLearningHotspots = mOftSeenStore.getQualifyingLearning(minUniqueDays, daysSeenLimit);
			}
		} else {
		    Hotspot.hotspotLog(TAG, "Wifi connected, not submitting");

		}

		HotspotOftSeenStore.OftSeenHotspot oftSeenOtherHotspots[] = mOftSeenStore.getNonLearning();

		/*
		 * if there are no non-learning qualifying hotspots already, send the
		 * most qualifying one.
		 */

		HotspotOftSeenStore.OftSeenHotspot intentSendingTarget = null;

		// Learning candidates are looked at only when getNonLearning returned null. Any hotspot
		// already past learning holds back new learning notices.
		if (oftSeenLearningHotspots != null && oftSeenOtherHotspots == null) {

			for (int i = 0; i < oftSeenLearningHotspots.length; i++) {

				if (isNetworkConfigured(HotspotUtil.hexString(oftSeenLearningHotspots[i].ssid))) {
				    Hotspot.hotspotLog(TAG, "X-HND-Learning processForOftSeenNotifications: removing already configured net: " + oftSeenLearningHotspots[i].ssid);
				    mOftSeenStore.remove(oftSeenLearningHotspots[i]);
				    continue;
				}

				else {
					if (toSubmit != null) {
						if ((oftSeenLearningHotspots[i].ssid.equals(toSubmit.SSID))
						&& (oftSeenLearningHotspots[i].bssid.equals(toSubmit.BSSID))) {
							if (!mOftSeenStore.isNotificationPending() && !cvnInRange) {
				    			Hotspot.hotspotLog(TAG, "X-HND-Learning Adding " + toSubmit.SSID + "/"
				    				+ toSubmit.BSSID + " for HND-Notification");
				    			intentSendingTarget = oftSeenLearningHotspots[i];
				    			// The hotspot moves to reporting (1) here, before the broadcast is
				    			// sent. Later passes handle it in case 1.
				    			oftSeenLearningHotspots[i].setState(1); /* reporting */
							}
							// Stop at the first learning entry that matches the strongest
							// candidate, whether or not a notice could be sent.
							break;
				    	}
				    }
			}
		}
   		}

		/*
		 * Update the state of each non-learning hotspot.
		 */

		if (oftSeenOtherHotspots != null && oftSeenOtherHotspots.length > 0) {
			int parameterMultiplier;

			if (minutesMode) {
			    parameterMultiplier = 60 * 1000; /* parms * minutes */
			}
			else {
			    // One day in milliseconds. A max-notice-frequency of 3 gives 3 * 86400000 =
			    // 259,200,000 ms between notices. In minutes mode the same 3 means 180,000 ms.
			    parameterMultiplier = 86400000; /* parms * days */
			}

			for (int i = 0; i < oftSeenOtherHotspots.length; i++) {
				switch (oftSeenOtherHotspots[i].state) {

				/*
				 * IGNORING_STATE, the max notice number was exceeded for this
				 * hotspot; it goes back to learning once it hasn't been seen
				 * for at least "ignore-not-seen-days"
				 */

				case 3:
					Hotspot.hotspotLog(TAG, "X-HND-Ignoring "
							+ oftSeenOtherHotspots[i].ssid + "/"
							+ oftSeenOtherHotspots[i].bssid + " not seen since "
							+ (timeNow - oftSeenOtherHotspots[i].lastSeen)
							/ 86400000 + " days");

					if (isNetworkConfigured(HotspotUtil.hexString(oftSeenOtherHotspots[i].ssid))) {
				    	Hotspot.hotspotLog(TAG, "X-HND-Ignoring processForOftSeenNotifications: already configured net: " + oftSeenOtherHotspots[i].ssid);
				    	oftSeenOtherHotspots[i].setState(2); /* monitoring */
					} else {
						// The cast to long matters: the parameters are ints, and 30 days times
						// 86400000 is 2,592,000,000, past Integer.MAX_VALUE, so an int product
						// would overflow and turn negative.
						if (timeNow - oftSeenOtherHotspots[i].lastSeen >= (long) ignoreMaxUnseen
								* parameterMultiplier) {
							Hotspot.hotspotLog(TAG, "X-HND-Ignoring processForOftSeenNotifications: ignore-not-seen-days met for: "
								+ oftSeenOtherHotspots[i].ssid + " moving to Learning state");
							oftSeenOtherHotspots[i].setState(0); /* learning */
						}
					}
					break;

				/*
				 * MONITORING_STATE, this hotspot is configured; it goes back
				 * to learning once we haven't connected to it for at least
				 * "no-connect-days"
				 */

				case 2:
					Hotspot.hotspotLog(TAG, "X-HND-Monitoring "
							+ oftSeenOtherHotspots[i].ssid + "/"
							+ oftSeenOtherHotspots[i].bssid + " not connected since "
							+ (timeNow - oftSeenOtherHotspots[i].lastConnected)
							/ 86400000 + " days");
					if (timeNow - oftSeenOtherHotspots[i].lastConnected >= (long) oftSeenMaxNoConnect
							* parameterMultiplier) {
						/*
						 * If we are currently connected to this hotspot, don't
						 * move it back to LEARNING_STATE
						 */
						if (HotspotUtil.isWifiConnected(mContext, null)) {
							WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

							if (wm != null) {
								WifiInfo wi = wm.getConnectionInfo();
								if (wi != null) {
									SSID ssid = new SSID(wi);
									String hsSsid = HotspotUtil.hexString(oftSeenOtherHotspots[i].ssid);

									if (hsSsid.equals(ssid.getString())) {
										// This break leaves only the switch, not the for loop. A
										// hotspot we are connected to right now stays in
										// monitoring even when no-connect-days is met.
										if (oftSeenOtherHotspots[i].bssid.equals(wi.getBSSID()))
											break;
                                    }
								}
							}
						}

						Hotspot.hotspotLog(TAG, "X-HND-Monitoring processForOftSeenNotifications: no-connect-days met for "+ oftSeenOtherHotspots[i].ssid + " moving back to LEARNING_STATE");
						oftSeenOtherHotspots[i].setState(0); /* learning */

					}
					break;

				/*
				 * REPORTING_STATE, this hotspot is qualifying for entry into
				 * the HND DB and reporting intervals/amounts have not yet been
				 * met.
				 */

				case 1:

					if (isNetworkConfigured(HotspotUtil.hexString(oftSeenOtherHotspots[i].ssid))) {
				    	Hotspot.hotspotLog(TAG, "REPORTING STATE: processForOftSeenNotifications: already configured net: " + oftSeenOtherHotspots[i].ssid);
				    	oftSeenOtherHotspots[i].resetReportingCounters();
				    	oftSeenOtherHotspots[i].setState(2); /* monitoring */
				    	break;
					}
					// A notice needs both conditions: enough time since the last one, and fewer
					// than max-notice-number already sent. If the time has not passed and the
					// count is still under the limit, the state does not change.
					if ((timeNow - oftSeenOtherHotspots[i].lastSentIntent >= (long) maxNoticeFreq
							* parameterMultiplier)
							&& (oftSeenOtherHotspots[i].numSentIntent < maxNoticeTimes)) {
						if (toSubmit != null) {
							/*
							 * check if this is the one that qualifies for an
							 * intent to be sent if yes, send the intent
							 */
							if (oftSeenOtherHotspots[i].ssid.equals(toSubmit.SSID)
								&& (oftSeenOtherHotspots[i].bssid.equals(toSubmit.BSSID))) {
		    					Hotspot.hotspotLog(TAG, "X-HND-Reporting processForOftSeenNotifications: max-notice-frequency and max-notice-number criterion met for " + oftSeenOtherHotspots[i].ssid);

								// No notice while another is pending, while wifi is connected, or
								// while a usable profile-DB network is in range.
								if (!mOftSeenStore.isNotificationPending()
									&& !HotspotUtil.isWifiConnected(mContext, null) && !cvnInRange) {
									Hotspot.hotspotLog(TAG, "X-HND-Reporting Sending HND-Notification for "
									+ oftSeenOtherHotspots[i].ssid + "/"
									+ oftSeenOtherHotspots[i].bssid + " for "
									+ (oftSeenOtherHotspots[i].numSentIntent + 1)
									+ "th time");
			    				intentSendingTarget = oftSeenOtherHotspots[i];
			    			}
			    			// This break also leaves only the switch. The loop goes on to the next
			    			// hotspot, but only this matching one can become the target.
			    			break;
			    		}
			    	}
			    }
				    else if (oftSeenOtherHotspots[i].numSentIntent >= maxNoticeTimes) {
		    			Hotspot.hotspotLog(TAG, "X-HND-Reporting processForOftSeenNotifications: max-notice-number exceeded for "
		    				+ oftSeenOtherHotspots[i].ssid + " moving to IGNORING STATE");
		    			oftSeenOtherHotspots[i].resetReportingCounters();
		    			oftSeenOtherHotspots[i].setState(3); /* ignoring */
		    		}
			    break;
			    default:
			    	break;
			    }
		    }
		 }

		// At most one broadcast per pass. sendOftSeenIntent marks it pending, which blocks further
		// notices until it is cancelled.
		if (intentSendingTarget != null) {
			sendOftSeenIntent(intentSendingTarget, timeNow);
		}
	}

	private void cancelPendingNotification(String ssid, String bssid) {
		// Clearing pending lets a later pass notify again. Recording the time restarts the
		// max-notice-frequency window for this SSID/BSSID.
		mOftSeenStore.setNotificationPending(null, null, false);
		mOftSeenStore.setLastSentIntent(ssid, bssid, HotspotUtil.timeNow());
		Intent i = new Intent("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT");
		// Receivers tell a cancel from a new notice by the "cancelled" extra. A cancel carries no
		// ssid or bssid extras.
		i.putExtra("cancelled", true);
		sendBroadcast(i);
	}

	private void sendOftSeenIntent(HotspotOftSeenStore.OftSeenHotspot target, long timeNow) {
		mOftSeenStore.setNotificationPending(target.ssid, target.bssid, true);

		Intent i = new Intent("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT");
		i.putExtra("ssid", target.ssid);
		i.putExtra("bssid", target.bssid);
		Hotspot.hotspotLog(TAG, "Sending Oft Seen broadcast for ssid=" + target.ssid + " bssid=" + target.bssid);
		sendBroadcast(i);

		return;
	}


    /*
     * Process the latest scan results.
     */
	private void doProcessScanResults() {
		if (mWm == null) {
			if (!selectWiFiManager())
				return;
		}

		mFoundHotspots.clear();
		List<ScanResult> scanResults = getFilteredScanResults();

		if (scanResults != null) {
			HotspotDB db = openHotspotDB();
			if (db == null) {
				return;
			}

        		try {
        			processForOftSeenNotifications(scanResults);

        			/*
        			 * create and update a new auto connectlist every time we get a
        			 * new scanresult or when user do auto connect.
        			 */
        			if (mNewAutoConnectScanListRequested
        					|| (mDoAutoConnect && !mAutoConnectRunning)) {
        				/*
        				 * create a new autoconnect list
        				 */
        				createAutoConnectList(db, scanResults);
        				// The request is cleared only after the list is built. If
        				// createAutoConnectList throws, the request stays set for the next scan.
        				mNewAutoConnectScanListRequested = false;
        			} else if (mNetworkList == null) {
        				/*
        				 * the first time this service starts up we need to create a
        				 * networklist REGARDLESS
        				 */
        				createAutoConnectList(db, scanResults);
        			}

        			/* skip the rest while auto connect is in progress */
        			if (!mDoAutoConnect && !mAutoConnectRunning) {

			db = parseScanList(db, scanResults); /* parse scan list */

			ArrayList<ProfileXMLHandler.HotspotProfile> prof = db.getHiddenProfiles(); /* hidden profiles */
			configureHiddenSsids(prof);

			if (!passiveMode()) {

			resetInvisibleFailedLoginEntries(scanResults);

			if (getResources().getBoolean(R.bool.prioritize_secure_wifi_networks)
			        && isSecureConfigInRange()) {
				trimPreferredList(-1, false);
			} else {
                parseFoundHotspots();
            }
			}
        			}


			} catch (Exception ex) {
				Hotspot.hotspotLog(TAG, "Exception in doProcessScanResults: " + ex.toString());

			} finally {
				// The database is closed on every path once opened. Exceptions from processing are
				// logged and not rethrown.
				db.dbClose();
			}
		}

		// This runs whether or not scan results were available.
		if (isCurrentConnectionBlacklisted() && !HotspotUtil.isScreenOn(mContext)) {
			Hotspot.hotspotLog("HotspotService", "Have a blacklisted connection"
					+ " while the screen is off - do an alive check");
			hotspotTestNetwork();
           mOutstandingThreads.incrementAndGet();
		}
	}


	/**
	 * Queue hidden SSID profiles that have no matching configured network.
	 */

	private void configureHiddenSsids(ArrayList<ProfileXMLHandler.HotspotProfile> prof) {
		if (prof == null || prof.size() < 1) {
			return;
		}
		for (ProfileXMLHandler.HotspotProfile p : prof) {
			// A profile counts as secure when it has a PSK or a WEP key, and it is queued only
			// when no configured network matches with that security.
			WifiConfiguration config = getConfiguredNetwork(p.ssid, p.psk != null || p.wepkey != null);
			if (config == null) {
				mFoundHotspots.add(p);
			}
		}
	}


	/**
	 * Start an alive check of the current network, unless one is already
	 * running.
     */

	private void hotspotTestNetwork() {
		// Only one alive check at a time. Callers while one runs get no new thread and no new
		// timer.
		if (mAliveCheckThread != null) {
			/* If there is an outstanding thread don't start another one */
			return;
		}

		handlePeriodicWrcReport();
		mAliveCheckThread = mHotspot.hotspotTestNetwork(mContext);

		// 30000 ms is 30 seconds. The task interrupts the check, cancels its own timer and clears
		// mAliveCheckThread, so a later call can start a new check.
		mAliveCheckTimer = new Timer(); /* interrupt the alive check after 30 seconds */
		mAliveCheckTimer.schedule(new TimerTask() {
			public void run() {
				try {
					if (mAliveCheckThread != null) {
						Hotspot.hotspotLog(TAG, "Interrupting alive check thread");
						mAliveCheckThread.interrupt();
					}
				} catch (Exception e) {

				} finally {
					if (mAliveCheckTimer != null) {
						mAliveCheckTimer.cancel();
						mAliveCheckTimer = null;
					}

					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
					mAliveCheckThread = null;
				}
			}
		}, 30000);
		// The timer task decrements this once, when it fires.
		mOutstandingThreads.incrementAndGet();
	}


	/**
	 * Check whether an enabled configured network exists for cmpSsid with the
	 * given security.
	 */

	@SuppressWarnings("unused")
	private boolean isNetworkAlreadyEnabled(String cmpSsid, boolean secure) {
		List<WifiConfiguration> configuredNetworks = mWm.getConfiguredNetworks();

		if (configuredNetworks != null) {
			for (WifiConfiguration cfg : configuredNetworks) {

				// Disabled configurations do not count as enabled, and a match also needs the same
				// security as requested.
				if ((cfg != null) && (cfg.SSID != null)
						&& (cfg.status != WifiConfiguration.Status.DISABLED)) {
					if (cmpSsid.equals(HotspotUtil.hexSSID(cfg.SSID))) {
						boolean isSecureConfig = isSecureConfiguration(cfg);
						if (isSecureConfig == secure) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}


    /**
     * Check whether the ssid (not bssid) is configured.
     */

	private boolean isNetworkConfigured(String cmpSsid) {
		List<WifiConfiguration> mConfiguredNets;
		String hexSSID;

		if (!selectWiFiManager())
			return false;

		/*
		 * loop through configured networks to see if we've already created a
		 * configuration for this one
		 */
		mConfiguredNets = mWm.getConfiguredNetworks();

		if (mConfiguredNets != null) {
			for (WifiConfiguration cfg : mConfiguredNets) {
				if (cfg != null && cfg.SSID != null) {
					hexSSID = HotspotUtil.hexSSID(cfg.SSID);
                    if (cmpSsid.equals(hexSSID))
						return true;
				}
			}
		}

		return false;
	}

    /**
     * Enable all currently disabled networks.
     */
	private void enableAllNetworkEntries() {
		List<WifiConfiguration> mConfiguredNets;


		mConfiguredNets = mWm.getConfiguredNetworks();

		if (mConfiguredNets != null) {
			for (WifiConfiguration cfg : mConfiguredNets) {
				// Passing false to enableNetwork
				// leaves the other networks enabled.
				if (cfg.status == WifiConfiguration.Status.DISABLED) {
					Hotspot.hotspotLog("HotspotService", "enabledAll: enabling " + cfg.networkId + " (" + cfg.SSID + ")");
					mWm.enableNetwork(cfg.networkId, false);
				}
            }
		}
	}
	
	/**
	 * count is the number of profiles in this response, total the number available, id the update
	 * id to resume from.
	 */
	private static class ProfileUpdate {
		int count;
		int total;
		String id;
	}
	
	/**
	 * getProfileUpdate - Retrive list of profiles.
	 * 
	 * Get list of updated profiles since a given id.
	 * The id refers to an update in the database for which all
	 * updates after that one will be retrieved.
	 * 
	 * @param db Not used; updates are written through a separate database connection.
	 * @param last_id retrieve list of profiles since this last update.
	 * @param max Max number of profiles to read (may be 0 to just get the count).
	 * @param personal true for personal profiles.
	 * @param dsnet true for dsnet profiles.
	 * @return the update counts and id, or null on failure.
	 */
	private ProfileUpdate getProfileUpdate(HotspotDB db, String last_id, int max, boolean personal, boolean dsnet) {
		String url;
		String domain;
		HttpClient httpClient;
		HttpParams httpParameters;
		HttpGet request;
		ProfileUpdate ret;
		HotspotDB updateDb;
		boolean dbError;
		
		dbError = false;
		updateDb = null;
		try {
			domain = getResources().getString(R.string.server_domain);
			// start is the last applied update id; the server returns updates after it, up to max.
			url = "https://dapi."+domain+"/profile?version=2&start=" + last_id + "&max=" + max + "&ewfn="+EWFN_CPID;
			if (personal) url += "&personal=1";
			if (dsnet) url += "&dsnet=1";
			if (max != 0)
				Hotspot.hotspotLog("HotspotService", "Profile update "+url);
			else
				Hotspot.hotspotLog("HotspotService", "Profile update [getting count only] "+url);
			
			/* DefaultHttpClient */
			httpParameters = new BasicHttpParams();
			/* Set the timeout in milliseconds until a connection is established. */
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			/* Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data. */
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httpClient = new DefaultHttpClient(httpParameters);
			
			HttpGet httpGet = null;
			httpGet = new HttpGet(url);
			InputStream data = null;
			ProfileXMLHandler parser = new ProfileXMLHandler();
			
			request = httpGet;
			request.setHeader("X-DS-SIGNATURE", mHotspot.hotspotGetSig());
			request.setHeader("X-DS-UUID", mHotspot.hotspotUuid());
			request.setHeader("X-DS-VERSION", mHotspot.hotspotVersion());
			request.setHeader("User-Agent", mHotspot.hotspotGetUserAgent());
			/* Execute and get the response. */
			HttpResponse response = null;
			try {
				response = httpClient.execute(request);
				HttpEntity entity = response.getEntity();
				data = entity.getContent();
				
				/* Use the content stream from the GET request as our XML stream to parse. */
				SAXParser sp = null;
				org.xml.sax.XMLReader xr = null;
				SAXParserFactory spf = SAXParserFactory.newInstance();
				sp = spf.newSAXParser();
				xr = sp.getXMLReader();
				try {
					// External entities are turned off so parsing uses only the response body;
					// parsers without these features still parse.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException ignored) {
					/* Parser does not support these features */
				}
				/* Clear the handler's output arrays in preparation to load the XML data. */
				parser.clear();
				/* Apply the handler to the XML-Reader. */
				xr.setContentHandler(parser);
				/* Create a new input source with the stream. */
				InputSource isrc = new InputSource(data);
				/* Parse the XML (snagged from HttpResponse), input source, and
				 * return the results.
				 */
				xr.parse(isrc);
				ret = new ProfileUpdate();
				ret.count = parser.getmProfileCount();
				ret.total = parser.getmProfileTotal();
				ret.id = parser.getmProfileUpdateId();
				// max 0 is a count-only request, so nothing is written to the database.
				if (max > 0 && ret.count > 0) {
					/* Write profile updates to the database */
					updateDb = new HotspotDB(mContext, false);
					updateDb.dbOpen();
					int maxpert;
					ArrayList<ProfileXMLHandler.HotspotProfile> profiles = parser.getData();
					if (profiles != null) {
						maxpert = 0;
						for (ProfileXMLHandler.HotspotProfile prof : profiles) {
							// Profiles are written in transactions of up to 10; maxpert counts
							// down and opens a new transaction at 0. For example, 25 profiles give
							// transactions of 10, 10 and 5; the last partial one is closed after
							// the loop.
							if (maxpert == 0) {
								maxpert = MAX_PROFILES_PER_TRANSACTION;
								updateDb.transStart();
							}
							/* op: 1 = add, 2 = delete, 3 = delete all */
							if (prof.op == 1) {
								if (!updateDb.addProfile(prof.ssid, prof.priority, prof.wildcard,
										prof.psk, prof.wepkey, prof.cpid)){
									dbError = true;
									break;
								}
							} else if (prof.op == 2) {
								/* Could get deletion of EWFN profiles, if so get its CPID
								 * from the resource, and and identify it as deleted.
								 */
								if (prof.cpid != 0 && prof.cpid == mContext.getResources().getInteger(R.integer.ewfn_cpid) && prof.ssid == null) {
									Hotspot.hotspotLog("HotspotService", "delete cpid "+prof.cpid);
									/* Trim the preferred network list as ewfn may be there. */
									trimPreferredList(-1, true);
									if (!updateDb.deleteProfile(null, prof.cpid)){
										dbError = true;
										break;
									}
								} else if (prof.ssid != null) {
									if (!updateDb.deleteProfile(prof.ssid, prof.cpid)) {
										dbError = true;
										break;
									}
									/* Remove it from the preferred list too */
									removeFromPreferredList(prof.ssid, (prof.psk != null || prof.wepkey != null));
								}
							} else if (prof.op == 3) {
								/* Delete all was received, trim the preferred list */
								trimPreferredList(-1, true);
							}
							maxpert--;
							if (maxpert == 0) {
								// A batch is committed only if no write failed; otherwise transEnd
								// without transSuccessful leaves that batch uncommitted.
								if (!dbError && !updateDb.errors())
									updateDb.transSuccessful();
								updateDb.transEnd();
							}
						}
						// Closes the final partial batch, or the batch left open by a break on a
						// failed write.
						if (updateDb.inTransaction()) {
							if (!dbError && !updateDb.errors())
								updateDb.transSuccessful();
							updateDb.transEnd();
						}	
					}
				}
			} catch (Exception ex) {
				Hotspot.hotspotLog("HotspotService", "Exception in getProfileUpdate "+ex);
				// Any network, parse or database exception yields null, which every caller treats
				// as a reason to stop.
				ret = null;
			}
		} finally {	
			// updateDb is only opened when max > 0, so count-only calls have nothing to close.
			if (max > 0 && updateDb != null) {
				if (updateDb.inTransaction()) {
					if (!dbError && !updateDb.errors())
						updateDb.transSuccessful();
					updateDb.transEnd();
				}
				updateDb.dbClose();
			}
		}
		return(ret);
	}
	
	private ProfileUpdate getProfileCount(HotspotDB db, String last_id, boolean personal, boolean dsnet) {
		return(getProfileUpdate(db, last_id, 0, personal, dsnet));
	}
	
	/**
	 * startInitialDbSetup - acquires the profile update lock.
	 * 
	 * @return true if the lock was acquired.
	 */
	private boolean startInitialDbSetup() {
		return(acquireProfileUpdateLock());
	}
	
	/**
	 * release the profile update lock acquired with startInitialDbSetup
	 */
	private void endInitialDbSetup() {
		releaseProfileUpdateLock();
	}
	
	/**
	 * Non-blocking test-and-set on a static flag, so only one profile update runs at a time across
	 * all instances of this service.
	 */
	private boolean acquireProfileUpdateLock() {
		boolean result = true;
		synchronized (mProfileUpdateSyncObj) {
			if (mProfileUpdateRunning) {
				result = false;
			} else {
				mProfileUpdateRunning = true;
			}
		}
		return(result);
	}
	private void releaseProfileUpdateLock() {
		synchronized (mProfileUpdateSyncObj) {
			mProfileUpdateRunning = false;
		}
	}
	
	private boolean isProfileUpdateRunning() {
		boolean result;
		synchronized (mProfileUpdateSyncObj) {
			result = mProfileUpdateRunning;
		}
		return(result);
	}
	
	private void doProfileUpdate() {
		
		HotspotDB db;
		ProfileUpdate update, personal, dsnet;
		String last_id;
		int nprofiles;
		int npersonal;
		boolean locked = false;
		int i;
		int j;
		
		// Passive mode never fetches profiles.
		if (passiveMode())
			return;
		
		/* Open the database */
		if ((db = openHotspotDB()) != null) {
			try {
				if (db.externalDbEnabled()) {
					// An internal database, with external DB support on, gets only a database
					// update check, not a profile update.
					if (!db.usingExternal()) {
						Hotspot.hotspotLog("HotspotService", "Skip profile update for internal DB");
						doDbUpdateCheck();
						return;
					}
					if (!HotspotDB.isExternalSpaceAvailable(mContext, 0)) {
						Hotspot.hotspotLog("HotspotService", "Skip external profile update for lack of space");
						return;
					}
				} else {
					if (!HotspotDB.isInternalSpaceAvailable(mContext, 0)) {
						Hotspot.hotspotLog("HotspotService", "Skip internal profile update for lack of space");
						return;
					}
				}
					
				if (!acquireProfileUpdateLock()) {
					Hotspot.hotspotLog("HotspotService", "Failed to acquire profile update lock");
					return;
				}
				locked = true;
				Hotspot.hotspotLog("HotspotService", "Acquired profile update lock");
				last_id = db.getLastUpdateId();
				// For an initial database, both personal and dsnet counts are taken from the same
				// last_id, then each set is fetched in full. Only the id from the final dsnet
				// fetch is kept as the resume point.
				if (db.getIsInitialDb()) {
					if ((update = getProfileCount(db, last_id, true, false)) == null)
						return;
					// When there is nothing to fetch, the stored id is still advanced to the
					// server's current id.
					if (update.total == 0 && update.id != null)
						db.setLastUpdateId(update.id);
					personal = update;
					if ((update = getProfileCount(db, last_id, false, true)) == null)
						return;
					if (update.total == 0 && update.id != null)
						db.setLastUpdateId(update.id);
					dsnet = update;
					if ((update = getProfileUpdate(db, last_id, personal.total, true, false)) == null)
						return;
					if (personal.total == 0 && update.total == 0 && update.id != null)
						db.setLastUpdateId(update.id);
					try {
						if ((update = getProfileUpdate(db, last_id, dsnet.total, false, true)) == null)
							return;
						if (dsnet.total == 0 && update.total == 0 && update.id != null)
							db.setLastUpdateId(update.id);
						if (update.id != null) {
							db.setLastUpdateId(update.id);
						} else {
							Hotspot.hotspotLog("HotspotService", "Initial profile update failed");
							return;
						}
					} catch (Exception ex) {
						Hotspot.hotspotLog("HotspotService", "Initial doProfileUpdate: exception: "+ex);
						return;
					}
					Hotspot.hotspotLog("HotspotService", "Successful initial database update ("+update.id+") personalProfiles="+personal.total+ " dsnetProfiles="+dsnet.total);
					return;
				}
				if ((update = getProfileCount(db, last_id, false, false)) == null)
					return;
				if (update.total == 0 && update.id != null)
					db.setLastUpdateId(update.id);
				nprofiles = update.total;
				// Nothing newer than last_id exists, so the update ends here.
				if (nprofiles <= 0)
					return;
				/* Fetch update for personal networks first */
				if ((update = getProfileCount(db, last_id, true, false)) == null)
					return;
				if (update.total == 0 && update.id != null)
					db.setLastUpdateId(update.id);
				npersonal = update.total;
				Hotspot.hotspotLog("HotspotService", "Profile update ["+last_id+"] has "+nprofiles+" total networks and "+npersonal+" personal networks");
				try {
					// Personal networks are fetched in one request from the original last_id,
					// before the general batches.
					if (npersonal > 0) {
						update = getProfileUpdate(db, last_id, npersonal, true, false);
						Hotspot.hotspotLog("HotspotService", "Personal networks update id = "+update.id);
					}
				} catch (Exception ex) {
					Hotspot.hotspotLog("HotspotService", "doProfileUpdate: exception " + ex);
					return;
				}
				
				// Non-personal profiles are fetched 1000 at a time. For example, nprofiles = 2500
				// gives requests of 1000, 1000 and 500. last_id moves forward after each batch, so
				// the next request starts where the previous one ended.
				for (i = 0; i < nprofiles; i += PROFILE_PAGE_SIZE) {
					final int num = PROFILE_PAGE_SIZE;
					if (num > nprofiles-i) {
						j = nprofiles-i;
					} else
						j = num;
					try {
						update = getProfileUpdate(db, last_id, j, false, false);
						if (j == 0) {
							if (update.total == 0 && update.id != null)
								db.setLastUpdateId(update.id);
							if (update.id == null) {
								Hotspot.hotspotLog("HotspotService", "Profile update failed");
								return;
							}
						} else {
							if (update.id != null) {
								last_id = update.id;
								db.setLastUpdateId(update.id);
							} else {
								Hotspot.hotspotLog("HotspotService", "Profile update failed");
								return;
							}
						}
					} catch (Exception ex) {
						Hotspot.hotspotLog("HotspotService", "doProfileUpdate: exception " + ex);
						return;
					}
				}
				Hotspot.hotspotLog("HotspotService", "Successful database update ("+update.id+") nprofiles="+nprofiles);
			} catch (Throwable t) {
				/* Any failure ends the update; cleanup happens below */
			} finally {
				if (locked) {
					Hotspot.hotspotLog("HotspotService", "Releasing profile update lock");
					releaseProfileUpdateLock();
				}
				db.dbClose();
			}
		}
	}
	
	/*
	 * Exception type for failure of isSecure test.
	 */
	private class SecurityUnknownException extends Exception {
		static final long serialVersionUID = 1L;	
	}
	
	/*
	 * Checks the given ssid and bssid in the scan cache to determine if the network is secure.
	 * 
	 *   return true if the network is found to have secure capabilities
	 *   throws SecurityUnknownException if there any problems trying to determine the status
	 */
	private boolean isSecure(String ssid, String bssid) throws SecurityUnknownException {
		String results_ssid, results_bssid;

		List<ScanResult> results = mWm.getScanResults();
		// With no scan results, security cannot be determined.
		if (results == null)
			throw new SecurityUnknownException();
		
		for (ScanResult res : results) {
			// Scan results are normalised to the caller's format: the SSID hex-encoded, the BSSID
			// without colons, e.g. "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
			results_ssid = HotspotUtil.hexString(res.SSID);
			results_bssid = res.BSSID.replaceAll(":", "");
			if (results_ssid.equals(ssid) && results_bssid.equals(bssid))
				return HotspotUtil.hasSecureCapabilities(res.capabilities);
		}
		// A network missing from the scan cache counts as unknown, not as open.
		throw new SecurityUnknownException();
	}
	
	
	private void blacklistCurrentConnection(boolean permanent) {
		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiInfo inf = wm.getConnectionInfo();
		
		// Does nothing unless Wi-Fi is currently connected.
		if (!HotspotUtil.isWifiConnected(HotspotService.mContext, inf))
			return;
		SSID ssid = new SSID(inf);
		String bssid = HotspotUtil.stripBssid(inf.getBSSID());
		// A permanent block disables the network; otherwise the SSID/BSSID pair is added to the
		// blacklist.
		if (permanent)
			doDisableNetwork(ssid.getString(), bssid);
		else
			addToBlacklist(ssid.getString(), bssid);
	}
	
	private boolean autoConnectEnabled() {
		SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		boolean auto_connect_default = getResources().getBoolean(R.bool.auto_connect_default);
		// The resource default applies until the user has stored a preference.
		return sp.getBoolean("auto-connect", auto_connect_default);
	}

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

                if(mOftSeenStore != null && mOftSeenStore.isNotificationPending()) {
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
                                  trimPreferredList(MAX_PREFERRED_LIST_SIZE, false);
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
                    if (doHotspotLogout()) {
                        mOutstandingThreads.incrementAndGet();
                    }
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

    /**
     * Record a disconnect and reset the QoS score.
     */
    private void setDisconnectOccurred() {
        // The QoS score is reset before the flag is set.
        setCurrentQosScore(mContext, 0.0);
        // Stop the periodic alive check from rescheduling from now on.
        mSessionReporter.cancelPeriodicAliveCheck();
        mDisconnectOccurred = true;
    }

    /**
     * Flag that scan results are available.
     */
    private void setScanResultsAvail() {
        mScanResultsAvail = true;
    }

    /**
     * Request a profile update.
     */
    private void setProfileUpdate() {
        mDoProfileUpdate = true;
    }

    /**
     * Indicate when location data is available.
     */
    private void setLocationAvail() {
        mLocationAvail = true;
    }

    /**
     * Indicate when network status changes.
     *
     * @param ni the new network state.
     */
    private void setNetworkState(NetworkInfo ni,boolean noConnectivity) {
        mNetworkInfo = ni;
        mNoConnectivity = noConnectivity;
        mNetworkState = true;
    }

    /**
     * Indicate when WiFi status changes.
     *
     * @param wifiState extra that identifies the wifi state we are entering, e.g. WIFI_ENABLING
     */
    private void setWiFiState(int wifiState) {
        mWiFiStateExtra = wifiState;
        mWiFiState = true;
    }

    /**
     * Indicate when SDcard is inserted.
     */
    private void setSdcardPresent() {
        mSdcardPresent = true;
    }

    /**
     * Indicate when SDcard is being ejected.
     */
    private void setSdcardEjected() {
        mSdcardEjected = true;
    }

    /**
     * Indicate when SDcard is gone.
     */
    private void setSdcardGone() {
        mSdcardGone = true;
    }

    /**
     * Builds a location report if the last fix is recent enough.
     */
    private void processFix() {
        if (mLastFix != null) {
            // The fix age is measured at use time; fixes older than 60000 ms (one minute) produce
            // no report.
            long age = HotspotUtil.timeNow() - mLastFix.getTime();
            if (age > MAX_FIX_AGE) {
                Hotspot.hotspotLog("HotspotService", "discarding old fix " + age + "ms");
            } else {
                Hotspot.hotspotLog("HotspotService", "have recent fix " + age + "ms");
                buildLocationReport(getFilteredScanResults());
            }
        }
    }

    /**
     * Set a new fix...checking its timestamp is deferred until we look at it.
     * Spawns off a thread for geocoding the fix into a policy name.
     *
     * @param l location of new fix.
     */
    public void setFix(Location l) {
        Hotspot.hotspotLog("HotspotService", "set fix " + l);
        mLastFix = l;
        // The thread reads mLastFix when it runs, not the parameter, so a newer fix set in the
        // meantime is what gets geocoded.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    List<Address> addrs = mGeocoder.getFromLocation(mLastFix.getLatitude(),
                            mLastFix.getLongitude(),
                            1);
                    // Only one address is requested; any other count, including an empty list,
                    // falls back to the "default" policy name.
                    if (addrs.size() != 1) {
                        mHotspotPolicy.setPolicyName("default");
                    } else {
                        Address a = addrs.get(0);
                        mHotspotPolicy.setPolicyName(a.getLocality()+", "+a.getAdminArea());
                    }
                } catch (Exception e) {
                    Hotspot.hotspotLog("HotspotService", "geocoder exception: " + e);
                } finally {
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        };
        // The counter is raised before start() so that the decrement in the thread's finally block
        // can never run first and drive it below zero.
        mOutstandingThreads.incrementAndGet();
        t.start();
    }

    /**
     * registered must be non-null, since it is compared with equals(); the state is persisted
     * before any action is taken on it.
     */
    private void registrationStateChanged(String registered) {
        Intent intent = null;
        Hotspot.hotspotLog("HotspotService", "Now Registered: "+registered);

        SharedPreferences prefs = getSharedPreferences("hotspot", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putString("registration-status", registered);
        prefedit.commit();
        if (registered.equals("complete")) {
            // On completion the current connection is dropped and the config update runs on its
            // own thread, serialized with other users of Hotspot.syncObj.
            mHotspot.hotspotDisconnect();
            intent = new Intent("com.ixvirio.hotspot.deviceRegistered");
            setSignupComplete(true);
            Thread t = new Thread() {
                @Override
                public void run() {
                    // The do/while(false) body runs exactly once.
                    do {
                        try {
                            synchronized (Hotspot.syncObj) {
                                mHotspot.doConfigUpdate();
                            }
                        } finally {
                            mOutstandingThreads.decrementAndGet();
                            signalWaitObject();
                        }
                    } while (false);
                };
            };
            mOutstandingThreads.incrementAndGet();
            t.start();
        } else if (registered.equals("unknown")) {
            intent = new Intent("com.ixvirio.hotspot.deviceUnregistered");
            setSignupComplete(false);
            checkAutoSignup();
        } else if (registered.equals("pending")) {
            // A "pending" state sends no broadcast; it only wakes one thread waiting on
            // mRegWaitObj.
            synchronized (mRegWaitObj) {
                mRegWaitObj.notify();
            }
        }
        if (intent != null) {
            intent.setPackage(mContext.getPackageName());
            sendBroadcast(intent);
        }
        // Clearing the flag before decrementing ensures the count held for an awaited registration
        // result is released only once, whatever state arrives.
        if (mRegistrationResultPending) {
            mRegistrationResultPending = false;
            mOutstandingThreads.decrementAndGet();
            signalWaitObject();
        }
    }


    /**
     * Utility wrapper for sending result intents back to the UI. This records
     * the action of each intent sent out before sending it.
     *
     * @param intent the intent to send.
     */
    @Override
    public void sendBroadcast(Intent intent) {
        // A null intent is dropped silently; otherwise its action is stored before sending so it
        // can be read back later.
        if (intent != null) {
            SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putString("last-broadcast-intent-action", intent.getAction());
            spe.commit();
            super.sendBroadcast(intent);
        }
    }

    /**
     * Utility wrapper for sending result intents back to the UI. This records
     * the action of each intent sent out before sending it.
     *
     * @param intent the intent to send.
     */
    @Override
    public void sendStickyBroadcast(Intent intent) {
        if (intent != null) {
            SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putString("last-broadcast-intent-action", intent.getAction());
            spe.commit();
            super.sendStickyBroadcast(intent);
        }
    }

    /**
     * Utility wrapper for retrieving the de facto result intent most recently sent out.
     */
    private String getLastBroadcastIntentAction() {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        // Returns null until a broadcast has been sent through one of the wrappers.
        return sp.getString("last-broadcast-intent-action", null);
    }

    /**
     * Utility wrapper for retrieving notification preference from SharedPreferences.
     */
    private boolean notificationsEnabled() {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        // The stored preference wins; the resource value applies only until one is saved.
        return sp.getBoolean("notifications-enabled", getResources().getBoolean(R.bool.notifications_enabled));
    }

    public synchronized void postNotification(String msg, int icon,
            int action) {
        Hotspot.hotspotLog("HotspotService",
                "postNotification, message is " + msg);
        // The message is recorded before any of the checks below, so it is kept even when nothing
        // ends up on screen.
        setNotificationInfo(msg, icon, action);
        // if WiFi is off, there's no point in posting a notification....
        String wifiState = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.WIFI_ON);
        // If no WiFi manager can be selected, nothing is shown or hidden.
        if (selectWiFiManager()) {
            // WiFi counts as off when either the secure setting reads "0" or the manager reports
            // it disabled; the remembered notification is then cleared too.
            if ((wifiState != null && wifiState.equals("0"))
                    || !mWm.isWifiEnabled()) {
                hideNotification(true);
            } else {
                if (!notificationsEnabled()) {
                    // With notifications disabled, actions 0 to 3 are dropped here; any other
                    // action still reaches displayNotification, which records it and then cancels
                    // id 100.
                    switch (action) {
                        case 0:
                        case 1: // login
                        case 2: // logout
                        case 3: // manual login
                            return;
                    }
                }
                displayNotification(msg, icon, action);
            }
        }
    }

    @SuppressLint("NewApi")
	private void displayNotification(String msg, int icon, int action) {
        Notification n;
        PendingIntent pi;
        Intent ni;

        String overrideMethod = getResources().getString(
                R.string.notification_activity_override);

        switch (action) {
            case 1:
                if (!getResources().getBoolean(R.bool.scanner_behavior)) {
                    setTCNetwork(null, null, null, 0);
                }
                ni = new Intent("com.ixvirio.hotspot.DO_LOGIN");
                // Login always broadcasts DO_LOGIN, even when an override activity is configured.
                overrideMethod = null;
                break;
            case 2:
                if (overrideMethod != null) {
                    ni = new Intent(overrideMethod);
                } else {
                    ni = new Intent("com.ixvirio.hotspot.DO_LOGOUT");
                }
                break;
            case 3:
                if (overrideMethod != null) {
                    ni = new Intent(overrideMethod);
                } else {
                    ni = new Intent("com.ixvirio.hotspot.DO_MANUAL_LOGIN");
                }
                break;
            default:
                if (overrideMethod != null) {
                    ni = new Intent(overrideMethod);
                } else {
                    ni = new Intent("com.ixvirio.hotspot.DO_NOTHING");
                }
                break;
        }
        ni.setPackage(mContext.getPackageName());

        // The override string is used as an activity class name in this package;
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
        if (overrideMethod != null) {
            Intent ni1 = new Intent();
            ni1.setClassName(mContext.getPackageName(), overrideMethod);
            ni1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pi = PendingIntent.getActivity(mContext, 0, ni1, 0);
        } else {
            pi = PendingIntent.getBroadcast(mContext, 0, ni, 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            n = new Notification.Builder(mContext)
                .setSmallIcon(icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg)
                .setContentIntent(pi)
                .setStyle(new Notification.BigTextStyle().bigText(msg))
                .setOngoing(true)
                .build();
        } else {
            n = new Notification();
            n.icon = icon;
            n.when = System.currentTimeMillis();
            @SuppressWarnings("deprecation")
            Notification nlei = n;
            nlei.setLatestEventInfo(mContext, getString(R.string.app_name), msg, pi);
            // On older platforms the ongoing and no-clear flags keep the user from dismissing the
            // status notification, matching setOngoing(true) above.
            n.flags = n.flags | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        }

        // The notification is remembered even when it is not posted, so showNotification can
        // restore it later.
        mLastDisplayedNotification = n;
        // Status notification id 100 is posted only when notifications are enabled and the global
        // terms have been accepted; otherwise it is cancelled but kept for restore.
        if (notificationsEnabled()) {
            boolean tcAccepted = getGlobalTCAccepted();
            if (tcAccepted) {
                notificationMgr.notify(NOTIFICATION_ID, n);
            } else {
                hideNotification(false);
            }
        } else {
            hideNotification(false);
        }
    }

    protected void displayPostLoginNotification(String msg, String title, String url, int icon) {
        setPostLoginInfo(msg, title, url);

        VenueMessage vmsg = new VenueMessage();
        vmsg.showNotificationIcon(getApplicationContext(), null, msg, title, url, icon);
    }


    /** Notification that broadcasts DO_UPDATE, carrying the given intent's extras, when clicked on.
     */
    @SuppressLint("NewApi")
	private void displayUpdateNotification(int icon, Intent intent) {
        // The extras of the given intent are copied so the DO_UPDATE receiver gets them when
        // clicked; this notification is not ongoing and can be cleared.
        Intent ni=new Intent("com.ixvirio.hotspot.DO_UPDATE");
        ni.setPackage(mContext.getPackageName());
        ni.putExtras(intent);
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, ni, 0);


        String msg = getString(R.string.update_notify_text);
        Notification n;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            n = new Notification.Builder(mContext)
                .setSmallIcon(icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg)
                .setContentIntent(pi)
                .setStyle(new Notification.BigTextStyle().bigText(msg))
                .build();
        } else {
            n = new Notification();
            n.icon = icon;
            n.when = System.currentTimeMillis();
            @SuppressWarnings("deprecation")
            Notification nlei = n;
            nlei.setLatestEventInfo(mContext, getString(R.string.app_name), msg, pi);
            // Stuff we only want running on pre JELLY_BEAN devices (for pre-JB style notifications)
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
            n.contentView = contentView;
            n.contentView.setTextViewText(R.id.notification_title, getString(R.string.app_name));
            n.contentView.setTextViewText(R.id.notification_text, msg);
            n.contentView.setImageViewResource(R.id.notification_icon, icon);
        }
        // Normal notification setup here for all devices
        notificationMgr.notify(UPDATE_NOTIFICATION_ID, n);
    }

    /**
     * Display a global terms and conditions notice
     * @hide
     */
    protected void showGlobalEULA() {
        String msg;
        String title;
        int icon;

        msg = getString(R.string.global_tc_notify_text);
        title = getString(R.string.global_tc_app_name);
        icon = R.drawable.post_login_icon;

        Bundle action_bundle = null;
        displayGlobalTCNotification(msg, title, icon, action_bundle);
    }

    /**
     * Display a global terms and conditions notice
     * @hide
     */
    protected void showGlobalEULANotice() {
        String msg;
        String title;
        int icon;

        msg = getString(R.string.global_tc_notify_text);
        title = getString(R.string.global_tc_app_name);
        icon = R.drawable.post_login_icon;
        Bundle action_bundle = null;
        displayGlobalTCNotification(msg, title, icon, action_bundle);
    }


    /**
     * With no stored time the default 0 is always in the past, so the first notice is always
     * allowed.
     */
    private boolean eulaNotifyNeeded() {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long nexttime = sp.getLong("next-eula-notification-time",0);
        long time = HotspotUtil.timeNow();
        return (time >= nexttime);
    }

    /**
     * Displays a notification that launches the global terms and conditions
     * activity when clicked on.
     * @hide
     */
    @SuppressLint("NewApi")
	protected void displayGlobalTCNotification(String msg, String title,
            int icon, Bundle action_bundle) {

        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        mEulaScreenDisplayed = sp.getBoolean("eula-screen-displayed",false);
        // The notice is skipped for good once the persisted "eula-screen-displayed" flag is set.
        if (!mEulaScreenDisplayed) {
            // Clearable notices are rate limited: nothing is shown before the stored time, and
            // each display pushes that time forward.
            if (getResources().getBoolean(R.bool.eula_notification_clearable)) {
                if (!eulaNotifyNeeded()) {
                    return;
                }
                long t = HotspotUtil.timeNow();
                // The frequency is in seconds; e.g. 3600 schedules the next notice 3,600,000 ms
                // later. The product is int arithmetic, so the value must stay below 2147483.
                t += getResources().getInteger(R.integer.eula_notify_frequency)*1000;
                SharedPreferences.Editor spe = sp.edit();
                spe.putLong("next-eula-notification-time", t);
                spe.commit();
            }

            Intent ni = new Intent();
            String niClassName = getResources().getString(R.string.eula_display_activity_class);

            // The default activity gets NEW_TASK and MULTIPLE_TASK; a configured class only gets
            // CLEAR_TOP.
            if (niClassName == null || niClassName.length() == 0) {
                niClassName = "com.ixvirio.hotspot.HotspotDisplayGlobalTCActivity";
                ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ni.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            } else {
                ni.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            ni.setClassName(mContext.getPackageName(), niClassName);
            ni.putExtra("bundle", action_bundle);
            ni.putExtra("started-by-notification", true);
            // FLAG_UPDATE_CURRENT makes an existing pending intent carry the latest bundle extras.
            PendingIntent pi = PendingIntent.getActivity(mContext, 0, ni,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Notification n;

            if (title == null) {
                title = getString(R.string.app_name);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                n = new Notification.Builder(mContext)
                .setSmallIcon(icon)
                .setWhen(0)
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(pi)
                .setStyle(new Notification.BigTextStyle().bigText(msg))
                .build();
            } else {
                n = new Notification();

                n.icon = icon;
                n.when = 0;
                @SuppressWarnings("deprecation")
                Notification nlei = n;
                nlei.setLatestEventInfo(mContext, title, msg, pi);
                // Stuff we only want running on pre JELLY_BEAN devices (for pre-JB style notifications)
                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
                n.contentView = contentView;
                n.contentView.setTextViewText(R.id.notification_title, title);
                n.contentView.setTextViewText(R.id.notification_text, msg);
                n.contentView.setImageViewResource(R.id.notification_icon, icon);
            }
            // A non-clearable notice cannot be dismissed; a clearable one broadcasts
            // DO_EULA_NOTICE_CLEARED when the user dismisses it.
            if (!getResources().getBoolean(R.bool.eula_notification_clearable)) {
                n.flags = n.flags | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            } else {
                Intent deleteIntent =
                    new Intent("com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED");
                deleteIntent.setPackage(mContext.getPackageName());
                n.deleteIntent = PendingIntent.getBroadcast(mContext, GLOBAL_TC_DELETE_NOTIFICATION_ID,
                        deleteIntent, 0);
            }

            notificationMgr.notify(GLOBAL_TC_NOTIFICATION_ID, n);
            mEulaNoticeDisplayed = true;
            // The displayed state is persisted so it survives a restart of the service.
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("eula-notice-displayed", mEulaNoticeDisplayed);
            spe.commit();
        }
    }

    /**
     * @hide
     */
    protected void hideGlobalTCNotification() {
        notificationMgr.cancel(GLOBAL_TC_NOTIFICATION_ID);
        mEulaNoticeDisplayed = false;
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("eula-notice-displayed", mEulaNoticeDisplayed);
        spe.commit();
    }

    /**
     * @hide
     */
    @SuppressLint("NewApi")
	protected void displayTCNotification(String msg, String title, int icon,
            Bundle action_bundle) {
        Notification n;
        Intent ni;

        Hotspot.hotspotLog("HotspotService", "Setting up display TC notification");
        PendingIntent pi;

        {
            ni = new Intent();
            ni.setClassName(getPackageName(), "com.ixvirio.hotspot.HotspotDisplayTCActivity");

            Hotspot.hotspotLog("HotspotService", "adding bundle " + action_bundle);
            ni.putExtra("bundle", action_bundle);
            ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ni.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // FLAG_UPDATE_CURRENT replaces the bundle in an existing pending intent for this
            // activity.
            pi = PendingIntent.getActivity(mContext, 0, ni, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (title == null) {
            title = getString(R.string.app_name);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            n = new Notification.Builder(mContext)
               .setSmallIcon(icon)
               .setWhen(0)
               .setContentTitle(title)
               .setContentText(msg)
               .setContentIntent(pi)
               .setStyle(new Notification.BigTextStyle().bigText(msg))
               .build();
        } else {
            n = new Notification();

            n.icon = icon;
            n.when = 0;
            @SuppressWarnings("deprecation")
            Notification nlei = n;
            nlei.setLatestEventInfo(mContext, title, msg, pi);
           // Stuff we only want running on pre JELLY_BEAN devices (for pre-JB style notifications)
           RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
           n.contentView = contentView;
           n.contentView.setTextViewText(R.id.notification_title, title);
           n.contentView.setTextViewText(R.id.notification_text, msg);
           n.contentView.setImageViewResource(R.id.notification_icon, icon);
        }
        notificationMgr.notify(TC_NOTIFICATION_ID, n);
        Hotspot.hotspotLog("HotspotService", "Did notificationMgr.notify()");
    }

    /**
     * @hide
     */
    protected void hideTCNotification() {
        notificationMgr.cancel(TC_NOTIFICATION_ID);
    }

    /*
     * Cancels the post login notification.
     * @hide
     */
    protected void hidePostLoginNotification() {
        notificationMgr.cancel(POST_LOGIN_NOTIFICATION_ID);
    }

    /**
     * Pass false to hide id 100 while keeping it for showNotification; true also forgets the
     * message.
     */
    public void hideNotification(boolean resetLast) {
        if (resetLast) {
            mLastDisplayedNotification = null;
            setNotificationInfo(null, 0, 0);
        }
        notificationMgr.cancel(NOTIFICATION_ID);
    }

    /**
     * Use our stored information about the last displayed notification to refresh it in the pulldown.
     */
    public void showNotification() {
        if (mLastDisplayedNotification != null) {
            notificationMgr.notify(NOTIFICATION_ID, mLastDisplayedNotification);
        }
    }

    /**
     * Checks for the existence of an SSID in the profile database.
     *
     * @param ssid_str
     *            the ssid to search for in the database.
     * @return true if a match is found, false otherwise.
     */
    private boolean isInProfileDb(String ssid_str) {
        return isInProfileDb(ssid_str, false);
    }

    /**
     * Checks for the existence of an SSID in the profile database.
     *
     * @param ssid_str
     *            the ssid to search for in the database.
     * @param secure
     *            true if a secured config must be found, false otherwise
     * @return true if a match is found, false otherwise.
     */
    private boolean isInProfileDb(String ssid_str, boolean secure) {
        HotspotDB db;
        boolean result = false;
        ProfileXMLHandler.HotspotProfile prof;

        db = openHotspotDB();
        if (db != null) {
            try {
                prof = getProfile(db,new SSID(ssid_str), secure);
                if (prof == null) {
                    return result;
                }
                // With the EasyWiFi network enabled any matching profile counts; otherwise an
                // EasyWiFi profile never counts, a nonzero cpid always counts, and cpid 0 counts
                // only for an external database.
                if (mHotspot.hotspotEasywifiNetworkIsEnabled()) {
                    result = true;
                } else {
                    if (prof.cpid == EWFN_CPID) {
                        result = false;
                    } else if (prof.cpid != 0) {
                        result = true;
                    } else if (db.usingExternal()) {
                        result = true;
                    }
                }
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "isInProfileDb(" + ssid_str + ", "
                        + secure + "): " + e);
            } finally {
                db.dbClose();
            }
        }

        return result;
    }

    /**
     * Utility routine for issuing a reconnect and a scan after a short delay.
     */
    private void reconnect() {
        // The timer runs a single task one second later and is cancelled inside it so its thread
        // ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    Hotspot.hotspotLog("HotspotService", "Issuing WifiManager reconnect call");
                    mWm.reconnect();
                    mWm.startScan();
                } catch (Exception e) {
                    Hotspot.hotspotLog("HotspotService", "Exception issuing reconnect: "
                            + e.toString());
                } finally {
                    timer.cancel();
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        }, 1000);
        // Counts the pending task; the task's finally block releases it.
        mOutstandingThreads.incrementAndGet();
    }

    /**
     * Utility routine to manages use of blacklist.
     *
     * @param ssid network to add to list
     * @param bssid access point of the network, may be null
     */

    public void addToBlacklist(String ssid, String bssid) {
        // A null SSID is ignored entirely.
        if(ssid == null) return;
        boolean secure = true;
        int count = 0;

        if (bssid != null) {
            try {
                // BSSID colons are stripped before the security lookup.
                secure = isSecure(ssid, bssid.replaceAll(":",""));
            } catch (SecurityUnknownException e) {
                Hotspot.hotspotLog("HotspotService",
                        "Unable to determine security for addToBlacklist, assuming open");
                // Unknown security, like a missing BSSID, is treated as an open network.
                secure = false;
            }
        } else {
            Hotspot.hotspotLog("HotspotService", "No BSSID provided, assuming SSID blacklist is for open");
            secure = false;
        }
        Hotspot.hotspotLog("HotspotService", "addToBlacklist " + ssid + " " + bssid);
        /* If SSID is permanently blacklisted, don't add it to temporary list.
         * Continue to remove from WiFiManager preferred profile list.
         */
        if(isInPermanentBlacklist(ssid) || isInPermanentBlacklist(ssid,bssid)) {
            Hotspot.hotspotLog("HotspotService", "addToBlacklist for permanently blacklisted ssid, continue removal");
        } else {
            /* Unknown networks are only blacklisted when they are open, no manual
             * connection was requested and we are autoconnecting to new networks.
             * A network seen before gets a longer blacklist time.
             */
            if(isInProfileDb(ssid, secure) || isCarrierPreferred(ssid)) {
                /* Known or carrier preferred networks are always blacklisted. */
            } else if(secure) {
                Hotspot.hotspotLog("HotspotService", "Not blacklisting: unknown secure network");
                // Returning early here and below also skips removal from the preferred list.
                return;
            } else if(manualConnect()) {
                Hotspot.hotspotLog("HotspotService", "Not blacklisting: manual connection requested");
                return;
            } else if(getTryNewNetworks() <= 0 || mAutoConnectRunning==false) {
                Hotspot.hotspotLog("HotspotService", "Not blacklisting: not autoconnecting");
                return;
            }
            // count is the current entry's count, or 0 for a new entry; the duration is looked up
            // for count+1, e.g. a second attempt uses count 2.
            if(isInBlacklist(ssid, bssid)) {
                count =mBlacklist.getBlacklistCount(ssid,bssid);
            }
            // count is used to determine the duration of the blacklist time.
            // so increment it on each attempt.
            int time = mBlacklist.getBlacklistTime(count+1, HotspotUtil.isWifiOnlyMode(mContext));
            if(isInBlacklist(ssid, bssid)) {
                mBlacklist.updateBlacklistEntry(ssid,bssid,time,count+1,false);
            } else {
                mBlacklist.addBlacklistEntry(ssid,bssid,time);
            }
            // time is in minutes; e.g. 5 sets the scan alarm 300000 ms from now.
            setScanAlarm(HotspotUtil.timeNow()+(time*1000*60));
        }
        /* Remove any knowledge of this network from the system's preferred list. */
        removeFromPreferredList(ssid, secure);
    }

    void trimPreferredList(int max, boolean removeCurrent) {
        List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
        if (mConfiguredNets == null)
            return;

        // With max of -1 the size check is skipped and trimming always runs.
        if (max != -1 && mConfiguredNets.size() <= max)
            return;

        Hotspot.hotspotLog("HotspotService", "trimPreferredList: " + mConfiguredNets.size() + " entries");
        
        for (WifiConfiguration cfg : mConfiguredNets) {
            if (cfg == null || cfg.SSID == null)
                continue;

            // Only open entries known to the profile DB and not listed as carrier preferred are
            // trimmed.
            if (!isSecureConfiguration(cfg) &&
                isInProfileDb(HotspotUtil.hexSSID(cfg.SSID)) &&
                !isCarrierPreferred(HotspotUtil.hexSSID(cfg.SSID))) {
                // The current entry is never removed here. When removeCurrent is set, its id is
                // kept in removeAtNextScan instead, and a later match overwrites an earlier one.
                if (cfg.status == WifiConfiguration.Status.CURRENT) {
                    if (removeCurrent) {
                        removeAtNextScan = cfg.networkId;
                    }
                } else {
                    mWm.removeNetwork(cfg.networkId); 
                }
            }
        }
    }

    private boolean isCarrierPreferred(String essid) {
        String pl = mHotspot.hotspotGetPreferredPartnersNetworks();
        if (pl == null || pl.trim().length() == 0)
            return false;

        // The partner list is comma separated, and each item is trimmed before an exact match
        // against the hex SSID. A null or blank list matches nothing.
        String[] carrierSsids = pl.trim().split(",");
        for (int i=0;i < carrierSsids.length;i++) {
            if (carrierSsids[i].trim().equals(essid)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSecureConfiguration(WifiConfiguration cfg) {
        // Key management other than NONE always counts as secure. A NONE entry still counts as
        // secure if it has a pre-shared key or any non-null WEP key.
        if (cfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) == true) {
            boolean isWpa = cfg.preSharedKey != null ? true : false;

            boolean isWep = false;
            // First check to see that we have any wep keys stored in any of the possible 4 password slots.
            for (String s : cfg.wepKeys) {
                if (s != null) {
                    isWep = true;
                    break;
                }
            }
            if (isWpa || isWep)
                return true;
            else
                return false;
        } else {
            return true;
        }
    }

    /**
     * Removes a specific preferred network m_config entry.
     *
     * NOTE: The secure flag must exactly match the type of network configuration found in the preferred networks list.  This is because
     *       it is possible to designate the same SSID as either secure or unsecure.  Thus one must do an exact match.
     *
     * @param ssid SSID of the network to remove from the preferredlist.
     * @param secure whether the entry to remove is a secure configuration
     */
    void removeFromPreferredList(String ssid, boolean secure) {
        List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
        if (mConfiguredNets == null) {
            Hotspot.hotspotLog("HotspotService", "No configured nets!?");
            return;
        }

        for (WifiConfiguration cfg : mConfiguredNets) {
            if (cfg == null || cfg.SSID == null)
                continue;

            String cmpssid = HotspotUtil.hexSSID(cfg.SSID);
            if (ssid.equals(cmpssid) && secure == isSecureConfiguration(cfg)) {
                // There is no break, so every entry matching both the SSID and the security type
                // is removed.
                mWm.removeNetwork(cfg.networkId);
                Hotspot.hotspotLog("HotspotService", "Removed network " + cfg.networkId + " " + cmpssid +
                                        " secure: " + secure);
            }
        }

        WifiInfo mWifiInfo = mWm.getConnectionInfo();
        if (HotspotUtil.isWifiConnected(mContext, mWifiInfo)) {

            SSID connSSID = new SSID(mWifiInfo);
            // Colons are stripped so the BSSID matches the blacklist key format used by isSecure.
            String connBSSID = mWifiInfo.getBSSID().replaceAll(":", "");

            try {
                // An entry is disconnected only when both the SSID and the secure flag match. If
                // security cannot be determined, the connection is left up and the problem is only
                // logged.
                if (ssid.equals(connSSID.getString()) &&
                    secure == isSecure(connSSID.getString(), connBSSID)) {
                    Hotspot.hotspotLog("HotspotService", "Disconnecting in removeFromPreferredList");
                    mWm.disconnect();
                    reconnect();
                }
            } catch (SecurityUnknownException e) {
                Hotspot.hotspotLog("HotspotService", "SecurityUnknownException in removeFromPreferredList");
            }
        }
    }

    private void reapplyBlacklist() {
        /*
         * State that helps us identify if we need to re-initiate network configuration.
         */
        boolean disconnected = false;
        SSID ssid = null;
        String bssid = null;

        WifiInfo mWifiInfo = mWm.getConnectionInfo();
        if (HotspotUtil.isWifiConnected(mContext, mWifiInfo)) {
            bssid = mWifiInfo.getBSSID();
            ssid = new SSID(mWifiInfo);
        }

        // Scan results and blacklist checks are read under the blacklist lock so entries cannot
        // change mid-pass. Connection info is sampled before the lock.
        synchronized (mBlacklist) {
            List<ScanResult> scanlist = getFilteredScanResults();
            if (scanlist == null)
                return;

            for (ScanResult res : scanlist) {
                if (res == null || res.SSID == null)
                    continue;

                String cmpssid = HotspotUtil.hexString(res.SSID);
                // Blacklist keys use the hex SSID and the BSSID without colons.
                if (!isInBlacklist(cmpssid, res.BSSID.replaceAll(":", "")))
                    continue;

                Hotspot.hotspotLog("HotspotService", " reapplyBlacklist disabling " + cmpssid);
                // removeNetworkEntry drops only the first configuration with this SSID.
                removeNetworkEntry(cmpssid);

                // Both sides here are the raw colon-separated BSSIDs from the framework, so no
                // stripping is needed.
                if (ssid != null && bssid != null &&
                    res.BSSID.equals(bssid) && ssid.getString().equals(cmpssid)) {
                    Hotspot.hotspotLog("HotspotService", "disconnect from blacklisted network");
                    mWm.disconnect();
                    disconnected = true;
                }

            }
        }

        // Reconnect runs once, after the lock is released, however many blacklisted networks
        // matched.
        if (disconnected)
            reconnect();

        return;
    }

    /**
     * Removes a specific entry in the Supplicant preferred (configured) network list.
     *
     * This method takes the network supplicant id returned fromthe iteration and issues a removeNetwork
     * for that particular id.
     *
     * @param cmpSsid - hex encoded SSID of the supplicant network entry
     * @return True for success, false otherwise
     */
    private boolean removeNetworkEntry(String cmpSsid) {
        ArrayList<WifiConfiguration> mConfiguredNets = (ArrayList<WifiConfiguration>) mWm.getConfiguredNetworks();
        if (mConfiguredNets == null) {
            return false;
        }
        for (WifiConfiguration cfg : mConfiguredNets) {
            if (cfg == null || cfg.SSID == null) {
                continue;
            }
            String ssid = HotspotUtil.hexSSID(cfg.SSID);
            // Stops at the first match. Duplicate entries with the same SSID stay configured.
            if (cmpSsid.equals(ssid)) {
                mWm.removeNetwork(cfg.networkId);
                return true;
            }
        }

        return false;
    }

    public void deleteFromBlacklist(String ssid, String bssid) {
        if (mBlacklist != null) {
            Hotspot.hotspotLog("HotspotService", "deleteFromBlacklist " + ssid + " " + bssid);
            mBlacklist.deleteBlacklistEntry(ssid,  bssid);
        }
    }

    public boolean isInBlacklist(String ssid) {
        return (mBlacklist == null) ? false : mBlacklist.isBlacklisted(ssid);
    }

    public boolean isInBlacklist(String ssid, String bssid) {
        return (mBlacklist == null) ? false : mBlacklist.isBlacklisted(ssid, bssid);
    }

    public boolean isInPermanentBlacklist(String ssid, String bssid) {
        return (mBlacklist == null) ? false : mBlacklist.isPermanentBlacklisted(ssid, bssid);
    }

    public boolean isInPermanentBlacklist(String ssid) {
        return (mBlacklist == null) ? false : mBlacklist.isPermanentBlacklisted(ssid);
    }

    public boolean isInLoginFailList(String ssid, String bssid) {
        // A count above 1 means the pair has failed at least twice. A single failure is not enough
        // to be on this list.
        return (mBlacklist == null) ? false : mBlacklist.getBlacklistCount(ssid, bssid) > 1;
    }

    /**
     * Returns true if the hotspot has a bssid that is blacklisted.
     */
    private boolean isBssidBlacklistedEntryVisible(ProfileXMLHandler.HotspotProfile prof) {
        if (mBlacklist == null)
            return false;

        Hotspot.hotspotLog("HotspotService", "isBssidBlacklistedEntryVisible " + prof.ssid);

        // One blacklisted BSSID among the found hotspots with this SSID marks the whole SSID as
        // blacklisted. Without a blacklist this is always false.
        for (ProfileXMLHandler.HotspotProfile cmpProf : mFoundHotspots) {
            if (!cmpProf.ssid.equals(prof.ssid))
                continue;

            if (cmpProf.bssidBlacklisted) {
                Hotspot.hotspotLog("HotspotService", "Treating " + prof.ssid + " as blacklisted since bssid " + cmpProf.bssid +
                                   " is blacklisted for this ssid");
                return true;
            }
        }
        return false;
    }

    private void clearExpiredBlacklistEntries() {
        Hotspot.hotspotLog("HotspotService", "Checking for expired blacklist entries");
        if (mBlacklist == null)
            return;
 
        ArrayList<HashMap<String, String>> expired = mBlacklist.getExpiredEntries();
        if (expired == null)
            return;
        Hotspot.hotspotLog("HotspotService", "Clearing blacklisting for " + expired.size() + " networks");
        for (HashMap<String, String> h : expired) {
            // TC state is cleared for each expired pair before it is handled, including the
            // current AP.
            clearTCStateIfMatch(h.get("ssid"), h.get("bssid"));

            // An expired entry for the AP we are on is not cleared. Its expiry is pushed out by
            // 10000 with the count unchanged, and the last argument is false.
            if (mCurrentSsid != null && mCurrentSsid.equals(h.get("ssid")) &&
                mCurrentBssid != null && mCurrentBssid.equals(h.get("bssid"))) {
                // This entry is the current AP. We don't clear it but push its expire time out.
                mBlacklist.updateBlacklistEntry(h.get("ssid"), h.get("bssid"), 10000,
                                                mBlacklist.getBlacklistCount(h.get("ssid"), h.get("bssid")), false);
                continue;
            }

            // Any other expired entry is updated with the count kept and the last argument true.
            // Then every configured entry with that SSID is re-enabled, with the second argument
            // false.
            mBlacklist.updateBlacklistEntry(h.get("ssid"), h.get("bssid"), 10000,
                                            mBlacklist.getBlacklistCount(h.get("ssid"), h.get("bssid")), true);
            List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
            if (mConfiguredNets == null)
                continue;

            for (WifiConfiguration cfg : mConfiguredNets) {
                if (cfg == null || cfg.SSID == null)
                    continue;
                String cmpssid = HotspotUtil.hexSSID(cfg.SSID);
                if (cmpssid.equals(h.get("ssid")) == false)
                    continue;
                mWm.enableNetwork(cfg.networkId, false);
            }
        }
    }

    /**
     * Wipe the blacklist database.
     */
    public boolean clearBlacklist() {
        if (mBlacklist == null)
            return false;

        Hotspot.hotspotLog("HotspotService", "clearBlacklist");
        // TC state is cleared before the wipe. All entries are re-enabled afterwards, but the
        // return value reflects only the wipe.
        clearTCState();
        boolean ret = mBlacklist.clearBlacklist();
        enableAllNetworkEntries();
        return ret;
    }

    public boolean clearFailedLoginList() {
        if (mBlacklist == null)
            return false;

        Hotspot.hotspotLog("HotspotService", "clearFailedLoginList");
        return mBlacklist.clearFailedLoginList();
    }


    public boolean isCurrentConnectionBlacklisted() {
        // Bypass, passive mode or an unavailable Wi-Fi manager all report the connection as not
        // blacklisted.
        if (mBlacklist == null || bypassBlacklist() || passiveMode() || !selectWiFiManager())
            return false;

        String bssid = null;
        SSID ssid = null;

        WifiInfo mWifiInfo = mWm.getConnectionInfo();
        if (HotspotUtil.isWifiConnected(mContext, mWifiInfo)) {
            bssid = mWifiInfo.getBSSID();
            ssid = new SSID(mWifiInfo);

            if (ssid == null || bssid == null)
                return false;
            String stripped_bssid = bssid.replaceAll(":", "");
            // The connection counts as blacklisted if its ssid/bssid pair or the SSID is
            // permanently listed. An installed profile for the pair overrides both.
            if ((isInBlacklist(ssid.getString(), stripped_bssid) ||
                 isInPermanentBlacklist(ssid.getString())) &&
                !mBlacklist.isProfileInstalled(ssid.getString(), stripped_bssid))
                return true;
        }

        return false;
    }

    /**
     * The decrement pairs with the increment in startConnectionTimer. A timer task that has
     * already fired nulls mConnectToTimer in its own finally block, so this branch is then skipped
     * and the count is not dropped twice. Any exception from cancel is ignored because the field
     * and count must still be reset.
     */
    private void cancelConnectionTimer() {
        if (mConnectToTimer != null) {
            try {
                Hotspot.hotspotLog("HotspotService", "connectTo() canceling previous timer");
                mConnectToTimer.cancel();
            } catch (Exception e2) {
            } finally {
                mConnectToTimer = null;
                mOutstandingThreads.decrementAndGet();
            }
        }
    }

    private void startConnectionTimer(final String ssid, final String bssid) {
        cancelConnectionTimer();
        Hotspot.hotspotLog("HotspotService", "connectTo() Starting timer for " + ssid);
        mConnectToTimer = new Timer();
        // Fires once after 10000 ms. If Wi-Fi is still not connected, it reports LOGIN_FAILED
        // restricted to this package and blacklists the ssid/bssid pair. A connection made in time
        // only logs.
        mConnectToTimer.schedule(new TimerTask() {
            public void run() {
                try {
                    WifiInfo inf = mWm.getConnectionInfo();
                    if (!HotspotUtil.isWifiConnected(mContext, inf)) {
                        Hotspot.hotspotLog("HotspotService", "connectTo() timed out for " + ssid);
                        mDisconnectOccurred = true;
                        Intent i = new Intent("com.ixvirio.hotspot.LOGIN_FAILED");
                        i.setPackage(mContext.getPackageName());
                        i.putExtra("ssid", ssid);
                        i.putExtra("bssid", bssid);
                        
                        if (mConnectToTimer != null) {
                            mConnectToTimer.cancel();
                            mConnectToTimer = null;
                        }
                        mOutstandingThreads.incrementAndGet();
                        handleHotspotState(LOGIN_FAILED, i);

                        addToBlacklist(ssid, bssid);
                    } else {
                        Hotspot.hotspotLog("HotspotService", "connectTo() made a connection to " + new SSID(inf));
                    }
                } catch (Throwable e2) {
                    Hotspot.hotspotLog("HotspotService", "Throwable in connection timeout timer: " + e2.toString());
                    e2.printStackTrace();
                } finally {
                    if (mConnectToTimer != null) {
                        mConnectToTimer.cancel();
                        mConnectToTimer = null;
                    }
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        }, 10000);

        // Counted only once scheduling succeeded. The 10 s delay leaves the task no chance to
        // decrement before this line.
        mOutstandingThreads.incrementAndGet();
        return;
    }

    private void doConnectTo(final String ssid, final String bssid, final boolean bypassBlacklist) {
        Thread t = new Thread() {
            public void run() {
                try {
                    Hotspot.hotspotLog("HotspotService", "Starting connectTo thread");
                    _connectTo(ssid, bssid, bypassBlacklist);
                } catch (Throwable t) {
                    Hotspot.hotspotLog("HotspotService", "Throwable in connectTo thread: " + t.toString());
                    t.printStackTrace();
                } finally {
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        };

        // Incremented before start so the count can never be read as zero while the thread is
        // pending, and the thread's decrement can never run first and push it below the true
        // value.
        mOutstandingThreads.incrementAndGet();
        t.start();
        return;
    }

    private void _connectTo(String ssid, String bssid, boolean bypassBlacklist) {
        Hotspot.hotspotLog("HotspotService", "connectTo " + ssid + " " + bssid);

        if (selectWiFiManager() == false) {
            // Without a usable Wi-Fi manager the whole service stops, not just this attempt.
            stopFlag = true;
            stopSelf();
            return;
        }

        if (ssid == null) {
            Hotspot.hotspotLog("HotspotService", "connectTo ssid is null!");
            return;
        }

        if (bssid == null) {
            Hotspot.hotspotLog("HotspotService", "connectTo bssid is null!");
            return;
        }

        List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();

        // Set before any early return, so the bypass flag reflects this request even if no
        // configuration is found.
        setBypassBlacklist(bypassBlacklist);

        // Start the timer to capture connection failure
        if (!mAutoConnectRunning) {
            startConnectionTimer(ssid, bssid);
        }

        if (mConfiguredNets == null)
            return;

        // Manual intervention clears the TC notification for this network.
        if (mTCSsid != null && mTCBssid != null && ssid.equals(mTCSsid) && bssid.equals(mTCBssid)) {
            Hotspot.hotspotLog("HotspotService", "hideTCNotification 1");
            hideTCNotification();
        }

        /*
         * We also have to check the blacklist and remove the entry if it is on the blacklist.
         * When the user explicitly clicks on the network then that means it has priority for an attempt.
         */
        if (isInBlacklist(ssid, bssid)) {
            Hotspot.hotspotLog("HotspotService", "connectTo removing from blacklist");
            deleteFromBlacklist(ssid, bssid);
        }

        /*
         * This is the where we actually attempt to connect to the network via the Supplicant interface
         * manager.
         */
        if (isNetworkConfigured(ssid)) {
            for (WifiConfiguration cfg : mConfiguredNets) {
                if (cfg == null || cfg.SSID == null)
                    continue;

                String cmpSsid = HotspotUtil.hexSSID(cfg.SSID);
                if (!ssid.equals(cmpSsid))
                    continue;

                Hotspot.hotspotLog("HotspotService", "AC auto connect start connecting to " + HotspotUtil.unhexString(ssid) + " " + bssid);

                // Only the first configuration whose hex SSID matches is enabled, with the second
                // argument true. Later duplicates are ignored.
                mWm.enableNetwork(cfg.networkId, true);
                return;
            }
        } else {
            // No entry in the preferred (configured) networks list, so add the network to the preferred list.
            ProfileXMLHandler.HotspotProfile prof = new ProfileXMLHandler.HotspotProfile();
            prof.ssid = ssid;
            
            HotspotUtil.addNetworkEntry(mContext, prof, true);
        }   
    }

    /**
     * Disables a Wi-Fi network entry in the supplicant.
     */
    private void doDisableNetwork(final String ssid, final String bssid) {
        Thread t = new Thread() {
            public void run() {
                try {
                    Hotspot.hotspotLog("HotspotService", "Starting disableNetwork thread");
                    _disableNetwork(ssid, bssid, false);
                } catch (Throwable t) {
                    Hotspot.hotspotLog("HotspotService", "Throwable in disable network thread: " + t.toString());
                    t.printStackTrace();
                } finally {
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        };

        mOutstandingThreads.incrementAndGet();
        t.start();
        return;
    }

    private void _disableNetwork(String ssid, String bssid, boolean keepTCNotification) {

        // The permanent entry is recorded before the configured list is read, so it sticks even
        // when there are no configured networks.
        mBlacklist.addPermanentBlacklistEntry(ssid, bssid);

        List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
        if (mConfiguredNets == null) {
            Hotspot.hotspotLog("HotspotService", "No configured nets!?");
            return;
        }

        // The TC notification and state are cleared only when the TC network has this SSID and the
        // caller did not ask to keep it. Only the SSID is compared, not the BSSID.
        if ((keepTCNotification == false) && mTCSsid != null && ssid != null && mTCSsid.equals(ssid)) {
            Hotspot.hotspotLog("HotspotService", "hideTCNotification 2");
            hideTCNotification();
            setTCNetwork(null, null, null, 0);
        }

        boolean disconnected = false;
        for (WifiConfiguration cfg : mConfiguredNets) {
            if (cfg == null || cfg.SSID == null)
                continue;

            String cmpssid = HotspotUtil.hexSSID(cfg.SSID);
            if (ssid.equals(cmpssid)) {
                mWm.removeNetwork(cfg.networkId);
                // Disconnect is issued for every matching entry, whether or not that entry is the
                // live connection. Reconnect runs once afterwards.
                mWm.disconnect();
                disconnected = true;
                Hotspot.hotspotLog("HotspotService", "Removed network " + cfg.networkId + " " + cmpssid);
            }
        }

        /*
         * If we disconnected, then initiate a reconnect to the next known configured AP.
         */
        if (disconnected) {
            reconnect();
        }
    }

    private boolean tryAutoConnect(Hotspot.WiFiNetwork net, int rule, boolean cellDataActive) {

        // Rule 0 accepts only status-0 networks found in the profile DB with matching security.
        // Manual connect vetoes it.
        if (rule == 0) {
            if (manualConnect())
                return false;
            // A non-zero secure value is passed to the profile DB as secure.
            if (net.status == 0 && isInProfileDb(net.ssid, net.secure == 0 ? false: true))
                return true;
            else
                return false;
        } else if (rule == 1) {
            if (manualConnect())
                return false;
            // Rule 1 also accepts open status-0 networks once signup is complete.
            if ((net.status == 0 && isInProfileDb(net.ssid, net.secure == 0 ? false: true))) {
                return true;
            } else if (HotspotService.isSignupComplete(mContext) && net.secure == 0 &&
                       net.status == 0) {
                return true;
            } else
                return false;
        } else {
            if (rule == 2) {
                if (manualConnect())
                    return false;
                // Rule 2 accepts any open status-0 network, as well as profile DB matches.
                if ((net.status == 0 && isInProfileDb(net.ssid, net.secure == 0 ? false: true))) {
                    return true;
                } else if (net.secure == 0 && net.status == 0) {
                    return true;
                } else
                    return false;
            }
            /*
             * Any other rule: every open network with status 0 qualifies, whether or not
             * manual connect is set.
             */
            if (net.secure == 0 && net.status == 0)
                return true;

            return false;
        }
    }

	/*
	 * Walks the list of available Wi-Fi networks and tries to connect to each
	 * auto-connect candidate in turn, stopping once one authenticates.
	 * 
	 * The connectivity store is updated with the state of every network tried.
	 */
	private void runAutoConnect() {
		int rule = getTryNewNetworks();
		boolean cdavail = cellDataAvailable();

		Hotspot.hotspotLog("HotspotService", "runAutoConnect rule "+rule);

		int i = 0;
		int netListSize = mNetworkList.size();

		for (i = 0; i < netListSize; i++) {
			Hotspot.WiFiNetwork net = mNetworkList.get(i);

			mCurrentAutoConnectNetwork = net;

			if (!tryAutoConnect(net, rule, cdavail)) {
				continue;
			}

			Hotspot.hotspotLog("HotspotService", "AC CANDIDATE auto connect item " + i + " is " + net);

			// clear the current network
			setCurrentNetwork(null, null);

			//   Skip any networks that are in the blacklist.

			boolean skipthis = false;
			if (isInBlacklist(net.ssid, net.bssid) || isInPermanentBlacklist(net.ssid)) {
				skipthis = true;
			}
			
			if (skipthis) {
				Hotspot.hotspotLog("HotspotService", "runAutoConnect - ignoring "+net.ssid+" - blacklisted");
				
				// report a login failure for this network
				Intent r = new Intent("com.ixvirio.hotspot.LOGIN_FAILED");
				r.setPackage(mContext.getPackageName());
				r.putExtra("ssid", net.ssid);
				r.putExtra("bssid", net.bssid);
				handleHotspotState(LOGIN_FAILED, r);
 				
			} else {

				// connect and wait....
				Hotspot.hotspotLog("HotspotService", "_connectTo(" + net.ssid + ", " + net.bssid
						+ ", false)");
	
				_connectTo(net.ssid, net.bssid, false);
	
				Hotspot.hotspotLog("HotspotService", "AC before conn " + mNetworkState);
				try {
					synchronized (mAutoConnectWaitObj) {
						Hotspot.hotspotLog("HotspotService", "during wait " + mNetworkState);
						mAutoConnectWaitObj.wait(AUTO_CONNECT_TIMEOUT);
					}
				} catch (Exception ex) {
					Hotspot.hotspotLog("HotspotService", "runAutoConnect: Exception " + ex);
				}
	
				WifiInfo inf = mWm.getConnectionInfo();
				if (HotspotUtil.isWifiConnected(mContext, inf)) {
					Hotspot.hotspotLog("HotspotService", "AC after wait " + mNetworkState + " ssid/bssid "
							+ mCurrentSsid + "/" + mCurrentBssid + 
							" from wifi manager ssid/bssid "+HotspotUtil.hexString(inf.getSSID())+"/"+inf.getBSSID());
	
					String cmpstr = inf.getBSSID();
					cmpstr = cmpstr.replaceAll(":", "");
					
					if (!cmpstr.equals(net.bssid)) {
						continue;
					}
					// connected to this network; now wait for the login
					try {
						synchronized (mAutoConnectWaitObj) {
							Hotspot.hotspotLog("HotspotService", "AC during login wait");
							mAutoConnectWaitObj.wait(AUTO_CONNECT_LOGIN_TIMEOUT);
							Hotspot.hotspotLog("HotspotService", "AC after login wait " + mCurrentAutoConnectNetwork);
						}
					} catch (Exception ex) {
						Hotspot.hotspotLog("HotspotService", "runAutoConnect: Exception " + ex);
					}
				} else {
	
					Hotspot.hotspotLog("HotspotService", "AC after wait for " + net.ssid + "/" + net.bssid
							+ " yielded nothing");
					// report a login failure for this network
					Intent r = new Intent("com.ixvirio.hotspot.LOGIN_FAILED");
					r.setPackage(mContext.getPackageName());
					r.putExtra("ssid", net.ssid);
					r.putExtra("bssid", net.bssid);
					handleHotspotState(LOGIN_FAILED, r);
	
					// failed autologin to this bss/ssid
					addToBlacklist(net.ssid, net.bssid);
	
				}
	
				// stop once authenticated
				if (mCurrentStatus == 1) {
					Hotspot.hotspotLog("HotspotService", "auto connect successful to " + mCurrentSsid + " "
									+ mCurrentBssid);
					break;
				}
			}
			// update the connectivity store with this network's state
			if (mConnStore != null)
				mConnStore.addConnectionStateEntry(net.ssid, net.bssid,
						net.status, net.secure);
		}
		mCurrentAutoConnectNetwork = null;
	}

	/*
	 * This function starts the auto-connect by firing a new thread off
	 */
	private void startAutoConnectProcess() {

		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					mDoAutoConnect = false;
					Hotspot.hotspotLog("HotspotService", "AC starting auto connect process");
					mAutoConnectRunning = true;
					// bypass the blacklist while auto connect runs
					setBypassBlacklist(true);
					runAutoConnect();
					mAutoConnectRunning = false;
					setBypassBlacklist(false);
					// Reenable all of the user configured networks on the phone
					enableAllNetworks(false);
					Hotspot.hotspotLog("HotspotService", "AC auto conenct process completed");
					Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
					i.putExtra("status", mCurrentStatus);
					i.putExtra("autoconnect-done", true);
					Hotspot.hotspotLog("HotspotService", "Added autoconnect-done=true");
					boolean manual = manualConnect();
					i.putExtra("manualconnect", manual);
					Hotspot.hotspotLog("HotspotService", "Added manualconnect="+manual);
					sendStickyBroadcast(i);

				} catch (Throwable t) {

					Hotspot.hotspotLog("HotspotService", "Throwable in start auto-connect thread: " + t.toString());
					t.printStackTrace();
				} finally {

					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
				}
			}
		};
		mOutstandingThreads.incrementAndGet();
		t.start(); // spawn thread !
	}

	/*
	 * Create the auto-connect list that indicates whether or not we consider to
	 * automatically connect to this list of networks
	 */
	private void createAutoConnectList(HotspotDB db, List<ScanResult> scanlist) {
		int scanListSize = 0;
		ArrayList<Hotspot.WiFiNetwork> list = null;

		
		list = new ArrayList<Hotspot.WiFiNetwork>();

		//  If EasyWiFi networks is disabled, we don't need to display them in the list
		boolean areEasyWifiNetworksEnabled = mHotspot.hotspotEasywifiNetworkIsEnabled();
		
		scanListSize = scanlist.size();
		for (int ai = 0; ai < scanListSize; ai++) {
			ScanResult res = scanlist.get(ai);
			if (res.SSID == null)
				continue;

			String cmpstr = res.BSSID;
			cmpstr = cmpstr.replaceAll(":", "");

			Hotspot.hotspotLog("HotspotService", "AC auto connect adding item " + ai + " to list " + res);

			Hotspot.WiFiNetwork net = (mConnStore == null) ? null : mConnStore.getConnectionState(
					HotspotUtil.hexString(res.SSID), cmpstr);
			Hotspot.hotspotLog("HotspotService", "AC got net " + net);
			if (net == null) {
				// start from scratch
				net = new Hotspot.WiFiNetwork();
				net.ssid = HotspotUtil.hexString(res.SSID);
				net.bssid = cmpstr;
				SSID ssid = new SSID(res.SSID.getBytes());
				ProfileXMLHandler.HotspotProfile prof = getProfile(db, ssid, HotspotUtil.hasSecureCapabilities(res.capabilities));
				
				if (prof != null) {
					//  If EasyWifi is not enabled AND the CPID corresponds to EasyWifi
					//  then skip to the next network (continue).
					if ((areEasyWifiNetworksEnabled == false)
							&& ((prof.cpid == EWFN_CPID) || ((prof.cpid == 0) && (!db.usingExternal())))){
						continue;
					}
					
					net.providerId = prof.cpid;
					if ((prof.wepkey != null) && (prof.wepkey.length() > 0)) {
						if (res.capabilities.contains("WEP") == false) {
							net.providerId = -1;
						}
					}
					if ((prof.psk != null) && (prof.psk.length() > 0)) {
						if ((res.capabilities.contains("WPA") == false)
								&& (res.capabilities.contains("RSN") == false)) {
							net.providerId = -1;
						}
					}
				} else {
					//  No profile for this network
					net.providerId = -1;
				}
				net.status = 0;
				if (res.capabilities.contains("WEP")) {
					net.secure = 1;
				} else if (res.capabilities.contains("WPA")
						|| res.capabilities.contains("RSN")) {
					net.secure = 2;
				} else {
					net.secure = 0;
				}
			}
			Hotspot.hotspotLog("HotspotService", "createAutoConnectList: Adding " + net.toString());
			list.add(net);

		} // end loop
		
		mNetworkList = list;
		

		sendBroadcast(new Intent("com.ixvirio.hotspot.SCANLIST_CHANGED"));

		if (mDoAutoConnect == true) {
			mDoAutoConnect = false;
			startAutoConnectProcess();
		}

	}

	/*
	 * Performs the auto-connect
	 */
	void _autoConnect(boolean clearScanList) {

		setManualConnect(false);

		if (mConnStore == null) {
			// No connectivity store to clear or clean up
		} else if (clearScanList) {
			// Completely clear the connectivity store
			mConnStore.clearConnectionStateStore();
		} else {

			// Cleanup entries from connectivity store that have not been seen
			// lately
			ArrayList<HashMap<String, String>> expiredEntries = mConnStore
					.getExpiredEntries();
			if (expiredEntries != null) {
				for (HashMap<String, String> h : expiredEntries) {
					mConnStore.deleteConnectionStateEntry(h.get("ssid"),
							h.get("bssid"));
				}
			}
		}

		mDoAutoConnect = true;

		selectWiFiManager();
	}

	/* build the visible list of networks from the mNetworkList WiFiNetwork list */
	public List<Hotspot.WiFiNetwork> _scanList(boolean includeSecure) {
		if (mNetworkList != null) {
			ArrayList<Hotspot.WiFiNetwork> list = new ArrayList<Hotspot.WiFiNetwork>();
			ArrayList<Hotspot.WiFiNetwork> openNotInProfileList = new ArrayList<Hotspot.WiFiNetwork>();

			int rule = getTryNewNetworks();
			boolean addOpenNetworks = (rule == 1 || rule == 2);
			
			Hotspot.hotspotLog("HotspotService", "_scanList rule "+rule+" "+mDoAutoConnect+" "+addOpenNetworks);

			// always make in profile networks visible
			// open out of profile networks are visible according to rule
			for (Hotspot.WiFiNetwork net : mNetworkList) {
				// in profile or unknown profile state
				if (net.providerId != -1) {
					list.add(net);
				} else {
					if (addOpenNetworks && net.secure == 0 ) {
						openNotInProfileList.add(net);
					}
				}
			}
			
			// add out of profile networks on the end
			list.addAll(openNotInProfileList);

			// and the final result
			if (list.size() == 0) {
				Hotspot.hotspotLog("HotspotService", "processed list is null");
				list = null;
			}
			return list;

		} else {
			Hotspot.hotspotLog("HotspotService", "mNetworkList == null");
			return null;
		}

	}

	/*
	 * return the boolean indicating whether or not auto connect is running in a
	 * thread
	 */
	boolean _autoConnecting() {
		return mAutoConnectRunning;
	}

	String _getTC(String ssid, String bssid) {
		return mHotspot.hotspotGetTC(ssid.getBytes(), bssid.replaceAll(":", ""));
	}

	boolean _acceptTC(String ssid, String bssid) {
		setTCNetwork(null, null, null, 0);
		boolean success = mHotspot.hotspotAcceptTC(ssid.getBytes(), bssid.replaceAll(":", ""));
		if (success) {
			deleteFromBlacklist(HotspotUtil.hexString(ssid), null);
			hideNotification(true);
		}
		return success;
	}

	void _triggerWiFiScan() {
		mNewAutoConnectScanListRequested = true;
		selectWiFiManager();
	}

	/*
	 * this function re-enables all configured Wi-Fi networks, so we don't have
	 * one which is disabled indefinitely
	 */
	private void enableAllNetworks(boolean skipBlacklistedNetworks) {
		List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
		if (mConfiguredNets != null) {
			for (WifiConfiguration cfg : mConfiguredNets) {
				if (cfg != null && cfg.networkId >= 0) {
					boolean enable = true;
					if (skipBlacklistedNetworks) {
						if (isInBlacklist(cfg.SSID)) {
							enable = false;
						}
					}
					if (enable) {
						if (mWm.enableNetwork(cfg.networkId, false) < 0) {
							Hotspot.hotspotLog("HotspotService", "Failed to reenable " + cfg);
						}
					}
				}
			}
		}
	}

	private void doHotspotRegister(int currentRegState) {
		if (!mRegistrationResultPending) {
			mRegistrationResultPending = true;
			mHotspot.hotspotRegister(currentRegState);
			mOutstandingThreads.incrementAndGet();
		}
	}

	private boolean doAccountSetup(String email, String pw) {
		boolean succeeded = false;
		int regStatus;

		// If going through signup, assume that any existing external database
		// is not relevant
		HotspotDB.deleteExternalDb(mContext);

		// do Registration
		Hotspot.hotspotLog("HotspotService", "doAccountSetup 1");
		doHotspotRegister(153);
		try {
			synchronized (mRegWaitObj) {
				mRegWaitObj.wait(15000);
			}
		} catch (Exception ex) {
			Hotspot.hotspotLog("HotspotService", "doAccountSetup: Exception " + ex);
		}

		regStatus = getRegState();
		if (regStatus != 151) {
			Hotspot.hotspotLog("HotspotService", "doAccountSetup: not pending, getRegState() = "
					+ getRegState());
		} else if (mHotspot.hotspotAccountExists(email, pw) != 0
				&& mHotspot.hotspotAccountCreate(email, pw, false) != 0) {
			Hotspot.hotspotLog("HotspotService", "createNewAccount failure");
		} else {
			Hotspot.hotspotLog("HotspotService", "doAccountSetup 2");
			if (!mHotspot.hotspotAccountAddDevice()) {
				Hotspot.hotspotLog("HotspotService", "addDeviceToAccount failure");
			} else {
				Hotspot.hotspotLog("HotspotService", "doAccountSetup 3");
				if (mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false) != true) {
					Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
				} else {
					Hotspot.hotspotLog("HotspotService", "doAccountSetup 4");
					doHotspotRegister(getRegState());
					succeeded = true;
					setSignupComplete(true);
				}
			}

			if (succeeded) {
				if (mCurrentStatus != 1
						&& mCurrentStatus != 7) {

					WifiInfo mWifiInfo = mWm.getConnectionInfo();
					if (HotspotUtil.isWifiConnected(mContext, mWifiInfo))
						setHotspotLogin();
				}
				Hotspot.hotspotLog("HotspotService", "doAccountSetup success!");
			}
		}

		return succeeded;
	}

	private void doAutoSignup() {
		if (!getGlobalTCAccepted()) {
			// Only Register here when we are not doing autosignup
			if (getRegState() == 153) {
				doHotspotRegister(153);
			}

		} else {
			String uname = getAutoSignupUsername(mContext);
			if (uname == null) {
				Hotspot.hotspotLog("HotspotService", "doAutoSignup: bad username");
				return;
			}
			String email = new StringBuilder()
					.append(uname)
					.append(getResources().getString(
							R.string.auto_signup_username_suffix)).toString();
			String pw = getAutoSignupPassword(mContext);
			if (pw == null) {
				Hotspot.hotspotLog("HotspotService", "doAutoSignup: bad password");
				return;
			}
			Hotspot.hotspotLog("HotspotService", "Begin signup");

			Intent intent = new Intent(
					"com.ixvirio.hotspot.SIGNUP_COMPLETE");
			intent.setPackage(mContext.getPackageName());

			if (doAccountSetup(email, pw)) {

				Hotspot.hotspotLog("HotspotService", "signup success");
				
				// Insert phone number in shared preferences
				String pn = getPhoneNumber(mContext);
				if (pn != null) {
					SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
					SharedPreferences.Editor spe = sp.edit();
					spe.putString("phonenumber", pn);
					spe.commit();
				}

				intent.putExtra("status", true);

				if (!HotspotUtil.isWifiConnected(mContext, null)) {
					postNotification(
							getString(R.string.wifi_not_connected),
							R.drawable.status_offline, 0);
				}
			} else {
				intent.putExtra("status", false);
				registrationStateChanged("unknown");
			}
			sendBroadcast(intent);

			// database update check
			doDbUpdateCheck();
		}
	}

	private String getMacAddress(Context c) {
		String mac = null;
		try {
			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo inf = wm.getConnectionInfo();
			if (inf != null) {
				mac = inf.getMacAddress();
				if (mac != null) {
					mac = mac.replaceAll(":", "");
				}
			}
		} catch (Exception ex) {
		}
		return mac;
	}

	private static String getPhoneNumber(Context c) {
		String pn = null;
		try {
			TelephonyManager tm = new TelephonyManager(c);
			pn = tm.getLine1Number();
		} catch (Exception ex) {
		}
		return pn;
	}

	private static String getAutoSignupUsernameFromPhoneNumber(String pn) {
		return pn;
	}

	private static String getAutoSignupPasswordFromPhoneNumber(String pn) {
		return HotspotUtil.md5(pn).substring(0,8);
	}

	private static String getAutoSignupUsernameFromMacAddress(String mac) {
		return mac;
	}

	private static String getAutoSignupPasswordFromMacAddress(String mac) {
		return HotspotUtil.md5(mac).substring(0,8);
	}

	private String getAutoSignupUsername(Context c) {
		String retval = null;
		String pn = getPhoneNumber(c);
		if ((pn != null) && (pn.length() > 0)) {	
			retval = getAutoSignupUsernameFromPhoneNumber(pn);
		} else {
			boolean requirepn = getResources().getBoolean(
					R.bool.require_phone_number);
			if (!requirepn) {
				String mac = getMacAddress(c);
				if (mac != null) {
					retval = getAutoSignupUsernameFromMacAddress(mac);
				}
			}
		}
		return retval;
	}
	
	private String getAutoSignupPassword(Context c) {
		String retval = null;
		String pn = getPhoneNumber(c);
		if ((pn != null) && (pn.length() > 0)) {	
			retval = getAutoSignupPasswordFromPhoneNumber(pn);
		} else {
			boolean requirepn = getResources().getBoolean(
					R.bool.require_phone_number);
			if (!requirepn) {
				String mac = getMacAddress(c);
				if (mac != null) {
					retval = getAutoSignupPasswordFromMacAddress(mac);
				}
			}
		}
		return retval;
	}

	static boolean isSignupComplete(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("hotspot",
				Context.MODE_PRIVATE);
		boolean complete = sp.getBoolean("signup-complete", false);
		return complete;
	}

	private void setSignupComplete(boolean status) {
		SharedPreferences sp = getSharedPreferences("hotspot",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("signup-complete", status);
		spe.commit();
		Hotspot.hotspotLog("HotspotService", "set sign up complete = " + status);
	}

	private int getRegState() {		
		SharedPreferences sp = getSharedPreferences("hotspot",
				Context.MODE_PRIVATE);
		String regStatus = sp.getString("registration-status", "unknown");
		int regState = 153;
		if (regStatus != null && regStatus.equals("pending")) {
			regState = 151;
		} else if(regStatus != null && regStatus.equals("complete")) {
			regState = 150;
		}
		return regState;
	}

	private boolean cellDataAvailable() {
		boolean retval = false;
		if (mContext != null) {
		    ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		    NetworkInfo inf = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		    if ((inf != null) && inf.isAvailable()) retval = true;
		}
		return retval;
	}

	protected boolean getGlobalTCAccepted() {
		boolean retval = false;
		
		// return true if GLOBAL TCs are *NOT* required
		boolean glbReq = getResources().getBoolean(R.bool.global_tc_required);
		if (!glbReq) {
			retval = true;
		} else {
			SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
			int gbActual = sp.getInt("global-tc-accepted", 0);
			if (gbActual == 1) retval = true;
		}
		return retval;
	}

	protected int getGlobalTCState() {
		SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getInt("global-tc-accepted", 0);
	}

	private int getTryNewNetworks() {
		int res = getResources().getInteger(
				R.integer.prefs_try_new_networks_default_value);
		SharedPreferences prefs = getSharedPreferences("hotspotservice",
				MODE_PRIVATE);
		res = prefs.getInt("try_new_networks", res);
		return res;
	}

	// the HND server defaults to disabled, the HND client to enabled
	public static boolean isHNDServerEnabled(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice",
				Context.MODE_PRIVATE);
		return prefs.getBoolean("hnd-server-enabled", false);
	}

	public static void setHNDServerEnabled(Context c, boolean enable) {
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean("hnd-server-enabled", enable);
		prefedit.commit();
	}

	public static boolean isHNDClientEnabled(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice",
				Context.MODE_PRIVATE);
		return prefs.getBoolean("hnd-client-enabled", true);
	}

	public static void setHNDClientEnabled(Context c, boolean enable) {
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean("hnd-client-enabled", enable);
		prefedit.commit();
	}

    /**
     * Runs at most one update thread at a time. The method is synchronized, and the thread clears
     * the field in its finally block, so a new check can start only after the previous one ends.
     * Does nothing in passive mode or before signup is complete.
     */
    private synchronized void doDbUpdateCheck() {
        if (passiveMode() || !isSignupComplete(mContext)) 
            return;

        /* if already have a thread in progress, return */
        if (mDbUpdateCheckThread != null) 
            return;

        mDbUpdateCheckThread = new Thread() { 
            public void run() {
                try {
                    /* status 1: update both the external and the internal database */
                    if (mCurrentStatus == 1) { 
                        // Both downloads run before any rename. The renames then happen together,
                        // under one hold of the profile update lock.
                        boolean extDownloaded = HotspotDB.handleExternalDbSetup(mContext);
                        boolean intDownloaded = HotspotDB.handleInternalDbUpdate(mContext);

                        if (extDownloaded || intDownloaded) {
                            // Without the lock, the downloaded databases are left unrenamed and
                            // the thread ends.
                            if (!acquireProfileUpdateLock()) 
                                return;
                             
                            if (extDownloaded)
                                HotspotDB.renameExternalDb(mContext);
                            if (intDownloaded)
                                HotspotDB.renameInternalDb(mContext);
                             
                            releaseProfileUpdateLock();
                        }
                    } else {
                        /* otherwise only the external database, on status 7 and
                           when the download on cellular is allowed */
                        if (getResources().getBoolean(R.bool.initial_db_download_on_cellular) &&
                            mCurrentStatus == 7) {
                            // In any status other than 1, only the external database is handled,
                            // and only in status 7 with cellular download allowed.
                            if (HotspotDB.handleExternalDbSetup(mContext)) {
                                if (acquireProfileUpdateLock()) {
                                    HotspotDB.renameExternalDb(mContext);
                                    releaseProfileUpdateLock();
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    Hotspot.hotspotLog("HotspotService", "Throwable in profile db update check: " + e.toString());
                    e.printStackTrace();
                } finally {
                    // The finally block runs on every exit, including the early return when the
                    // lock is not acquired, so the field, counter and wait object are always
                    // restored.
                    mDbUpdateCheckThread = null;
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        };

        // The counter is raised before start() so the thread's finally-block decrement can never
        // come before it. Anyone waiting on the counter sees the thread as outstanding from the
        // start.
        mOutstandingThreads.incrementAndGet();
        mDbUpdateCheckThread.start();
    }

    private void clearTCStateIfMatch(String ssid, String bssid) {
        Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch " + ssid + " " + bssid);
        // A null SSID never clears anything. A null BSSID matches on the SSID alone. Otherwise
        // both must match, so a stored null BSSID never matches.
        if (ssid == null)
            return;
        if (bssid != null) {
            if (mTCSsid != null && mTCBssid != null &&
                mTCSsid.equals(ssid) && mTCBssid.equals(bssid)) {
                Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs");
                hideTCNotification();
                setTCNetwork(null, null, null, 0);
            }
        } else {
            if (mTCSsid != null && mTCSsid.equals(ssid)) {
                Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs with bssid null");
                hideTCNotification();
                setTCNetwork(null, null, null, 0);
            }
        } 
    }

    private void clearTCState() {
        Hotspot.hotspotLog("HotspotService", "clearTCState");
        hideTCNotification();
        setTCNetwork(null, null, null, 0);
    }

    private void updatePassiveModeReportTime(long t) {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("passive-report-time", t);
        prefedit.commit();

        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_REPORT_ALARM");
        doAlarm.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, doAlarm, 0);

        am.set(AlarmManager.RTC, t, pi);
    }

    private void rebootEULANoticeAlarm() {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        // -1 means no notice is pending. The stored time lets the alarm be set again after a
        // reboot, since AlarmManager alarms do not survive one.
        long alarmTime = prefs.getLong("next-eula-notification-time", -1);
        if (alarmTime != -1)
            setEULANoticeAlarm(alarmTime);
    }

    private void scheduleEULANoticeAlarm() {
        // eula_notify_frequency is in seconds. For example, 86400 gives now + 86,400,000 ms.
        long alarmTime = HotspotUtil.timeNow() +
            getResources().getInteger(R.integer.eula_notify_frequency)*1000;
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();

        prefedit.putLong("next-eula-notification-time", alarmTime);
        prefedit.commit();
        setEULANoticeAlarm(alarmTime);
    }

    private void setEULANoticeAlarm(long alarmTime) {
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
        doAlarm.setPackage(getPackageName());
        doAlarm.putExtra("displayed", false);
        // Request code 0 and the same action and package give the same PendingIntent every time.
        // Setting the alarm again replaces the pending one.
        PendingIntent pi = PendingIntent.getService(mContext, 0, doAlarm, 0);
        am.set(AlarmManager.RTC, alarmTime, pi);
    }

    private void cancelEULANoticeAlarm() {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();

        prefedit.putLong("next-eula-notification-time", -1L);
        prefedit.commit();
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
        doAlarm.setPackage(getPackageName());
        // The "displayed" extra is left out here. Extras are not part of Intent matching, so this
        // still cancels the alarm set in setEULANoticeAlarm.
        PendingIntent pi = PendingIntent.getService(mContext, 0, doAlarm, 0);
        am.cancel(pi);
    }

    private boolean isFirstScanProcessed() {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return prefs.getBoolean("first-scan-processed", false);
    }

    private void setFirstScanProcessed(boolean processed) {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = sp.edit();
        prefedit.putBoolean("first-scan-processed", processed);
        prefedit.commit();
    }

    /**
     * On the first call no cpid is stored yet. The current EWFN_CPID is saved and the result is
     * "unchanged".
     */
    private boolean cpidChanged() {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        int cpid = prefs.getInt("cpid", -1);
        if (cpid == -1) {
            cpid = EWFN_CPID;
            SharedPreferences.Editor prefedit = prefs.edit();
            prefedit.putInt("cpid", EWFN_CPID);
            prefedit.commit();
        }
        return cpid != EWFN_CPID;
    }

    private void handleCpidChange() {
        boolean cpidFailed;

        SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        int cpid = prefs.getInt("cpid", -1);
        // Does nothing when no cpid has been stored.
        if (cpid != -1) {
            /* remove the config if it exists */
            cpidFailed = 
                !mHotspot.hotspotCredentialDelete(cpid) ||
                !mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false);

            /* only save the new cpid when both calls succeeded */
            if (!cpidFailed) {
                Hotspot.hotspotLog("HotspotService", "EWFN CPID changed " + cpid + " -> " + EWFN_CPID);
                SharedPreferences.Editor prefedit = prefs.edit();
                prefedit.putInt("cpid", EWFN_CPID);
                prefedit.commit();
                /* Get rid of external database */
                HotspotDB.deleteExternalDb(mContext);
                Hotspot.hotspotLog("HotspotService", "Removed old external DB");
            }
        }
    }

    /* is there a config for this SSID that matches secure or not */
    private WifiConfiguration getConfiguredNetwork(String ssid, boolean secure) {
        // The SSID is compared in the hex form from HotspotUtil.hexSSID, and the security type
        // must also match. The first match wins. Returns null for a null SSID, no WiFiManager or
        // no configured networks.
        List<WifiConfiguration> nets;
        WifiConfiguration config;

        if (ssid == null || !selectWiFiManager())
            return null;

        nets = mWm.getConfiguredNetworks();
        if (nets == null)
            return null;

        Iterator iter = nets.iterator();
        while (iter.hasNext()) {
            config = (WifiConfiguration)iter.next();
            if (config != null && config.SSID != null) { 
                if (ssid.equals(HotspotUtil.hexSSID(config.SSID))) {
                    if (isSecureConfiguration(config) == secure) {
                        return config;
                    }
                }
            }
        }
        return null;
    }

    /* is there a config for this id */
    private WifiConfiguration getConfiguredNetwork(int id) {
        List<WifiConfiguration> nets;
        WifiConfiguration config;

        // Negative ids never match.
        if (id < 0 || !selectWiFiManager())
            return null;

        nets = mWm.getConfiguredNetworks();
        if (nets == null)
            return null;

        Iterator iter = nets.iterator();
        while (iter.hasNext()) {
            config = (WifiConfiguration)iter.next();
            if (config != null) { 
                if (config.networkId == id) 
                    return config;
            }
        }
        return null;
    }

    private boolean isSecureConfigInRange() {
        // Only secure scan results are checked. Their SSIDs are hex-encoded to match the form that
        // getConfiguredNetwork expects.
        List<ScanResult> list = getFilteredScanResults();
        String hexSSID;
        WifiConfiguration config;

        if (list != null) {
            for (ScanResult sr : list) {
                if (HotspotUtil.hasSecureCapabilities(sr.capabilities)) { 
                    hexSSID = HotspotUtil.hexString(sr.SSID);
                    config = getConfiguredNetwork(hexSSID, true);
                    if (config != null) 
                        return true;
                }
            }
        }
        return false;
    }

    /* is there a config for the hex encoded SSID that is disabled */
    private boolean isConfigDisabled(String ssid, boolean secure) {
        // Returns false when no matching config exists.
        WifiConfiguration config = getConfiguredNetwork(ssid, secure);
        if (config != null && config.status == WifiConfiguration.Status.DISABLED) {
            return true;
        }
        return false;
    }

    /* looks up the ssid and bssid in the filtered scan results */
    private boolean isInProfileDb(String ssid, String bssid) {
        // ssid must be hex-encoded and bssid must be without colons, to match the forms built
        // below. The security type comes from the matching scan result.
        List<ScanResult> list = getFilteredScanResults();
        boolean secure;
        String cmpssid, cmpbssid;

        if (list != null) {
            for (ScanResult sr : list) {
                cmpssid = HotspotUtil.hexString(sr.SSID);
                cmpbssid = sr.BSSID.replaceAll(":", "");
                if (cmpssid.equals(ssid) && (cmpbssid.equals(bssid))) {
                    secure = HotspotUtil.hasSecureCapabilities(sr.capabilities);
                    if (isInProfileDb(ssid, secure))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * The checks run in order: radio control, EULA, already enabled, user-disable backoff, failure
     * delay. The enable count rises only when the trigger succeeds.
     */
    private boolean triggerEnableWifi(boolean isExtScan) {
        Hotspot.hotspotLog("HotspotService", "X-Radio triggerEnableWifi");

        if (!isRadioControlOn()) {
            Hotspot.hotspotLog("HotspotService", "X-Radio triggerEnableWifi: Radio control is off, returning");
            return false;
        }

        /* EULA must be accepted */
        if (!getGlobalTCAccepted()) {
            Hotspot.hotspotLog("HotspotService", "X-Radio triggerEnableWifi: EULA not accepted, returning");
            return false;
        }

        boolean ret;
        // Both time keys default to -1. A missing key never blocks, because the current time is
        // always greater.
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        /* for non external case, if already enabled, don't bother doing it */
        if (!isExtScan) {
            // External-scan requests skip this check. A null mWm does not count as enabled.
            if (mWm != null && mWm.isWifiEnabled()) { 
                Hotspot.hotspotLog("HotspotService", "X-Radio triggerEnableWifi: " +
                           "non-external: Wifi already enabled, returning");
                return false;
            }
        }

        /* don't enable while the user disabling backoff is still running */
        if (HotspotUtil.timeNow() < sp.getLong("user-wifi-disabling-alarm-time", -1)) { 
            Hotspot.hotspotLog("HotspotService", "X-Radio triggerEnableWifi: " +
                       "filtered out by WIFI_DISABLING_ALARM_TIME, returning");
            return false;
        }

        if (HotspotUtil.timeNow() < sp.getLong("enable-wifi-failure-delay", -1)) {
            Hotspot.hotspotLog("HotspotService", "X-Radio triggerEnableWifi: " +
                       "filtered out by WIFI_FAILURE_DELAY, returning");
            return false;
        }

        if (isExtScan)
            ret = HotspotUtil.triggerExternalEnableWifi(mContext, mHotspot);
        else
            ret = HotspotUtil.triggerEnableWifi(mContext, mHotspot);

        if (ret) { 
            SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefedit = prefs.edit();
            prefedit.putInt("enable-wifi-count", 
                            prefs.getInt("enable-wifi-count", 0) + 1);
            prefedit.commit();
        }

        return ret;
    }

    private boolean triggerDisableWifi() {
        if (!isRadioControlOn())
            return false;

        Hotspot.hotspotLog("HotspotService", "X-Radio triggerDisableWifi");

        /* EULA must be accepted */
        if (!getGlobalTCAccepted()) {
            Hotspot.hotspotLog("HotspotService", "X-Radio triggerDisableWifi: EULA not accepted, returning");
            return false;
        }

        boolean ret = HotspotUtil.triggerDisableWifi(mContext, mHotspot);
        // The count rises only on success.
        if (ret) { 
            SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefedit = prefs.edit();
            prefedit.putInt("disable-wifi-count", 
                            prefs.getInt("disable-wifi-count", 0) + 1);
            prefedit.commit();
        }
        return ret;
    }

    private static void rebootRadioMonitorAlarm() {
        // These static helpers use mContext, so it must be set before they are called.
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long alarmTime = prefs.getLong("radio-control-monitor-alarm-time", -1);

        if (alarmTime != -1)
            setRadioMonitorAlarm(alarmTime);
    }

    static void scheduleRadioMonitorAlarm(Context context) {	
        ClientConfigurationManager ccm = ClientConfigurationManager.getInstance(mContext);
        // The parameter is in minutes. For example, 30 gives now + 1,800,000 ms. Preferences are
        // written through context, while the parameter is read through mContext.
        int n = ccm.getConfiguredIntegerParameter("radio_control_enable_connection_wifi_first_timeout", false);

        /* the parameter is in minutes */
        long alarmTime = System.currentTimeMillis() + n * 60 * 1000;

        // The stored time lets rebootRadioMonitorAlarm set the alarm again after a reboot. -1
        // means none is pending.
        SharedPreferences prefs = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("radio-control-monitor-alarm-time", alarmTime);
        prefedit.commit();

        setRadioMonitorAlarm(alarmTime);
    }

    private static void setRadioMonitorAlarm(long alarmTime) {
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM");
        doAlarm.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, doAlarm, 0);     
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        Hotspot.hotspotLog("HotspotService", "X-Radio Enable Wifi Connection Timeout - " + alarmTime / 1000);
        am.set(AlarmManager.RTC, alarmTime, pi);
    }

    private static void resetRadioMonitorAlarm() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();

        prefedit.putLong("radio-control-monitor-alarm-time", -1);
        prefedit.commit();
    }

    private static void cancelRadioMonitorAlarm() {
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM");
        doAlarm.setPackage(mContext.getPackageName());
        am.cancel(PendingIntent.getBroadcast(mContext, 0, doAlarm, 0));
        // The stored time is reset only after the alarm is cancelled.
        resetRadioMonitorAlarm();
    }

    private static void rebootUserWifiDisablingAlarm() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long alarmTime = prefs.getLong("user-wifi-disabling-alarm-time", -1);

        if (alarmTime != -1)
            setUserWifiDisablingAlarm(alarmTime);
    }

    private void scheduleUserWifiDisablingAlarm() {
        // The backoff is in minutes. -1 means there is none, and the configured timeout is used
        // instead. For example, 15 gives now + 900,000 ms. The log prints seconds.
        long alarmTime = mHotspot.hotspotGetRadioControlUserDisabledBackoff();
        if (alarmTime == -1) { 
            ClientConfigurationManager ccm = ClientConfigurationManager.getInstance(mContext);
            int n = ccm.getConfiguredIntegerParameter("radio_control_wifi_disabled_timeout",
                                                     false);
            alarmTime = n;
        } 

        /* minutes to an absolute time in ms */
        alarmTime = System.currentTimeMillis() + alarmTime * 60 * 1000;
        
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        // triggerEnableWifi refuses to enable Wi-Fi until this time passes.
        prefedit.putLong("user-wifi-disabling-alarm-time", alarmTime);
        prefedit.commit();
        Hotspot.hotspotLog("HotspotService", "X-Radio User manually disabled wifi, will not enable for " +
                   alarmTime / 1000);

        setUserWifiDisablingAlarm(alarmTime);
    }

    private static void setUserWifiDisablingAlarm(long alarmTime) {
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_USER_WIFI_DISABLING_ALARM");
        doAlarm.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, doAlarm, 0);
        am.set(AlarmManager.RTC, alarmTime, pi);
    }

    private static void resetUserWifiDisablingAlarm() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();

        prefedit.putLong("user-wifi-disabling-alarm-time", -1);
        prefedit.commit();
    }

    private static void cancelUserWifiDisablingAlarm() {
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_USER_WIFI_DISABLING_ALARM");
        doAlarm.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, doAlarm, 0);
        am.cancel(pi);
        resetUserWifiDisablingAlarm();
    }

    public boolean isSignalLowAlarmSet() {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        // These flags are only persisted here. No alarm is set.
        return sp.getBoolean("signal-below-threshold", false);
    }

    public static void setSignalLowAlarm(Context c, boolean b) {
        SharedPreferences sp = c.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = sp.edit();
        prefedit.putBoolean("signal-below-threshold", b);
        prefedit.commit();
    }

    public boolean isSignalLostAlarmSet() {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return sp.getBoolean("signal-out-of-service", false);
    }	

    public static void setSignalLostAlarm(Context c, boolean b) {
        SharedPreferences sp = c.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = sp.edit();
        prefedit.putBoolean("signal-out-of-service", b);
        prefedit.commit();
    }

    void scheduleRoamingCheck(Context context) {
        Hotspot.hotspotLog("HotspotService", "scheduleRoamingCheck");
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_PERIODIC_ROAMING_CHECK");
        doAlarm.setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, doAlarm, 0);
        // A fixed 30 s delay. The persisted flag records that the alarm is pending.
        am.set(AlarmManager.RTC, HotspotUtil.timeNow() + 30*1000, pi);
        setRoamingCheckAlarmSet(true);
    }

    void cancelRoamingCheck(Context context) {
        Hotspot.hotspotLog("HotspotService", "cancelRoamingCheck");
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_PERIODIC_ROAMING_CHECK");
        doAlarm.setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, doAlarm, 0);
        am.cancel(pi);
        setRoamingCheckAlarmSet(false);
    }

    void schedulePeriodicQosTest(Context context) {        	
        int interval = mHotspotPolicy.getValueInteger("qos-test-interval");

        // The interval is in seconds, and a negative value falls back to 60 s. Zero makes the
        // alarm fire at once.
        if (interval < 0)
            interval = 1 * 60;

        try { 
            // Not scheduled while connected to a network that is not in the profile database. If
            // either current SSID or BSSID is unknown, it is scheduled. Any exception in the
            // lookup skips scheduling.
            if (mCurrentSsid != null && mCurrentBssid != null && 
                (!isInProfileDb(mCurrentSsid,
                                isSecure(mCurrentSsid, mCurrentBssid)))) 
                return;
        } catch (Exception e) { 
            return;
        }

        Hotspot.hotspotLog("HotspotService", "schedulePeriodicQosTest");
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_PERIODIC_QOS_TEST");
        doAlarm.setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, doAlarm, 0);
        am.set(AlarmManager.RTC, HotspotUtil.timeNow() + interval*1000, pi);
    }

    void cancelQosTest(Context context) {
        Hotspot.hotspotLog("HotspotService", "cancelRoamingCheck");
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_PERIODIC_QOS_TEST");
        doAlarm.setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, doAlarm, 0);
        am.cancel(pi);
    }

    void schedulePeriodicRadioControlCheck(Context context) {
        /* only reschedule while the screen is on */
        if (HotspotUtil.isScreenOn(context)) {
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_PERIODIC_RADIO_CONTROL_CHECK");
            doAlarm.setPackage(context.getPackageName());
            long period = mHotspot.hotspotGetRadioControlPolicyPollPeriod();
            Hotspot.hotspotLog("HotspotService", "schedulePeriodicRadioControlCheck, period is " + period);
            // The period is in seconds. -1 turns the check off.
            if (period != -1)
                am.set(AlarmManager.RTC, HotspotUtil.timeNow() + period*1000,
                       PendingIntent.getBroadcast(context, 0, doAlarm, 0));
        }
    }

    private static void setScanAlarm(long alarmTime) {
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_SCAN");
        doAlarm.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, doAlarm, 0);     
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, alarmTime, pi);
    }


	/**
	 * The cancel matches only if this intent has the same action, package and request code (0)
	 * that were used when scheduling. Extras are ignored in the match.
	 */
	void cancelPeriodicRadioControlCheck(Context context) {
		Hotspot.hotspotLog("HotspotService", "cancelPeriodicRadioControlCheck");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_PERIODIC_RADIO_CONTROL_CHECK");
		doAlarm.setPackage(context.getPackageName());
		am.cancel(PendingIntent.getBroadcast(context, 0, doAlarm, 0));
	}


	/**
	 * The score is narrowed to float before it is stored and broadcast. The broadcast is limited
	 * to this package.
	 */
	public static void setCurrentQosScore(Context c, double score) {
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		float fscore = (float) score;
		prefedit.putFloat("current-qos-score", fscore);
		prefedit.commit();

		Intent i = new Intent("com.ixvirio.hotspot.HotspotService.CurrentQosScore");
		i.setPackage(c.getPackageName());
		i.putExtra("score", fscore);
		c.sendBroadcast(i);
	}


	boolean isRadioControlOn() {
		int hsradio = mHotspot.hotspotGetRadioControlEnableDisable();

		if (hsradio != 0) {
			SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
			// This defaults to true, so radio control counts as on until the user turns it off.
			return prefs.getBoolean("radio-control-enabled", true);
		}
		return false;
	}

	/**
	 * Turning off is always allowed. Turning on is allowed only when the hotspot reports radio
	 * control is available, and otherwise returns false with nothing changed. The preference is
	 * saved before the alarms are changed.
	 */
	boolean turnRadioControl(boolean on) {
		if (!on || (mHotspot.hotspotGetRadioControlEnableDisable() != 0)) {
			SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
			SharedPreferences.Editor prefedit = prefs.edit();
			prefedit.putBoolean("radio-control-enabled", on);
			prefedit.commit();
			return setRadioControl(on);
		}

		return false;
	}

	boolean setRadioControl(boolean on) {
		if (on) {
			schedulePeriodicRadioControlCheck(mContext);
		} else {
			cancelPeriodicRadioControlCheck(mContext);
		}


		ClientConfigurationManager ccm = ClientConfigurationManager.getInstance(mContext);
		// The roaming alarm is handled only when the configuration allows it. The stored flag
		// stops it from being scheduled twice or cancelled when it was never set.
		if (ccm.getConfiguredBooleanParameter("wifi_enable_at_allowed_carrier")) {
			if (on && !roamingCheckAlarmSet()) {
				scheduleRoamingCheck(mContext);
			} else if (!on && roamingCheckAlarmSet()) {
				cancelRoamingCheck(mContext);
			}
		}
		// Always returns true once reached.
		return true;
	}


	/**
	 * -1 is the same value each getter returns when nothing is stored, so it stands for "no scans
	 * pending".
	 */
	private void resetScanCounters() {
		setRemainingScreenUnlockScans(-1);
		setRemainingExternalTriggerScans(-1);
		setInitialExternalTriggerScans(-1);
		cancelRadioControlScans();
		cancelRadioControlPowerDisconnectedScans();
	}



	private void initializeRadioControlScans() {
		// Scan budget is the valid limit plus the missed limit, minus 1. For example, limits of 3
		// and 2 allow 4 scans. -1 means cancelled, which matches the getter default.
		setRemainingRadioControlScans(mHotspot.hotspotGetScanListAgingValidLimit() + mHotspot.hotspotGetScanListAgingMissedLimit() - 1);
	}

	private void cancelRadioControlScans() {
		setRemainingRadioControlScans(-1);
	}



	private void initializeRadioControlPowerDisconnectedScans() {
		setRemainingPowerDisconnectScans(mHotspot.hotspotGetScanListAgingValidLimit() + mHotspot.hotspotGetScanListAgingMissedLimit() - 1);
	}

	private void cancelRadioControlPowerDisconnectedScans() {
		setRemainingPowerDisconnectScans(-1);
	}


	/**
	 * A null value removes the key, so a later getString(key, null) gives null again.
	 */
	private void saveString(SharedPreferences.Editor spe, String key, String value) {
		if (value == null) {
			spe.remove(key);
		} else {
			spe.putString(key, value);
		}
	}


	private void setCurrentNetwork(String ssid, String bssid) {
		mCurrentSsid = ssid;
		mCurrentBssid = bssid;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		saveString(spe, "current-ssid", mCurrentSsid);
		saveString(spe, "current-bssid", mCurrentBssid);
		spe.commit();
	}

	private void restoreCurrentNetwork() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		mCurrentSsid = sp.getString("current-ssid", null);
		mCurrentBssid = sp.getString("current-bssid", null);
	}


	/**
	 * Clearing both ssid and bssid while an old pair is set takes that old pair off the blacklist.
	 * This must run before the fields are overwritten, or the old pair is lost.
	 */
	private void setTCNetwork(String ssid, String bssid, Bundle bundle, int strikes) {
		if (ssid == null && bssid == null && mTCSsid != null && mTCBssid != null) {
			deleteFromBlacklist(mTCSsid, mTCBssid);
		}

		mTCSsid = ssid;
		mTCBssid = bssid;
		mTCBundle = bundle;
		mTCScanStrikes = strikes;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		saveString(spe, "tc-ssid", mTCSsid);
		saveString(spe, "tc-bssid", mTCBssid);
		spe.putInt("tc-scan-strikes", mTCScanStrikes);
		if (bundle != null) {
			saveString(spe, "tc-msg", bundle.getString("msg"));
			saveString(spe, "tc-url", bundle.getString("url"));
		} else {
			spe.remove("tc-msg");
			spe.remove("tc-url");
		}
		spe.commit();
	}

	private int incTCScanStrikes() {
		++mTCScanStrikes;

		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("tc-scan-strikes", mTCScanStrikes);
		spe.commit();
		return mTCScanStrikes;
	}

	private void restoreTCNetwork() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		mTCSsid = sp.getString("tc-ssid", null);
		mTCBssid = sp.getString("tc-bssid", null);
		mTCScanStrikes = sp.getInt("tc-scan-strikes", 0);

		// The bundle is rebuilt only when both ssid and bssid were stored. Otherwise mTCBundle
		// keeps whatever value it already had.
		if (mTCSsid != null && mTCBssid != null) {
			Bundle b = new Bundle();
			b.putString("ssid", mTCSsid);
			b.putString("bssid", mTCBssid);
			String msg = sp.getString("tc-msg", null);
			if (msg != null) {
				b.putString("msg", msg);
			}
			String url = sp.getString("tc-url", null);
			if (url != null) {
				b.putString("url", url);
			}
			mTCBundle = b;
		}
	}


	private void setPostLoginInfo(String msg, String title, String url) {
		mLastPostLoginMessage = msg;
		mLastPostLoginTitle = title;
		mLastPostLoginURL = url;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		saveString(spe, "last-postlogin-msg", msg);
		saveString(spe, "last-postlogin-title", title);
		saveString(spe, "last-postlogin-url", url);
		spe.commit();
	}

	private void restorePostLoginInfo() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		mLastPostLoginMessage = sp.getString("last-postlogin-msg", null);
		mLastPostLoginTitle = sp.getString("last-postlogin-title", null);
		mLastPostLoginURL = sp.getString("last-postlogin-url", null);
	}


	/**
	 * Only one bound can move per call, because of the else-if. Starting from the default range
	 * (1, 1), a reading of -70 gives (-70, 1). The max only moves once a reading is above 1.
	 * Nothing is written when the reading falls inside the range.
	 */
	private void updateRssiRange(int l) {
		boolean changed = false;
		if (l < mRssiMin) {
			mRssiMin = l;
			changed = true;
		} else if (l > mRssiMax) {
			mRssiMax = l;
			changed = true;
		}
		if (changed) {
			setRssiRange(mRssiMin, mRssiMax);
		}
	}

	private void setRssiRange(int min, int max) {
		mRssiMin = min;
		mRssiMax = max;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("rssi-min", min);
		spe.putInt("rssi-max", max);
		spe.commit();
	}

	private void restoreRssiRange() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		// Both bounds default to 1, the same values resetState writes.
		mRssiMin = sp.getInt("rssi-min", 1);
		mRssiMax = sp.getInt("rssi-max", 1);
	}



	private void setNotificationInfo(String msg, int icon, int action) {
		mNotificationMsg = msg;
		mNotificationIcon = icon;
		mNotificationAction = action;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		saveString(spe, "notification-message", msg);
		spe.putInt("notification-icon", icon);
		spe.putInt("notification-action", action);
		spe.commit();
	}

	private void restoreNotificationInfo() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		mNotificationMsg = sp.getString("notification-message", null);
		mNotificationIcon = sp.getInt("notification-icon", 0);
		mNotificationAction = sp.getInt("notification-action", 0);
	}


	private void setLocationBssid(String bssid) {
		mLocationBssid = bssid;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		saveString(spe, "location-bssid", bssid);
		spe.commit();
	}

	private void restoreLocationBssid() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		mLocationBssid = sp.getString("location-bssid", null);
	}



	private void setLastUpdateTime(long l) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putLong("last-update-time", l);
		spe.commit();
	}

	private long lastUpdateTime() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getLong("last-update-time", 0);
	}


	private void setBypassBlacklist(boolean b) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		// This key spelling is shared with bypassBlacklist(). Both must change together, or stored
		// values stop being read.
		spe.putBoolean("bypass-blackist", b);
		spe.commit();
	}

	private boolean bypassBlacklist() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getBoolean("bypass-blackist", false);
	}


	private void setManualConnect(boolean b) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("manual-connect", b);
		spe.commit();
	}

	private boolean manualConnect() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getBoolean("manual-connect", false);
	}
	
	private void setPassiveMode(boolean b ) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("passive", b);
		spe.commit();
	}
	
	private boolean passiveMode() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		// When the user has never set passive mode, the resource default decides.
		boolean passiveModeDefault = getResources().getBoolean(R.bool.passive_mode_default);
		return sp.getBoolean("passive", passiveModeDefault);
	}



	private void setScreenOn(boolean b) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("is-screen-on", b);
		spe.commit();
	}

	private boolean isScreenOn() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getBoolean("is-screen-on", false);
	}


	private void setJustWokeUp(int n) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("just-woke-up", n);
		spe.commit();
	}

	private int justWokeUp() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		// Integer.MAX_VALUE is both the default and the reset value.
		return sp.getInt("just-woke-up", Integer.MAX_VALUE);
	}



	private void setRemainingScreenUnlockScans(int n) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("screen-unlock-scans", n);
		spe.commit();
	}

	private int remainingScreenUnlockScans() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getInt("screen-unlock-scans", -1);
	}


	private void setRemainingExternalTriggerScans(int n) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("external-trigger-scans", n);
		spe.commit();
	}

	private int remainingExternalTriggerScans() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getInt("external-trigger-scans", -1);
	}



	private void setInitialExternalTriggerScans(int n) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("initial-external-trigger-scans", n);
		spe.commit();
	}

	private int initialExternalTriggerScans() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getInt("initial-external-trigger-scans", -1);
	}



	private void setRemainingPowerDisconnectScans(int n) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("power-disconnect-scans", n);
		spe.commit();
	}

	private int remainingPowerDisconnectScans() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getInt("power-disconnect-scans", -1);
	}


	private void setRemainingRadioControlScans(int n) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("radio-control-scans", n);
		spe.commit();
	}

	private int remainingRadioControlScans() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getInt("radio-control-scans", -1);
	}



	private void setWifiEnabledAtPowerEvent(boolean on) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("wifi-enabled-at-power-event", on);
		spe.commit();
	}

	private boolean wifiEnabledAtPowerEvent() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getBoolean("wifi-enabled-at-power-event", false);
	}


	private void setRoamingCheckAlarmSet(boolean set) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("roaming-check-alarm-set", set);
		spe.commit();
	}

	private boolean roamingCheckAlarmSet() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getBoolean("roaming-check-alarm-set", false);
	}


	private void setQosFailures(int n) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("qos-failures", n);
		spe.commit();
	}

	/**
	 * Reads the stored count, adds one, and writes it back. A stored 2 becomes 3, and 3 is
	 * returned.
	 */
	private int incQosFailures() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		int n = sp.getInt("qos-failures", 0);
		spe.putInt("qos-failures", ++n);
		spe.commit();
		return n;
	}

	private int qosFailures() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getInt("qos-failures", 0);
	}


	private void setCurrentStatus(int statusCode) {
		mCurrentStatus = statusCode;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("current-status", statusCode);
		spe.commit();
	}

	private void restoreCurrentStatus() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		mCurrentStatus = sp.getInt("current-status", -1);
	}


	private void setClearBlacklist(boolean f) {
		mClearBlacklist = f;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("clear-blacklist", f);
		spe.commit();
	}

	private void restoreClearBlacklist() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		mClearBlacklist = sp.getBoolean("clear-blacklist", false);
	}


	/**
	 * Any exception while restoring, such as a stored value of the wrong type, wipes the persisted
	 * state through resetState.
	 */
	private void restoreStateOnCreate() {
		try {
			restoreCurrentNetwork();
			restoreTCNetwork();
			restorePostLoginInfo();
			restoreRssiRange();
			restoreNotificationInfo();
			restoreLocationBssid();
			restoreCurrentStatus();
			restoreClearBlacklist();
		} catch (Exception ex) {
			Hotspot.hotspotLog("HotspotService", "Exception restoring saved state in onCreate: "
					+ ex.toString());
			resetState();
		}
	}


	/**
	 * Each setter commits separately, so an exception partway through leaves the earlier values
	 * already written. It is logged and swallowed. The TC network and the clear-blacklist flag are
	 * not touched here.
	 */
	private void resetState() {
		try {
			setCurrentNetwork(null, null);
			setPostLoginInfo(null, null, null);
			setRssiRange(1, 1);
			setNotificationInfo(null, 0, 0);
			setLocationBssid(null);
			setBypassBlacklist(false);
			setManualConnect(false);
			setScreenOn(false);
			setJustWokeUp(Integer.MAX_VALUE);
			setRemainingScreenUnlockScans(-1);
			setRemainingExternalTriggerScans(-1);
			setInitialExternalTriggerScans(-1);
			setRemainingPowerDisconnectScans(-1);
			setRemainingRadioControlScans(-1);
			setWifiEnabledAtPowerEvent(false);
			setRoamingCheckAlarmSet(false);
			setQosFailures(0);
			setCurrentStatus(-1);
		} catch (Exception ex) {
			Hotspot.hotspotLog("HotspotService", "Exception resetting state: " + ex.toString());
		}
	}


	/**
	 * A null database is skipped. Profiles are deleted only if at least one exists for this id.
	 * The database is closed in finally, even if the delete throws.
	 */
	private void handleCredentialDelete(int id) {
		HotspotDB db = openHotspotDB();
		if (db != null) {
			try {
				ArrayList<ProfileXMLHandler.HotspotProfile> profiles = db
						.getProfilesForCpid(id);
				if (profiles != null && profiles.size() >= 1) {
					db.deleteProfile(null, id);
					for (ProfileXMLHandler.HotspotProfile prof : profiles) {
						// The second argument is true when the profile has a PSK or a WEP key.
						removeFromPreferredList(prof.ssid, prof.psk != null || prof.wepkey != null);
					}
				}
			} catch (Exception ex) {
				Hotspot.hotspotLog("HotspotService", "Exception in handleCredentialDelete: "
						+ ex.toString());
			} finally {
				db.dbClose();
			}
		}
	}

	public static String getFailedQosBssid(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return prefs.getString("failed-qos-bssid", null);
	}

	public static void setFailedQosBssid(Context c, String bssid) {
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putString("failed-qos-bssid", bssid);
		prefedit.commit();
	}


	private void handlePeriodicWrcReport() {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		long reportTime = prefs.getLong("next-wrc-report", 0);
		SharedPreferences.Editor prefedit = prefs.edit();

		// First run only schedules the report one day ahead
		if (reportTime == 0) {
			// 86400000 ms is 24 hours.
			reportTime = System.currentTimeMillis() + 86400000L;
			prefedit.putLong("next-wrc-report", reportTime);
			prefedit.commit();
		} else if (reportTime <= System.currentTimeMillis()) {
			// Report format is "enable,disable,connection,manualDisable", for example "3,1,5,0".
			// Missing counters count as 0.
			String report = "";
			report += prefs.getInt("enable-wifi-count", 0) + ",";
			report += prefs.getInt("disable-wifi-count", 0) + ",";
			report += prefs.getInt("wifi-connection-count", 0) + ",";
			report += prefs.getInt("manual-disable-wifi-count", 0);
			HashMap<String,String> m = new HashMap<String,String>();
			m.put("X-DS-WRC", report);
			mAnalytics.sendEvent(m);

			// The counters are reset only after the event has been sent.
			prefedit.putInt("enable-wifi-count", 0);
			prefedit.putInt("disable-wifi-count", 0);
			prefedit.putInt("wifi-connection-count", 0);
			prefedit.putInt("manual-disable-wifi-count", 0);
			// The next report is due a day after this run, not after the previous due time. A late
			// run therefore pushes every later report back.
			prefedit.putLong("next-wrc-report", System.currentTimeMillis()
					+ 86400000L);
			prefedit.commit();
		}
	}

	private class HotspotBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			// Handing the work to singleThreadPool lets onReceive return immediately.
			singleThreadPool.submit(new Runnable() {

				public void run() {
					try {
						// A missing class here is ignored, and handling continues either way.
						new StrictMode().permitAll();
					} catch (ClassNotFoundException ce) {
					}

					String packageName = intent.getPackage();

					// Only intents addressed to this app's own package are handled; a null package
					// counts as foreign.
					if (packageName == null ||
					    !packageName.equals(context.getPackageName())) {
						Hotspot.hotspotLog("HotspotService", "HotspotBroadcastReceiver: foreign intent, returning");
						return;
					}

					String action = intent.getAction();
					Hotspot.hotspotLog("HotspotService", "Received: " + action);

					if (action.equals("com.ixvirio.hotspot.LOGIN_STARTED")) {
						// Each action maps to a fixed state code; LOGIN_NEED_TC_ACCEPT uses 11 out
						// of sequence, so keep the values when reordering branches.
						handleHotspotState(LOGIN_STARTED,
								intent);
					} else if (action.equals("com.ixvirio.hotspot.LOGIN_FAILED")) {
						handleHotspotState(LOGIN_FAILED,
								intent);
					} else if (action.equals("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT")) {
						handleHotspotState(LOGIN_NO_ACCOUNT,
								intent);
					} else if (action.equals("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED")) {
						handleHotspotState(
								LOGIN_NONE_REQUIRED, intent);
					} else if (action.equals("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT")) {
						handleHotspotState(
								LOGIN_NEED_TC_ACCEPT, intent);
					} else if (action.equals("com.ixvirio.hotspot.LOGIN_SUCCESSFUL")) {
						handleHotspotState(
								LOGIN_SUCCESSFUL, intent);
					} else if (action.equals("com.ixvirio.hotspot.LOGOUT_FAILED")) {
						handleHotspotState(LOGOUT_FAILED,
								intent);
					} else if (action.equals("com.ixvirio.hotspot.LOGOUT_STARTED")) {
						handleHotspotState(LOGOUT_STARTED,
								intent);
					} else if (action.equals("com.ixvirio.hotspot.LOGOUT_COMPLETED")) {
						handleHotspotState(
								LOGOUT_SUCCESSFUL, intent);
					} else if (action.equals("com.ixvirio.hotspot.ALIVE")) {
						handleHotspotState(TEST_SUCCESSFUL, intent);
					} else if (action.equals("com.ixvirio.hotspot.NOT_ALIVE")) {
						handleHotspotState(TEST_FAILED, intent);
					} else if (action.equals("com.ixvirio.hotspot.ALIVE_STARTED")) {
						handleHotspotState(TEST_STARTED,
								intent);
					} else if (action.equals("com.ixvirio.hotspot.REGISTRATION_CHANGE")) {
						String regState = intent.getStringExtra("registered");

						if (regState.equals("unknown")) {
							// Re-registration is not started while a registration result is still
							// pending.
							if (!mRegistrationResultPending) {
								new Thread() {
									@Override
									public void run() {
										try {
											mHotspot.hotspotReRegisterDevice();
										} finally {
											// Decrementing in finally keeps mOutstandingThreads
											// balanced even if re-registration throws.
											mOutstandingThreads.decrementAndGet();
										}
									}
								}.start();
								mOutstandingThreads.incrementAndGet();
							}
						}

						Hotspot.hotspotLog("HotspotService",
								"Registration state: " + regState);
						registrationStateChanged(regState);
						// Every registration change restarts the alive-check timer.
						mAliveCheckStart = HotspotUtil.timeNow();
					} else if (action.equals("com.ixvirio.hotspot.SOFTWARE_UPDATE")) {
						displayUpdateNotification(R.drawable.status_alert,
								intent);
					} else if (action.equals("com.ixvirio.hotspot.CONFIG_UPDATE")) {
						Hotspot.hotspotLog("HotspotService", "NEW CONFIG: " + mHotspotPolicy.toString());

						// check for specific entries in the new policy
						// which might indicate some actions may need to
						// be taken
						try {
							// Reads the previously stored policy so each setting can be diffed
							// against the new one. If none exists, every diff below is skipped,
							// but the carrier check still runs.
							HotspotPolicy oldPolicy = new HotspotPolicy(mContext, true);

							Hotspot.hotspotLog("HotspotService", "OLD CONFIG: " + oldPolicy.toString());

							/*
							 * if the grey shade value changes we clear the
							 * T&C state and the permanent blacklist
							 */

							if (oldPolicy.getValueInteger("max-grey-shade") !=
							    mHotspotPolicy.getValueInteger("max-grey-shade")) {
								Hotspot.hotspotLog("HotspotService", "Grey shade from server changed - clear permanent blacklist");
								// A grey-shade change clears both the T&C state and the permanent
								// blacklist.
								clearTCState();

								mBlacklist.clearBlacklist(true);
							}

							// we need to turn on/off the radio control module
							// based on the "passive" setting

							if (oldPolicy.getValueInteger("passive") !=
							    mHotspotPolicy.getValueInteger("passive")) {
								int configmode = mHotspotPolicy.getValueInteger("passive");

								boolean passiveModeDefault = mContext.getResources().getBoolean(R.bool.passive_mode_default);

								boolean mode;

								// A negative "passive" value falls back to the resource default; 1
								// means passive, and any other value (0, 2, ...) means not
								// passive.
								if (configmode < 0)
									mode = passiveModeDefault;
								else if (configmode == 1)
									mode = true;
								else
									mode = false;

								// update the stored passive mode if it differs
								if (mode != passiveMode()) {

									setPassiveMode(mode);
									Hotspot.hotspotLog("HotspotService", "X-Radio Passive mode changed to: " + mode);
								}

								// Entering passive mode discards learned hotspot history and trims
								// the preferred list.
								if (mode == true) {
									mOftSeenStore.reset();
									trimPreferredList(-1, false);
								}

								// turn passive mode on = turn radio control off
								boolean radioControlState = !mode;

								// Radio control is always the inverse of passive mode.
								turnRadioControl(radioControlState);
							}

							if (oldPolicy.getValueInteger("rssi-limit-min") !=
							    mHotspotPolicy.getValueInteger("rssi-limit-min") ||
							    oldPolicy.getValueInteger("rssi-limit-max") !=
							    mHotspotPolicy.getValueInteger("rssi-limit-max")) {
								setRssiRange(
								             mHotspotPolicy.getValueInteger("rssi-limit-min"),
								             mHotspotPolicy.getValueInteger("rssi-limit-max"));

								Hotspot.hotspotLog("HotspotService", "mRssiMin/mRssiMax changed: min is " + mRssiMin + " max is " + mRssiMax);
							}

							// Rescheduling happens only when the poll period changed while Wi-Fi
							// is off and radio control is on.
							if ((oldPolicy.getValueInteger("radio-control-policy-poll-period") !=
							    mHotspotPolicy.getValueInteger("radio-control-policy-poll-period")) &&
							    mWm.isWifiEnabled() == false && isRadioControlOn()) {
								schedulePeriodicRadioControlCheck(context);
							}

							// we need to act on a change in usage of X-Radio
							if ((oldPolicy.getValueInteger("radio-control-enable-disable")) !=
							    mHotspotPolicy.getValueInteger("radio-control-enable-disable")) {
								int radioStateFromSrv = mHotspot.hotspotGetRadioControlEnableDisable();

								// A server value of 0 means off and any other value means on;
								// radio control is toggled only when its current state differs.
								if (radioStateFromSrv == 0) {
									if (isRadioControlOn() == true) {
										turnRadioControl(false);
									}
								} else {
									if (isRadioControlOn() == false) {
										turnRadioControl(true);
									}
								}
							}

							// look for newly removed partner networks and remove
							// any potential stored preferred networks if we have them
							String pold = oldPolicy.getValueString("preferred-partners-networks");

							String pnew = mHotspotPolicy.getValueString("preferred-partners-networks");

							// Partner lists are compared entry by entry with exact string matches
							// after splitting on commas, with no per-entry trimming. For example,
							// old "A,B,C" and new "A,C" remove only B. A null new list removes
							// every old entry, and a null old list removes nothing.
							if (pold != null && pnew != null) {
								if (!pold.equals(pnew)) {
									String[] oldssids = pold.trim().split(",");
									String[] newssids = pnew.trim().split(",");

									for (String ossid : oldssids) {
										boolean found = false;
										for (String s : newssids) {
											if (s.equals(ossid)) {
												found = true;
												break;
											}
										}

										if (!found) {
											Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks " + ossid);

											removeFromPreferredList(ossid, false);
										}
									}
								}
							} else if (pold != null) {
								String[] oldssids = pold.trim().split(",");

								// all gone, remove
								for (String ossid : oldssids) {
									Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks " + ossid);

									removeFromPreferredList(ossid, false);
								}
							}

						} catch (FileNotFoundException e) {
							Hotspot.hotspotLog("HotspotService", "No old config exists");
						}

						if (!HotspotUtil.isCarrierAllowed(mContext)) {
							hideNotification(true);
							hideTCNotification();
							hidePostLoginNotification();
							// announce that the carrier is not allowed
							Intent intent1 = new Intent("com.ixvirio.hotspot.HotspotService.InvalidCarrier");
							intent1.setPackage(mContext.getPackageName());

							sendBroadcast(intent1);
						} else {
							if (!selectWiFiManager()) {
							}
						}
					}
				}

			});
		}

		/**
		 * Every action added here needs a matching branch in onReceive, or it is received and
		 * silently ignored.
		 */
		public void register() {
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction("com.ixvirio.hotspot.LOGIN_STARTED");
			intentFilter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
			intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
			intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
			intentFilter.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
			intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT");
			intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_FAILED");
			intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_STARTED");
			intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_COMPLETED");
			intentFilter.addAction("com.ixvirio.hotspot.ALIVE");
			intentFilter.addAction("com.ixvirio.hotspot.NOT_ALIVE");
			intentFilter.addAction("com.ixvirio.hotspot.ALIVE_STARTED");
			intentFilter.addAction("com.ixvirio.hotspot.REGISTRATION_CHANGE");
			intentFilter.addAction("com.ixvirio.hotspot.SOFTWARE_UPDATE");
			intentFilter.addAction("com.ixvirio.hotspot.CONFIG_UPDATE");

			// Registration is with the local broadcast manager, so only broadcasts sent through it
			// within this app arrive.
			LocalBroadcastManager.getInstance(mContext).registerReceiver(this, intentFilter);
		}

		public void unregister() {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
			                                                               this);
		}
	}
}
