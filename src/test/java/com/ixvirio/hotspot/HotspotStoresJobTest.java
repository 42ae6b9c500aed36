/*
 * Tests the engine's three stores directly: the SQLite blacklist with timed and permanent entries
 * and its upgrade from version 1, the oft-seen store that learns networks by counting the distinct
 * days they are seen, and the script store for saved credentials and login scripts. Each SQLite
 * store is opened with dbOpen before use and closed with dbClose. The credential test changes the
 * static Hotspot.deviceId and the JVM-wide keystore type, so tearDown restores both, using the
 * keystore type saved when the test object is created.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The hotspot engine's own stores, which need no native handle, used as HotspotService and Hotspot
 * use them behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotStoresJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String keyStoreType = Security.getProperty("keystore.type");

    @After
    public void tearDown() {
        // Set by Hotspot's constructor (static), read by the credential store.
        Hotspot.deviceId = null;
        // A Security property applies to the whole JVM, so without this a later test in the same
        // run would still see BKS.
        Security.setProperty("keystore.type", keyStoreType);
    }

    @Test
    public void blacklistExpiresTimedEntriesAndKeepsPermanentOnes() {
        // As HotspotService.onCreate builds it: Wi-Fi only 10/3/60, offload 5/2/30 minutes.
        HotspotBlacklist blacklist = new HotspotBlacklist(app, 10, 3, 60, 5, 2, 30);
        assertTrue(blacklist.dbOpen());
        assertEquals(5, blacklist.getBlacklistTime(1, false));
        assertEquals(20, blacklist.getBlacklistTime(3, false));
        assertEquals(30, blacklist.getBlacklistTime(4, false));
        assertEquals(30, blacklist.getBlacklistTime(2, true));
        assertEquals(60, blacklist.getBlacklistTime(3, true));

        // A new entry starts with a blacklist count of 1.
        assertTrue(blacklist.addBlacklistEntry("cafe", "001122334455", 5));
        assertTrue(blacklist.isBlacklisted("cafe", "001122334455"));
        assertFalse(blacklist.isBlacklisted("cafe", "001122334466"));
        assertFalse(blacklist.isPermanentBlacklisted("cafe"));
        assertEquals(1, blacklist.getBlacklistCount("cafe", "001122334455"));
        // Gives null, not an empty list, when nothing has expired.
        assertNull(blacklist.getExpiredEntries());

        // Expiry boundary: a time of 0 expires now, one minute does not.
        blacklist.updateBlacklistEntry("cafe", "001122334455", 0, 2, false);
        ArrayList<HashMap<String, String>> expired = blacklist.getExpiredEntries();
        assertEquals(1, expired.size());
        assertEquals("001122334455", expired.get(0).get("bssid"));
        blacklist.updateBlacklistEntry("cafe", "001122334455", 1, 2, true);
        assertNull(blacklist.getExpiredEntries());
        assertTrue(blacklist.isProfileInstalled("cafe", "001122334455"));
        assertEquals(2, blacklist.getBlacklistCount("cafe", "001122334455"));

        // Permanent entries (disabled networks, and any entry without a bssid) never expire and
        // survive clearBlacklist(); only clearBlacklist(true) removes them.
        assertTrue(blacklist.addPermanentBlacklistEntry("hotel", "66778899aabb"));
        assertTrue(blacklist.addBlacklistEntry("airport", null, 5));
        assertTrue(blacklist.isPermanentBlacklisted("hotel", "66778899aabb"));
        assertTrue(blacklist.isPermanentBlacklisted("airport"));
        assertTrue(blacklist.clearBlacklist());
        assertFalse(blacklist.isBlacklisted("cafe"));
        assertTrue(blacklist.isBlacklisted("hotel", "66778899aabb"));
        assertTrue(blacklist.isBlacklisted("airport"));
        assertTrue(blacklist.clearBlacklist(true));
        assertFalse(blacklist.isBlacklisted("hotel"));
        blacklist.dbClose();
        // After dbClose an add returns false instead of throwing.
        assertFalse(blacklist.addBlacklistEntry("cafe", "001122334455", 5));
    }

    @Test
    public void blacklistKeptFromVersionOneTakesTimedEntriesAfterTheUpgrade() {
        // A version-1 database made by hand with the old three-column table, so dbOpen has to run
        // its upgrade before timed entries with counts can be stored.
        File file = app.getDatabasePath("blacklist.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE blacklist (ssid VARCHAR, bssid VARCHAR, time DATE);");
        old.setVersion(1);
        old.close();

        HotspotBlacklist blacklist = new HotspotBlacklist(app, 10, 3, 60, 5, 2, 30);
        assertTrue(blacklist.dbOpen());
        assertTrue(blacklist.addBlacklistEntry("cafe", "001122334455", 5));
        assertEquals(1, blacklist.getBlacklistCount("cafe", "001122334455"));
        blacklist.dbClose();
    }

    @Test
    public void oftSeenStoreKeysHotspotsByHexSsidAndCountsUniqueDays() {
        HotspotOftSeenStore store = new HotspotOftSeenStore(app);
        assertTrue(store.dbOpen());
        ScanResult cafe = new ScanResult();
        // A non-ASCII name checks that rows are keyed by the hex form but return the plain name.
        cafe.SSID = "Café";
        cafe.BSSID = "00:11:22:33:44:55";
        cafe.capabilities = "[WPA2-PSK-CCMP][ESS]";
        Calendar day = Calendar.getInstance();
        // Set to 9 o'clock so that adding 8 hours still falls on the same day (17:00), and the
        // second sighting adds no new day.
        day.set(Calendar.HOUR_OF_DAY, 9);

        store.setCurrentTime(day.getTimeInMillis());
        store.submit(cafe);
        assertEquals(HotspotOftSeenStore.STATE_LEARNING,
                store.getState(HotspotUtil.hexString("Café"), cafe.BSSID));
        // getState looks rows up by the hex SSID and gives -1 when there is no row, while
        // getSecurity takes the plain one.
        assertEquals(-1, store.getState("Café", cafe.BSSID));
        assertEquals(HotspotOftSeenStore.ENTRY_SECURE_WPA, store.getSecurity("Café", cafe.BSSID));
        day.add(Calendar.HOUR_OF_DAY, 8);
        store.setCurrentTime(day.getTimeInMillis());
        store.submit(cafe);
        // Two sightings on one day count as a single day, so nothing qualifies for the first
        // argument of 2 yet.
        assertEquals(0, store.getQualifyingLearning(2, 30).length);
        day.add(Calendar.DAY_OF_YEAR, 1);
        store.setCurrentTime(day.getTimeInMillis());
        // A sighting on the next day makes two distinct days, and the network qualifies.
        store.submit(cafe);

        HotspotOftSeenStore.OftSeenHotspot[] learning = store.getQualifyingLearning(2, 30);
        assertEquals(1, learning.length);
        assertEquals("Café", learning[0].ssid);
        // Setting the state on the returned row writes it to the store, since the next query
        // leaves the row out.
        learning[0].setState(HotspotOftSeenStore.STATE_REPORTING);
        assertEquals(0, store.getQualifyingLearning(2, 30).length);

        // A notice is sent and later cleared, as HotspotService records it: the send time goes
        // to the pending network, which clearing forgets.
        store.setNotificationPending("Café", cafe.BSSID, true);
        assertTrue(store.isNotificationPending());
        // Raises numSentIntent from 0 to 1 and stores 1234 as the send time, as the assertions
        // below check.
        store.setLastSentIntent(store.getPendingNotificationSSID(),
                store.getPendingNotificationBSSID(), 1234L);
        store.setNotificationPending(null, null, false);
        assertFalse(store.isNotificationPending());
        assertNull(store.getPendingNotificationSSID());
        HotspotOftSeenStore.OftSeenHotspot[] reported = store.getNonLearning();
        assertEquals(1, reported.length);
        assertEquals("Café", reported[0].ssid);
        assertEquals(HotspotOftSeenStore.STATE_REPORTING, reported[0].state);
        assertEquals(1, reported[0].numSentIntent);
        assertEquals(1234L, reported[0].lastSentIntent);

        store.remove(reported[0]);
        // Removing the last row makes getNonLearning return null.
        assertNull(store.getNonLearning());
        assertEquals(-1, store.getState(HotspotUtil.hexString("Café"), cafe.BSSID));
        store.dbClose();
    }

    @Test
    public void credentialsAreStoredAndReadBackByLaterStores() {
        // What the engine leaves before it saves credentials: Hotspot's constructor sets the
        // device id (here the emulated MAC), and the native library keeps its files in ixvirio/.
        Hotspot.deviceId = "020000000000";
        // mkdirs returns true only if the directory did not exist yet, which holds for the fresh
        // application of each test.
        assertTrue(app.getFileStreamPath("ixvirio").mkdirs());
        // Android's default KeyStore type; the JVM's (PKCS12) takes only private and secret keys.
        Security.setProperty("keystore.type", "BKS");

        // Hotspot makes a new store for every save and delete.
        assertTrue(new HotspotScriptStore(app).credStoreCredSet("alice", "s3cret", 42));
        HotspotScriptStore store = new HotspotScriptStore(app);
        assertEquals("alice", store.credStoreGetUsername(42));
        assertEquals("s3cret", store.credStoreGetPassword(42));
        // An id with no saved credential gives null.
        assertNull(store.credStoreGetUsername(7));

        assertTrue(store.scriptStoreSet("cafe", "login-script", 42));
        // Clearing scripts leaves the credentials in place; the read of 42 further down still
        // finds them.
        assertTrue(store.scriptStoreClearScripts());
        assertNull(store.scriptStoreGetScript("cafe"));
        // -1 stands for a network with no script.
        assertEquals(-1, store.scriptStoreGetCredentialId("cafe"));
        assertEquals("alice", new HotspotScriptStore(app).credStoreGetUsername(42));

        assertTrue(new HotspotScriptStore(app).credStoreCredDelete(42));
        assertNull(new HotspotScriptStore(app).credStoreGetPassword(42));

        // A store the new device id cannot open is started over, and saves again.
        assertTrue(new HotspotScriptStore(app).credStoreCredSet("alice", "s3cret", 42));
        Hotspot.deviceId = "020000000001";
        // Saving under the second device id succeeds even though the file was written under the
        // first, and the new entry reads back.
        assertTrue(new HotspotScriptStore(app).credStoreCredSet("bob", "pa55word", 7));
        assertEquals("bob", new HotspotScriptStore(app).credStoreGetUsername(7));
    }
}
