/*
 * Registers SettingsHomeSearchProvider under its authority and queries it with no projection,
 * selection or sort order. The query must return exactly one row, whose intent-target columns name
 * SettingsHomeActivity and the app's package.
 */
package com.xiaomi.mirror.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The OS settings search asks this app's provider and gets its home page as a result row
 * that opens SettingsHomeActivity, with the keywords of the page.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsSearchProviderTest {

    @Test
    public void searchAnswersWithTheHomePage() {
        Robolectric.setupContentProvider(SettingsHomeSearchProvider.class, "com.xiaomi.mirror.settings.search");
        // try-with-resources closes the cursor even when an assertion fails.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://com.xiaomi.mirror.settings.search"), null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("com.xiaomi.mirror.settings.SettingsHomeActivity", cursor.getString(
                    cursor.getColumnIndex(SettingsSearchProvider.SearchContract.SearchResultColumn.COLUMN_INTENT_TARGET_CLASS)));
            assertEquals("com.xiaomi.mirror", cursor.getString(
                    cursor.getColumnIndex(SettingsSearchProvider.SearchContract.SearchResultColumn.COLUMN_INTENT_TARGET_PACKAGE)));
        }
    }
}
