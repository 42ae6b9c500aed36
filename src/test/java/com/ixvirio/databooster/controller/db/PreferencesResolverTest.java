/*
 * Checks that PreferencesResolver writes through to the content provider under SimpleDataTable. A
 * long is stored and its raw row is looked up by key; then the value is read back, removed and
 * found absent.
 */
package com.ixvirio.databooster.controller.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesResolverTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void valueIsStoredInTheProviderAndReadBack() {
        // 5,000,000,000 is above Integer.MAX_VALUE, so any int conversion on the way would change
        // it.
        PreferencesResolver.putLong(resolver, "com.ixvirio.databooster.pref.dataplanused", 5000000000L);

        // The row is queried from the provider directly, not through PreferencesResolver and its
        // cache, so the assert shows that the write reached storage.
        Cursor cursor = resolver.query(SimpleDataTable.CONTENT_URI, null,
                SimpleDataTable.COLUMN_KEY + "=?", new String[] {"com.ixvirio.databooster.pref.dataplanused"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("5000000000", cursor.getString(cursor.getColumnIndex(SimpleDataTable.COLUMN_VALUE)));
        cursor.close();
        assertEquals(5000000000L, PreferencesResolver.getLong(resolver, "com.ixvirio.databooster.pref.dataplanused"));

        PreferencesResolver.remove(resolver, "com.ixvirio.databooster.pref.dataplanused");
        assertFalse(PreferencesResolver.contains(resolver, "com.ixvirio.databooster.pref.dataplanused"));
    }
}
