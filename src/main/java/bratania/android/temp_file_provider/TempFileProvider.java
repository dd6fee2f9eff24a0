package bratania.android.temp_file_provider;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.TimestampedTable;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.util.OperationBuilders;
import bratania.android.simpleprovider.util.TextJoiner;

import java.io.File;
import java.util.UUID;

/**
 * Do not create instance of this class directly. Declare this provider on
 * Manifest XML file, and refer to methods
 * {@linkplain #createTempFile(Context, Class, long, CharSequence, CharSequence, CharSequence)}
 * and
 * {@linkplain #deleteTempFile(Context, Class, File)}.<br>
 * <br>
 * This is the entity to manage temporary copy/cache files. Register the files
 * by using <code>createTempFile</code> methods, and the provider will provide
 * you a unique absolute path of the file. Delete it by yourself before
 * expiration date comes by calling <code>deleteTempFile</code> methods, then
 * its information will be removed from the database.<br>
 * <br>
 * The default private directory is
 * <code>Context.getDir("temp-file-provider.12a35856-47d4-4822-a439-7b20b82ecdf9.temp-files")</code>.
 */
public class TempFileProvider extends SimpleProvider {

  public static final String AUTHORITY =
      TextJoiner.join('.', new Object[] { "temp-file-provider", "12a35856-47d4-4822-a439-7b20b82ecdf9", "temp-files" });

  @Override
  protected Class<?>[] getTableClasses() {
    return new Class[] { TempFileProvider.class };
  }

  @Override
  protected String getDatabaseName() {
    return TextJoiner.join('.', new Object[] { "temp-file-provider", "12a35856-47d4-4822-a439-7b20b82ecdf9", "temp-files" });
  }

  /**
   * Generates a unique, not yet existing temporary file path under
   * <code>filesDir</code> and registers it.<br>
   * <br>
   * <b>NOTE:</b> pass <code>null</code> to <code>tag</code> if the file
   * does not need a tag.
   *
   * @param context
   * @param providerClass The provider class which manages temporary files.
   * @param filesDir
   * @param expirationDate
   *          After this date, file(s) will be deleted automatically.
   * @param prefix
   * @param suffix
   * @param tag
   *          You can use this tag to distinguish temporary files for various
   *          purposes.
   * @return Returns <code>null</code> if there is an interruption while
   *         running this.
   */
  public static File createTempFile(Context context, Class<? extends TempFileProvider> providerClass,
                                    File filesDir, long expirationDate, CharSequence prefix, CharSequence suffix,
                                    CharSequence tag) {
    File ret = null;
    while (ret == null || ret.exists()) {
      if (Thread.currentThread().isInterrupted())
        return null;

      String fileName = String.format("%s__%s", UUID.randomUUID(), System.currentTimeMillis());
      if (prefix != null)
        fileName = prefix + "__" + fileName;
      if (suffix != null)
        fileName = fileName + "__" + suffix;
      ret = new File(filesDir, fileName);
    }

    final Uri newTempFileUri = ProviderUris.buildUri(context, providerClass, TempFileColumns.class);
    final ContentProviderOperation.Builder builder = OperationBuilders.insert(newTempFileUri)
        .withValue(TempFileColumns.COLUMN_FILE_PATH, ret.getAbsolutePath())
        .withValue(TempFileColumns.COLUMN_EXPIRATION_DATE, expirationDate);
    if (tag != null)
      builder.withValue(TempFileColumns.COLUMN_TAG, tag.toString());
    CPOExecutor.Builder.create(context, null, newTempFileUri.getAuthority()).addOperations(builder.build()).start();

    return ret;
  }

  /**
   * See
   * {@linkplain #createTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence)}
   * for explanation.
   *
   * @param context
   * @param providerClass
   * @param expirationDate
   * @param prefix
   * @param suffix
   * @param tag
   * @return Returns <code>null</code> if there is an interruption while running
   *         this.
   */
  public static File createTempFile(Context context, Class<? extends TempFileProvider> providerClass,
                                    long expirationDate, CharSequence prefix, CharSequence suffix, CharSequence tag) {
    return createTempFile(context, providerClass, context.getDir(AUTHORITY, Context.MODE_PRIVATE), expirationDate, prefix, suffix,
        tag);
  }

  /**
   * Synonymous with method
   * <code>createTempFile(context, TempFileProvider.class, expirationDate, prefix, suffix, tag)</code>.
   *
   * @param context
   * @param expirationDate
   * @param prefix
   * @param suffix
   * @param tag
   * @return See
   *         {@linkplain #createTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence)}.
   */
  public static File createTempFile(Context context, long expirationDate, CharSequence prefix, CharSequence suffix,
                                    CharSequence tag) {
    return createTempFile(context, TempFileProvider.class, expirationDate, prefix, suffix, tag);
  }

  /**
   * See
   * {@linkplain #createTempFile(Context, long, CharSequence, CharSequence, CharSequence)}
   * for explanation.
   *
   * @param context
   * @param expirationDate
   * @param tag
   * @return
   */
  public static File createTempFile(Context context, long expirationDate, CharSequence tag) {
    return createTempFile(context, expirationDate, null, null, tag);
  }

  /**
   * Deletes given file and its entry from database.
   *
   * @param context
   * @param providerClass The provider class which manages temporary files.
   * @param file
   */
  public static void deleteTempFile(Context context, Class<? extends TempFileProvider> providerClass,
                                    File file) {
    file.delete();

    final Uri uriTempFiles = ProviderUris.buildUri(context, providerClass, TempFileColumns.class);
    final ContentProviderOperation deleteCPO =
        OperationBuilders.deleteWithSelection(uriTempFiles,
            TempFileColumns.COLUMN_FILE_PATH + "=" + DatabaseUtils.sqlEscapeString(file.getAbsolutePath())).build();
    CPOExecutor.Builder.create(context, null, uriTempFiles.getAuthority()).addOperations(deleteCPO).start();
  }

  /**
   * Synonymous with <code>deleteTempFile(context, TempFileProvider.class, file)</code>.
   *
   * @param context
   * @param file
   */
  public static void deleteTempFile(Context context, File file) {
    deleteTempFile(context, TempFileProvider.class, file);
  }

  @Table(name = "temp_files")
  public interface TempFileColumns extends TimestampedTable {

    @Column(type = Column.Type.INTEGER)
    static final String COLUMN_EXPIRATION_DATE = "expiration_date";

    @Column(type = Column.Type.TEXT)
    static final String COLUMN_FILE_PATH = "file_path";

    /**
     * Use this to mark files with said tag.
     */
    @Column(type = Column.Type.TEXT)
    static final String COLUMN_TAG = "tag";
  }

}
