/*
 * Walks the launch path under Robolectric. The first StartActivity stays open and shows its terms
 * and two buttons. Accept finishes it and records a start of PerformanceActivity, and that screen
 * is then built from the recorded intent. A second StartActivity forwards by itself. The steps
 * must run in this order inside one test, because the second launch depends on what Accept left
 * behind and Robolectric gives every test a fresh application.
 */
package com.ixvirio.databooster.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.ui.views.ArcScale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the program: the launcher shows the EULA screen on first launch; an answer opens
 * the main screen, and later launches forward at once. Run alone it is README's start command,
 * and prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void firstLaunchShowsEulaThenMainScreenAndLaterLaunchesForward() {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity eula = start.get();
        // Not finishing after setup is what marks a first launch; a forwarding launch finishes
        // during setup.
        assertFalse(eula.isFinishing());
        TextView terms = (TextView) eula.findViewById(R.id.start_tc);
        System.out.println("StartActivity shows: " + terms.getText() + " ["
                + ((TextView) eula.findViewById(R.id.start_decline)).getText() + "] ["
                + ((TextView) eula.findViewById(R.id.start_accept)).getText() + "]");

        eula.findViewById(R.id.start_accept).performClick();
        assertTrue(eula.isFinishing());
        // getNextStartedActivity consumes the recorded start, so the check on the second launch
        // sees only that launch's own intent.
        Intent next = shadowOf(eula).getNextStartedActivity();
        assertEquals(PerformanceActivity.class.getName(), next.getComponent().getClassName());

        // Building from the recorded intent hands the main screen whatever the accept click put on
        // that intent.
        PerformanceActivity main = Robolectric.buildActivity(PerformanceActivity.class, next).setup().get();
        ArcScale scale = (ArcScale) main.findViewById(R.id.scale);
        assertNotNull(scale);
        assertNotNull(main.findViewById(R.id.buttonRefresh));
        System.out.println("PerformanceActivity shows: " + main.getSupportActionBar().getTitle() + " / "
                + ((TextView) main.findViewById(R.id.speed_meter_title)).getText());

        // No click here: setup alone must finish this launch and forward it.
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(PerformanceActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
