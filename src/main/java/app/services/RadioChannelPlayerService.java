/*
 * Runs radio playback as a service: start intents are sorted by handleIntent into play-a-channel,
 * stop, or replay-the-saved-channel requests. A play request stops any current session and submits
 * a new PlaybackTask through executeCommand. The task reads the channel row and its ordered stream
 * URLs from the content provider, shows a foreground notification and starts the first URL, either
 * on an MMS/HTTP Radio object or on an ExoPlayer built and driven on the service's Handler thread.
 * State and title changes go out as Bundles through sendMessage and trigger widget refreshes, and
 * an error moves on to the next URL while the network is up. The channel id saved in AppPrefs also
 * decides whether NetworkConnectivityReceiver stays enabled, and stopPlayback cancels the task's
 * Future to end its wait loop.
 */
package app.services;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import app.activities.MainActivity;
import app.appwidgets.RadioChannelPlayerAppWidgetProvider;
import app.providers.RadioChannelsProvider;
import app.receivers.NetworkConnectivityReceiver;
import app.utils.AppPrefs;
import app.utils.NetworkUtils;

import com.almabper.radioLithuania.R;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.Timeline;
import com.brideria.radiostreams.core.radio.HTTPRadio;
import com.brideria.radiostreams.core.radio.IcyMetadata;
import com.brideria.radiostreams.core.radio.MMSRadio;
import com.brideria.radiostreams.core.radio.Radio;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.util.TextJoiner;
import bratania.android.wake_lock_service.ToastsService;
import bratania.android.wake_lock_service.WakeLockService;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

/**
 * Only one playback session is tracked at a time: playbackFuture and playbackTask describe it and
 * are changed only inside the synchronized startPlayback and stopPlayback.
 */
public class RadioChannelPlayerService extends WakeLockService {

    private static final String CLASS_NAME = RadioChannelPlayerService.class.getName();

    /**
     * These actions are the only ones handleIntent accepts; the PlayerIntentBuilder factories
     * below build intents carrying them.
     */
    public static final String ACTION_PLAY_CHANNEL = CLASS_NAME + ".PLAY_CHANNEL";
    public static final String ACTION_PAUSE_CHANNEL = CLASS_NAME + ".PAUSE_CHANNEL";
    public static final String ACTION_RESUME_LAST_PLAYING_CHANNEL = CLASS_NAME + ".RESUME_LAST_PLAYING_CHANNEL";

    /**
     * EXTRA_CHANNEL_ID is the extra read from play intents and also a key in the status Bundle
     * from toBundle; the other keys appear only in that Bundle.
     */
    public static final String EXTRA_CHANNEL_ID = CLASS_NAME + ".CHANNEL_ID";
    public static final String EXTRA_CHANNEL_DISPLAY_NAME = CLASS_NAME + ".CHANNEL_DISPLAY_NAME";
    public static final String EXTRA_CHANNEL_REGION_NAME = CLASS_NAME + ".CHANNEL_REGION_NAME";
    public static final String EXTRA_CHANNEL_LOCAL_IMAGE_LOGO = CLASS_NAME + ".CHANNEL_LOCAL_IMAGE_LOGO";
    public static final String EXTRA_RADIO_TITLE = CLASS_NAME + ".RADIO_TITLE";
    public static final String EXTRA_RADIO_STATE = CLASS_NAME + ".RADIO_STATE";

    /* Components */

    private Handler handler;

    /**
     * Null when no session has been started since the last successful stopPlayback.
     */
    private Future<?> playbackFuture;
    private PlaybackTask playbackTask;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what Android passes when it recreates the service on its own, so only
        // the base class handles it.
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        // Recognised actions return START_NOT_STICKY so the system does not recreate the service
        // for them; anything else is left to WakeLockService.
        return handleIntent(intent) ? START_NOT_STICKY : super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Stopping goes through a normal pause intent, so it takes the same handleIntent and
        // stopPlayback path as the notification's stop button.
        PlayerIntentBuilder.pauseChannel(this).start();
    }

    @Override
    public void onDestroy() {
        // The session is cancelled before the saved id is read, because stopPlayback resets that
        // id to -1 when it interrupts a running task.
        stopPlayback();
        stopForeground(true);

        // Check the flag 'last channel playing ID'
        if (AppPrefs.getLastPlayingChannelId(this) == -1L) {
            // No channel to resume, so the connectivity receiver is disabled
            getPackageManager().setComponentEnabledSetting(
                    new ComponentName(this, NetworkConnectivityReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }

        super.onDestroy();
    }

    /**
     * Clients asking for "PLAYER_STATE" get a snapshot of the current task, or null when nothing
     * has been started.
     */
    @Override
    protected Bundle getExtras(String name) {
        Bundle result;
        if ("PLAYER_STATE".equals(name)) {
            // Read into a local because stopPlayback can clear the field on another thread between
            // the null check and toBundle.
            PlaybackTask task = playbackTask;
            result = task != null ? task.toBundle() : null;
        } else {
            result = super.getExtras(name);
        }

        return result;
    }

    /* Private methods */

    private boolean handleIntent(Intent intent) {
        // True for each of the three known actions even when nothing happens, for example a play
        // intent without an id or a resume with no saved channel.
        boolean result = true;
        String action = intent.getAction();

        if (ACTION_PLAY_CHANNEL.equals(action)) {
            long channelId = intent.getLongExtra(EXTRA_CHANNEL_ID, -1L);
            if (channelId != -1L) {
                // startPlayback ignores requests while an earlier Future is still pending, so the
                // old one must be cancelled first.
                stopPlayback(); // stop previous session, if any.
                startPlayback(channelId);
            }
        } else if (ACTION_PAUSE_CHANNEL.equals(action)) {
            stopPlayback();
        } else if (ACTION_RESUME_LAST_PLAYING_CHANNEL.equals(action)) {
            long channelId = AppPrefs.getLastPlayingChannelId(this);
            // Resume re-sends a play intent to this service instead of calling startPlayback, so
            // the stop-then-start sequence above is reused.
            if (channelId != -1L) {
                RadioChannelPlayerService.PlayerIntentBuilder
                        .playChannel(this, channelId)
                        .start();
            }
        } else result = false;

        return result;
    }

    /**
     * Does nothing while a previous Future is not done.
     */
    private synchronized void startPlayback(long channelId) {
        if (playbackFuture == null || playbackFuture.isDone()) {
            if (handler == null) {
                // new Handler() binds to the calling thread's looper; onStartCommand runs on the
                // main thread, so ExoPlayer work posted here runs there.
                handler = new Handler();
            }
            playbackTask = new PlaybackTask(channelId);
            // The Future returned here is what stopPlayback cancels; cancel(true) interrupts the
            // thread that PlaybackTask.run is waiting on.
            playbackFuture = executeCommand(playbackTask);
        }
    }

    private synchronized void stopPlayback() {
        if (playbackFuture != null) {
            boolean running = playbackFuture.cancel(true); // false once the task ended on its own: it is resumed then
            // By the Future contract isDone is true after cancel whether or not it succeeded, so
            // both fields are cleared here even while the task's own cleanup may still be running.
            if (playbackFuture.isDone()) {
                playbackFuture = null;
                playbackTask = null;
            }
            // -1 is the "nothing to resume" value checked by handleIntent and onDestroy.
            if (running) AppPrefs.setLastPlayingChannelId(this, -1L);
        }
    }

    /* INNER CLASSES */

    private class PlaybackTask implements Radio.RadioChangeListener, Runnable {

        /**
         * Fixed per task; a new channel always gets a new PlaybackTask.
         */
        private final long channelId;
        private String channelName, regionName, localImageFile, radioTitle;
        private Bitmap logo;

        /**
         * Written from the task thread and from player callbacks; null until the first state
         * change.
         */
        private Radio.RadioState state;

        private ExoPlayer exoPlayer;

        private Map<String, String> urls; // Map from url to its type
        private Radio radio;

        private AppWidgetManager appWidgetManager;

        /**
         * Keeps the played-count increment to once per session, even when playback flips between
         * buffering and playing.
         */
        private boolean playingNotified = false;

        private Thread thread; // the thread the task runs on

        public PlaybackTask(long channelId) {
            this.channelId = channelId;
        }

        @Override
        public void run() {
            // Stored so that radioStateChanged, which may run on another thread, can interrupt the
            // wait loop below.
            thread = Thread.currentThread();
            // The one-pass do/while lets a failed load break straight to the end without the
            // notification or the finally block.
            do {

                // Load channel

                if (!loadChannel()) {
                    // Clients get an ERROR Bundle, but no notification or widget update happens on
                    // this path.
                    state = Radio.RadioState.RADIO_STATE_ERROR;

                    Message msg = Message.obtain(null, 0);
                    msg.setData(toBundle());
                    sendMessage(msg);

                    break;
                }

                // Show notification, update widget and play next radio url

                appWidgetManager = AppWidgetManager.getInstance(getContext());
                // The finally block resets state and the foreground notification even if
                // showNotification or playNextUrl throws.
                try {
                    showNotification(true);
                    updateWidgets();

                    // False means no URL could be started, so the task skips waiting and goes
                    // straight to teardown.
                    boolean played = playNextUrl();

                    if (played) {
                        // Polls every 100 ms until interrupted, either by stopPlayback's cancel or
                        // by radioStateChanged after a final error; catching InterruptedException
                        // clears the flag, hence the break.
                        while (!Thread.currentThread().isInterrupted()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                Log.e("RUY_CFAAA4A0", e.getMessage(), e);
                                break;
                            }
                        }
                    }

                    try {
                        // radio is set only on the MMS/HTTP paths; otherwise the ExoPlayer is
                        // released on the handler's thread, where it is used. Any exception is
                        // logged so the finally block still runs.
                        if (radio != null) {
                            // The listener is detached first so callbacks raised by the pause do
                            // not reach radioStateChanged.
                            radio.setRadioChangeListener(null);
                            radio.pause();
                        } else {
                            handler.post(exoPlayer::release);
                        }
                    } catch (Throwable tr) {
                        Log.e("RUY_CFAAA4A0", tr.getMessage(), tr);
                    }
                } finally {
                    // Set directly rather than through radioStateChanged, so no message is sent
                    // and the saved channel id is left as it is.
                    state = Radio.RadioState.RADIO_STATE_STOPPED;
                    stopForeground(true);
                    updateWidgets();
                    // The logo is owned by this task; a later task decodes its own through
                    // getLogo.
                    if (logo != null) {
                        logo.recycle();
                    }
                }
            } while (false);
        }

        /**
         * Asks the widget updater service to refresh every placed instance of the player widget;
         * appWidgetManager must already be set by run.
         */
        private void updateWidgets() {
            // Update widgets
            RadioChannelPlayerAppWidgetsUpdaterService.WidgetIntentBuilder
                    .createForWidgets(getContext(), appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), RadioChannelPlayerAppWidgetProvider.class)))
                    .start();
        }

        /**
         * Fills channelName, regionName and localImageFile from the channel row, then collects the
         * channel's URLs in item_order. Returns false when the channel row is missing or it has no
         * URL rows (the latter also sends a channel-down report). Rows with an empty url are
         * skipped, so the map can end up empty while the result is still true; playNextUrl then
         * returns false.
         */
        private boolean loadChannel() {
            boolean result = false;
            // The selection is joined by TextJoiner from the column name, '=' and the id, with no
            // selection arguments.
            Cursor c = getContentResolver().query(
                    ProviderUris.buildUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannelsTable.class)
                            .buildUpon()
                            .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.limit", Integer.toString(1))
                            .build(),
                    null,
                    TextJoiner.join(new Object[]{"channel_id", '=', channelId}),
                    null,
                    null);
            try {
                if (c == null || !c.moveToFirst()) {
                    // Returning inside the try still closes the cursor in the finally block.
                    return false;
                }
                channelName = c.getString(c.getColumnIndex("display_name"));
                regionName = RadioChannelsProvider.getRegionName(getContext(), c.getLong(c.getColumnIndex("region_id")));
                localImageFile = c.getString(c.getColumnIndex("local_image_file"));
            } finally {
                if (c != null) c.close();
            }

            // Get RadioUrl
            c = getContentResolver().query(
                    ProviderUris.buildUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.ChannelUrlsTable.class),
                    new String[]{"url", "type"},
                    TextJoiner.join(new Object[]{"channel_id", '=', channelId}),
                    null,
                    "item_order");

            try {
                if (c == null || !c.moveToFirst()) {
                    RadioWebService.ReportIntentBuilder.create(getContext(), channelId).start();
                    return false;
                }

                // Insertion order keeps URLs in item_order. Duplicate URLs collapse into one
                // entry: rows A, B, A give keys A, B, with A's type taken from the third row.
                urls = new LinkedHashMap<>();
                do {
                    final String url = c.getString(c.getColumnIndex("url"));
                    if (!TextUtils.isEmpty(url)) {
                        final String type = c.getString(c.getColumnIndex("type"));
                        urls.put(url, type);
                    }
                } while (c.moveToNext());

                result = true;
            } finally {
                if (c != null) c.close();
            }

            return result;
        }

        /**
         * Takes the first remaining URL and removes it, so each URL is tried at most once per
         * session and a later error moves on to the next one. True means a player or radio was
         * started without an exception, not that audio is already playing.
         */
        private boolean playNextUrl() {
            boolean result = false;
            Iterator<String> iterator = urls != null ? urls.keySet().iterator() : null;
            if (iterator != null && iterator.hasNext()) {
                try {
                    // Reset flag 'last channel playing ID'
                    AppPrefs.setLastPlayingChannelId(getContext(), -1L);

                    String url = iterator.next();
                    String type = urls.get(url);
                    urls.remove(url);
                    radio = null; // the failed radio of the previous url, if any

                    if (url.startsWith("mms")) { // use MMSRadio for "mms" link

                        radio = new MMSRadio(new URI(url));

                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // A player left from a failed URL is released on the handler's thread, and
                        // the field is cleared before createPlayer assigns a new one.
                        if (exoPlayer != null) {
                            try {
                                handler.post(exoPlayer::release);
                                exoPlayer = null;
                            } catch (Throwable tr) {
                                Log.e("RUY_CFAAA4A0", tr.getMessage(), tr);
                            }
                        }
                        createPlayer(url, type);

                    } else {

                        // use HTTPRadio as default
                        radio = new HTTPRadio(new URI(url));
                    }
                    // Still null on the ExoPlayer path, whose callbacks come through the
                    // Player.Listener instead.
                    if (radio != null) {
                        radio.setRadioChangeListener(this);
                        radio.play();
                    }

                    result = true;
                } catch (Throwable tr) {
                    Log.e("RUY_CFAAA4A0", tr.getMessage(), tr);
                    ToastsService.showToast(getContext(), R.string.msg__channel_not_available);
                }
            }

            return result;
        }

        /**
         * Builds the ExoPlayer on the handler's thread while this thread polls every 50 ms until
         * that is done, then posts the listener, playWhenReady and prepare to the same thread.
         * Throws if construction failed or the wait was interrupted.
         */
        private void createPlayer(final String url, String type) {
            Log.d("RUY_CFAAA4A0", CLASS_NAME + " >> Making new ExoPlayer for: " + url + " | type=" + type);

            // Atomic because they are written on the handler's thread and read on this one.
            final AtomicBoolean finished = new AtomicBoolean(false);
            final AtomicBoolean started = new AtomicBoolean(false);

            // The player is created on the handler's thread; this thread waits for it
            final Runnable creator = new Runnable() {

                @Override
                public void run() {
                    try {
                        exoPlayer = new ExoPlayer.Builder(getContext())
                                .setTrackSelector(new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(getContext()))
                                .setLoadControl(new DefaultLoadControl())
                                .build();
                        started.set(true);
                    } catch (Throwable tr) {
                        Log.e("RUY_CFAAA4A0", tr.getMessage(), tr);
                    } finally {
                        finished.set(true);
                    }
                }
            };
            // Called back on the handler's thread (after an error) it runs at once: waiting would block that thread
            if (Looper.myLooper() == handler.getLooper()) creator.run(); else handler.post(creator);
            // An interrupt here breaks out with finished still false, which leads to the exception
            // below.
            while (!finished.get()) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    Log.e("RUY_CFAAA4A0", e.getMessage(), e);
                    break;
                }
            }
            if (finished.get() && started.get()) {
                //OK
            } else {
                throw new RuntimeException("Failed to make new ExoPlayer for: " + url);
            }


            // Turns ExoPlayer callbacks, delivered on the handler's thread, into Radio states
            // through radioStateChanged.
            final Player.Listener listener = new Player.Listener() {
                @Override
                public void onTimelineChanged(Timeline timeline, int reason) {
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                    // Background loading during playback does not push the state back to
                    // BUFFERING; it counts only before PLAYING.
                    if (isLoading && state != Radio.RadioState.RADIO_STATE_PLAYING) radioStateChanged(Radio.RadioState.RADIO_STATE_BUFFERING);
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                    switch (playbackState) {
                        case Player.STATE_IDLE: // idle
                            radioStateChanged(Radio.RadioState.RADIO_STATE_STOPPED);
                            break;
                        case Player.STATE_BUFFERING: // buffering
                            radioStateChanged(Radio.RadioState.RADIO_STATE_BUFFERING);
                            break;
                        case Player.STATE_READY: // ready
                            radioStateChanged(Radio.RadioState.RADIO_STATE_PLAYING);
                            break;
                        case Player.STATE_ENDED: // ended
                            radioStateChanged(Radio.RadioState.RADIO_STATE_STOPPED);
                            break;
                    }
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    // ERROR makes radioStateChanged try the next URL from this thread, which is
                    // why creator runs directly when it is already on the handler's looper.
                    radioStateChanged(Radio.RadioState.RADIO_STATE_ERROR);
                }
            };

            // Measures bandwidth during playback.
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(getContext()).build();
            // User agent for the HTTP requests.
            final String userAgent = Util.getUserAgent(getContext(), getString(R.string.app_name));

            DataSource.Factory httpDataSourceFactory;
            // API 21 and up uses ExoPlayer's default HTTP source; older devices go through OkHttp.
            // Both report transfers to the same bandwidth meter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setTransferListener(bandwidthMeter);
            } else {
                OkHttpClient httpClient = new OkHttpClient();
                httpDataSourceFactory = new com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory(httpClient, userAgent, bandwidthMeter);
            }

            // Produces DataSource instances through which media data is loaded.
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(),
                    bandwidthMeter, httpDataSourceFactory);

            // Produces Extractor instances for parsing the media data.

            com.google.android.exoplayer2.extractor.DefaultExtractorsFactory extractorsFactory = new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory();


            // This is the MediaSource representing the media to be played.
            final com.google.android.exoplayer2.source.MediaSource audioSource = new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(
                    dataSourceFactory, extractorsFactory).createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(Uri.parse(url)));

            // ExoPlayer 2.19 is used on the thread it was created on
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is added before prepare so the first state changes are seen,
                    // and playWhenReady makes playback start as soon as the player is ready.
                    exoPlayer.addListener(listener);
                    exoPlayer.setPlayWhenReady(true);
                    exoPlayer.prepare(audioSource);
                }
            });
        }

        /**
         * Decoded once per task and reused for every notification update; run's finally block
         * recycles it.
         */
        private Bitmap getLogo() {
            if (logo == null) {
                logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            }

            return logo;
        }

        /**
         * Always uses notification id 1 with startForeground, so later calls replace the same
         * ongoing notification. The stop action sends a pause intent.
         */
        @SuppressLint("InlinedApi")
        private void showNotification(boolean showTicker) {
            // Build intent for notification content
            PendingIntent contentIntent = new MainActivity.TabIntentBuilder(getContext())
                    .selectTab(2)
                    .withNewTaskFlags()
                    .getActivityPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext())
                    .setContentIntent(contentIntent)
                    .setContentTitle(channelName)
                    .setContentText(radioTitle)
                    .setAutoCancel(false)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic__stat__main)
                    .setLargeIcon(getLogo());
            // The ticker is shown only when playback starts; metadata updates pass false.
            if (showTicker) {
                // Falls back to the channel name while no stream title has arrived.
                builder.setTicker(!TextUtils.isEmpty(radioTitle) ? radioTitle : channelName);
            }
            // Lollipop and later get the dark power icon, older versions the light one.
            builder.addAction(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic__action__power__dark : R.drawable.ic__action__power__light,
                    getString(R.string.stop),
                    PlayerIntentBuilder.pauseChannel(getContext()).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            startForeground(1, builder.build());
        }

        @Override
        public void radioMetadataChanged(IcyMetadata metadata) {
            // A repeated title changes nothing; only a different one refreshes the notification,
            // clients and widgets.
            if (!TextUtils.equals(radioTitle, metadata.radioTitle)) {
                radioTitle = metadata.radioTitle;

                showNotification(false);

                Message msg = Message.obtain(null, 0);
                msg.setData(toBundle());
                sendMessage(msg);

                updateWidgets();
            }
        }

        @Override
        public void radioStateChanged(Radio.RadioState newState) {
            // Repeated states are dropped: BUFFERING from onLoadingChanged followed by
            // STATE_BUFFERING sends one message.
            if (state != newState) {
                state = newState;
                Message msg = Message.obtain(null, 0);
                msg.setData(toBundle());
                sendMessage(msg);

                switch (state) {
                    case RADIO_STATE_PLAYING:
                        if (!playingNotified) {
                            int channelPlayedCount = AppPrefs.incrementChannelPlayedCount(getContext());
                            playingNotified = true;
                            // Fires on every third counted play: counts 3, 6 and 9 show the ad,
                            // while 1, 2, 4 and 5 do not.
                            if (channelPlayedCount > 0 && (channelPlayedCount % 3) == 0) {
                                MainActivity.sendShowInterstitialAd(getContext());
                            }
                        }
                        // Set flag 'last channel playing ID'
                        AppPrefs.setLastPlayingChannelId(getContext(), channelId);
                        // Enable the connectivity receiver
                        getPackageManager().setComponentEnabledSetting(
                                new ComponentName(getContext(), NetworkConnectivityReceiver.class),
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                        break;
                    case RADIO_STATE_ERROR:
                        // With the network down the saved id is kept, so the channel can be
                        // resumed when connectivity returns.
                        if (NetworkUtils.isNetworkAvailable(getContext())) {
                            // It's not the network's problem, reset flag 'last channel playing ID'
                            AppPrefs.setLastPlayingChannelId(getContext(), -1L);
                        }
                        // try to report to web service
                        RadioWebService.ReportIntentBuilder.create(getContext(), channelId).start();
                        // Report to MainActivity
                        MainActivity.sendReportChannelDown(getContext(), null);
                        // Try to play next url
                        if (!NetworkUtils.isNetworkAvailable(getContext()) || !playNextUrl()) {
                            thread.interrupt(); // errors are reported on the player's thread: stop the task's
                        }
                        break;
                    case RADIO_STATE_STOPPED:
                        // Same rule as for errors: a stop while online clears the resume id.
                        if (NetworkUtils.isNetworkAvailable(getContext())) {
                            // It's not the network's problem, reset flag 'last channel playing ID'
                            AppPrefs.setLastPlayingChannelId(getContext(), -1L);
                        }
                        break;
                }
            }
        }

        /**
         * Builds a fresh snapshot for each call; EXTRA_RADIO_STATE may be null before the first
         * state change, and EXTRA_RADIO_TITLE may be null before any metadata arrives.
         */
        public Bundle toBundle() {
            Bundle result = new Bundle();
            result.putCharSequence(EXTRA_CHANNEL_DISPLAY_NAME, channelName);
            result.putLong(EXTRA_CHANNEL_ID, channelId);
            result.putCharSequence(EXTRA_CHANNEL_REGION_NAME, regionName);
            result.putString(EXTRA_CHANNEL_LOCAL_IMAGE_LOGO, localImageFile);
            result.putCharSequence(EXTRA_RADIO_TITLE, radioTitle);
            result.putSerializable(EXTRA_RADIO_STATE, state);
            return result;
        }
    }

    /* Builders */

    public static class PlayerIntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Each intent gets its own data URI, for example .../PLAY_CHANNEL/7, because
         * Intent.filterEquals ignores extras, and PendingIntents for different channels would
         * otherwise match.
         */
        private static final Uri BASE_URI = new Uri.Builder()
                .authority("com.example.radioLithuania")
                .appendPath(CLASS_NAME)
                .build();

        public static PlayerIntentBuilder playChannel(Context context, long channelId) {
            return new PlayerIntentBuilder(
                    context,
                    ACTION_PLAY_CHANNEL,
                    BASE_URI.buildUpon()
                            .appendPath(ACTION_PLAY_CHANNEL)
                            .appendPath(Long.toString(channelId))
                            .build())
                    .setChannelId(channelId);
        }

        public static PlayerIntentBuilder pauseChannel(Context context) {
            return new PlayerIntentBuilder(
                    context,
                    ACTION_PAUSE_CHANNEL,
                    BASE_URI.buildUpon()
                            .appendPath(ACTION_PAUSE_CHANNEL)
                            .build());
        }

        /**
         * Play last-played channel.
         *
         * @param context the context.
         * @return the builder.
         */
        public static PlayerIntentBuilder resumeChannel(Context context) {
            // No data URI is set here; the channel id comes from AppPrefs when the intent is
            // handled.
            return new PlayerIntentBuilder(context, ACTION_RESUME_LAST_PLAYING_CHANNEL, null);
        }

        private PlayerIntentBuilder(Context context, String action, Uri uri) {
            super(context, RadioChannelPlayerService.class, action, uri);
        }

        /**
         * The generic return type lets subclasses keep chaining without a cast.
         */
        public <T extends PlayerIntentBuilder> T setChannelId(long channelId) {
            getIntent().putExtra(EXTRA_CHANNEL_ID, channelId);
            //noinspection unchecked
            return (T) this;
        }
    }
}
