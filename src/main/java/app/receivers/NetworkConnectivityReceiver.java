package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.services.RadioChannelPlayerService;
import app.utils.AppPrefs;
import app.utils.NetworkUtils;

/**
 * Receives connectivity changes. The player enables it while a channel plays and disables it when there is no channel
 * to resume: when the network comes back, the last playing channel is resumed.
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppPrefs.getLastPlayingChannelId(context) != -1L && NetworkUtils.isNetworkAvailable(context)) {
            RadioChannelPlayerService.PlayerIntentBuilder.resumeChannel(context).start();
        }
    }

}
