/*
 * Declares a content provider over one SQLite database holding radio channels, their stream URLs
 * and regions, with each table's schema given by the annotated constants of a nested interface.
 * The parent class is given the file name and the version number. When an older database is
 * opened, the upgrade hook changes it. The static helper reads one region's name back through the
 * content resolver, using a URI built from this provider and the regions table.
 */
package app.providers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.simpleprovider.database.TimestampedTable;
import bratania.android.simpleprovider.util.TextJoiner;
import bratania.android.temp_file_provider.TempFilesCleanerService;

/**
 * All data of radio channels.
 */
public class RadioChannelsProvider extends SimpleProvider {

  @Override
  protected String getDatabaseName() {
    return "radio-channels.sqlite";
  }

  @Override
  protected int getDatabaseVersion() {
    // Going from 1 to 2 is what sends existing databases through the branch in onUpgradeDatabase;
    // a later bump needs a matching case there.
    return 2;
  }

  @Override
  protected void onUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The parent's upgrade work runs first, then the app-specific step for the exact pair of
    // versions.
    super.onUpgradeDatabase(db, oldVersion, newVersion);

    // Only old version 1 with new version 2 is handled; any other pair gets nothing beyond the
    // parent's work.
    switch (oldVersion) {
      case 1:
        switch (newVersion) {
          case 2:
            /*
             * Just delete all data.
             */
            db.delete(RadioChannelsTable.TABLE_NAME, null, null);

            /*
             * ... and delete all downloaded files.
             */
            TempFilesCleanerService.CleanerRequestBuilder.create(getContext()).setTag("e3561732-39d8-4887-8eb2-84f06046262f")
                .start();

            // The statement adds region_id as INTEGER NOT NULL DEFAULT -1; SQLite only accepts a
            // NOT NULL added column when it has a default, and -1 matches the column's declared
            // defaultLong.
            db.execSQL(TextJoiner.join(new Object[] { "ALTER", "TABLE", RadioChannelsTable.TABLE_NAME, "ADD",
                "COLUMN", RadioChannelsTable.COLUMN_REGION_ID, "INTEGER", "NOT", "NULL", "DEFAULT", -1L }));

            // The regions table does not exist in a version 1 database, so it is created from its
            // annotations, after the channel table has been cleared and extended.
            db.execSQL(SimpleProvider.buildCreateTableSql(RegionsTable.class,
                null));
            break;
        }
        break;
    }
  }

  /**
   * Gets region name.
   *
   * @param context
   *          the context.
   * @param regionId
   *          the region ID.
   *
   * @return the region name. Returns {@code null} if such region does not exist.
   */
  public static String getRegionName(Context context, long regionId) {
    // The URI targets the regions table row whose ID is regionId; null projection, selection and
    // sort ask for every column with no extra filter.
    Cursor cursor = context.getContentResolver().query(
        ProviderUris.buildUri(context, RadioChannelsProvider.class,
            RegionsTable.class, regionId),
        null, null, null, null);
    try {
      // A null cursor or an empty result, for example an unknown regionId, gives null; otherwise
      // the display name of the first row is returned.
      return cursor != null && cursor.moveToFirst() ? cursor.getString(cursor
          .getColumnIndex(RegionsTable.COLUMN_DISPLAY_NAME)) : null;
    } finally {
      // The cursor is closed in every case, even when reading the column throws.
      if (cursor != null) cursor.close();
    }
  }

  /**
   * Channels list by display name with case ignored, so "abc" and "ABC" sort together.
   */
  @Table(name = RadioChannelsTable.TABLE_NAME, sortOrder = RadioChannelsTable.COLUMN_DISPLAY_NAME
      + " COLLATE NOCASE")
  public static interface RadioChannelsTable extends TimestampedTable {

    static final String TABLE_NAME = "radio_channels";

    @Column(type = Column.Type.INTEGER, notNull = true)
    static final String COLUMN_CHANNEL_ID = "channel_id";

    @Column(type = Column.Type.INTEGER, indexed = true, defaultLong = 0L)
    static final String COLUMN_CREATED_AT = "created_at";

    @Column(type = Column.Type.TEXT)
    static final String COLUMN_DIAL = "dial";

    @Column(type = Column.Type.TEXT)
    static final String COLUMN_DISPLAY_NAME = "display_name";

    @Column(type = Column.Type.TEXT)
    static final String COLUMN_LOGO_URI = "logo_uri";

    @Column(type = Column.Type.TEXT)
    static final String COLUMN_LOCAL_IMAGE_FILE = "local_image_file";

    /**
     * This is the foreign key to regions.
     */
    @Column(type = Column.Type.INTEGER, notNull = true, indexed = true, defaultLong = -1L)
    static final String COLUMN_REGION_ID = "region_id";

    /**
     * Stored as an integer with 0 as default, since SQLite has no boolean type.
     */
    @Column(type = Column.Type.INTEGER, indexed = true, defaultLong = 0L)
    static final String COLUMN_FAVORITE = "favorite";

    @Column(type = Column.Type.INTEGER, indexed = true, defaultLong = 0L)
    static final String COLUMN_UPDATED_AT = "updated_at";
  }

  /**
   * One channel can have several URL rows; item_order ranks the rows that share a channel_id.
   */
  @Table(name = "channel_urls")
  public static interface ChannelUrlsTable extends BaseTable {

    @Column(type = Column.Type.INTEGER, notNull = true)
    static final String COLUMN_CHANNEL_ID = "channel_id";

    /**
     * The order of the item in the list for a same channel ID.
     */
    @Column(type = Column.Type.INTEGER, notNull = true)
    static final String COLUMN_ITEM_ORDER = "item_order";

    @Column(type = Column.Type.TEXT, notNull = true)
    static final String COLUMN_URL = "url";

    @Column(type = Column.Type.TEXT)
    static final String COLUMN_TYPE = "type";

  }

  /**
   * Regions also sort by display name ignoring case; sub_channel_count and last_update start at 0
   * until set.
   */
  @Table(name = RegionsTable.TABLE_NAME, sortOrder = RegionsTable.COLUMN_DISPLAY_NAME
      + " COLLATE NOCASE")
  public interface RegionsTable extends TimestampedTable {

    static final String TABLE_NAME = "regions";

    @Column(type = Column.Type.TEXT)
    static final String COLUMN_DISPLAY_NAME = "display_name";

    /**
     * The number of channels in this region.
     */
    @Column(type = Column.Type.INTEGER, notNull = true, indexed = true, defaultLong = 0L)
    static final String COLUMN_SUB_CHANNEL_COUNT = "sub_channel_count";

    /**
     * The time when all channels of this region were last updated.
     */
    @Column(type = Column.Type.INTEGER, notNull = true, indexed = true, defaultLong = 0L)
    static final String COLUMN_LAST_UPDATE = "last_update";

  }

}
