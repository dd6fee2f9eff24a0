package app.providers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.temp_file_provider.TempFilesCleanerService;

/**
 * All data of radio channels.
 */
public class RadioChannelsProvider extends bratania.android.simpleprovider.c {

  @Override
  protected String a() {
    return "radio-channels.sqlite";
  }

  @Override
  protected int b() {
    return 2;
  }

  @Override
  protected void a(SQLiteDatabase db, int oldVersion, int newVersion) {
    super.a(db, oldVersion, newVersion);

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
            TempFilesCleanerService.a_2.a(getContext()).a("e3561732-39d8-4887-8eb2-84f06046262f")
                .start();

            db.execSQL(bratania.android.simpleprovider.a.c.a(new Object[] { "ALTER", "TABLE", RadioChannelsTable.TABLE_NAME, "ADD",
                "COLUMN", RadioChannelsTable.COLUMN_REGION_ID, "INTEGER", "NOT", "NULL", "DEFAULT", -1L }));

            db.execSQL(bratania.android.simpleprovider.b.a(RegionsTable.class,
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
    Cursor cursor = context.getContentResolver().query(
        bratania.android.simpleprovider.b.a(context, RadioChannelsProvider.class,
            RegionsTable.class, regionId),
        null, null, null, null);
    try {
      return cursor != null && cursor.moveToFirst() ? cursor.getString(cursor
          .getColumnIndex(RegionsTable.COLUMN_DISPLAY_NAME)) : null;
    } finally {
      if (cursor != null) cursor.close();
    }
  }

  @bratania.android.simpleprovider.annotation.a_2(a = RadioChannelsTable.TABLE_NAME, c = RadioChannelsTable.COLUMN_DISPLAY_NAME
      + " COLLATE NOCASE")
  public static interface RadioChannelsTable extends bratania.android.simpleprovider.database.b {

    static final String TABLE_NAME = "radio_channels";

    @Column(a = Column.Type.INTEGER, d = true)
    static final String COLUMN_CHANNEL_ID = "channel_id";

    @Column(a = Column.Type.INTEGER, e = true, f = 0L)
    static final String COLUMN_CREATED_AT = "created_at";

    @Column(a = Column.Type.TEXT)
    static final String COLUMN_DIAL = "dial";

    @Column(a = Column.Type.TEXT)
    static final String COLUMN_DISPLAY_NAME = "display_name";

    @Column(a = Column.Type.TEXT)
    static final String COLUMN_LOGO_URI = "logo_uri";

    @Column(a = Column.Type.TEXT)
    static final String COLUMN_LOCAL_IMAGE_FILE = "local_image_file";

    /**
     * This is the foreign key to regions.
     */
    @Column(a = Column.Type.INTEGER, d = true, e = true, f = -1L)
    static final String COLUMN_REGION_ID = "region_id";

    @Column(a = Column.Type.INTEGER, e = true, f = 0L)
    static final String COLUMN_FAVORITE = "favorite";

    @Column(a = Column.Type.INTEGER, e = true, f = 0L)
    static final String COLUMN_UPDATED_AT = "updated_at";
  }

  @bratania.android.simpleprovider.annotation.a_2(a = "channel_urls")
  public static interface ChannelUrlsTable extends BaseTable {

    @Column(a = Column.Type.INTEGER, d = true)
    static final String COLUMN_CHANNEL_ID = "channel_id";

    /**
     * The order of the item in the list for a same channel ID.
     */
    @Column(a = Column.Type.INTEGER, d = true)
    static final String COLUMN_ITEM_ORDER = "item_order";

    @Column(a = Column.Type.TEXT, d = true)
    static final String COLUMN_URL = "url";

    @Column(a = Column.Type.TEXT)
    static final String COLUMN_TYPE = "type";

  }

  @bratania.android.simpleprovider.annotation.a_2(a = RegionsTable.TABLE_NAME, c = RegionsTable.COLUMN_DISPLAY_NAME
      + " COLLATE NOCASE")
  public interface RegionsTable extends bratania.android.simpleprovider.database.b {

    static final String TABLE_NAME = "regions";

    @Column(a = Column.Type.TEXT)
    static final String COLUMN_DISPLAY_NAME = "display_name";

    /**
     * The number of channels in this region.
     */
    @Column(a = Column.Type.INTEGER, d = true, e = true, f = 0L)
    static final String COLUMN_SUB_CHANNEL_COUNT = "sub_channel_count";

    /**
     * The time when all channels of this region were last updated.
     */
    @Column(a = Column.Type.INTEGER, d = true, e = true, f = 0L)
    static final String COLUMN_LAST_UPDATE = "last_update";

  }

}
