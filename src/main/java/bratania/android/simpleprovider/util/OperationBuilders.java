/*
 * Static factories that start ContentProviderOperation builders for insert, update and delete on a
 * Uri, plus a helper that gathers operations into a mutable ArrayList. Each factory returns an
 * unbuilt builder, so callers can chain more settings before calling build(). The selection
 * overloads chain onto the plain update or delete factory.
 */
package bratania.android.simpleprovider.util;

import android.content.ContentProviderOperation;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Utility methods for {@link ContentProviderOperation} builders.
 */
public final class OperationBuilders {
    public static ArrayList<ContentProviderOperation> toList(ContentProviderOperation... cpo) {
        ArrayList<ContentProviderOperation> result = new ArrayList<>();
        // A null or empty varargs array yields an empty list, never null, so the result can always
        // be extended or passed on.
        if (cpo != null && cpo.length > 0) Collections.addAll(result, cpo);
        return result;
    }

    //  INSERT  //////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static ContentProviderOperation.Builder insert(Uri uri) {
        return ContentProviderOperation.newInsert(uri);
    }

    //  UPDATE  //////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static ContentProviderOperation.Builder update(Uri uri) {
        return ContentProviderOperation.newUpdate(uri);
    }

    public static ContentProviderOperation.Builder updateWithSelection(Uri uri, String whereClause,
                                                                       String[] selectionArgs) {
        // selectionArgs fill the ? placeholders in whereClause, in order.
        return update(uri).withSelection(whereClause, selectionArgs);
    }

    public static ContentProviderOperation.Builder updateWithSelection(Uri uri, String whereClause) {
        // Delegates with null selection arguments, so only the where clause itself restricts the
        // update.
        return updateWithSelection(uri, whereClause, null);
    }

    //  DELETE  //////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static ContentProviderOperation.Builder delete(Uri uri) {
        return ContentProviderOperation.newDelete(uri);
    }

    public static ContentProviderOperation.Builder deleteWithSelection(Uri uri, String whereClause,
                                                                       String[] selectionArgs) {
        return delete(uri).withSelection(whereClause, selectionArgs);
    }

    public static ContentProviderOperation.Builder deleteWithSelection(Uri uri, String whereClause) {
        // Same delegation as the update overload, with null selection arguments.
        return deleteWithSelection(uri, whereClause, null);
    }
}
