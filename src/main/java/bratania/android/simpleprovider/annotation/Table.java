package bratania.android.simpleprovider.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Table annotation.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    /**
     * Gets name of the table. Required.
     */
    String name();

    /**
     * Gets uri path of this table.
     */
    String uriPath() default "";




    /**
     * Gets name of the ID column.
     */
    String idColumn() default "";

    boolean readOnly() default false;

    /**
     * Gets sort order.
     */
    String sortOrder() default "";

    /**
     * Gets content type. Defaults to <code>"simple"</code>.
     */
    String contentType() default "simple";

    /**
     * SQL to create the table.
     *
     * @see #upgradeSql()
     * @see #dropSql()
     */
    String createSql() default "";

    /**
     * SQL to upgrade the table from an oldVersion to a newVersion.
     *
     * @see #createSql()
     * @see #dropSql()
     */
    String upgradeSql() default "";

    /**
     * SQL to drop the table.
     *
     * @see #createSql()
     * @see #upgradeSql()
     */
    String dropSql() default "";

    /**
     * Whether the table is cached.
     * <p>
     * By default, this value is false.
     */
    boolean cached() default false;
}
