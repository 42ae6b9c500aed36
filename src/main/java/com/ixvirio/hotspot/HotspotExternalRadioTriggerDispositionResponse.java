package com.ixvirio.hotspot;

import android.content.Context;

import java.lang.reflect.Constructor;

/**
 * HotspotExternalRadioTriggerDispositionResponse class sends a disposition response for external radio triggered actions.
 */
public class HotspotExternalRadioTriggerDispositionResponse {
    
    private static final String TAG = "HotspotConnectionDispositionResponse";
    static final String EXTERNAL_TRIGGER_IGNORED = "Ignored";
    static final String EXTERNAL_TRIGGER_HONORED = "Honored";
    static final String EXTERNAL_TRIGGER_DECLINED = "Declined";
    static final String EXTERNAL_TRIGGER_NO_NET = "No Network";
    protected Context context;
    
    private static HotspotExternalRadioTriggerDispositionResponse instance;
    
    /**
     * Reflection uses getConstructor(), which finds only public constructors, so a custom subclass
     * needs a public no-argument constructor.
     */
    protected HotspotExternalRadioTriggerDispositionResponse() {
        
    }
    
    /**
     * Returns the shared instance, creating it on first call from the class named in
     * radio_control_external_trigger_response_class. A blank name, or any failure to load or
     * create that class, yields this default class. A failed attempt is not remembered, so the
     * next call tries the named class again.
     */
    static HotspotExternalRadioTriggerDispositionResponse getInstance(Context c) {
        
        if ( instance == null ) {
            String responseClass = c.getResources().
                    getString(R.string.radio_control_external_trigger_response_class);
            
            if ( responseClass == null || responseClass.length() == 0 || responseClass.trim().length() == 0 ) { 
                instance = new HotspotExternalRadioTriggerDispositionResponse();
            } else {
                try {
                    Class<?> wmc = Class.forName(responseClass);
                    Constructor<?> cons = wmc.getConstructor();
                    // A class that is not a subclass throws ClassCastException here, which the
                    // generic catch logs before the default is used.
                    instance = (HotspotExternalRadioTriggerDispositionResponse) cons.newInstance();
                } catch (ClassNotFoundException e) {
                    Hotspot.hotspotLog(TAG, "Unable to find class: " + responseClass );
                } catch (NoSuchMethodException e) {
                    Hotspot.hotspotLog(TAG, "Unable to find compatible constructor for " + responseClass );
                } catch (InstantiationException e) {
                    Hotspot.hotspotLog(TAG, "Unable to create instance for " + responseClass );
                } catch (Exception e) {
                    Hotspot.hotspotLog(TAG, "Exception creating (" + responseClass + "): " + e.toString() );
                }
                // Fall back to the default behavior if the custom class could not be created
                if ( instance == null ) {
                    instance = new HotspotExternalRadioTriggerDispositionResponse();
                }
            }
        }

        // Runs on every call, so the shared instance always holds the most recent caller's
        // Context.
        instance.context = c;

        return instance;
        
    }
    
    /**
     * Sends the disposition associated with the action performed due to an external radio trigger.  EXTERNAL_TRIGGER_* defines
     * specify the various dispositions.  A custom behavior can be defined by creating a subclass
     * and updating the radio_control_external_trigger_response_class value.
     * 
     * @param disposition A value from the EXTERNAL_TRIGGER_* series defining what occurred with the radio
     */
    void sendDispositionResponse(String disposition) {
        
    }
    
}
