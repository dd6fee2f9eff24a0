package app.utils;

import android.content.Context;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

/**
 * Application's preferences. All of them are stored in the DB, so you don't need to make any instance of this class.
 */
public final class AppPrefs {

    /**
     * Sets the channels' last update.
     */
    public static void setChannelsLastUpdate(Context context, long lastUpdate) {
        // Stored as a long, so the matching read has to read a long too.
        SimpleSettingsProvider.Settings.putValue(context, "radio_channels.last_update", lastUpdate);
    }

    /**
     * @return the app's start count.
     */
    public static int getStartCount(Context context) {
        // Returns 0 until incrementStartCount has run at least once.
        return SimpleSettingsProvider.Settings.getInt(context, "app.start_count", 0);
    }

    /**
     * Increases the start count, typically when the app is started.
     *
     * @return the app's start count.
     */
    public static synchronized int incrementStartCount(Context context) {
        // Read and write are two separate steps. The class-level lock keeps concurrent calls to
        // this method in the same process from both reading the same count.
        final int count = getStartCount(context) + 1;
        SimpleSettingsProvider.Settings.putValue(context, "app.start_count", count);
        return count;
    }

    /**
     * @return {@code true} if user accepted to rate the app.
     */
    public static boolean isAcceptedToRateApp(Context context) {
        return SimpleSettingsProvider.Settings.getBoolean(context, "user.accepted_to_rate_app", false);
    }

    public static void setAcceptedToRateApp(Context context, boolean accepted) {
        SimpleSettingsProvider.Settings.putValue(context, "user.accepted_to_rate_app", accepted);
    }

    public static void setLastWorkingRadioRegionId(Context context, long regionId) {
        SimpleSettingsProvider.Settings.putValue(context, "user.last_working_radio_region_id", regionId);
    }

    public static long getLastWorkingRadioRegionId(Context context) {
        // Returns -1 when no region has been saved yet.
        return SimpleSettingsProvider.Settings.getLong(context, "user.last_working_radio_region_id", -1L);
    }

    public static int getChannelPlayedCount(Context context) {
        return SimpleSettingsProvider.Settings.getInt(context, "user.channel_played_count", 0);
    }

    public static int incrementChannelPlayedCount(Context context) {
        // Counts from 0 when the key is unset, so the first call returns 1.
        final int count = getChannelPlayedCount(context) + 1;
        SimpleSettingsProvider.Settings.putValue(context, "user.channel_played_count", count);
        return count;
    }

    public static long getLastPlayingChannelId(Context context) {
        // Returns -1 when no channel has been saved yet.
        return SimpleSettingsProvider.Settings.getLong(context, "user.last_playing_channel_id", -1L);
    }

    public static void setLastPlayingChannelId(Context context, long channelId) {
        SimpleSettingsProvider.Settings.putValue(context, "user.last_playing_channel_id", channelId);
    }

}
