package bratania.android.simpleprovider.database;

import bratania.android.simpleprovider.annotation.Column;

/**
 * Auto-increment ID: {@code _ID}.
 */
public interface BaseTable extends Database {
    /**
     * Auto-increment ID:
     * <ul>
     * <li>Type: INTEGER</li>
     * <li>Primary key</li>
     * <li>Auto-increment</li>
     * <li>Not null</li>
     * </ul>
     */
    @Column(type = Column.Type.INTEGER, primaryKey = true, autoIncrement = true, notNull = true)
    public static final String _ID = "_id";
}
