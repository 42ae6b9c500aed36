/*
 * Robolectric tests that run the three hotspot prompts (the terms screen, the often-seen-network
 * question and the no-Internet "black hole" dialog) by clicking the buttons of their AlertDialogs.
 * After each click they check which service intents were started, which activities were launched,
 * and what the Wi-Fi manager and the oft-seen store now hold. The helpers build the intents the
 * engine would send, seed the store and collect started services. The started() helper drains the
 * application's queue of started services, so each call sees only the services started since the
 * previous call. tearDown clears the system property that two tests set, so later tests again get
 * the null binder.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * The prompts the hotspot engine starts (terms and conditions, an often seen network, a network
 * without Internet), each with the intent the engine builds. Robolectric connects an
 * EasyWiFiManager with a null binder, which lets the code behind the connection run into the
 * unavailable engine; with robolectric.bindRealServices the engine is bound as on a device and
 * stops at its licence check (no connection).
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotPromptsJobTest {

    /**
     * The terms and black-hole intents carry this hex-encoded through HotspotUtil.hexString, while
     * the oft-seen flow and the DoBlackholeNotify notice carry it as is.
     */
    private static final String SSID = "CafeNet";
    private static final String BSSID = "00:11:22:33:44:55";
    /**
     * Only compared with the WebView's last loaded URL, so nothing needs to answer on this port
     * during the test.
     */
    private static final String TERMS_URL = "http://127.0.0.1:18765/terms";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * setup() takes the activity through create, start and resume, so the ConnectTo request and
     * the dialog both exist before the first assertion.
     */
    @Test
    public void termsPromptConnectsShowsTermsAndAcceptReachesEngine() {
        ActivityController<HotspotDisplayTCActivity> controller =
                Robolectric.buildActivity(HotspotDisplayTCActivity.class, termsIntent(TERMS_URL)).setup();
        HotspotDisplayTCActivity screen = controller.get();
        Intent connect = started("com.ixvirio.hotspot.HotspotService.ConnectTo");
        assertEquals(HotspotUtil.hexString(SSID), connect.getStringExtra("ssid"));
        // The default of true means this passes only if the extra is present and set to false.
        assertFalse(connect.getBooleanExtra("blacklist", true));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.wifi_available_here), shadowOf(dialog).getTitle().toString());
        assertEquals(SSID, ((TextView) dialog.findViewById(R.id.tc_ssid_msg)).getText().toString());
        assertEquals("Accept the cafe terms", ((TextView) dialog.findViewById(R.id.tc_accept_msg)).getText().toString());
        // The read-terms link starts HotspotTCTextActivity; the test builds that activity itself
        // from the recorded intent.
        dialog.findViewById(R.id.tc_read_terms_msg).performClick();
        Intent read = shadowOf(screen).getNextStartedActivity();
        HotspotTCTextActivity text = Robolectric.buildActivity(HotspotTCTextActivity.class, read).setup().get();
        assertEquals(TERMS_URL, shadowOf((WebView) text.findViewById(R.id.tc_webview)).getLastLoadedUrl());
        // With the engine connected, a pause does not finish the screen, unlike the second test,
        // where the engine is stopped and a pause finishes it.
        controller.pause().resume();
        assertFalse(screen.isFinishing());

        // Accept asks the engine, whose manager has no service behind it; the screen does not
        // catch the answer. On a device the dialog shows only after the engine (in this process)
        // returned a binder, so accept always finds it there.
        try {
            // The button handler runs when click() idles the main looper, so the exception comes
            // out of that call.
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            fail("accepted without the engine");
        } catch (EasyWiFiManager.HotspotServiceUnavailableException expected) {
        }
    }

    @Test
    public void termsDeclineDisablesNetworkAndLeavingAsksEngineToShowTermsAgain() {
        HotspotDisplayTCActivity screen =
                Robolectric.buildActivity(HotspotDisplayTCActivity.class, termsIntent(null)).setup().get();
        // Decline sends DisableNetwork with the hex SSID and the plain BSSID from the bundle, then
        // finishes the screen.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent disable = started("com.ixvirio.hotspot.HotspotService.DisableNetwork");
        assertEquals(HotspotUtil.hexString(SSID), disable.getStringExtra("ssid"));
        assertEquals(BSSID, disable.getStringExtra("bssid"));
        assertTrue(screen.isFinishing());

        // Opened from the engine's notification while the engine is stopped: no connection, no
        // question; leaving hands the terms back to the engine.
        System.setProperty("robolectric.bindRealServices", "true");
        // Without this reset, the declined dialog above would still count as the latest one and
        // the assertNull would fail.
        ShadowAlertDialog.reset();
        ActivityController<HotspotDisplayTCActivity> waiting =
                Robolectric.buildActivity(HotspotDisplayTCActivity.class, termsIntent(null)).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        waiting.pause();
        // The earlier started() call drained the DisableNetwork intent, so this finds only what
        // the pause started.
        assertTrue(started("com.ixvirio.hotspot.HotspotService.DisplayTC") != null);
        assertTrue(waiting.get().isFinishing());

        // Built with no intent, so there is no url and the screen loads the default_tos string as
        // data instead of a URL.
        ActivityController<HotspotTCTextActivity> text = Robolectric.buildActivity(HotspotTCTextActivity.class).setup();
        assertEquals(text.get().getString(R.string.default_tos),
                shadowOf((WebView) text.get().findViewById(R.id.tc_webview)).getLastLoadData().data);
        // Leaving the text screen also hands the terms back to the engine with DisplayTC.
        text.userLeaving();
        assertTrue(started("com.ixvirio.hotspot.HotspotService.DisplayTC") != null);
        assertTrue(text.get().isFinishing());
    }

    @Test
    public void oftSeenYesPasswordConnectAddsNetworkAndMonitorsIt() {
        seedOftSeen();
        OftSeenHotspotDialog screen = startOftSeen();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // The question is the string resource, a space, the plain SSID and " ?".
        assertEquals(screen.getString(R.string.do_you_have_wifi_password) + " " + SSID + " ?",
                shadowOf(question).getMessage().toString());
        click(question, DialogInterface.BUTTON_POSITIVE);
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(SSID, shadowOf(password).getTitle().toString());
        ((EditText) password.findViewById(R.id.wifi_password_edittext)).setText(" cafepass123 ");
        click(password, DialogInterface.BUTTON_POSITIVE);

        List<WifiConfiguration> networks = wifi().getConfiguredNetworks();
        assertEquals(1, networks.size());
        assertEquals(HotspotUtil.hexString(SSID), networks.get(0).SSID);
        assertEquals("\"cafepass123\"", networks.get(0).preSharedKey);
        // Saving the network moves the row from REPORTING to MONITORING.
        assertEquals(HotspotOftSeenStore.STATE_MONITORING, row().state);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void oftSeenPasswordRulesLaterAndNo() {
        seedOftSeen();
        OftSeenHotspotDialog screen = startOftSeen();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        EditText entry = (EditText) password.findViewById(R.id.wifi_password_edittext);
        // Each pair is an entry and the message of the dialog it should raise: a blank entry, a
        // 7-character one, and a valid 11-character one refused only because Wi-Fi is off.
        String[][] rules = {
            { " ", screen.getString(R.string.please_make_entry) },
            { "cafe123", screen.getString(R.string.password_must_be_8_chars) },
            { "cafepass123", screen.getString(R.string.cant_add_wifi_radio_disabled) } };
        // Wi-Fi is already off for the first two entries, yet they get the length messages, so the
        // entry checks come before the radio check.
        wifi().setWifiEnabled(false);
        for (String[] rule : rules) {
            entry.setText(rule[0]);
            click(password, DialogInterface.BUTTON_POSITIVE);
            assertEquals(rule[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // A rejected entry leaves the password dialog open, so the positive button can be pressed
        // again.
        assertTrue(password.isShowing());
        assertTrue(wifi().getConfiguredNetworks().isEmpty());

        // Later: asked again some other time (last sent stamped, state kept).
        screen = startOftSeen();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(screen.isFinishing());
        assertEquals(HotspotOftSeenStore.STATE_REPORTING, row().state);
        // row() reads the one seeded network each time.
        assertEquals(1, row().numSentIntent);
        // No: never asked again for this network.
        screen = startOftSeen();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
        assertEquals(HotspotOftSeenStore.STATE_IGNORING, row().state);
    }

    @Test
    public void blackHoleForgetSignInAndBackWithEngineStopped() {
        System.setProperty("robolectric.bindRealServices", "true");
        // Bound with the real service because the property is already set; idling the looper lets
        // the bind finish. It is closed at the end of the test.
        EasyWiFiManager manager = new EasyWiFiManager(app, null);
        shadowOf(Looper.getMainLooper()).idle();
        // An open network with a quoted SSID, added so that Forget would have something to remove.
        WifiConfiguration open = new WifiConfiguration();
        open.SSID = "\"" + SSID + "\"";
        open.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifi().addNetwork(open);
        HotspotDisplayBHActivity screen = startBlackHole();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog was triggered with the hex SSID, yet the title shows the plain one under the
        // title string.
        assertEquals(screen.getString(R.string.blackhole_title) + "\n" + SSID,
                ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        dialog.findViewById(R.id.buttonForgetHotspot).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(1, wifi().getConfiguredNetworks().size()); // the refused engine does no work

        screen = startBlackHole();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The checkbox is ticked before Sign in, and the click sends ManipulateBlackHoleDB with
        // the SIGNIN selection along with the browser intent.
        dialog.findViewById(R.id.blackHoleCheckBox).performClick();
        dialog.findViewById(R.id.buttonSignIn).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
        Intent remember = started("com.ixvirio.hotspot.HotspotService.ManipulateBlackHoleDB");
        assertEquals(HotspotUtil.hexString(SSID), remember.getStringExtra("ssid"));
        assertEquals(HotspotDisplayBHActivity.HOTSPOT_BLACKHOLE_SIGNIN, remember.getIntExtra("selection", 0));
        assertTrue(screen.isFinishing());

        screen = startBlackHole();
        // Back, sent to the dialog as a key event, sends the DoBlackholeNotify notice with the
        // plain SSID and finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent notice = started("com.ixvirio.hotspot.HotspotService.DoBlackholeNotify");
        assertEquals(SSID, notice.getStringExtra("ssid"));
        assertTrue(screen.isFinishing());
        manager.close();
    }

    /** As HotspotService.displayTCNotification builds it from its saved terms. */
    private Intent termsIntent(String url) {
        // The screen reads everything from this bundle under the "bundle" extra; a null url leaves
        // the key out, which sends the second test down its no-URL path.
        Bundle b = new Bundle();
        b.putString("ssid", HotspotUtil.hexString(SSID));
        b.putString("bssid", BSSID);
        b.putString("msg", "Accept the cafe terms");
        if (url != null) {
            b.putString("url", url);
        }
        Intent ni = new Intent();
        ni.setClassName(app.getPackageName(), "com.ixvirio.hotspot.HotspotDisplayTCActivity");
        ni.putExtra("bundle", b);
        ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return ni;
    }

    /** A WPA network the engine has seen often enough to ask about. */
    private void seedOftSeen() {
        ScanResult seen = new ScanResult();
        seen.SSID = SSID;
        seen.BSSID = BSSID;
        // WPA2-PSK capabilities make the store record a WPA network, as the store test checks with
        // getSecurity.
        seen.capabilities = "[WPA2-PSK-CCMP][ESS]";
        HotspotOftSeenStore store = new HotspotOftSeenStore(app);
        assertTrue(store.dbOpen());
        // The store stamps sightings with the time set here, not with the clock.
        store.setCurrentTime(System.currentTimeMillis());
        store.submit(seen);
        // Forced straight to REPORTING, so there is no need for several days of sightings before
        // getQualifyingLearning would pick it up.
        store.setState(SSID, BSSID, HotspotOftSeenStore.STATE_REPORTING);
        store.dbClose();
        // Left on so that a valid password is not refused with cant_add_wifi_radio_disabled.
        wifi().setWifiEnabled(true);
    }

    /** TrackerAgent's TriggerOftSeenHotspotFlow, which HotspotService hands to createDialog. */
    private OftSeenHotspotDialog startOftSeen() {
        Intent flow = new Intent(HotspotService.SERVICE_OFT_SEEN_HOTSPOT).putExtra("ssid", SSID).putExtra("bssid", BSSID);
        OftSeenHotspotDialog.createDialog(app, flow);
        // Robolectric records the activity started from the application but does not launch it, so
        // the test builds the activity from that intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(OftSeenHotspotDialog.class, started).setup().get();
    }

    /**
     * Opens a new store for each read; getNonLearning gives null when there are no rows, so this
     * fails with an exception if the seeded row is gone or still learning.
     */
    private HotspotOftSeenStore.OftSeenHotspot row() {
        HotspotOftSeenStore store = new HotspotOftSeenStore(app);
        store.dbOpen();
        HotspotOftSeenStore.OftSeenHotspot[] rows = store.getNonLearning();
        store.dbClose();
        return rows[0];
    }

    private HotspotDisplayBHActivity startBlackHole() {
        HotspotDisplayBHActivity.triggerBlackHoleDialog(app, new Intent(), HotspotUtil.hexString(SSID), BSSID);
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(HotspotDisplayBHActivity.class, started).setup().get();
    }

    /** The last service started with this action since the previous look, or null. */
    private Intent started(String action) {
        Intent found = null;
        // Takes every queued service intent and keeps the last one whose action matches; the
        // others are thrown away, so a second call for another action will not find them.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    /** Dialog buttons report their clicks through the main looper. */
    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }
}
