/*
 * Process-wide store for hotspot-related user settings, kept mainly in the private
 * "hotspotservice" preferences file, with a signup flag read from a second "hotspot" file and
 * defaults taken from boolean resources. Callers get the single instance through getInstance.
 * Setters commit at once and, where an EasyWiFiManager is passed, push the same choice to the
 * hotspot service, treating HotspotServiceUnavailableException as a no-op. EULA acceptance is
 * stored as an int and, on acceptance, reported to the hotspot service through a started Intent.
 */
package com.ixvirio.databooster.controller.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixvirio.databooster.R;
import com.ixvirio.hotspot.EasyWiFiManager;
import com.ixvirio.hotspot.EasyWiFiManager.HotspotServiceUnavailableException;
import com.ixvirio.hotspot.HotspotUtil;

public final class HotspotSettings
{
    /**
     * UUID string value when UUID is not available
     */
    public static final String UUID_UNAVAILABLE = "Unavailable";

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile HotspotSettings instance;

    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static HotspotSettings getInstance(
        final Context context
    )
    {
        if (null == instance)
        {
            synchronized (HotspotSettings.class)
            {
                if (null == instance)
                {
                    instance = new HotspotSettings(context);
                }
            }
        }
        return instance;
    }


    private final Context context;
    private final SharedPreferences hotspotPrefs;
    /**
     * Created once and reused by enableBoost and enableLocationReports; each of them commits,
     * which writes synchronously.
     */
    private final SharedPreferences.Editor prefsEditor;

    private HotspotSettings(
        final Context context
    )
    {
        this.context = context;
        hotspotPrefs = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        prefsEditor = hotspotPrefs.edit();
    }

    public void enableBoost(
        boolean enable,
        EasyWiFiManager easyWifiManager
    )
    {
        // Committed before any service call, so the choice persists even when the manager is null
        // or the service is unavailable.
        prefsEditor.putBoolean("auto-connect", enable);
        prefsEditor.commit();

        if (null != easyWifiManager)
        {
            // apply radio control; when Boost is turned on while Wi-Fi is connected, log in right away
            try
            {
                easyWifiManager.setRadioControlEnabled(enable);

                if (enable && HotspotUtil.isWifiConnected(context, null))
                {
                    easyWifiManager.login();
                }
            }
            catch (HotspotServiceUnavailableException e)
            {
                // service unavailable; the preference is stored anyway
            }
        }
    }

    /**
     * Enables or disables Location changes reporting
     * @param enable true to enable reporting
     */
    public void enableLocationReports(boolean enable)
    {
        prefsEditor.putBoolean("report-locations", enable);
        prefsEditor.commit();
    }

    public void enableEasyWiFiNetwork(
        final boolean enable,
        final EasyWiFiManager easyWifiManager
    )
    {
        // The service call runs on a new thread rather than the caller's, and the signup flag is
        // read on that thread when it runs.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    easyWifiManager.setEasyWiFiNetworkEnabled(enable, isSignupComplete());
                }
                catch (HotspotServiceUnavailableException e)
                {
                    // service unavailable; nothing to do
                }
            }
        }).start();
    }

    public boolean isBoostEnabled()
    {
        // Defaults to true, so Boost counts as enabled until it is turned off; location reports
        // below use the same default.
        return hotspotPrefs.getBoolean("auto-connect", true);
    }

    public boolean isLocationReportsEnabled()
    {
        return hotspotPrefs.getBoolean("report-locations", true);
    }

    public boolean isEasyWifiNetworkEnabled(EasyWiFiManager hotspotServiceManager)
    {
        boolean enabled = false;

        try
        {
            enabled = hotspotServiceManager.getEasyWiFiNetworkEnabled();
        }
        catch (HotspotServiceUnavailableException e)
        {
            // leave enabled = false
        }
        return enabled;
    }

    private boolean isSignupComplete()
    {
        return context.getSharedPreferences("hotspot", Context.MODE_PRIVATE).getBoolean("signup-complete", false);
    }

    public String getUUID(EasyWiFiManager hotspotServiceManager)
    {
        String uuid = "";

        try
        {
            uuid = (null != hotspotServiceManager) ? hotspotServiceManager.uuid() : "";
        }
        catch (HotspotServiceUnavailableException e)
        {
            // uuid stays empty and is reported as unavailable
        }

        String modeString = "";
        // The passive flag falls back to the passive_mode_default resource when the preference was
        // never written.
        if (hotspotPrefs.getBoolean("passive", context.getResources().getBoolean(R.bool.passive_mode_default)))
        {
            modeString = " passive";
        }

        if (TextUtils.isEmpty(uuid))
        {
            uuid = UUID_UNAVAILABLE;
        }

        // Example: an empty uuid with passive mode on returns "Unavailable passive", and a uuid of
        // "abc" with passive mode off returns "abc".
        return uuid + modeString;
    }

    public boolean isEulaAccepted()
    {
        // Accepted when the resource says terms are not required, or when the stored value is
        // exactly 1; the unset default 0 and the declined value -1 both count as not accepted.
        return !context.getResources().getBoolean(R.bool.global_tc_required) ||
            (1 == hotspotPrefs.getInt("global-tc-accepted", 0));
    }

    public void showEulaForAcceptance()
    {
        final Intent myIntent = new Intent();
        // NEW_TASK is what Android requires to start an activity from a context that is not an
        // Activity.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myIntent.putExtra("started-by-notification", false);
        myIntent.setClassName(context.getPackageName(), "com.ixvirio.databooster.ui.activities.HotspotDisplayGlobalTCChildActivity");
        context.startActivity(myIntent);
    }

    public void acceptEula()
    {
        hotspotPrefs.edit().putInt("global-tc-accepted", 1).commit();
        // Runs only after the acceptance has been committed, so the service is told of a state
        // already stored.
        startAcceptEulaService();
    }

    public void declineEula()
    {
        hotspotPrefs.edit().putInt("global-tc-accepted", -1).commit();
    }

    public void startAcceptEulaService()
    {
        Intent i = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
        i.setPackage(context.getPackageName());
        // Targets a service inside this app's own package with the EulaScreenState action and
        // displayed set to false.
        i.putExtra("displayed", false);
        context.startService(i);
    }
}
