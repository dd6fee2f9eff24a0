package bratania.android.intents.builders;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Builder of intents for a service.
 */
public class IntentBuilder extends bratania.android.intents.IntentBuilder {

    public IntentBuilder(Context pContext, Class<?> pServiceClass) {
        super(pContext, new Intent(pContext, pServiceClass));
    }

    /**
     * Starts the service.
     *
     * @see Context#startService(Intent)
     */
    public void start() {
        startService();
    }

    /**
     * Builds a {@link PendingIntent} that starts the service.
     *
     * @see PendingIntent#getService(Context, int, Intent, int)
     */
    public PendingIntent buildPendingIntent(int pRequestCode, int pFlags) {
        return buildServicePendingIntent(pRequestCode, pFlags);
    }
}
