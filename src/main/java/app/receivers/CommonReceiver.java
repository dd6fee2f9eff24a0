/*
 * Handles two broadcasts: on boot it sets a daily repeating wake-up alarm, and when that alarm
 * fires it takes a wake lock and starts the all-regions radio channel update. scheduleDailyUpdate
 * is static, so other code can also call it to set or reset the alarm.
 */
package app.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.services.RadioChannelsUpdaterService;

import bratania.android.wake_lock_service.WakeLockService;

import java.util.Calendar;

public class CommonReceiver extends BroadcastReceiver {

  private static final String className = CommonReceiver.class.getName();

  public static final String updateRadioChannelsAction = className + ".UPDATE_RADIO_CHANNELS";

  @Override
  public void onReceive(final Context context, Intent intent) {
    final String action = intent.getAction();

    if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
      // After a reboot no alarm is set, so the daily schedule is created again here.
      scheduleDailyUpdate(context);
    } else if (updateRadioChannelsAction.equals(action)) {
      WakeLockService.acquireWakeLock(context, className, 10000L);

      RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(context).start();
    }
  }

  /**
   * Schedule update radio channels daily at {@code 5:00}.
   *
   * @param context
   *          the context.
   */
  public static void scheduleDailyUpdate(Context context) {
    Calendar calendar = Calendar.getInstance();
    // Clearing milliseconds, seconds and minutes first makes the alarm fall exactly on the hour.
    for (int field : new int[] { Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE })
      calendar.set(field, 0);
    calendar.set(Calendar.HOUR_OF_DAY, 5);
    // If 5:00 today has already passed (or is exactly now), the alarm moves one day later. For
    // example, at 07:30 the first alarm is tomorrow at 05:00.
    if (calendar.getTimeInMillis() <= System.currentTimeMillis()) calendar.add(Calendar.MILLISECOND,
        (int) AlarmManager.INTERVAL_DAY);

    // FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same action, so calling this
    // again re-arms the alarm instead of adding a second one.
    final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context,
        CommonReceiver.class).setAction(updateRadioChannelsAction),
        PendingIntent.FLAG_CANCEL_CURRENT);

    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(
        AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
  }

}
