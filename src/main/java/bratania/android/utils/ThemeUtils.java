package bratania.android.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Theme utilities.
 */
public final class ThemeUtils {

    /**
     * @return the resource ID the theme attribute {@code attr} of the {@code context}'s theme points to, or {@code 0}.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    private ThemeUtils() {
    }

}
