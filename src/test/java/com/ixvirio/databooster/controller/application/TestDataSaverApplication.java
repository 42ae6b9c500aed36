/*
 * Resets, by reflection, the static state of app classes before the real application start-up
 * runs, so each test begins from what a fresh process holds. Every reset comes before
 * super.onCreate, so that the start-up sees these fields already reset.
 */
package com.ixvirio.databooster.controller.application;

import android.support.v4.util.LruCache;

import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.models.DataUsageCalculator;
import com.ixvirio.databooster.controller.models.HotspotSettings;
import com.ixvirio.databooster.ui.activities.ProviderAddActivity;
import com.ixvirio.hotspot.ClientConfigurationManager;
import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.HotspotUtil;

import org.acra.ACRA;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's Application for tests. Robolectric makes a new Application for every test in one
 * JVM, and ACRA refuses a second init: forget the first before the app's own onCreate runs.
 * The app's other static state (the preference cache, the settings and calculator singletons,
 * the engine's running service, configuration and log switch, the peer-app lookup and the
 * account form's WebView) starts anew too, as a new process would.
 */
public class TestDataSaverApplication extends DataSaverApplication {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        // The cache is emptied in place with evictAll rather than replaced, so the field keeps its
        // one LruCache and no value cached from an earlier test's provider is read back.
        ReflectionHelpers.<LruCache<?, ?>>getStaticField(PreferencesResolver.class, "simpleCache").evictAll();
        ReflectionHelpers.setStaticField(HotspotSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(DataUsageCalculator.class, "instance", null);
        ReflectionHelpers.setStaticField(HotspotService.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ClientConfigurationManager.class, "me", null);
        ReflectionHelpers.setStaticField(Hotspot.class, "loggingEnabled", false);
        ReflectionHelpers.setStaticField(HotspotUtil.class, "pkgsLastUpdate", 0L);
        ReflectionHelpers.setStaticField(HotspotUtil.class, "isInstalled", false);
        // Nulling the held WebView keeps one built under an earlier test's Application from being
        // reused under the new one.
        ReflectionHelpers.setStaticField(ProviderAddActivity.class, "webView", null);
        super.onCreate();
    }
}
