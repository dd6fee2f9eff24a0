package bratania.android.wake_lock_service;

import android.os.Message;

/**
 * Callback of {@link IWakeLockService}.
 */
interface IWakeLockServiceCallback {

    /**
     * The state of the service: {@code -2} while any command runs, {@code -1} when none runs.
     */
    void onStateChanged(int state);

    /**
     * A message of the service.
     */
    void onMessage(in Message message);
}
