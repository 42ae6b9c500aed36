package com.ixvirio.databooster.controller.application;

import android.support.v4.util.LruCache;

import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.models.HotspotSettings;

import org.acra.ACRA;

import java.lang.reflect.Field;

/**
 * The app's Application for tests. Robolectric makes a new Application for every test in one
 * JVM, and ACRA refuses a second init: forget the first before the app's own onCreate runs.
 * The preference cache and the settings singleton are static too: start them anew, as a new
 * process would.
 */
public class TestDataSaverApplication extends DataSaverApplication {

    @Override
    public void onCreate() {
        try {
            Field application = ACRA.class.getDeclaredField("mApplication");
            application.setAccessible(true);
            application.set(null, null);
            Field cache = PreferencesResolver.class.getDeclaredField("simpleCache");
            cache.setAccessible(true);
            ((LruCache<?, ?>) cache.get(null)).evictAll();
            Field settings = HotspotSettings.class.getDeclaredField("instance");
            settings.setAccessible(true);
            settings.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
