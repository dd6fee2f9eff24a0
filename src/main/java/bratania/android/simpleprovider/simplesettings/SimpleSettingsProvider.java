package bratania.android.simpleprovider.simplesettings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import bratania.android.encoding.Base36Encoder;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.TimestampedTable;

import java.security.SecureRandom;

/**
 * Provider for simple key/value app settings. Override
 * {@linkplain #getDatabaseName()} to use a database name unique to your app,
 * then use the static methods of {@linkplain Settings} with your provider
 * class to save and get settings.
 */
public class SimpleSettingsProvider extends SimpleProvider {

    @Override
    protected String getDatabaseName() {
        final String dbName = super.getDatabaseName();
        return TextUtils.isEmpty(dbName) ? "simple-settings.8f0c7dd3-8671-464d-982e-fa8d93658938.sqlite" : dbName;
    }

    @Override
    protected Class<?>[] getTableClasses() {
        return new Class[]{SimpleSettingsProvider.class};
    }

    @Override
    protected void onCreateDatabase(final SQLiteDatabase db) {
        super.onCreateDatabase(db);
        // Stores a random unique ID when the database is first created
        final long time = System.currentTimeMillis();
        final ContentValues values = new ContentValues();
        values.put(Settings.COLUMN_KEY, Settings.KEY_UID);
        values.put(Settings.COLUMN_VALUE, Base36Encoder.encode(SecureRandom.getSeed(64 * 8)));
        values.put("_date_created", time);
        values.put("_date_modified", time);
        db.insert(Settings.TABLE_NAME, null, values);
    }

    @Table(name = Settings.TABLE_NAME)
    public static class Settings implements TimestampedTable {

        public static final String TABLE_NAME = "simple_settings";

        public static final String KEY_PREFIX = "8ceade41-9d23-45b6-ae22-fe4f163f0c7d_";

        /**
         * The unique ID generated internally when the database is created. You
         * can use this to get/set value for key: {@value #KEY_UID}.
         */
        public static final String KEY_UID = KEY_PREFIX + "uid";

        @Column(type = Column.Type.TEXT, notNull = true)
        public static final String COLUMN_KEY = "key";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_VALUE = "value";

        private Settings() {
        }

        /**
         * Saves new value to default provider and associates it with a specific
         * key in the settings. It's synonymous with method
         * <code>putValue(context, SimpleSettingsProvider.class, key, value)</code>.
         *
         * @param context
         * @param key
         * @param value
         */
        public static void putValue(Context context, String key, Object value) {
            putValue(context, key, value != null ? value.toString() : null);
        }

        /**
         * Saves new value to default provider and associates it with a specific
         * key in the settings. It's synonymous with method
         * <code>putValue(context, SimpleSettingsProvider.class, key, value)</code>.
         *
         * @param context
         * @param key
         * @param value
         */
        public static void putValue(Context context, String key, String value) {
            putValue(context, SimpleSettingsProvider.class, key, value);
        }

        /**
         * Saves new value to provider and associates it with a specific key in
         * the settings.
         *
         * @param context
         * @param providerClass The provider class.
         * @param key
         * @param value
         */
        public static void putValue(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                                    String key, Object value) {
            putValue(context, providerClass, key, value != null ? value.toString() : null);
        }

        /**
         * Saves new value to provider and associates it with a specific key in
         * the settings.
         *
         * @param context
         * @param providerClass The provider class.
         * @param key
         * @param value
         */
        public static void putValue(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                                    String key, String value) {
            putValue(context, SimpleProvider.getAuthority(context, providerClass),
                    key, value);
        }

        /**
         * Synonymous with method
         * {@linkplain #putValue(Context, Class, String, Object)}, except it
         * takes authority as parameter. The authority is pre-calculated by
         * {@linkplain SimpleProvider#getAuthority(Context, Class)}.
         *
         * @param context
         * @param authority
         * @param key
         * @param value
         * @see #putValue(Context, Class, String, Object)
         */
        public static void putValue(Context context, String authority,
                                    String key, String value) {
            final ContentValues values = new ContentValues();
            values.put(COLUMN_VALUE, value);
            final Uri uri = ProviderUris.buildUri(authority, Settings.class);
            final String where = COLUMN_KEY + " = " + DatabaseUtils.sqlEscapeString(key);
            if (context.getContentResolver().update(uri, values, where, null) <= 0) {
                values.put(COLUMN_KEY, key);
                context.getContentResolver().insert(uri, values);
            }
        }

        /**
         * Gets raw string value.
         *
         * @param context
         * @param authority The provider's authority. You usually get it by calling
         *                  {@linkplain SimpleProvider#getAuthority(Context, Class)}
         * @param key
         * @param unsetValue
         * @return Returns the stored value, or <code>unsetValue</code> if the
         * key is not mapped.
         */
        public static String getString(Context context, String authority,
                                       String key, String unsetValue) {
            String ret = unsetValue;
            final Uri uri = ProviderUris.buildUri(authority, Settings.class);
            final String where = COLUMN_KEY + " = " + DatabaseUtils.sqlEscapeString(key);
            final Cursor cursor = context.getContentResolver().query(uri, new String[]{COLUMN_VALUE}, where,
                    null, null);
            if (cursor != null)
                try {
                    if (cursor.moveToFirst())
                        ret = cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));
                } finally {
                    cursor.close();
                }
            return ret;
        }

        public static long getLong(Context context, String key, long unsetValue) {
            return getLong(context, SimpleSettingsProvider.class, key, unsetValue);
        }

        public static long getLong(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                                   String key, long unsetValue) {
            return getLong(context, SimpleProvider.getAuthority(context, providerClass),
                    key, unsetValue);
        }

        public static long getLong(Context context, String authority,
                                   String key, long unsetValue) {
            final String strValue = getString(context, authority, key, null);
            return TextUtils.isEmpty(strValue) ? unsetValue : Long.parseLong(strValue);
        }

        public static int getInt(Context context, String key, int unsetValue) {
            return getInt(context, SimpleSettingsProvider.class, key, unsetValue);
        }

        public static int getInt(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                                 String key, int unsetValue) {
            return getInt(context, SimpleProvider.getAuthority(context, providerClass),
                    key, unsetValue);
        }

        public static int getInt(Context context, String authority,
                                 String key, int unsetValue) {
            final String strValue = getString(context, authority, key, null);
            return TextUtils.isEmpty(strValue) ? unsetValue : Integer.parseInt(strValue);
        }

        public static boolean getBoolean(Context context, String key, boolean unsetValue) {
            return getBoolean(context, SimpleSettingsProvider.class, key, unsetValue);
        }

        public static boolean getBoolean(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                                         String key, boolean unsetValue) {
            return getBoolean(context, SimpleProvider.getAuthority(context, providerClass),
                    key, unsetValue);
        }

        public static boolean getBoolean(Context context, String authority,
                                         String key, boolean unsetValue) {
            final String strValue = getString(context, authority, key, null);
            return TextUtils.isEmpty(strValue) ? unsetValue : Boolean.parseBoolean(strValue);
        }
    }

}
