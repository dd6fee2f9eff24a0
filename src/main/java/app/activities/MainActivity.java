/*
 * Hosts a three-page pager (channel browser, favorites and player) with a radio-button tab bar
 * kept in step with it. It binds to the updater and player services and follows their state
 * through binder callbacks, and it shows the current channel's cover from a cursor loader. The
 * activity's own Intent holds shared state: the current channel id, which the player callback and
 * the messenger handler write and the loader and player page read, and a region subtitle that
 * updateTitle reads. Fragments and dialogs report clicks through one Messenger, keyed by task id,
 * and a newly chosen channel restarts the loader, starts playback and moves to the player page. It
 * also sends and receives internal broadcasts for interstitial ads and channel-down reports, and
 * offers a builder for intents that open a given tab.
 */
package app.activities;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.RadioGroup;

import app.fragments.BaseFragment;
import app.fragments.RadioChannelManagerFragment;
import app.fragments.RadioChannelPlayerFragment;
import app.fragments.RadioChannelsFragment;
import app.providers.RadioChannelsProvider;
import app.receivers.CommonReceiver;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppPrefs;
import app.widgets.AudioVisualizationCoverView;
import app.widgets.ViewPagerEx;

import com.almabper.radioLithuania.R;
import com.brideria.radiostreams.core.radio.Radio;

import bratania.android.broadcast.BroadcastHelper;
import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.MessengerDialogFragment;
import bratania.android.fad7.utils.Views;
import bratania.android.intents.EmailIntentBuilder;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.util.IdSequence;
import bratania.android.simpleprovider.util.TextJoiner;
import bratania.android.wake_lock_service.IWakeLockService;
import bratania.android.wake_lock_service.IWakeLockServiceCallback;
import bratania.android.wake_lock_service.ToastsService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the ServiceConnection for both bound services and as the loader callbacks for the single
 * channel cursor, so each callback checks which service or loader it is handling.
 */
public class MainActivity extends AdMobActivity implements ServiceConnection,
                                                           LoaderManager.LoaderCallbacks<Cursor>
{

    /**
     * The fully qualified class name prefixes every extra and action key below and is also a path
     * segment of TabIntentBuilder's base URI.
     */
    private static final String TAG = MainActivity.class.getName();

    /**
     * <p>Value is {@link Integer}.</p>
     */
    public static final String EXTRA_SHOW_TAB = TAG + ".SHOW_TAB";

    /**
     * Current channel id kept on the activity's own Intent, with -1 meaning none; it feeds the
     * loader selection and the player page's arguments.
     */
    private static final String EXTRA_RADIO_CHANNEL_ID = TAG + ".INTERNAL.RADIO_CHANNEL_ID";

    /**
     * Internal actions handled in onReceiveBroadcast and sent by the static helpers near the end
     * of the class.
     */
    private static final String ACTION_SHOW_INTERSTITIAL_AD = TAG + ".INTERNAL.SHOW_INTERSTITIAL_AD";

    private static final String ACTION_REPORT_RADIO_CHANNEL_DOWN = TAG + ".INTERNAL.REPORT_RADIO_CHANNEL_DOWN";

    /**
     * Region name shown as the collapsing title while the channel manager page has child entries
     * on its back stack.
     */
    private static final String EXTRA_SUB_TITLE = TAG + ".INTERNAL.SUB_TITLE";

    private static final String EXTRA_RADIO_CHANNEL_DISPLAY_NAME = TAG + ".INTERNAL.RADIO_CHANNEL_DISPLAY_NAME";

    /**
     * Holds the string resource id of each page's label inside that page's fragment arguments.
     */
    private static final String EXTRA_RES_FRAGMENT_DISPLAY_NAME = TAG + ".RES_FRAGMENT_DISPLAY_NAME";

    /**
     * Page descriptors indexed by pager position; their order must match the position cases in
     * MainPagerAdapter.getItem, onPageSelected, the tab listener and onKeyDown.
     */
    private static final ActivityWithFragments.FragmentInfo[] FRAGMENT_INFOS;

    static
    {
        final List<ActivityWithFragments.FragmentInfo> lInfoList = new ArrayList<>();

        // channels
        Bundle lFragmentArgs = new Bundle();
        lFragmentArgs.putInt(EXTRA_RES_FRAGMENT_DISPLAY_NAME, R.string.channels);
        // Each page is also given its own pager position under INDEX_KEY.
        lFragmentArgs.putInt(BaseFragment.INDEX_KEY, 0);
        lInfoList.add(new ActivityWithFragments.FragmentInfo(RadioChannelManagerFragment.class, 0, lFragmentArgs));

        // favorites
        lFragmentArgs = new Bundle();
        lFragmentArgs.putInt(EXTRA_RES_FRAGMENT_DISPLAY_NAME, R.string.favorites);
        lFragmentArgs.putInt(BaseFragment.INDEX_KEY, 1);
        // The favorites page reuses the channel list fragment, filtered to favorites by this flag.
        lFragmentArgs.putBoolean(RadioChannelsFragment.SHOW_FAVORITES_ONLY, true);
        lInfoList.add(new ActivityWithFragments.FragmentInfo(RadioChannelsFragment.class, 0, lFragmentArgs));

        // player
        lFragmentArgs = new Bundle();
        lFragmentArgs.putInt(EXTRA_RES_FRAGMENT_DISPLAY_NAME, R.string.player);
        lFragmentArgs.putInt(BaseFragment.INDEX_KEY, 2);
        lInfoList.add(new ActivityWithFragments.FragmentInfo(RadioChannelPlayerFragment.class, 0, lFragmentArgs));

        FRAGMENT_INFOS = lInfoList.toArray(new ActivityWithFragments.FragmentInfo[lInfoList.size()]);
    }

    private AppBarLayout appBarLayout;

    private CollapsingToolbarLayout collapsingToolbarLayout;

    private ImageView audioVisualizationCover;

    private ViewPagerEx pager;

    private MainPagerAdapter pagerAdapter;

    private RadioGroup tabsGroup;

    private AudioManager audioManager;

    /**
     * Null until onServiceConnected and again after a disconnect or onDestroy, so every use checks
     * for null first.
     */
    private IWakeLockService channelsUpdaterBinder;

    private IWakeLockService playerBinder;

    /**
     * The cursor the cover was last built from; updateCover closes it when a new one replaces it.
     */
    private Cursor channelCursor;

    /**
     * Loader id taken from a shared sequence, so it is not a fixed constant; callbacks compare
     * against this field.
     */
    private final int channelLoaderId = IdSequence.nextId();

    /**
     * Read and cleared by consumeFirstRun, so the player callback can switch to the player page
     * automatically only once per activity instance.
     */
    private boolean firstRun = true;

    /**
     * State of {@link RadioChannelsUpdaterService}, {@code -1} until one is reported.
     */
    private int updaterState = -1;

    /**
     * State of {@link RadioChannelPlayerService}, {@code -1} until one is reported.
     */
    private int playerState = -1;

    /**
     * Called on a binder thread, so the menu is rebuilt through runOnUiThread; onCreateOptionsMenu
     * then enables refresh only while the stored state is -1.
     */
    private final IWakeLockServiceCallback updaterCallback = new IWakeLockServiceCallback.Stub()
    {
        @Override
        public void onStateChanged(final int pState)
        {
            updaterState = pState;
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    supportInvalidateOptionsMenu();
                }
            });
        }

        // Messages from the updater service are ignored.
        @Override
        public void onMessage(Message pMsg)
        {

        }
    };

    private final IWakeLockServiceCallback playerCallback = new IWakeLockServiceCallback.Stub()
    {
        /**
         * Channel's name.
         *
         * <p>Value is {@link CharSequence}.</p>
         */
        private CharSequence displayName;

        @Override
        public void onStateChanged(int pState) throws RemoteException
        {
            // Drops callbacks that arrive after the activity starts finishing or after the player
            // binder was cleared.
            if (isFinishing() || playerBinder == null) return;

            playerState = pState;
            // The service's extras under "PLAYER_STATE" carry the playing channel id; when extras
            // are missing, -1 is used and nothing changes.
            Bundle lExtras = playerBinder.getExtras("PLAYER_STATE");

            final long lChannelId = lExtras != null
                    ? lExtras.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1)
                    : -1;
            // The loader is restarted only when the reported channel differs from the stored one.
            // For example, with 5 stored, a report of 5 does nothing, while a report of 7 stores 7
            // and reloads the cover on the UI thread.
            if (lChannelId != -1 &&
                    lChannelId != getIntent().getLongExtra(EXTRA_RADIO_CHANNEL_ID, -1))
            {
                getIntent().putExtra(EXTRA_RADIO_CHANNEL_ID, lChannelId);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getSupportLoaderManager().restartLoader(channelLoaderId, null, MainActivity.this);
                    }
                });
            }


            switch (pState)
            {
                // State -2 records the display name, and only on the first such report since
                // creation does it move to the player page.
                case -2:
                    displayName = lExtras != null
                            ? lExtras.getCharSequence(RadioChannelPlayerService.EXTRA_CHANNEL_DISPLAY_NAME)
                            : null;
                    if (consumeFirstRun())
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                pager.setCurrentItem(2, true);
                            }
                        });
                    break;

                // State -1 clears the display name.
                case -1:
                    displayName = null;
                    break;
            }
        }

        @Override
        public void onMessage(Message pMsg)
        {
            switch (pMsg.what)
            {
                // A message with what 0 refreshes the display name from its data bundle.
                case 0:
                    displayName = pMsg.getData().getCharSequence(RadioChannelPlayerService.EXTRA_CHANNEL_DISPLAY_NAME);
                    final Radio.RadioState lRadioState = (Radio.RadioState) pMsg.getData()
                            .getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE);
                    break;
            }
        }
    };

    /**
     * Handler created while the activity is constructed, so it runs on the main thread and can
     * touch views directly. Each message must carry its sending MessengerDialogFragment in obj,
     * and it is dispatched first by that dialog's task id and then by what.
     */
    private final Messenger messenger = new Messenger(new Handler()
    {
        @Override
        public void handleMessage(Message pMsg)
        {
            super.handleMessage(pMsg);

            final MessengerDialogFragment lDialog = (MessengerDialogFragment) pMsg.obj;

            switch (lDialog.getTaskId())
            {
                // Task id 99 is the channel manager page (set in getItem): what 0 and 1 are its
                // create and destroy listeners, 2 is a region click and 3 is a channel click.
                case 99:
                    // Without an added dialog there is no child fragment manager, and the message
                    // is ignored.
                    final FragmentManager lFm = lDialog.isAdded() ? lDialog.getChildFragmentManager() : null;
                    if (lFm != null)
                        switch (pMsg.what)
                        {
                            case 0:
                                // While the page exists, changes to its child back stack (regions
                                // pushed or popped) refresh the title; the listener is removed
                                // when the page is destroyed.
                                lFm.addOnBackStackChangedListener(visibilityListener);
                                break;

                            case 1:
                                lFm.removeOnBackStackChangedListener(visibilityListener);
                                break;

                            case 2:
                                // The region name is stored before updateTitle so the title can
                                // use it once the child entry is on the back stack.
                                getIntent().putExtra(EXTRA_SUB_TITLE, pMsg.getData()
                                        .getCharSequence(RadioChannelManagerFragment.RADIO_REGION_NAME_EXTRA));
                                updateTitle();
                                break;

                            case 3:
                                openChannel(pMsg.getData().getLong(RadioChannelManagerFragment.RADIO_CHANNEL_ID_EXTRA,
                                                                   -1));
                                break;
                        }
                    break;

                // Task id 100 is the favorites page, whose what 0 reports a clicked channel.
                case 100:
                    switch (pMsg.what)
                    {
                        case 0:
                            openChannel(pMsg.getData().getLong(RadioChannelsFragment.CHANNEL_ID, -1));
                            break;
                    }
                    break;

                // Task id 101 is the rate dialog from showRateDialog; only a what of -3 records
                // acceptance and opens the store listing.
                case 101:
                    // Check for rate us
                    switch (pMsg.what)
                    {
                        case -3:
                            AppPrefs.setAcceptedToRateApp(getContext(), true);
                            openPlayStore();
                            break;
                    }
                    break;
            }
        }

        // An id of -1 is ignored. A different id is stored, the cover reloads and playback starts.
        // The same id starts playback again only if the player has no reported state (-1). For
        // example, with 5 stored and playing, clicking 5 only shows the player page.
        private void openChannel(long pChannelId)
        {
            if (pChannelId == -1) return;

            final long lOldChannelId = getIntent().getLongExtra(EXTRA_RADIO_CHANNEL_ID, -1);

            if (pChannelId != lOldChannelId)
            {
                getIntent().putExtra(EXTRA_RADIO_CHANNEL_ID, pChannelId);
                getSupportLoaderManager().restartLoader(channelLoaderId, null, MainActivity.this);
            }

            if (pChannelId != lOldChannelId
                    || playerState == -1)
            {
                RadioChannelPlayerService.PlayerIntentBuilder.playChannel(getContext(), pChannelId)
                        .start();
            }

            // The page switch is queued on the pager rather than done inline, and it happens in
            // every case that passes the -1 check.
            pager.post(new Runnable()
            {
                @Override
                public void run()
                {
                    pager.setCurrentItem(2, true);
                }
            });
        }
    });

    private final FragmentManager.OnBackStackChangedListener visibilityListener = new FragmentManager.OnBackStackChangedListener()
    {
        @Override
        public void onBackStackChanged()
        {
            updateTitle();
        }
    };

    /**
     * Keeps the tab bar and app bar in step with the page: the app bar expands only on the player
     * page. The tab listener is detached while checking so that the check does not call
     * setCurrentItem back into the pager.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener()
    {
        @Override
        public void onPageSelected(int pPosition)
        {
            super.onPageSelected(pPosition);

            updateTitle();

            appBarLayout.setExpanded(pPosition == 2, true);

            tabsGroup.setOnCheckedChangeListener(null);

            switch (pPosition)
            {
                case 0:
                    tabsGroup.check(R.id.radio_button__channels);
                    break;

                case 1:
                    tabsGroup.check(R.id.radio_button__favorites);
                    break;

                case 2:
                    tabsGroup.check(R.id.radio_button__player);
                    break;
            }

            tabsGroup.setOnCheckedChangeListener(tabCheckedListener);
        }
    };

    /**
     * Maps each tab button to its pager position, the reverse of pageChangeListener.
     */
    private RadioGroup.OnCheckedChangeListener tabCheckedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch(checkedId) {
                case R.id.radio_button__channels:
                    pager.setCurrentItem(0);
                    break;

                case R.id.radio_button__favorites:
                    pager.setCurrentItem(1);
                    break;

                case R.id.radio_button__player:
                    pager.setCurrentItem(2);
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle pSavedInstanceState)
    {
        getLayoutOptions().setContentLayout(R.layout.activity__main);
        super.onCreate(pSavedInstanceState);

        // Scheduled on every creation of the activity.
        CommonReceiver.scheduleDailyUpdate(this);

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        appBarLayout = (AppBarLayout) Views.findById(this, R.id.appbar_layout);
        collapsingToolbarLayout = (CollapsingToolbarLayout) Views.findById(this, R.id.toolbar_layout);
        final ImageView lAudioVisualization = (ImageView) Views.findById(this, R.id.image__audio_visualization);
        audioVisualizationCover = (ImageView) Views.findById(this, R.id.image__audio_visualization_cover);
        final Toolbar lToolbar = (Toolbar) Views.findById(this, R.id.toolbar);
        pager = (ViewPagerEx) Views.findById(this, R.id.pager);
        tabsGroup = (RadioGroup) Views.findById(this, R.id.radio_group__tabs);

        setSupportActionBar(lToolbar);

        // A transparent expanded title means the title is visible only once the toolbar collapses.
        collapsingToolbarLayout.setExpandedTitleColor(Color.TRANSPARENT);

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pageChangeListener);
        tabsGroup.setOnCheckedChangeListener(tabCheckedListener);

        // Opens the requested tab only when the extra is present; the value is not range-checked
        // here, and TabIntentBuilder only writes 0 to 2.
        if (getIntent().hasExtra(EXTRA_SHOW_TAB))
        {
            final int lTab = getIntent().getIntExtra(EXTRA_SHOW_TAB, 0);
            pager.setCurrentItem(lTab);
        }

        // The visualization image is set one second after creation.
        lAudioVisualization.postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                lAudioVisualization.setImageResource(R.drawable.audio_visualization);
                                            }
                                        },
                                        1000);

        lToolbar.postDelayed(new Runnable()
                             {
                                 @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                                 @SuppressWarnings("deprecation")
                                 @Override
                                 public void run()
                                 {
                                     // Clears the toolbar background after one second, using
                                     // setBackground on Jelly Bean and later and the deprecated
                                     // call on older versions.
                                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                         lToolbar.setBackground(null);
                                     else lToolbar.setBackgroundDrawable(null);
                                 }
                             },
                             1000);

        // Both services are bound with this same connection; onServiceConnected tells them apart
        // by class name, and a single unbindService(this) in onDestroy covers both.
        for (Class<?> lWakeLockServiceClass : new Class<?>[]{
                RadioChannelsUpdaterService.class,
                RadioChannelPlayerService.class})
            bindService(new Intent(this, lWakeLockServiceClass), this, Context.BIND_AUTO_CREATE);

        //
        // Rate us
        //

        AppPrefs.incrementStartCount(this);
        // Uses the count after incrementing it: the dialog shows on the 4th start, and on the 10th
        // only if rating was not accepted before; other counts show nothing.
        switch (AppPrefs.getStartCount(this))
        {
            case 4:
                showRateDialog();
                break;
            case 10:
                if (!AppPrefs.isAcceptedToRateApp(this))
                    showRateDialog();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu)
    {
        getMenuInflater().inflate(R.menu.activity__main, pMenu);
        // Refresh is enabled only while the updater reports no state (-1); updaterCallback
        // invalidates the menu so this runs again.
        pMenu.findItem(R.id.action__refresh_database).setEnabled(updaterState == -1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem)
    {
        boolean lResult = true;
        switch (pItem.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action__share:
            {
                try
                {
                    // The shared text is the localized app title, a colon, and the store listing
                    // address.
                    final String lTitle = getString(R.string.ptext__s_for_android, getString(R.string.app_name)),
                            lUrl = "https://play.google.com/store/apps/details?id=org.example.streamplayer",
                            lBody = String.format("%s: %s", lTitle, lUrl);
                    final Intent lShareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, lBody);

                    startActivity(lShareIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    // A missing share target is only logged, and the item still counts as handled.
                    Log.e("RUY_CFAAA4A0", e.getMessage(), e);
                }
            }
            break;

            case R.id.action__rate_us:
                openPlayStore();
                break;

            case R.id.action__refresh_database:
                // Starts an update of all regions, allowed on any available network.
                RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(this)
                                .setUpdateOnAllAvailableNetworks(true)
                                .start();
                break;

            case R.id.action__contact_email:
                new EmailIntentBuilder(getContext())
                        .setRecipients("contact@streamplayer.example")
                        .launch();
                break;

            default:
                lResult = super.onOptionsItemSelected(pItem);
        }

        return lResult;
    }

    @Override
    public void onBackPressed()
    {
        // On any page but the first, Back returns to the channels page instead of leaving the
        // activity.
        switch (pager.getCurrentItem())
        {
            case 0:
                super.onBackPressed();
                break;

            default:
                pager.setCurrentItem(0);
                break;
        }
    }

    @Override
    public void onTrimMemory(int pLevel)
    {
        // Forwards the trim level to every attached BaseFragment; a missing fragment manager or
        // fragment list ends the forwarding.
        super.onTrimMemory(pLevel);

        final FragmentManager lFragmentManager = getSupportFragmentManager();
        if (lFragmentManager == null) return;

        final List<Fragment> lFragments = lFragmentManager.getFragments();
        if (lFragments == null) return;

        for (final Fragment lFragment : lFragments)
            if (lFragment instanceof BaseFragment)
                ((BaseFragment) lFragment).onTrimMemory(pLevel);
    }

    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pEvent)
    {
        boolean lResult = true;

        switch (pEvent.getKeyCode())
        {
            // On the player page, volume keys adjust the music stream without sound or vibration
            // and the event is consumed; on other pages the default handling applies.
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (pager.getCurrentItem() == 2)
                {
                    getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                                                         AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    break;
                }
                lResult = super.onKeyDown(pKeyCode, pEvent);
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (pager.getCurrentItem() == 2)
                {
                    getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                                                         AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    break;
                }
                lResult = super.onKeyDown(pKeyCode, pEvent);
                break;

            default:
                lResult = super.onKeyDown(pKeyCode, pEvent);
                break;
        }

        return lResult;
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // Callbacks are unregistered before the binders are nulled; a remote failure is logged
            // and cleanup continues.
            if (channelsUpdaterBinder != null) channelsUpdaterBinder.unregisterCallback(updaterCallback);
            if (playerBinder != null) playerBinder.unregisterCallback(playerCallback);
        }
        catch (RemoteException e)
        {
            Log.e("RUY_CFAAA4A0", e.getMessage(), e);
        }
        // Clearing the fields makes any late player callback return early at its null check.
        playerBinder = null;
        channelsUpdaterBinder = null;

        try
        {
            unbindService(this); // bound in onCreate, whether or not a service has connected yet
        }
        catch (Throwable e)
        {
            Log.e("RUY_CFAAA4A0", e.getMessage(), e);
        }

        super.onDestroy();
    }

    //
    //
    //
    // Start of ServiceConnection
    //
    //
    //

    @Override
    public void onServiceConnected(ComponentName pName, IBinder pService)
    {
        // The component's class name decides which binder field and callback this connection
        // belongs to.
        final String lClassName = pName.getClassName();

        if (RadioChannelsUpdaterService.class.getName().equals(lClassName))
        {
            channelsUpdaterBinder = IWakeLockService.Stub.asInterface(pService);
            try
            {
                channelsUpdaterBinder.registerCallback(updaterCallback);
            }
            catch (RemoteException e)
            {
                Log.e("RUY_CFAAA4A0", e.getMessage(), e);

                // If the callback cannot be registered, the activity shows an error toast and
                // finishes.
                ToastsService.showToast(this, R.string.msg__unknown_error_try_again);
                finish();
            }
        }
        else if (RadioChannelPlayerService.class.getName().equals(lClassName))
        {
            playerBinder = IWakeLockService.Stub.asInterface(pService);
            try
            {
                playerBinder.registerCallback(playerCallback);
            }
            catch (RemoteException e)
            {
                Log.e("RUY_CFAAA4A0", e.getMessage(), e);

                ToastsService.showToast(this, R.string.msg__unknown_error_try_again);
                finish();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName pName)
    {
        final String lClassName = pName.getClassName();

        // Unregisters and clears only the binder of the service that disconnected; the other stays
        // connected.
        if (RadioChannelsUpdaterService.class.getName().equals(lClassName))
        {
            if (channelsUpdaterBinder != null)
            {
                try
                {
                    channelsUpdaterBinder.unregisterCallback(updaterCallback);
                }
                catch (RemoteException e)
                {
                    Log.e("RUY_CFAAA4A0", e.getMessage(), e);
                }

                channelsUpdaterBinder = null;
            }
        }
        else if (RadioChannelPlayerService.class.getName().equals(lClassName))
        {
            if (playerBinder != null)
            {
                try
                {
                    playerBinder.unregisterCallback(playerCallback);
                }
                catch (RemoteException e)
                {
                    Log.e("RUY_CFAAA4A0", e.getMessage(), e);
                }

                playerBinder = null;
            }
        }
    }

    //
    //
    //
    // End of ServiceConnection
    //
    //
    //

    @Override
    public Messenger getMessenger(MessengerDialogFragment pDialog)
    {
        Messenger lResult;

        // Dialogs and fragments with task ids 99, 100 and 101 report to this activity's messenger,
        // and all others fall back to the base class.
        switch (pDialog.getTaskId())
        {
            case 99:
            case 100:
            case 101:
                lResult = messenger;
                break;

            default:
                lResult = super.getMessenger(pDialog);
                break;
        }

        return lResult;
    }

    //
    //
    //
    // Start of LoaderManager.LoaderCallbacks
    //
    //
    //

    @Override
    public Loader<Cursor> onCreateLoader(int pId, Bundle pArgs)
    {
        // Queries the channels table with a selection joined from "channel_id", '=' and the stored
        // id. With no channel stored, the id is -1, which matches no channel row, so the cover is
        // cleared.
        if (pId == channelLoaderId)
        {
            return new CursorLoader(
                    getContext(),
                    ProviderUris.buildUri(getContext(), RadioChannelsProvider.class,
                                              RadioChannelsProvider.RadioChannelsTable.class),
                    null,
                    TextJoiner.join(new Object[]{"channel_id", '=',
                            getIntent().getLongExtra(EXTRA_RADIO_CHANNEL_ID, -1)}),
                    null,
                    null
            );
        }

        // Only one loader is managed here; other ids get no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> pLoader, Cursor pData)
    {
        if (pLoader.getId() == channelLoaderId)
        {
            // Each finished load replaces the cover and hands the cursor to updateCover, which
            // closes the previous one.
            updateCover(pData);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> pLoader)
    {
        if (pLoader.getId() == channelLoaderId)
        {
            // On reset the stored cursor is closed and the cover is cleared.
            updateCover(null);
        }
    }

    //
    //
    //
    // End of LoaderManager.LoaderCallbacks
    //
    //
    //

    private synchronized void updateCover(Cursor pCursor)
    {
        // Takes ownership of the new cursor and closes the old one. The image path comes from the
        // first row's local_image_file, and a null or empty path, an empty cursor or a null cursor
        // all clear the cover.
        if (channelCursor != null) channelCursor.close();
        channelCursor = pCursor;

        Uri lImageUri = null;

        if (pCursor != null && pCursor.moveToFirst())
        {
            String lLocalImageFile = pCursor.getString(pCursor.getColumnIndex("local_image_file"));
            if (!TextUtils.isEmpty(lLocalImageFile))
                lImageUri = Uri.fromFile(new File(lLocalImageFile));
        }

        audioVisualizationCover.setImageBitmap(lImageUri != null
                                                       ? AudioVisualizationCoverView.createCoverBitmap(getContext(), lImageUri)
                                                       : null);
    }

    /**
     * Returns the current value and clears it in finally, so the first call yields true and every
     * later call yields false.
     */
    private boolean consumeFirstRun()
    {
        try
        {
            return firstRun;
        }
        finally
        {
            firstRun = false;
        }
    }

    /**
     * The audio service is looked up on first use and reused afterwards.
     */
    private AudioManager getAudioManager()
    {
        if (audioManager == null)
            audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        return audioManager;
    }

    private void updateTitle()
    {
        // Listeners can fire before onCreate has set these views, so the method returns early
        // until they exist.
        if (collapsingToolbarLayout == null || pager == null) return;
        final ActionBar lActionBar = getSupportActionBar();
        if (lActionBar == null) return;

        boolean lIsSubTitle = false;
        switch (pager.getCurrentItem())
        {
            case 0:
                //
                // If this fragment has child && there is a region sub-title
                //
                final FragmentManager lFragmentManager = getSupportFragmentManager();
                // On the channels page, a child back stack inside the channel manager means a
                // region is open. Its stored name becomes the title if not empty; otherwise the
                // activity title is used.
                if (lFragmentManager == null) break;

                final List<Fragment> lFragments = lFragmentManager.getFragments();
                if (lFragments == null) break;

                CharSequence
                        lRegionDisplayName = null;
                for (final Fragment lFragment : lFragments)
                    if (lFragment instanceof RadioChannelManagerFragment)
                    {
                        final FragmentManager lFm = lFragment.getChildFragmentManager();
                        if (lFm != null)
                            lIsSubTitle = lFm.getBackStackEntryCount() > 0;
                        if (lIsSubTitle)
                            lRegionDisplayName = getIntent().getCharSequenceExtra(EXTRA_SUB_TITLE);
                        break;
                    }
                if (lIsSubTitle && !TextUtils.isEmpty(lRegionDisplayName))
                    collapsingToolbarLayout.setTitle(lRegionDisplayName);
                else collapsingToolbarLayout.setTitle(getTitle());
                break;

            default:
                collapsingToolbarLayout.setTitle(getTitle());
                break;
        }

        // Up navigation shows whenever a region is open, even if its stored name is empty; home
        // then goes through onBackPressed.
        lActionBar.setDisplayHomeAsUpEnabled(lIsSubTitle);
    }

    private void showRateDialog()
    {
        // Task id 101 routes this dialog's button messages to the messenger's rate-us branch.
        new MessengerDialogFragment(101, this)
                .setMessage(R.string.text__rate_this_app)
                .setPositiveButton(R.string.rate)
                .setNegativeButton(android.R.string.cancel)
                .setNeutralButton(R.string.later)
                .show(getSupportFragmentManager());
    }

    private void openPlayStore()
    {
        try
        {
            // Opens the store listing; if no activity can handle it, the failure is only logged.
            startActivity(new Intent(Intent.ACTION_VIEW,
                                     Uri.parse("https://play.google.com/store/apps/details?id=org.example.streamplayer")));
        }
        catch (ActivityNotFoundException e)
        {
            Log.e("RUY_CFAAA4A0", e.getMessage(), e);
        }
    }

    //
    //
    //
    // Start of broadcasts
    //
    //
    //

    @Override
    protected IntentFilter createBroadcastIntentFilter()
    {
        // The receiver accepts only the two internal actions declared above.
        return BroadcastHelper.createFilter(null,
                                            ACTION_SHOW_INTERSTITIAL_AD,
                                            ACTION_REPORT_RADIO_CHANNEL_DOWN);
    }

    @Override
    protected void onReceiveBroadcast(BroadcastReceiver pReceiver, Context pContext, Intent pIntent, String pType, String pAction, Uri pData)
    {
        super.onReceiveBroadcast(pReceiver, pContext, pIntent, pType, pAction, pData);

        if (ACTION_SHOW_INTERSTITIAL_AD.equals(pAction))
        {
            // An interstitial is shown when the broadcast arrives; the player-down action instead
            // shows a plain dialog with an OK button.
            showInterstitial();
        }
        else if (ACTION_REPORT_RADIO_CHANNEL_DOWN.equals(pAction))
        {
            new MessengerDialogFragment()
                    .setMessage(R.string.msg__channel_not_available)
                    .setPositiveButton(android.R.string.ok)
                    .show(getSupportFragmentManager());
        }
    }

    /**
     * Lets other components ask this activity to show an interstitial ad through an internal
     * broadcast.
     */
    public static void sendShowInterstitialAd(Context pContext)
    {
        BroadcastHelper.sendBroadcast(pContext,
                                      new Intent(ACTION_SHOW_INTERSTITIAL_AD));
    }

    /**
     * Sends a channel-down report with the channel's display name attached as an extra.
     */
    public static void sendReportChannelDown(Context pContext, CharSequence pChannelDisplayName)
    {
        BroadcastHelper.sendBroadcast(pContext,
                                      new Intent(ACTION_REPORT_RADIO_CHANNEL_DOWN)
                                              .putExtra(EXTRA_RADIO_CHANNEL_DISPLAY_NAME,
                                                        pChannelDisplayName));
    }

    //
    //
    //
    // End of broadcasts
    //
    //
    //

    //
    //
    //
    // Start of classes
    //
    //
    //

    /**
     * Main activity's pager adapter.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter
    {
        public MainPagerAdapter(FragmentManager pFragmentManager)
        {
            super(pFragmentManager);
        }

        @Override
        public Fragment getItem(int pPosition)
        {
            // FragmentPagerAdapter calls this only for pages it has not created yet, so the
            // listeners and task ids wired here apply to new fragment instances. Each listener
            // message's what matches a case in the messenger handler.
            final Fragment lResult = FRAGMENT_INFOS[pPosition].createFragment();

            switch (pPosition)
            {
                case 0:
                    ((RadioChannelManagerFragment) lResult)
                            .setRegionClickListener(Message.obtain(null, 2))
                            .setChannelClickListener(Message.obtain(null, 3))
                            .setTaskId(99)
                            .addParentActivity()
                            .setOnCreateListener(Message.obtain(null, 0))
                            .setOnDestroyListener(Message.obtain(null, 1));
                    break;

                case 1:
                    ((RadioChannelsFragment) lResult)
                            .setOnChannelClickedListener(Message.obtain(null, 0))
                            .setTaskId(100)
                            .addParentActivity();
                    break;

                case 2:
                    // The player page receives the stored channel id only when it is created;
                    // later channel changes reach it by other paths.
                    lResult.getArguments().putLong(RadioChannelPlayerFragment.CHANNEL_ID,
                                                   getIntent().getLongExtra(EXTRA_RADIO_CHANNEL_ID, -1));
                    break;
            }

            return lResult;
        }

        @Override
        public int getCount()
        {
            // The page count always equals the number of descriptors in the static table.
            return FRAGMENT_INFOS.length;
        }
    }

    /**
     * Builds intents that open MainActivity on a chosen tab through EXTRA_SHOW_TAB.
     */
    public static class TabIntentBuilder extends ActivityWithFragments.IntentBuilder
    {
        /**
         * Base data URI whose query parameter gives each tab a distinct data value, so intents for
         * different tabs differ under Intent.filterEquals, which ignores extras.
         */
        private static final Uri BASE_URI = new Uri.Builder().authority("org.example.streamplayer")
                .appendPath(TAG)
                .build();

        public TabIntentBuilder(Context pContext)
        {
            super(pContext, MainActivity.class);
        }

        /**
         * Selects the tab to be displayed.
         *
         * @param pTabValue value indicates which tab to be displayed.
         */
        public <T extends TabIntentBuilder> T selectTab(int pTabValue)
        {
            // Only tab values 0, 1 and 2 set the data URI and the extra; any other value leaves
            // the intent unchanged. The builder itself is returned through an unchecked cast.
            switch (pTabValue)
            {
                case 0:
                case 1:
                case 2:
                    getIntent().setData(BASE_URI.buildUpon().appendQueryParameter(EXTRA_SHOW_TAB,
                                                                                  Integer.toString(pTabValue))
                                                .build())
                            .putExtra(EXTRA_SHOW_TAB, pTabValue);
                    break;
            }

            return (T) this;
        }
    }
}
