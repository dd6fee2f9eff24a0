package bratania.android.simpleprovider.database;

import bratania.android.simpleprovider.annotation.Column;

/**
 * An interface that defines creation and modification date fields.
 */
public interface TimestampedTable extends BaseTable {
    /**
     * {@code _date_created}
     * <ul>
     * <li>Type: INTEGER</li>
     * <li>Not null</li>
     * <li>Indexed</li>
     * </ul>
     */
    @Column(type = Column.Type.INTEGER, notNull = true, indexed = true)
    public static final String _DATE_CREATED = "_date_created",

    /**
     * {@code _date_modified}
     * <ul>
     * <li>Type: INTEGER</li>
     * <li>Not null</li>
     * <li>Indexed</li>
     * </ul>
     */
    _DATE_MODIFIED = "_date_modified";
}
