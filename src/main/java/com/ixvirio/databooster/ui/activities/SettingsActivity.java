/*
 * Shows the app's settings screen from an XML preference resource and maps each tap to an action:
 * opening an activity, a dialog, an email chooser or a web link, or changing a HotspotSettings
 * value. Each resume re-syncs the location-reports box, handles any EULA acceptance started here,
 * then rebuilds the limited-boost box from peer-app presence, EULA state and a manual-change flag.
 * Wherever setup shows that box, it is checked exactly when the easy-WiFi network is off. The
 * manual-change flag lives in PreferencesResolver, while the declined-at-start flag lives in
 * default SharedPreferences under StartActivity's key.
 */
package com.ixvirio.databooster.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.models.HotspotSettings;
import com.ixvirio.databooster.ui.dialogs.AboutDialog;
import com.ixvirio.hotspot.HotspotUtil;
import com.flurry.android.FlurryAgent;

public class SettingsActivity extends EasyWifiPreferenceActivity {

    private static final String PREF_KEY_DATA_PLAN = "dataPlan";

    private static final String PREF_KEY_FEEDBACK = "feedback";

    private static final String PREF_KEY_FOLLOW = "follow";

    private static final String PREF_KEY_LOCATION_REPORTS_ENABLED = "locationReportsEnabled";

    private static final String PREF_KEY_ABOUT = "about";

    private static final String PREF_KEY_EULA = "eula";

    private static final int DIALOG_ABOUT = 201;

    private static final String PREF_KEY_USE_ONLY_ACCOUNTS_AND_HOME_NETWORK_ENABLED = "useOnlyAccountsAndHomeNetwork";

    private static final String PREF_KEY_PERSONAL_HOTSPOT = "personalHotspot";

    private static final String PREF_SCREEN = "baseSettings";

    private static final String PREF_KEY_NOTIFICATION_SOUND = "notification_sound";  

    /**
     * Same string as in StartActivity. It is set when the user checks limited boost and removed on
     * uncheck, with the peer app present, or without an EULA in force; while it is absent, setup
     * unchecks the box and turns the network on.
     */
    private static final String PREF_KEY_IS_LIMITED_BOOST_CHANGED_MANUALLY = "com.ixvirio.databooster.pref.islimitedboostchangedmanually";

    private HotspotSettings hotspotSettings;

    /**
     * Kept from onCreate, so it can be put back after the peer app has gone.
     */
    private CheckBoxPreference limitedBoostPref;

    /**
     * Set by showEula only when it opens the acceptance screen; the next resume reads and clears
     * it.
     */
    private boolean isEulaShownJustNow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);
        getListView().setItemsCanFocus(true);
        hotspotSettings = HotspotSettings.getInstance(getApplicationContext());
        // findPreference finds the box only while it is in the hierarchy, so the reference is kept
        // before setup can remove it.
        limitedBoostPref = (CheckBoxPreference) findPreference(PREF_KEY_USE_ONLY_ACCOUNTS_AND_HOME_NETWORK_ENABLED);
    }


    @Override
    protected void onResume() {
        super.onResume();
        
        CheckBoxPreference locationReportsEnabledPref = (CheckBoxPreference) findPreference(PREF_KEY_LOCATION_REPORTS_ENABLED);
        locationReportsEnabledPref.setChecked(hotspotSettings.isLocationReportsEnabled());
        
        FlurryAgent.onEvent("viewSettings");
        // Runs before setup, which reads isEulaAccepted to choose how the limited-boost box is
        // set.
        checkForJustNowDeclinedEula();
        setup();
    }

    private void setup() {
        /* tracking */
        FlurryAgent.onEvent("viewHotspotSettings");
 
        // With the peer app installed, the network is forced off, the option hidden and the manual
        // flag dropped, so the branch below starts from its default if the peer app later goes.
        if (HotspotUtil.isPeerAppInstalled(this)) {
            if (hotspotSettings.isEasyWifiNetworkEnabled(getEasyWifiManager())) {
                hotspotSettings.enableEasyWiFiNetwork(false, getEasyWifiManager());
            }
            // Removing it again on later resumes does nothing.
            ((PreferenceScreen) findPreference(PREF_SCREEN)).removePreference(limitedBoostPref);
            PreferencesResolver.remove(getContentResolver(),
                    PREF_KEY_IS_LIMITED_BOOST_CHANGED_MANUALLY);
        }
        else {
            // Puts the option back if the peer app has gone since it was removed.
            ((PreferenceScreen) findPreference(PREF_SCREEN)).addPreference(limitedBoostPref);
            // The EULA counts as in force only when it is accepted and was not declined at first
            // start.
            if (hotspotSettings.isEulaAccepted() && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                    StartActivity.PREF_KEY_INITIAL_EULA_DECLINED, false)) {
                limitedBoostPref.setEnabled(true);
                // No manual choice recorded: default to the network on and the box unchecked, as
                // after a fresh EULA acceptance.
                if (!PreferencesResolver.getBoolean(getContentResolver(),
                        PREF_KEY_IS_LIMITED_BOOST_CHANGED_MANUALLY)) {
                    limitedBoostPref.setChecked(false);
                    hotspotSettings.enableEasyWiFiNetwork(true, getEasyWifiManager());
                }
                else {
                    // After a manual choice, the box only mirrors the stored network state.
                    limitedBoostPref
                            .setChecked(!hotspotSettings.isEasyWifiNetworkEnabled(getEasyWifiManager()));
                }
            }
            else {
                if (hotspotSettings.isEasyWifiNetworkEnabled(getEasyWifiManager())) {
                    hotspotSettings.enableEasyWiFiNetwork(false, getEasyWifiManager());
                }
                limitedBoostPref.setChecked(true);
                PreferencesResolver.remove(getContentResolver(),
                        PREF_KEY_IS_LIMITED_BOOST_CHANGED_MANUALLY);
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        String prefKey = preference.getKey();

        if (prefKey.equals(PREF_KEY_PERSONAL_HOTSPOT)) {
            Intent intent = new Intent(this, PersonalHotspotSettingsActivity.class);
            startActivity(intent);
        }
        else if (prefKey.equals(PREF_KEY_DATA_PLAN)) {
            Intent intent = new Intent(this, SetDataPlanActivity.class);
            startActivity(intent);
        }
        else if (prefKey.equals(PREF_KEY_FOLLOW)) {
            showFollowView();
        }
        else if (prefKey.equals(PREF_KEY_FEEDBACK)) {
            sendFeedback();
        }
        else if (prefKey.equals(PREF_KEY_LOCATION_REPORTS_ENABLED)) {
            hotspotSettings.enableLocationReports(((CheckBoxPreference)preference).isChecked());
        }
        else if (prefKey.equals(PREF_KEY_EULA)) {
            showEula();
        }
        else if (prefKey.equals(PREF_KEY_ABOUT)) {
            showDialog(DIALOG_ABOUT);
        }
        else if (PREF_KEY_NOTIFICATION_SOUND.equals(prefKey)) {
            showSoundSettings();
        }
        else if (prefKey.equals(PREF_KEY_USE_ONLY_ACCOUNTS_AND_HOME_NETWORK_ENABLED)) {
            // The checkbox has already toggled itself before this callback, so this is the new
            // state.
            boolean isChecked = ((CheckBoxPreference) preference).isChecked();

            // Checking the box (network off) is always allowed; unchecking it is allowed only if
            // the EULA was not declined at start. Otherwise the secondary EULA screen opens, the
            // network stays off, and the next resume's setup sets the box again.
            if (isChecked
                    || !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                    StartActivity.PREF_KEY_INITIAL_EULA_DECLINED, false)) {
                hotspotSettings.enableEasyWiFiNetwork(!isChecked, getEasyWifiManager());
                // Example: check means flag true and network off; uncheck means flag removed and
                // network on, so setup then treats the network as default.
                if (isChecked
                        && !PreferencesResolver.getBoolean(getContentResolver(),
                                PREF_KEY_IS_LIMITED_BOOST_CHANGED_MANUALLY)) {
                    PreferencesResolver.putBoolean(getContentResolver(),
                            PREF_KEY_IS_LIMITED_BOOST_CHANGED_MANUALLY, true);
                }
                else if (isChecked == false) {
                    PreferencesResolver.remove(getContentResolver(),
                            PREF_KEY_IS_LIMITED_BOOST_CHANGED_MANUALLY);
                }
            }
            else {
                startActivity(new Intent(this, EulaSecondaryActivity.class));
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only DIALOG_ABOUT is handled; any other id returns null.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ABOUT:
                dialog = new AboutDialog(this);
                break;
        }
        return dialog;
    }    
    

    private void sendFeedback() {
        // The message/rfc822 type limits the chooser to apps declaring that type; the subject and
        // recipient come from resources, and the body is empty.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        Resources r = getResources();
        emailIntent
                .putExtra(android.content.Intent.EXTRA_SUBJECT, r.getString(R.string.FeedbackSubj));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[]{r.getString(R.string.FeedbackRecepient)});
        startActivity(Intent.createChooser(emailIntent, r.getString(R.string.FeedbackChooseTitle)));
    }

    private void showFollowView() {
        Uri uri = Uri.parse(getResources().getString(R.string.FollowUrl));
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void showEula() {
        // With the EULA in force, the text is only shown; otherwise acceptance starts, and the
        // flag makes the next resume check its outcome.
        if (HotspotSettings.getInstance(this).isEulaAccepted()
                && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                        StartActivity.PREF_KEY_INITIAL_EULA_DECLINED, false)) {
            startActivity(new Intent(this, DisplayGlobalEULAActivity.class));
        }
        else {
            isEulaShownJustNow = true;
            HotspotSettings.getInstance(SettingsActivity.this).showEulaForAcceptance();
        }
    }

    /**
     * Runs once per return from the acceptance screen: an acceptance given there is recorded, a
     * decline is kept, and the flag is cleared.
     */
    private void checkForJustNowDeclinedEula() {
        if (isEulaShownJustNow) {
            if (hotspotSettings.isEulaAccepted()) {
                HotspotSettings.getInstance(SettingsActivity.this).acceptEula();
            }
            isEulaShownJustNow = false;
        }
    }

    private void showSoundSettings() {
        startActivity(new Intent(this, VenueMessageSettingsActivity.class));
    }
}
