/*
 * Holds the table name, content URI and column names for stored background mobile speed samples,
 * each with a type, latitude, longitude, speed and timestamp. The URI joins the content scheme,
 * the provider authority and the table name.
 */
package com.ixvirio.databooster.controller.db;

import android.content.ContentResolver;
import android.net.Uri;

public class BackgroundMobileSpeedTable {
    public static final String DATABASE_TABLE = "backgroundMobileSpeedTable";

    public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT 
            + "://" + "com.ixvirio.databooster.controller.db.DataboosterContentProvider" 
            + '/' + DATABASE_TABLE);
    
    public static final String COLUMN_UID = "_id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LON = "lon";
    public static final String COLUMN_SPEED = "speed";
    public static final String COLUMN_TIMESTAMP = "timestamp";
}
