package bratania.android.intents;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Base class for all intent builders.
 *
 */
public class IntentBuilder {

    private static final String CLASSNAME = IntentBuilder.class.getName();

    public static final String EXTRA_MESSENGERS = CLASSNAME + ".MESSENGERS";
    public static final String EXTRA_POST_PENDING_INTENTS =
            CLASSNAME + ".POST_PENDING_INTENTS";
    public static final String EXTRA_CALLER_ATTACHMENT =
            CLASSNAME + ".CALLER_ATTACHMENT";

    public static ArrayList<Messenger> getMessengers(Intent intent) {
        return intent.getParcelableArrayListExtra(EXTRA_MESSENGERS);
    }

    public static void addMessengers(Intent intent, Messenger... messengers) {
        ArrayList<Messenger> newList = getMessengers(intent);
        if (null == newList)
            newList = new ArrayList<>();

        HashSet<Messenger> tmpSet = new HashSet<>(newList);
        Collections.addAll(tmpSet, messengers);

        intent.putParcelableArrayListExtra(EXTRA_MESSENGERS, new ArrayList<Messenger>(tmpSet));
    }

    public static void removeMessengers(Intent intent, Messenger... messengers) {
        ArrayList<Messenger> newList = getMessengers(intent);
        if (null == newList || newList.isEmpty())
            return;

        for (Messenger messenger : messengers)
            newList.remove(messenger);

        intent.putParcelableArrayListExtra(EXTRA_MESSENGERS, newList);
    }

    public static void clearMessengers(Intent intent) {
        intent.removeExtra(EXTRA_MESSENGERS);
    }

    /**
     * Gets any {@link PendingIntent} posted after the callee service is
     * executed.
     *
     * @see #addPostPendingIntents(Intent, PendingIntent...)
     * @see #EXTRA_POST_PENDING_INTENTS
     * @see #sendPostPendingIntents(Intent)
     */
    public static ArrayList<PendingIntent> getPostPendingIntents(Intent intent) {
        return intent.getParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS);
    }

    /**
     * Adds pending intents that will be executed after the callee service is
     * executed. You can use {@link #sendPostPendingIntents(Intent)} to send
     * them.
     *
     * @see #getPostPendingIntents(Intent)
     * @see #EXTRA_POST_PENDING_INTENTS
     * @see #sendPostPendingIntents(Intent)
     */
    public static void addPostPendingIntents(Intent intent, PendingIntent... postPendingIntents) {
        ArrayList<PendingIntent> newList = getPostPendingIntents(intent);
        if (null == newList)
            newList = new ArrayList<>();

        Collections.addAll(newList, postPendingIntents);
        intent.putParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS, newList);
    }

    /**
     * Removes the specified list of pending intents from post-pending list.
     *
     * @see #getPostPendingIntents(Intent)
     * @see #addPostPendingIntents(Intent, PendingIntent...)
     */
    public static void removePostPendingIntents(Intent intent,
                                                PendingIntent... removingPostPendingIntents) {
        ArrayList<PendingIntent> newList = getPostPendingIntents(intent);
        if (null == newList || newList.isEmpty())
            return;

        for (PendingIntent pi : removingPostPendingIntents)
            newList.remove(pi);

        intent.putParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS, newList);
    }

    /** Clears all post pending intents in {@code intent}. */
    public static void clearPostPendingIntents(Intent intent) {
        intent.removeExtra(EXTRA_POST_PENDING_INTENTS);
    }

    /**
     * Sends all {@link PendingIntent}s that are added using
     * {@link #addPostPendingIntents(Intent, PendingIntent...)}.
     * <p>
     * For your service that support <b>post-pending intents</b> you could do
     * like this:
     *
     * <pre>
     * public class YourService extends IntentService {
     *     &#064;Override
     *     protected void onHandleIntent(Intent intent) {
     *         // do your stuff
     *         ...
     *
     *         // send new pending intents if added from intent
     *         IntentBuilder.sendPostPendingIntents(intent);
     *     }
     * }
     * </pre>
     *
     * @param intent          the intent that has post-pending intent list
     * @param logOnExceptions <tt>true</tt> to log errors and go on with the
     *                        rest, <tt>false</tt> to rethrow the first error
     *                        wrapped in a {@link RuntimeException}.
     * @return <tt>true</tt> if all post-pending intents are sent successfully.
     * <p>
     * Note that if there is no post-pending intent found to send, the
     * return value is <tt>false</tt>.
     * @see #getPostPendingIntents(Intent)
     * @see #addPostPendingIntents(Intent, PendingIntent...)
     * @see #removePostPendingIntents(Intent, PendingIntent...)
     */
    public static boolean sendPostPendingIntents(Intent intent, boolean logOnExceptions) {
        ArrayList<PendingIntent> pendingIntents = getPostPendingIntents(intent);
        if (null == pendingIntents || pendingIntents.isEmpty())
            return false;

        int failCount = 0;
        for (PendingIntent pi : pendingIntents) {
            try {
                pi.send();

            } catch (Throwable t) {
                if (!logOnExceptions)
                    throw new RuntimeException(t);
                else
                    Log.e("RES_F869B0AB_7.2.0", t.getMessage(), t);

                failCount++;
            }
        }

        return failCount == 0;
    }

    /** Equivalent to {@link #sendPostPendingIntents(Intent, boolean)} with param = true. */
    public static boolean sendPostPendingIntents(Intent intent) {
        return sendPostPendingIntents(intent, true);
    }

    //-----------------------------------------------------
    //	FIELDS, GETTERS
    //-----------------------------------------------------
    private final Context context;

    public Context getContext() {
        return context;
    }

    private final Intent intent;

    public Intent getIntent() {
        return intent;
    }

    //-----------------------------------------------------
    //	CONSTRUCTORS
    //-----------------------------------------------------

    public IntentBuilder(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    /**
     * Constructs an instance of {@link IntentBuilder} with a new empty
     * {@link Intent} object.
     */
    public IntentBuilder(Context context) {
        this(context, new Intent());
    }

    //-----------------------------------------------------
    //	AUTO BUILD URI FOR PENDING INTENT
    //-----------------------------------------------------

    private boolean autoBuildUriForPendingIntent = false;

    /**
     * If <b>autoBuildUriForPendingIntent</b> is <tt>true</tt>, the builder will
     * build URI automatically for pending intents; otherwise the builder does
     * nothing.
     *
     * @see IntentUriHelper#withDataUri(Context, Intent, String)
     */
    public final void setAutoBuildUriForPendingIntent(boolean autoBuildUriForPendingIntent) {
        this.autoBuildUriForPendingIntent = autoBuildUriForPendingIntent;
    }

    /**
     * @see #setAutoBuildUriForPendingIntent(boolean)
     */
    public final boolean isAutoBuildUriForPendingIntent() {
        return autoBuildUriForPendingIntent;
    }

    //-----------------------------------------------------
    //	BUILD
    //-----------------------------------------------------

    /**
     * Builds the intent.
     */
    public Intent build() {
        return intent;
    }

    protected PendingIntent buildActivityPendingIntent(int requestCode, int flags, Bundle options) {
        if (isAutoBuildUriForPendingIntent())
            IntentUriHelper.withDataUri(context, intent, "res");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            return PendingIntent.getActivity(
                    context, requestCode, build(), flags, options);
        else
            return PendingIntent.getActivity(
                    context, requestCode, build(), flags);
    }

    protected PendingIntent buildActivityPendingIntent(int requestCode, int flags) {
        return buildActivityPendingIntent(requestCode, flags, null);
    }

    protected PendingIntent buildServicePendingIntent(int requestCode, int flags) {
        if (isAutoBuildUriForPendingIntent())
            IntentUriHelper.withDataUri(context, intent, "res");

        return PendingIntent.getService(
                context, requestCode, build(), flags);
    }

    protected PendingIntent buildBroadcastPendingIntent(int requestCode, int flags) {
        if (isAutoBuildUriForPendingIntent())
            IntentUriHelper.withDataUri(context, intent, "res");

        return PendingIntent.getBroadcast(
                context, requestCode, build(), flags);
    }

    //-----------------------------------------------------
    //	PUBLIC METHODS
    //-----------------------------------------------------

    /**
     * Sets any object as <tt>CallerAttachment</tt> for {@link Intent}, so that
     * the callee knows who's calling him.
     * <p>
     * Supported object types:
     * <ul>
     * <li>Primitives</li>
     * <li>{@link Character}</li>
     * <li>{@code char[]}</li>
     * <li>{@link String}</li>
     * <li>{@code String[]}</li>
     * <li>{@link CharSequence}</li>
     * <li>{@code CharSequence[]} (API LEVEL &ge; 8)</li>
     * <li>Primitives' wrapper</li>
     * <li>{@link Serializable}</li>
     * <li>{@link Bundle}</li>
     * <li>{@link Parcelable}</li>
     * <li>{@code Parcelable[]}</li>
     * </ul>
     * Otherwise it throws {@link IllegalArgumentException}.
     *
     * @param callerAttachment any object to attach to {@link Intent}
     * @return this object.
     * @throws IllegalArgumentException if callerAttachment has unsupported
     *                                  type, or {@link Build.VERSION#SDK_INT} is lower than {@code 8} (FROYO)
     *                                  and callerAttachment is a {@code CharSequence[]}.
     */
    @SuppressWarnings("unchecked")
    public <T extends IntentBuilder> T setCallerAttachment(Object callerAttachment) {
        if (callerAttachment instanceof Character)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Character) callerAttachment).charValue());
        else if (callerAttachment instanceof char[])
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (char[]) callerAttachment);
        else if (callerAttachment instanceof String)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (String) callerAttachment);
        else if (callerAttachment instanceof String[])
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (String[]) callerAttachment);
        else if (callerAttachment instanceof CharSequence)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (CharSequence) callerAttachment);
        else if (callerAttachment instanceof CharSequence[])
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                intent.putExtra(EXTRA_CALLER_ATTACHMENT, (CharSequence[]) callerAttachment);
            else
                throw new IllegalArgumentException(
                        "CharSequence[] is not supported for current API level: " + android.os.Build.VERSION.SDK_INT);
        else if (callerAttachment instanceof Boolean)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Boolean) callerAttachment).booleanValue());
        else if (callerAttachment instanceof boolean[])
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (boolean[]) callerAttachment);
        else if (callerAttachment instanceof Byte)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Byte) callerAttachment).byteValue());
        else if (callerAttachment instanceof byte[])
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (byte[]) callerAttachment);
        else if (callerAttachment instanceof Short)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Short) callerAttachment).shortValue());
        else if (callerAttachment instanceof short[])
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (short[]) callerAttachment);
        else if (callerAttachment instanceof Integer)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Integer) callerAttachment).intValue());
        else if (callerAttachment instanceof int[])
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (int[]) callerAttachment);
        else if (callerAttachment instanceof Long)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Long) callerAttachment).longValue());
        else if (callerAttachment instanceof long[])
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (long[]) callerAttachment);
        else if (callerAttachment instanceof Float)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Float) callerAttachment).floatValue());
        else if (callerAttachment instanceof float[])
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (float[]) callerAttachment);
        else if (callerAttachment instanceof Double)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Double) callerAttachment).doubleValue());
        else if (callerAttachment instanceof double[])
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (double[]) callerAttachment);
        else if (callerAttachment instanceof Serializable)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Serializable) callerAttachment);
        else if (callerAttachment instanceof Bundle)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Bundle) callerAttachment);
        else if (callerAttachment instanceof Parcelable)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Parcelable) callerAttachment);
        else if (callerAttachment instanceof Parcelable[])
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Parcelable[]) callerAttachment);
        else
            throw new IllegalArgumentException(
                    "Unsupported attachment: " + callerAttachment);

        return (T) this;
    }

    /** @see Intent#addCategory(String) */
    @SuppressWarnings("unchecked")
    public <T extends IntentBuilder> T addCategories(String... categories) {
        for (String category : categories)
            intent.addCategory(category);

        return (T) this;
    }

    /** @see Intent#removeCategory(String) */
    @SuppressWarnings("unchecked")
    public <T extends IntentBuilder> T removeCategories(String... categories) {
        for (String category : categories)
            intent.removeCategory(category);

        return (T) this;
    }

    /** @see Intent#setAction(String) */
    @SuppressWarnings("unchecked")
    public <T extends IntentBuilder> T setAction(String action) {
        intent.setAction(action);
        return (T) this;
    }

    /**
     * Sets the data.
     */
    public <T extends IntentBuilder> T setData(Uri data) {
        intent.setData(data);
        return (T) this;
    }

    /**
     * Adds new flags to the intent.
     *
     * @see Intent#addFlags(int)
     */
    @SuppressWarnings("unchecked")
    public <T extends IntentBuilder> T addFlags(int flags) {
        intent.addFlags(flags);

        return (T) this;
    }

    /**
     * @see #EXTRA_MESSENGERS
     * @see #addMessengers(Intent, Messenger...)
     */
    public <T extends IntentBuilder> T addMessengers(Messenger... messengers) {
        addMessengers(intent, messengers);

        return (T) this;
    }

    /**
     * @see #EXTRA_MESSENGERS
     * @see #removeMessengers(Intent, Messenger...)
     */
    public <T extends IntentBuilder> T removeMessengers(Messenger... messengers) {
        removeMessengers(intent, messengers);

        return (T) this;
    }

    /**
     * @see #EXTRA_MESSENGERS
     * @see #clearMessengers(Intent)
     */
    public <T extends IntentBuilder> T clearMessengers() {
        clearMessengers(intent);

        return (T) this;
    }

    /**
     * Adds any {@link PendingIntent} posted after the callee service is
     * executed. You can use {@link #sendPostPendingIntents(Intent)} to send
     * them.
     *
     * @see #getPostPendingIntents(Intent)
     * @see #EXTRA_POST_PENDING_INTENTS
     * @see #addPostPendingIntents(Intent, PendingIntent...)
     * @see #sendPostPendingIntents(Intent)
     */
    @SuppressWarnings("unchecked")
    public <T extends IntentBuilder> T addPostPendingIntents(PendingIntent... postPendingIntents) {
        addPostPendingIntents(intent, postPendingIntents);

        return (T) this;
    }

    /**
     * Removes the given pending intents from the post-pending list.
     *
     * @see #getPostPendingIntents(Intent)
     * @see #EXTRA_POST_PENDING_INTENTS
     * @see #addPostPendingIntents(Intent, PendingIntent...)
     * @see #removePostPendingIntents(Intent, PendingIntent...)
     */
    @SuppressWarnings("unchecked")
    public <T extends IntentBuilder> T removePostPendingIntents(PendingIntent... removingPostPendingIntents) {
        removePostPendingIntents(intent, removingPostPendingIntents);

        return (T) this;
    }

    /**
     * Clears all post pending intents.
     *
     * @see #clearPostPendingIntents(Intent)
     */
    @SuppressWarnings("unchecked")
    public <T extends IntentBuilder> T clearPostPendingIntents() {
        clearPostPendingIntents(intent);

        return (T) this;
    }

    /**
     * @see Context#startActivity(Intent)
     */
    public void startActivity() {
        context.startActivity(build());
    }

    /**
     * @see Context#startService(Intent)
     */
    public ComponentName startService() {
        return context.startService(build());
    }
}
