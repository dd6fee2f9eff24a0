/*
 * Redraws home-screen player widgets. For each widget it combines that widget's saved channel with
 * the live state of RadioChannelPlayerService. A WidgetUpdateTask binds to the player service and
 * waits up to five seconds for the connection. It then registers a callback that records the
 * playing channel, its title and its radio state. Next it loads each widget's channel row from the
 * provider and pushes a RemoteViews. Finally it unregisters, unbinds and reports the command
 * finished. WidgetIntentBuilder builds the start intent that carries the widget ids.
 */
package app.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.providers.RadioChannelsProvider.RadioChannelsTable;
import app.utils.AppWidgetsSettings;

import com.almabper.radioLithuania.R;
import com.brideria.radiostreams.core.radio.Radio;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.util.TextJoiner;
import bratania.android.utils.ThemeUtils;
import bratania.android.wake_lock_service.IWakeLockService;
import bratania.android.wake_lock_service.IWakeLockServiceCallback;
import bratania.android.wake_lock_service.WakeLockService;

import java.io.File;
import java.io.InputStream;

public class RadioChannelPlayerAppWidgetsUpdaterService extends WakeLockService {

  private static final String className = RadioChannelPlayerAppWidgetsUpdaterService.class.getName();

  public static final String updateAction = className + ".UPDATE_APP_WIDGETS";

  public static final String appWidgetIdsExtra = className + ".APP_WIDGET_IDS";

  @Override
  protected boolean isSticky() {
    return false;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, which happens on restart, and any action other than updateAction are left to
    // WakeLockService's own handling.
    if (intent == null) return super.onStartCommand(intent, flags, startId);

    String action = intent.getAction();
    if (updateAction.equals(action)) {
      // The task gets the same intent so it can pass it back to finishCommand when it finishes.
      executeCommand(new WidgetUpdateTask(intent));
      return START_NOT_STICKY;
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The callback writes the player fields on a binder thread while run reads them. wakeService is
   * volatile because onServiceConnected sets it on the main thread while run polls it from the
   * task's thread.
   */
  private class WidgetUpdateTask implements ServiceConnection, Runnable {

    private final Intent intent;

    private AppWidgetManager appWidgetManager;

    private volatile IWakeLockService wakeService;

    /**
     * Stays -1 until the player reports a state. -2 is the only value under which applyState keeps
     * bundle data.
     */
    private int playerState = -1;

    /**
     * -1L means unknown or not playing. channelId is overwritten for each widget by loadChannel.
     */
    private long channelId = -1L, playingChannelId = -1L;

    private Uri logoUri;

    private CharSequence title, subTitle, radioTitle;

    private Radio.RadioState radioState;

    public WidgetUpdateTask(Intent intent) {
      this.intent = intent;
    }

    /** The callback is bound to {@link RadioChannelPlayerService} to get its current state. */
    private final IWakeLockServiceCallback serviceCallback = new IWakeLockServiceCallback.Stub() {

      @Override
      public void onStateChanged(int playerState) throws RemoteException {
        WidgetUpdateTask.this.playerState = playerState;
        // For -2 the full state is pulled from the service's "PLAYER_STATE" extras. For -1 the
        // playing channel and title are cleared. Other states change only playerState.
        switch (playerState) {
          case -2:
            applyState(wakeService.getExtras("PLAYER_STATE"));
            break;

          case -1:
            playingChannelId = -1L;
            radioTitle = null;
            break;
        }
      }

      @Override
      public void onMessage(Message msg) {
        switch (msg.what) {
          case 0:
            applyState(msg.getData());
            break;
        }
      }

      private void applyState(Bundle data) {
        // Unless both a bundle exists and the state is -2, all three fields are reset. A late
        // message after a stop therefore clears them instead of restoring stale data.
        final boolean haveData = data != null
            && playerState == -2;
        playingChannelId = haveData ? data.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1L)
            : -1L;
        radioTitle = haveData ? data.getCharSequence(RadioChannelPlayerService.EXTRA_RADIO_TITLE) : null;
        radioState = haveData ? (Radio.RadioState) data
            .getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE) : null;
      }

    };

    @Override
    @SuppressWarnings("deprecation")
    public void run() {
      // The binding is asynchronous. onServiceConnected sets wakeService later, so the loop below
      // polls for it.
      bindService(new Intent(getContext(), RadioChannelPlayerService.class), WidgetUpdateTask.this,
          Context.BIND_AUTO_CREATE);
      final long startTime = System.currentTimeMillis();
      // Polls every 10 ms for at most 5000 ms. If the service never connects, the widgets are
      // still drawn, just without any playing state.
      while (wakeService == null) {
        try {
          Thread.sleep(10L);
        } catch (InterruptedException e) {
          Log.e("RUY_CFAAA4A0", e.getMessage(), e);
          Thread.currentThread().interrupt();
          break;
        }
        if (System.currentTimeMillis() - startTime >= 5000L) break;
      }

      try {
        final int[] appWidgetIds = intent.getIntArrayExtra(appWidgetIdsExtra);
        // Returning here still runs the finally block, which unbinds and finishes the command.
        if (appWidgetIds == null) return;

        appWidgetManager = AppWidgetManager.getInstance(getContext());

        for (int appWidgetId : appWidgetIds) {
          loadChannel(appWidgetId);
          updateWidget(appWidgetId);

          if (Thread.currentThread().isInterrupted()) return;
        }
      } finally {
        try {
          // The callback is unregistered before unbinding so the service stops calling into this
          // task. Errors are only logged, so finishCommand is still reached.
          if (wakeService != null) wakeService.unregisterCallback(serviceCallback);
          unbindService(this);
        } catch (Throwable t) {
          Log.e("RUY_CFAAA4A0", t.getMessage(), t);
        }

        if (!Thread.currentThread().isInterrupted()) finishCommand(intent);
      }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      wakeService = IWakeLockService.Stub.asInterface(service);
      try {
        wakeService.registerCallback(serviceCallback);
      } catch (RemoteException e) {
        Log.e("RUY_CFAAA4A0", e.getMessage(), e);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      wakeService = null;
    }

    /**
     * Sets the channelId, title, subTitle and logoUri fields that updateWidget reads next, so the
     * two must run in that order for each widget. The selection joins the channel id column, '='
     * and the saved id.
     */
    private void loadChannel(int appWidgetId) {
      channelId = AppWidgetsSettings.getRadioChannelId(getContext(), appWidgetId);

      Cursor cursor = getContentResolver().query(
          ProviderUris.buildUri(getContext(),
              RadioChannelsProvider.class, RadioChannelsTable.class), null,
          TextJoiner.join(new Object[] { RadioChannelsTable.COLUMN_CHANNEL_ID, '=', channelId }), null,
          null);
      try {
        if (cursor != null && cursor.moveToFirst()) {
          title = cursor.getString(cursor.getColumnIndex(RadioChannelsTable.COLUMN_DISPLAY_NAME));
          subTitle = RadioChannelsProvider
              .getRegionName(getContext(), cursor.getLong(cursor.getColumnIndex(RadioChannelsTable.COLUMN_REGION_ID)));
          final String localImageFile = cursor.getString(cursor
              .getColumnIndex(RadioChannelsTable.COLUMN_LOCAL_IMAGE_FILE));
          logoUri = TextUtils.isEmpty(localImageFile) ? null : Uri.fromFile(new File(localImageFile));
        } else {
          // No matching row leaves the widget with blank texts and the default logo.
          title = subTitle = null;
          logoUri = null;
        }
      } finally {
        if (cursor != null) cursor.close();
      }
    }

    private void updateWidget(int appWidgetId) {
      // Skips ids whose widget no longer exists, instead of pushing views to it.
      if (AppWidgetManager.getInstance(getContext()).getAppWidgetInfo(appWidgetId) == null) return;

      final RemoteViews remoteViews = new RemoteViews("com.almabper.radioLithuania",
          R.layout.app_widget__radio_channel_player__4x1);

      // The decoded logo is kept so it can be recycled only after updateAppWidget has used it.
      Bitmap bitmap = null;
      if (logoUri == null) remoteViews.setImageViewResource(R.id.image__logo,
          R.drawable.ic_tabletop_radio);
      else {
        InputStream in = null;
        try {
          in = getContentResolver().openInputStream(logoUri);
          bitmap = BitmapFactory.decodeStream(in);
          remoteViews.setImageViewBitmap(R.id.image__logo, bitmap);
        } catch (Throwable t) {
          Log.e("RUY_CFAAA4A0", t.getMessage(), t);
        } finally {
          if (in != null) try {
            in.close();
          } catch (Throwable t) {
            Log.e("RUY_CFAAA4A0", t.getMessage(), t);
          }
        }
      }
      remoteViews.setTextViewText(R.id.text__title, title);
      remoteViews.setTextViewText(R.id.text__sub_title, subTitle);

      // The stream title is shown only on a widget whose channel is the one now playing.
      remoteViews.setTextViewText(R.id.text__radio_title,
          channelId == playingChannelId ? radioTitle : null);

      remoteViews.setOnClickPendingIntent(R.id.root, new MainActivity.TabIntentBuilder(getContext()).withNewTaskFlags().getActivityPendingIntent(
          0, PendingIntent.FLAG_UPDATE_CURRENT));

      remoteViews.setOnClickPendingIntent(R.id.image__media_volume_up,
          MediaVolumeUpdaterService.MediaVolumeIntentBuilder.volumeUpBuilder(getContext())
              .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
      remoteViews.setOnClickPendingIntent(R.id.image__media_volume_down,
          MediaVolumeUpdaterService.MediaVolumeIntentBuilder.volumeDownBuilder(getContext())
              .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

      // Shows a pause button only while this widget's channel is playing, buffering or connecting.
      // In every other case the button starts this widget's channel.
      if (playingChannelId == channelId
          && (radioState == Radio.RadioState.RADIO_STATE_PLAYING
              || radioState == Radio.RadioState.RADIO_STATE_BUFFERING || radioState == Radio.RadioState.RADIO_STATE_CONNECTING)) {
        remoteViews.setOnClickPendingIntent(
            R.id.image__media_play_pause,
            RadioChannelPlayerService.PlayerIntentBuilder.pauseChannel(getContext())
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setImageViewResource(R.id.image__media_play_pause,
            R.drawable.ic__color_action__media_pause__white);
      } else {
        remoteViews.setOnClickPendingIntent(
            R.id.image__media_play_pause,
            RadioChannelPlayerService.PlayerIntentBuilder.playChannel(getContext(), channelId)
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setImageViewResource(R.id.image__media_play_pause,
            R.drawable.ic__color_action__media_play__white);
      }

      // The selectableItemBackground theme attribute resolves to a resource id, which is applied
      // as each button's background for touch feedback.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        final int resId = ThemeUtils.getResourceId(getContext(), android.R.attr.selectableItemBackground);
        for (int id : new int[] { R.id.image__media_volume_up, R.id.image__media_volume_down,
            R.id.image__media_play_pause })
          remoteViews.setInt(id, "setBackgroundResource", resId);
      }

      appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
      if (bitmap != null) bitmap.recycle();
    }

  }

  /**
   * The data Uri holds the action and the joined ids, so start intents for different widget sets
   * do not compare equal under Intent.filterEquals.
   */
  public static class WidgetIntentBuilder extends WakeLockService.IntentBuilder {

    private static final Uri baseUri = new Uri.Builder().authority(
        "com.almabper.radioLithuania").appendPath(className).build();

    public static WidgetIntentBuilder createForWidgets(Context context, int... appWidgetIds) {
      Uri uri = baseUri.buildUpon().appendPath(updateAction)
          .appendQueryParameter(appWidgetIdsExtra,
              TextJoiner.join(',', new Object[] { appWidgetIds })).build();
      return new WidgetIntentBuilder(context, updateAction, uri).setAppWidgetIds(appWidgetIds);
    }

    private WidgetIntentBuilder(Context context, String action, Uri uri) {
      super(context, RadioChannelPlayerAppWidgetsUpdaterService.class, action, uri);
    }

    @SuppressWarnings("unchecked")
    public <T extends WidgetIntentBuilder> T setAppWidgetIds(int... value) {
      getIntent().putExtra(appWidgetIdsExtra, value);
      return (T) this;
    }

  }

}
