/*
 * Configuration screen for a home-screen app widget. It accepts only an ACTION_APPWIDGET_CONFIGURE
 * intent with a valid widget id, hosts a RadioChannelManagerFragment, and receives that fragment's
 * events as Messages through a Handler-backed Messenger, which getMessenger hands out for the
 * fragment's task id. Choosing a channel saves it for the widget, starts the updater service for
 * that widget and returns RESULT_OK. Choosing a region saves its name so updateTitle can show it
 * while the fragment's child back stack is non-empty. A back-stack listener, attached on the
 * fragment's ON_CREATE message and detached on ON_DESTROY, keeps that title current.
 */
package app.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MenuItem;

import app.fragments.RadioChannelManagerFragment;
import app.services.RadioChannelPlayerAppWidgetsUpdaterService;
import app.utils.AppWidgetsSettings;

import com.almabper.radioLithuania.R;

import bratania.android.fad7.MessengerDialogFragment;
import bratania.android.wake_lock_service.ToastsService;

public class RadioChannelPlayerAppWidgetSettingsActivity extends AdMobActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getLayoutOptions().useToolbar().setContentLayout(R.layout.activity__app_widget__radio_channel_player__settings);

        super.onCreate(savedInstanceState);

        // Set first so that every early finish or back press reports cancellation, and the widget
        // host then discards the unconfigured widget.
        setResult(RESULT_CANCELED);
        if (!AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(getIntent().getAction())
                || getAppWidgetId() == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // The title is stored in this activity's own intent extras so updateTitle can reread it
        // each time the title changes.
        getIntent().putExtra(TITLE_EXTRA, (CharSequence) getString(R.string.ptext__s_widget,
                getString(R.string.app_name)));
        updateTitle();

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // here would create a duplicate.
        if (savedInstanceState == null) {
            // Each listener is a Message template whose what holds one of the codes below. The
            // handler casts msg.obj to the sending fragment.
            final RadioChannelManagerFragment
                    f = (RadioChannelManagerFragment) new RadioChannelManagerFragment()
                    .setRegionClickListener(Message.obtain(null, REGION_ON_CLICK))
                    .setChannelClickListener(Message.obtain(null, CHANNEL_ON_CLICK))
                    .setTaskId(TASK_ID__RADIO_CHANNEL_MANAGER)
                    .addParentActivity()
                    .setOnCreateListener(Message.obtain(null, ON_CREATE))
                    .setOnDestroyListener(Message.obtain(null, ON_DESTROY));

            getSupportFragmentManager().beginTransaction().add(R.id.fragment__radio_channel_manager, f).commit();
        }//if (savedInstanceState == null)
    }//onCreate()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }//switch (item.getItemId())

        return super.onOptionsItemSelected(item);
    }//onOptionsItemSelected()

    @Override
    public Messenger getMessenger(MessengerDialogFragment f) {
        // The fragment created with TASK_ID__RADIO_CHANNEL_MANAGER gets this activity's messenger,
        // so its Messages reach the handler below.
        switch (f.getTaskId()) {
            case TASK_ID__RADIO_CHANNEL_MANAGER:
                return messenger;
        }//switch (f.getTaskId())

        return super.getMessenger(f);
    }//getMessenger()

    /*
     **********************************************************************************
     **********************************************************************************
     * PRIVATE
     **********************************************************************************
     **********************************************************************************
     */

    private static final String
            CLASS_NAME = RadioChannelPlayerAppWidgetSettingsActivity.class.getName(),
            TITLE_EXTRA = CLASS_NAME + ".INTERNAL.TITLE",
            SUB_TITLE_EXTRA = CLASS_NAME + ".INTERNAL.SUB_TITLE";

    private static final int
            TASK_ID__RADIO_CHANNEL_MANAGER = 0;

    // Message codes sent back by the radio channel manager fragment.
    private static final int
            ON_CREATE = 0,
            REGION_ON_CLICK = 1,
            CHANNEL_ON_CLICK = 2,
            ON_DESTROY = 3;

    /**
     * Dispatches first on the sender's task id and then on msg.what. Codes it doesn't know are
     * ignored.
     */
    private final Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final MessengerDialogFragment f = (MessengerDialogFragment) msg.obj;
            switch (f.getTaskId()) {
                case TASK_ID__RADIO_CHANNEL_MANAGER:
                    switch (msg.what) {
                        case CHANNEL_ON_CLICK:
                            // A missing channel id reads as -1. The activity then shows an error
                            // and finishes with the RESULT_CANCELED set in onCreate.
                            final long channelId = msg.getData().getLong(RadioChannelManagerFragment.RADIO_CHANNEL_ID_EXTRA, -1);
                            if (channelId == -1) {
                                ToastsService.showToast(getContext(), R.string.msg__unknown_error_try_again);
                                finish();
                                return;
                            }

                            final int appWidgetId = getAppWidgetId();
                            // The chosen channel is saved for this widget id before the updater
                            // service is started for just this widget.
                            AppWidgetsSettings.setRadioChannelId(getContext(), appWidgetId, channelId);
                            RadioChannelPlayerAppWidgetsUpdaterService.WidgetIntentBuilder
                                    .createForWidgets(getContext(), new int[]{appWidgetId})
                                    .start();

                            // The widget host expects the configured widget id back in the result
                            // intent.
                            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
                            finish();

                            return;

                        case REGION_ON_CLICK:
                            // The region name is kept as an extra. updateTitle shows it only once
                            // the fragment's child back stack holds an entry.
                            getIntent().putExtra(SUB_TITLE_EXTRA,
                                    msg.getData().getCharSequence(RadioChannelManagerFragment.RADIO_REGION_NAME_EXTRA));
                            updateTitle();

                            return;

                        case ON_CREATE:
                            f.getChildFragmentManager().addOnBackStackChangedListener(refreshListener);

                            return;

                        case ON_DESTROY:
                            // The child fragment manager is touched only while the fragment is
                            // still added.
                            if (f.isAdded())
                                f.getChildFragmentManager().removeOnBackStackChangedListener(refreshListener);

                            return;
                    }//switch (msg.what)
            }//switch (f.getTaskId())
        }//handleMessage()
    });

    /**
     * Re-evaluates the title whenever the fragment's child back stack grows or shrinks, such as
     * when going into or out of a region.
     */
    private final FragmentManager.OnBackStackChangedListener refreshListener
            = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            updateTitle();
        }//onBackStackChanged()
    };//refreshListener

    private int getAppWidgetId() {
        // Returns INVALID_APPWIDGET_ID when the extra is absent, which makes onCreate finish at
        // once.
        return getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }//getAppWidgetId()

    private void updateTitle() {
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return;

        CharSequence subTitle = null;
        boolean showSubTitle = false;
        final Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment__radio_channel_manager);
        if (f instanceof RadioChannelManagerFragment) {
            final FragmentManager cfm = f.getChildFragmentManager();
            // The subtitle level counts as open when the child back stack has at least one entry.
            // With count 1 after opening a region, the region name shows. Back at count 0, the
            // widget title returns.
            showSubTitle = cfm != null && cfm.getBackStackEntryCount() > 0;
            if (showSubTitle) {
                subTitle = getIntent().getCharSequenceExtra(SUB_TITLE_EXTRA);
            }
        }//if (f instanceof RadioChannelManagerFragment)

        // An empty or missing region name falls back to the main title even at the subtitle level.
        if (showSubTitle && !TextUtils.isEmpty(subTitle)) {
            setTitle(subTitle);
        } else {
            setTitle(getIntent().getCharSequenceExtra(TITLE_EXTRA));
        }

        // The Up arrow is shown only at the subtitle level, where onOptionsItemSelected treats it
        // as back.
        actionBar.setDisplayHomeAsUpEnabled(showSubTitle);
    }//updateTitle()

}//RadioChannelPlayerAppWidgetSettingsActivity
