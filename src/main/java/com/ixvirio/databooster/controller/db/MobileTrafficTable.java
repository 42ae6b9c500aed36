/*
 * Names the testMobile table and its content URI, which is the provider authority followed by that
 * name. DataboosterContentProvider uses this name as the SQL table, as a URI path and as the
 * prefix of the mobile total paths such as testMobile/totalSuffix.
 */
package com.ixvirio.databooster.controller.db;

import android.net.Uri;

/**
 * Simple MobileTrafficTable. Has TrafficTable initialization parameters (table name, content uri).
 * 
 */
public class MobileTrafficTable implements TrafficTable {
    
    private static final String DATABASE_TABLE = "testMobile";
    
    private static final Uri CONTENT_URI = Uri.parse("content://" + DataboosterContentProvider.AUTHORITY + '/'
            + DATABASE_TABLE);
    
    public MobileTrafficTable() {
        //default constructor for mobileTrafficTable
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
