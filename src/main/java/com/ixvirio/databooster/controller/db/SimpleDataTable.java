package com.ixvirio.databooster.controller.db;

import android.net.Uri;

/**
 * Simple data table fields and references.
 */
public class SimpleDataTable {

    /**
     * The key for _id. The uid for this table.
     */
    public static final String COLUMN_UID = "_id";

    /**
     * The key for key. The property key name.
     */
    public static final String COLUMN_KEY = "key";

    /**
     * The key for value. The property value.
     */
    public static final String COLUMN_VALUE = "value";

    /**
     * Table name for querying.
     */
    public static final String DATABASE_TABLE = "simpleData";

    /**
     * Content URI for access to simple data table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + "com.ixvirio.databooster.controller.db.DataboosterContentProvider" + "/" + DATABASE_TABLE);

}
