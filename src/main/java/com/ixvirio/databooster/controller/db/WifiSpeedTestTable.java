package com.ixvirio.databooster.controller.db;

import android.net.Uri;

/**
 * Wi-FI speed test fields and references.
 */
public class WifiSpeedTestTable {

    /**
     * The key for _id. The uid for this table.
     */
    public static final String COLUMN_UID = "_id";

    /**
     * The timestamp of the test.
     */
    public static final String COLUMN_TIMESTAMP = "timestamp";

    /**
     * The SSID of the associated Wi-Fi network for the test.
     */
    public static final String COLUMN_SSID = "ssid";

    /**
     * The Wi-Fi speed measured for the test.
     */
    public static final String COLUMN_SPEED = "speed";

    /**
     * Table name for querying.
     */
    public static final String DATABASE_TABLE = "wifiTestData";

    /**
     * Content URI for access to test wifi table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + "com.ixvirio.databooster.controller.db.DataboosterContentProvider" + "/" + DATABASE_TABLE);

    /** Special SSID value to be used for 3G.  */
    public static final String SSID_3G = "com.ixvirio.databooster_3g";

}
