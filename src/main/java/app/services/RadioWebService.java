/*
 * Sends channel-down reports: each ACTION_REPORT_RADIO_CHANNEL_DOWN intent becomes a
 * ChannelDownReporter that runs through executeCommand and POSTs the channel id as a form body to
 * a fixed HTTPS endpoint with a Basic Authorization header. Failures are only logged, and
 * finishCommand is called unless the thread was interrupted.
 */
package app.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import app.ApiCredentials;
import app.utils.NetworkUtils;

import bratania.android.wake_lock_service.WakeLockService;

import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Service contacts REST web service.
 */
public class RadioWebService extends WakeLockService {

    /* Constants */

    private static final String CLASS_NAME = RadioWebService.class.getName();

    public static final String ACTION_REPORT_RADIO_CHANNEL_DOWN = CLASS_NAME + ".REPORT_RADIO_CHANNEL_DOWN";

    /**
     * Read with -1 as the default when the extra is missing.
     */
    public static final String EXTRA_CHANNEL_ID = CLASS_NAME + ".CHANNEL_ID";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        return handleIntent(intent) ? START_NOT_STICKY : super.onStartCommand(intent, flags, startId);
    }

    /* Private methods */

    private boolean handleIntent(Intent intent) {
        boolean result = true;
        String action = intent.getAction();

        if (ACTION_REPORT_RADIO_CHANNEL_DOWN.equals(action)) {
            // Every intent gets its own task; repeated reports for the same channel are not
            // merged.
            executeCommand(new ChannelDownReporter(intent));
        } else result = false;

        return result;
    }

    /* INNER CLASSES */

    private class ChannelDownReporter implements Runnable {

        private final long channelId;
        private final Intent intent;

        public ChannelDownReporter(Intent intent) {
            this.intent = intent;
            // The id is read once, when the task is created.
            this.channelId = this.intent.getLongExtra(EXTRA_CHANNEL_ID, -1L);
        }

        @Override
        public void run() {
            try {
                do {
                    // With no network the report is dropped without a retry, and the finally block
                    // still finishes the command.
                    if (!NetworkUtils.isNetworkAvailable(getContext())) break;
                    String url =
                            new Uri.Builder()
                                    .scheme("https")
                                    .encodedAuthority(String.format("%s:%d", "reports.example", 443))
                                    .encodedPath("/api/pdr")
                                    .build()
                                    .toString();
                    Log.d("RUY_CFAAA4A0", CLASS_NAME + " >> RadioChannelDownReporter >> " + url);
                    // The body holds the single radio_id parameter with the channel id, encoded by
                    // buildQueryBytes.
                    byte[] postData = NetworkUtils.buildQueryBytes(
                            new String[]{"radio_id"},
                            new Object[]{channelId});
                    HttpURLConnection conn = NetworkUtils.openConnection(url);
                    // The credentials are Base64-encoded with NO_WRAP, so the header value
                    // contains no line break.
                    conn.setRequestProperty(
                            "Authorization",
                            "Basic " + Base64.encodeToString(
                                    String.format("%s:%s", "reporter@service.example", new String(ApiCredentials.PASSWORD)).getBytes(),
                                    Base64.NO_WRAP));
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    try {
                        conn.connect();
                        OutputStream os = conn.getOutputStream();
                        os.write(postData);
                        os.close();
                        // Reading the response code completes the exchange; the code is only
                        // logged and not checked.
                        Log.d("RUY_CFAAA4A0", CLASS_NAME + " >> responseCode=" + conn.getResponseCode());
                    } finally {
                        // Disconnects even when writing the body throws.
                        conn.disconnect();
                    }
                } while (false);
            } catch (Throwable tr) {
                Log.e("RUY_CFAAA4A0", tr.getMessage(), tr);
            } finally {
                if (!Thread.currentThread().isInterrupted()) {
                    finishCommand(intent);
                }
            }
        }
    }

    /* Builder */

    public static class ReportIntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * As in PlayerIntentBuilder, the channel id is put into the data URI so intents for
         * different channels do not compare equal.
         */
        private static final Uri BASE_URI = new Uri.Builder()
                .authority("com.example.radioLithuania")
                .appendPath(CLASS_NAME)
                .build();

        public static ReportIntentBuilder create(Context context, long channelId) {
            return new ReportIntentBuilder(
                    context,
                    ACTION_REPORT_RADIO_CHANNEL_DOWN,
                    BASE_URI.buildUpon()
                            .appendPath(ACTION_REPORT_RADIO_CHANNEL_DOWN)
                            .appendPath(Long.toString(channelId))
                            .build())
                    .setChannelId(channelId);
        }

        private ReportIntentBuilder(Context context, String action, Uri uri) {
            super(context, RadioWebService.class, action, uri);
        }

        public <T extends ReportIntentBuilder> T setChannelId(long channelId) {
            getIntent().putExtra(EXTRA_CHANNEL_ID, channelId);
            //noinspection unchecked
            return (T) this;
        }
    }
}
