/*
 * First screen of the app: it shows the EULA with accept, decline and terms buttons, or, once the
 * EULA has been answered, forwards to PerformanceActivity and finishes. onCreate copies old
 * preferences into PreferencesResolver once and broadcasts an active-days update. Each resume
 * refreshes the widget when opened from it, and it restores the network default if the EULA was
 * declined at start but accepted since. Accept and decline record that the EULA was shown, update
 * HotspotSettings and start the app with a WiFi check requested.
 */
package com.ixvirio.databooster.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.models.HotspotSettings;
import com.ixvirio.hotspot.ClientConfigurationManager;
import com.ixvirio.hotspot.Hotspot;
import com.flurry.android.FlurryAgent;

import java.util.Map;
import java.util.Set;

/**
 * Main Application Activity, displayed when application started
 */
public class StartActivity extends EulaActivity {

    private static final String TAG = "StartActivity";
    /**
     * Set on decline here and cleared in handleAcceptedJustNowEula; SettingsActivity reads it
     * before letting the network be turned back on.
     */
    public static final String PREF_KEY_INITIAL_EULA_DECLINED = "initialEulaDeclined";
    private static final String PREF_KEY_INITIAL_EULA_SHOWN = "initialEulaShown";
    private static final String PREF_KEY_FIRST_LAUNCH_WITH_EULA_ACCEPTED = "firstLaunchWithEulaAccepted";
  
    public static final String PREFERANCES_RESTORED = "preferancesRestored";

    public static final String REQUIRED_CHECK_WIFI = "required_check_wifi";

    public static final String EXTRA_STARTED_BY_WIDGET_CLICKED = "startedByWidgetClicked";

    private static final String PREF_KEY_IS_LIMITED_BOOST_CHANGED_MANUALLY = "com.ixvirio.databooster.pref.islimitedboostchangedmanually";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientConfigurationManager.effectivePackageName = "com.ixvirio.databooster";
        restoreSharedPreferances();
        setContentView(R.layout.start);
        initButtons(R.id.start_accept, R.id.start_decline, R.id.start_tc);
        scheduleActiveDaysUpdate();
    }

    @Override
    protected void acceptEula() {
        setInitialEulaShown();
        FlurryAgent.onEvent("eulaAcceptedOnStart");
        acceptEulaAndStartApplication();        
    }

    @Override
    protected void declineEula() {
        setInitialEulaShown();
        setInitialEulaDeclined();
        FlurryAgent.onEvent("eulaDeclinedOnStart");
        declineEulaAndStartApplication();        
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkIfStartedByWidget();
        
        // On first install, the EULA is unaccepted and the shown flag absent, so the activity
        // stays on the start layout for the buttons.
        if (isInitialEulaShown()) {
            // The EULA was declined at start and accepted later: restore the network default and
            // clear the declined flag, so this runs once.
            if (HotspotSettings.getInstance(this).isEulaAccepted() && wasEulaDeclinedOnStart()) {
                handleAcceptedJustNowEula();
            }
            // false: a return after an earlier answer does not ask for the WiFi check that a fresh
            // answer does.
            startApplication(false);
        }
    }

    private void startApplication(boolean shouldCheckWifi) {
        ensureNotificationsEnabledAfterEULAAccepted();
        Intent intent = new Intent(this, PerformanceActivity.class);
        if (shouldCheckWifi) {
            intent.putExtra(REQUIRED_CHECK_WIFI, true);
        }
        startActivity(intent);
        finish();
    }

    private void checkIfStartedByWidget() {
        if (getIntent().getBooleanExtra(EXTRA_STARTED_BY_WIDGET_CLICKED, false)) {
            Intent refreshIntent = new Intent("com.ixvirio.databooster.action.REFRESH_DATABOOST_WIDGET");
            sendBroadcast(refreshIntent);
        }
    }

    /**
     * Only the first call writes, flipping the flag from its default true to false; later calls
     * find it false.
     */
    private void ensureNotificationsEnabledAfterEULAAccepted() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean firstLaunchWithEULAAccepted = prefs.getBoolean(
                PREF_KEY_FIRST_LAUNCH_WITH_EULA_ACCEPTED, true);
        if (firstLaunchWithEULAAccepted) {
            prefs.edit().putBoolean(PREF_KEY_FIRST_LAUNCH_WITH_EULA_ACCEPTED, false).commit();
        }
    }

    private void acceptEulaAndStartApplication() {
        Hotspot.hotspotLog(TAG, "Global TC accept");
        HotspotSettings.getInstance(this).acceptEula();
        startApplication(true);
    }

    private void declineEulaAndStartApplication() {
        Hotspot.hotspotLog(TAG, "Global TC decline");
        HotspotSettings hs = HotspotSettings.getInstance(this);
        hs.declineEula();
        // Declining also turns the network off, matching the checked limited-boost box
        // SettingsActivity shows without an EULA.
        hs.enableEasyWiFiNetwork(false, getEasyWifiManager());
        startApplication(true);
    }

    private void handleAcceptedJustNowEula() {
        // A limited-boost choice made by hand is left as it is.
        if (!PreferencesResolver.getBoolean(getContentResolver(),
                PREF_KEY_IS_LIMITED_BOOST_CHANGED_MANUALLY)) {
            HotspotSettings.getInstance(this).enableEasyWiFiNetwork(true, getEasyWifiManager());
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .remove(PREF_KEY_INITIAL_EULA_DECLINED).commit();
        FlurryAgent.onEvent("eulaAcceptedLater");
    }

    private boolean isInitialEulaShown() {
        // An accepted EULA counts as shown even if the shown flag was never written.
        boolean isInitialShown = HotspotSettings.getInstance(this).isEulaAccepted() || 
                                 PreferencesResolver.getBoolean(getContentResolver(), PREF_KEY_INITIAL_EULA_SHOWN);
        return isInitialShown;
    }

    private void setInitialEulaShown() {
        PreferencesResolver.putBoolean(getContentResolver(), PREF_KEY_INITIAL_EULA_SHOWN, true);
    }

    private void setInitialEulaDeclined() {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(PREF_KEY_INITIAL_EULA_DECLINED, true).commit();
    }

    private boolean wasEulaDeclinedOnStart() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                PREF_KEY_INITIAL_EULA_DECLINED, false);
    }

    private static final String INITIAL_TRAFFIC_STATS_DUMP_DONE = "isInitialTrafficStatsDumpDone";
    
    private void restoreSharedPreferances() {
        // this is a one time operation
        // consequent runs of this activity will not perform this peace of code,
        // since PREFERANCES_RESTORED key will set to true after first run
        if (!PreferencesResolver.getBoolean(getContentResolver(), PREFERANCES_RESTORED)) {
            // Each old value is copied as a string, for example boolean true becomes "true" and
            // int 3 becomes "3".
            SharedPreferences prefs = getSharedPreferences("databooster", MODE_PRIVATE);
            Map<String, ?> prefsMap = prefs.getAll();
            Set<String> keySet = prefsMap.keySet();
            // Removing the key from the key set leaves it out of the loop, so its value is not
            // copied.
            keySet.remove(INITIAL_TRAFFIC_STATS_DUMP_DONE);
            for (String key : keySet) {
                PreferencesResolver.putString(getContentResolver(), key, String.valueOf(prefsMap.get(key)) );
            }
            // Written after the loop, so a copy cut off before this point runs again in full on
            // the next launch.
            PreferencesResolver.putBoolean(getContentResolver(), PREFERANCES_RESTORED, true);
        }
    }    
    
    private void scheduleActiveDaysUpdate() 
    {
        Intent intent = new Intent();
        intent.setAction("com.ixvirio.databooster.controller.receivers.StartActiveDaysCounter");
        sendBroadcast(intent);
    }    
}
