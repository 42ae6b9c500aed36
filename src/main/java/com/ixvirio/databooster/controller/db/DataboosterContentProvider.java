/*
 * Stores the app's data in one SQLite database and exposes it through content URIs. The tables are
 * a key-value table, a per-SSID speed table, a latest-bytes-per-uid table and two per-uid,
 * per-date byte tables described by TrafficTable objects, plus read-only sum queries over the last
 * two. Every public entry point maps the URI to a code through a static UriMatcher and switches on
 * it. The TrafficTable instances supply table names for the matcher, the schema and the SQL alike.
 * Writes use "insert or replace" prepared statements and then notify observers of the URI, and
 * plain table cursors are registered for those notifications. The nested helper creates the schema
 * and, on a version change, rebuilds it, carrying over only the key-value and speed rows.
 */
package com.ixvirio.databooster.controller.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.ixvirio.databooster.controller.DBLogger;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The DataboosterContentProvider
 * 
 */
public class DataboosterContentProvider extends ContentProvider {

    /**
     * Shared logger; every exception caught in this provider is passed to L.e and not rethrown.
     */
    private static final DBLogger L = DBLogger.getLogger(DataboosterContentProvider.class.getSimpleName());

    // authority definition
    public static final String AUTHORITY = "com.ixvirio.databooster.controller.db.DataboosterContentProvider";

    // database name
    private static final String DATABASE_NAME = "databooster.db";

    // database schema version
    private static final int DATABASE_VERSION = 16;

    /**
     * mime type definition for SimpleData table
     */
    private static final String SIMPLE_DATA_MIME_TYPE = "vnd.android.cursor.dir/vnd.databooster.simpledata";

    /**
     * mime type for wifi speed
     */
    private static final String WIFI_SPEED_MIME_TYPE = "vnd.android.cursor.dir/vnd.databooster.wifispeed";

    /**
     * mime type for 'lastTrafficStats' - application statistics
     */
    private static final String LAST_TRAFFIC_MIME_TYPE = "vnd.android.cursor.dir/vnd.databooster.lastTrafficStats";
    
    /**
     * mime type for 'testWifi' - application statistics
     */
    private static final String TEST_WIFI_MIME_TYPE = "vnd.android.cursor.dir/vnd.databooster.testWifi";

    /**
     * mime type for 'testMobile' - application statistics
     */
    private static final String TEST_MOBILE_MIME_TYPE = "vnd.android.cursor.dir/vnd.databooster.testMobile";
    
    /**
     * "insert or replace into" string
     */
    private static final String INSERT_OR_REPLACE_INTO = "insert or replace into ";

    /**
     * Table descriptors created once per process and shared by the URI matcher, the SQL builders
     * and the nested helper's schema strings, so each traffic table's URI path always equals its
     * SQL table name.
     */
    private static final TrafficTable wifiStatsTable = new WifiTrafficTable();
    private static final TrafficTable mobileStatsTable = new MobileTrafficTable();
    private static final TrafficTable lastStatsTable = new LastTrafficTable();
    
    /**
     * Set in onCreate; every query and write opens the database through it, so no other method may
     * run before onCreate.
     */
    private DatabaseHelper dbOpenHelper;

    /**
     * Match codes returned by uriMatcher; only their distinctness matters, and a code must appear
     * in the switch of every method that should accept it, since unmatched codes fall to the
     * default branch.
     */
    private static final int CODE_SIMPLE_DATA_TABLE = 18;

    private static final int CODE_WIFI_SPEED_TABLE = 19;

    private static final int CODE_TRAFFIC_STATS_LAST = 21;

    private static final int CODE_WIFI_STATS = 23;

    private static final int CODE_MOBILE_STATS = 24;

    private static final int CODE_TOTAL_WIFI = 25;

    private static final int CODE_TOTAL_MOBILE = 26;

    private static final int CODE_TOTAL_APPLICATION_WIFI = 27;

    private static final int CODE_TOTAL_APPLICATION_MOBILE = 28;

    private static final int CODE_TOTAL_APPLICATION_WIFI_AFTER_DATE = 29;

    private static final int CODE_TOTAL_APPLICATION_MOBILE_AFTER_DATE = 30;

    private static final int CODE_TOTAL_WIFI_AFTER_DATE = 31;

    private static final int CODE_TOTAL_MOBILE_AFTER_DATE = 32;

    private static final UriMatcher uriMatcher;
    static {
        // NO_MATCH makes match return -1 for the root and for any unregistered path, which reaches
        // the default branch of each switch.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // add the lastStatsTable case
        uriMatcher.addURI(AUTHORITY, lastStatsTable.getDatabaseName(), CODE_TRAFFIC_STATS_LAST);
        // add the wifi stats table test case
        uriMatcher.addURI(AUTHORITY, wifiStatsTable.getDatabaseName(), CODE_WIFI_STATS);
        // add the mobile stats table test case
        uriMatcher.addURI(AUTHORITY, mobileStatsTable.getDatabaseName(), CODE_MOBILE_STATS);
        // add simple data table case
        uriMatcher.addURI(AUTHORITY, "simpleData", CODE_SIMPLE_DATA_TABLE);
        // add WifiSpeed table case
        uriMatcher.addURI(AUTHORITY, "wifiTestData", CODE_WIFI_SPEED_TABLE);
        // Two-segment paths select aggregate queries rather than a table; for example
        // testMobile/totalAfterDateSuffix matches CODE_TOTAL_MOBILE_AFTER_DATE (32). These codes
        // are handled only by query, and delete, insert and getType treat them as unknown.
        uriMatcher.addURI(AUTHORITY, wifiStatsTable.getDatabaseName() + '/'
                + "totalSuffix", CODE_TOTAL_WIFI);
        uriMatcher.addURI(AUTHORITY, mobileStatsTable.getDatabaseName() + '/'
                + "totalSuffix", CODE_TOTAL_MOBILE);
        // add application total wifi urls
        uriMatcher.addURI(AUTHORITY, wifiStatsTable.getDatabaseName() + '/'
                + "applicationTotalSuffix", CODE_TOTAL_APPLICATION_WIFI);
        // add application total mobile urls
        uriMatcher.addURI(AUTHORITY, mobileStatsTable.getDatabaseName() + '/'
                + "applicationTotalSuffix", CODE_TOTAL_APPLICATION_MOBILE);
        // add application total wifi after date urls
        uriMatcher.addURI(AUTHORITY, wifiStatsTable.getDatabaseName() + '/'
                + "applicationTotalAfterDateSuffix", CODE_TOTAL_APPLICATION_WIFI_AFTER_DATE);
        // add total after date wifi urls
        uriMatcher.addURI(AUTHORITY, wifiStatsTable.getDatabaseName() + '/'
                + "totalAfterDateSuffix", CODE_TOTAL_WIFI_AFTER_DATE);
        // add application after date total mobile urls
        uriMatcher.addURI(AUTHORITY, mobileStatsTable.getDatabaseName() + '/'
                + "applicationTotalAfterDateSuffix", CODE_TOTAL_APPLICATION_MOBILE_AFTER_DATE);
        // add total after date mobile urls
        uriMatcher.addURI(AUTHORITY, mobileStatsTable.getDatabaseName() + '/'
                + "totalAfterDateSuffix", CODE_TOTAL_MOBILE_AFTER_DATE);
    }

    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the file; the database is created, opened or
        // upgraded on the first getReadableDatabase or getWritableDatabase call.
        dbOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Deletes from one of the five plain tables using the caller's selection. It is synchronized
     * like insert and query, so these calls do not overlap on one provider instance. Aggregate and
     * unknown URIs throw into the catch below, so the caller gets 0 and no notification is sent.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        int rowDeletedCount = 0;
        try {
            switch (uriMatcher.match(uri)) {
                case CODE_SIMPLE_DATA_TABLE:
                    rowDeletedCount = db.delete("simpleData", selection, selectionArgs);
                    break;

                case CODE_WIFI_SPEED_TABLE:
                    rowDeletedCount = db.delete("wifiTestData", selection, selectionArgs);
                    break;

                case CODE_TRAFFIC_STATS_LAST:
                    rowDeletedCount = db.delete(lastStatsTable.getDatabaseName(), selection, selectionArgs);
                    break;

                case CODE_WIFI_STATS:
                    rowDeletedCount = db.delete(wifiStatsTable.getDatabaseName(), selection, selectionArgs);
                    break;

                case CODE_MOBILE_STATS:
                    rowDeletedCount = db.delete(mobileStatsTable.getDatabaseName(), selection, selectionArgs);
                    break;

                default:
                    throw new IllegalArgumentException("[delete] Unknown URI : " + uri);
            }
            // notify all observers about the data changes
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            // Every failure, including an unknown URI, is only logged, and the count returned is
            // whatever was assigned before it, 0 if the delete itself did not complete.
            L.e(e);
        }
        return rowDeletedCount;
    }

    /**
     * Returns a directory MIME type for the five plain tables only. Unlike delete, insert and
     * query, it has no catch, so an aggregate or unknown URI throws IllegalArgumentException to
     * the caller.
     */
    @Override
    public String getType(Uri uri) {
        String type;
        switch (uriMatcher.match(uri)) {
            case CODE_SIMPLE_DATA_TABLE:
                type = SIMPLE_DATA_MIME_TYPE;
                break;

            case CODE_WIFI_SPEED_TABLE:
                type = WIFI_SPEED_MIME_TYPE;
                break;

            case CODE_TRAFFIC_STATS_LAST:
                type = LAST_TRAFFIC_MIME_TYPE;
                break;
                
            case CODE_WIFI_STATS:
                type = TEST_WIFI_MIME_TYPE;
                break;
                
            case CODE_MOBILE_STATS:
                type = TEST_MOBILE_MIME_TYPE;
                break;

            default:
                throw new IllegalArgumentException("[getType] Unknown URI : " + uri);
        }
        return type;
    }

    /**
     * Routes the values to a table-specific writer whose keys initialValues must contain. The
     * result is always null. Failures, including a missing numeric key whose null fails to unbox,
     * are logged, and then no observer is notified.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues initialValues) {
        try {
            switch (uriMatcher.match(uri)) {
                case CODE_SIMPLE_DATA_TABLE:
                    insertSimpleData(initialValues);
                    break;

                case CODE_WIFI_SPEED_TABLE:
                    insertWifiSpeedData(initialValues);
                    break;

                case CODE_TRAFFIC_STATS_LAST:
                    insertLastAppTrafficData(lastStatsTable, initialValues);
                    break;

                case CODE_WIFI_STATS:
                    insertAppTrafficData(wifiStatsTable, initialValues);
                    break;

                case CODE_MOBILE_STATS:
                    insertAppTrafficData(mobileStatsTable, initialValues);
                    break;

                default:
                    throw new IllegalArgumentException("[insert] Unknown URI : " + uri);
            }
            // notify all observers about the data changes
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            L.e(e);
        }
        return null;
    }

    /**
     * Writes into a per-date traffic table with "insert or replace … SELECT". uid, bytes and date
     * are spliced in as numeric literals, and sim is bound as the only parameter. statsUnionQuery
     * is appended verbatim after the select list, so it supplies the clauses that follow and
     * decides how many rows are written. For example, uid 10123, bytes 500 and date 1000 build
     * "insert or replace into testMobile SELECT 10123 AS uid, 500 AS bytes, 1000 AS date, ? AS sim
     * " followed by that tail.
     */
    private void insertAppTrafficData(TrafficTable trafficTable, ContentValues initialValues) {
        String sim = initialValues.getAsString("sim");
        long bytes = initialValues.getAsLong("bytes");
        int uid = initialValues.getAsInteger("uid");
        long date = initialValues.getAsLong("date");
        String statsUnionQuery = initialValues.getAsString("statsUnionQuery");

        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // With no column list, the selected values fill columns by position, so they must stay in
        // the table's order uid, bytes, date, sim. The unique (uid, date, sim) constraint makes a
        // repeated triple overwrite bytes rather than add to it.
        SQLiteStatement sqLiteStatement = db.compileStatement(INSERT_OR_REPLACE_INTO + trafficTable.getDatabaseName()
                + " SELECT " + uid + " AS " + "uid" + ", " + bytes + " AS "
                + "bytes" + ", " + date + " AS " + "date" + ", ? AS "
                + "sim" + " " + statsUnionQuery);
        sqLiteStatement.bindString(1, sim);
        sqLiteStatement.execute();
        sqLiteStatement.close();
    }

    /**
     * Same statement shape without a date column, matching the uid, bytes, sim order of
     * lastTrafficStats. Because uid is that table's primary key, replace keeps at most one row per
     * uid, holding the last bytes value written.
     */
    private void insertLastAppTrafficData(TrafficTable trafficTable, ContentValues initialValues) {
        String sim = initialValues.getAsString("sim");
        long bytes = initialValues.getAsLong("bytes");
        int uid = initialValues.getAsInteger("uid");
        String statsUnionQuery = initialValues.getAsString("statsUnionQuery");

        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        SQLiteStatement sqLiteStatement = db.compileStatement(INSERT_OR_REPLACE_INTO + trafficTable.getDatabaseName()
                + " SELECT " + uid + " AS " + "uid" + ", " + bytes + " AS "
                + "bytes" + ", ? AS "
                + "sim" + " " + statsUnionQuery);
        sqLiteStatement.bindString(1, sim);
        sqLiteStatement.execute();
        sqLiteStatement.close();
    }

    /**
     * Stores one speed sample. ssid is unique in wifiTestData, so a new sample for a known ssid
     * replaces the old row, which SQLite does by deleting and reinserting it under a new _id. A
     * missing ssid makes bindString throw, and a missing speed or timestamp fails to unbox; both
     * end in insert's catch.
     */
    private void insertWifiSpeedData(ContentValues initialValues) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        SQLiteStatement sqLiteStatement = db.compileStatement(INSERT_OR_REPLACE_INTO + "wifiTestData" + "("
                + "ssid" + ", " + "speed" + ", "
                + "timestamp" + ") " + "values (?, ?, ?)");
        sqLiteStatement.bindString(1, initialValues.getAsString("ssid"));
        sqLiteStatement.bindLong(2, initialValues.getAsLong("speed"));
        sqLiteStatement.bindLong(3, initialValues.getAsLong("timestamp"));
        sqLiteStatement.execute();
        sqLiteStatement.close();
    }

    /**
     * Upserts one key-value pair; key is unique, so writing an existing key replaces its value.
     * Both values are bound with bindString, which throws on null even though the value column
     * allows it.
     */
    private void insertSimpleData(ContentValues initialValues) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        SQLiteStatement sqLiteStatement = db.compileStatement(INSERT_OR_REPLACE_INTO + "simpleData"
                + "(" + "key" + ", " + "value" + ") " + "values (?, ?)");

        sqLiteStatement.bindString(1, initialValues.getAsString("key"));
        sqLiteStatement.bindString(2, initialValues.getAsString("value"));
        sqLiteStatement.execute();
        sqLiteStatement.close();
    }

    /**
     * Plain table URIs run a normal query with the caller's projection, selection, arguments and
     * order. Their cursor is registered so the notifyChange calls in insert and delete reach its
     * observers. Aggregate URIs ignore projection, selection and sortOrder. The after-date
     * variants use only selectionArgs, which must hold exactly one value, the exclusive lower date
     * bound. On any exception, including an unknown URI, null is returned.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = null;
        try {
            switch (uriMatcher.match(uri)) {
                case CODE_SIMPLE_DATA_TABLE:
                    // db is declared in the first case and reused by the later ones, because all
                    // cases share one switch scope.
                    SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
                    c = db.query("simpleData", projection, selection, selectionArgs, null, null,
                            sortOrder);
                    break;

                case CODE_WIFI_SPEED_TABLE:
                    db = dbOpenHelper.getReadableDatabase();
                    c = db.query("wifiTestData", projection, selection, selectionArgs, null, null,
                            sortOrder);
                    break;

                case CODE_TRAFFIC_STATS_LAST:
                    db = dbOpenHelper.getReadableDatabase();
                    c = db.query(lastStatsTable.getDatabaseName(), projection, selection, selectionArgs, null, null,
                            sortOrder);
                    break;

                case CODE_WIFI_STATS:
                    db = dbOpenHelper.getReadableDatabase();
                    c = db.query(wifiStatsTable.getDatabaseName(), projection, selection, selectionArgs, null, null,
                            sortOrder);
                    break;

                case CODE_MOBILE_STATS:
                    db = dbOpenHelper.getReadableDatabase();
                    c = db.query(mobileStatsTable.getDatabaseName(), projection, selection, selectionArgs, null, null,
                            sortOrder);
                    break;

                // aggregate cursors are returned without a notification uri
                case CODE_TOTAL_WIFI:
                    c = getTotalsCursor(wifiStatsTable);
                    return c;

                case CODE_TOTAL_MOBILE:
                    c = getTotalsCursor(mobileStatsTable);
                    return c;

                case CODE_TOTAL_APPLICATION_WIFI:
                    c = getApplicationsStatsCursor(wifiStatsTable);
                    return c;

                case CODE_TOTAL_APPLICATION_MOBILE:
                    c = getApplicationsStatsCursor(mobileStatsTable);
                    return c;

                // selectionArgs pass straight through as the bound date; new String[] {"1000"}
                // keeps only rows whose date exceeds 1000.
                case CODE_TOTAL_APPLICATION_WIFI_AFTER_DATE:
                    c = getApplicationsStatsCursorAfterDate(wifiStatsTable, selectionArgs);
                    return c;

                case CODE_TOTAL_APPLICATION_MOBILE_AFTER_DATE:
                    c = getApplicationsStatsCursorAfterDate(mobileStatsTable, selectionArgs);
                    return c;

                case CODE_TOTAL_WIFI_AFTER_DATE:
                    c = getTotalsCursorAfterDate(wifiStatsTable, selectionArgs);
                    return c;

                case CODE_TOTAL_MOBILE_AFTER_DATE:
                    c = getTotalsCursorAfterDate(mobileStatsTable, selectionArgs);
                    return c;

                default:
                    throw new IllegalArgumentException("[query] Unknown URI " + uri);
            }
            // Reached only by the five plain-table cases, because every aggregate case returns
            // early.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            L.e(e);
        }
        return c;
    }

    /**
     * Groups the whole table by uid and sums bytes into applicationTotal. Rows (uid 5, 100), (5,
     * 50) and (7, 20) give (5, 150) and (7, 20), and an empty table gives an empty cursor.
     */
    private Cursor getApplicationsStatsCursor(TrafficTable trafficTable) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        return db.rawQuery("SELECT " + "uid" + "," + "sum(" + "bytes" + ") as "
                + "applicationTotal" + " FROM " + trafficTable.getDatabaseName() + " GROUP BY "
                + "uid", null);
    }

    /**
     * Always yields exactly one row with column total. SQL sum over no rows is NULL, not 0, so
     * readers must handle a null total.
     */
    private Cursor getTotalsCursor(TrafficTable trafficTable) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        return db.rawQuery("select sum(" + "bytes" + ") as " + "total" + " from "
                + trafficTable.getDatabaseName(), null);
    }

    /**
     * Same grouping, counting only rows whose date is strictly greater than the bound string. The
     * integer affinity of the date column makes SQLite compare a numeric string such as "1000" as
     * a number.
     */
    private Cursor getApplicationsStatsCursorAfterDate(TrafficTable trafficTable, String[] selectionArgs) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        return db.rawQuery("SELECT " + "uid" + "," + "sum(" + "bytes" + ") as "
                + "applicationTotal" + " FROM " + trafficTable.getDatabaseName() + " WHERE "
                + "date" + " > ? GROUP BY " + "uid", selectionArgs);
    }

    /**
     * Single-row total restricted to date > bound; as in getTotalsCursor, total is NULL when no
     * row passes the filter.
     */
    private Cursor getTotalsCursorAfterDate(TrafficTable trafficTable, String[] selectionArgs) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        return db.rawQuery("select sum(" + "bytes" + ") as " + "total" + " from "
                + trafficTable.getDatabaseName() + " WHERE " + "date" + " > ?", selectionArgs);
    }

    /**
     * Updates are not supported: nothing is written, no observer is notified and the count is
     * always 0. Changes go through insert, whose replace semantics overwrite existing rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Owns the schema: the string constants are concatenated into CREATE TABLE statements, which
     * onCreate runs for a new file and onUpgrade runs after dropping the tables.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String CREATE_TABLE = "create table ";
        private static final String DROP_IF_EXIST = "DROP TABLE IF EXISTS ";
        /**
         * Ends with a comma so the next column or the unique clause can follow directly. The
         * lastTrafficStats statement expands to "create table lastTrafficStats (uid integer
         * primary key,bytes integer not null default 0,sim text not null,unique (uid));".
         */
        private static final String INTEGER_NOT_NULL = " integer not null default 0,";
        private static final String UNIQUE = "unique (";
        private static final String CREATE_TABLE_LAST_TRAFFIC_STATS_WIFI = CREATE_TABLE
                + lastStatsTable.getDatabaseName() + " (" + "uid"
                + " integer primary key,"
                + "bytes" + INTEGER_NOT_NULL + "sim" + " text not null," + UNIQUE
                + "uid" + ")" + ");";
        /**
         * Same layout as the mobile table below; both must keep uid, bytes, date, sim in this
         * order because insertAppTrafficData inserts by position.
         */
        private static final String CREATE_TABLE_TEST_WIFI = CREATE_TABLE + wifiStatsTable.getDatabaseName() + " ("
                + "uid" + INTEGER_NOT_NULL
                + "bytes" + INTEGER_NOT_NULL
                + "date" + INTEGER_NOT_NULL
                + "sim" + " text not null," + UNIQUE
                + "uid" + ","
                + "date" + ","
                + "sim" + ")" + ");";
        private static final String CREATE_TABLE_TEST_MOBILE = CREATE_TABLE + mobileStatsTable.getDatabaseName() + " ("
                + "uid" + INTEGER_NOT_NULL
                + "bytes" + INTEGER_NOT_NULL
                + "date" + INTEGER_NOT_NULL
                + "sim" + " text not null," + UNIQUE
                + "uid" + ","
                + "date" + ","
                + "sim" + ")" + ");";
        /**
         * _id is AUTOINCREMENT, so ids are never reused, and the unique key column is what
         * insertSimpleData's replace resolves on.
         */
        private static final String CREATE_TABLE_SIMPLE_DATA = CREATE_TABLE + "simpleData" + " (" + "_id"
                + " INTEGER PRIMARY KEY ASC AUTOINCREMENT," + "key" + " text not null, "
                + "value" + " text, " + UNIQUE + "key" + ")" + ");";
        private static final String CREATE_TABLE_WIFI_SPEED = CREATE_TABLE + "wifiTestData" + " (" + "_id"
                + " INTEGER PRIMARY KEY ASC AUTOINCREMENT," + "ssid" + " text not null, "
                + "speed" + " integer, " + "timestamp" + " integer, " + UNIQUE
                + "ssid" + ")" + ");";

        DatabaseHelper(Context context) {
            // Passing DATABASE_VERSION makes SQLiteOpenHelper call onCreate for a new file and
            // onUpgrade when the stored version is lower, so raising the constant triggers the
            // rebuild below.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // None of the five tables references another, so their creation order is free.
            db.execSQL(CREATE_TABLE_SIMPLE_DATA);
            db.execSQL(CREATE_TABLE_WIFI_SPEED);

            db.execSQL(CREATE_TABLE_LAST_TRAFFIC_STATS_WIFI);
            db.execSQL(CREATE_TABLE_TEST_WIFI);
            db.execSQL(CREATE_TABLE_TEST_MOBILE);
        }

        /**
         * Rebuilds the schema instead of migrating it. The rows of simpleData and wifiTestData are
         * read into memory first, all five tables are dropped and recreated, and the saved rows
         * are reinserted, while the three traffic tables start empty. The reads must come before
         * the drops, since the old rows are gone afterwards.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                db.setVersion(oldVersion);

                Collection<ContentValues> speedResultsValues = getWifiSpeedValues(db);
                Collection<ContentValues> simpleDataValues = getSimpleDataValues(db);
                db.execSQL(DROP_IF_EXIST + "simpleData");
                db.execSQL(DROP_IF_EXIST + "wifiTestData");
                db.execSQL(DROP_IF_EXIST + lastStatsTable.getDatabaseName());
                db.execSQL(DROP_IF_EXIST + wifiStatsTable.getDatabaseName());
                db.execSQL(DROP_IF_EXIST + mobileStatsTable.getDatabaseName());
                onCreate(db);
                db.setVersion(newVersion);
                // Reinsertion follows onCreate so the rows land in the new tables; the saved rows
                // carry no _id, so fresh ids are assigned.
                insertOldTableValues(db, simpleDataValues, "simpleData");
                insertOldTableValues(db, speedResultsValues, "wifiTestData");
            } catch (Exception e) {
                // Failures are only logged, and onUpgrade returns normally either way.
                L.e(e);
            }
        }

        /**
         * Inserts each saved row with db.insert, which returns -1 for a failed or conflicting row
         * rather than throwing, so one bad row does not stop the others.
         */
        private void insertOldTableValues(SQLiteDatabase db, Collection<ContentValues> oldValues, String tableName) {
            if (oldValues.size() > 0) {
                for (ContentValues value : oldValues) {
                    db.insert(tableName, null, value);
                }
            }
        }

        /**
         * Copies the ssid, speed and timestamp of every wifiTestData row into ContentValues,
         * leaving out _id. An SQLException, such as a missing table, is logged, and the rows
         * collected so far are returned, possibly none.
         */
        private Collection<ContentValues> getWifiSpeedValues(SQLiteDatabase db) {
            Collection<ContentValues> speedResultsValues = new ArrayList<ContentValues>();
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT * from " + "wifiTestData", null);
                if (c.getCount() > 0) {
                    while (c.moveToNext()) {
                        ContentValues val = new ContentValues();
                        val.put("ssid",
                                c.getString(c.getColumnIndex("ssid")));
                        val.put("speed",
                                c.getLong(c.getColumnIndex("speed")));
                        val.put("timestamp",
                                c.getLong(c.getColumnIndex("timestamp")));
                        speedResultsValues.add(val);
                    }
                }
            } catch (SQLException e) {
                L.e(e);
            } finally {
                // The cursor goes to PreferencesResolver.closeCursorSafely on both the normal and
                // the exception path; c is still null if rawQuery itself threw.
                PreferencesResolver.closeCursorSafely(c);
            }
            return speedResultsValues;
        }

        /**
         * Same copy for simpleData, keeping key and value; a NULL value is read back as null and
         * carried over, since that column allows it.
         */
        private Collection<ContentValues> getSimpleDataValues(SQLiteDatabase db) {
            Collection<ContentValues> simpleDataValues = new ArrayList<ContentValues>();
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT * from " + "simpleData", null);
                if (c.getCount() > 0) {
                    while (c.moveToNext()) {
                        ContentValues val = new ContentValues();
                        val.put("key", c.getString(c.getColumnIndex("key")));
                        val.put("value",
                                c.getString(c.getColumnIndex("value")));
                        simpleDataValues.add(val);
                    }
                }
            } catch (SQLException e) {
                L.e(e);
            } finally {
                PreferencesResolver.closeCursorSafely(c);
            }
            return simpleDataValues;
        }

    }

}
