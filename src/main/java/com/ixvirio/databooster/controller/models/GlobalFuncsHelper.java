/*
 * Static helpers that open system screens from a caller's Activity. The two settings launchers try
 * a chain of settings intents from most to least specific, moving to the next only when the
 * previous one has no handling activity, and show a short toast when every choice fails. The
 * rating helper logs an analytics event and then opens a link read from resources.
 */
package com.ixvirio.databooster.controller.models;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Toast;

import com.ixvirio.databooster.R;
import com.flurry.android.FlurryAgent;

public final class GlobalFuncsHelper
{

    /**
     * Private so the class is used only through its static methods.
     */
    private GlobalFuncsHelper()
    {
    }

    /**
     * Tries the Wi-Fi network picker, then Wi-Fi settings, then wireless settings, then the
     * top-level settings screen; for example, on a device with no picker but with Wi-Fi settings,
     * the second intent is the one shown.
     */
    public static void startWifiSettings(Activity fromActivity)
    {
        try
        {
            fromActivity.startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
        }
        catch (ActivityNotFoundException e)
        {
            try
            {
                fromActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
            catch (ActivityNotFoundException ex)
            {
                try
                {
                    fromActivity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
                catch (ActivityNotFoundException exc)
                {
                    try
                    {
                        fromActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                    catch (ActivityNotFoundException exce)
                    {
                        Toast.makeText(fromActivity, R.string.ErrorWifiSettingsActivityNotFound, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Same fallback idea with a shorter chain: wireless settings first, then top-level settings,
     * reusing the Wi-Fi error message when neither opens.
     */
    public static void startNetworksSettings(Activity fromActivity)
    {
        try
        {
            fromActivity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
        catch (ActivityNotFoundException e)
        {
            try
            {
                fromActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
            catch (ActivityNotFoundException ex)
            {
                Toast.makeText(fromActivity, R.string.ErrorWifiSettingsActivityNotFound, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void rateUs(Activity fromActivity)
    {
        // The event is recorded before the intent is built, so it is logged even when opening the
        // link then fails.
        FlurryAgent.onEvent("rate");

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(fromActivity.getResources().getString(R.string.rate_link)));
        fromActivity.startActivity(intent);
    }
}
