/*
 * Shows personal hotspot preferences from an XML resource and, on every resume, brings Easy WiFi
 * into line with the peer app and EULA state. If the peer app is installed, Easy WiFi is switched
 * off, the hotspot-account entry is removed and the manual-change flag is cleared. Otherwise Easy
 * WiFi is enabled only when the EULA is accepted, the initial EULA was not declined and limited
 * boost was not changed by hand. When those EULA conditions fail, Easy WiFi is disabled and the
 * flag is cleared. Clicks on three keys open the credential list, WiFi settings or network
 * settings.
 */
package com.ixvirio.databooster.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.models.GlobalFuncsHelper;
import com.ixvirio.databooster.controller.models.HotspotSettings;
import com.ixvirio.hotspot.HotspotUtil;
import com.flurry.android.FlurryAgent;

/**
 * Personal hotspot settings screen.
 * Enables or disables Easy Wifi on resume depending on the peer app and EULA state.
 */
public class PersonalHotspotSettingsActivity extends EasyWifiPreferenceActivity {
	private static final String PREF_KEY_HOTSPOT_ACCOUNT = "hotspotAccount";
	private static final String PREF_SCREEN = "personalHotspotSettings";
	private static final String PREF_KEY_HOME_NETWORK = "homeNetwork";
	private static final String PREF_KEY_DISABLE_MOBILE = "disableMobile";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_personal_hotspot);
		// Lets focusable widgets inside preference rows receive focus.
		getListView().setItemsCanFocus(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		FlurryAgent.onEvent("viewHotspotSettings");
		HotspotSettings hotspotSettings = HotspotSettings.getInstance(getApplicationContext());
		
		if(HotspotUtil.isPeerAppInstalled(this)) {
			if(hotspotSettings.isEasyWifiNetworkEnabled(getEasyWifiManager())){
				hotspotSettings.enableEasyWiFiNetwork(false, getEasyWifiManager());
			}
			//If Easy Wifi app is installed then remove this item, otherwise show it
			Preference hotspotAccount = findPreference(PREF_KEY_HOTSPOT_ACCOUNT);
			// The entry may already be gone after an earlier resume, so removal happens only when
			// it is still found.
			if (hotspotAccount != null) {
				((PreferenceScreen) findPreference(PREF_SCREEN)).removePreference(hotspotAccount);
			}
			
			PreferencesResolver.remove(getContentResolver(), "com.ixvirio.databooster.pref.islimitedboostchangedmanually");
		} else {
			//if EULA is accepted and the initial EULA was not declined, then enable Easy Wifi
			if(hotspotSettings.isEulaAccepted() && !PreferenceManager.getDefaultSharedPreferences(PersonalHotspotSettingsActivity.this)
											.getBoolean("initialEulaDeclined", false)) {
				//Enable Easy Wifi only if limited boost was not changed manually
				if(!PreferencesResolver.getBoolean(getContentResolver(), "com.ixvirio.databooster.pref.islimitedboostchangedmanually")) {				
					hotspotSettings.enableEasyWiFiNetwork(true, getEasyWifiManager());
				}
			} else {
				if(hotspotSettings.isEasyWifiNetworkEnabled(getEasyWifiManager())){
					hotspotSettings.enableEasyWiFiNetwork(false, getEasyWifiManager());
				}
				PreferencesResolver.remove(getContentResolver(), "com.ixvirio.databooster.pref.islimitedboostchangedmanually");
			}
		}
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Each matched key opens another screen, and every click is still passed to the
		// superclass.
		String prefKey = preference.getKey();
		if (prefKey.equals(PREF_KEY_HOTSPOT_ACCOUNT)) {
			Intent credentialListIntent = new Intent(this, CredentialListActivity.class);
			startActivity(credentialListIntent);
		} else if (prefKey.equals(PREF_KEY_HOME_NETWORK)) {
			GlobalFuncsHelper.startWifiSettings(this);
		} else if (prefKey.equals(PREF_KEY_DISABLE_MOBILE)) {
			GlobalFuncsHelper.startNetworksSettings(this);
		}
		
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
