/*
 * Drives the active-days job end to end. Building StartActivity and delivering a boot broadcast
 * must leave a single repeating alarm aimed at ActiveDaysAlarmReceiver. Firing that alarm is then
 * checked through two outputs: the FlurryAgent info log lines and the intents started for
 * SubmitVoteService. The logs helper turns Robolectric's captured log into plain messages, so both
 * checks compare as strings.
 */
package com.ixvirio.databooster.controller.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.ixvirio.databooster.controller.services.SubmitVoteService;
import com.ixvirio.databooster.ui.activities.StartActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;


/**
 * Active days: the start screen and boot schedule one daily alarm; each alarm reports the days
 * passed since the last report, one analytics event and one vote per day, counting on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataActiveDaysJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The messages of one type logged under the tag. */
    public static List<String> logs(String tag, int type) {
        // Keeps the logged order, so a caller can assert on a sequence; returns an empty list when
        // nothing was logged under the tag.
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == type) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    @Test
    public void startScreenSchedulesTheDailyAlarmWhichReportsEachDay() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        // Runs what the activity posted to the main looper, so its scheduling is done before the
        // boot broadcast arrives.
        shadowOf(Looper.getMainLooper()).idle();
        new ActiveDaysAlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Start screen and boot both schedule, yet only one alarm remains, so scheduling twice
        // does not add a second alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(ActiveDaysAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        alarms.fireAlarm(alarm);
        // The receiver's work goes through the main looper; idling delivers it before the
        // preference is moved back.
        shadowOf(Looper.getMainLooper()).idle();
        // Two days later the count goes on from the last report.
        app.getSharedPreferences("activeDaysPreferences", Context.MODE_PRIVATE).edit()
                .putLong("lastEventDate", System.currentTimeMillis() - 2 * AlarmManager.INTERVAL_DAY).commit();
        // The alarm repeats, so it is still scheduled after the first fire and peek finds it
        // again.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        List<String> events = new ArrayList<String>();
        for (String message : logs("FlurryAgent", Log.INFO)) {
            if (message.startsWith("daysFromInstall")) {
                events.add(message);
            }
        }
        // The first fire reports day 1. With the last report moved two days back, the second fire
        // reports days 2 and 3, each as its own event.
        assertEquals("[daysFromInstall {daysCount=1}, daysFromInstall {daysCount=2}, daysFromInstall {daysCount=3}]",
                events.toString());
        // Each day's vote goes to the service that posts it to the form.
        List<Integer> votes = new ArrayList<Integer>();
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (new ComponentName(app, SubmitVoteService.class).equals(started.getComponent())) {
                // A missing extra reads as -1 and would show up in the list.
                votes.add(started.getIntExtra(SubmitVoteService.VOTES_KEY, -1));
            }
        }
        assertEquals("[1, 2, 3]", votes.toString());
    }
}
