/*
 * Checks that a boot broadcast to `CommonReceiver` sets a repeating daily wake-up alarm at 05:00
 * local time, at the next such time within a day. The alarm's pending broadcast names
 * `CommonReceiver` itself. Delivering that broadcast starts `RadioChannelsUpdaterService` with the
 * update-all-regions action and leaves a wake lock held.
 */
package app.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import app.services.RadioChannelsUpdaterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CommonReceiverTest {

    @Test
    public void bootSchedulesDailyUpdateAtFiveWhichStartsAllRegionsUpdate() {
        Application lApp = RuntimeEnvironment.getApplication();
        // Taken before the broadcast, so the first trigger must fall strictly after this instant.
        long lNow = System.currentTimeMillis();

        new CommonReceiver().onReceive(lApp, new Intent(Intent.ACTION_BOOT_COMPLETED));

        ShadowAlarmManager.ScheduledAlarm lAlarm =
                shadowOf((AlarmManager) lApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, lAlarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, lAlarm.interval);
        // The first trigger is the next 05:00 within a day; at 04:59 that is one minute ahead, and
        // at 05:01 it is the following day.
        assertTrue(lAlarm.triggerAtTime > lNow && lAlarm.triggerAtTime <= lNow + AlarmManager.INTERVAL_DAY);
        Calendar lAt = Calendar.getInstance();
        lAt.setTimeInMillis(lAlarm.triggerAtTime);
        // Minutes since midnight: 5 × 60 = 300 is 05:00 on the device's local clock.
        assertEquals(5 * 60, lAt.get(Calendar.HOUR_OF_DAY) * 60 + lAt.get(Calendar.MINUTE));

        // The alarm goes off: the system delivers its broadcast to the receiver it names.
        Intent lBroadcast = shadowOf(lAlarm.operation).getSavedIntent();
        assertEquals(CommonReceiver.class.getName(), lBroadcast.getComponent().getClassName());
        // The alarm's broadcast is fed straight to a new receiver, as the system would deliver it.
        new CommonReceiver().onReceive(lApp, lBroadcast);

        Intent lStarted = shadowOf(lApp).getNextStartedService();
        assertEquals(RadioChannelsUpdaterService.class.getName(), lStarted.getComponent().getClassName());
        assertEquals(RadioChannelsUpdaterService.ACTION_UPDATE_ALL_REGIONS, lStarted.getAction());
        // The most recent wake lock is still held after the receiver returns, covering the gap
        // before the service runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
