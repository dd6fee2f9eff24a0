package bratania.android.temp_file_provider;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.util.OperationBuilders;
import bratania.android.simpleprovider.util.TextJoiner;
import bratania.android.wake_lock_service.CommandReceiver;
import bratania.android.wake_lock_service.WakeLockService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A particular service which will scan the database (table
 * {@linkplain bratania.android.temp_file_provider.TempFileProvider.TempFileColumns})
 * and delete expired or requested temporary files.
 */
public class TempFilesCleanerService extends WakeLockService
{
    /**
     * Prefix for the action and extra names, and for the path of BASE_URI.
     */
    private static final String CLASS_NAME = TempFilesCleanerService.class.getName();

    /**
     * Maximum number of rows fetched per query.
     */
    private static final int BUFFER_SIZE = 300;

    private static final Uri BASE_URI = (new Uri.Builder()).authority("temp-file-provider.12a35856-47d4-4822-a439-7b20b82ecdf9")
                                                           .appendPath(CLASS_NAME)
                                                           .build();


    /**
     * Action. If neither {@linkplain #EXTRA_TEMP_FILE_IDS} nor
     * {@linkplain #EXTRA_TEMP_FILE_PATHS} is set, it cleans up expired
     * temporary files (only those with {@linkplain #EXTRA_TEMP_FILE_TAG} if
     * that is set). Otherwise it deletes the given files.
     */
    public static final String ACTION_CLEAN_UP_TEMP_FILES = CLASS_NAME + ".CLEAN_UP_TEMP_FILES";

    /**
     * Extra. Use this to specify provider class. If this is missing, it will
     * use {@linkplain TempFileProvider} by default.<br>
     * <br>
     * <b>Expected value:</b> subclass of {@linkplain TempFileProvider}.
     */
    public static final String EXTRA_TEMP_FILE_PROVIDER_CLASS = CLASS_NAME + ".TEMP_FILE_PROVIDER_CLASS";

    /**
     * Extra. Processed before {@linkplain #EXTRA_TEMP_FILE_PATHS}.
     * <br>
     * <br>
     * The expected value is ArrayList&lt;Long&gt; of row IDs.
     */
    public static final String EXTRA_TEMP_FILE_IDS = CLASS_NAME + ".TEMP_FILE_IDS";

    /**
     * Extra. <br>
     * <br>
     * The expected value is ArrayList&lt;{@linkplain CharSequence}&gt; of
     * file paths.
     */
    public static final String EXTRA_TEMP_FILE_PATHS = CLASS_NAME + ".TEMP_FILE_PATHS";

    /**
     * Extra. Use this to clean up temp files containing specific tag.
     */
    public static final String EXTRA_TEMP_FILE_TAG = CLASS_NAME + ".TEMP_FILE_TAG";

    public static class CleanerRequestBuilder extends WakeLockService.IntentBuilder
    {
        public static CleanerRequestBuilder create(Context context)
        {
            return new CleanerRequestBuilder(context, ACTION_CLEAN_UP_TEMP_FILES);
        }

        private CleanerRequestBuilder(Context context, String action, Uri data)
        {
            super(context, TempFilesCleanerService.class, action, data);
        }

        private CleanerRequestBuilder(Context context, String action)
        {
            // Each action gets a fixed data URI of BASE_URI plus the action as its last path
            // segment. The scheduler uses this URI to tell requests apart.
            this(context, action, BASE_URI.buildUpon().appendPath(action).build());
        }

        /**
         * Sets the class of {@linkplain TempFileProvider} whose temporary files
         * will be cleaned up.<br>
         * <br>
         * If not set, automatically use
         * {@linkplain TempFileProvider}.
         *
         * @param providerClass
         * @param <T>
         * @return
         */
        @SuppressWarnings("unchecked")
        public <T extends CleanerRequestBuilder> T setProviderClass(Class<? extends TempFileProvider>
                                                                            providerClass)
        {
            getIntent().putExtra(EXTRA_TEMP_FILE_PROVIDER_CLASS, providerClass);
            return (T) this;
        }

        /**
         * Clears old paths and sets new set of paths of temporary files which
         * are ready to be deleted. It tells the service that the files should
         * be processed next.<br>
         * <br>
         * Usually this method is useful to tell a service that a particular
         * file or group of files should be deleted as soon as possible (rather
         * than waiting for the scheduled clean up).<br>
         * <br>
         * If not set, the default behavior of this service is to clean up
         * expired temporary files.
         *
         * @param paths
         *            ({@linkplain ArrayList} is preferred to avoid creating
         *            extra {@linkplain ArrayList} object because this list will
         *            be added to Intent as extra).
         * @param <T>
         * @return
         */
        @SuppressWarnings("unchecked")
        public <T extends CleanerRequestBuilder> T setPaths(ArrayList<CharSequence> paths)
        {
            // putCharSequenceArrayListExtra exists only from API 8. Older versions store the list
            // as a Serializable, and every reader must use the same version check to get it back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                getIntent().putCharSequenceArrayListExtra(EXTRA_TEMP_FILE_PATHS, paths);
            else
                getIntent().putExtra(EXTRA_TEMP_FILE_PATHS, paths);
            return (T) this;
        }

        /**
         * Clears old paths and sets new set of paths of temporary files which
         * are ready to be deleted. It tells the service that the files should
         * be processed next.<br>
         * <br>
         * Usually this method is useful to tell a service that a particular
         * file or group of files should be deleted as soon as possible (rather
         * than waiting for the scheduled clean up).<br>
         * <br>
         * If not set, the default behavior of this service is to clean up
         * expired temporary files.
         *
         * @param paths
         *            ({@linkplain ArrayList} is preferred to avoid creating
         *            extra {@linkplain ArrayList} object because this list will
         *            be added to Intent as extra).
         * @param <T>
         * @return
         */
        public <T extends CleanerRequestBuilder> T setPaths(Collection<CharSequence> paths)
        {
            // A null list is stored as a null extra. Because hasExtra() then returns true, run()
            // skips the expired-file cleanup and deletes nothing. Any collection that is not an
            // ArrayList is copied, because the Intent extra methods take an ArrayList.
            if (paths == null || paths instanceof ArrayList)
                return setPaths((ArrayList<CharSequence>) paths);

            ArrayList<CharSequence> _paths = new ArrayList<>();
            _paths.addAll(paths);
            return setPaths(_paths);
        }

        /**
         * Adds to old paths of temporary files which are ready to be deleted.
         * Unlike {@linkplain #setPaths(Collection)}, this method keeps the old
         * paths.
         *
         * @param paths
         *            ({@linkplain ArrayList} is preferred to avoid creating
         *            extra {@linkplain ArrayList} object because this list will
         *            be added to Intent as extra).
         * @param <T>
         * @return
         */
        @SuppressWarnings("unchecked")
        public <T extends CleanerRequestBuilder> T addPaths(Collection<CharSequence> paths)
        {
            if (paths == null || paths.isEmpty())
                return (T) this;

            ArrayList<CharSequence> _paths;
            // Read with the same version split as setPaths so that the stored list is found either
            // way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                _paths = getIntent().getCharSequenceArrayListExtra(EXTRA_TEMP_FILE_PATHS);
            else
                _paths = (ArrayList<CharSequence>) getIntent().getSerializableExtra(EXTRA_TEMP_FILE_PATHS);
            if (_paths == null)
                return setPaths(paths);

            // New paths are appended after the existing ones, and the combined list is stored
            // again.
            _paths.addAll(paths);
            return setPaths(_paths);
        }

        @SuppressWarnings("unchecked")
        public <T extends CleanerRequestBuilder> T setTag(CharSequence tag)
        {
            getIntent().putExtra(EXTRA_TEMP_FILE_TAG, tag);
            return (T) this;
        }
    }

    /**
     * @param context
     * @param providerClass Pass <code>null</code> to
     *            <code>providerClass</code> to use
     *            {@linkplain TempFileProvider} by default.
     * @param expirationDate
     */
    public static void schedule(Context context, Class<? extends TempFileProvider> providerClass,
                                long expirationDate)
    {
        CleanerRequestBuilder builder = CleanerRequestBuilder.create(context)
                                                             .setProviderClass(providerClass);
        // The request carries no tag, so the scheduled run cleans expired files of every tag for
        // this provider. Every request uses the same action and data URI, so FLAG_UPDATE_CURRENT
        // replaces the extras of an existing matching PendingIntent instead of creating a second
        // one.
        CommandReceiver.schedule(context,
                                 builder.buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT),
                                 builder.getIntent().getData(),
                                 expirationDate,
                                 30000L);
    }

    public TempFilesCleanerService()
    {
    }

    @SuppressWarnings("unchecked")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent carries no action, so it is left to the base class.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();

        if (ACTION_CLEAN_UP_TEMP_FILES.equals(action)) {
            // The task runs through executeCommand. START_NOT_STICKY means that a killed cleanup
            // is not restarted with a null intent.
            executeCommand(new CleanerTask(intent));

            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected boolean isSticky()
    {
        return false;
    }

    private class CleanerTask implements Runnable
    {
        private final Intent intent;

        private final Class<? extends TempFileProvider> providerClass;

        private final CharSequence tag;

        public CleanerTask(Intent intent)
        {
            this.intent = intent;
            Class providerClass = (Class<? extends TempFileProvider>)
                    intent.getSerializableExtra(EXTRA_TEMP_FILE_PROVIDER_CLASS);
            // When the extra is absent, the default provider is used.
            this.providerClass = providerClass != null ? providerClass : TempFileProvider.class;
            this.tag = intent.getCharSequenceExtra(EXTRA_TEMP_FILE_TAG);
        }

        @Override
        public void run()
        {
            try {
                // Expired cleanup runs only when neither explicit extra is present. When IDs are
                // present, they are processed before paths.
                if (!intent.hasExtra(EXTRA_TEMP_FILE_IDS)
                        && !intent.hasExtra(EXTRA_TEMP_FILE_PATHS)) {
                    cleanExpiredFiles();
                } else {
                    ArrayList<Long> ids = (ArrayList<Long>)
                            intent.getSerializableExtra(EXTRA_TEMP_FILE_IDS);
                    if (ids != null && !ids.isEmpty())
                        deleteFilesByIds(ids);
                    ArrayList<CharSequence> paths;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                        paths = intent.getCharSequenceArrayListExtra(
                                EXTRA_TEMP_FILE_PATHS);
                    else
                        paths = (ArrayList<CharSequence>)
                                intent.getSerializableExtra(EXTRA_TEMP_FILE_PATHS);
                    if (paths != null && !paths.isEmpty())
                        deleteFilesByPaths(paths);
                }
            } finally {
                // An interrupted task returns without calling finishCommand.
                if (!Thread.currentThread().isInterrupted())
                    finishCommand(intent);
            }
        }

        /**
         * Deletes expired files in batches, then schedules the next run at the earliest remaining
         * expiration. With a tag set, both steps are limited to rows carrying that tag.
         */
        private void cleanExpiredFiles()
        {
            Uri uriTempFiles = ProviderUris.buildUri(getContext(), providerClass, TempFileProvider.TempFileColumns.class);
            final String[] projection = {
                    "_id",
                    TempFileProvider.TempFileColumns.COLUMN_FILE_PATH
            };
            long timeNow = System.currentTimeMillis();
            String where;
            if (TextUtils.isEmpty(tag)) {
                where = TextJoiner.join(TempFileProvider.TempFileColumns.COLUMN_EXPIRATION_DATE,
                                        "<=",
                                        timeNow);
            } else {
                where = TextJoiner.join(TempFileProvider.TempFileColumns.COLUMN_EXPIRATION_DATE,
                                        "<=",
                                        timeNow,
                                        "AND",
                                        TempFileProvider.TempFileColumns.COLUMN_TAG,
                                        '=',
                                        DatabaseUtils.sqlEscapeString(tag.toString()));
            }
            // The LIMIT clause rides in the sort-order argument after the ordering column, so each
            // query returns at most BUFFER_SIZE (300) rows, oldest created first.
            final String limit = TextJoiner.join("_date_created", "LIMIT", BUFFER_SIZE);

            File lastUndeletedFile = null;
            boolean permanentFailure = false;

            Cursor cursor = getContentResolver().query(uriTempFiles, projection, where, null, limit);
            while (true) {
                if (cursor != null) {
                    ArrayList<ContentProviderOperation> operations = null;
                    long lastProcessedId = -1;
                    boolean hasRows;
                    try {
                        hasRows = cursor.moveToFirst();
                        if (hasRows) {
                            do {
                                if (Thread.currentThread().isInterrupted())
                                    break;

                                String filePath = cursor.getString(cursor.getColumnIndex(TempFileProvider.TempFileColumns.COLUMN_FILE_PATH));
                                if (!TextUtils.isEmpty(filePath)) {
                                    File file = new File(filePath);
                                    // A missing path is not an error: isFile() is false, so only
                                    // the row is deleted. Only a file that exists and refuses
                                    // deletion keeps its row.
                                    if (file.isFile() && !file.delete()) {
                                        // Could not delete file, just ignore
                                        if (lastUndeletedFile == null) {
                                            // It's the first time failing.
                                            // Maybe it's just a temporary error
                                            lastUndeletedFile = file;
                                            continue;
                                        } else {
                                            // It's the second time failing. No,
                                            // this is permanent error all right
                                            if (lastUndeletedFile.equals(file)) {
                                                // A row whose file could not be deleted is never
                                                // removed, so the next query returns it again.
                                                // Seeing that same first-failed file a second time
                                                // ends the loop; without this check every pass would
                                                // re-query the same undeletable rows forever. Rows
                                                // already collected in this batch are still deleted
                                                // below.
                                                permanentFailure = true;
                                                break;
                                            }
                                            // Only the first failure is remembered as the marker.
                                            // Later failing files are skipped without replacing
                                            // it, so the check above can only fire for that first
                                            // file.
                                            continue;
                                        }
                                    }
                                }

                                lastProcessedId = cursor.getLong(cursor.getColumnIndex("_id"));
                                if (operations == null)
                                    operations = OperationBuilders.toList();
                                operations.add(OperationBuilders.delete(ContentUris.withAppendedId(uriTempFiles,
                                                                                                   lastProcessedId))
                                                                .build());
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }

                    // Only an empty result leads to rescheduling. Setting cursor to null sends the
                    // next iteration past the batch code.
                    if (!hasRows) {
                        // No more expired files
                        cursor = null;
                        continue;
                    }

                    // A failed batch is logged and otherwise ignored. Its rows stay and come back
                    // in the next query; by then their files are gone, so they are deleted as
                    // missing files.
                    if (operations != null && !operations.isEmpty())
                        try {
                            getContentResolver().applyBatch(uriTempFiles.getAuthority(),
                                                            operations);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                    // The query restarts from the top rather than paging with an offset, because
                    // the rows just processed are gone. Each pass therefore sees the next 300
                    // expired rows. After an interrupt or a permanent failure, cursor becomes null
                    // and control falls to the rescheduling block below.
                    if (!Thread.currentThread().isInterrupted() && !permanentFailure)
                        cursor = getContentResolver().query(uriTempFiles, projection, where, null, limit);
                    else
                        cursor = null;

                    continue;
                }

                // An interrupted run does not schedule the next cleanup.
                if (Thread.currentThread().isInterrupted())
                    return;

                // Make a new task of cleaning up the files after next period
                // of time.
                where = TextJoiner.join(TempFileProvider.TempFileColumns.COLUMN_EXPIRATION_DATE,
                                        ">=",
                                        System.currentTimeMillis());
                if (!TextUtils.isEmpty(tag))
                    where = TextJoiner.join(where,
                                            "AND",
                                            TempFileProvider.TempFileColumns.COLUMN_TAG,
                                            '=',
                                            DatabaseUtils.sqlEscapeString(tag.toString()));
                // Sorting by expiration date with LIMIT 1 yields the earliest future expiration,
                // which becomes the time of the next run. When no row is pending, nothing is
                // scheduled.
                cursor = getContentResolver().query(uriTempFiles,
                                                    new String[]{TempFileProvider.TempFileColumns.COLUMN_EXPIRATION_DATE},
                                                    where,
                                                    null,
                                                    TextJoiner.join(TempFileProvider.TempFileColumns.COLUMN_EXPIRATION_DATE,
                                                                    "LIMIT",
                                                                    1));
                if (cursor != null)
                    try {
                        if (cursor.moveToFirst())
                            schedule(getContext(),
                                     providerClass,
                                     cursor.getLong(cursor.getColumnIndex(TempFileProvider.TempFileColumns.COLUMN_EXPIRATION_DATE)));
                    } finally {
                        cursor.close();
                    }

                break;
            }
        }

        /**
         * For each ID, the file is deleted first and the row only afterwards. All row deletions go
         * in one batch at the end.
         */
        private void deleteFilesByIds(Collection<Long> ids)
        {
            Uri uriTempFiles = ProviderUris.buildUri(getContext(), providerClass, TempFileProvider.TempFileColumns.class);
            final String[] projection = {
                    TempFileProvider.TempFileColumns.COLUMN_FILE_PATH
            };
            Cursor cursor;

            ArrayList<ContentProviderOperation> operations = null;
            for (Long id : ids) {
                // Returning here drops the collected operations, so files already deleted in this
                // call keep their rows.
                if (Thread.currentThread().isInterrupted())
                    return;
                if (id == null)
                    continue;

                Uri tempFileUri = ContentUris.withAppendedId(uriTempFiles, id);
                cursor = getContentResolver().query(tempFileUri, projection, null, null, null);
                if (cursor != null) {
                    try {
                        // An ID with no row is skipped.
                        if (cursor.moveToFirst()) {
                            String filePath = cursor.getString(cursor.getColumnIndex(TempFileProvider.TempFileColumns.COLUMN_FILE_PATH));
                            if (!TextUtils.isEmpty(filePath)) {
                                File file = new File(filePath);
                                // The row is kept when its file exists but cannot be deleted. A
                                // row whose file is already missing is removed.
                                if (file.isFile() && !file.delete())
                                    // Could not delete file, just ignore
                                    continue;
                            }

                            if (operations == null)
                                operations = OperationBuilders.toList();
                            operations.add(OperationBuilders.delete(tempFileUri).build());
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }

            if (operations != null && !operations.isEmpty())
                try {
                    getContentResolver().applyBatch(uriTempFiles.getAuthority(), operations);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
        }

        private void deleteFilesByPaths(Collection<CharSequence> paths)
        {
            Uri uriTempFiles = ProviderUris.buildUri(getContext(), providerClass, TempFileProvider.TempFileColumns.class);
            final String[] projection = {
                    TempFileProvider.TempFileColumns.COLUMN_FILE_PATH
            };

            ArrayList<ContentProviderOperation> operations = null;
            for (CharSequence filePath : paths) {
                // As with IDs, an interrupt drops the pending row deletions for files already
                // removed.
                if (Thread.currentThread().isInterrupted())
                    return;
                if (TextUtils.isEmpty(filePath))
                    continue;

                File file = new File(filePath.toString());
                // A path that is not an existing file still has its rows deleted.
                if (file.isFile() && !file.delete())
                    // Could not delete file, just ignore
                    continue;

                if (operations == null)
                    operations = OperationBuilders.toList();
                // Removes every row whose stored path equals this string exactly. The path is
                // escaped as an SQL literal before being joined into the selection.
                operations.add(OperationBuilders.deleteWithSelection(uriTempFiles,
                                                                     TextJoiner.join(TempFileProvider.TempFileColumns.COLUMN_FILE_PATH,
                                                                                     '=',
                                                                                     DatabaseUtils.sqlEscapeString(filePath.toString()))).build());
            }

            if (operations != null && !operations.isEmpty())
                try {
                    getContentResolver().applyBatch(uriTempFiles.getAuthority(),
                                                    operations);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

        }
    }
}
