package com.ixvirio.databooster.controller.db;

import android.net.Uri;

/**
 * Traffic table wifi implementation.
 */
public class WifiTrafficTable implements TrafficTable {

    /**
     * Database table name for querying.
     */
    private static final String DATABASE_TABLE = "testWifi";

    /**
     * Content URI for access to wifi data table.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://" + "com.ixvirio.databooster.controller.db.DataboosterContentProvider" + "/" + DATABASE_TABLE);

    /*
     * (non-Javadoc)
     * @see com.ixvirio.databooster.controller.db.TrafficTable#getDatabaseName()
     */
    @Override
    public String getDatabaseName() {
        // This name is also the last path segment of CONTENT_URI, so the two must change together.
        return DATABASE_TABLE;
    }

    /*
     * (non-Javadoc)
     * @see com.ixvirio.databooster.controller.db.TrafficTable#getContentUri()
     */
    @Override
    public Uri getContentUri() {
        // The Uri is parsed once when the class loads and shared by every instance.
        return CONTENT_URI;
    }
}
