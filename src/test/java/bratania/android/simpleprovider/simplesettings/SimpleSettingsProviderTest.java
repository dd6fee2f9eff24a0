/*
 * Checks that AppPrefs and AppWidgetsSettings read back what they write through
 * SimpleSettingsProvider, starting from defaults of -1 and false.
 */
package bratania.android.simpleprovider.simplesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.utils.AppPrefs;
import app.utils.AppWidgetsSettings;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.util.OperationBuilders;

@RunWith(RobolectricTestRunner.class)
public class SimpleSettingsProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsAreSavedAndReadBackThroughAppPrefs() {
        assertEquals(-1L, AppPrefs.getLastPlayingChannelId(app));
        assertFalse(AppPrefs.isAcceptedToRateApp(app));

        AppPrefs.setLastPlayingChannelId(app, 42L);
        // The second write replaces the first, and incrementStartCount returns the new count, 1
        // and then 2.
        AppPrefs.setLastPlayingChannelId(app, 43L);
        AppPrefs.setAcceptedToRateApp(app, true);
        AppPrefs.incrementStartCount(app);
        assertEquals(2, AppPrefs.incrementStartCount(app));

        assertEquals(43L, AppPrefs.getLastPlayingChannelId(app));
        assertTrue(AppPrefs.isAcceptedToRateApp(app));
        assertEquals(2, AppPrefs.getStartCount(app));
        // AppPrefs keeps the last channel under the "user.last_playing_channel_id" key of the
        // settings provider.
        assertEquals(43L, SimpleSettingsProvider.Settings.getLong(app, "user.last_playing_channel_id", 0L));
    }

    @Test
    public void appWidgetSettingsAreKeptApartAndClearedPerWidget() throws Exception {
        AppWidgetsSettings.setRadioChannelId(app, 7, 99L);
        AppWidgetsSettings.setRadioChannelId(app, 8, 100L);
        // Widget settings are not stored under a plain "7.radio_channel_id" key, so this read
        // falls back to -1.
        assertEquals(-1L, SimpleSettingsProvider.Settings.getLong(app, "7.radio_channel_id", -1L));

        // Widget 7's clear operations are applied as one batch on AppWidgetsSettings' authority,
        // and widget 8's value must survive it.
        app.getContentResolver().applyBatch(SimpleProvider.getAuthority(app, AppWidgetsSettings.class),
                OperationBuilders.toList(AppWidgetsSettings.clearChannelSettings(app, 7)));

        assertEquals(-1L, AppWidgetsSettings.getRadioChannelId(app, 7));
        assertEquals(100L, AppWidgetsSettings.getRadioChannelId(app, 8));
    }
}
