package bratania.android.simpleprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import bratania.android.simpleprovider.annotation.Table;

/**
 * Builds URIs of tables of {@link SimpleProvider}'s: {@code content://AUTHORITY/TABLE[/ID]}.
 */
public final class ProviderUris {

    /**
     * Prefix of query parameters {@link SimpleProvider} understands.
     */
    private static final String PARAM_PREFIX = "8f0c7dd3-8671-464d-982e-fa8d93658938.";

    /**
     * Query parameter of insert URIs: if {@link #TRUE}, a row in conflict is replaced.
     */
    public static final String PARAM_REPLACE = PARAM_PREFIX + "replace";

    /**
     * Query parameter of query URIs: if {@link #TRUE}, the selection is a whole SQL query.
     */
    public static final String PARAM_USE_RAW_SQL = PARAM_PREFIX + "use_raw_sql";

    /**
     * Query parameter of query URIs: the maximum number of rows returned.
     */
    public static final String PARAM_LIMIT = PARAM_PREFIX + "limit";

    /**
     * Value of boolean query parameters.
     */
    public static final String TRUE = Boolean.toString(true);

    private ProviderUris() {
    }

    /**
     * @return {@code content://authority/TABLE}, {@code TABLE} being the name of the {@link Table} of
     * {@code table}.
     */
    public static Uri buildUri(String authority, Class<?> table) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath(table.getAnnotation(Table.class).name()).build();
    }

    /**
     * @return the URI of {@code table} of {@code provider}, whose authority is declared in the manifest.
     */
    public static Uri buildUri(Context context, Class<? extends SimpleProvider> provider, Class<?> table) {
        return buildUri(SimpleProvider.getAuthority(context, provider), table);
    }

    /**
     * @return the URI of row {@code id} of {@code table} of {@code provider}.
     */
    public static Uri buildUri(Context context, Class<? extends SimpleProvider> provider, Class<?> table, long id) {
        return ContentUris.withAppendedId(buildUri(context, provider, table), id);
    }
}
