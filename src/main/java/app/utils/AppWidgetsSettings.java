package app.utils;

import android.content.ContentProviderOperation;
import android.content.Context;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

/**
 * Settings of app widgets. The SQL file is "app-widgets-settings.sqlite".
 */
public final class AppWidgetsSettings extends SimpleSettingsProvider {
    private static final Class<? extends SimpleSettingsProvider> providerClass = AppWidgetsSettings.class;

    /** @return the database file name. */
    @Override
    protected String a() {
        return "app-widgets-settings.sqlite";
    }

    public static void setRadioChannelId(Context context, int appWidgetId, long channelId) {
        SimpleSettingsProvider.a_2.a(context, providerClass,
                bratania.android.simpleprovider.a.c.a('.', new Object[]{Integer.valueOf(appWidgetId), "radio_channel_id"}),
                Long.valueOf(channelId));
    }

    /**
     * @return -1 if not found.
     */
    public static long getRadioChannelId(Context context, int appWidgetId) {
        return SimpleSettingsProvider.a_2.a(context, providerClass,
                bratania.android.simpleprovider.a.c.a('.', new Object[]{Integer.valueOf(appWidgetId), "radio_channel_id"}),
                -1L);
    }

    /**
     * @return the operation to clear all settings for the specified {@code appWidgetId}.
     */
    public static ContentProviderOperation clearChannelSettings(Context context, int appWidgetId) {
        return bratania.android.simpleprovider.a.a_2.b(
                bratania.android.simpleprovider.b.a(context, AppWidgetsSettings.class, SimpleSettingsProvider.a_2.class),
                bratania.android.simpleprovider.a.c.a(new Object[]{"key", "LIKE", "'" + appWidgetId + ".%'"})).build();
    }
}
