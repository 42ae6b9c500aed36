package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * The engine's parsers that need no native handle: a profile update document read through
 * ProfileXMLHandler as HotspotService.getProfileUpdate reads it, a profile's key as it is
 * installed, and the policy plist that HotspotPolicy reads from the engine's ixvirio/config.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotProfilePolicyJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void profileUpdateBecomesOperationsInDocumentOrder() throws Exception {
        String xml = "<rsp><profile count=\"5\" total=\"12\" id=\"u17\">"
                + "<add ssid=\"Cafe%\" priority=\"3\" cpid=\"12\" psk=\"secret\"/>"
                + "<add ssid=\"Home\" priority=\"1\" cpid=\"7\" wep=\"abcde\" wildcard=\"\"/>"
                + "<add ssid=\"Hotel\" priority=\"2\" cpid=\"8\"/>"
                + "<add ssid=\"NoCpid\" priority=\"1\"/>"
                + "<delete cpid=\"99\"/>"
                + "<deleteall/>"
                + "</profile></rsp>";
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Android's SAX parser reports local names by default; the JVM's does so when asked.
        spf.setNamespaceAware(true);
        XMLReader xr = spf.newSAXParser().getXMLReader();
        ProfileXMLHandler parser = new ProfileXMLHandler();
        parser.clear();
        xr.setContentHandler(parser);
        xr.parse(new InputSource(new StringReader(xml)));

        assertEquals(5, parser.getmProfileCount());
        assertEquals(12, parser.getmProfileTotal());
        assertEquals("u17", parser.getmProfileUpdateId());
        ArrayList<ProfileXMLHandler.HotspotProfile> ops = parser.getData();
        // The add without a cpid is dropped.
        assertEquals(5, ops.size());
        ProfileXMLHandler.HotspotProfile cafe = ops.get(0);
        assertEquals(ProfileXMLHandler.PROFILE_ADD, cafe.op);
        assertEquals("Cafe%", cafe.ssid);
        assertEquals("secret", cafe.psk);
        assertEquals(3, cafe.priority);
        assertEquals(12, cafe.cpid);
        assertEquals(1, cafe.wildcard);
        assertEquals("abcde", ops.get(1).wepkey);
        assertEquals(1, ops.get(1).wildcard);
        assertEquals(0, ops.get(2).wildcard);
        assertEquals(ProfileXMLHandler.PROFILE_DELETE, ops.get(3).op);
        assertEquals(99, ops.get(3).cpid);
        assertNull(ops.get(3).ssid);
        // HotspotService trims the preferred list on a delete-all (op 3).
        assertEquals(ProfileXMLHandler.PROFILE_DELETEALL, ops.get(4).op);
    }

    /** As HotspotService installs a profile: a 64-digit hex key is the raw key, not a passphrase. */
    @Test
    public void installedProfileKeepsARawHexKeyAndQuotesAPassphrase() {
        ProfileXMLHandler.HotspotProfile raw = new ProfileXMLHandler.HotspotProfile();
        raw.ssid = "\"Cafe\"";
        raw.psk = "00112233445566778899aabbccddeeff00112233445566778899AABBCCDDEEFF";
        ProfileXMLHandler.HotspotProfile phrase = new ProfileXMLHandler.HotspotProfile();
        phrase.ssid = "\"Hotel\"";
        phrase.psk = "correct horse";
        HotspotUtil.addNetworkEntry(app, raw, false);
        HotspotUtil.addNetworkEntry(app, phrase, false);

        List<WifiConfiguration> added = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
        assertEquals(raw.psk, added.get(0).preSharedKey);
        assertEquals("\"correct horse\"", added.get(1).preSharedKey);
    }

    @Test
    public void policyReadsTheNamedPolicyAndFallsBackToDefault() throws Exception {
        HotspotPolicy policy = new HotspotPolicy(app);
        // No config yet: HotspotService.onCreate then takes passive mode from resources.
        assertEquals(-1, policy.getValueInteger("passive"));

        File dir = app.getFileStreamPath("ixvirio");
        assertTrue(dir.mkdirs());
        FileWriter config = new FileWriter(new File(dir, "config"));
        config.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
                + "<key>default</key><dict>"
                + "<key>passive</key><integer>1</integer>"
                + "<key>qos-test-interval</key><integer>300</integer>"
                + "<key>preferred-partners-networks</key><string>Cafe,Hotel</string>"
                + "</dict>"
                + "<key>Paris, Ile-de-France</key><dict><key>passive</key><integer>0</integer></dict>"
                + "</dict></plist>");
        config.close();
        assertTrue(HotspotPolicy.testConfig(policy.getConfigFileName()));

        assertEquals(1, policy.getValueInteger("passive"));
        assertEquals(300, policy.getValueInteger("qos-test-interval"));
        assertEquals("Cafe,Hotel", policy.getValueString("preferred-partners-networks"));
        assertEquals(-1, policy.getValueInteger("preferred-partners-networks"));
        assertEquals(-1, policy.getValueInteger("rssi-limit-min"));

        // The service names the policy after the locality it is in ("locality, admin area").
        policy.setPolicyName("Paris, Ile-de-France");
        assertEquals(0, new HotspotPolicy(app).getValueInteger("passive"));
        assertEquals(300, new HotspotPolicy(app).getValueInteger("qos-test-interval"));
        policy.setPolicyName("Lyon, Rhone");
        assertEquals(1, policy.getValueInteger("passive"));

        try {
            new HotspotPolicy(app, true);
            fail("old policy without config.old");
        } catch (FileNotFoundException expected) {
        }
    }
}
