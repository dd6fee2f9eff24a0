/*
 * Checks what the channel cards show in `MainActivity`. One test opens a region through the
 * manager fragment and types into the channel list's search view. Two matching titles stay, and a
 * query with no match shows the "No channels" message instead of cards. The other test switches to
 * the favorites tab, which shows its empty message. After a favorite channel is inserted, its card
 * appears, and clicking it sends a play command for that channel to the player service. Each step
 * waits on `MainActivityEnv.waitFor`, because lists are filled asynchronously.
 */
package app.adapters;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import app.fragments.MainActivityEnv;
import app.fragments.RadioChannelsFragment;
import app.fragments.RegionListFragment;
import app.widgets.SearchViewEx;

import com.almabper.radioLithuania.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelAdapterTest {

    /**
     * A fresh fixture for each test, since JUnit creates one instance per test method.
     */
    private final MainActivityEnv env = new MainActivityEnv();

    /**
     * Returns the visible message text, or null while the message view is hidden so callers can
     * wait for it to appear.
     */
    private static String message(RadioChannelsFragment f) {
        TextView v = (TextView) f.getView().findViewById(R.id.recycler_fragment__text__message);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    @Test
    public void searchNarrowsTheRegionsChannels() throws Exception {
        env.region(1, "Vilnius", new Object[]{11L, "Radio A", 0}, new Object[]{12L, "Jazz FM", 0},
                new Object[]{13L, "Radio C", 0}).start();
        // Region cards show the name in upper case, so the click below looks for "VILNIUS" rather
        // than "Vilnius".
        env.waitFor(() -> env.managerChild() instanceof RegionListFragment
                && !MainActivityEnv.titles((RegionListFragment) env.managerChild()).isEmpty());
        MainActivityEnv.clickCard((RegionListFragment) env.managerChild(), "VILNIUS");
        env.waitFor(() -> env.managerChild() instanceof RadioChannelsFragment
                && MainActivityEnv.titles((RadioChannelsFragment) env.managerChild()).size() == 3);
        RadioChannelsFragment f = (RadioChannelsFragment) env.managerChild();
        SearchViewEx search = (SearchViewEx) f.getView().findViewById(R.id.search);

        // "radio" keeps "Radio A" and "Radio C" but drops "Jazz FM", so the match ignores letter
        // case.
        search.setQuery("radio", false);
        env.waitFor(() -> MainActivityEnv.titles(f).size() == 2);
        assertEquals(Arrays.asList("Radio A", "Radio C"), MainActivityEnv.titles(f));

        search.setQuery("rock", false);
        env.waitFor(() -> MainActivityEnv.titles(f).isEmpty() && message(f) != null);
        assertEquals("No channels", message(f));
    }

    @Test
    public void favoritesShowTheirMessageOrTheirCards() throws Exception {
        env.region(1, "Vilnius", new Object[]{11L, "Radio A", 0}).start();
        env.activity.findViewById(R.id.radio_button__favorites).performClick();
        // No channel is marked favorite yet (the third field is 0), so the list shows its message
        // rather than cards.
        env.waitFor(() -> message(env.favorites()) != null);
        assertEquals("No favorite radios yet", message(env.favorites()));

        // Inserted while the activity runs; the favorites list must pick up the new favorite row
        // (third field 1) without a restart.
        env.region(2, "Kaunas", new Object[]{21L, "Radio K", 1});
        env.waitFor(() -> !MainActivityEnv.titles(env.favorites()).isEmpty());
        assertEquals(Collections.singletonList("Radio K"), MainActivityEnv.titles(env.favorites()));
        while (env.nextPlayedChannel() != -1L) ;
        MainActivityEnv.clickCard(env.favorites(), "Radio K");
        env.idle();
        assertEquals(21L, env.nextPlayedChannel());
    }
}
