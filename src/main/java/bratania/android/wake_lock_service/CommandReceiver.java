package bratania.android.wake_lock_service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Receiver that sends scheduled commands (pending intents) under a wake lock.
 */
public class CommandReceiver extends BroadcastReceiver {

    private static final String CLASS_NAME = CommandReceiver.class.getName();

    private static final String ACTION_SEND_COMMAND = CLASS_NAME + ".SEND_COMMAND";

    /**
     * {@link PendingIntent}, the command.
     */
    private static final String EXTRA_COMMAND = CLASS_NAME + ".COMMAND";

    /**
     * {@code long}, how long the wake lock is held, in milliseconds.
     */
    private static final String EXTRA_WAKE_LOCK_TIMEOUT = CLASS_NAME + ".WAKE_LOCK_TIMEOUT";

    /**
     * Schedules a command: at {@code pAt} (wall clock time, waking the device up), a wake lock is acquired for
     * {@code pWakeLockTimeout} milliseconds and the command is sent.
     *
     * @param pId identifies the schedule: scheduling with the same {@code pId} replaces the previous one.
     */
    public static void schedule(Context pContext, PendingIntent pCommand, Uri pId, long pAt, long pWakeLockTimeout) {
        Intent lIntent = new Intent(pContext, CommandReceiver.class)
                .setAction(ACTION_SEND_COMMAND)
                .setData(pId)
                .putExtra(EXTRA_COMMAND, pCommand)
                .putExtra(EXTRA_WAKE_LOCK_TIMEOUT, pWakeLockTimeout);
        ((AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, pAt,
                PendingIntent.getBroadcast(pContext, 0, lIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }//schedule()

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        if (!ACTION_SEND_COMMAND.equals(pIntent.getAction())) return;

        WakeLockService.acquireWakeLock(pContext, CLASS_NAME, pIntent.getLongExtra(EXTRA_WAKE_LOCK_TIMEOUT, 0));
        PendingIntent lCommand = pIntent.getParcelableExtra(EXTRA_COMMAND);
        try {
            lCommand.send();
        } catch (PendingIntent.CanceledException e) {
            Log.e(CLASS_NAME, e.getMessage(), e);
        }
    }//onReceive()
}
