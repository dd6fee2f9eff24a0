package bratania.android.fad7.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Utilities for views.
 */
public final class Views {

    private Views() {
    }// Views()

    /**
     * Finds a view by its id in the activity's content.
     *
     * @see Activity#findViewById(int)
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findById(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }// findById()

    /**
     * Finds a view by its id in the given view's hierarchy.
     *
     * @see View#findViewById(int)
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findById(View view, int id) {
        return (T) view.findViewById(id);
    }// findById()

    /**
     * Hides the soft keyboard shown for the window of the given view.
     *
     * @param context any context.
     * @param view    a view attached to the window.
     */
    public static void hideSoftKeyboard(Context context, View view) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }// hideSoftKeyboard()

}// Views
