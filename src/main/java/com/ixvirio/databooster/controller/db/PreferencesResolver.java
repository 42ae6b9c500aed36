package com.ixvirio.databooster.controller.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.util.LruCache;

/**
 * The preference resolver.
 */
public final class PreferencesResolver {

    /**
     * preferences storage and cache.
     */
    private static LruCache<String, String> simpleCache = new LruCache<String, String>(1048576);

    /**
     * Constructor.
     */
    private PreferencesResolver() {

        // No instances.
    }

    /**
     * Caches and returns content values.
     *
     * @param key of the cache.
     * @param value the value to cache.
     * @return the content values containing the cached key/value pair.
     */
    private static ContentValues cacheAndGetValues(final String key, final String value) {

        // LruCache counts each entry as 1 by default, so the limit is 1048576 entries, not bytes.
        // The cache is written before the caller's insert runs, so getString in this process sees
        // the new value even before the provider stores it.
        simpleCache.put(key, value);
        ContentValues cv = new ContentValues();
        cv.put(SimpleDataTable.COLUMN_KEY, key);
        cv.put(SimpleDataTable.COLUMN_VALUE, value);
        return cv;
    }

    /**
     * Remove a specific key/value from storage and cache.
     *
     * @param resolver - the content resolver to use for db update requests.
     * @param key - to remove from storage and cache.
     */
    public static void remove(final ContentResolver resolver, final String key) {

        // The cache entry is dropped first, so a later getString misses and falls through to the
        // database instead of returning the removed value.
        simpleCache.remove(key);
        resolver.delete(SimpleDataTable.CONTENT_URI, SimpleDataTable.COLUMN_KEY + " = ?", new String[] { key });
    }

    /**
     * Remove specific keys/values from storage and cache.
     *
     * @param resolver - the content resolver to use for db update requests.
     * @param keys - to remove from storage and cache.
     */
    public static void remove(final ContentResolver resolver, final String[] keys) {

        // Each key is deleted with its own provider call, with no batching. An empty array does
        // nothing.
        for (String key : keys) {
            simpleCache.remove(key);
            resolver.delete(SimpleDataTable.CONTENT_URI, SimpleDataTable.COLUMN_KEY + " = ?", new String[] { key });
        }
    }

    /**
     * Puts a string for the given key into the preferences storage and cache.
     *
     * @param resolver - the content resolver to use for db update requests.
     * @param key - to store the value under.
     * @param value - the value to store.
     */
    public static void putString(final ContentResolver resolver, final String key, final String value) {

        // Every put goes through cacheAndGetValues, so all types are stored as text and the
        // getters parse them back.
        resolver.insert(SimpleDataTable.CONTENT_URI, cacheAndGetValues(key, value));
    }

    /**
     * Puts an int for the given key into the preferences storage and cache.
     *
     * @param resolver - the content resolver to use for db update requests.
     * @param key - to store the value under.
     * @param value - the value to store.
     */
    public static void putInt(final ContentResolver resolver, final String key, final int value) {

        // For example, 42 is stored as "42" and read back with Integer.valueOf.
        resolver.insert(SimpleDataTable.CONTENT_URI, cacheAndGetValues(key, String.valueOf(value)));
    }

    /**
     * Puts a long for the given key into the preferences storage and cache.
     *
     * @param resolver - the content resolver to use for db update requests.
     * @param key - to store the value under.
     * @param value - the value to store.
     */
    public static void putLong(final ContentResolver resolver, final String key, final long value) {

        resolver.insert(SimpleDataTable.CONTENT_URI, cacheAndGetValues(key, String.valueOf(value)));
    }

    /**
     * Puts a boolean for the given key into the preferences storage and cache.
     *
     * @param resolver - the content resolver to use for db update requests.
     * @param key - to store the value under.
     * @param value - the value to store.
     */
    public static void putBoolean(final ContentResolver resolver, final String key, final boolean value) {

        // Stored as "true" or "false". Boolean.valueOf turns any other text into false.
        resolver.insert(SimpleDataTable.CONTENT_URI, cacheAndGetValues(key, String.valueOf(value)));
    }

    /**
     * Gets the String value for the given key, first from the cache, then from the db.
     *
     * @param resolver - the content resolver to use for db queries.
     * @param key - to look into the cache and/or db.
     *
     * @return the string value or null when nothing found.
     */
    private static String getString(final ContentResolver resolver, final String key) {

        // A null from the cache means a miss. A value found in the database is not put back into
        // the cache, so every miss queries the provider again.
        String res = simpleCache.get(key);
        if (res == null) {
            Cursor cRes = null;
            try {
                cRes = resolver.query(SimpleDataTable.CONTENT_URI, new String[] { SimpleDataTable.COLUMN_VALUE }, SimpleDataTable.COLUMN_KEY + " = ?",
                        new String[] { key }, null);
                // A null cursor or an empty result leaves res null. If several rows match, only
                // the first is read.
                if (cRes != null && cRes.getCount() != 0) {
                    cRes.moveToFirst();
                    res = cRes.getString(0);
                }
            }
            finally {
                // The cursor is closed on every path, including when query or getString throws.
                closeCursorSafely(cRes);
            }
        }
        return res;
    }

    /**
     * Check if there is any value for given key.
     *
     * @param resolver - the content resolver to use for db queries.
     * @param key - to look for the value.
     *
     * @return true when there is value otherwise false.
     */
    public static boolean contains(final ContentResolver resolver, final String key) {

        // A key stored only in the database still counts, because getString falls back to the
        // query.
        return getString(resolver, key) != null;
    }

    /**
     * Gets the integer value for the given key. Returns 0 if the key is not found.
     *
     * @param resolver - the content resolver to use for db queries.
     * @param key - to look for the value.
     */
    public static int getInt(final ContentResolver resolver, final String key) {

        String res = getString(resolver, key);
        // A missing key and a stored "0" both give 0. Text that is not an int throws
        // NumberFormatException, for example a value above the int range stored through putLong.
        return (res == null) ? 0 : Integer.valueOf(res);
    }

    /**
     * Gets the long value for the given key. Returns 0 if the key is not found.
     *
     * @param resolver - the content resolver to use for db queries.
     * @param key - to look for the value.
     */
    public static long getLong(final ContentResolver resolver, final String key) {

        String res = getString(resolver, key);
        // A missing key gives 0. Text that is not a long throws NumberFormatException.
        return (res == null) ? 0 : Long.valueOf(res);
    }

    /**
     * Gets the boolean value for the given key. Returns false if the key is not found.
     *
     * @param resolver - the content resolver to use for db queries.
     * @param key - to look for the value.
     *
     * @return the value if exists or false otherwise.
     */
    public static boolean getBoolean(final ContentResolver resolver, final String key) {

        String res = getString(resolver, key);
        // Only "true", in any letter case, gives true.
        return (res == null) ? false : Boolean.valueOf(res);
    }

    /**
     * Gets the boolean value for the given key. Returns the default value if the key is not found.
     *
     * @param resolver - the content resolver to use for db queries.
     * @param key - to look for the value.
     * @param defaultValue - the default value to return.
     */
    public static boolean getBoolean(final ContentResolver resolver, final String key, final boolean defaultValue) {

        String res = getString(resolver, key);
        // The default applies only when the key is missing, not when the stored text is something
        // other than a boolean.
        return (res != null) ? Boolean.valueOf(res) : defaultValue;
    }

    /**
     * Gets the integer value for the given key. Returns the default value if the key is not found.
     *
     * @param resolver - the content resolver to use for db queries.
     * @param key - to look for the value.
     * @param defaultValue - the default value to return.
     */
    public static int getInt(final ContentResolver resolver, final String key, final int defaultValue) {

        String res = getString(resolver, key);
        // The default covers only a missing key. Unparsable text still throws.
        return (res != null) ? Integer.valueOf(res) : defaultValue;
    }

    /**
     * Gets the long value for the given key. Returns the default value if the key is not found.
     *
     * @param resolver - the content resolver to use for db queries.
     * @param key - to look for the value.
     * @param defaultValue - the default value to return.
     */
    public static long getLong(final ContentResolver resolver, final String key, final long defaultValue) {

        String res = getString(resolver, key);
        return (res != null) ? Long.valueOf(res) : defaultValue;
    }

    /**
     * Gets the String value for the given key. Returns the default value if the key is not found.
     *
     * @param resolver - the content resolver to use for db queries.
     * @param key - to look for the value.
     * @param defaultValue - the default value to return.
     *
     * @return the string value or the default value when nothing found.
     */
    public static String getString(final ContentResolver resolver, final String key, final String defaultValue) {

        String res = getString(resolver, key);
        return (res != null) ? res : defaultValue;
    }

    /**
     * Safely close cursor and handle NULL.
     *
     * @param cursor to close.
     */
    public static void closeCursorSafely(final Cursor cursor) {

        // Skips null and already closed cursors, so it can be called in a finally block whatever
        // happened before.
        if ((cursor != null) && (!cursor.isClosed())) {
            cursor.close();
        }
    }
}
