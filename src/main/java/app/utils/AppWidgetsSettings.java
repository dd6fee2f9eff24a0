/*
 * Keeps per-app-widget settings in a separate settings provider with its own database file, each
 * key built from the widget id and a setting name. The setter and getter pass providerClass so
 * values go to this provider, and clearChannelSettings returns an unapplied delete operation that
 * removes every key carrying that widget's id prefix; the caller must apply it to the provider
 * itself.
 */
package app.utils;

import android.content.ContentProviderOperation;
import android.content.Context;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.util.OperationBuilders;
import bratania.android.simpleprovider.util.TextJoiner;

/**
 * Settings of app widgets. The SQL file is "app-widgets-settings.sqlite".
 */
public final class AppWidgetsSettings extends SimpleSettingsProvider {
    /**
     * Passed to every Settings call so reads and writes hit this provider's database, not the
     * default settings store.
     */
    private static final Class<? extends SimpleSettingsProvider> providerClass = AppWidgetsSettings.class;

    /** @return the database file name. */
    @Override
    protected String getDatabaseName() {
        return "app-widgets-settings.sqlite";
    }

    public static void setRadioChannelId(Context context, int appWidgetId, long channelId) {
        SimpleSettingsProvider.Settings.putValue(context, providerClass,
                TextJoiner.join('.', new Object[]{appWidgetId, "radio_channel_id"}),
                channelId);
    }

    /**
     * @return -1 if not found.
     */
    public static long getRadioChannelId(Context context, int appWidgetId) {
        // The -1 default is what callers get for a widget that never had a channel stored.
        return SimpleSettingsProvider.Settings.getLong(context, providerClass,
                TextJoiner.join('.', new Object[]{appWidgetId, "radio_channel_id"}),
                -1L);
    }

    /**
     * @return the operation to clear all settings for the specified {@code appWidgetId}.
     */
    public static ContentProviderOperation clearChannelSettings(Context context, int appWidgetId) {
        // The LIKE pattern is anchored at the key's start, so for widget 7 the pattern '7.%'
        // matches "7.radio_channel_id" but not keys of widget 17.
        return OperationBuilders.deleteWithSelection(
                ProviderUris.buildUri(context, AppWidgetsSettings.class, SimpleSettingsProvider.Settings.class),
                TextJoiner.join(new Object[]{"key", "LIKE", "'" + appWidgetId + ".%'"})).build();
    }
}
