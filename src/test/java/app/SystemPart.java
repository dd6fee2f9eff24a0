package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import bratania.android.wake_lock_service.IWakeLockService;
import bratania.android.wake_lock_service.IWakeLockServiceCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part that Robolectric leaves out: runs the started services on real instances (one per class,
 * as the system keeps a running service), answers bindService for the given services with their real binders, fires
 * due alarms, and lets time pass on the main looper while the services' worker threads run.
 * Make one per test before the activity starts: {@code new SystemPart(RadioChannelsUpdaterService.class,
 * RadioChannelPlayerService.class)}, then {@link #settle()} after each user action. A service that stopped itself
 * keeps its instance. A command that never ends (a playing channel) keeps settle() from returning: use
 * {@link #until} then.
 */
public final class SystemPart {

    /**
     * The main looper's time per step, and the real sleep between checks.
     */
    private static final long STEP_MS = 20;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /** State a running WakeLockService reported: -2 while a command runs, -1 when none runs. */
    private final Map<Service, Integer> states = new ConcurrentHashMap<>();
    private int startId;

    /**
     * @param bound the services whose bindService(new Intent(context, class), ...) calls get their real binder.
     */
    @SafeVarargs
    public SystemPart(Class<? extends Service>... bound) {
        // Android calls onServiceDisconnected when a bound service's process dies, never on unbindService
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The binder comes from service(c), so bound and started calls reach the same instance.
        for (Class<? extends Service> c : bound) {
            Intent intent = new Intent(app, c);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, c), service(c).onBind(intent));
        }
    }

    /**
     * The running instance of a service, created (onCreate) if none runs.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Service> T service(Class<T> c) {
        // A service is never removed once created, so later commands reuse the instance even after
        // it stopped itself.
        Service s = services.get(c);
        if (s == null) {
            s = Robolectric.buildService(c, new Intent(app, c)).create().get();
            services.put(c, s);
            // onBind is called only to reach the binder. Binders implementing IWakeLockService
            // have their state tracked.
            IBinder binder = s.onBind(new Intent(app, c));
            if (binder instanceof IWakeLockService) track(s, (IWakeLockService) binder);
        }
        return (T) s;
    }

    /**
     * Plays until the system is quiet: nothing left to run on the main looper, no started service pending, no due
     * alarm, no service command running. Fails after 30 s.
     */
    public void settle() {
        if (!until(this::quiet, 30_000)) throw new AssertionError("not quiet after 30 s; running: " + running());
    }

    /**
     * Plays until {@code condition} holds (checked on the main thread between steps) or the time is out.
     *
     * @return whether the condition held.
     */
    public boolean until(BooleanSupplier condition, long timeoutMs) {
        // The deadline is real time, while looper time moves only by idleFor.
        final long deadline = System.currentTimeMillis() + timeoutMs;
        int holding = 0;
        while (System.currentTimeMillis() < deadline) {
            step();
            // Asked thrice in a row, so that work handed between threads is not taken for the end.
            if (condition.getAsBoolean()) {
                // Three holds in a row take at least three steps and 60 ms of sleep.
                if (++holding >= 3) return true;
            } else holding = 0;
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /**
     * Fires every alarm due by {@code wallClockMs} (RTC alarms; elapsed-time alarms are due by the elapsed clock), as
     * the alarm manager does when that time comes.
     */
    public void fireAlarms(long wallClockMs) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // RTC alarms compare with the given wall clock, the others with
            // SystemClock.elapsedRealtime.
            boolean rtc = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            if (alarm.getTriggerAtMs() <= (rtc ? wallClockMs : SystemClock.elapsedRealtime()))
                alarms.fireAlarm(alarm);
        }
    }

    /**
     * One step: time passes on the main looper, started services run, due alarms fire.
     */
    private void step() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Moves the main looper's clock 20 ms and runs what falls due.
        looper.idleFor(Duration.ofMillis(STEP_MS));
        Intent intent;
        // Drains every pending start, each with a fresh, increasing startId, as the system numbers
        // commands.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(c).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Work a command posts runs before the next command.
            looper.idle();
        }
        // Wall-clock alarms fire by real time.
        fireAlarms(System.currentTimeMillis());
        looper.idle();
    }

    private boolean quiet() {
        // The looper is idle, no start is pending, and no tracked service reports -2.
        return shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null
                && running().isEmpty();
    }

    private List<String> running() {
        List<String> result = new ArrayList<>();
        for (Map.Entry<Service, Integer> e : states.entrySet())
            if (e.getValue() == -2) result.add(e.getKey().getClass().getSimpleName());
        return result;
    }

    private void track(final Service s, IWakeLockService binder) {
        // -1 before any report, so a service that never reports counts as quiet.
        states.put(s, -1);
        try {
            binder.registerCallback(new IWakeLockServiceCallback.Stub() {
                @Override
                public void onStateChanged(int state) {
                    // Called from the services' threads while the main thread reads the map in
                    // running().
                    states.put(s, state);
                }

                @Override
                public void onMessage(Message message) {
                }
            });
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
    }
}
