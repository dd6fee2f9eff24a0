/*
 * Checks that CPOExecutor applies a batch of provider operations and sends its post pending
 * intents only when every operation changed something, the way the updater deletes channels and
 * then their URLs. runNextStartedService takes each started intent from the shadow application and
 * runs it on the test thread through onHandleIntent, then destroys the service.
 */
package bratania.android.simpleprovider.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.providers.RadioChannelsProvider;
import app.providers.RadioChannelsProvider.ChannelUrlsTable;
import app.providers.RadioChannelsProvider.RadioChannelsTable;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.util.OperationBuilders;

@RunWith(RobolectricTestRunner.class)
public class CPOExecutorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri channels = ProviderUris.buildUri(app, RadioChannelsProvider.class, RadioChannelsTable.class);
    private final Uri urls = ProviderUris.buildUri(app, RadioChannelsProvider.class, ChannelUrlsTable.class);

    private void runNextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<CPOExecutor> service = Robolectric.buildService(CPOExecutor.class, intent).create();
        service.get().onHandleIntent(intent);
        service.destroy();
    }

    private int count(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** As the updater removes unused channels: the channels, then (post pending intent) their URLs. */
    @Test
    public void appliesBatchThenSendsPostPendingIntentsIfEveryOperationChangedSomething() {
        ContentValues values = new ContentValues();
        values.put("channel_id", 1);
        app.getContentResolver().insert(channels, values);
        values.put("url", "http://stream.example/1");
        // The same values, now holding both channel_id 1 and a url, make the URL row for channel
        // 1.
        app.getContentResolver().insert(urls, values);

        PendingIntent deleteUrls = CPOExecutor.Builder.create(app, "urls", urls.getAuthority())
                .addOperations(OperationBuilders.deleteWithSelection(urls, "channel_id IN (1)").build())
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // Id 2 matches no channel, so its delete changes nothing and must not send deleteUrls; if
        // it did, a queued URL delete would empty the URL table early or leave a service behind,
        // and the counts would fail. Id 1 deletes a row and leaves deleteUrls queued as the next
        // started service.
        for (long id : new long[]{2, 1}) {
            CPOExecutor.Builder.create(app, "channels", channels.getAuthority())
                    .addOperations(OperationBuilders.deleteWithSelection(channels, "channel_id = " + id).build())
                    .<CPOExecutor.Builder>addPostPendingIntents(deleteUrls)
                    .start();
            runNextStartedService();
        }
        assertEquals(0, count(channels));
        assertEquals(1, count(urls));
        // Running the queued deleteUrls clears the URL row, and no further service remains.
        runNextStartedService();
        assertEquals(0, count(urls));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
