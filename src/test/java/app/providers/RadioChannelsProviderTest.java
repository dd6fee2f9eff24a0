package app.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.providers.RadioChannelsProvider.RadioChannelsTable;
import app.providers.RadioChannelsProvider.RegionsTable;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.temp_file_provider.TempFilesCleanerService;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelsProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final Uri regions = ProviderUris.buildUri(app, RadioChannelsProvider.class, RegionsTable.class);
    private final Uri channels = ProviderUris.buildUri(app, RadioChannelsProvider.class, RadioChannelsTable.class);

    private Uri insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return resolver.insert(uri, values);
    }

    private String column(Cursor c, String name) {
        return c.getString(c.getColumnIndexOrThrow(name));
    }

    @Test
    public void rowsAreInsertedReadInSortOrderUpdatedAndDeletedWithTimestamps() {
        final boolean[] notified = {false};
        resolver.registerContentObserver(regions, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                notified[0] = true;
            }
        });
        insert(regions, "display_name", "vilnius");
        Uri kaunas = insert(regions, "display_name", "Kaunas");
        insert(regions, "display_name", "Alytus");
        assertTrue(notified[0]);

        try (Cursor c = resolver.query(regions, null, null, null, null)) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals("Alytus", column(c, "display_name"));
            assertTrue(c.getLong(c.getColumnIndexOrThrow("_date_created")) > 0);
            assertTrue(c.getLong(c.getColumnIndexOrThrow("_date_modified")) > 0);
            c.moveToNext();
            assertEquals("Kaunas", column(c, "display_name"));
        }

        ContentValues values = new ContentValues();
        values.put("display_name", "Kaunas m.");
        values.put("_date_modified", 0);
        assertEquals(1, resolver.update(kaunas, values, null, null));
        values.remove("_date_modified");
        assertEquals(1, resolver.update(kaunas, values, null, null));
        try (Cursor c = resolver.query(kaunas, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("Kaunas m.", column(c, "display_name"));
            assertTrue(c.getLong(c.getColumnIndexOrThrow("_date_modified")) > 0);
        }

        assertEquals(1, resolver.delete(kaunas, null, null));
        try (Cursor c = resolver.query(regions, null, null, null, null)) {
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void replaceUseRawSqlAndLimitDoWhatTheUpdaterAndPlayerAsk() {
        Uri replace = regions.buildUpon().appendQueryParameter(
                "8f0c7dd3-8671-464d-982e-fa8d93658938.replace", ProviderUris.TRUE).build();
        insert(replace, "_id", 5, "display_name", "Old");
        assertNull(insert(regions, "_id", 5, "display_name", "Conflict"));
        insert(replace, "_id", 5, "display_name", "New");
        try (Cursor c = resolver.query(regions, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("New", column(c, "display_name"));
        }

        insert(channels, "channel_id", 1, "region_id", 5);
        insert(channels, "channel_id", 2, "region_id", 9, "local_image_file", "/logo");
        insert(channels, "channel_id", 3, "region_id", 9);
        Uri raw = channels.buildUpon().appendQueryParameter(
                "8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql", ProviderUris.TRUE).build();
        try (Cursor c = resolver.query(raw, null, "SELECT _id , local_image_file FROM radio_channels WHERE "
                + "region_id NOT IN ( SELECT _id FROM regions ) ORDER BY channel_id", null, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("/logo", column(c, "local_image_file"));
        }

        Uri limit = channels.buildUpon().appendQueryParameter(
                "8f0c7dd3-8671-464d-982e-fa8d93658938.limit", "1").build();
        try (Cursor c = resolver.query(limit, null, "region_id = 9", null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void upgradesVersion1DatabaseToVersion2() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("radio-channels.sqlite"), null);
        db.execSQL("CREATE TABLE radio_channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, _date_created INTEGER, "
                + "_date_modified INTEGER, channel_id INTEGER NOT NULL, display_name TEXT, local_image_file TEXT)");
        db.execSQL("CREATE TABLE channel_urls (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, "
                + "item_order INTEGER, url TEXT, type TEXT)");
        db.execSQL("INSERT INTO radio_channels (channel_id, display_name) VALUES (1, 'Old')");
        db.setVersion(1);
        db.close();

        try (Cursor c = resolver.query(channels, null, null, null, null)) {
            assertEquals(0, c.getCount());
            assertNotEquals(-1, c.getColumnIndex("region_id"));
        }
        Uri region = insert(regions, "display_name", "Vilnius");
        assertEquals("Vilnius", RadioChannelsProvider.getRegionName(app, ContentUris.parseId(region)));
        insert(channels, "channel_id", 2);
        try (Cursor c = resolver.query(channels, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(-1, c.getLong(c.getColumnIndexOrThrow("region_id")));
        }

        Intent cleaner = shadowOf(app).getNextStartedService();
        assertEquals(TempFilesCleanerService.ACTION_CLEAN_UP_TEMP_FILES, cleaner.getAction());
        assertEquals("e3561732-39d8-4887-8eb2-84f06046262f",
                cleaner.getStringExtra(TempFilesCleanerService.EXTRA_TEMP_FILE_TAG));
    }
}
