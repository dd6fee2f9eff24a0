package bratania.android.fad7;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import bratania.android.broadcast.BroadcastHelper;
import bratania.android.fad7.utils.Views;
import bratania.android.intents.ActivityIntentBuilder;

/**
 * Base activity hosting fragments: it provides messengers to its
 * {@link MessengerDialogFragment}s, sets the content layout named in
 * {@link #getLayoutOptions()} and receives internal broadcasts (see
 * {@link BroadcastHelper}) while it lives.
 */
public class ActivityWithFragments extends AppCompatActivity implements MessengerProvider<MessengerDialogFragment> {

    /**
     * Options of the activity's layout. Set them before calling
     * {@code super.onCreate()}.
     */
    public static class LayoutOptions {

        private int contentLayout;
        private boolean useToolbar;

        /**
         * Sets the layout to be used as the content view in
         * {@link ActivityWithFragments#onCreate(Bundle)}.
         *
         * @return this object.
         */
        public LayoutOptions setContentLayout(int layoutResId) {
            contentLayout = layoutResId;
            return this;
        }// setContentLayout()

        /**
         * Uses the content layout's {@link Toolbar} (with the id
         * {@link R.id#toolbar}) as the action bar.
         *
         * @return this object.
         */
        public LayoutOptions useToolbar() {
            useToolbar = true;
            return this;
        }// useToolbar()

    }// LayoutOptions

    /**
     * Information to create a fragment.
     */
    public static class FragmentInfo {

        private final Class<? extends Fragment> fragmentClass;
        private final int title;
        private final Bundle arguments;

        /**
         * @param fragmentClass the fragment's class.
         * @param title         the title's resource id, or {@code 0}.
         * @param arguments     the arguments given to each new fragment, can be {@code null}.
         */
        public FragmentInfo(Class<? extends Fragment> fragmentClass, int title, Bundle arguments) {
            this.fragmentClass = fragmentClass;
            this.title = title;
            this.arguments = arguments;
        }// FragmentInfo()

        /**
         * Creates a new fragment holding a copy of {@link #arguments}.
         *
         * @return the new fragment.
         */
        public Fragment createFragment() {
            final Fragment result;
            try {
                result = fragmentClass.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            if (arguments != null) {
                if (result.getArguments() != null) result.getArguments().putAll(arguments);
                else result.setArguments(new Bundle(arguments));
            }

            return result;
        }// createFragment()

    }// FragmentInfo

    /**
     * Intent builder for activities.
     */
    public static class IntentBuilder extends ActivityIntentBuilder {

        public IntentBuilder(Context context, Class<? extends Activity> activityClass) {
            super(context, new Intent(context, activityClass));
        }// IntentBuilder()

    }// IntentBuilder

    private final LayoutOptions layoutOptions = new LayoutOptions();

    private BroadcastReceiver broadcastReceiver;

    /**
     * @return the layout options.
     */
    protected LayoutOptions getLayoutOptions() {
        return layoutOptions;
    }// getLayoutOptions()

    /**
     * @return this activity as a context.
     */
    public Context getContext() {
        return this;
    }// getContext()

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (layoutOptions.contentLayout != 0) {
            setContentView(layoutOptions.contentLayout);
            if (layoutOptions.useToolbar)
                setSupportActionBar((Toolbar) Views.findById(this, R.id.toolbar));
        }

        registerBroadcastReceiver();
    }// onCreate()

    @Override
    protected void onDestroy() {
        unregisterBroadcastReceiver();

        super.onDestroy();
    }// onDestroy()

    /**
     * Returns {@code null} by default.
     */
    @Override
    public Messenger getMessenger(MessengerDialogFragment f) {
        return null;
    }// getMessenger()

    /**
     * Override this method to receive internal broadcasts while the activity
     * lives.
     *
     * @return the intent filter, or {@code null} (the default) to receive none.
     * @see BroadcastHelper
     */
    protected IntentFilter createBroadcastIntentFilter() {
        return null;
    }// createBroadcastIntentFilter()

    /**
     * Called when a broadcast matching {@link #createBroadcastIntentFilter()}
     * is received. Does nothing by default.
     *
     * @param type   the intent's MIME type.
     * @param action the intent's action.
     * @param data   the intent's data.
     */
    protected void onReceiveBroadcast(BroadcastReceiver receiver, Context context, Intent intent, String type,
                                      String action, Uri data) {
    }// onReceiveBroadcast()

    private void registerBroadcastReceiver() {
        final IntentFilter filter = createBroadcastIntentFilter();
        if (filter == null) return;

        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                onReceiveBroadcast(this, context, intent, intent.getType(), intent.getAction(), intent.getData());
            }// onReceive()
        };
        BroadcastHelper.registerReceiver(this, broadcastReceiver, filter);
    }// registerBroadcastReceiver()

    private void unregisterBroadcastReceiver() {
        if (broadcastReceiver == null) return;

        unregisterReceiver(broadcastReceiver);
        broadcastReceiver = null;
    }// unregisterBroadcastReceiver()

}// ActivityWithFragments
