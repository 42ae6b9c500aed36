/*
 * Shows the venue message preference screen from XML and mirrors its two settings, whether venue
 * messages are enabled and which notification sound to use, into the private
 * "venuemessagesettings" preferences file. onCreate seeds both keys with their stored value or a
 * default, and onPreferenceChange writes each later change into the same file as the user makes
 * it.
 */
package com.ixvirio.databooster.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;

import com.ixvirio.databooster.R;
import com.ixvirio.hotspot.Hotspot;

public class VenueMessageSettingsActivity extends EasyWifiPreferenceActivity implements
    Preference.OnPreferenceChangeListener {

  private static final String TAG = "VenueMessageSettingsActivity";

  private void adjustLayout() {

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.xml.venue_message_menu);

    adjustLayout();

    CheckBoxPreference cbpref;
    SharedPreferences.Editor spe;
    SharedPreferences prefs =
        getSharedPreferences("venuemessagesettings", MODE_PRIVATE);

    spe = prefs.edit();
    // Registers this activity as the change listener, then writes the stored flag back so the key
    // always exists in the file; on first run it is stored as true.
    cbpref = (CheckBoxPreference) findPreference("venue_message_enabled");
    cbpref.setOnPreferenceChangeListener(this);
    spe.putBoolean("venue_message_enabled",  prefs.getBoolean("venue_message_enabled", true));
    spe.commit();


    RingtonePreference lstpref;
    lstpref =
        (RingtonePreference) findPreference("venue_message_sound");
    lstpref.setOnPreferenceChangeListener(this);
    // When unset, the stored sound URI falls back to the system default notification sound; the
    // value is written back and committed like the flag.
    String def =
        prefs.getString("venue_message_sound", "content://settings/system/notification_sound");
    spe.putString("venue_message_sound",
        prefs.getString("venue_message_sound", def));
    spe.commit();

  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {

    SharedPreferences prefs =
        getSharedPreferences("venuemessagesettings", MODE_PRIVATE);
    SharedPreferences.Editor spe = prefs.edit();

    String key = preference.getKey();

    Hotspot.hotspotLog(TAG, "onPreferenceChange: " + key + ",value=" + newValue.toString());
    // CheckBoxPreference delivers a Boolean and RingtonePreference a URI string; any other key is
    // only logged. Returning true lets the preference take the new value in every case.
    if (key.equals("venue_message_enabled")) {
      spe.putBoolean(key, (Boolean) newValue);
      spe.commit();
    } else if (key.equals("venue_message_sound")) {
      spe.putString(key, newValue.toString());
      spe.commit();
    }
    return true;
  }

}
