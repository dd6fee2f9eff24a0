/*
 * Shows radio regions from a content provider as a grid of cards, loaded through a CursorLoader
 * that feeds RegionAdapter. The fragment also binds to RadioChannelsUpdaterService and registers a
 * callback whose state codes choose the empty-list message. When the loaded table is empty and the
 * network is up, it starts an update of all regions. A region click, or the startup match of the
 * last working region, sends a copy of the Message stored in the arguments, with the region id and
 * name attached.
 */
package app.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almabper.radioLithuania.R;

import app.providers.RadioChannelsProvider;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppPrefs;
import app.utils.NetworkUtils;

import bratania.android.fad7.utils.Views;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.util.IdSequence;
import bratania.android.wake_lock_service.IWakeLockService;
import bratania.android.wake_lock_service.IWakeLockServiceCallback;
import bratania.android.wake_lock_service.ToastsService;

public class RegionListFragment extends RecyclerFragment
        implements ServiceConnection,
                   LoaderManager.LoaderCallbacks<Cursor>
{

    /**
     * The class name prefixes each key below, which keeps them distinct from keys of other classes
     * in shared bundles.
     */
    private static final String CLASS_NAME = RegionListFragment.class.getName();

    /**
     * Key of the region id in the data bundle attached to the click message.
     */
    public static final String EXTRA_REGION_ID = CLASS_NAME + ".REGION_ID";

    public static final String EXTRA_REGION_NAME = CLASS_NAME + ".REGION_NAME";

    /**
     * Key under which the click Message template is kept in the fragment arguments, so it lives in
     * the arguments bundle rather than a field.
     */
    private static final String EXTRA_ON_REGION_CLICK_LISTENER = CLASS_NAME + ".ON_REGION_CLICK_LISTENER";

    /**
     * Requires getArguments() to be non-null. A null message removes the stored template, so later
     * clicks send nothing. The unchecked cast returns this typed as the caller's subclass for
     * chaining.
     */
    public <T extends RegionListFragment> T setRegionClickListener(Message messageWhenRegionClicked)
    {
        if (messageWhenRegionClicked != null)
            getArguments().putParcelable(EXTRA_ON_REGION_CLICK_LISTENER, messageWhenRegionClicked);
        else
            getArguments().remove(EXTRA_ON_REGION_CLICK_LISTENER);
        return (T) this;
    }//setRegionClickListener(Message)

    private RegionAdapter adapter;

    private IWakeLockService wakeLockService;

    /**
     * Taken from IdSequence when the instance is built; the loader callbacks compare ids against
     * it and ignore any other loader.
     */
    private final int loaderId = IdSequence.nextId();

    @Override
    protected RecyclerView.LayoutManager createLayoutManager()
    {
        // The column count comes from the same integer resource that onViewCreated passes to
        // RegionAdapter, so the checkerboard colouring matches the grid.
        return new GridLayoutManager(getContext(), getResources().getInteger(R.integer.fragment__radio_channels__columns));
    }//createLayoutManager()

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        adapter = new RegionAdapter(getContext(), getResources().getInteger(R.integer.fragment__radio_channels__columns));
        // Must come before setAdapter: RecyclerView rejects setHasStableIds once the adapter has
        // an observer, and setAdapter registers one.
        adapter.setHasStableIds(true);
        setAdapter(adapter);
        // A non-empty message makes updateViewState show this text instead of the progress bar
        // while the adapter is still empty.
        setEmptyMessage(R.string.text__loading_radios);
    }//onViewCreated()

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        getContext().bindService(new Intent(getContext(), RadioChannelsUpdaterService.class),
                        this,
                        Context.BIND_AUTO_CREATE);

        // The loader is set up after the bind request; its result may arrive before or after
        // onServiceConnected.
        getLoaderManager().initLoader(loaderId, null, this);
    }//onActivityCreated()

    @Override
    public void onDestroy()
    {
        try
        {
            // The callback is unregistered only if the connection ever came up; unbinding runs in
            // the finally block so it is tried even when this call throws.
            if (wakeLockService != null)
                wakeLockService.unregisterCallback(serviceListener);
        } catch (Throwable exx)
        {
            Log.e("RUY_CFAAA4A0", exx.getMessage(), exx);
        } finally
        {
            try
            {
                getContext().unbindService(this); // bound in onActivityCreated, connected or not
            } catch (Throwable exx)
            {
                Log.e("RUY_CFAAA4A0", exx.getMessage(), exx);
            }
        }

        super.onDestroy();
    }//onDestroy()

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        if (id == loaderId)
        {
            // The progress bar stays up until onLoadFinished or onLoaderReset calls showContent.
            showProgress();

            return new CursorLoader(getContext(),
                            ProviderUris.buildUri(
                                    getContext(),
                                    RadioChannelsProvider.class,
                                    RadioChannelsProvider.RegionsTable.class),
                            null, null, null, null);
        }

        // Ids other than loaderId get no loader.
        return null;
    }//onCreateLoader()

    @Override
    public void onLoadFinished(Loader<Cursor> loader,
                               Cursor data)
    {
        if (loader.getId() == loaderId)
        {
            // Swapping first sets the column indexes and notifies the data observer before any
            // message is chosen below.
            adapter.swapCursor(data);

            if (data == null)
            {
                // A null cursor is treated as a load failure and shows the retry message.
                setEmptyMessage(R.string.msg__unknown_error_try_again);
            } else if (data.getCount() == 0)
            {
                // An empty table shows a message chosen from serviceState, and a full regions
                // update is started only when a network is available.
                updateEmptyMessage();

                if (NetworkUtils.isNetworkAvailable(getContext()))
                    RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(getContext()).start();
            }

            // Called in every branch to undo the showProgress from onCreateLoader.
            showContent();
        }
    }//onLoadFinished()

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        if (loader.getId() == loaderId)
        {
            adapter.swapCursor(null);

            showContent();
        }
    }//onLoaderReset()

    @Override
    public void onServiceConnected(ComponentName name,
                                   IBinder service)
    {
        // Wraps the binder in the AIDL interface; the field is cleared again in
        // onServiceDisconnected.
        wakeLockService = IWakeLockService.Stub.asInterface(service);

        try
        {
            wakeLockService.registerCallback(serviceListener);
        } catch (RemoteException ex)
        {
            // If registration fails, the user sees an error toast and the activity is finished,
            // since state updates would never arrive.
            Log.e("RUY_CFAAA4A0", ex.getMessage(), ex);
            ToastsService.showToast(getContext(), R.string.msg__unknown_error_try_again);
            finishActivity();
        }
    }//onServiceConnected()

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        wakeLockService = null;
    }//onServiceDisconnected()


    /**
     * Does nothing while the cursor has rows. Service state -2 shows the downloading message, -1
     * shows the loading text or the no-network text depending on connectivity, and any other state
     * leaves the message as it is.
     */
    private void updateEmptyMessage()
    {
        final Cursor c = adapter.getCursor();
        if (c != null && c.getCount() > 0)
            return;

        switch (serviceState)
        {
            case -2:
                setEmptyMessage(R.string.msg__downloading_channels_data);
                break;
            case -1:
                setEmptyMessage(NetworkUtils.isNetworkAvailable(getContext()) ? R.string.text__loading_radios :
                        R.string.msg__network_not_available_try_again);
                break;
        }
        //switch
    }//updateEmptyMessage()

    protected class RegionAdapter extends CursorAdapter<RegionAdapter.RegionViewHolder>
    {

        private final int columns;
        private final int oddColor;
        private final int evenColor;

        /**
         * Resolved again in swapCursor for each new cursor; getColumnIndex yields -1 when a column
         * is absent.
         */
        private int idColumn;
        private int displayNameColumn;
        private int subChannelCountColumn;

        public RegionAdapter(Context context,
                             int columns)
        {
            super(context);

            this.columns = columns;

            evenColor = context.getResources().getColor(R.color.list_item__even);
            oddColor = context.getResources().getColor(R.color.list_item__odd);
        }//Constructor

        @Override
        public synchronized void swapCursor(Cursor cursor)
        {
            if (cursor != null)
            {
                idColumn = cursor.getColumnIndex("_id");
                displayNameColumn = cursor.getColumnIndex("display_name");
                subChannelCountColumn = cursor.getColumnIndex("sub_channel_count");

                // Only when consumeStartupFlag() returns true, the rows are scanned for the stored
                // last working region id (-1 means none) and the first match is sent as a
                // selection.
                if (consumeStartupFlag())
                {
                    final long id2start = AppPrefs.getLastWorkingRadioRegionId(getContext());

                    if (id2start != -1L && cursor.moveToFirst())
                        do
                        {
                            final long id = cursor.getLong(idColumn);

                            if (id2start == id)
                            {
                                sendRegionSelected(id, cursor.getString(displayNameColumn));

                                break;
                            }//if
                        } while (cursor.moveToNext());
                }//if
            }//if

            // The superclass closes the previous cursor if it differs and then notifies observers.
            super.swapCursor(cursor);
        }//swapCursor()

        @Override
        public long getItemId(int position)
        {
            // Moving the cursor here is a side effect that onBindViewHolder relies on; a position
            // outside the cursor gives -1.
            return getCursor().moveToPosition(position) ? getCursor().getLong(idColumn) : -1;
        }//getItemId()

        @Override
        public RegionViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType)
        {
            final View view
                    = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.list_item__radio_region,
                             parent,
                             false);
            return new RegionViewHolder(view);
        }//onCreateViewHolder()

        @Override
        public void onBindViewHolder(RegionViewHolder holder,
                                     int position)
        {
            final Cursor cursor = getCursor();
            // Must run before the reads below, because getItemId moves the cursor to this
            // position.
            final long id = getItemId(position);
            final String title = cursor.getString(displayNameColumn);
            final int count = cursor.getInt(subChannelCountColumn);

            // The colours alternate like a checkerboard. With 2 columns, position 3 is row 1, col
            // 1, so the sum is 2 and the even colour is used; position 2 is row 1, col 0, so the
            // sum is 1 and the odd colour is used.
            final int row = position / columns, col = position % columns;
            holder.cardView.setCardBackgroundColor((row + col) % 2 == 0 ? evenColor : oddColor);

            holder.titleView.setText(title != null ? title.toUpperCase() : null);
            // The count is passed both as the plural quantity and as the format argument.
            holder.subtitleView.setText(getResources().getQuantityString(R.plurals.ptext__x_stations, count, count));

            // The monospace typeface is applied only below API 16 (Jelly Bean).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                holder.subtitleView.setTypeface(android.graphics.Typeface.MONOSPACE);

            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The id and title captured at bind time are sent, so the click does not
                    // depend on where the cursor is later.
                    sendRegionSelected(id, title);
                }//onClick()
            });
        }//onBindViewHolder()

        private void sendRegionSelected(final long id, CharSequence regionName)
        {
            // Without a stored template the selection is dropped silently.
            final Message m = getArguments().getParcelable(EXTRA_ON_REGION_CLICK_LISTENER);
            if (m != null)
            {
                final Bundle b = new Bundle();
                b.putLong(EXTRA_REGION_ID, id);
                b.putCharSequence(EXTRA_REGION_NAME, regionName);
                m.setData(b);
                // The data is set on the stored template first; Message.obtain then copies what,
                // target and data into a fresh message, and that copy is passed to sendMessage.
                sendMessage(Message.obtain(m));
            }//if
        }//sendRegionSelected()

        public class RegionViewHolder extends RecyclerView.ViewHolder
        {

            public final TextView titleView, subtitleView;
            public final CardView cardView;

            public RegionViewHolder(View itemView)
            {
                super(itemView);

                cardView = (CardView) Views.findById(itemView, R.id.card);
                titleView = (TextView) Views.findById(itemView, R.id.text__title);
                subtitleView = (TextView) Views.findById(itemView, R.id.text__sub_title);
            }//Constructor

        }//RegionViewHolder
    }//RegionAdapter

    // <editor-fold desc="Nested entities" defaultstate="collapsed">

    /**
     * The callback.
     */
    private final IWakeLockServiceCallback.Stub serviceListener = new IWakeLockServiceCallback.Stub()
    {

        // Plain messages from the service are ignored; only state changes matter here.
        @Override
        public void onMessage(Message msg)
        {// Do nothing
        }//onMessage()

        @Override
        public void onStateChanged(final int state)
        {
            // The state is saved on the calling binder thread, and the UI update is posted to the
            // handler created with the fragment.
            serviceState = state;
            handler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    try
                    {
                        // While a load is running, the message is left for onLoadFinished to set;
                        // failures in the posted task are logged rather than thrown.
                        if (getLoaderManager().hasRunningLoaders()) return;
                        updateEmptyMessage();
                    } catch (Throwable ex)
                    {
                        Log.e("RUY_CFAAA4A0", ex.getMessage(), ex);
                    }//try-catch
                }//run()
            });
        }//onStateChanged()
    };//serviceListener

    // </editor-fold>

    // <editor-fold desc="Fields" defaultstate="collapsed">

    private final Handler handler = new Handler();

    /**
     * The last state reported by the service. It starts at -1, so before any callback
     * updateEmptyMessage picks between the loading text and the no-network text.
     */
    private int serviceState = -1;

    // </editor-fold>
}//RegionListFragment
