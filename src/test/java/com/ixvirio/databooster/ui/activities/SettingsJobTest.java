/*
 * Exercises the Settings screen reached from the main screen's menu and the screens its entries
 * open. Three helpers are shared with the other Settings tests: openSettingsFromMenu builds the
 * main screen and then Settings, tap clicks a preference's list row as a user would, and next
 * takes the next started intent. Each test taps an entry and checks either the value stored under
 * its key or the intent it starts. The later tests set the EULA state, the manual flag or an
 * installed peer package before Settings is built. Settings reads these when it is created and
 * again on each resume.
 */
package com.ixvirio.databooster.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.models.HotspotSettings;
import com.ixvirio.databooster.ui.dialogs.AboutDialog;
import com.ixvirio.hotspot.HotspotUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Settings from the main screen's menu, and the screens its entries open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * Content-resolver key for a manual choice on the limited-boost box. A tap stores it only
     * while the EULA is accepted, and the code removes it in the other cases tested here.
     */
    private static final String MANUAL_FLAG = "com.ixvirio.databooster.pref.islimitedboostchangedmanually";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps the preference's row in the screen's list, as the user does. */
    static void tap(PreferenceActivity activity, String key) {
        // Rows are matched to the preference by identity, and the matching position is clicked,
        // passed as the id as well. A key with no row, whether the preference is absent or not in
        // this list, ends in an AssertionError naming the key.
        Preference preference = activity.findPreference(key);
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /** Opens the main screen (with the intent given, or none) and Settings from its menu. */
    static ActivityController<SettingsActivity> openSettingsFromMenu(Intent mainIntent) {
        // A null intent builds the main screen as a plain launch.
        PerformanceActivity main = Robolectric.buildActivity(PerformanceActivity.class, mainIntent).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The main screen may start other screens before Settings, so intents are skipped until
        // the Settings intent appears. If none is queued, getNextStartedActivity gives null and
        // the loop stops with a NullPointerException.
        while (!SettingsActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        // setup runs create, start and resume, so callers can pause, stop and restart the returned
        // controller.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    private static Intent next(Activity activity) {
        // Each call removes the oldest started intent from the activity's queue, so two calls
        // never return the same intent; null means nothing more was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsEntriesStoreTheirValueOrOpenTheirScreen() {
        ActivityController<SettingsActivity> controller = openSettingsFromMenu(null);
        SettingsActivity settings = controller.get();
        CheckBoxPreference location = (CheckBoxPreference) settings.findPreference("locationReportsEnabled");
        assertTrue(location.isChecked());
        tap(settings, "locationReportsEnabled");
        // The tap writes straight to the service's preference file. The value is read with true as
        // the default, so only a stored false passes.
        assertFalse(app.getSharedPreferences("hotspotservice", 0).getBoolean("report-locations", true));
        // The checkbox shows the stored value only after a pause and resume.
        controller.pause().resume();
        assertFalse(location.isChecked());

        tap(settings, "dataPlan");
        assertEquals(SetDataPlanActivity.class.getName(), next(settings).getComponent().getClassName());
        tap(settings, "follow");
        Intent follow = next(settings);
        assertEquals(Intent.ACTION_VIEW, follow.getAction());
        assertEquals(Uri.parse(settings.getString(R.string.FollowUrl)), follow.getData());
        tap(settings, "feedback");
        // The feedback entry starts a chooser, so the mail intent is read from its EXTRA_INTENT.
        Intent mail = next(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(settings.getString(R.string.FeedbackRecepient), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(settings.getString(R.string.FeedbackSubj), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        tap(settings, "eula");
        assertEquals(HotspotDisplayGlobalTCChildActivity.class.getName(), next(settings).getComponent().getClassName());
        tap(settings, "personalHotspot");
        // Built from the started intent so that its own entries can be tapped.
        PersonalHotspotSettingsActivity hotspot =
                Robolectric.buildActivity(PersonalHotspotSettingsActivity.class, next(settings)).setup().get();
        tap(hotspot, "homeNetwork");
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, next(hotspot).getAction());
        tap(hotspot, "disableMobile");
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, next(hotspot).getAction());
        tap(hotspot, "hotspotAccount");
        assertEquals(CredentialListActivity.class.getName(), next(hotspot).getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheIdWithoutServiceAndCopiesIt() {
        SettingsActivity settings = openSettingsFromMenu(null).get();
        tap(settings, "about");
        // The about entry shows a dialog instead of starting a screen.
        AboutDialog about = (AboutDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        TextView uuid = (TextView) about.findViewById(R.id.about_uuid);
        assertEquals(HotspotSettings.UUID_UNAVAILABLE, uuid.getText().toString());
        // Runs 2.5 s of main-looper time; with no service available the text still reads
        // UUID_UNAVAILABLE afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(HotspotSettings.UUID_UNAVAILABLE, uuid.getText().toString());
        // A tap on the id copies exactly its shown text and confirms with a toast.
        uuid.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(ClipboardManager.class);
        assertEquals(HotspotSettings.UUID_UNAVAILABLE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("UUID copied to clipboard", ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.about_close).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void notificationSoundStoresVenueMessageSwitchAndRingtone() {
        SettingsActivity settings = openSettingsFromMenu(null).get();
        tap(settings, "notification_sound");
        VenueMessageSettingsActivity venue =
                Robolectric.buildActivity(VenueMessageSettingsActivity.class, next(settings)).setup().get();
        SharedPreferences stored = venue.getSharedPreferences("venuemessagesettings", 0);
        // The stored values before any tap: enabled, with the system notification sound.
        assertTrue(stored.getBoolean("venue_message_enabled", false));
        assertEquals("content://settings/system/notification_sound", stored.getString("venue_message_sound", null));

        tap(venue, "venue_message_enabled");
        assertFalse(stored.getBoolean("venue_message_enabled", true));
        tap(venue, "venue_message_sound");
        // The sound entry starts the ringtone picker for a result. The uri fed back through
        // receiveResult is stored in its string form.
        ShadowActivity.IntentForResult picker = shadowOf(venue).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(venue).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), stored.getString("venue_message_sound", null));
    }

    /** Limited boost: the manual flag with the EULA accepted, and the EULA screen after a decline at start. */
    @Test
    public void limitedBoostFollowsEulaStateAndManualChoice() {
        // Accepting first makes the box a plain user choice.
        HotspotSettings.getInstance(app).acceptEula();
        ActivityController<SettingsActivity> controller = openSettingsFromMenu(null);
        SettingsActivity settings = controller.get();
        CheckBoxPreference limited = (CheckBoxPreference) settings.findPreference("useOnlyAccountsAndHomeNetwork");
        assertTrue(limited.isEnabled());
        assertFalse(limited.isChecked());
        // The first tap checks the box and stores the manual flag as true.
        tap(settings, "useOnlyAccountsAndHomeNetwork");
        assertTrue(PreferencesResolver.getBoolean(settings.getContentResolver(), MANUAL_FLAG));
        controller.pause().resume();
        assertTrue(limited.isChecked());
        // The second tap unchecks the box and removes the flag instead of storing false; no screen
        // is started.
        tap(settings, "useOnlyAccountsAndHomeNetwork");
        assertFalse(PreferencesResolver.contains(settings.getContentResolver(), MANUAL_FLAG));
        assertNull(next(settings));

        // With the start-screen decline key set, the box shows checked after resume. A tap then
        // opens the EULA screen instead of changing the box or the flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(StartActivity.PREF_KEY_INITIAL_EULA_DECLINED, true).commit();
        controller.pause().resume();
        assertTrue(limited.isChecked());
        tap(settings, "useOnlyAccountsAndHomeNetwork");
        assertEquals(EulaSecondaryActivity.class.getName(), next(settings).getComponent().getClassName());
        assertFalse(PreferencesResolver.contains(settings.getContentResolver(), MANUAL_FLAG));
        controller.pause().resume();
        assertTrue(limited.isChecked());
    }

    /** The peer app takes the limited-boost box away; once it is gone, the box is back, not a crash. */
    @Test
    public void limitedBoostReturnsWhenPeerAppGoes() {
        PackageInfo peer = new PackageInfo();
        // A package with this name counts as the peer app once it is installed in the shadow
        // package manager.
        peer.packageName = "com.ixvirio.peer";
        shadowOf(app.getPackageManager()).installPackage(peer);
        // The manual flag is stored first, which shows that hiding the box also removes the flag.
        PreferencesResolver.putBoolean(app.getContentResolver(), MANUAL_FLAG, true);
        ActivityController<SettingsActivity> controller = openSettingsFromMenu(null);
        // While the peer app is installed, the box is taken off the screen, so findPreference
        // gives null.
        assertNull(controller.get().findPreference("useOnlyAccountsAndHomeNetwork"));
        assertFalse(PreferencesResolver.contains(app.getContentResolver(), MANUAL_FLAG));

        shadowOf(app.getPackageManager()).deletePackage(peer.packageName);
        // HotspotUtil keeps the peer-app lookup for an hour: look again now.
        ReflectionHelpers.setStaticField(HotspotUtil.class, "pkgsLastUpdate", 0L);
        // The resume looks for the peer app again; the box is back and checked.
        controller.pause().resume();
        CheckBoxPreference limited =
                (CheckBoxPreference) controller.get().findPreference("useOnlyAccountsAndHomeNetwork");
        assertNotNull(limited);
        assertTrue(limited.isChecked());
    }
}
