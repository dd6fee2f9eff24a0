/*
 * Raises or lowers the media stream volume in response to two custom intent actions.
 * onStartCommand matches the action and hands the adjustment to the parent's executeCommand as a
 * Runnable. Any other intent goes to the parent. The nested builder makes intents carrying one of
 * the two actions plus a data URI unique to that action.
 */
package app.services;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import bratania.android.wake_lock_service.WakeLockService;

/**
 * This service is for adjusting <b>media</b> volume.
 */
public class MediaVolumeUpdaterService extends WakeLockService {

  private static final String className = MediaVolumeUpdaterService.class.getName();

  public static final String volumeUpAction = className + ".ADJUST_MEDIA_VOLUME_UP";

  public static final String volumeDownAction = className + ".ADJUST_MEDIA_VOLUME_DOWN";

  @Override
  protected boolean isSticky() {
    // The service is not sticky, in line with the START_NOT_STICKY that onStartCommand returns for
    // its own actions.
    return false;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent has no action to read, so the parent handles it.
    if (intent == null) return super.onStartCommand(intent, flags, startId);

    final String action = intent.getAction();
    if (volumeUpAction.equals(action) || volumeDownAction.equals(action)) {
      // The action is captured as final so the Runnable can choose between raise and lower when it
      // runs; FLAG_SHOW_UI shows the system volume panel.
      executeCommand(new Runnable() {

        @Override
        public void run() {
          ((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC,
              volumeUpAction.equals(action) ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }

      });
      return START_NOT_STICKY;
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /** This class will help you create intents for this service easier. */
  public static class MediaVolumeIntentBuilder extends WakeLockService.IntentBuilder {

    /**
     * Each builder appends its action to this base path, so the up and down intents differ in data
     * as well as in action.
     */
    private static final Uri baseUri = new Uri.Builder().authority(
        "com.almabper.radioLithuania").appendPath(className).build();

    public static MediaVolumeIntentBuilder volumeUpBuilder(Context context) {
      Uri uri = baseUri.buildUpon().appendPath(volumeUpAction).build();
      return new MediaVolumeIntentBuilder(context, volumeUpAction, uri);
    }

    public static MediaVolumeIntentBuilder volumeDownBuilder(Context context) {
      Uri uri = baseUri.buildUpon().appendPath(volumeDownAction).build();
      return new MediaVolumeIntentBuilder(context, volumeDownAction, uri);
    }

    private MediaVolumeIntentBuilder(Context context, String action, Uri uri) {
      super(context, MediaVolumeUpdaterService.class, action, uri);
    }

  }

}
