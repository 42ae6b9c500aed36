package com.ixvirio.hotspot;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.RemoteViews;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
    /**
     * Exceptions specific to our own use.
     */
    private class SecurityUnknownException extends Exception {
        static final long serialVersionUID = 1L;
    }
    /** HotspotPolicy to use. */
    private HotspotPolicy mHotspotPolicy;
    /** Obtain context during initialization of service. */
     static Context mContext = null;

    /** Class for processing session reports. */
    private HotspotSessionReporter mSessionReporter;

    /**
     * The Hotspot instance used by the service.
     */
    private Hotspot mHotspot = null;
    /** Indicates when a profile update is requested. */
    private boolean mDoProfileUpdate = false;
    /** Indicate when scan results are available. */
    private boolean mScanResultsAvail = false;
    /** Dummy object for wait synchronization. */
    private static Object mRegWaitObj = new Object();
    /** Indicates when fresh (valid) Location data is available. */
    private boolean mLocationAvail = false;
    /** Indicates when network state has change. */
    private boolean mNetworkState = false;
    /** Indicates when wifi state has change. */
    private boolean mWiFiState = false;
    /** Indicates when SDcard is inserted. */
    private boolean mSdcardPresent = false;
    /** Indicates when SDcard removal is starting. */
    private boolean mSdcardGone = false;
    /** Indicates when SDcard is ejected. */
    private boolean mSdcardEjected = false;
    /** Remember the most recent notification we displayed for later restore of the pulldown display. */
    private static Notification mLastDisplayedNotification = null;
    /** WifiManager object. */
    private WiFiManager mWm = null;
    /** NotificationManager object for system-wide notification support. */
    private NotificationManager notificationMgr;
    /** Location of current fix (if available). */
    private Location mLastFix = null;
    /** Has a disconnect occurred? */
    private boolean mDisconnectOccurred = false;
    /** Current network information, updated as we move around. */
    private NetworkInfo mNetworkInfo = null;
    /** No-connectivity flag from the latest network state change. */
    private boolean mNoConnectivity = false;
    /** Latest WiFi state extra. */
    private int mWiFiStateExtra = 0;
    /** Counter of all threads we start, so we can wait for them to finish before exiting ourself. */
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    /** HotspotBlacklist to use. */
    private HotspotBlacklist mBlacklist = null;
    /** Do we have an autojoin in progress. Used in addToBlacklist(). */
    private boolean mAutoConnectRunning = false;
    /** Set while a registration result is awaited. */
    private boolean mRegistrationResultPending = false;
    protected boolean mEulaScreenDisplayed = false;
    protected boolean mEulaNoticeDisplayed = false;

	/** CPID of the EasyWiFi network profile, ignored unless that network is enabled. */
    private int EWFN_CPID;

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
            if (age > 60000) {
                Hotspot.hotspotLog("HotspotService", "discarding old fix " + age + "ms");
            } else {
                Hotspot.hotspotLog("HotspotService", "have recent fix " + age + "ms");
                buildLocationReport(getFilteredScanResults());
            }
        }
    }

    private Geocoder mGeocoder;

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
        boolean mStatus = sp.getBoolean("notifications-enabled", getResources().getBoolean(R.bool.notifications_enabled));
        return mStatus;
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
                notificationMgr.notify(100, n);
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
        notificationMgr.notify(104, n);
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
                n.deleteIntent = PendingIntent.getBroadcast(mContext, 105,
                        deleteIntent, 0);
            }

            notificationMgr.notify(103, n);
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
        notificationMgr.cancel(103);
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
        notificationMgr.notify(102, n);
        Hotspot.hotspotLog("HotspotService", "Did notificationMgr.notify()");
    }

    /**
     * @hide
     */
    protected void hideTCNotification() {
        notificationMgr.cancel(102);
    }

    /*
     * Cancels the post login notification.
     * @hide
     */
    protected void hidePostLoginNotification() {
        notificationMgr.cancel(101);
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
        notificationMgr.cancel(100);
    }

    /**
     * Use our stored information about the last displayed notification to refresh it in the pulldown.
     */
    public void showNotification() {
        if (mLastDisplayedNotification != null) {
            notificationMgr.notify(100, mLastDisplayedNotification);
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
}
