/*
 * Posts venue notifications and plays venue sounds, gated by a bool resource looked up under a
 * fixed package name and by user settings stored in the venuemessagesettings preferences file.
 * showNotificationIcon hands the message, title, link and default icon to an AsyncTask. Its
 * background step may fetch a PNG into the cache directory and returns a status code. Its
 * main-thread completion step turns that code into a bitmap, builds a notification suited to the
 * running API level, attaches a sound and posts it. featureEnabled is the shared gate for sound in
 * both paths, but posting also goes ahead when the feature resource does not exist at all.
 */
package com.ixvirio.hotspot;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class VenueMessage {
    private static final String TAG = "VenueMessage";
    /**
     * Package searched by getIdentifier when resolving the feature flag resource; both lookups in
     * this class use it.
     */
    private static final String PACKAGE_NAME = 
        "com.ixvirio.databooster";
    /**
     * Name of the SharedPreferences file holding the sound and enabled keys below; the third key
     * names a bool resource, not a preference.
     */
    public static  final String SETTINGS_BUNDLE = "venuemessagesettings";
    public static  final String KEY_VENUE_MESSAGE_SOUND = "venue_message_sound";   
    public static  final String KEY_VENUE_MESSAGE_ENABLED = "venue_message_enabled";
    public static  final String KEY_VENUE_FEATURE_ENABLED = "venue_feature_enabled";

    /**
     * getIdentifier returns 0 when no bool resource of that name exists, so a non-zero id means
     * the flag is defined, whatever its value.
     */
    public static boolean appFeatureExists(Context appCtx) {
        int id = appCtx.
            getResources().getIdentifier(
                    KEY_VENUE_FEATURE_ENABLED, "bool", PACKAGE_NAME);
        Hotspot.hotspotLog(TAG,"featureExists, id = " + 
                           Integer.toString(id));
        return (id != 0);
    }
    
    /**
     * Returns false when the resource is missing and the resource's value otherwise; the id check
     * keeps getBoolean from being called with id 0, which it would reject as not found.
     */
    public static boolean appFeatureEnabled(Context appCtx) {
        int id = appCtx.
            getResources().getIdentifier(
                    KEY_VENUE_FEATURE_ENABLED, "bool", PACKAGE_NAME);
        Hotspot.hotspotLog(TAG,"featureEnabled, id = " + 
                           Integer.toString(id));
        return ((id == 0)? false : appCtx.getResources().getBoolean(id)); 
    }

    /**
     * Both the resource flag and the user setting must be on. The preference defaults to true, so
     * a resource set to true with no stored preference gives true, and a missing resource gives
     * false whatever the preference holds.
     */
    public static boolean featureEnabled(Context appCtx) {
        boolean feature = appFeatureEnabled(appCtx);
        boolean enabled = 
            appCtx.getSharedPreferences(SETTINGS_BUNDLE,
                                        0).
            getBoolean(KEY_VENUE_MESSAGE_ENABLED, true);
        return (feature && enabled);
    }

    /**
     * Plays the stored sound URI only when the feature is enabled; here the preference defaults to
     * an empty string, so nothing plays until a URI has been saved.
     */
    public static void playNotification(Context appCtx) {
        try {
            boolean enabled = featureEnabled(appCtx);
            if (enabled) {
                String soundUrl = 
                    appCtx.getSharedPreferences(SETTINGS_BUNDLE,0).
                    getString(KEY_VENUE_MESSAGE_SOUND,"");
                Hotspot.hotspotLog(TAG,"playing: " + soundUrl);
                if (soundUrl.length() > 0) {
                    Uri notification = Uri.parse(soundUrl);
                    Ringtone r = RingtoneManager.getRingtone(appCtx,
                                                             notification);
                    r.play();
                }
            }
        } catch (Exception e) {
            // Any exception from parsing, ringtone lookup or playback is logged and swallowed,
            // leaving the call silent instead of failing the caller.
            Hotspot.hotspotLog(TAG,e.toString());			
            // no sound
        }

    }
    
    /* defaultIcon: drawable resource used for the notification icon.
     * venueId is not used; no image id is passed, so the default icon is shown.
     */
    public void showNotificationIcon(Context appCtx, String venueId, String msg,
                                     String title, String url,
                                     int defaultIcon) {
        // The cache directory path is taken here on the calling thread and later becomes the
        // folder for the downloaded image.
        String tmpDir = appCtx.getCacheDir().toString();
        DownloadFile df = new DownloadFile(appCtx,msg,title,url,defaultIcon,tmpDir);
        // doInBackground reads its image id from the first argument, so this single null element
        // sends the task down the no-download path that returns 1.
        df.execute(new String[]{null}); /* use as args in doInBackground */
    }

    /**
     * Fields set in the constructor or in doInBackground are read later by onPostExecute, which
     * AsyncTask runs on the main thread once the background step has returned its status code.
     */
    private class DownloadFile extends 
        AsyncTask<String, Integer, Integer> {
        private Context appCtx;
        private String msg;	
        private String txt;
        private String url;
        private String imageId;
        private int defaultIcon;
        private String tmpDir;
        /**
         * Set only once a download starts, and onPostExecute reads it only for status 2.
         */
        private String outputFileName;
        private boolean wasError;

        public DownloadFile(Context appCtxIn, String msgIn, String txtIn,
                            String urlIn, int defaultIconIn, String tmpDirIn) {
            this.appCtx = appCtxIn;
            this.msg = msgIn;
            this.txt = txtIn;
            this.url = urlIn;
            this.defaultIcon = defaultIconIn;
            this.tmpDir = tmpDirIn;
        }

        /**
         * Returns 1 when the feature is off or no image id is given, 2 after the PNG has been
         * written to the cache directory, and -1 on any exception, such as a failed connection.
         * The featureEnabled check runs first, so a disabled feature never touches the network.
         */
        @Override
        protected Integer doInBackground(String ... iid) {
            try
                {
                    int count = 0;
                    Hotspot.hotspotLog(TAG,"in doInBackground");
                    this.imageId = iid[0];
                    if (!featureEnabled(this.appCtx)) {
                        this.wasError = false;
                        return new Integer(1);
                    }
						                                     
                    if ((this.imageId == null) || (this.imageId.length() == 0)) {
                        this.wasError = false;
                        return new Integer(1);
                    }
                    
                    Hotspot.hotspotLog(TAG,"image ID=" + new String(this.imageId));
					
                    // The image id forms the file name on a fixed host; an id of abc requests
                    // abc.png there and saves it as abc.png in the cache directory.
                    URL url = new URL ("http://172.16.1.52:8000/" + iid[0] + ".png");
                    URLConnection conexion = url.openConnection();
                    conexion.connect();

                    // might be -1: server did not report the length                                                     
                    conexion.getContentLength();
                    
                    this.outputFileName = new String(this.tmpDir + "/" + iid[0] + ".png");
                    Hotspot.hotspotLog(TAG,this.outputFileName);
                    // The bytes are read through a new stream opened from the URL, not from the
                    // connection object above.
                    InputStream input = new BufferedInputStream(url.openStream());
                    OutputStream output = 
                        new FileOutputStream(this.outputFileName);
					 
                    byte data[] = new byte[1024];
					 
                    long total = 0;
					 
                    // Copies in 1024-byte chunks until read returns -1 at end of stream; the final
                    // chunk can be shorter than the buffer, so only count bytes are written.
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        output.write(data, 0, count);
                    }
					 
                    output.flush();
                    output.close();
                    input.close();
                    this.wasError = false;
                    return new Integer(2);
                }
            catch(Exception e)
                {
                    Hotspot.hotspotLog(TAG,e.toString());
                    this.wasError = true;
                    return new Integer(-1);
                }
        }

        protected void onProgressUpdate(Integer ... progress)
        {
        }
		
        /**
         * Statuses 1 and -1 both decode the defaultIcon resource, and only status 2 loads the
         * downloaded file from outputFileName.
         */
        protected void onPostExecute(Integer result) {
            Hotspot.hotspotLog(TAG,"in onPostExecute");
            Hotspot.hotspotLog(TAG,"result = " + result.toString());
            PendingIntent pi;
            int smallIcon = this.defaultIcon;
            Bitmap picture = null;

            if (result.intValue() == 1) {
                picture = BitmapFactory.decodeResource(this.appCtx.getResources(), this.defaultIcon);
            } else if (result.intValue() == 2) {
                picture = ((BitmapDrawable) Drawable.createFromPath(this.outputFileName)).getBitmap();
            } else {
                picture = BitmapFactory.decodeResource(this.appCtx.getResources(), this.defaultIcon);
            }

            NotificationManager notificationMgr = (NotificationManager) this.appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
            
            // With a link, a tap opens it in whatever activity handles ACTION_VIEW; NEW_TASK is
            // needed because the activity is started from a context that is not an activity.
            if (this.url != null) {
                Intent ni = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
                ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pi = PendingIntent.getActivity(this.appCtx, 0, ni, 0);
            } else { /* no url: send broadcast with action                                                               
                      * "com.ixvirio.hotspot.DO_NOTHING" to this package
                      */
                Intent ni = new Intent("com.ixvirio.hotspot.DO_NOTHING");
                ni.setPackage(this.appCtx.getPackageName());
                pi = PendingIntent.getBroadcast(this.appCtx, 0, ni, 0);
            }
            
            Notification notification;

            // A null title falls back to the app name, while the message is passed through
            // unchanged.
            String txt = this.txt;
            if (this.txt == null) {
                txt = this.appCtx.getString(R.string.app_name);
            }

            // From Jelly Bean on, the Builder path uses BigTextStyle so the full message shows
            // when the notification is expanded; older releases use setLatestEventInfo plus a
            // custom RemoteViews layout.
            if (android.os.Build.VERSION.SDK_INT >= 
                Build.VERSION_CODES.JELLY_BEAN) {
                Notification.Builder builder = 
                    new Notification.Builder(this.appCtx);
				
                notification = builder
                    .setSmallIcon(smallIcon)
                    .setWhen(0)
                    .setContentTitle(txt)
                    .setContentText(this.msg)
                    .setContentIntent(pi)
                    .setStyle(new Notification.BigTextStyle().bigText(this.msg))
                    .build();
                if (picture != null)
                    notification.largeIcon=picture;
            } else {
                notification = new Notification();
                notification.icon = smallIcon;
                notification.when = 0;
                notification.setLatestEventInfo(this.appCtx, txt, 
                                                this.msg, pi);
            
                RemoteViews contentView = new RemoteViews(this.appCtx.getPackageName(), 
                                                          R.layout.notification);
                // The custom view replaces the standard content set just above, so title, text and
                // picture have to be placed on its own views.
                notification.contentView = contentView;
                notification.contentView.setTextViewText(R.id.notification_title, txt);
                notification.contentView.setTextViewText(R.id.notification_text, this.msg);
                
                if (picture != null) {
                    notification.contentView.setImageViewBitmap(R.id.notification_icon, picture);
                }
            }

            Hotspot.hotspotLog(TAG,"feature exists: " +
                               Boolean.toString(appFeatureExists(appCtx)));
            Hotspot.hotspotLog(TAG,"feature enabled: " +
                               Boolean.toString(featureEnabled(appCtx)));

            // Unlike playNotification, this preference read defaults to the system notification
            // sound, so an enabled feature gets a sound even when no URI has been stored.
            boolean enabled = featureEnabled(appCtx);
            if (enabled) {
                String soundUri = 
                    appCtx.getSharedPreferences(SETTINGS_BUNDLE,0).
                    getString(KEY_VENUE_MESSAGE_SOUND,
                              "content://settings/system/notification_sound");
                if (soundUri.length()>0) {						
                    try { 
                        notification.sound = Uri.parse(soundUri); 
                    } catch (Exception e) { 
                        // no sound 
                    } 				   
                }
            }			   
            // Posts when the feature resource is absent or the feature is enabled. With no
            // resource, enabled is false, so the notification is posted without sound; with the
            // resource present but the user setting off, nothing is posted. Reusing one fixed id
            // makes each post replace the previous one.
            if (!appFeatureExists(this.appCtx)||enabled) 
                notificationMgr.notify(HotspotService.POST_LOGIN_NOTIFICATION_ID, notification);
        }
    }
}
