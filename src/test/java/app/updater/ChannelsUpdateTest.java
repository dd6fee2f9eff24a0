/*
 * Checks the channel data update as MainActivity drives it, against a stub web service started in
 * setUp. Each test launches the activity, lets system.settle wait for the services, then reads the
 * provider tables through column or regionsChanged and compares them with what MainScreen shows.
 * Alarms fired through system trigger the daily update, and menu clicks trigger the manual
 * refresh.
 */
package app.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiManager;

import app.ApiCredentials;
import app.MainScreen;
import app.SystemPart;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.providers.RadioChannelsProvider.ChannelUrlsTable;
import app.providers.RadioChannelsProvider.RadioChannelsTable;
import app.providers.RadioChannelsProvider.RegionsTable;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.services.RadioWebService;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.temp_file_provider.TempFileProvider;

import com.almabper.radioLithuania.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.webservice.WebServiceStub;

/**
 * The channels' update from the web service (its stand-in, stubs/webservice) as MainActivity drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsUpdateTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private WebServiceStub server;
    private SystemPart system;

    @Before
    public void setUp() throws Exception {
        server = WebServiceStub.start();
        system = new SystemPart(RadioChannelsUpdaterService.class, RadioChannelPlayerService.class);
    }

    @Test
    public void channelsTabListsRegionsThenARegionsChannelsWithTheirLogos() throws Exception {
        MainActivity activity = launch();
        // Region cards show the upper-case name plus a station count in this order, so index 0
        // below opens KAUNAS and its two channels.
        assertEquals(Arrays.asList("KAUNAS | 2 stations", "KLAIPEDA | 4 stations", "VILNIUS | 4 stations"),
                MainScreen.cards(activity));

        MainScreen.clickCard(activity, 0);
        system.settle();
        assertEquals(Arrays.asList("Kauno Bangos", "Laisvoji Banga"), MainScreen.cards(activity));
        // Both columns are sorted by their own values, so equality means every channel logo path
        // is also registered with TempFileProvider; each file must start with the PNG signature
        // bytes.
        List<String> logos = column(RadioChannelsProvider.class, RadioChannelsTable.class, "local_image_file");
        assertEquals(logos, column(TempFileProvider.class, TempFileProvider.TempFileColumns.class, "file_path"));
        assertEquals(2, logos.size());
        for (String logo : logos)
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'},
                    Arrays.copyOf(Files.readAllBytes(new File(logo).toPath()), 4));
    }

    @Test
    public void refreshDatabaseRunsOnAnyNetworkWhileTheDailyUpdateWaitsForWifi() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // With wifi off, neither the launch nor the daily alarm fired a day ahead may write any
        // region, so the last-written time stays 0.
        wifi.setWifiEnabled(false);
        MainActivity activity = launch();
        system.fireAlarms(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        system.settle();
        assertEquals(0, regionsChanged());

        // The manual refresh runs without wifi and stores all three regions.
        shadowOf(activity).clickMenuItem(R.id.action__refresh_database);
        system.settle();
        assertEquals(3, MainScreen.cards(activity).size());

        long refreshed = regionsChanged();
        wifi.setWifiEnabled(true);
        // Once wifi is back, the alarm two days ahead must rewrite the regions, so their latest
        // _date_modified grows past the refresh's.
        system.fireAlarms(System.currentTimeMillis() + 2 * AlarmManager.INTERVAL_DAY);
        system.settle();
        assertTrue(regionsChanged() > refreshed);
    }

    @Test
    public void refreshRemovesChannelsOfGoneRegionsWithTheirUrlsAndLogos() throws Exception {
        MainActivity activity = launch();
        MainScreen.clickCard(activity, 0);
        system.settle();
        // The logo is registered never to expire, so only the refresh can delete it.
        File logo = TempFileProvider.createTempFile(app, Long.MAX_VALUE, "test");
        Files.write(logo.toPath(), new byte[]{1});
        // Channel 999 sits in region 99, which the refresh's data lacks, and has one URL and the
        // logo above.
        insert(RadioChannelsTable.class, "channel_id", 999, "region_id", 99, "display_name", "Gone",
                "local_image_file", logo.getAbsolutePath());
        insert(ChannelUrlsTable.class, "channel_id", 999, "url", "http://streams.service.example/streams/999/0.wav",
                "item_order", 0);
        system.settle();

        shadowOf(activity).clickMenuItem(R.id.action__refresh_database);
        system.settle();
        // Only 201 and 202 survive, and the URL table keeps one row for 201 and two for 202; 999's
        // URL row and logo file go with its channel.
        assertEquals(Arrays.asList("201", "202"),
                column(RadioChannelsProvider.class, RadioChannelsTable.class, "channel_id"));
        assertEquals(Arrays.asList("201", "202", "202"),
                column(RadioChannelsProvider.class, ChannelUrlsTable.class, "channel_id"));
        assertFalse(logo.exists());
    }

    @Test
    public void aWrongPasswordGetsNothingStored() {
        // ApiCredentials.PASSWORD is a static array changed in place, so a copy is kept and the
        // finally block writes it back for later tests.
        char[] password = ApiCredentials.PASSWORD.clone();
        Arrays.fill(ApiCredentials.PASSWORD, 'x');
        try {
            MainActivity activity = launch();
            assertEquals(0, regionsChanged());

            // The right password is used only for the refresh, which stores the regions. The wrong
            // one is set again before region 0 opens, so none of its channels are stored.
            System.arraycopy(password, 0, ApiCredentials.PASSWORD, 0, password.length);
            shadowOf(activity).clickMenuItem(R.id.action__refresh_database);
            system.settle();
            Arrays.fill(ApiCredentials.PASSWORD, 'x');
            MainScreen.clickCard(activity, 0);
            system.settle();
            assertEquals(0, column(RadioChannelsProvider.class, RadioChannelsTable.class, "_id").size());
        } finally {
            System.arraycopy(password, 0, ApiCredentials.PASSWORD, 0, password.length);
        }
    }

    @Test
    public void aChannelDownReportReachesTheStandInWithTheChannelsId() {
        RadioWebService.ReportIntentBuilder.create(app, 102).start();
        system.settle();
        List<String> reports = server.reports();
        // The report just sent must be the last entry, carrying the channel id 102 as text.
        assertEquals("102", reports.get(reports.size() - 1));
    }

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        system.settle();
        return activity;
    }

    /** When the regions were last written, 0 while there is none. */
    private long regionsChanged() {
        long result = 0;
        for (String time : column(RadioChannelsProvider.class, RegionsTable.class, "_date_modified"))
            result = Math.max(result, Long.parseLong(time));
        return result;
    }

    /**
     * Returns one column's values as strings, sorted by that same column, so the comparisons above
     * don't depend on insertion order.
     */
    private List<String> column(Class<? extends SimpleProvider> provider, Class<?> table, String column) {
        List<String> result = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(ProviderUris.buildUri(app, provider, table),
                new String[]{column}, null, null, column)) {
            while (c.moveToNext()) result.add(c.getString(0));
        }
        return result;
    }

    /**
     * Takes alternating names and values and stores each value as its String.valueOf, so
     * ("channel_id", 999) puts "999"; an odd count throws at namesAndValues[i + 1].
     */
    private void insert(Class<?> table, Object... namesAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < namesAndValues.length; i += 2)
            values.put((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
        app.getContentResolver().insert(ProviderUris.buildUri(app, RadioChannelsProvider.class, table), values);
    }
}
