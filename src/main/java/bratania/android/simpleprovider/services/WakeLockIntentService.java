package bratania.android.simpleprovider.services;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;
import android.util.Log;

/**
 * Intent service that acquires and releases wake lock.
 * <p>
 * Wake lock is used by default. To stop this service from using wake lock, add meta data "shouldUseWakeLock" set to
 * "false" in manifest file:
 * <p>
 * {@code
 * <service ...>
 * <meta-data android:name="shouldUseWakeLock" android:value="false" />
 * </service>
 * }
 */
public abstract class WakeLockIntentService extends IntentService {
    //  SYSTEM  //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = WakeLockIntentService.class.getName();

    //  INSTANCE MEMBERS  ////////////////////////////////////////////////////////////////////////////////////////////////

    private PowerManager.WakeLock wakeLock;

    private boolean destroyed = false;

    //  CONSTRUCTOR  /////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor for intent service.
     *
     * @param name class name. Used to name the worker thread, important only for debugging.
     */

    public WakeLockIntentService(String name) {
        super(name);
    }

    //  IMPLEMENTATIONS //////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Gets whether to use wake lock for this instance of intent service.
     *
     * @return returns {@code false} if and only if meta data "shouldUseWakeLock" is set to "false".
     */

    @SuppressWarnings("WeakerAccess")
    protected boolean shouldUseWakeLock() {
        try {
            ServiceInfo info =
                    getPackageManager().getServiceInfo(new ComponentName(this, getClass()), PackageManager.GET_META_DATA);
            if (info.metaData != null) return info.metaData.getBoolean("shouldUseWakeLock", true);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SP_EAFFE9CF_29.1.1", e.getMessage(), e);
        }

        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        destroyed = false;

        if (shouldUseWakeLock() && checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK) ==
                PackageManager.PERMISSION_GRANTED) {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Throwable t) {
            Log.e("SP_EAFFE9CF_29.1.1", t.getMessage(), t);
        }

        destroyed = true;
        super.onDestroy();
    }
}
