package bratania.android.simpleprovider.database;

/**
 * Base interface of table definitions.
 */
public interface Database {}
