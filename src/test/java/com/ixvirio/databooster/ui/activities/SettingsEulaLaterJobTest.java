/*
 * Walks one user through declining the EULA on the start screen, reaching Settings from the main
 * screen's menu, and then accepting from the limited-boost box. The same Settings controller lives
 * through the whole test. It is paused and stopped while the EULA screen runs, then restarted so
 * it reads the stored answer again. The checks go from the stored state (accepted flag, removed
 * initial-decline key, no manual flag) to the box, and last to the answer-free EULA screen that
 * the eula entry opens once the EULA is accepted.
 */
package com.ixvirio.databooster.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.models.HotspotSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A EULA declined at start and accepted later from Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsEulaLaterJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eulaDeclinedAtStartIsAcceptedLaterFromSettings() throws InterruptedException {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Declining makes the start screen start its next screen; that intent is handed on as the
        // main screen's own intent.
        start.findViewById(R.id.start_decline).performClick();
        ActivityController<SettingsActivity> settings =
                SettingsJobTest.openSettingsFromMenu(shadowOf(start).getNextStartedActivity());
        CheckBoxPreference limited = (CheckBoxPreference) settings.get().findPreference("useOnlyAccountsAndHomeNetwork");
        // After a decline at start the box shows checked.
        assertTrue(limited.isChecked());

        SettingsJobTest.tap(settings.get(), "useOnlyAccountsAndHomeNetwork");
        Intent later = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(EulaSecondaryActivity.class.getName(), later.getComponent().getClassName());
        // Settings goes to the background here so that the restart below runs its start and resume
        // path and picks up the new EULA state.
        settings.pause().stop();
        EulaSecondaryActivity eula = Robolectric.buildActivity(EulaSecondaryActivity.class, later).setup().get();
        eula.findViewById(R.id.start_tc).performClick();
        assertEquals(HotspotDisplayGlobalTCChildActivity.class.getName(),
                shadowOf(eula).getNextStartedActivity().getComponent().getClassName());
        // The terms link above only starts the terms screen; the answer is given with this
        // screen's own accept button.
        eula.findViewById(R.id.start_accept).performClick();
        assertTrue(eula.isFinishing());
        assertTrue(HotspotSettings.getInstance(app).isEulaAccepted());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .contains(StartActivity.PREF_KEY_INITIAL_EULA_DECLINED));

        settings.restart().start().resume();
        assertTrue(limited.isEnabled());
        // Once the EULA is accepted the box is enabled and unchecked, and no manual choice is
        // stored for it.
        assertFalse(limited.isChecked());
        assertFalse(PreferencesResolver.contains(app.getContentResolver(),
                "com.ixvirio.databooster.pref.islimitedboostchangedmanually"));

        SettingsJobTest.tap(settings.get(), "eula");
        Intent shown = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(DisplayGlobalEULAActivity.class.getName(), shown.getComponent().getClassName());
        DisplayGlobalEULAActivity display = Robolectric.buildActivity(DisplayGlobalEULAActivity.class, shown).setup().get();
        // With the EULA already accepted, this screen shows the text with neither an accept nor a
        // decline button.
        assertNull(display.findViewById(R.id.eula_accept));
        assertNull(display.findViewById(R.id.eula_decline));
        // Plays both page loads; the returned dialog is not needed here.
        SettingsEulaTextJobTest.loadTerms(display);
        assertEquals(display.getString(R.string.eula_title), display.getSupportActionBar().getTitle());
    }
}
