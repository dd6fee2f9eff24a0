/*
 * Drives the 4x1 player widget end to end against the real player service. The test puts one
 * region, one channel and its stream address into the provider, where the stream is a local HTTP
 * server sending endless silent WAV. It then creates a widget bound to that channel and checks the
 * title, the region subtitle and the play/pause icon. Clicking play/pause must switch the icon
 * both ways, and the volume buttons must step the music stream by one. Deleting the widget must
 * reset its stored channel to -1. The widget's `RemoteViews` are read back through
 * `ShadowAppWidgetManager`, and `SystemPart` settles or polls the background work.
 */
package app.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.media.AudioManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.SystemPart;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.utils.AppWidgetsSettings;

import com.almabper.radioLithuania.R;
import com.sun.net.httpserver.HttpServer;

import bratania.android.simpleprovider.ProviderUris;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelPlayerAppWidgetProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built for the player service, whose work the test waits on through `settle()` and `until()`.
     */
    private final SystemPart system = new SystemPart(RadioChannelPlayerService.class);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Widget id handed out by `createWidget`; the view helpers below read the widget with this id.
     */
    private int id;

    /** A live radio: an endless WAV (8 kHz mono PCM) sent at twice its playing rate. */
    private static HttpServer live() throws Exception {
        // Port 0 lets the OS pick a free port, which the channel URL later reads back from
        // `getAddress()`.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("streams.service.example"), 0), 0);
        server.createContext("/live.wav", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // A 44-byte header with both chunk sizes set to -1 so it has no fixed length. It
                // declares format 1 (PCM), one channel, 8000 Hz and 16 bits, so the byte rate is
                // 8000 × 2 = 16000 and a block is 2 bytes.
                out.write(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(-1)
                        .put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000)
                        .putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(-1).array());
                while (true) {
                    // 1600 bytes every 50 ms is 32000 bytes per second, twice the 16000-byte rate,
                    // so the player never runs short of data.
                    out.write(new byte[1600]);
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // the player hung up
            }
        });
        // The handler never returns while a client listens, so each exchange needs its own thread;
        // on the default dispatcher thread one stream would block every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /**
     * Arguments are column/value pairs and every value is stored as its string form; an odd count
     * would throw on `values[i + 1]`.
     */
    private void insert(Class<?> table, Object... values) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < values.length; i += 2) v.put((String) values[i], String.valueOf(values[i + 1]));
        app.getContentResolver().insert(ProviderUris.buildUri(app, RadioChannelsProvider.class, table), v);
    }

    private String text(int view) {
        // Reads from the view Robolectric inflated for the widget's latest `RemoteViews`, so it
        // reflects only updates already applied.
        return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
    }

    private boolean playPauseShows(int drawable) {
        ImageView v = widgets.getViewFor(id).findViewById(R.id.image__media_play_pause);
        // Null is taken as "not this icon", so polling does not fail before the first update
        // lands.
        return v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() == drawable; // updates come from workers
    }

    private void click(int view) {
        widgets.getViewFor(id).findViewById(view).performClick();
    }

    @Test
    public void configuredWidgetShowsAndControlsItsChannel_deletionClearsIt() throws Exception {
        HttpServer server = live();
        insert(RadioChannelsProvider.RegionsTable.class, "_id", 1, "display_name", "Vilnius");
        insert(RadioChannelsProvider.RadioChannelsTable.class, "channel_id", 7, "display_name", "Radio 7", "region_id", 1);
        // Position 0 in the channel's URL list points at the local server's endless stream.
        insert(RadioChannelsProvider.ChannelUrlsTable.class, "channel_id", 7, "item_order", 0,
                "url", "http://streams.service.example:" + server.getAddress().getPort() + "/live.wav");
        id = widgets.createWidget(RadioChannelPlayerAppWidgetProvider.class, R.layout.app_widget__radio_channel_player__4x1);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, RadioChannelPlayerAppWidgetProvider.class);
        // Registers provider info for the widget id so lookups of this widget resolve to
        // `RadioChannelPlayerAppWidgetProvider`.
        widgets.putWidgetInfo(id, info);
        AppWidgetsSettings.setRadioChannelId(app, id, 7L); // the configuration activity's part
        // Waits for the player service's background work so the widget holds the channel's title,
        // region and idle play icon.
        system.settle();

        assertEquals("Radio 7", text(R.id.text__title));
        assertEquals("Vilnius", text(R.id.text__sub_title));
        assertTrue(playPauseShows(R.drawable.ic__color_action__media_play__white));

        click(R.id.image__media_play_pause);
        // Each poll forces a widget update, so the icon reflects the player state as it changes;
        // up to 30 seconds are allowed for the stream to start.
        assertTrue(system.until(() -> {
            new RadioChannelPlayerAppWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id}); // periodic update
            return playPauseShows(R.drawable.ic__color_action__media_pause__white);
        }, 30_000));
        click(R.id.image__media_play_pause);
        assertTrue(system.until(() -> playPauseShows(R.drawable.ic__color_action__media_play__white), 30_000));
        // Playback is paused by now, so the stream can be shut down before the volume checks.
        server.stop(0);

        AudioManager audio = app.getSystemService(AudioManager.class);
        // Starting from 5, one volume-up click gives 6 and two volume-down clicks then give 4, one
        // step per click.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        click(R.id.image__media_volume_up);
        system.settle();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(R.id.image__media_volume_down);
        click(R.id.image__media_volume_down);
        system.settle();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Deleting the widget must drop its stored channel, which reads back as -1.
        new RadioChannelPlayerAppWidgetProvider().onDeleted(app, new int[]{id});
        system.settle();
        assertEquals(-1L, AppWidgetsSettings.getRadioChannelId(app, id));
    }
}
