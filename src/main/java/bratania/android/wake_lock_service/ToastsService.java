package bratania.android.wake_lock_service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

/**
 * Service that shows toasts, so that a toast can be shown from any thread (and outlives the caller).
 */
public class ToastsService extends Service {

    private static final String CLASS_NAME = ToastsService.class.getName();

    private static final String EXTRA_MESSAGE_ID = CLASS_NAME + ".MESSAGE_ID";

    /**
     * Shows a toast of the string resource {@code pMessageId}.
     */
    public static void showToast(Context pContext, int pMessageId) {
        pContext.startService(new Intent(pContext, ToastsService.class).putExtra(EXTRA_MESSAGE_ID, pMessageId));
    }//showToast()

    @Override
    public IBinder onBind(Intent pIntent) {
        return null;
    }//onBind()

    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
        if (pIntent != null && pIntent.hasExtra(EXTRA_MESSAGE_ID))
            Toast.makeText(this, pIntent.getIntExtra(EXTRA_MESSAGE_ID, 0), Toast.LENGTH_LONG).show();
        stopSelf(pStartId);

        return START_NOT_STICKY;
    }//onStartCommand()
}
