/*
 * Declares an activity holding only three constants, a log tag, an application title and a picture
 * address, and it overrides no methods.
 */
package com.ixvirio.databooster.ui.activities;

import android.app.Activity;

public class ShareWithFacebookActivity extends Activity {

    private static final String TAG = ShareWithFacebookActivity.class.getName();

    private static final String applicationName = "Data Saver - Easy WiFi Savings";

    private static final String pictureUrl = "https://lh5.ggpht.com/2Tkk0ghLdpwJ7vY32wSQaRoci8-NNnaKMqhQfzwuQQTCyOwbEVk58WVLOWtoo3YfF6g=w124";

}
