package bratania.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class is not for broadcasting across multiple apps, but it only
 * broadcasts/receives among components of the same app. This class provides
 * some tools to register receivers to receive broadcast, or send broadcast.
 * You can consider it is just the internal message system inside your app.
 */
public final class BroadcastHelper {

    /**
     * Release date.
     */
    public static final Calendar RELEASE_DATE = new GregorianCalendar(2016, 6, 13);

    /**
     * Returns the permission name that restricts internal broadcasts of this
     * app, built from the package name.
     *
     * @return fully qualified permission name.
     */
    public static final String getBroadcastPermission(Context context) {
        // The permission name depends on the package name, so each app that uses this helper gets
        // its own permission string. Sender and receiver must call this with the same package to
        // match.
        return context.getPackageName() + ".GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST";
    }

    /**
     * Registers a receiver to broadcast across the same app ONLY.
     *
     * @param scheduler where the broadcast is delivered on. Use {@code null} for the main
     *                  thread.
     * @return the first {@link Intent} found for this filter.
     * @see Context#registerReceiver(BroadcastReceiver, IntentFilter, String, Handler)
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, Handler scheduler) {
        // Passing the permission means only senders that hold it can deliver to this receiver.
        // Broadcasts from other apps without it are dropped.
        return context.registerReceiver(receiver, filter, getBroadcastPermission(context), scheduler);
    }

    /**
     * Registers a receiver to broadcast across the same app ONLY, running on
     * the main thread.
     *
     * @return the first {@link Intent} found for this filter.
     * @see Context#registerReceiver(BroadcastReceiver, IntentFilter, String, Handler)
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return registerReceiver(context, receiver, filter, null);
    }

    /**
     * Creates an {@link IntentFilter} with categories and actions specified.
     */
    public static IntentFilter createFilter(String[] categories, String... actions) {
        IntentFilter result = new IntentFilter();
        // Null categories are allowed and give a filter that matches on actions only.
        if (null != categories)
            for (String category : categories)
                result.addCategory(category);
        // With no actions given, the filter has no action and matches no broadcast.
        for (String action : actions)
            result.addAction(action);
        return result;
    }

    /**
     * Sends an intent to the receivers of this app only, requiring the
     * internal broadcast permission.
     *
     * @see Context#sendBroadcast(Intent, String)
     */
    public static void sendBroadcast(Context context, Intent intent) {
        // setPackage changes the caller's intent in place. It limits delivery to this app's
        // components, and the permission also requires each receiver to hold it.
        context.sendBroadcast(intent.setPackage(context.getPackageName()), getBroadcastPermission(context));
    }
}
