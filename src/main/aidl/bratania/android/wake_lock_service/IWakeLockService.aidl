package bratania.android.wake_lock_service;

import android.os.Bundle;
import bratania.android.wake_lock_service.IWakeLockServiceCallback;

/**
 * The binder of {@link WakeLockService}.
 */
interface IWakeLockService {

    /**
     * Registers a callback. It hears the current state of the service at once.
     */
    void registerCallback(IWakeLockServiceCallback callback);

    void unregisterCallback(IWakeLockServiceCallback callback);

    /**
     * Gets the extras the service keeps under {@code name}, or {@code null}.
     */
    Bundle getExtras(String name);
}
