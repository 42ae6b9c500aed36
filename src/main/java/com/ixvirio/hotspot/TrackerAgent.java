/*
 * Receives hotspot broadcasts and hands each one to a single worker thread, so onReceive returns
 * at once and tasks queued on the same receiver run one after another. Only the OFT_SEEN_HOTSPOT
 * action is acted on. An integer resource picks between the notification path, which posts a
 * notification or cancels the last one posted, and starting the hotspot flow service directly.
 * Notification IDs and PendingIntent request codes come from one static counter shared by every
 * instance in the process.
 */
package com.ixvirio.hotspot;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This {@link BroadcastReceiver} listens for hotspot messages 
 * and performs some action to respond. 
 * The work is handed to a worker thread instead of being 
 * done directly in onReceive.
 */
public class TrackerAgent extends BroadcastReceiver {
	
	private static final String TAG = "TrackerAgent";

	// Notification ID to allow co-existence of multiple Notifications
	private static int notificationId = (new Random()).nextInt() + 1000;
	
	/**
	 * Values compared with the hnd_network_response integer resource; only 1 selects the
	 * notification path, and any other value, 2 included, starts the service directly.
	 */
	private static final int RESPOND_BY_NOTIFICATION = 1;
	private static final int RESPOND_BY_GLOBAL_DIALOG = 2;

	// A single threaded pool for the work done here.
	private final ExecutorService pool = Executors.newSingleThreadExecutor();
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The Runnable captures context and intent, and the handling runs on the pool thread after
		// onReceive has returned.
		pool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// StrictMode resolves to a class in this package whose constructor can throw
					// ClassNotFoundException; when it does, the task carries on.
					new StrictMode().permitAll();
				} catch (ClassNotFoundException e1) {
					// Not available - ignore
				}
				
				final String action = intent.getAction();
				Hotspot.hotspotLog(TAG, "Received: " + action);
				
				if (action.equals("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT")) {
					final String ssid = intent.getStringExtra("ssid");
					
					if (context.getResources().getInteger(R.integer.hnd_network_response) == RESPOND_BY_NOTIFICATION) {
						// A cancelled extra set to true removes the notification instead of
						// posting one.
						if (intent.getBooleanExtra("cancelled", false)) {
							// Cancel the most recently posted notification
							final NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							// Each post advances the counter three times and uses the last value
							// as the notification ID, so counter minus one is the most recent
							// post's ID. For example, starting from 50, a post uses request codes
							// 50 and 51 and notification ID 52, leaving the counter at 53.
							notificationMgr.cancel(notificationId - 1);

							Hotspot.hotspotLog(TAG, "Cancelling notification");
						} else {
							final String msg = context.getString(R.string.tap_to_connect_to);

							Hotspot.hotspotLog(TAG, "Posting notification for ssid " + ssid);
							NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
							
							Notification notification;

							notificationBuilder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
							notificationBuilder.setWhen(System.currentTimeMillis());

							notificationBuilder.setContentTitle(context.getString(R.string.home_wifi_found));
							notificationBuilder.setContentText(msg);

							// Notification will activate another intent on click
							final Intent in = new Intent("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW");
							in.putExtras(intent);
							in.setPackage(context.getPackageName());
							// With flag 0 the platform hands back an existing matching
							// PendingIntent, so a fresh request code for each one keeps an older
							// PendingIntent with stale extras from being reused.
							final PendingIntent pi = PendingIntent.getBroadcast(context, notificationId++, in, 0);
							notificationBuilder.setContentIntent(pi);

							notificationBuilder.setSmallIcon(R.drawable.ic_launcher_notification);
							Bitmap bitmap = ((BitmapDrawable)context.getResources()
								.getDrawable(R.drawable.ic_launcher))
					            .getBitmap();
							notificationBuilder.setLargeIcon(bitmap);
							notificationBuilder.setTicker(context.getString(R.string.home_wifi_found));
							
							notification = notificationBuilder.getNotification();
							
							// Add an intent to be fired if this notification is removed
							final Intent cancelledIntent = new Intent("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED");
							cancelledIntent.putExtras(intent);
							cancelledIntent.setPackage(context.getPackageName());
							notification.deleteIntent = PendingIntent.getBroadcast(context, notificationId++, cancelledIntent, 0);

							// Assigning flags replaces whatever the builder set, leaving only
							// auto-cancel.
							notification.flags = Notification.FLAG_AUTO_CANCEL;

							// Issue the notification
							final NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							notificationMgr.notify(notificationId++, notification);
						}
					} else {
						// Start the flow directly, without a notification
						Hotspot.hotspotLog(TAG, "Direct invocation for ssid " + ssid);
						// Copies all extras of the received broadcast, ssid included, and limits
						// the intent to this app's package.
						final Intent in = new Intent("com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow");
						in.putExtras(intent);
						in.setPackage(context.getPackageName());
						context.startService(in); 
					}
				}
			}
		});
	}
}
