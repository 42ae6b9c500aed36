package com.ixvirio.databooster.controller.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.ixvirio.databooster.controller.DBLogger;
import com.ixvirio.databooster.controller.NetworkUtil;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.db.WifiSpeedTestTable;
import com.ixvirio.databooster.controller.models.RemoteSettingsHelper;
import com.ixvirio.databooster.controller.speedmeter.SpeedMeterListener;
import com.ixvirio.databooster.controller.speedmeter.SpeedMeterTestSuite;

/**
 * Performs speed test and stores results to preferences.
 * A wifi network is not tested again if its last test is younger than {@value #UPDATE_PERIOD}.
 * The mechanism is simple:
 * <ul>
 * <li> When this service executed it instantly tries to perform speed test:
 * <ul>
 * <li> Unless the test was requested by the refresh button, it skips the measurement when we are off wifi.
 * <li> If the wifi is on, then it derives a wifi name (SSID)
 * and checks another entry in preferences which stores SSID of the last network we performed test on.
 * It also doesn't perform speed test if the last test of that network was performed less than three days ago.
 * </ul>
 * <li> After a completed test a repeating alarm broadcasting {@link #ACTION_SPEED_TEST_UPDATE} is set once,
 * as {@link AlarmManager#setInexactRepeating(int, long, long, android.app.PendingIntent)}.
 * </ul>
 *
 */
public class SpeedTestService extends Service {
	private static final DBLogger L = DBLogger.getLogger(SpeedTestService.class.getSimpleName());

	public static final String ACTION_SPEED_TEST_UPDATE = "com.ixvirio.databooster.action.UPDATE_SPEED_TEST";

	public static final String KEY_URLS = "urls";
	public static final String KEY_SPEED_TEST_STATE = "testState";
	public static final String KEY_SPEED_TEST_SPEED_BYTES = "speedBytesPerSecond";
	public static final String KEY_CAUSED_BY_REFRESH_BUTTON = "causedByRefreshButton";
	public static final String KEY_UPDATE_UI = "updateUI";

	public static final String PREF_KEY_WIFI_SPEED = "speedWifi";
	public static final String PREF_KEY_3G_SPEED = "speed3g";
	public static final String SPEED_TEST_SERVICE_RUNNING = "speedTestServiceRunning";

	public final static int STATE_SPEED_TEST_FAILED = -1;
	public final static int STATE_SPEED_TEST_STARTED = 0;
	public final static int STATE_SPEED_TEST_PROGRESS = 1;
	public final static int STATE_SPEED_TEST_COMPLETE = 2;
	public final static int STATE_SPEED_TEST_UPDATE = 3;

	public static final String PREF_KEY_LAST_UPDATE = "lastUpdate";
	public static final String PREF_KEY_LAST_TESTED_WIFI_SSID = "lastTestedWifiSSID";

	/**
	 * 20 * 1000 = 20000 ms. CONNECTION_MAX_DURATION is 2 * 20000 / 5 = 8000 ms. Multiplying before
	 * dividing keeps the integer result exact.
	 */
	public static final long SPEEDTEST_MAX_DURATION = 20 * 1000;
	public static final long CONNECTION_MAX_DURATION = 2 * SPEEDTEST_MAX_DURATION / 5;

	/* update speed every 3 days */
	public static final long UPDATE_PERIOD = 3 * DateUtils.DAY_IN_MILLIS;

	/**
	 * Holds the start time of the last test. The running flag is judged stale against it.
	 */
	private static final String LAST_SPEEDTEST_TIMESTAMP = "lastSpeedtestTimestamp";
	/* Key for preference entry storing maintain speedtest alarm set state */
	private final static String PREF_KEY_ALARM_SET = "timerUpdateAlarmSet";

	private PendingIntent alarmOperation;
	/**
	 * In-memory only. The SPEED_TEST_SERVICE_RUNNING preference covers other service instances.
	 */
	private boolean testInProgress;
	private boolean testFailed;

	@Override
	public void onCreate() {
		super.onCreate();

		Intent updateTimerIntent = new Intent(ACTION_SPEED_TEST_UPDATE);
		updateTimerIntent.putExtra(KEY_UPDATE_UI, true);
		// Fired by the repeating alarm, with KEY_UPDATE_UI set to true.
		alarmOperation = PendingIntent.getBroadcast(this, 0, updateTimerIntent, 0);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int returnValue = super.onStartCommand(intent, flags, startId);
		// With a null intent no test starts and stopSelf is not called.
		if (intent != null) {
			long nowTimestamp = System.currentTimeMillis();
			// Defaults to now, so with no stored time the difference is 0 and the flag is left
			// alone.
			long lastTestTimestamp = PreferencesResolver.getLong(getContentResolver(), LAST_SPEEDTEST_TIMESTAMP, nowTimestamp);
			// A test that started more than 20000 ms ago is treated as dead. For example, at 25000
			// ms the flag is cleared, so a test killed mid-run cannot block later ones.
			if (nowTimestamp - lastTestTimestamp > SPEEDTEST_MAX_DURATION) {
				PreferencesResolver.putBoolean(getContentResolver(), SPEED_TEST_SERVICE_RUNNING, false);
			}

			if (shouldSkipTest(intent) || testInProgress || PreferencesResolver.getBoolean(getContentResolver(), SPEED_TEST_SERVICE_RUNNING, false) || !PreferencesResolver.getBoolean(getContentResolver(), "com.ixvirio.databooster.pref.initanimationshown")) {
				//run the speed tests only after the inital animation has run
				stopSelf();
			} else {
				// Written before the test starts, so the staleness check measures from the start.
				PreferencesResolver.putLong(getContentResolver(), LAST_SPEEDTEST_TIMESTAMP, System.currentTimeMillis());
				testInProgress = true;
				// URLs passed in the intent override the remote settings. The settings may yield
				// an empty array.
				String urls[] = intent.getStringArrayExtra(KEY_URLS);
				if (urls == null) {
					urls = getUrlsFromSettings();
				}
				startSpeedTest(urls);
			}
		}
		return returnValue;
	}

	/**
	 * Returns <code>true</code> if no need to run test from the passed <code>intent</code><br>
	 * A speed test intent not caused by the refresh button is ignored when not connected to WIFI,
	 * or when the current WIFI network was tested last or recently.
	 */
	private boolean shouldSkipTest(Intent intent) {
		boolean skipTest = false;
		// A refresh-button request bypasses every check, including the wifi one.
		if (!intent.getBooleanExtra(KEY_CAUSED_BY_REFRESH_BUTTON, false)) {
			if (!NetworkUtil.isWifiConnected(this)) {
				skipTest = true;
			} else {
				String currentWifiSSID = NetworkUtil.getCurrentWifiSSID(this, WifiManager.UNKNOWN_SSID);
				// Default "" so a missing entry never equals a real SSID.
				String lastTestedWifiSSID = PreferencesResolver.getString(getContentResolver(), PREF_KEY_LAST_TESTED_WIFI_SSID, "");
				L.d("Previous test was performed for " + lastTestedWifiSSID + ". Currently test requested for " + currentWifiSSID);
				// The same network as the last test is skipped regardless of age.
				skipTest = lastTestedWifiSSID.equals(currentWifiSSID);
				if (!skipTest) {
					skipTest = skipWifiTest(currentWifiSSID);
				}
			}
		}
		return skipTest;
	}

	private boolean skipWifiTest(String currentWifiSSID) {
		final String[] projection = {"timestamp"};
		Cursor c = null;
		try {
			// Only the first returned row is read, and no sort order is given.
			c = getContentResolver().query(WifiSpeedTestTable.CONTENT_URI, projection, "ssid = ?", new String[]{currentWifiSSID}, null);
			if ((c != null) && c.getCount() > 0) {
				c.moveToFirst();
				long lastTestTimestamp = c.getLong(0);
				// UPDATE_PERIOD is 3 * 86400000 = 259200000 ms.
				if (System.currentTimeMillis() - lastTestTimestamp < UPDATE_PERIOD) {
					return true;
				}
			}
		} finally {
			// Runs on the early return too.
			PreferencesResolver.closeCursorSafely(c);
		}
		return false;
	}

	private String[] getUrlsFromSettings() {
		String urlsStr = RemoteSettingsHelper.getRemoteSettings(this).getString("speedTestUrlList", null);
		String[] urls;
		if (!TextUtils.isEmpty(urlsStr)) {
			// Entries are separated by ";;", so "a;;b" gives two URLs.
			urls = urlsStr.split(";;");
		} else {
			L.w("No speed test url in settings");
			urls = new String[0];
		}
		return urls;
	}

	private void startSpeedTest(String... urls) {
		SpeedMeterTestSuite testSuite = new SpeedMeterTestSuite(urls);
		SpeedMeterListener speedMeterListener = new SpeedMeterListener() {

			@Override
			public void onTestStarted() {
				PreferencesResolver.putBoolean(getContentResolver(), SPEED_TEST_SERVICE_RUNNING, true);
				boolean wifiConnected = NetworkUtil.isWifiConnected(SpeedTestService.this);
				L.i("Speed test (" + (wifiConnected ? PREF_KEY_WIFI_SPEED : PREF_KEY_3G_SPEED) + ") started");
				testFailed = false;
				Intent testStartedIntent = new Intent(ACTION_SPEED_TEST_UPDATE);
				testStartedIntent.putExtra(KEY_SPEED_TEST_STATE, STATE_SPEED_TEST_STARTED);
				// Sticky, so receivers that register later still get the latest state.
				sendStickyBroadcast(testStartedIntent);
			}

			@Override
			public void onTestComplete(long speed) {
				PreferencesResolver.putBoolean(getContentResolver(), SPEED_TEST_SERVICE_RUNNING, false);
				SpeedTestService.this.testInProgress = false;

				boolean onWifi = NetworkUtil.isWifiConnected(SpeedTestService.this);
				storeSpeedTestResult(speed, onWifi);

				Intent testCompleteIntent = new Intent(ACTION_SPEED_TEST_UPDATE);
				testCompleteIntent.putExtra(KEY_SPEED_TEST_STATE, STATE_SPEED_TEST_COMPLETE);
				// Carries -1 rather than the measured speed.
				testCompleteIntent.putExtra(KEY_SPEED_TEST_SPEED_BYTES, -1L);
				sendStickyBroadcast(testCompleteIntent);

				// The alarm is set only after a completed test.
				ensureTimerUpdateAlarmTaskSet();
				stopSelf();
			}

			private void storeSpeedTestResult(long speed, boolean onWifi) {
				String ssid;
				if (onWifi) {
					ssid = NetworkUtil.getCurrentWifiSSID(SpeedTestService.this, WifiManager.UNKNOWN_SSID);
				} else {
					// All mobile results share this fixed key, both in the table and as the
					// last-tested entry.
					ssid = "com.ixvirio.databooster_3g";
				}
				PreferencesResolver.putString(getContentResolver(), PREF_KEY_LAST_TESTED_WIFI_SSID, ssid);

				ContentValues cv = new ContentValues();
				cv.put("ssid", ssid);
				cv.put("speed", speed);
				cv.put("timestamp", System.currentTimeMillis());
				getContentResolver().insert(WifiSpeedTestTable.CONTENT_URI, cv);

				String speedPrefKey;
				if (onWifi) {
					// The wifi key is per SSID, so "speedWifi" + "Home" gives "speedWifiHome".
					// Mobile uses plain "speed3g".
					speedPrefKey = PREF_KEY_WIFI_SPEED + ssid;
				} else {
					speedPrefKey = PREF_KEY_3G_SPEED;
				}
				String lastUpdatePrefKey = PREF_KEY_LAST_UPDATE + ssid;
				L.i("Speed test (" + speedPrefKey + ") complete");
				// testFailed is reset in onTestStarted. On wifi the speed is stored even if it was
				// set.
				if (!testFailed || onWifi) {
					PreferencesResolver.putLong(getContentResolver(), speedPrefKey, speed);
					PreferencesResolver.putLong(getContentResolver(), lastUpdatePrefKey, System.currentTimeMillis());
				}
			}

			@Override
			public void onProgress(long speed) {
				Intent testProgressIntent = new Intent(ACTION_SPEED_TEST_UPDATE);
				testProgressIntent.putExtra(KEY_SPEED_TEST_STATE, STATE_SPEED_TEST_PROGRESS);
				testProgressIntent.putExtra(KEY_SPEED_TEST_SPEED_BYTES, speed);
				// Progress and failure broadcasts are not sticky.
				sendBroadcast(testProgressIntent);
			}

			@Override
			public void onFailure(String message) {
				PreferencesResolver.putBoolean(getContentResolver(), SPEED_TEST_SERVICE_RUNNING, false);
				SpeedTestService.this.testInProgress = false;
				SpeedTestService.this.testFailed = true;
				Intent testFailedIntent = new Intent(ACTION_SPEED_TEST_UPDATE);
				testFailedIntent.putExtra(KEY_SPEED_TEST_STATE, STATE_SPEED_TEST_FAILED);
				sendBroadcast(testFailedIntent);
				stopSelf();
			}

		};
		testSuite.runTestSuite(speedMeterListener, this);
	}

	private void ensureTimerUpdateAlarmTaskSet() {
		// A persisted flag, so the alarm is set once across service instances and process
		// restarts.
		if (!PreferencesResolver.getBoolean(getContentResolver(), PREF_KEY_ALARM_SET)) {
			PreferencesResolver.putBoolean(getContentResolver(), PREF_KEY_ALARM_SET, true);

			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// Fires every 60000 ms, the first one 60000 ms from now. RTC does not wake the device,
			// and inexact timing lets the system batch it.
			long interval = 1 * DateUtils.MINUTE_IN_MILLIS;
			am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, alarmOperation);
		}
	}

}
