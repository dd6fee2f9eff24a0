package bratania.android.simpleprovider.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Column annotation.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    public enum Type {

        /**
         * Text data.
         */
        TEXT,

        /**
         * Floating point numbers
         */
        REAL,

        /**
         * A signed integer, stored in 1, 2, 3, 4, 6, or 8 bytes depending on the magnitude of the value.
         */
        INTEGER,

        /**
         * The value is a blob of data, stored exactly as it was input.
         */
        BLOB
    }

    /**
     * Gets type of this column.
     * <p>
     * Note: SQLite does not have a storage class set aside for storing dates and/or times. Built-in Date And Time
     * Functions of SQLite are capable of storing dates and times as TEXT, REAL, or INTEGER values:
     * <ul>
     * <li><b>TEXT</b> as ISO8601 strings ("YYYY-MM-DD HH:MM:SS.SSS").</li>
     * <li><b>REAL</b> as Julian day numbers, the number of days since noon in Greenwich on November 24, 4714 B.C.
     * according to the proleptic Gregorian calendar.</li>
     * <li><b>INTEGER</b> as Unix Time, the number of seconds since 1970-01-01 00:00:00 UTC.</li>
     * </ul>
     */
    public Type type();

    /**
     * By default, this value is <code>false</code>.
     */
    boolean primaryKey() default false;

    /**
     * Note: <code>autoIncrement == true</code> is applicable only if {@link #type type == INTEGER} and {@link
     * #primaryKey primaryKey == true}.
     * <p/>
     * By default, this value is <code>false</code>.
     */
    boolean autoIncrement() default false;

    /**
     * By default, this value is <code>false</code>.
     */
    boolean notNull() default false;

    /**
     * Indicates if this columns is indexed or not.
     * <p>
     * By default, this value is <code>false</code>.
     */
    boolean indexed() default false;

    /**
     * Default value for column {@link #type INTEGER}.
     * <p>
     * By default, this value is zero.
     */
    long defaultLong() default 0;

    /**
     * Default value for column {@link #type REAL}.
     * <p>
     * By default, this value is zero.
     */
    double defaultReal() default 0.0;

    /**
     * Default value for column {@link #type TEXT}.<br>
     * i.e. String value of empty string: {@code \'\'}
     * <p>
     * By default, this value is an empty string: {@code \'\'}
     */
    String defaultText() default "''";

    /**
     * By default, this value is <code>false</code>.
     */
    boolean hidden() default false;

    Class<?> referencedTable() default void.class;

    String referencedColumn() default "";

    boolean foreignKey() default false;

    String checkConstraint() default "";
}
