/*
 * Shows one radio channel with its name, region, favorite flag, play/pause control, stream title
 * and status, plus a volume bar for the music stream. The channel ID comes from the fragment
 * arguments. A first cursor loader reads the channel row, and every result restarts a second
 * loader for the region named by that row's region_id. The fragment binds to the player service
 * and registers a callback, and service events are posted to the handler, where they may switch
 * the channel argument and redraw the play controls. Clicks either send play/pause intents to the
 * service or queue a provider update that flips the favorite column, and a ProgressUpdater copies
 * the system volume into the bar every 250 ms while it is started.
 */
package app.fragments;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;

import com.almabper.radioLithuania.R;
import com.brideria.radiostreams.core.radio.Radio;

import bratania.android.fad7.utils.Views;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.util.IdSequence;
import bratania.android.simpleprovider.util.OperationBuilders;
import bratania.android.simpleprovider.util.TextJoiner;
import bratania.android.wake_lock_service.IWakeLockService;
import bratania.android.wake_lock_service.IWakeLockServiceCallback;
import bratania.android.wake_lock_service.ToastsService;

/**
 * Must be created with an arguments bundle, because getArguments() is read and written without
 * null checks in the loaders, click handling and service callback.
 */
public class RadioChannelPlayerFragment extends BaseFragment implements ServiceConnection, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = RadioChannelPlayerFragment.class.getName();

    /**
     * Argument key for the channel shown; -1 means none, and then no channel loader starts until
     * the service reports a channel.
     */
    public static final String CHANNEL_ID = TAG + ".CHANNEL_ID";
    /**
     * Key used only inside the bundle passed to the region loader, never in the fragment
     * arguments.
     */
    private static final String REGION_ID_ARG = TAG + ".REGION_ID";

    /**
     * Bound to the looper of the thread that constructs the fragment; binder callbacks post
     * through it so that views and loaders are handled on that thread.
     */
    private final Handler handler = new Handler();

    private View infoView;
    private View emptyView;
    private ImageView playPauseView;
    private ImageView favoriteView;
    private TextView displayNameView;
    private TextView regionNameView;
    private TextView titleView;
    private TextView statusView;
    private SeekBar volumeBar;

    /**
     * Created in onActivityCreated, so the lifecycle methods must check it for null before that
     * point.
     */
    private ProgressUpdater volumeUpdater;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    private IWakeLockService radioService;
    /**
     * Both cursors are owned here: showChannel and showRegion close the old cursor when a
     * different one replaces it.
     */
    private Cursor channelCursor;
    private Cursor regionCursor;

    /**
     * Taken from a shared sequence so that each fragment instance gets its own loader IDs.
     */
    private final int channelLoaderId = IdSequence.nextId();
    private final int regionLoaderId = IdSequence.nextId();
    // -2: playing, -1: stopped
    private int playerState = -1;

    /**
     * The binder may call these methods off the main thread, so each one first drops events unless
     * the fragment is added, resumed, not detached and not being removed.
     */
    private final IWakeLockServiceCallback serviceCallback = new IWakeLockServiceCallback.Stub() {

        @Override
        public void onStateChanged(int state) throws RemoteException {
            if (isAdded() && !isDetached() && isResumed() && !isRemoving()) {
                playerState = state;
                // Stores the new state and then makes a synchronous binder call to fetch the
                // service extras stored under "PLAYER_STATE", which are drawn with that state.
                updateFromBundle(radioService.getExtras("PLAYER_STATE"));
            }
        }

        @Override
        public void onMessage(Message message) {
            if (isAdded() && !isDetached() && isResumed() && !isRemoving()) {
                switch (message.what) {
                    // Only code 0 is handled; its data bundle is treated the same way as the state
                    // extras.
                    case 0:
                        updateFromBundle(message.getData());
                        break;
                }//switch()
            }//if
        }

        // If the bundle names a channel other than the argument (for example, argument 5 and
        // bundle 7), the argument becomes 7 and the channel loader restarts, so the screen follows
        // what the service plays; a null bundle gives -1 and keeps the current channel.
        private void updateFromBundle(final Bundle info) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    long updatedChannelId = info != null ? info.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID) : -1L;
                    if (updatedChannelId != -1L && getArguments().getLong(CHANNEL_ID, -1L) != updatedChannelId) {
                        getArguments().putLong(CHANNEL_ID, updatedChannelId);
                        getLoaderManager().restartLoader(channelLoaderId, null, RadioChannelPlayerFragment.this);
                    }
                    updatePlayerState(info);
                }
            });
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long channelId = getArguments().getLong(CHANNEL_ID, -1L);
            switch (v.getId()) {
                case R.id.image__media_play_pause__container:
                    // Only the two known states act here: -2 sends a pause intent and -1 plays the
                    // argument channel; any other state value ignores the tap.
                    switch (playerState) {
                        case -2:
                            RadioChannelPlayerService.PlayerIntentBuilder.pauseChannel(getContext()).start();
                            break;

                        case -1:
                            RadioChannelPlayerService.PlayerIntentBuilder.playChannel(getContext(), channelId).start();
                            break;
                    }//switch()
                    break;

                case R.id.image__favorite__container:
                    // The new value is the opposite of the loaded row: a stored 1 gives 0, and
                    // anything else gives 1; with no row loaded it marks the channel as favorite.
                    // The icon is not touched here, since only showChannel sets it.
                    boolean favorite = channelCursor != null && channelCursor.moveToFirst() ? (channelCursor.getInt(channelCursor.getColumnIndex("favorite")) != 1) : (true);
                    Uri uri = ProviderUris.buildUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannelsTable.class);
                    ContentProviderOperation operation = OperationBuilders
                            .updateWithSelection(uri, TextJoiner.join("channel_id", '=', channelId))
                            .withValue("favorite", favorite ? (1) : (0))
                            .build();
                    CPOExecutor.Builder.create(getContext(), null, uri.getAuthority())
                            .addOperations(operation)
                            .start();
                    break;
            }//switch()
        }
    };

    /**
     * Writes volume only when fromUser is true, so the programmatic setProgress calls made by
     * ProgressUpdater never loop back into the AudioManager; the manager is fetched once and
     * cached.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        private AudioManager audioManager;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (audioManager == null)
                    audioManager = (AudioManager) seekBar.getContext().getSystemService(Context.AUDIO_SERVICE);
                // FLAG_REMOVE_SOUND_AND_VIBRATE asks the system to skip the feedback sound while
                // the user drags the bar.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__radio_channel_player, container, false);

        infoView = Views.findById(view, R.id.view_group__info);
        emptyView = view.findViewById(R.id.text__info);
        playPauseView = (ImageView) Views.findById(view, R.id.image__media_play_pause);
        favoriteView = (ImageView) Views.findById(view, R.id.image__favorite);
        displayNameView = (TextView) Views.findById(view, R.id.text__radio_channel__display_name);
        regionNameView = (TextView) Views.findById(view, R.id.text__radio_channel__region_name);
        titleView = (TextView) Views.findById(view, R.id.text__radio_title);
        statusView = (TextView) Views.findById(view, R.id.text__status);
        volumeBar = (SeekBar) Views.findById(view, R.id.seekbar__volume);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        volumeBar.setOnSeekBarChangeListener(seekBarListener);
        // Before Honeycomb the bar receives the app's own progress drawable, thumb and thumb
        // offset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            volumeBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar__horizontal));
            volumeBar.setThumb(getResources().getDrawable(R.drawable.selector__seekbar__thumb));
            volumeBar.setThumbOffset(getResources().getDimensionPixelSize(R.dimen.seekbar__thumb_offset));
        }

        for (int id : new int[]{R.id.image__media_play_pause__container, R.id.image__favorite__container})
            view.findViewById(id).setOnClickListener(clickListener);

        // Draws the starting controls from playerState, which is -1 at this point: blank title and
        // status and the play icon.
        updatePlayerState(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no channel argument the loader is first created later, by restartLoader in
        // updateFromBundle.
        if (getArguments().getLong(CHANNEL_ID, -1L) != -1L)
            getLoaderManager().initLoader(channelLoaderId, null, this);

        // This fragment is the connection; it stays bound until unbindService in onDestroy.
        getContext().bindService(new Intent(getContext(), RadioChannelPlayerService.class), this, Context.BIND_AUTO_CREATE);
        // Stops any earlier updater before replacing it, so only one polling chain runs if
        // onActivityCreated is called again.
        if (volumeUpdater != null) volumeUpdater.stop();
        volumeUpdater = new ProgressUpdater(volumeBar);
        volumeUpdater.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // start() does nothing while already polling, so the calls from onActivityCreated, onStart
        // and onResume do not stack.
        if (volumeUpdater != null) volumeUpdater.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (volumeUpdater != null) volumeUpdater.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Polling pauses while the fragment is stopped; onStart resumes it.
        if (volumeUpdater != null) volumeUpdater.stop();
    }

    @Override
    public void onDestroy() {
        if (volumeUpdater != null) volumeUpdater.stop();

        // The callback is unregistered before unbinding; any failure is logged and swallowed so
        // that super.onDestroy still runs.
        try {
            if (radioService != null) radioService.unregisterCallback(serviceCallback);
            getContext().unbindService(this);
        } catch (Throwable t) {
            Log.e("RUY_CFAAA4A0", t.getMessage(), t);
        }

        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // If registration fails, the user sees an error toast and the hosting activity is
        // finished.
        this.radioService = IWakeLockService.Stub.asInterface(service);
        try {
            radioService.registerCallback(serviceCallback);
        } catch (RemoteException e) {
            Log.e("RUY_CFAAA4A0", e.getMessage(), e);
            ToastsService.showToast(getContext(), R.string.msg__unknown_error_try_again);
            finishActivity();
        }//try-catch
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (radioService != null) {
            try {
                radioService.unregisterCallback(serviceCallback);
            } catch (RemoteException e) {
                Log.e("RUY_CFAAA4A0", e.getMessage(), e);
            }//try-catch
            // Clearing the reference makes onDestroy skip a second unregister.
            radioService = null;
        }//if
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> result = null;

        // The selection reads the channel argument each time the loader is created, so
        // restartLoader after the argument changes queries the new ID.
        if (id == channelLoaderId) {
            result = new CursorLoader(getContext(), ProviderUris.buildUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannelsTable.class),
                    null, TextJoiner.join("channel_id", '=', getArguments().getLong(CHANNEL_ID, -1L)),
                    null, null);

        } else if (id == regionLoaderId) {
            // The region row is addressed through its ID in the URI; the ID is -1 when the channel
            // had no row.
            result = new CursorLoader(getContext(), ProviderUris.buildUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RegionsTable.class, args.getLong(REGION_ID_ARG)),
                    null, null, null, null);
        }//if

        // Returns null for any ID that is not one of the two loader IDs.
        return result;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        if (id == channelLoaderId) {
            showChannel(data);
        } else if (id == regionLoaderId) {
            showRegion(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();
        if (id == channelLoaderId) {
            // A reset passes null, which hides the info block and restarts the region loader with
            // -1.
            showChannel(null);
        } else if (id == regionLoaderId) {
            showRegion(null);
        }
    }

    /**
     * Synchronized, and it closes the old cursor only when it differs from the new one, since the
     * same cursor can be delivered again. The region loader is restarted on every call: a row with
     * region_id 3 loads region 3, and no row loads -1.
     */
    private synchronized void showChannel(Cursor data) {
        if (channelCursor != null && channelCursor != data) channelCursor.close();
        channelCursor = data;

        long regionId = -1L;

        if (data != null && channelCursor.moveToFirst()) {
            emptyView.setVisibility(View.GONE);
            infoView.setVisibility(View.VISIBLE);
            String displayName = channelCursor.getString(channelCursor.getColumnIndex("display_name"));
            regionId = channelCursor.getLong(channelCursor.getColumnIndex("region_id"));
            int favorite = channelCursor.getInt(channelCursor.getColumnIndex("favorite"));

            displayNameView.setText(displayName);
            // A value of 1 shows the filled heart; any other value shows the outline.
            favoriteView.setImageResource(favorite == 1?R.drawable.ic__color_action__favorite__white:R.drawable.ic__color_action__favorite__border__white);
        } else {
            infoView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        }//if
        Bundle args = new Bundle();
        args.putLong(REGION_ID_ARG, regionId);
        getLoaderManager().restartLoader(regionLoaderId, args, this);
    }

    /**
     * Uses the same cursor swap as showChannel; the region name is shown from the first row, and
     * otherwise it is hidden and cleared.
     */
    private synchronized void showRegion(Cursor data) {
        if (regionCursor != null && regionCursor != data) regionCursor.close();
        regionCursor = data;
        if (data != null && regionCursor.moveToFirst()) {
            String displayName = regionCursor.getString(regionCursor.getColumnIndex("display_name"));
            regionNameView.setText(displayName);

            regionNameView.setVisibility(View.VISIBLE);
        } else {
            regionNameView.setVisibility(View.GONE);
            regionNameView.setText(null);
        }
    }

    /**
     * State -2 shows the pause icon and, if a bundle is given, the title and status; -1 clears
     * both texts and shows the play icon; any other value leaves the views as they are.
     */
    private void updatePlayerState(Bundle bundle) {
        switch (playerState) {
            case -2:
                playPauseView.setImageResource(R.drawable.ic__color_action__media_pause__white);

                if (bundle != null) {
                    titleView.setText(bundle.getCharSequence(RadioChannelPlayerService.EXTRA_RADIO_TITLE));
                    // The status is a serialized enum; null clears the text, and each of the five
                    // states maps to its own string.
                    Radio.RadioState radioState = (Radio.RadioState) bundle.getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE);
                    if (radioState == null) statusView.setText(null);
                    else
                        switch (radioState) {
                            case RADIO_STATE_STOPPED:
                                statusView.setText(R.string.stopped);
                                break;

                            case RADIO_STATE_CONNECTING:
                                statusView.setText(R.string.text__connecting);
                                break;

                            case RADIO_STATE_BUFFERING:
                                statusView.setText(R.string.text__buffering);
                                break;

                            case RADIO_STATE_PLAYING:
                                statusView.setText(R.string.text__playing);
                                break;

                            case RADIO_STATE_ERROR:
                                statusView.setText(R.string.error);
                                break;
                        }//switch()
                } else {
                    for (TextView textView : new TextView[]{titleView, statusView})
                        textView.setText(null);
                }//if
                break;

            case -1:
                for (TextView textView : new TextView[]{titleView, statusView})
                    textView.setText(null);
                playPauseView.setImageResource(R.drawable.ic__color_action__media_play__white);
                break;
        }//switch()
    }

    /**
     * A self-rescheduling handler: each update message reads the stream volume and queues the next
     * message 250 ms later, for as long as polling is true.
     */
    private class ProgressUpdater extends Handler {

        private static final int MSG_UPDATE_PROGRESS = 0;

        private final SeekBar bar;

        private boolean polling = false;
        private AudioManager audioManager;

        public ProgressUpdater(SeekBar bar) {
            this.bar = bar;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    // A message already being handled when stop() ran does nothing, because
                    // polling is then false and no new message is queued.
                    if (polling) {
                        if (audioManager == null)
                            audioManager = (AudioManager) bar.getContext().getSystemService(Context.AUDIO_SERVICE);
                        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // The max is set before the progress so the value falls within range, for
                        // example max 15 and volume 10.
                        bar.setMax(maxVolume);
                        bar.setProgress(volume);
                        sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 250L);
                    }//if
                    break;
            }//switch()
        }

        public void start() {
            if (!polling) {
                polling = true;
                // The check keeps a second message chain from starting if an update is already
                // queued.
                if (!hasMessages(MSG_UPDATE_PROGRESS))
                    sendEmptyMessage(MSG_UPDATE_PROGRESS);
            }//if
        }

        public void stop() {
            if (polling) {
                polling = false;
                // Removing the queued message ends the chain at once instead of after one more
                // tick.
                removeMessages(MSG_UPDATE_PROGRESS);
            }//if
        }
    }//ProgressUpdater
}
