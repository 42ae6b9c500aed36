package com.ixvirio.databooster.ui.activities;

import static com.ixvirio.databooster.ui.activities.UsageMainScreenJobTest.startMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.ixvirio.databooster.R;
import com.ixvirio.databooster.ui.dialogs.ShareDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen's menu: Boost on/off, Share and Rate us.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageMenuJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static Menu menu(PerformanceActivity main) {
        return ((MenuWrapper) main.optionsMenu).unwrap();
    }

    private void addSendTarget(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Send";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.activityInfo.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    @Test
    public void boostItemTurnsBoostOffAndOnAndTheSubtitleFollows() {
        PerformanceActivity main = startMainScreen(app);
        app.sendBroadcast(new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS").putExtra("status", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Boost ready", main.getSupportActionBar().getSubtitle());
        assertEquals("Turn boost off", menu(main).findItem(R.id.menu_boost_on_off).getTitle());

        menu(main).performIdentifierAction(R.id.menu_boost_on_off, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getBoolean("auto-connect", true));
        Intent boostStatus = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.ixvirio.databooster.BOOST_STATUS", boostStatus.getAction());
        assertEquals("Turn boost on", menu(main).findItem(R.id.menu_boost_on_off).getTitle());
        assertEquals("Boost disabled", main.getSupportActionBar().getSubtitle());

        menu(main).performIdentifierAction(R.id.menu_boost_on_off, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getBoolean("auto-connect", false));
        assertEquals("Turn boost off", menu(main).findItem(R.id.menu_boost_on_off).getTitle());
        assertEquals("Boost ready", main.getSupportActionBar().getSubtitle());
        assertFalse(main.isFinishing());
    }

    @Test
    public void shareSendsTheRemoteTextsToTheChosenAppAndRateUsOpensTheMarket() {
        addSendTarget("com.example.mail", "Mail");
        addSendTarget("com.android.bluetooth", "Bluetooth");
        addSendTarget("com.twitter.android", "Twitter");
        PerformanceActivity main = startMainScreen(app);

        menu(main).performIdentifierAction(R.drawable.ic_share, 0);
        ShareDialog share = (ShareDialog) ShadowDialog.getLatestDialog();
        ListView targets = (ListView) share.findViewById(R.id.dialog_share_list);
        shadowOf(targets).populateItems();
        assertEquals(2, targets.getChildCount());
        assertEquals("Mail", ((TextView) targets.getChildAt(0).findViewById(R.id.share_name)).getText().toString());
        targets.getChildAt(0).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("com.example.mail", mail.getPackage());
        assertEquals("Faster mobile data", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I boost my mobile data and keep an eye on my data usage with this app. http://127.0.0.1:18765/",
                mail.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(share.isShowing());

        menu(main).performIdentifierAction(R.drawable.ic_share, 0);
        targets.getChildAt(1).performClick();
        Intent tweet = shadowOf(main).getNextStartedActivity();
        assertEquals("com.twitter.android", tweet.getPackage());
        assertNull(tweet.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Boosting my mobile data with this app. http://127.0.0.1:18765/", tweet.getStringExtra(Intent.EXTRA_TEXT));

        menu(main).performIdentifierAction(R.id.menu_rate_us, 0);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.ixvirio.databooster", rate.getDataString());
    }
}
