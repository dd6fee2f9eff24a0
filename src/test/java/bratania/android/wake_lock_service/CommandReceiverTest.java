/*
 * Checks that CommandReceiver.schedule sets an RTC_WAKEUP alarm whose broadcast, once delivered,
 * makes the receiver start the scheduled command while holding a wake lock.
 */
package bratania.android.wake_lock_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CommandReceiverTest {

    @Test
    public void scheduledCommandIsSentUnderWakeLockWhenAlarmGoesOff() {
        Application lApp = RuntimeEnvironment.getApplication();
        PendingIntent lCommand = PendingIntent.getService(lApp, 0,
                new Intent(lApp, ToastsService.class).setAction("clean"), 0);
        long lAt = System.currentTimeMillis() + 60000L;

        CommandReceiver.schedule(lApp, lCommand, Uri.parse("content://test/clean"), lAt, 30000L);

        ShadowAlarmManager.ScheduledAlarm lAlarm =
                shadowOf((AlarmManager) lApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, lAlarm.type);
        // The alarm must fire at lAt, one minute ahead.
        assertEquals(lAt, lAlarm.triggerAtTime);
        // Scheduling alone must start nothing; the command waits for the alarm.
        assertEquals(null, shadowOf(lApp).getNextStartedService());

        // The alarm goes off: the system delivers its broadcast to the receiver it names.
        Intent lBroadcast = shadowOf(lAlarm.operation).getSavedIntent();
        assertEquals(CommandReceiver.class.getName(), lBroadcast.getComponent().getClassName());
        // onReceive is called directly with the saved broadcast, as delivery of the alarm would
        // do. After it, the "clean" command has been started and the latest wake lock is held.
        new CommandReceiver().onReceive(lApp, lBroadcast);

        assertEquals("clean", shadowOf(lApp).getNextStartedService().getAction());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
