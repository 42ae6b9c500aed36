/*
 * Runs periodic data-usage work on a single-thread scheduler. Each tick re-evaluates the data
 * plan, may post a notification, and then queues a traffic stats collection. Start intents choose
 * the tick rate: resume switches to 15 seconds, while pause and service creation switch to 10
 * minutes. Two other actions queue a one-off collection without touching the schedule. Each rate
 * switch shuts down the current executor and builds a new one, so only one schedule runs at a
 * time. After each posted notification, a preference flag or timestamp is written through
 * PreferencesResolver.
 */
package com.ixvirio.databooster.controller.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.DBLogger;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.models.DataFormatter;
import com.ixvirio.databooster.controller.models.DataPlanChecker;
import com.ixvirio.databooster.controller.models.DataUsageCalculator;
import com.ixvirio.databooster.controller.models.DataUsageHintsHelper;
import com.ixvirio.databooster.controller.models.TrafficStatsCollector;
import com.ixvirio.databooster.ui.activities.StartActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Service responsible for starting Traffic Stats collecting process.
 * It also responsible for showing a notification about "data plan almost used" situation.
 */
public class DataboosterService extends Service {

	/**
	 * Relative collecting for network type
	 */
	public static final String ACTION_DUMP_TRAFFIC_STATS =
			"com.ixvirio.databooster.action.DUMP_TRAFFIC_STATS";

	/**
	 * Relative collecting for application
	 */
	public static final String ACTION_DUMP_RELATIVE_TRAFFIC_STATS =
			"com.ixvirio.databooster.action.DUMP_RELATIVE_TRAFFIC_STATS";

	/**
	 * Sent when some foreground activity wants to start
	 * foreground collecting mode (more intensive and done once in {@link #FOREGROUND_COLLECTING_INTERVAL_MS})
	 */
	public static final String ACTION_APPLICATION_RESUME =
			"com.ixvirio.databooster.action.RESUME";

	/**
	 * Sent when the application stopped some foreground activity and enters background
	 */
	public static final String ACTION_APPLICATION_PAUSE =
			"com.ixvirio.databooster.action.PAUSE";

	/**
	 * Constant indicating in which network type collecting should be performed
	 */
	public static final String EXTRA_NETWORK_TYPE =
			"com.ixvirio.databooster.extra.networkType";

	/**
	 * Each constant carries a fixed notification id, so posting the same kind again replaces the
	 * earlier notification instead of adding another.
	 */
	public static enum NotificationDataPlan {
		ALMOST_USED(1001),
		ALMOST_EXPIRED(1002),
		END_OF_BILLING_CYCLE(1003);

		private final int id;

		private NotificationDataPlan(int id) {
			this.id = id;
		}

		public int id() {
			return id;
		}

	}
	
	/**
	 * At 15 s, foreground mode runs 40 ticks in the time background mode runs one (10 min = 600
	 * s).
	 */
	private static final long FOREGROUND_COLLECTING_INTERVAL_MS = 15 * DateUtils.SECOND_IN_MILLIS;
	private static final long BACKGROUND_COLLECTING_INTERVAL_MS = 10 * DateUtils.MINUTE_IN_MILLIS;

	private static final DBLogger L = DBLogger.getLogger(DataboosterService.class.getSimpleName());

	private DataPlanChecker dataPlanChecker;
	private TrafficStatsCollector trafficStatsCollector;
	private ScheduledExecutorService scheduledExecutor;
	private NotificationManager notificationManager;
	/**
	 * Both schedules run this same task on the executor thread; checkDataPlan is synchronized, so
	 * a tick never overlaps another call to it on this instance.
	 */
	private Runnable collectRunnable = new Runnable() {

		@Override
		public void run() {
			checkDataPlan();
			trafficStatsCollector.enqueueStatsCollecting();
		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		init();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system may restart the service with a null intent; the action is
		// then null, no branch matches, and the schedule set up by onCreate stays in place.
		final String intentAction = intent == null ? null : intent.getAction();
		L.d("DataboosterService started with Intent Action = " + intentAction);
		if (ACTION_DUMP_TRAFFIC_STATS.equals(intentAction)) {
			// A missing extra or one of another type becomes null, which is passed on unchanged.
			TrafficStatsCollector.NetworkType networkType = intent.getSerializableExtra(EXTRA_NETWORK_TYPE) instanceof TrafficStatsCollector.NetworkType ? (TrafficStatsCollector.NetworkType) intent.getSerializableExtra(EXTRA_NETWORK_TYPE) : null;
			trafficStatsCollector.enqueueStatsCollectingForNetworkType(networkType);
		} else if (ACTION_DUMP_RELATIVE_TRAFFIC_STATS.equals(intentAction)) {
			trafficStatsCollector.enqueueStatsCollecting();
		} else if (ACTION_APPLICATION_RESUME.equals(intentAction)) {
			startForegroundCollecting();
		} else if (ACTION_APPLICATION_PAUSE.equals(intentAction)) {
			startBackgroundCollecting();
		}
		// START_STICKY asks the system to recreate the service after it is killed, which reruns
		// onCreate and so restarts background collecting.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdownNow cancels pending ticks and interrupts one that is running.
		scheduledExecutor.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Each field is created only when absent. The executor must exist before
	 * startBackgroundCollecting runs, because that method shuts it down first.
	 */
	private void init() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		if (trafficStatsCollector == null) {
			trafficStatsCollector = new TrafficStatsCollector(getApplicationContext());
		}
		if (scheduledExecutor == null) {
			scheduledExecutor = Executors.newScheduledThreadPool(1);
		}
		startBackgroundCollecting();
	}

	/**
	 * Recalculates totals and data with -1 as the last argument, lets DataPlanChecker judge the
	 * plan, then posts notifications. End of billing cycle excludes the other two cases, while
	 * almost-used and almost-expired can both be posted in one call.
	 */
	private synchronized void checkDataPlan() {
		if (dataPlanChecker == null) {
			dataPlanChecker = new DataPlanChecker();
		}
		dataPlanChecker = new DataPlanChecker();
		DataUsageCalculator calc = DataUsageCalculator.getInstance();
		calc.recalculate(getContentResolver(), DataUsageCalculator.CalculationPlan.TOTALS_AND_DATA, -1);
		dataPlanChecker.checkDataPlan(getApplicationContext(), calc);
		final Resources r = getResources();
		String title;
		String descr;
		if (dataPlanChecker.isEndOfBillingCycle()) {
			title = r.getString(R.string.NotificationDataPlanCycleEnd);
			// The saved amount shown is the total wifi byte count, formatted by DataFormatter.
			descr = String.format(r.getString(R.string.NotificationDataPlanSaved), 
					DataFormatter.getHumanReadableTrafficUsage(calc.getTotalWifiBytes()));
			createDataPlanNotification(NotificationDataPlan.END_OF_BILLING_CYCLE, title, descr, calc);
			PreferencesResolver.putBoolean(getContentResolver(), "com.ixvirio.databooster.pref.dataplanendnotified", true);
		} else {
			if (dataPlanChecker.isMostDataUsed()) {
				title = getResources().getString(R.string.NotificationDataPlanTitle);
				// When no bytes remain, the fixed "used" text is shown; otherwise the template is
				// chosen by plan type and filled with the formatted bytes left.
				descr = dataPlanChecker.getBytesLeft() <= 0 ? 
						r.getString(R.string.NotificationDataPlanUsed) : 
						String.format(dataPlanChecker.getDataPlanType().equals(
								"dataPlanTypeAsYouGo") ?
								r.getString(R.string.NotificationDataPlanPAYGAlmostUsedTmpl) :
								r.getString(R.string.NotificationDataPlanMonthlyAlmostUsedTmpl),
								DataFormatter.getHumanReadableTrafficUsage(dataPlanChecker.getBytesLeft()));
				createDataPlanNotification(NotificationDataPlan.ALMOST_USED, title, descr, calc);
				// A timestamp is stored here rather than a boolean flag like the other two cases.
				PreferencesResolver.putLong(getContentResolver(), "com.ixvirio.databooster.pref.dataplanalmostusednotifiedat", System.currentTimeMillis());
			}
			if (dataPlanChecker.isDataAlmostExpired()) {
				title = r.getString(R.string.NotificationDataPlanTitle);
				// The template's only argument is the number of days left.
				descr = String.format(
						r.getString(R.string.NotificationDataPlanAlmostExpiredTmpl), 
						Integer.valueOf(DataPlanChecker.DATA_PLAN_ALMOST_EXPIRED_DAYS));
				createDataPlanNotification(NotificationDataPlan.ALMOST_EXPIRED, title, descr, calc);
				PreferencesResolver.putBoolean(getContentResolver(), "com.ixvirio.databooster.pref.dataplanalmostexpirednotified", true);
			}
		}
	}

	private void createDataPlanNotification(NotificationDataPlan notificationId,
			String title, String descr, DataUsageCalculator calc) {
		Intent notificationIntent;
		// Almost-used and end-of-cycle notifications open the intent DataUsageHintsHelper returns
		// after shouldShowHint has been called with calc; almost-expired opens StartActivity.
		if (notificationId == NotificationDataPlan.ALMOST_USED || 
				notificationId == NotificationDataPlan.END_OF_BILLING_CYCLE) {
			DataUsageHintsHelper helper = new DataUsageHintsHelper(this);
			helper.shouldShowHint(calc);
			notificationIntent = helper.getHintActivityIntent();
		} else {
			notificationIntent = new Intent(this, StartActivity.class);
		}
		// All three kinds use request code 0, so when their intents match, FLAG_UPDATE_CURRENT
		// lets a newer notification overwrite an older pending intent's extras. FLAG_ONE_SHOT lets
		// the pending intent fire only once.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, 
				notificationIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT | 
				PendingIntent.FLAG_ONE_SHOT);
		
		Notification notification = new Notification(
				R.drawable.ic_dataplan, 
				getResources().getString(R.string.NotificationDataPlanTickerText),  
				System.currentTimeMillis());
		notification.contentIntent = contentIntent;
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_dataplan);
		contentView.setTextViewText(R.id.notification_dataplan_title, title);
		contentView.setTextViewText(R.id.notification_dataplan_descr, descr);
		notification.contentView = contentView;
		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(notificationId.id(), notification);
	}

	/**
	 * The initial delay of 0 runs a tick at once when switching modes, so a resume checks the plan
	 * immediately and then every 15 s.
	 */
	private void startForegroundCollecting() {
		scheduledExecutor.shutdownNow();
		scheduledExecutor = Executors.newScheduledThreadPool(1);
		scheduledExecutor.scheduleAtFixedRate(
				collectRunnable, 
				0, 
				FOREGROUND_COLLECTING_INTERVAL_MS, 
				TimeUnit.MILLISECONDS);
	}

	/**
	 * Follows the same replace-and-reschedule pattern at a 10-minute period; init also calls it,
	 * so a tick runs right after the service is created.
	 */
	private void startBackgroundCollecting() {
		scheduledExecutor.shutdownNow();
		scheduledExecutor = Executors.newScheduledThreadPool(1);
		scheduledExecutor.scheduleAtFixedRate(
				collectRunnable, 
				0, 
				BACKGROUND_COLLECTING_INTERVAL_MS, 
				TimeUnit.MILLISECONDS);
	}
}
