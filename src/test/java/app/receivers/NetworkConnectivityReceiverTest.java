/*
 * Checks how a connectivity broadcast resumes playback. When a last playing channel is saved,
 * `NetworkConnectivityReceiver` starts a service command. The test hands that command to a real
 * `RadioChannelPlayerService`, and the service must then issue a play command for the saved
 * channel id. With nothing saved, the receiver starts no service.
 */
package app.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.services.RadioChannelPlayerService;
import app.utils.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectivityReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The network comes back: the receiver (enabled by the player) hears it; returns the service it started. */
    private Intent networkUp() {
        // The receiver only hears broadcasts while enabled, so the test enables it here.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, NetworkConnectivityReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the receiver started no service.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void networkUpResumesLastPlayingChannel() {
        AppPrefs.setLastPlayingChannelId(app, 101L);

        Intent resume = networkUp();
        // Delivers the receiver's command to a real player service, which turns it into a play
        // command for the saved channel.
        Robolectric.buildService(RadioChannelPlayerService.class).create().get().onStartCommand(resume, 0, 1);

        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(RadioChannelPlayerService.ACTION_PLAY_CHANNEL, play.getAction());
        assertEquals(101L, play.getLongExtra(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1L));
    }

    @Test
    public void networkUpWithoutLastPlayingChannelStartsNothing() {
        // Nothing was saved as the last playing channel, so no service is started.
        assertNull(networkUp());
    }
}
