/*
 * Drives the hotspot account screens while the hotspot engine is unavailable:
 * CredentialListActivity, ProviderListActivity, ProviderAddActivity and ProviderTncActivity. Each
 * test checks dialogs found through ShadowDialog and ShadowAlertDialog, and builds each next
 * screen from the intent the previous one started. A default uncaught-exception handler installed
 * before each test collects worker-thread failures into crashes. The idleWithWorkers helper
 * alternates between the main looper and the threads a search starts until those threads end.
 */
package com.ixvirio.databooster.ui.activities;

import static com.ixvirio.hotspot.HotspotPromptsJobTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvirio.databooster.R;
import com.ixvirio.hotspot.HotspotService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accounts: the credential list, the provider search and the add form ask the hotspot engine,
 * which stops at its licence check. With robolectric.bindRealServices the engine is bound as on a
 * device (null binder: no connection). Without it Robolectric connects with a null binder, which
 * lets the code behind the connection run into the unavailable engine.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotAccountsJobTest {

    /** Uncaught in a worker thread: each would end the app's process on a device. */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
    /**
     * Restored after each test, so the collecting handler does not stay installed for the rest of
     * the JVM.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void setUp() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                crashes.add(e);
            }
        });
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        // Cleared so a test that does not set the property runs with Robolectric's default
        // binding.
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void accountsFromMenuWaitForStoppedEngineAndAddOpensProviderSearch() {
        System.setProperty("robolectric.bindRealServices", "true");
        PerformanceActivity main = Robolectric.buildActivity(PerformanceActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_add_account);
        Intent accounts = shadowOf(main).getNextStartedActivity();
        CredentialListActivity list = Robolectric.buildActivity(CredentialListActivity.class, accounts).setup().get();
        assertNull(HotspotService.getInstance()); // the engine stopped at its licence
        Dialog loading = ShadowDialog.getLatestDialog();
        // The list waits on its loading dialog with no adapter, since the engine never answers.
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        assertNull(list.getListAdapter());

        list.findViewById(R.id.credential_list_layout_add_button).performClick();
        Intent search = shadowOf(list).getNextStartedActivity();
        assertEquals(ProviderListActivity.class.getName(), search.getComponent().getClassName());
        ProviderListActivity providers = Robolectric.buildActivity(ProviderListActivity.class, search).setup().get();
        providers.findViewById(R.id.provider_list_search_button).performClick();
        // Search opens no new dialog; the latest is still the list's loading dialog.
        assertEquals(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void addFormAsksTermsAndShowsTermsPage() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        // The extras ProviderListActivity sends for a chosen provider.
        Intent intent = new Intent().putExtra("name", "Acme").putExtra("description", "City hotspots")
                .putExtra("tncLabel", "Accept the Acme terms?").putExtra("tncUrl", "http://127.0.0.1:18765/tnc")
                .putExtra("authType", 2).putExtra("provId", 7).putExtra("hasCredential", false)
                .putExtra("editing", false);
        ActivityController<ProviderAddActivity> controller =
                Robolectric.buildActivity(ProviderAddActivity.class, intent).setup();
        ProviderAddActivity add = controller.get();
        LinearLayout form = (LinearLayout) add.findViewById(R.id.provider_add_layout);
        assertEquals("Provider: Acme", ((TextView) form.getChildAt(0)).getText().toString());
        assertEquals("Description: City hotspots", ((TextView) form.getChildAt(1)).getText().toString());
        // authType 2 asks for both fields, so username sits at index 2 and password at 3, and the
        // terms button follows at index 4.
        assertEquals("Username", ((EditText) form.getChildAt(2)).getHint().toString());
        assertEquals("Password", ((EditText) form.getChildAt(3)).getHint().toString());

        form.getChildAt(4).performClick();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Accept the Acme terms?", shadowOf(terms).getMessage().toString());
        // The negative button is the one that opens the terms page.
        click(terms, DialogInterface.BUTTON_NEGATIVE);
        Intent page = shadowOf(add).getNextStartedActivity();
        ProviderTncActivity tnc = Robolectric.buildActivity(ProviderTncActivity.class, page).setup().get();
        // ProviderTncActivity takes the static webView of ProviderAddActivity into its own layout
        // rather than creating a new one.
        assertEquals(tnc.findViewById(R.id.mainlayout), ProviderAddActivity.webView.getParent());
        assertEquals("http://127.0.0.1:18765/tnc", shadowOf(ProviderAddActivity.webView).getLastLoadedUrl());

        // Back from the terms page: the question comes again.
        controller.pause().resume();
        terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());
    }

    @Test
    public void connectedWithoutServiceSearchWorkerDoesNotKillApp() throws Exception {
        // A snapshot of live threads, so the search worker can be told apart from threads already
        // running.
        Set<Thread> before = threads();
        // Built without the property, unlike the two tests above.
        ProviderListActivity providers = Robolectric.buildActivity(ProviderListActivity.class).setup().get();
        EditText box = (EditText) providers.findViewById(R.id.provider_list_search_box);
        assertEquals(providers.getString(R.string.enter_search_query), box.getHint().toString());
        box.setText("Acme");
        Dialog loading = ShadowDialog.getLatestDialog();
        // Only Enter's key-up searches.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(loading, ShadowDialog.getLatestDialog());
        // The key-up is consumed and starts the worker.
        assertTrue(box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
        idleWithWorkers(before);
        // An empty list prints as [], so any worker crash shows in the failure message.
        assertEquals("[]", crashes.toString());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The search never completes: the loading dialog stays up and no adapter is set.
        assertNull(providers.getListAdapter());
    }

    @Test
    public void addFormTakesEmptyExtrasAsAbsentAndShowsFieldsByAuthType() {
        Intent intent = new Intent().putExtra("name", "Acme").putExtra("description", "")
                .putExtra("tncLabel", "").putExtra("authType", 3).putExtra("provId", 7);
        ActivityController<ProviderAddActivity> controller =
                Robolectric.buildActivity(ProviderAddActivity.class, intent).setup();
        ProviderAddActivity add = controller.get();
        LinearLayout form = (LinearLayout) add.findViewById(R.id.provider_add_layout);
        // An empty description and terms label count as absent. Only the name label, the password
        // field and the terms button remain, and authType 3 gives no username field.
        assertEquals(3, form.getChildCount());
        assertEquals("Password", ((EditText) form.getChildAt(1)).getHint().toString());
        // With no tncUrl, the web view loads a short No URL page instead of a URL.
        assertEquals("<html><body><h1>No URL</h1></body></html>",
                shadowOf(ProviderAddActivity.webView).getLastLoadData().data);

        form.getChildAt(2).performClick();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        // An empty label falls back to the default question.
        assertEquals(add.getString(R.string.default_tc_accept), shadowOf(terms).getMessage().toString());
        // The negative button, which opens the terms page, is hidden when there is no page to
        // show.
        assertEquals(View.GONE, terms.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(terms, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(terms.isShowing());
        controller.pause().resume();
        // Once answered, resuming brings no new question, and the form stays open.
        assertEquals(terms, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(add.isFinishing());
    }

    private static Set<Thread> threads() {
        // A copy, so later changes to the live thread set do not alter the snapshot.
        return new HashSet<Thread>(Thread.getAllStackTraces().keySet());
    }

    /**
     * Runs the main looper until the worker threads started since {@code before} have ended, and
     * only while each of them waits (ProviderListActivity's worker waits for its own post).
     */
    private static void idleWithWorkers(Set<Thread> before) throws InterruptedException {
        // The whole wait is capped at five seconds; running out is not an error here, and the
        // caller's assertions decide.
        long deadline = System.currentTimeMillis() + 5000;
        boolean alive = true;
        while (alive && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean running = true;
            // Spins while a new worker runs. Once every worker waits, the outer loop idles the
            // looper to deliver the post they wait for.
            while (running && System.currentTimeMillis() < deadline) {
                // Each scan starts fresh: alive is set if any new worker exists, and running if
                // any of them is not WAITING.
                alive = running = false;
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    // Thread- is the default name of a thread created without one, which filters
                    // out named threads of the JVM and Robolectric.
                    if (!before.contains(t) && t.getName().startsWith("Thread-") && t.isAlive()) {
                        alive = true;
                        // TIMED_WAITING and BLOCKED count as running, so only a worker parked
                        // without a timeout hands control back to the looper.
                        running |= t.getState() != Thread.State.WAITING;
                    }
                }
                Thread.sleep(running ? 5 : 0);
            }
        }
        // One last idle runs what the workers posted just before they ended.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
