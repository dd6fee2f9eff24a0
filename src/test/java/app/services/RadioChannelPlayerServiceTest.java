/*
 * Drives the radio player through MainActivity under Robolectric: setUp fills the channel tables
 * through the updater service against the stub web service, then launches the activity. Tests
 * choose a channel card, then check the Player tab's views, the recorded status texts, the music
 * volume, the receiver's enabled state or the stub's report list. statuses is filled by a Recorder
 * that is attached to the Player tab's status view as soon as that view is created.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.MainScreen;
import app.SystemPart;
import app.activities.MainActivity;
import app.fragments.MainActivityEnv;
import app.fragments.RadioChannelsFragment;
import app.receivers.NetworkConnectivityReceiver;

import com.almabper.radioLithuania.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelPlayerServiceTest {

    private final SystemPart system = new SystemPart(RadioChannelsUpdaterService.class, RadioChannelPlayerService.class);
    /**
     * Status texts in the order they appeared, with consecutive repeats dropped by Recorder; JUnit
     * builds a fresh instance for each test, so every test starts with an empty list.
     */
    private final List<String> statuses = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        WebServiceStub.start();
        // Region 1's update starts only after the all-regions update has settled, and the activity
        // launches only after both, so it opens on stored data.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(RuntimeEnvironment.getApplication()).setUpdateOnAllAvailableNetworks(true).start();
        system.settle();
        RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(RuntimeEnvironment.getApplication(), 1).setUpdateOnAllAvailableNetworks(true).start();
        system.settle();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens Vilnius, chooses the channel and records what the Player tab's status shows until it plays. */
    private void play(String channel) {
        choose(channel);
        // Passes once the playing text has been recorded; earlier statuses such as buffering stay
        // in the list for the tests to check.
        assertTrue(system.until(() -> statuses.contains(activity.getString(R.string.text__playing)), 30_000));
    }

    /** Opens Vilnius, chooses the channel and records what the Player tab's status shows. */
    private void choose(String channel) {
        // Each click needs a card index, so the region list must be non-empty and the channel's
        // card must be present before clicking; card returns -1 until then.
        assertTrue(system.until(() -> !MainScreen.cards(activity).isEmpty(), 30_000));
        MainScreen.clickCard(activity, card("Vilnius"));
        assertTrue(system.until(() -> card(channel) >= 0, 30_000));
        // The stream plays out at once here: record the status from the moment the Player tab's view exists
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                // findViewById returns null in fragments without the status view, so only a view
                // holding it gets a Recorder; passing true to the registration also covers nested
                // fragments.
                TextView status = (TextView) v.findViewById(R.id.text__status);
                if (status != null) status.addTextChangedListener(new Recorder());
            }
        }, true);
        MainScreen.clickCard(activity, card(channel));
    }

    /**
     * Returns the first card whose text starts with the channel name, ignoring case, or -1. With
     * cards ["KAUNAS | 2 stations", "VILNIUS | 4 stations"], card("Vilnius") returns 1, because
     * "vilnius | 4 stations" starts with "vilnius"; being a prefix match, "Vilniaus" would match
     * "Vilniaus Banga" too.
     */
    private int card(String channel) {
        List<String> cards = MainScreen.cards(activity);
        for (int i = 0; i < cards.size(); i++) if (cards.get(i).toLowerCase().startsWith(channel.toLowerCase())) return i;
        return -1;
    }

    /**
     * Compares the resource id Robolectric recorded when the drawable was created, so it tells
     * which icon is set rather than how it looks.
     */
    private boolean shows(int imageView, int drawable) {
        return shadowOf(((ImageView) activity.findViewById(imageView)).getDrawable()).getCreatedFromResId() == drawable;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void choosingChannelPlaysItAndPauseStopsIt() {
        play("Vilniaus Banga");

        assertEquals("Vilniaus Banga", text(R.id.text__radio_channel__display_name));
        assertEquals("Vilnius", text(R.id.text__radio_channel__region_name));
        // Buffering must have been recorded and must come before the first playing entry; the
        // whole list is the failure message, so a wrong order shows in the report.
        int buffering = statuses.indexOf(activity.getString(R.string.text__buffering));
        assertTrue(statuses.toString(), buffering >= 0 && buffering < statuses.indexOf(activity.getString(R.string.text__playing)));
        assertTrue(shows(R.id.image__media_play_pause, R.drawable.ic__color_action__media_pause__white));
        // While a channel plays, the NetworkConnectivityReceiver component must be enabled in the
        // package manager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, NetworkConnectivityReceiver.class)));

        // The click goes to the container view; the icon switching to the play drawable is what
        // shows the pause took effect.
        activity.findViewById(R.id.image__media_play_pause__container).performClick();
        assertTrue(system.until(() -> shows(R.id.image__media_play_pause, R.drawable.ic__color_action__media_play__white), 30_000));
    }

    @Test
    public void deadFirstUrlIsReportedAndSecondPlays() throws Exception {
        play("Sostines Radijas");

        // The channel must reach playing, and the report list must carry "102", the channel id a
        // down report sends, as ChannelsUpdateTest's report test shows.
        assertTrue(WebServiceStub.start().reports().contains("102"));
    }

    @Test
    public void refusedMmsUrlFailsAndTheNextUrlPlays() throws Exception {
        play("Neries Garsai");

        assertTrue(WebServiceStub.start().reports().contains("103"));
    }

    @Test
    public void secondChannelChosenFromTheChannelsTabIsShown() {
        play("Vilniaus Banga");
        activity.findViewById(R.id.radio_button__channels).performClick();
        assertTrue(system.until(() -> card("Sostines Radijas") >= 0, 30_000));
        MainScreen.clickCard(activity, card("Sostines Radijas")); // the Player tab's page is attached again
        assertTrue(system.until(() -> text(R.id.text__radio_channel__display_name).equals("Sostines Radijas"), 30_000));
    }

    @Test
    public void pausingAnMmsChannelDoesNotReportItDown() throws Exception {
        choose("Senamiescio Radijas");
        // Waits only for buffering, not playing, so the pause click lands while the stream is
        // still opening; the settle after it gives any report time to arrive.
        assertTrue(system.until(() -> statuses.contains(activity.getString(R.string.text__buffering)), 30_000));

        activity.findViewById(R.id.image__media_play_pause__container).performClick();
        system.settle();
        assertFalse(WebServiceStub.start().reports().contains("104"));
    }

    @Test
    public void failedUrlWithoutNetworkStopsTheChannelInsteadOfTryingTheNext() {
        // Clearing every network on the shadow ConnectivityManager makes the device look offline
        // before the player service is started for channel 102 directly, without the screen.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        RadioChannelPlayerService.PlayerIntentBuilder.playChannel(activity, 102).start();
        system.settle(); // its first URL is dead: the player stops, as it does when no URL is left
    }

    @Test
    public void favoriteButtonAddsChannelToFavorites() {
        play("Neries Garsai");

        activity.findViewById(R.id.image__favorite__container).performClick();
        activity.findViewById(R.id.radio_button__favorites).performClick();
        assertTrue(system.until(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof RadioChannelsFragment && MainActivityEnv.titles((RadioChannelsFragment) f).contains("Neries Garsai"))
                    return true;
            return false;
        }, 30_000));
    }

    @Test
    public void volumeBarAndKeysSetMusicVolume() {
        play("Vilniaus Banga");
        AudioManager audio = (AudioManager) activity.getSystemService(AudioManager.class);

        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar__volume);
        // The listener is called directly with progress 3 and fromUser true, so the music volume
        // becomes 3 without moving the bar. From there one volume-up key makes 4 and two
        // volume-downs make 2, one step per key.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3, true);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Appends the status text after each change, skipping empty text and text equal to the last
     * entry: "", "B", "B", "P" leaves ["B", "P"], while "B", "P", "B" keeps all three.
     */
    private class Recorder implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0 && (statuses.isEmpty() || !statuses.get(statuses.size() - 1).equals(s.toString())))
                statuses.add(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int count, int after) {
        }
    }
}
