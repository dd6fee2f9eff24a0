package bratania.android.fad7.utils;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import bratania.android.utils.ThemeUtils;

/**
 * Creates {@link Toolbar}s from layouts, for views which have no action bar (such as dialogs).
 */
public final class ToolbarFactory {

    private ToolbarFactory() {
    }// ToolbarFactory()

    /**
     * Inflates a layout holding a {@link Toolbar}.
     *
     * @param context        the context.
     * @param layoutResId    the layout.
     * @param toolbarId      the id of the {@link Toolbar} inside the layout.
     * @param actionBarStyle {@code true} to style the toolbar with the theme's action bar theme.
     * @return {@code {root view, toolbar}}.
     */
    public static View[] createToolbar(Context context, int layoutResId, int toolbarId, boolean actionBarStyle) {
        if (actionBarStyle) {
            final int theme = ThemeUtils.getResourceId(context, android.support.v7.appcompat.R.attr.actionBarTheme);
            if (theme != 0) context = new ContextThemeWrapper(context, theme);
        }

        final View root = LayoutInflater.from(context).inflate(layoutResId, null);
        return new View[]{root, Views.findById(root, toolbarId)};
    }// createToolbar()

}// ToolbarFactory
