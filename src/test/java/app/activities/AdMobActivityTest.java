package app.activities;

import static app.activities.MainActivityTest.idle;
import static app.activities.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import app.fragments.RadioChannelsFragment;
import app.widgets.SearchViewSearchAutoCompleteEx;

import com.almabper.radioLithuania.R;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdMobActivityTest {

    @Test
    public void bannerLeavesTheContainerWhileTheSearchFieldTakesInput() {
        final MainActivity activity = launch().get();
        final ViewGroup container = (ViewGroup) activity.findViewById(R.id.ad_view_container);
        assertTrue(container.getChildAt(0) instanceof AdView);

        SearchViewSearchAutoCompleteEx field = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof RadioChannelsFragment) // the favorites tab
                field = fragment.getView().findViewById(R.id.search_src_text);
        final InputConnection input = field.onCreateInputConnection(new EditorInfo());
        assertEquals(0, container.getChildCount());

        input.finishComposingText();
        assertTrue(container.getChildAt(0) instanceof AdView);
    }

    /** How many times the interstitial has loaded: it loads at start and again after each time it is shown. */
    private static int interstitialLoads() {
        int result = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RUY_CFAAA4A0"))
            if (item.msg.endsWith("interstitial ad >> onAdLoaded()"))
                result++;
        return result;
    }

    @Test
    public void sendShowInterstitialAdShowsTheLoadedInterstitialOnlyWhileStarted() {
        final ActivityController<MainActivity> controller = launch();
        assertEquals(1, interstitialLoads());

        MainActivity.sendShowInterstitialAd(RuntimeEnvironment.getApplication());
        idle();
        assertEquals(2, interstitialLoads());

        controller.pause().stop();
        MainActivity.sendShowInterstitialAd(RuntimeEnvironment.getApplication());
        idle();
        assertEquals(2, interstitialLoads());
    }

}
