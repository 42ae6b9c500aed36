/*
 * Drives the terms screens through their WebView load sequence and checks what each answer stores.
 * loadTerms is shared, and the later-acceptance test calls it too. It checks the partial first
 * load, fires the first page-finished callback, waits for the full text and fires the second
 * callback. Each test reaches the terms screen from the start screen or from Settings and pauses
 * that screen. It then answers on the terms screen and resumes the first screen to see the answer
 * applied.
 */
package com.ixvirio.databooster.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.models.HotspotSettings;
import com.ixvirio.hotspot.HotspotGlobalEULADisplay;
import com.ixvirio.hotspot.SimpleProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The full EULA text, opened from the terms link, and the answer given there. */
@RunWith(RobolectricTestRunner.class)
public class SettingsEulaTextJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Plays the WebView's page loads as a device would: the first part of the terms, then the
     * whole text after the screen's timer. Returns the progress dialog shown in between.
     */
    static SimpleProgressDialog loadTerms(HotspotGlobalEULADisplay screen) throws InterruptedException {
        String terms = screen.getString(R.string.global_tc_text);
        WebView web = (WebView) screen.findViewById(R.id.eula_webview);
        ShadowWebView shadow = shadowOf(web);
        // The first load is base64 data holding only a leading part of the terms: a prefix that is
        // strictly shorter than the whole text.
        assertEquals("base64", shadow.getLastLoadData().encoding);
        assertTrue(terms.startsWith(shadow.getLastLoadData().data));
        assertTrue(terms.length() > shadow.getLastLoadData().data.length());
        // Finishing the first page is what brings up the progress dialog, which is read back as
        // the latest dialog shown.
        shadow.getWebViewClient().onPageFinished(web, "data:text/html;base64,");
        SimpleProgressDialog progress = (SimpleProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Waits at most 60 passes of 50 ms of real time, about 3 s. After each pass it idles the
        // main looper so work posted by the screen's timer runs. The loop stops as soon as the
        // full text has been loaded.
        for (int i = 0; i < 60 && !terms.equals(shadow.getLastLoadData().data); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here if the full text was not loaded within the 60 passes.
        assertEquals(terms, shadow.getLastLoadData().data);
        // This second page-finished callback is for the full text; callers check that the dialog
        // has closed after it.
        shadow.getWebViewClient().onPageFinished(web, "data:text/html;base64,");
        return progress;
    }

    @Test
    public void termsLinkShowsFullTextAndStoresAcceptance() throws InterruptedException {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        start.get().findViewById(R.id.start_tc).performClick();
        Intent intent = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(HotspotDisplayGlobalTCChildActivity.class.getName(), intent.getComponent().getClassName());
        start.pause().stop();

        HotspotDisplayGlobalTCChildActivity terms =
                Robolectric.buildActivity(HotspotDisplayGlobalTCChildActivity.class, intent).setup().get();
        // Accept stays disabled until the whole text has loaded.
        assertFalse(terms.findViewById(R.id.eula_accept).isEnabled());
        SimpleProgressDialog progress = loadTerms(terms);
        assertFalse(progress.isShowing());
        assertTrue(terms.findViewById(R.id.eula_accept).isEnabled());
        assertTrue(terms.findViewById(R.id.eula_decline).isEnabled());

        terms.findViewById(R.id.eula_accept).performClick();
        assertTrue(terms.isFinishing());
        assertTrue(HotspotSettings.getInstance(app).isEulaAccepted());
        // Collects the displayed extra of every EulaScreenState service start, in the order the
        // services were started.
        List<Boolean> told = new ArrayList<>();
        for (Intent service : shadowOf(app).getAllStartedServices()) {
            if ("com.ixvirio.hotspot.HotspotService.EulaScreenState".equals(service.getAction())) {
                told.add(service.getBooleanExtra("displayed", false));
            }
        }
        // Exactly two reports: shown when the screen appeared, then not shown when it finished.
        assertEquals(Arrays.asList(true, false), told);

        // With the EULA accepted, the resumed start screen finishes at once and starts the main
        // screen.
        start.restart().start().resume();
        assertTrue(start.get().isFinishing());
        assertEquals(PerformanceActivity.class.getName(),
                shadowOf(start.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** A decline given on the terms screen opened from Settings stays a decline on return. */
    @Test
    public void declineFromSettingsIsKept() throws InterruptedException {
        // Both the stored decline and the start-screen decline key are set, so Settings opens as
        // it does after a decline at start.
        HotspotSettings.getInstance(app).declineEula();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(StartActivity.PREF_KEY_INITIAL_EULA_DECLINED, true).commit();
        ActivityController<SettingsActivity> settings = SettingsJobTest.openSettingsFromMenu(null);
        // While the EULA is not accepted, this entry opens the terms screen that has answer
        // buttons.
        SettingsJobTest.tap(settings.get(), "eula");
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        settings.pause().stop();

        HotspotDisplayGlobalTCChildActivity terms =
                Robolectric.buildActivity(HotspotDisplayGlobalTCChildActivity.class, intent).setup().get();
        loadTerms(terms);
        terms.findViewById(R.id.eula_decline).performClick();
        assertTrue(terms.isFinishing());
        settings.restart().start().resume();
        // The decline leaves the EULA unaccepted and the limited-boost box checked.
        assertFalse(HotspotSettings.getInstance(app).isEulaAccepted());
        assertTrue(((CheckBoxPreference) settings.get().findPreference("useOnlyAccountsAndHomeNetwork")).isChecked());
    }
}
