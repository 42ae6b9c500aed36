/*
 * Keeps a running count of active days and reports each newly elapsed day. A boot broadcast or the
 * start action schedules a repeating daily alarm aimed back at this receiver. Each alarm delivery
 * reads the last report time and count from private preferences and works out how many whole days
 * have passed. It then starts SubmitVoteService and logs a Flurry event once per day, and stores
 * the new time and total. submitVote builds a form POST on its own.
 */
package com.ixvirio.databooster.controller.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixvirio.databooster.controller.DBLogger;
import com.ixvirio.databooster.controller.services.SubmitVoteService;
import com.ixvirio.databooster.ui.activities.FlurryConfigurator;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ActiveDaysAlarmReceiver extends BroadcastReceiver {
    private static final DBLogger logger = DBLogger.getLogger(ActiveDaysAlarmReceiver.class
            .getSimpleName());

    /**
     * Custom action that, like BOOT_COMPLETED, only schedules the alarm and does not count a day.
     */
    public static final String START_ACTIVE_DAYS_COUNTER = "com.ixvirio.databooster.controller.receivers.StartActiveDaysCounter";
    public static final long UPDATE_PERIOD = AlarmManager.INTERVAL_DAY;

    private static final String ACTIVE_DAYS_PREFERENCES = "activeDaysPreferences";
    private static final String LAST_EVENT_DATE = "lastEventDate";
    private static final String LAST_EVENT_VALUE = "lastEventValue";

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.d("Broadcast received");
        // The alarm's own intent is explicit and has no action, so alarm deliveries, and a null
        // intent, fall through to the counting branch.
        if (intent != null && ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())
                || START_ACTIVE_DAYS_COUNTER.equals(intent.getAction()))) {
            logger.d("Scheduling days counter");
            scheduleActiveDaysCounter(context);
        } else {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    ACTIVE_DAYS_PREFERENCES, Context.MODE_PRIVATE);
            long currentDate = System.currentTimeMillis();
            // With no stored date the current time is used, which makes the first run count
            // exactly one day.
            long lastDate = sharedPreferences.getLong(LAST_EVENT_DATE, currentDate);
            final int lastValue = sharedPreferences.getInt(LAST_EVENT_VALUE, 0);
            int daysDiff;
            if (currentDate == lastDate) {
                daysDiff = 1;
            } else {
                // Elapsed milliseconds are divided by 86,400,000 and rounded. 36 hours gives 1.5,
                // which rounds to 2; 11 hours gives about 0.46, which rounds to 0.
                daysDiff = (int) Math.round((double) (currentDate - lastDate)
                        / (double) (1000 * 60 * 60 * 24));
            }
            // When rounding gives 0, nothing is sent and the stored date is left alone. The gap
            // keeps growing until a later delivery rounds to at least one day.
            if (daysDiff != 0) {
                logger.d("Sending values to Flurry. Last value = " + lastValue + ", daysDiff = " + daysDiff);
                // The Flurry session is opened before the events are logged and closed after the
                // loop.
                FlurryConfigurator.startFlurry(context);
                // Sends one vote and one event per elapsed day, numbered one after another: with a
                // stored value of 5 and daysDiff 2, values 6 and 7 are sent.
                for (int i = 1; i <= daysDiff; i++) {
                    context.startService(new Intent(context, SubmitVoteService.class)
                            .putExtra(SubmitVoteService.VOTES_KEY, lastValue + i));
                    
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("daysCount", String.valueOf(lastValue + i));
                    FlurryAgent.onEvent("daysFromInstall", param);
                    logger.d("Sending values to Flurry. Value = " + (lastValue + i));
                }
                FlurryConfigurator.finishFlurry(context);

                // Storing the current time and lastValue + daysDiff makes the next delivery
                // continue from 7 in that example.
                sharedPreferences.edit().putLong(LAST_EVENT_DATE, currentDate)
                        .putInt(LAST_EVENT_VALUE, lastValue + daysDiff).commit();
            } else {
                logger.d("daysDiff is null");
            }
        }
    }

    public void scheduleActiveDaysCounter(Context context) {
        Intent intent = new Intent(context, ActiveDaysAlarmReceiver.class);
        // Uses request code 0 and no flags, so an equal intent yields the same PendingIntent.
        // Rescheduling on every boot or start action then replaces the existing alarm instead of
        // adding a second one.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC alarms do not wake the device. The first delivery comes about one second from now,
        // then roughly once a day.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 1000,
                UPDATE_PERIOD, sender);
    }

    /**
     * Not called: SubmitVoteService posts the votes. Encoding or network failures are only logged,
     * and the day count is still advanced.
     */
    private void submitVote(String outcome) {
        HttpClient httpClient = new DefaultHttpClient();

        HttpPost httpPost = new HttpPost(
                "https://docs.google.com/a/company.example/spreadsheet/formResponse?formkey=YOUR_FORM_KEY");

        List<BasicNameValuePair> results = new ArrayList<BasicNameValuePair>();
        // The form gets a single field carrying the outcome text.
        results.add(new BasicNameValuePair("entry.0.single", outcome));

        // If encoding fails, the request below is still executed, without a body.
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(results));
        } catch (UnsupportedEncodingException e) {
            logger.e(e);
        }

        try {
            httpClient.execute(httpPost);
        } catch (ClientProtocolException e) {
            logger.e(e);
        } catch (IOException e) {
            logger.e(e);
        }
    }
}
