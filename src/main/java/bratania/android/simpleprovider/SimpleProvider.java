/*
 * Maps the first path segment of a URI to a table type, found in onCreate by walking
 * getTableClasses() and all their nested classes, and runs query, insert, update and delete on a
 * SQLiteOpenHelper database whose tables are built from those types' column annotations. An item
 * URI's last segment restricts the selection to that _ID row. Each change notifies the table URI,
 * which query also sets as the cursor's notification URI, so cursors over a table see changes to
 * any of its rows. Inside applyBatch, notifications are gathered per thread and sent after the
 * transaction ends, and only if it committed. onCreate must run before any other call, since it
 * fills the table map and creates the helper.
 */
package bratania.android.simpleprovider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.simpleprovider.database.TimestampedTable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of SQLite content providers whose tables are declared by {@link Table} types (with {@link Column} fields)
 * among {@link #getTableClasses()} and their nested classes.
 * <p>
 * URIs: {@code content://AUTHORITY/TABLE} and {@code content://AUTHORITY/TABLE/ID} (see {@link ProviderUris}).
 */
public abstract class SimpleProvider extends ContentProvider {

    /**
     * Table types keyed by their Table name. If two types share a name, the one added later
     * replaces the earlier.
     */
    private final Map<String, Class<?>> mTables = new HashMap<>();

    /**
     * Created in onCreate; the database itself is opened only by the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper mOpenHelper;

    /**
     * Table URIs changed by the batch running on the current thread, notified once it is committed.
     */
    private final ThreadLocal<Set<Uri>> mBatchChanges = new ThreadLocal<>();

    /**
     * @return the authority of {@code provider}, as declared in the manifest.
     */
    public static String getAuthority(Context pContext, Class<? extends SimpleProvider> pProvider) {
        try {
            // The manifest may list several authorities separated by semicolons; only the first is
            // returned, so "a.b;a.c" gives "a.b".
            return pContext.getPackageManager().getProviderInfo(new ComponentName(pContext, pProvider), 0)
                    .authority.split(";")[0];
        } catch (PackageManager.NameNotFoundException e) {
            // Thrown when the provider class is not declared in this package's manifest.
            throw new IllegalArgumentException(e);
        }
    }//getAuthority()

    /**
     * @param pTable     the {@link Table} type.
     * @param pTableName the name of the table, or {@code null} for the {@link Table}'s own.
     * @return the {@code CREATE TABLE} statement of {@code pTable}.
     */
    public static String buildCreateTableSql(Class<?> pTable, String pTableName) {
        final List<String> columns = new ArrayList<>();
        // Each definition reads "name TYPE [PRIMARY KEY [AUTOINCREMENT]] [NOT NULL] [DEFAULT
        // value]", in getColumns order.
        for (Map.Entry<String, Column> entry : getColumns(pTable).entrySet()) {
            final Column column = entry.getValue();
            final StringBuilder sql = new StringBuilder(entry.getKey()).append(' ').append(column.type().name());
            if (column.primaryKey()) {
                sql.append(" PRIMARY KEY");
                if (column.autoIncrement()) sql.append(" AUTOINCREMENT");
            }
            if (column.notNull()) sql.append(" NOT NULL");
            // Primary keys get no DEFAULT clause; other INTEGER, REAL and TEXT columns always get
            // the annotation's default for their type, and other types get none.
            if (!column.primaryKey()) {
                switch (column.type()) {
                    case INTEGER:
                        sql.append(" DEFAULT ").append(column.defaultLong());
                        break;
                    case REAL:
                        sql.append(" DEFAULT ").append(column.defaultReal());
                        break;
                    case TEXT:
                        sql.append(" DEFAULT ").append(column.defaultText());
                        break;
                }
            }
            columns.add(sql.toString());
        }
        // For example, a table "t" with an INTEGER primary key "id" and an INTEGER column "n"
        // whose defaultLong is 5 gives "CREATE TABLE t (id INTEGER PRIMARY KEY, n INTEGER DEFAULT
        // 5)".
        return "CREATE TABLE " + (pTableName != null ? pTableName : pTable.getAnnotation(Table.class).name())
                + " (" + TextUtils.join(", ", columns) + ")";
    }//buildCreateTableSql()

    /**
     * @return the columns of {@code pTable}: its static {@link Column} fields and the inherited ones, by name.
     */
    private static Map<String, Column> getColumns(Class<?> pTable) {
        // Insertion order puts superclass columns first, then interface columns, then this type's
        // own. A name declared again keeps its first position but takes the later annotation.
        final Map<String, Column> result = new LinkedHashMap<>();
        // The recursion ends at types whose superclass is null, such as Object and interfaces.
        if (pTable.getSuperclass() != null) result.putAll(getColumns(pTable.getSuperclass()));
        for (Class<?> i : pTable.getInterfaces()) result.putAll(getColumns(i));

        for (Field field : pTable.getDeclaredFields()) {
            final Column column = field.getAnnotation(Column.class);
            // Only static String fields are columns, and the field's value, not its name, is the
            // column name.
            if (column == null || !Modifier.isStatic(field.getModifiers()) || field.getType() != String.class)
                continue;
            try {
                // Lets private constants be read; get(null) works because the field is static.
                field.setAccessible(true);
                result.put((String) field.get(null), column);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }//getColumns()

    /**
     * @return the database file name. {@code null} by default (an in-memory database).
     */
    protected String getDatabaseName() {
        // SQLiteOpenHelper keeps a database with a null name in memory only, so its data is lost
        // with the process.
        return null;
    }

    /**
     * @return the database version. 1 by default.
     */
    protected int getDatabaseVersion() {
        // Raising this makes the helper call onUpgradeDatabase the next time an existing database
        // is opened.
        return 1;
    }

    /**
     * @return the classes whose {@link Table} types (themselves or nested) are the tables of this provider. By
     * default, this provider's class.
     */
    protected Class<?>[] getTableClasses() {
        return new Class[]{getClass()};
    }

    /**
     * Creates every table, and an index per {@link Column#indexed() indexed} column.
     */
    protected void onCreateDatabase(SQLiteDatabase db) {
        // Runs only when the helper creates a new database. Index names join table and column with
        // two underscores, so column "n" of table "t" gets index "t__n".
        for (Class<?> table : mTables.values()) {
            final String tableName = table.getAnnotation(Table.class).name();
            db.execSQL(buildCreateTableSql(table, null));
            for (Map.Entry<String, Column> entry : getColumns(table).entrySet()) {
                if (entry.getValue().indexed())
                    db.execSQL("CREATE INDEX " + tableName + "__" + entry.getKey() + " ON " + tableName + " ("
                            + entry.getKey() + ")");
            }
        }
    }//onCreateDatabase()

    /**
     * Upgrades the database. Does nothing by default.
     */
    protected void onUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public boolean onCreate() {
        // The table map must be filled before the helper exists, because the helper's onCreate
        // reads it when the database is first opened.
        for (Class<?> c : getTableClasses()) {
            addTables(c);
        }

        mOpenHelper = new SQLiteOpenHelper(getContext(), getDatabaseName(), null, getDatabaseVersion()) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                onCreateDatabase(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                onUpgradeDatabase(db, oldVersion, newVersion);
            }
        };
        return true;
    }//onCreate()

    /**
     * Recurses through nested classes at any depth, registering each type that carries a Table
     * annotation.
     */
    private void addTables(Class<?> pClass) {
        final Table table = pClass.getAnnotation(Table.class);
        if (table != null) mTables.put(table.name(), pClass);
        for (Class<?> c : pClass.getDeclaredClasses()) {
            addTables(c);
        }
    }//addTables()

    /**
     * @return the {@link Table} type of {@code pUri}.
     */
    private Class<?> getTable(Uri pUri) {
        // Throws IllegalArgumentException for a first segment that names no registered table.
        final Class<?> result = mTables.get(pUri.getPathSegments().get(0));
        if (result == null) throw new IllegalArgumentException("Unknown URI: " + pUri);
        return result;
    }//getTable()

    /**
     * @return {@code pSelection} restricted to the row of an item URI.
     */
    private static String withId(Uri pUri, String pSelection) {
        // With a second segment, ContentUris.parseId reads the last segment: for ".../t/7" and
        // selection "x = ?" this gives "_ID = 7 AND (x = ?)", with the _ID column's name. The
        // parentheses stop an OR in the caller's selection from escaping the id limit.
        if (pUri.getPathSegments().size() < 2) return pSelection;
        final String where = BaseTable._ID + " = " + ContentUris.parseId(pUri);
        return TextUtils.isEmpty(pSelection) ? where : where + " AND (" + pSelection + ")";
    }//withId()

    private void notifyChange(Uri pUri, Class<?> pTable) {
        // Always notifies the table URI, never the item URI. During a batch the URI goes into this
        // thread's set, so repeated changes to one table merge.
        final Uri tableUri = ProviderUris.buildUri(pUri.getAuthority(), pTable);
        if (mBatchChanges.get() != null) mBatchChanges.get().add(tableUri);
        else getContext().getContentResolver().notifyChange(tableUri, null);
    }//notifyChange()

    @Override
    public String getType(Uri uri) {
        final Class<?> table = getTable(uri);
        // A table URI gives "vnd.android.cursor.dir/vnd.AUTHORITY.TABLE", an item URI gives
        // "vnd.android.cursor.item/vnd.AUTHORITY.TABLE".
        return (uri.getPathSegments().size() < 2 ? ContentResolver.CURSOR_DIR_BASE_TYPE
                : ContentResolver.CURSOR_ITEM_BASE_TYPE) + "/vnd." + uri.getAuthority() + "."
                + table.getAnnotation(Table.class).name();
    }//getType()

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final Class<?> table = getTable(uri);
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        final Cursor cursor;
        if (uri.getBooleanQueryParameter(ProviderUris.PARAM_USE_RAW_SQL, false)) {
            // The selection is the whole statement and selectionArgs bind to it; projection, sort
            // order, limit and any row id are ignored, though the URI must still name a known
            // table.
            cursor = db.rawQuery(selection, selectionArgs);
        } else {
            final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(table.getAnnotation(Table.class).name());
            final String defaultSortOrder = table.getAnnotation(Table.class).sortOrder();
            // Sort order is the caller's, else the table's default, else none; without the limit
            // parameter getQueryParameter returns null and no LIMIT is applied.
            cursor = builder.query(db, projection, withId(uri, selection), selectionArgs, null, null,
                    TextUtils.isEmpty(sortOrder) ? (TextUtils.isEmpty(defaultSortOrder) ? null : defaultSortOrder)
                            : sortOrder,
                    uri.getQueryParameter(ProviderUris.PARAM_LIMIT));
        }

        // Matches the URI notifyChange uses, so this cursor is told about changes to any row of
        // the table.
        cursor.setNotificationUri(getContext().getContentResolver(),
                ProviderUris.buildUri(uri.getAuthority(), table));
        return cursor;
    }//query()

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final Class<?> table = getTable(uri);
        // Copied so the added timestamps never change the caller's values; null becomes an empty
        // set.
        values = values != null ? new ContentValues(values) : new ContentValues();
        // Both timestamps get the same instant unless the caller already supplied them.
        if (TimestampedTable.class.isAssignableFrom(table)) {
            final long now = System.currentTimeMillis();
            if (!values.containsKey(TimestampedTable._DATE_CREATED)) values.put(TimestampedTable._DATE_CREATED, now);
            if (!values.containsKey(TimestampedTable._DATE_MODIFIED)) values.put(TimestampedTable._DATE_MODIFIED, now);
        }

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final String tableName = table.getAnnotation(Table.class).name();
        // The replace parameter makes a conflicting row be replaced instead of failing. Both calls
        // return -1 on failure, which returns null without notifying.
        final long id = uri.getBooleanQueryParameter(ProviderUris.PARAM_REPLACE, false)
                ? db.replace(tableName, null, values) : db.insert(tableName, null, values);
        if (id == -1) return null;

        notifyChange(uri, table);
        // The result is the table URI plus the new row id, even if the request used an item URI.
        return ContentUris.withAppendedId(ProviderUris.buildUri(uri.getAuthority(), table), id);
    }//insert()

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final Class<?> table = getTable(uri);
        // Copied before _DATE_MODIFIED is added, leaving the caller's values as they were.
        values = new ContentValues(values);
        if (TimestampedTable.class.isAssignableFrom(table) && !values.containsKey(TimestampedTable._DATE_MODIFIED))
            values.put(TimestampedTable._DATE_MODIFIED, System.currentTimeMillis());

        final int count = mOpenHelper.getWritableDatabase().update(table.getAnnotation(Table.class).name(), values,
                withId(uri, selection), selectionArgs);
        // No notification when no row matched.
        if (count > 0) notifyChange(uri, table);
        return count;
    }//update()

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final Class<?> table = getTable(uri);
        final int count = mOpenHelper.getWritableDatabase().delete(table.getAnnotation(Table.class).name(),
                withId(uri, selection), selectionArgs);
        if (count > 0) notifyChange(uri, table);
        return count;
    }//delete()

    /**
     * Applies the operations in one transaction, then notifies the changed tables.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final Set<Uri> changes = new HashSet<>();
        // Set before the operations run, so the insert, update and delete calls that
        // super.applyBatch makes on this thread add to this set instead of notifying at once.
        mBatchChanges.set(changes);
        boolean successful = false;
        db.beginTransaction();
        try {
            // Any exception here skips setTransactionSuccessful, so endTransaction rolls every
            // operation back.
            final ContentProviderResult[] result = super.applyBatch(operations);
            db.setTransactionSuccessful();
            successful = true;
            return result;
        } finally {
            db.endTransaction();
            // Cleared first, so later calls on this thread notify directly again.
            mBatchChanges.remove();
            if (!successful) changes.clear(); // rolled back: nothing changed
            // Each changed table is notified once, however many operations touched it.
            for (Uri uri : changes) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
    }//applyBatch()
}
