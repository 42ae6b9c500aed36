/*
 * Decides whether to join an offered hotspot and later whether to keep it. onHandleIntent looks up
 * the venue's QoE score through two remote calls and stops if a known score fails the threshold of
 * the mode stored in qoeSettingsPref. Otherwise it runs a background mobile speed test, saves the
 * result, compares signal levels and may enable the network and run performQoeCheck.
 * performQoeCheck and performSpeedCheck share the keys shouldCheckSpeed, speedChecked and
 * lastAutoconnectedSsid, and performSpeedCheck reads the lastMobileSpeed stored by the test, with
 * 0 as its default.
 */
package com.ixvirio.databooster.controller.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.ixvirio.databooster.controller.NetworkUtil;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.speedmeter.BackgroundMobileSpeedTest;
import com.ixvirio.databooster.controller.speedmeter.SpeedMeterListener;
import com.ixvirio.hotspot.HotspotRadioControl;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.ProfileXMLHandler;
import com.ixvirio.hotspot.qoe.CheckVenueRegistrarionTask;
import com.ixvirio.hotspot.qoe.GetQoeTask;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNetworkService extends IntentService {
    // qoe check params
    private static final String QOE_THIS_VALUE = "qoe_this_venue";
    private static final String VENUE_ID = "id";
    private static final String VENUE_CODE = "venue_code";
    // speed check params
    public static final float SPEED_VALUE = 0.75f;
    // qoe values listed from most smart to most radical - "battery safe"/"balanced"/"best connection"
    public static final float[] QOE_VALUES = new float[] {0.7f, 0.5f, 0.2f};
    /**
     * Defaults for the signal-level thresholds, on the 0 to 9 scale of calculateSignalLevel with
     * 10 levels; QOE_VALUES is indexed by mode 0, 1, 2 and SPEED_VALUE is the balanced-mode ratio
     * default.
     */
    public static final float[] SS_VALUES = new float[] {0.2f, 0.2f};
    
    public AddNetworkService() {
        super("AddNetworkService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final ProfileXMLHandler.HotspotProfile profile = (ProfileXMLHandler.HotspotProfile) intent.getSerializableExtra(HotspotRadioControl.PROFILE_EXTRA);
        final String cmpSsid = intent.getStringExtra(HotspotRadioControl.CMP_SSID_EXTRA);
        // Exceptions from the lookups are only printed, so handling falls through to the speed
        // test as if no score were known.
        try {
            float qoe = getQoEBySsidBssid(profile.getSSID(), profile.getBSSID());
            // A score of -1 means none was found, so the hotspot is still tested; only a known
            // score at or below the mode's threshold ends handling here.
            if (qoe != -1.0f && !isQoeAcceptable(this, qoe)) {
                return;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (intent.hasExtra(HotspotRadioControl.PROFILE_EXTRA)) {
            new BackgroundMobileSpeedTest(new SpeedMeterListener() {
                @Override
                public void onTestStarted() {
                }
                
                @Override
                public void onTestComplete(long result) {
                    // update last mobile speed test in shared prefs
                    SharedPreferences qoePreferences = getSharedPreferences("qoeSettingsPref", MODE_PRIVATE);
                    // lastMobileSpeed is in bytes per second as returned by AbstractSpeedMeter.
                    qoePreferences.edit().putLong("lastMobileSpeed", result).commit();
                    ScanResult currentScanResult = NetworkUtil.getScanResultByBssid(AddNetworkService.this, 
                            profile.getBSSID());
                    int wifiRssi = WifiManager.calculateSignalLevel(currentScanResult.level, 10);
                    int mobileRssi = WifiManager.calculateSignalLevel(
                            NetworkUtil.getCurrentMobileSignalStrength(AddNetworkService.this), 
                            10);
                    // Enabling is skipped only when Wi-Fi is weak and mobile is strong; with both
                    // thresholds at the 0.2 default, levels 0 and 4 skip, while 0 and 0 or 3 and 9
                    // enable.
                    if (!(wifiRssi <= qoePreferences.getFloat("wifiSignal", SS_VALUES[1])
                            && mobileRssi > qoePreferences.getFloat("wifiSignal", SS_VALUES[0]))) {
                        // The returned id lets performQoeCheck disable that exact network; an id
                        // of 0 falls back to the stored speedChecked id.
                        int networkId = HotspotRadioControl.enableNetworkEntry(AddNetworkService.this, cmpSsid);
                        performQoeCheck(AddNetworkService.this, networkId);
                    }
                }
                
                @Override
                public void onProgress(long result) {
                }
                
                @Override
                public void onFailure(String msg) {
                }
            }).execute(SpeedTestService.getUrlsFromSettings(this));
        }
    }

    /**
     * Mode 0 reads bsQoe (default 0.7), mode 1 reads balQoe (0.5), and any other value, including
     * 2, reads bcQoe (0.2).
     */
    private static float getCheckQoe(Context context, int qoeMode) {
        float qoeValue = 0.0f;
        SharedPreferences qoeSettingsPref = context.getSharedPreferences("qoeSettingsPref", MODE_PRIVATE);
        if (qoeMode == 0) {
            qoeValue = qoeSettingsPref.getFloat("bsQoe", QOE_VALUES[0]); // battery safe
        }
        else if (qoeMode == 1) {
            qoeValue = qoeSettingsPref.getFloat("balQoe", QOE_VALUES[1]); // balanced
        }
        else {
            qoeValue = qoeSettingsPref.getFloat("bcQoe", QOE_VALUES[2]); // best connection
        }
        return qoeValue;
    }

    /**
     * Simple check if current qoe is acceptable with current qoe mode.
     * 1. Get the current qoe from HotspotService.   
     * 2. Get current qoe mode from shared preferences.
     * 3. Check if current qoe is bigger than the qoe threshold of that mode.   
     * @param context
     * 
     * @return true if current qoe meets criteria of mode, else - false.
     */
    public static boolean isCurrentQoeAcceptable(Context context) {
        float currentQoE = HotspotService.getCurrentQosScore(context);
        int currentMode = context.getSharedPreferences("qoeSettingsPref", android.content.Context.MODE_PRIVATE)
        .getInt("currentQoeMode",0);
        // Strict comparison: in balanced mode a score of exactly 0.5 is rejected and 0.51
        // accepted.
        return currentQoE > getCheckQoe(context, currentMode);
    }
    
    /**
     * Same check for a given qoe value.
     */
    private boolean isQoeAcceptable(Context context, float currentQoE) {
        int currentMode = context.getSharedPreferences("qoeSettingsPref", android.content.Context.MODE_PRIVATE)
        .getInt("currentQoeMode",0);
        return currentQoE > getCheckQoe(context, currentMode);
    }
    
    /**
     * Checks qoe for just-connected network
     * 1. if connected network qoe is acceptable for current mode  → mark it for speed check. Else → disable it.
     * 2. store the result in shared preferences.
     */
    public static void performQoeCheck(final Context context, int networkId) {
        SharedPreferences qoeSettingsPref = context.getSharedPreferences("qoeSettingsPref", android.content.Context.MODE_PRIVATE);
        // An id of 0 selects the id saved by the last accepted check, which is how the
        // one-argument overload re-checks the current network.
        int networkToDisable = networkId != 0 ? networkId : qoeSettingsPref.getInt("speedChecked", 0);
        boolean isQoeAcceptable = isCurrentQoeAcceptable(context);
        
        if (!isQoeAcceptable) {
            ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).disableNetwork(networkToDisable);
        }
        // A failed check clears the state; a passing one keeps the network id and current SSID for
        // performSpeedCheck.
        qoeSettingsPref.edit()
            .putBoolean("shouldCheckSpeed", isQoeAcceptable)
            .putInt("speedChecked", isQoeAcceptable ? networkToDisable : 0)
            .putString("lastAutoconnectedSsid", isQoeAcceptable ? NetworkUtil.getCurrentWifiSSID(context) : "")
            .commit();
    }
    
    /**
     * Re-checks only while Wi-Fi is connected, against the network recorded by the previous
     * accepted check.
     */
    public static void performQoeCheck(Context context) {
        if (NetworkUtil.isWifiConnected(context))
            performQoeCheck(context, 0);
    }
    
     /**
     * this method performs check of the given wifi speed.
     * 1. get last mobile speed
     * 2. get current qoe mode
     * 3. compare mobile speed (multiplied by ratio in balanced mode) with wifi speed - according to mode
     * 4. if condition is true - disable network, set default values and exit. Else - exit.
     */
    public static void performSpeedCheck(Context context, long wifiSpeed) {
        SharedPreferences qoeSettingsPref = context.getSharedPreferences("qoeSettingsPref", android.content.Context.MODE_PRIVATE);
        // With no stored mobile speed the default 0 cannot exceed a measured Wi-Fi speed, so
        // nothing is disabled.
        final long mobileSpeed = qoeSettingsPref.getLong("lastMobileSpeed", 0);
        
        int currentMode = qoeSettingsPref.getInt("currentQoeMode", 0);
        // Battery safe mode disables the recorded network once mobile beats Wi-Fi, e.g. mobile
        // 1200 against Wi-Fi 1000.
        if (currentMode == 0) {
            if (mobileSpeed > wifiSpeed) {
                ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).disableNetwork(
                        qoeSettingsPref.getInt("speedChecked", 0));
                cleanConnectionPrefs(qoeSettingsPref);
            }
        }
        else {
            // Balanced mode scales mobile first: with 0.75, mobile 1200 becomes 900, so Wi-Fi at
            // 1000 is kept and at 800 disabled. Any other mode, such as 2, never disables here.
            if(currentMode == 1) {
                float currentMobileSpeed = mobileSpeed * qoeSettingsPref.getFloat("balSpeed", SPEED_VALUE);
                if (currentMobileSpeed > wifiSpeed) {
                    ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).disableNetwork(
                            qoeSettingsPref.getInt("speedChecked", 0));
                    cleanConnectionPrefs(qoeSettingsPref);
                }
            }
        }
    }
    
    public static void performSpeedCheck(Context context) {
        boolean wifiConnected = NetworkUtil.isWifiConnected(context);
        long wifiSpeed;
        if (wifiConnected) {
            // Wi-Fi speeds are read per SSID under speedWifi plus the SSID; if the lookup yields
            // the default 0, any positive mobile speed makes battery safe mode disable the
            // network.
            String wifiDefaultKey = "speedWifi" + NetworkUtil.getCurrentWifiSSID(context);
            wifiSpeed = PreferencesResolver.getLong(context.getContentResolver(), wifiDefaultKey, 0);
            performSpeedCheck(context, wifiSpeed);
        }
    }
    
    /**
     * Writes the same values performQoeCheck stores on a failed check.
     */
    private static void cleanConnectionPrefs(SharedPreferences qoeSettingsPref) {
        qoeSettingsPref.edit()
            .putBoolean("shouldCheckSpeed", false)
            .putInt("speedChecked", 0)
            .putString("lastAutoconnectedSsid", "")
            .commit();
    }
    
    private float getQoEBySsidBssid(String qSsid, String qBssid) throws Exception {
        // Both requests run synchronously through call() on the service's worker thread; a missing
        // venue id returns -1 without sending the second request.
        String venueResponce = new CheckVenueRegistrarionTask(this, qSsid, qBssid).call();
        String venueId = parseVenueId(venueResponce);
        if (TextUtils.isEmpty(venueId)) {
            return -1.0f;
        } else {
            String qoeResponce = new GetQoeTask(this,venueId).call();
            return parseQoe(qoeResponce);
        }
    }
    
    /**
     * Yields the id only when the JSON has status success and an id field; otherwise, including on
     * a JSON error, null.
     */
    private String parseVenueId(String responce) {
        String id = null;
        try {
            JSONObject responceObject = new JSONObject(responce);
            if (responceObject != null && "success".equals(responceObject.getString("status"))) {
                if (responceObject.has(VENUE_ID)) {
                    id = responceObject.getString(VENUE_ID);
                }
            }
        } catch (JSONException e) {
            // do nothing
        }
        return id;
    }
    
    /**
     * Same rules as parseVenueId, e.g. {"status":"success","qoe_this_venue":0.6} gives 0.6 and
     * anything else -1.
     */
    private float parseQoe(String responce) {
        float qoeValue = -1.0f;
        try {
            JSONObject responceObject = new JSONObject(responce);
            if (responceObject != null && "success".equals(responceObject.getString("status"))) {
                if (responceObject.has(QOE_THIS_VALUE)) {
                    qoeValue = (float) responceObject.getDouble(QOE_THIS_VALUE);
                }
            }
        } catch (JSONException e) {
            // do nothing
        }
        return qoeValue;
    }
}
