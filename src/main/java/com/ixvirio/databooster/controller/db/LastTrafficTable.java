/*
 * Names the lastTrafficStats table and builds its content URI once, at class load, from the
 * provider authority plus that name. The provider uses the same name as the SQL table, the matched
 * URI path and in the schema.
 */
package com.ixvirio.databooster.controller.db;

import android.net.Uri;

/**
 * Simple  LastTrafficTable. Has TrafficTable initialization parameters (table name, content uri).
 * 
 */
public class LastTrafficTable implements TrafficTable {
    
    private static final String DATABASE_TABLE = "lastTrafficStats";

    private static final Uri CONTENT_URI = Uri.parse("content://" + DataboosterContentProvider.AUTHORITY + '/'
            + DATABASE_TABLE);
    
    public LastTrafficTable() {
        //default constructor for lastTrafficTable
    }
    
    @Override
    public String getDatabaseName() {
        return DATABASE_TABLE;
    }
    
    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }
    
}
