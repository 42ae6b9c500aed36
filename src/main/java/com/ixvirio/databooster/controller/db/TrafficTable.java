package com.ixvirio.databooster.controller.db;

import android.net.Uri;

/**
 * Traffic table generic class.
 */
public interface TrafficTable {

    /**
     * The key for _id. The uid for this table.
     */
    String COLUMN_ID = "_id";

    /**
     * Uid of the application in the system.
     */
    String COLUMN_UID = "uid";

    /**
     * If the data was generated on a sim card or not.
     */
    String COLUMN_SIM = "sim";

    /**
     * The system timestamp of the row.
     */
    String COLUMN_DATE = "date";

    /**
     * The amount of data used to application.
     */
    String COLUMN_BYTES = "bytes";

    /**
     * Traffic sum (generic) aggregation value.
     */
    String TOTAL = "total";

    /**
     * Application traffic sum (generic) aggregation value.
     */
    String APPLICATION_TOTAL = "applicationTotal";

    /**
     * This is the suffix for total traffic query parameter.
     */
    String TOTAL_URI_SUFFIX = "totalSuffix";

    /**
     * This is the suffix for application traffic query parameter.
     */
    String APPLICATION_TOTAL_URI_SUFFIX = "applicationTotalSuffix";

    /**
     * This is the suffix for total traffic after a specific date query parameter.
     */
    String TOTAL_AFTER_DATE_SUFFIX = "totalAfterDateSuffix";

    /**
     * This is the suffix for application traffic total after a specific date query parameter.
     */
    String APPLICATION_TOTAL_AFTER_DATE_SUFFIX = "applicationTotalAfterDateSuffix";

    /**
     * This is the statistics union query parameter.
     */
    String STATS_UNION_QUERY = "statsUnionQuery";

    /**
     * Database table name for querying.
     *
     * @return the database name.
     */
    String getDatabaseName();

    /**
     * Gets the content uri for the implementation.
     *
     * @return uri
     */
    Uri getContentUri();
}
