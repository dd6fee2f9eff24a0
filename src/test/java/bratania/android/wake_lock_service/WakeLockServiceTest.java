/*
 * Checks WakeLockService through TestService, whose command blocks on the static latch sGo until
 * the test releases it. A bound client registers a callback and logs each state with its extras
 * and each message. The second test follows a started command to its post pending intent and
 * self-stop. idleUntil lets the command finish by idling the main looper in a bounded loop.
 */
package bratania.android.wake_lock_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WakeLockServiceTest {

    /** A service whose command waits for the test, sends message 7 and finishes. */
    public static class TestService extends WakeLockService {
        /**
         * Static so the command's runnable can reach it; setUp makes a new latch for each test,
         * since a latch already counted down by an earlier test would no longer block.
         */
        static CountDownLatch sGo;

        @Override
        public int onStartCommand(final Intent pIntent, int pFlags, int pStartId) {
            // Intents that are null or not "run" go to WakeLockService's own handling, which the
            // second test shows returns START_STICKY.
            if (pIntent == null || !"run".equals(pIntent.getAction()))
                return super.onStartCommand(pIntent, pFlags, pStartId);
            executeCommand(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits up to 5 s for the test's countDown; on timeout it still goes on,
                        // while an interrupt ends the runnable without finishing the command.
                        sGo.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    sendMessage(Message.obtain(null, 7));
                    finishCommand(pIntent);
                }
            });
            return START_NOT_STICKY;
        }

        @Override
        protected Bundle getExtras(String pName) {
            // Echoes the requested name, so the client's log shows which extras it asked for.
            Bundle lExtras = new Bundle();
            lExtras.putString("name", pName);
            return lExtras;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestService.sGo = new CountDownLatch(1);
    }

    private ServiceController<TestService> startCommand(PendingIntent pPostPendingIntent) {
        Intent lIntent = new WakeLockService.IntentBuilder(app, TestService.class, "run", null)
                .addPostPendingIntents(pPostPendingIntent).build();
        return Robolectric.buildService(TestService.class, lIntent).create().startCommand(0, 1);
    }

    /**
     * Runs up to 500 passes of 10 ms each. With a list it waits until the list reaches pSize
     * entries; with a null list it waits until the service has stopped itself. Each pass idles the
     * main looper so posted work is delivered, and the loop ends silently, leaving the assertions
     * to fail.
     */
    private static void idleUntil(List<?> pList, int pSize, Service pService) throws InterruptedException {
        for (int i = 0; i < 500 && (pList != null ? pList.size() < pSize : !shadowOf(pService).isStoppedBySelf()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void boundClientHearsStatesMessagesAndExtras() throws Exception {
        // Written from the callbacks and read by the assertions, possibly on different threads,
        // hence a copy-on-write list.
        final List<String> lHeard = new CopyOnWriteArrayList<>();
        ServiceController<TestService> lController = Robolectric.buildService(TestService.class,
                new WakeLockService.IntentBuilder(app, TestService.class, "run", null).build()).create();
        // Robolectric maps binds to TestService onto the binder from onBind, so bindService
        // connects to this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TestService.class),
                lController.get().onBind(null));
        app.bindService(new Intent(app, TestService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName pName, IBinder pService) {
                final IWakeLockService lService = IWakeLockService.Stub.asInterface(pService);
                try {
                    lService.registerCallback(new IWakeLockServiceCallback.Stub() {
                        @Override
                        public void onStateChanged(int pState) throws RemoteException {
                            Bundle lExtras = lService.getExtras("PLAYER_STATE");
                            lHeard.add(pState + " " + lExtras.getString("name"));
                        }

                        @Override
                        public void onMessage(Message pMsg) {
                            lHeard.add("message " + pMsg.what);
                        }
                    });
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName pName) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        // Registering delivers the current state at once, -1 before any command.
        assertEquals(Arrays.asList("-1 PLAYER_STATE"), lHeard);

        lController.startCommand(0, 1);
        // Starting the command changes the state to -2 within startCommand, before the latch
        // opens.
        assertEquals(Arrays.asList("-1 PLAYER_STATE", "-2 PLAYER_STATE"), lHeard);

        TestService.sGo.countDown();
        idleUntil(lHeard, 4, null);
        // After the latch opens, the command sends message 7, then finishing returns the state to
        // -1.
        assertEquals(Arrays.asList("-1 PLAYER_STATE", "-2 PLAYER_STATE", "message 7", "-1 PLAYER_STATE"), lHeard);
    }

    @Test
    public void finishedCommandSendsPostPendingIntentsAndStopsService() throws Exception {
        PendingIntent lNext = PendingIntent.getService(app, 0, new Intent(app, ToastsService.class).setAction("next"), 0);
        TestService lService = startCommand(lNext).get();

        // An intent nobody handles while the command runs: sticky by default, and no stop.
        assertEquals(Service.START_STICKY, lService.onStartCommand(null, 0, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(lService).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedService());

        TestService.sGo.countDown();
        idleUntil(null, 0, lService);
        assertTrue(shadowOf(lService).isStoppedBySelf());
        // Finishing the command stops the service itself and starts the post pending intent lNext.
        assertEquals("next", shadowOf(app).getNextStartedService().getAction());
    }
}
