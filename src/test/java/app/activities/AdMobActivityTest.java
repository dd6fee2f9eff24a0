/*
 * Checks MainActivity's ad behaviour under Robolectric, reusing launch and idle from
 * MainActivityTest. The first test shows that the banner view leaves its container once the
 * favorites tab's search field opens an input connection, stays out across a banner load, and
 * comes back when composing ends. The second counts interstitial-load log lines to show that a
 * show request is acted on only while the activity is started. The third plays four channels
 * through SystemPart and records, for each play, whether a show-interstitial broadcast went out.
 */
package app.activities;

import static app.activities.MainActivityTest.idle;
import static app.activities.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import app.SystemPart;
import app.fragments.RadioChannelsFragment;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.utils.AppPrefs;
import app.widgets.SearchViewSearchAutoCompleteEx;

import com.almabper.radioLithuania.R;
import com.google.android.gms.ads.AdView;

import bratania.android.simpleprovider.ProviderUris;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class AdMobActivityTest {

    @Test
    public void bannerLeavesTheContainerWhileTheSearchFieldTakesInput() {
        final MainActivity activity = launch().get();
        // The banner is read before the input connection is opened, because afterwards the
        // container is empty and getChildAt(0) would return null.
        final ViewGroup container = (ViewGroup) activity.findViewById(R.id.ad_view_container);
        final AdView banner = (AdView) container.getChildAt(0);

        SearchViewSearchAutoCompleteEx field = null;
        // The loop keeps the last RadioChannelsFragment among the activity's fragments, and its
        // search_src_text view is the field whose connection is opened.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof RadioChannelsFragment) // the favorites tab
                field = fragment.getView().findViewById(R.id.search_src_text);
        // Opening the input connection alone empties the container, as the next assertion checks.
        final InputConnection input = field.onCreateInputConnection(new EditorInfo());
        assertEquals(0, container.getChildCount());
        // A banner load while the field takes input must not put the banner back, even after the
        // main looper has run.
        banner.loadAd(null); // the banner refreshes meanwhile
        idle();
        assertEquals(0, container.getChildCount());

        // Finishing composition on the same connection puts an AdView back as the first child, and
        // the check runs without idling.
        input.finishComposingText();
        assertTrue(container.getChildAt(0) instanceof AdView);
    }

    /** How many times the interstitial has loaded: it loads at start and again after each time it is shown. */
    private static int interstitialLoads() {
        int result = 0;
        // The tag and the message suffix are matched exactly as written, and each matching log
        // line counts as one load.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RUY_CFAAA4A0"))
            if (item.msg.endsWith("interstitial ad >> onAdLoaded()"))
                result++;
        return result;
    }

    @Test
    public void sendShowInterstitialAdShowsTheLoadedInterstitialOnlyWhileStarted() {
        final ActivityController<MainActivity> controller = launch();
        // launch has already idled the looper, so the load at start is logged and the count is 1.
        assertEquals(1, interstitialLoads());

        MainActivity.sendShowInterstitialAd(RuntimeEnvironment.getApplication());
        idle();
        // A show while started is followed by a fresh load, so the count goes from 1 to 2.
        assertEquals(2, interstitialLoads());

        // After pause and stop, the same request must be ignored, so the count stays at 2.
        controller.pause().stop();
        MainActivity.sendShowInterstitialAd(RuntimeEnvironment.getApplication());
        idle();
        assertEquals(2, interstitialLoads());
    }

    @Test
    public void everyThirdChannelThatStartsPlayingAsksForTheInterstitial() throws Exception {
        WebServiceStub.start();
        // Only the player service is bound. Its commands run on worker threads, which until lets
        // progress while it advances the main looper.
        final SystemPart system = new SystemPart(RadioChannelPlayerService.class);
        final Application app = RuntimeEnvironment.getApplication();
        final List<Boolean> asked = new ArrayList<>();
        // Each of the four IDs gets a channel row and one stream URL at item_order 0, both
        // inserted through the content resolver, so the player has something to play.
        for (final long id : new long[]{101, 103, 201, 202}) {
            ContentValues v = new ContentValues();
            v.put("channel_id", id);
            v.put("display_name", "Channel " + id);
            app.getContentResolver().insert(ProviderUris.buildUri(app, RadioChannelsProvider.class,
                    RadioChannelsProvider.RadioChannelsTable.class), v);
            v = new ContentValues();
            v.put("channel_id", id);
            v.put("item_order", 0);
            v.put("url", "http://" + WebServiceStub.MEDIA_HOST + "/streams/" + id + "/0.wav");
            v.put("type", "audio/wav");
            app.getContentResolver().insert(ProviderUris.buildUri(app, RadioChannelsProvider.class,
                    RadioChannelsProvider.ChannelUrlsTable.class), v);

            // Broadcasts are cleared before each play, so the scan below sees only those sent for
            // this channel.
            shadowOf(app).clearBroadcastIntents();
            RadioChannelPlayerService.PlayerIntentBuilder.playChannel(app, id).start();
            final int played = asked.size() + 1;
            // played is the expected total, 1 to 4 over the loop. Waiting on the played count
            // instead of calling settle matters, because a playing channel is a command that does
            // not end, and settle would not return.
            assertTrue(system.until(() -> AppPrefs.getChannelPlayedCount(app) == played, 30_000));
            boolean showAd = false;
            for (Intent broadcast : shadowOf(app).getBroadcastIntents())
                showAd |= (MainActivity.class.getName() + ".INTERNAL.SHOW_INTERSTITIAL_AD").equals(broadcast.getAction());
            asked.add(showAd);
        }
        // Plays 1 to 4 give false, false, true, false, so only the third play asks.
        assertEquals(Arrays.asList(false, false, true, false), asked);
    }

}
