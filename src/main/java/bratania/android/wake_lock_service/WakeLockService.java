package bratania.android.wake_lock_service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of services that run their commands on worker threads, under a partial wake lock.
 * <p>
 * Clients bind to it through {@link IWakeLockService} and register an {@link IWakeLockServiceCallback}: it hears
 * {@code -2} while any command runs, {@code -1} when none runs (the current state as soon as it registers), and every
 * message of {@link #sendMessage(Message)}. When no command runs, the service stops itself.
 */
public abstract class WakeLockService extends Service {

    private static final String CLASS_NAME = WakeLockService.class.getName();

    /**
     * State: some command runs.
     */
    private static final int STATE_RUNNING = -2;

    /**
     * State: no command runs.
     */
    private static final int STATE_IDLE = -1;

    /**
     * Acquires a partial wake lock which is released after {@code pTimeout} milliseconds.
     */
    public static void acquireWakeLock(Context pContext, String pTag, long pTimeout) {
        ((PowerManager) pContext.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, pTag).acquire(pTimeout);
    }//acquireWakeLock()

    private final Object mLock = new Object();

    private final RemoteCallbackList<IWakeLockServiceCallback> mCallbacks = new RemoteCallbackList<>();

    /**
     * Number of commands that run, guarded by {@link #mLock}.
     */
    private int mRunningCount = 0;

    private ExecutorService mExecutor;

    private Handler mHandler;

    private PowerManager.WakeLock mWakeLock;

    private final IWakeLockService.Stub mBinder = new IWakeLockService.Stub() {

        @Override
        public void registerCallback(IWakeLockServiceCallback pCallback) throws RemoteException {
            synchronized (mLock) {
                if (pCallback != null && mCallbacks.register(pCallback))
                    pCallback.onStateChanged(mRunningCount > 0 ? STATE_RUNNING : STATE_IDLE);
            }
        }//registerCallback()

        @Override
        public void unregisterCallback(IWakeLockServiceCallback pCallback) {
            if (pCallback != null) mCallbacks.unregister(pCallback);
        }//unregisterCallback()

        @Override
        public Bundle getExtras(String pName) {
            return WakeLockService.this.getExtras(pName);
        }//getExtras()
    };

    /**
     * Stops the service if no command runs. Posted to the main thread, where commands are started.
     */
    private final Runnable mStopIfIdle = new Runnable() {

        @Override
        public void run() {
            synchronized (mLock) {
                if (mRunningCount == 0) stopSelf();
            }
        }//run()
    };

    @Override
    public void onCreate() {
        super.onCreate();

        mHandler = new Handler();
        mExecutor = Executors.newCachedThreadPool();
        mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                CLASS_NAME);
        mWakeLock.setReferenceCounted(false);
    }//onCreate()

    @Override
    public IBinder onBind(Intent pIntent) {
        return mBinder;
    }//onBind()

    /**
     * Handles an intent that no subclass handled: nothing to run, so the service stops if no command runs.
     *
     * @return {@link #START_STICKY} if {@link #isSticky()}, otherwise {@link #START_NOT_STICKY}.
     */
    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
        mHandler.post(mStopIfIdle);

        return isSticky() ? START_STICKY : START_NOT_STICKY;
    }//onStartCommand()

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mStopIfIdle);
        mExecutor.shutdownNow();
        if (mWakeLock.isHeld()) mWakeLock.release();
        mCallbacks.kill();

        super.onDestroy();
    }//onDestroy()

    /**
     * Whether the service is sticky.
     *
     * @return {@code true} by default.
     */
    protected boolean isSticky() {
        return true;
    }//isSticky()

    /**
     * Gets the extras named {@code pName}, for {@link IWakeLockService#getExtras(String)}.
     *
     * @return {@code null} by default.
     */
    protected Bundle getExtras(String pName) {
        return null;
    }//getExtras()

    protected Context getContext() {
        return this;
    }//getContext()

    /**
     * Runs a command on a worker thread. Cancelling the returned future interrupts the command.
     */
    protected Future<?> executeCommand(Runnable pCommand) {
        Command lCommand = new Command(pCommand);
        synchronized (mLock) {
            mRunningCount++;
            mExecutor.execute(lCommand);
            if (mRunningCount == 1) {
                mWakeLock.acquire();
                notifyState(STATE_RUNNING);
            }
        }

        return lCommand;
    }//executeCommand()

    /**
     * To be called by a command when it is done: sends the post pending intents of its intent.
     *
     * @see bratania.android.intents.IntentBuilder#sendPostPendingIntents(Intent)
     */
    protected void finishCommand(Intent pIntent) {
        bratania.android.intents.IntentBuilder.sendPostPendingIntents(pIntent);
    }//finishCommand()

    /**
     * Sends a message to every registered callback.
     */
    protected void sendMessage(Message pMsg) {
        synchronized (mLock) {
            broadcast(pCallback -> pCallback.onMessage(pMsg));
        }
    }//sendMessage()

    /**
     * Notifies every registered callback of the state. Called with {@link #mLock} held.
     */
    private void notifyState(int pState) {
        broadcast(pCallback -> pCallback.onStateChanged(pState));
    }//notifyState()

    private interface CallbackCall {
        void call(IWakeLockServiceCallback pCallback) throws RemoteException;
    }

    /**
     * Makes the call on every registered callback. Called with {@link #mLock} held.
     */
    private void broadcast(CallbackCall pCall) {
        final int lCount = mCallbacks.beginBroadcast();
        try {
            for (int i = 0; i < lCount; i++)
                try {
                    pCall.call(mCallbacks.getBroadcastItem(i));
                } catch (RemoteException e) {
                    // The callback is dead: the list drops it.
                }
        } finally {
            mCallbacks.finishBroadcast();
        }
    }//broadcast()

    /**
     * A command has ended, or was cancelled before it started.
     */
    private void onCommandEnded() {
        synchronized (mLock) {
            mRunningCount--;
            if (mRunningCount == 0) {
                if (mWakeLock.isHeld()) mWakeLock.release();
                mHandler.post(mStopIfIdle);
                notifyState(STATE_IDLE);
            }
        }
    }//onCommandEnded()

    /**
     * A command, counted as running from the time it is executed until it returns (or is cancelled before it starts).
     */
    private class Command extends FutureTask<Void> {

        private final AtomicBoolean mStarted = new AtomicBoolean(false);

        private final AtomicBoolean mEnded = new AtomicBoolean(false);

        Command(Runnable pCommand) {
            super(pCommand, null);
        }

        @Override
        public void run() {
            mStarted.set(true);
            try {
                super.run();
            } finally {
                end();
            }
        }//run()

        @Override
        protected void done() {
            if (isCancelled() && !mStarted.get()) end();
        }//done()

        private void end() {
            if (!mEnded.getAndSet(true)) onCommandEnded();
        }//end()
    }

    /**
     * Builder of intents for a {@link WakeLockService}.
     */
    public static class IntentBuilder extends bratania.android.intents.builders.IntentBuilder {

        public IntentBuilder(Context pContext, Class<? extends WakeLockService> pServiceClass, String pAction,
                             Uri pData) {
            super(pContext, pServiceClass);

            getIntent().setAction(pAction).setData(pData);
        }
    }
}
