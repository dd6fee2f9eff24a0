package bratania.android.simpleprovider.services;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import bratania.android.intents.builders.IntentBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Service for executing {@link ContentProviderOperation} without blocking calling thread.
 * <h2>Intents</h2>
 * <h3>Action</h3>
 * <ul>
 * <li>{@link #EXECUTE_OPERATIONS_ACTION}: execute {@code ContentProviderOperation}'s.</li>
 * <li>{@link #BULK_INSERT_ACTION}: perform {@link android.content.ContentResolver#bulkInsert(Uri, ContentValues[])}.</li>
 * </ul>
 * <h2>Intent extras</h2>
 * <h3>Common extras</h3>
 * <ul>
 * <li>{@link #EXECUTE_OPERATIONS_ACTION}
 * <ul>
 * <li>String {@link #EXTRA_TASK_ID}: required</li>
 * <li>String {@link #EXTRA_AUTHORITY}: required</li>
 * <li>ArrayList&lt;{@link ContentProviderOperation}&gt; {@link #EXTRA_OPERATIONS}: required</li>
 * </ul>
 * </li>
 * </ul>
 * <p>
 */
public class CPOExecutor extends WakeLockIntentService {
    //  SYSTEM  //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String CLASS_NAME = CPOExecutor.class.getName();

    /**
     * Actions picked up by onHandleIntent; any other action is ignored without a result.
     */
    public static final String EXECUTE_OPERATIONS_ACTION = CLASS_NAME + ".EXECUTE_OPERATIONS",
            BULK_INSERT_ACTION = CLASS_NAME + ".BULK_INSERT";

    /**
     * {@link CharSequence}, the task ID.
     */
    public static final String EXTRA_TASK_ID = CLASS_NAME + ".TASK_ID";

    /**
     * {@link CharSequence}, indicates what authority this intent is destined for.
     */
    public static final String EXTRA_AUTHORITY = CLASS_NAME + ".AUTHORITY";

    /**
     * {@link ArrayList}&lt;{@link ContentProviderOperation}&gt;, the list of operations.
     */
    public static final String EXTRA_OPERATIONS = CLASS_NAME + ".OPERATIONS";

    /**
     * {@link android.net.Uri}, the uri.
     */
    public static final String EXTRA_URI = CLASS_NAME + ".URI";

    /**
     * {@link ArrayList}&lt;{@link ContentValues}&gt;, the list of values for bulk operations.
     */
    public static final String EXTRA_CONTENT_VALUES = CLASS_NAME + ".CONTENT_VALUES";

    /**
     * {@link ResultReceiver}, that will receive output bundle.
     */
    public static final String EXTRA_RESULT_RECEIVER = CLASS_NAME + ".RESULT_RECEIVER";

    /**
     * {@link PendingIntent}, that will be sent after the service finishes executing. The {@code resultCode} is
     * {@code 0} on success, or {@code 1} if there were errors during the execution.
     */
    public static final String EXTRA_PENDING_INTENT_RESULT = CLASS_NAME + ".PENDING_INTENT_RESULT";

    /**
     * {@link ArrayList}&lt;{@link android.net.Uri}&gt;, a list of URIs that this service should notify to content
     * resolver after executing. If missing, no notifications will be sent.
     */
    public static final String EXTRA_NOTIFICATION_URIS = CLASS_NAME + ".NOTIFICATION_URIS";

    /**
     * {@link ContentProviderResult}[], the result of executing batch operations.
     */
    public static final String EXTRA_CONTENT_PROVIDER_RESULTS = CLASS_NAME + ".CONTENT_PROVIDER_RESULTS";

    /**
     * {@link Integer}, the returned value of {@link android.content.ContentResolver#bulkInsert(Uri, ContentValues[])}.
     */
    public static final String EXTRA_BULK_INSERT_COUNT = CLASS_NAME + ".BULK_INSERT_COUNT";

    /**
     * {@link Throwable}, the error thrown during the execution, if any.
     */
    public static final String EXTRA_THROWABLE = CLASS_NAME + ".THROWABLE";

    //  CONSTRUCTOR //////////////////////////////////////////////////////////////////////////////////////////////////////

    public CPOExecutor() {
        this(CLASS_NAME);
    }

    public CPOExecutor(String name) {
        super(name);
    }

    //  IMPLEMENTATIONS //////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing to execute and nowhere to report to, so a null intent is dropped.
        if (intent == null) return;
        if (EXECUTE_OPERATIONS_ACTION.equals(intent.getAction())) handleExecuteOperations(intent);
        else if (BULK_INSERT_ACTION.equals(intent.getAction())) handleBulkInsert(intent);
    }

    @SuppressWarnings("WeakerAccess")
    protected void handleExecuteOperations(Intent intent) {
        final String taskId = intent.getStringExtra(EXTRA_TASK_ID),
                authority = intent.getStringExtra(EXTRA_AUTHORITY);
        final ArrayList<ContentProviderOperation> operations = intent.getParcelableArrayListExtra(EXTRA_OPERATIONS);

        ContentProviderResult[] result = null;
        boolean succeeded = false;
        Throwable t = null;
        try {
            // A null authority or operation list throws here and is reported like any other
            // failure.
            result = getContentResolver().applyBatch(authority, operations);

            // Ensure that all operations succeeded.
            succeeded = true;
            // A result with no URI and a null or zero count marks the batch as not succeeded. For
            // example, an update that matched no rows does this, even though no error was thrown.
            for (ContentProviderResult r : result) {
                if ((r.count == null || r.count == 0) && r.uri == null) {
                    succeeded = false;
                    break;
                }
            }

            // Notification URIs and post pending intents are gated on every operation having an
            // effect, not just on the absence of an exception.
            if (succeeded) {
                // Only notify URIs if all operations succeeded.
                notifyUris(intent);
            }
        } catch (Throwable t1) {
            // Catching Throwable keeps a failed batch from skipping the result callbacks below;
            // result stays null in that case.
            Log.e("SP_EAFFE9CF_29.1.1", t1.getMessage(), t1);
            t = t1;
        }

        // Result receiver
        ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        if (resultReceiver != null) {
            Bundle output = new Bundle();
            output.putString(EXTRA_TASK_ID, taskId);
            // Null when applyBatch threw.
            output.putParcelableArray(EXTRA_CONTENT_PROVIDER_RESULTS, result);
            output.putSerializable(EXTRA_THROWABLE, t);

            // The result code reflects only whether something was thrown. A batch with a no-effect
            // operation still reports 0, so receivers must inspect the results themselves.
            resultReceiver.send(t == null ? 0 : 1, output);
        }

        // PendingIntent result
        PendingIntent pi = intent.getParcelableExtra(EXTRA_PENDING_INTENT_RESULT);
        if (pi != null) {
            Intent output =
                    new Intent().putExtra(EXTRA_TASK_ID, taskId).putExtra(EXTRA_CONTENT_PROVIDER_RESULTS, result).putExtra(EXTRA_THROWABLE, t);
            try {
                // A send failure, such as a cancelled PendingIntent, is only logged. Post pending
                // intents still follow.
                pi.send(this, t == null ? 0 : 1, output);
            } catch (Throwable t1) {
                Log.e("SP_EAFFE9CF_29.1.1", t1.getMessage(), t1);
            }
        }

        // PostPendingIntent.
        if (succeeded) Builder.sendPostPendingIntents(intent);
    }

    /**
     * Same reporting order as handleExecuteOperations: notify, result receiver, pending intent,
     * then post pending intents.
     */
    protected void handleBulkInsert(Intent intent) {
        final String taskId = intent.getStringExtra(EXTRA_TASK_ID);
        Uri uri = intent.getParcelableExtra(EXTRA_URI);
        final ArrayList<ContentValues> values = intent.getParcelableArrayListExtra(EXTRA_CONTENT_VALUES);

        boolean succeeded = false;
        int count = 0;
        Throwable t = null;
        try {
            // A missing values extra throws here and is caught below; count then stays 0.
            count = getContentResolver().bulkInsert(uri, values.toArray(new ContentValues[values.size()]));
            // Succeeded only if the provider reports every row inserted. For example, 5 values
            // with a count of 4 yields result code 0 but no notifications and no post pending
            // intents.
            succeeded = count == values.size();

            if (succeeded) {
                // Only notify URIs if all values were inserted.
                notifyUris(intent);
            }
        } catch (Throwable t1) {
            Log.e("SP_EAFFE9CF_29.1.1", t1.getMessage(), t1);
            t = t1;
        }

        // Result receiver
        ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        if (resultReceiver != null) {
            Bundle output = new Bundle();
            output.putString(EXTRA_TASK_ID, taskId);
            output.putInt(EXTRA_BULK_INSERT_COUNT, count);
            output.putSerializable(EXTRA_THROWABLE, t);

            resultReceiver.send(t == null ? 0 : 1, output);
        }

        // PendingIntent result
        PendingIntent pi = intent.getParcelableExtra(EXTRA_PENDING_INTENT_RESULT);
        if (pi != null) {
            Intent output =
                    new Intent().putExtra(EXTRA_TASK_ID, taskId).putExtra(EXTRA_BULK_INSERT_COUNT, count).putExtra(EXTRA_THROWABLE, t);
            try {
                pi.send(this, t == null ? 0 : 1, output);
            } catch (Throwable t1) {
                Log.e("SP_EAFFE9CF_29.1.1", t1.getMessage(), t1);
            }
        }

        // PostPendingIntent.
        if (succeeded) Builder.sendPostPendingIntents(intent);
    }

    /**
     * A missing notification list means no notifications are sent.
     */
    protected void notifyUris(Intent intent) {
        // Each URI decides its own syncToNetwork flag through its query parameter; the flag is
        // false when the parameter is absent.
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(EXTRA_NOTIFICATION_URIS);
        if (uris != null) {
            for (Uri uri : uris)
                getContentResolver().notifyChange(uri, null,
                        uri.getBooleanQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.SYNC_TO_NETWORK", false));
        }
    }

    //  INNER CLASSES ////////////////////////////////////////////////////////////////////////////////////////////////////

    public static class Builder extends IntentBuilder {
        /**
         * Per action, the extras that build() insists on.
         */
        private static final Map<String, String[]> REQUIRED_EXTRAS;

        static {
            Map<String, String[]> m = new HashMap<>();
            m.put(EXECUTE_OPERATIONS_ACTION, new String[]{EXTRA_TASK_ID, EXTRA_AUTHORITY, EXTRA_OPERATIONS});
            m.put(BULK_INSERT_ACTION, new String[]{EXTRA_TASK_ID, EXTRA_URI, EXTRA_CONTENT_VALUES});

            // Read by every build(), so it is fixed after class initialisation.
            REQUIRED_EXTRAS = Collections.unmodifiableMap(m);
        }

        /**
         * Create new builder instance with default action {@link #EXECUTE_OPERATIONS_ACTION}.
         *
         * @param taskId    the task ID.
         * @param authority the authority of the content provider.
         * @return new builder instance.
         */

        public static Builder create(Context context, String taskId, String authority) {
            // Task ID and authority are set here, so only operations still have to be added before
            // build() accepts an EXECUTE_OPERATIONS intent.
            return (Builder) new Builder(context).setTaskId(taskId).setAuthority(authority)
                    .setAction(CPOExecutor.EXECUTE_OPERATIONS_ACTION);
        }

        private Builder(Context context) {
            super(context, CPOExecutor.class);

            setAutoBuildUriForPendingIntent(true);
        }

        @Override
        public Intent build() {
            // An action with no entry, including a null action, is rejected before any extra is
            // checked.
            String[] requiredExtras = REQUIRED_EXTRAS.get(getIntent().getAction());
            if (requiredExtras == null)
                throw new IllegalArgumentException("Missing action");

            for (String e : requiredExtras) {
                // Only presence is checked, so an extra stored with a null value, for example from
                // setTaskId(null), passes.
                if (!getIntent().hasExtra(e))
                    throw new IllegalArgumentException("Missing required extra: " + e);
            }

            return super.build();
        }

        /**
         * Sets the task ID.
         *
         * @return this.
         */

        @SuppressWarnings("unchecked")
        public <T extends Builder> T setTaskId(String taskId) {
            // The generic return type lets subclasses keep their own type while chaining; the cast
            // is unchecked.
            getIntent().putExtra(EXTRA_TASK_ID, taskId);
            return (T) this;
        }

        /**
         * Sets the authority of the content provider.
         *
         * @return this.
         */

        @SuppressWarnings("unchecked")
        public <T extends Builder> T setAuthority(String authority) {
            getIntent().putExtra(EXTRA_AUTHORITY, authority);
            return (T) this;
        }

        /**
         * Adds {@link ContentProviderOperation}'s to the intent.
         *
         * @param operations if {@code null} or 0-length, nothing is done and this builder is returned.
         * @return this.
         */

        @SuppressWarnings("unchecked")
        public <T extends Builder> T addOperations(ContentProviderOperation... operations) {
            if (operations == null || operations.length == 0) return (T) this;

            ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
            Collections.addAll(operationList, operations);

            // Delegates so both overloads share the append logic.
            return addOperations(operationList);
        }

        @SuppressWarnings({"unchecked", "ConstantConditions"})
        public <T extends Builder> T addOperations(Collection<ContentProviderOperation> operations) {
            if (operations == null || operations.isEmpty()) return (T) this;

            // Appends to any list already stored, so repeated calls accumulate operations in call
            // order.
            ArrayList<ContentProviderOperation> allOperations = getIntent().getParcelableArrayListExtra(EXTRA_OPERATIONS);
            if (allOperations == null) allOperations = new ArrayList<>();
            allOperations.addAll(operations);

            // Stored again so a newly created list ends up in the intent.
            getIntent().putParcelableArrayListExtra(EXTRA_OPERATIONS, allOperations);

            return (T) this;
        }
    }
}
