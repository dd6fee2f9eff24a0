/*
 * Tests the channel manager fragment inside `MainActivity`, seeded with two regions (Vilnius with
 * two channels, Kaunas with one). `openRegions` starts the activity and waits until both region
 * cards show. The tests cover three behaviours. Opening a region shows its channels and puts its
 * name in the collapsing toolbar, and back returns to the region list with the activity title.
 * Picking a channel sends a play command for it. Paging away from the manager tab and back leaves
 * exactly one region list fragment.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.almabper.radioLithuania.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelManagerFragmentTest {

    /**
     * Seeded in the field initializer, before each test calls `start()`.
     */
    private final MainActivityEnv env = new MainActivityEnv()
            .region(1, "Vilnius", new Object[]{11L, "Radio A", 0}, new Object[]{12L, "Radio B", 0})
            .region(2, "Kaunas", new Object[]{21L, "Radio K", 0});

    private RegionListFragment openRegions() throws Exception {
        env.start();
        env.waitFor(() -> env.managerChild() instanceof RegionListFragment
                && MainActivityEnv.titles((RegionListFragment) env.managerChild()).size() == 2);
        return (RegionListFragment) env.managerChild();
    }

    @Test
    public void regionShowsItsChannelsUnderItsNameAndBackReturnsToRegions() throws Exception {
        // Region cards show the name in upper case, so the card is matched as "KAUNAS".
        MainActivityEnv.clickCard(openRegions(), "KAUNAS");
        env.waitFor(() -> env.managerChild() instanceof RadioChannelsFragment
                && !MainActivityEnv.titles((RadioChannelsFragment) env.managerChild()).isEmpty());

        assertEquals(Arrays.asList("Radio K"), MainActivityEnv.titles((RadioChannelsFragment) env.managerChild()));
        CollapsingToolbarLayout toolbar = (CollapsingToolbarLayout) env.activity.findViewById(R.id.toolbar_layout);
        assertEquals("Kaunas", toolbar.getTitle().toString());

        env.activity.onBackPressed();
        env.waitFor(() -> env.managerChild() instanceof RegionListFragment);
        // Back restores the toolbar title to the activity's own title rather than leaving the
        // region name.
        assertEquals(env.activity.getTitle().toString(), toolbar.getTitle().toString());
    }

    @Test
    public void chosenChannelIsPlayed() throws Exception {
        MainActivityEnv.clickCard(openRegions(), "VILNIUS");
        env.waitFor(() -> env.managerChild() instanceof RadioChannelsFragment
                && MainActivityEnv.titles((RadioChannelsFragment) env.managerChild()).size() == 2);
        while (env.nextPlayedChannel() != -1L) ;

        MainActivityEnv.clickCard((RadioChannelsFragment) env.managerChild(), "Radio B");
        env.idle();

        // "Radio B" was inserted with channel id 12.
        assertEquals(12L, env.nextPlayedChannel());
    }

    @Test
    public void tabRoundTripKeepsOneRegionList() throws Exception {
        openRegions();
        ViewPager pager = (ViewPager) env.activity.findViewById(R.id.pager);
        pager.setCurrentItem(2, false); // the Channels tab's page is detached
        pager.setCurrentItem(0, false); // and attached again
        env.idle();

        // A page that is detached and reattached must not create a second region list in the
        // manager's child fragments.
        int lists = 0;
        for (Fragment f : env.manager().getChildFragmentManager().getFragments())
            if (f instanceof RegionListFragment) lists++;
        assertEquals(1, lists);
    }
}
