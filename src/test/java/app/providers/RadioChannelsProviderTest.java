/*
 * Exercises `RadioChannelsProvider` through the application's `ContentResolver`. It covers batch
 * inserts and change notification, then queries sorted by display name with creation and
 * modification timestamps, updates and deletes by item URI, and the region name lookup. Further
 * tests cover the replace, raw-SQL and limit options the provider reads from URI query parameters.
 * The last test builds a version 1 database by hand and checks that it is upgraded on first use.
 * The old rows are gone, new channels default to region -1, a regions table exists, and a
 * temp-file cleanup command with a fixed tag has been started.
 */
package app.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.providers.RadioChannelsProvider.RadioChannelsTable;
import app.providers.RadioChannelsProvider.RegionsTable;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.util.OperationBuilders;
import bratania.android.temp_file_provider.TempFilesCleanerService;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelsProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final Uri regions = ProviderUris.buildUri(app, RadioChannelsProvider.class, RegionsTable.class);
    /**
     * Table URIs built by the provider's own helper, so they match the authority and paths it
     * registers.
     */
    private final Uri channels = ProviderUris.buildUri(app, RadioChannelsProvider.class, RadioChannelsTable.class);

    /**
     * Takes column/value pairs, stores each value as a string, and returns the new row's URI or
     * null if the insert was refused.
     */
    private Uri insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return resolver.insert(uri, values);
    }

    private Cursor query(Uri uri, String selection) {
        return resolver.query(uri, null, selection, null, null);
    }

    private static Uri with(Uri uri, String parameter, String value) {
        // The provider reads its options from query parameters named with this fixed prefix,
        // followed by the option name.
        return uri.buildUpon().appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938." + parameter, value)
                .build();
    }

    @Test
    public void rowsAreInsertedReadInSortOrderUpdatedAndDeletedWithTimestamps() throws Exception {
        // Results come back in operation order, so index 1 holds the URI of the "Kaunas" row.
        Uri kaunas = resolver.applyBatch(regions.getAuthority(), OperationBuilders.toList(
                OperationBuilders.insert(regions).withValue("display_name", "vilnius").build(),
                OperationBuilders.insert(regions).withValue("display_name", "Kaunas").build(),
                OperationBuilders.insert(regions).withValue("display_name", "Alytus").build()))[1].uri;
        // The first recorded change notification is for the regions table URI.
        assertEquals(regions, shadowOf(resolver).getNotifiedUris().get(0).uri);

        // With no selection the rows come back ordered by display name: "Alytus" first, then
        // "Kaunas", with "vilnius" after them.
        try (Cursor c = query(regions, null)) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals("Alytus", c.getString(c.getColumnIndexOrThrow("display_name")));
            assertTrue(c.getLong(c.getColumnIndexOrThrow("_date_created")) > 0);
            assertTrue(c.getLong(c.getColumnIndexOrThrow("_date_modified")) > 0);
            c.moveToNext();
            assertEquals("Kaunas", c.getString(c.getColumnIndexOrThrow("display_name")));
        }

        ContentValues values = new ContentValues();
        values.put("display_name", "Kaunas m.");
        // Update and delete through the item URI each touch exactly that one row.
        assertEquals(1, resolver.update(kaunas, values, null, null));
        assertEquals("Kaunas m.", RadioChannelsProvider.getRegionName(app, ContentUris.parseId(kaunas)));
        assertEquals(1, resolver.delete(kaunas, null, null));
        try (Cursor c = query(regions, null)) {
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void replaceUseRawSqlAndLimitDoWhatTheUpdaterAndPlayerAsk() {
        // With replace on, an insert over an existing `_id` overwrites the row; a plain insert
        // over `_id` 5 returns null instead.
        Uri replace = with(regions, "replace", ProviderUris.TRUE);
        insert(replace, "_id", 5, "display_name", "Old");
        assertNull(insert(regions, "_id", 5, "display_name", "Conflict"));
        insert(replace, "_id", 5, "display_name", "New");
        try (Cursor c = query(regions, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("New", c.getString(c.getColumnIndexOrThrow("display_name")));
        }

        // Channel 1 belongs to region 5, which exists; channels 2 and 3 point at region 9, which
        // does not.
        insert(channels, "channel_id", 1, "region_id", 5);
        insert(channels, "channel_id", 2, "region_id", 9, "local_image_file", "/logo");
        insert(channels, "channel_id", 3, "region_id", 9);
        // With the raw-SQL option the selection is run as a whole statement. It finds the two
        // orphans, 2 and 3, ordered by id, so the first row is channel 2 with "/logo".
        try (Cursor c = query(with(channels, "use_raw_sql", ProviderUris.TRUE), "SELECT _id , local_image_file "
                + "FROM radio_channels WHERE region_id NOT IN ( SELECT _id FROM regions ) ORDER BY channel_id")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("/logo", c.getString(1));
        }

        // Two rows match `region_id = 9`, and the limit option caps the result at one.
        try (Cursor c = query(with(channels, "limit", "1"), "region_id = 9")) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void upgradesVersion1DatabaseToVersion2() {
        // Writes a version 1 database by hand under the provider's file name, with no `region_id`
        // column and no regions table.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("radio-channels.sqlite"), null);
        db.execSQL("CREATE TABLE radio_channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, _date_created INTEGER, "
                + "_date_modified INTEGER, channel_id INTEGER NOT NULL, display_name TEXT, local_image_file TEXT)");
        db.execSQL("INSERT INTO radio_channels (channel_id, display_name) VALUES (1, 'Old')");
        db.setVersion(1);
        db.close();

        // Opening the provider upgrades the file, and the old channel row does not survive.
        try (Cursor c = query(channels, null)) {
            assertEquals(0, c.getCount());
        }
        insert(channels, "channel_id", 2);
        // A channel inserted without a region gets `region_id` -1, and the regions table now
        // exists but is empty.
        try (Cursor c = query(channels, "region_id = -1"); Cursor r = query(regions, null)) {
            assertEquals(1, c.getCount());
            assertEquals(0, r.getCount());
        }

        // The upgrade also starts the temp-file cleaner with this exact tag.
        Intent cleaner = shadowOf(app).getNextStartedService();
        assertEquals(TempFilesCleanerService.ACTION_CLEAN_UP_TEMP_FILES, cleaner.getAction());
        assertEquals("e3561732-39d8-4887-8eb2-84f06046262f",
                cleaner.getStringExtra(TempFilesCleanerService.EXTRA_TEMP_FILE_TAG));
    }
}
