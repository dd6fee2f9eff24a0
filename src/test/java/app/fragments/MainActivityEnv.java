/*
 * A test fixture shared by the fragment and adapter tests. It writes regions and channels into
 * `RadioChannelsProvider`, binds the real updater and player services, and launches
 * `MainActivity`. It then gives helpers to drive and inspect the UI. Call `region()` to seed data,
 * usually before `start()`, then use `waitFor()` to poll until asynchronously loaded lists show
 * the expected cards. The fragment lookups, card helpers and `nextPlayedChannel()` read the
 * running activity and Robolectric's started-service queue.
 */
package app.fragments;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.SystemPart;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

import com.almabper.radioLithuania.R;

import bratania.android.simpleprovider.ProviderUris;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test fixture: channel data in the app's provider, the services' binders, and a running MainActivity. */
public final class MainActivityEnv {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until `start()` runs; every lookup that goes through it fails before then.
     */
    public MainActivity activity;

    /** Adds a region and its channels {channel_id, display_name, favorite (0/1)}. */
    public MainActivityEnv region(long id, String name, Object[]... channels) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("display_name", name);
        // The region's stored channel count is the number of channels passed, 0 for a region with
        // none.
        v.put("sub_channel_count", channels.length);
        app.getContentResolver().insert(ProviderUris.buildUri(app, RadioChannelsProvider.class,
                RadioChannelsProvider.RegionsTable.class), v);
        for (Object[] c : channels) {
            v = new ContentValues();
            v.put("channel_id", (Long) c[0]);
            v.put("display_name", (String) c[1]);
            v.put("favorite", (Integer) c[2]);
            v.put("region_id", id);
            app.getContentResolver().insert(ProviderUris.buildUri(app, RadioChannelsProvider.class,
                    RadioChannelsProvider.RadioChannelsTable.class), v);
        }
        return this;
    }

    /** Binds the real services (the system's part) and starts MainActivity. */
    public MainActivityEnv start() {
        // The object is not kept; it is built only for its effect of wiring the two services'
        // binders.
        new SystemPart(RadioChannelsUpdaterService.class, RadioChannelPlayerService.class);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return this;
    }

    public void idle() {
        // Advances the main looper by 50 ms of simulated time, running delayed tasks due in that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Idles the main looper until the condition holds (loaders work on their own threads). */
    public void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 50 ms of looper time plus 10 ms of real sleep, about 2 s of wall
        // time for loader threads, before the test fails.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("condition not met");
    }

    public RadioChannelManagerFragment manager() {
        // Returns the first top-level manager fragment, or null; `managerChild()` then throws on
        // that null.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof RadioChannelManagerFragment) return (RadioChannelManagerFragment) f;
        return null;
    }

    public Fragment managerChild() {
        return manager().getChildFragmentManager().findFragmentById(R.id.fragment__radio_channel_manager__sub_fragment);
    }

    /**
     * Only top-level fragments are searched, so this finds the favorites list and not the channel
     * list nested in the manager.
     */
    public RadioChannelsFragment favorites() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof RadioChannelsFragment) return (RadioChannelsFragment) f;
        return null;
    }

    /** The titles of the cards the list shows. */
    public static List<String> titles(RecyclerFragment f) {
        List<String> result = new ArrayList<>();
        RecyclerView r = f.getRecyclerView();
        // A hidden list counts as empty even if it still holds child views, which lets callers
        // wait for the message view instead.
        if (r.getVisibility() != View.VISIBLE) return result;
        // Only card views attached to the `RecyclerView` are read, so items scrolled out or not
        // yet laid out do not appear.
        for (int i = 0; i < r.getChildCount(); i++)
            result.add(((TextView) r.getChildAt(i).findViewById(R.id.text__title)).getText().toString());
        return result;
    }

    public static void clickCard(RecyclerFragment f, String title) {
        RecyclerView r = f.getRecyclerView();
        // Clicks the first attached card whose title equals the text exactly; the comparison is
        // case-sensitive.
        for (int i = 0; i < r.getChildCount(); i++)
            if (title.equals(((TextView) r.getChildAt(i).findViewById(R.id.text__title)).getText().toString())) {
                r.getChildAt(i).performClick();
                return;
            }
        fail("no card " + title);
    }

    /** The channel id of the next play command given to the player service, or -1. */
    public long nextPlayedChannel() {
        Intent i;
        // Consumes queue entries, skipping commands with other actions, so each call moves on and
        // repeated calls drain the queue to -1.
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (RadioChannelPlayerService.ACTION_PLAY_CHANNEL.equals(i.getAction()))
                return i.getLongExtra(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1L);
        return -1L;
    }
}
