/*
 * Lists radio channels in a grid from the channels content provider, filtered by fragment
 * arguments and a search query. A single cursor loader builds its SQL selection from the
 * favorites-only and search-only flags, the trimmed query and a region filter, and hands the
 * cursor to ChannelAdapter. An empty result asks the updater service to refresh that region. Query
 * edits restart the loader, and a channel tap hides the keyboard and sends a copy of a
 * caller-supplied Message carrying the channel ID.
 */
package app.fragments;

import android.content.ComponentCallbacks2;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import app.activities.AdMobActivity;
import app.adapters.ChannelAdapter;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelsUpdaterService;
import app.widgets.SearchViewEx;
import app.widgets.SearchViewSearchAutoCompleteEx;

import com.almabper.radioLithuania.R;

import bratania.android.fad7.utils.Views;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.util.IdSequence;
import bratania.android.simpleprovider.util.TextJoiner;

import java.io.IOException;

/**
 * The arguments bundle must exist before the setters are called, since they write straight into
 * it; their unchecked generic cast lets subclasses chain them.
 */
public class RadioChannelsFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = RadioChannelsFragment.class.getName();

    /** The flag to show favorite radio channels only (Boolean.) Default is {@code false}. */
    public static final String SHOW_FAVORITES_ONLY = TAG + ".SHOW_FAVORITES_ONLY";
    /** Show search result only (Boolean.) */
    public static final String FOR_SEARCH_ONLY = TAG + ".FOR_SEARCH_ONLY";
    /** The region id filter. Default is {@code -1}, which doesn't filter on any regions. */
    public static final String REGION_ID = TAG + ".REGION_ID";
    /** If region ID is set, set its name here, to display. */
    public static final String REGION_NAME = TAG + ".REGION_NAME";
    /**
     * The ID of radio channel, put into the data of the click message.
     */
    public static final String CHANNEL_ID = TAG + ".CHANNEL_ID";

    //Handler keys
    private static final String CLICK_LISTENER_KEY = TAG + ".ON_RADIO_CHANNEL_CLICKED_LISTENER";

    private ChannelAdapter adapter;

    private SearchViewEx searchView;

    private final int loaderId = IdSequence.nextId();

    private String query;

    /**
     * Read each time the loader is created, so a change takes effect on the next load.
     */
    public <T extends RadioChannelsFragment> T setRegionId(long regionId) {
        getArguments().putLong(REGION_ID, regionId);
        return (T) this;
    }

    public <T extends RadioChannelsFragment> T setRegionName(CharSequence name) {
        getArguments().putCharSequence(REGION_NAME, name);
        return (T) this;
    }

    /**
     * The Message is kept as a Parcelable in the arguments, so it stays with the fragment state;
     * passing null removes it.
     */
    public <T extends RadioChannelsFragment> T setOnChannelClickedListener(Message message) {
        if (message != null) getArguments().putParcelable(CLICK_LISTENER_KEY, message);
        else getArguments().remove(CLICK_LISTENER_KEY);
        return (T) this;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment__radio_channels;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // The same column-count resource is also passed to the adapter.
        return new GridLayoutManager(getContext(), getResources().getInteger(R.integer.fragment__radio_channels__columns));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchView = (SearchViewEx) Views.findById(view, R.id.search);
        searchView.setQueryRefinementEnabled(true);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(queryListener);
        searchView.getSearchViewSearchAutoCompleteEx().setEventListener(searchEventListener);

        // This first empty message is replaced in onActivityCreated according to the mode.
        setEmptyMessage(getArguments().getBoolean(SHOW_FAVORITES_ONLY) ? (R.string.msg__no_favorite_radios) : (R.string.text__no_channels));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        boolean forSearch = getArguments().getBoolean(FOR_SEARCH_ONLY);
        boolean showFaves = getArguments().getBoolean(SHOW_FAVORITES_ONLY);

        adapter = new ChannelAdapter(getActivity(), !showFaves, getResources().getInteger(R.integer.fragment__radio_channels__columns)
                , getArguments().getCharSequence(REGION_NAME));
        adapter.setOnChannelClickListener(channelClickListener);
        setAdapter(adapter);

        // Search-only mode does not start the loader here; the first query change creates it
        // through restartLoader.
        if (forSearch) {
            setEmptyMessage((R.string.text__no_channels));

        } else {
            if (showFaves)
                setEmptyMessage(R.string.msg__no_favorite_radios);
            else
                setEmptyMessage(R.string.text__loading_radios);

            getLoaderManager().initLoader(loaderId, null, this);
        }//if
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d("RUY_CFAAA4A0", TAG + "#onTrimMemory() >> " + level);
        if (adapter == null) return;
        // MODERATE or higher clears the adapter cache; from BACKGROUND up to just below MODERATE
        // it is cut to half its maximum, for example 40 entries down to 20.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            adapter.getCache().evictAll();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            adapter.getCache().trimToSize(adapter.getCache().maxSize() / 2);
        }//if
    }

    @Override
    public void onDestroy() {
        // The cursor is swapped out before the adapter is closed; close errors are only logged.
        adapter.swapCursor(null);
        try {
            adapter.close();
        } catch (IOException e) {
            Log.e("RUY_CFAAA4A0", e.getMessage(), e);
        }
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> result = null;

        if (id == loaderId) {
            // The progress view stays up until onLoadFinished or onLoaderReset calls showContent.
            showProgress();

            String selection = "";
            boolean forSearch = getArguments().getBoolean(FOR_SEARCH_ONLY);
            boolean showFaves = getArguments().getBoolean(SHOW_FAVORITES_ONLY);
            boolean searching = !TextUtils.isEmpty(query);

            if (forSearch) {
                // The condition 0=1 is never true, so a search-only list stays empty until there
                // is query text.
                if (!searching) selection = "0=1";//return empty result
            } else {
                if (showFaves) selection = TextJoiner.join("favorite", '=', 1);
            }//if

            if (searching) {
                // sqlEscapeString quotes the text, and the percent signs go just inside the
                // quotes: rock becomes 'rock' and then '%rock%', so LIKE matches any name
                // containing it.
                StringBuilder sb = new StringBuilder(DatabaseUtils.sqlEscapeString(query));
                if (sb.length() >= 2) {
                    sb.insert(1, '%');
                    sb.insert(sb.length() - 1, '%');
                }//if

                if (!TextUtils.isEmpty(selection)) selection += " AND ";
                selection += TextJoiner.join("display_name", "LIKE", sb);
            }

            // Each filter is joined with AND, for example favorites plus query fm plus region 4
            // gives three clauses; an empty selection becomes null and matches every row.
            long regionIdFilter = getArguments().getLong(REGION_ID, -1L);
            if (regionIdFilter != -1L) {
                selection += TextUtils.isEmpty(selection) ? "" : (" AND ");
                selection += TextJoiner.join("region_id", '=', regionIdFilter);
            }

            result = new CursorLoader(getContext(), ProviderUris.buildUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannelsTable.class),
                    null, TextUtils.isEmpty(selection) ? null : selection, null, null);
        }//if

        return result;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == loaderId) {
            adapter.swapCursor(data);
            // Once a query exists, the empty message is the plain no-channels text rather than the
            // loading or favorites text.
            if (!TextUtils.isEmpty(query)) setEmptyMessage(R.string.text__no_channels);
            showContent();

            /*
              No channels loaded: request an update of the channels for the region.
            */
            if (data == null || data.getCount() == 0) {
                // This also fires when a favorites or search filter simply matches nothing, and it
                // passes -1 when no region is set.
                RadioChannelsUpdaterService.IntentBuilder
                        .newRegionUpdater(getContext(), getArguments().getLong(REGION_ID, -1L))
                        .start();
            }
        }//if
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == loaderId) {
            adapter.swapCursor(null);
            showContent();
        }//if
    }

    private void onRadioChannelClicked(long channelId) {
        /* Hide virtual-keyboard. */
        if (searchView != null) Views.hideSoftKeyboard(getContext(), searchView);

        // The stored Message acts as a template: its data is replaced on each click, and
        // Message.obtain sends a copy so the template stays usable.
        Message message = getArguments().getParcelable(CLICK_LISTENER_KEY);
        if (message != null) {
            Bundle data = new Bundle();
            data.putLong(CHANNEL_ID, channelId);
            message.setData(data);
            sendMessage(Message.obtain(message));
        }//if
    }

    /**
     * Hides the banner of the hosting activity while text input is open and shows it again
     * afterwards, but only when the activity is of the banner-capable type.
     */
    private final SearchViewSearchAutoCompleteEx.SearchEventListener searchEventListener
            = new SearchViewSearchAutoCompleteEx.SearchEventListener() {
        @Override
        public void onTextRequested() {
            FragmentActivity activity = getActivity();
            if (activity instanceof AdMobActivity) ((AdMobActivity) activity).disableBanner();
        }//onTextRequested()

        @Override
        public void onCompositionFinished() {
            FragmentActivity activity = getActivity();
            if (activity instanceof AdMobActivity) ((AdMobActivity) activity).enableBanner();
        }//onCompositionFinished()
    };

    private final ChannelAdapter.OnChannelClickListener channelClickListener = new ChannelAdapter.OnChannelClickListener() {
        @Override
        public void onChannelClicked(long channelId) {
            onRadioChannelClicked(channelId);
        }
    };


    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // The parameter shadows the field, so the field is reached through
            // RadioChannelsFragment.this; the loader restarts only when the trimmed text differs
            // from the current query.
            query = TextUtils.isEmpty(query) ? query : query.trim();
            if (!TextUtils.equals(RadioChannelsFragment.this.query, query)) {
                RadioChannelsFragment.this.query = query;
                getLoaderManager().restartLoader(loaderId, null, RadioChannelsFragment.this);
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Every keystroke restarts the loader, even when the trimmed text is unchanged.
            query = newText != null ? newText.trim() : null;
            getLoaderManager().restartLoader(loaderId, null, RadioChannelsFragment.this);
            return true;
        }
    };
}
