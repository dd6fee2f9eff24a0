package app.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almabper.radioLithuania.R;

import bratania.android.fad7.utils.Views;

/**
 * This is similar to the ListFragment, but with a {@link RecyclerView}.
 */
public abstract class RecyclerFragment extends BaseFragment
{

    /**
     * Stays null when the layout has no content id; showProgress and showContent then do nothing.
     */
    private View contentView;

    // <editor-fold desc="Methods" defaultstate="collapsed">

    protected int getLayoutId()
    {
        return R.layout.recycler_fragment;
    }//getLayoutId()

    private RecyclerView recyclerView;

    /**
     * Create a layout manager by yourself. You don't need to specify set the layout manager to the
     * {@link RecyclerView} returned by {@link #getRecyclerView()}, because it is already done by
     * this class. Default is {@link android.support.v7.widget.LinearLayoutManager}
     *
     * @return the layout manager.
     */
    protected RecyclerView.LayoutManager createLayoutManager()
    {
        return new LinearLayoutManager(getContext());
    }//createLayoutManager()

    @Override
    public View onCreateView(LayoutInflater inflater,
                                         ViewGroup container,
                                         Bundle savedInstanceState)
    {
        // Not attached here, because the fragment manager adds the returned view to the container
        // itself.
        final View result = inflater.inflate(getLayoutId(),
                                                     container,
                                                     false);
        contentView = result.findViewById(R.id.recycler_fragment__content);
        this.recyclerView = (RecyclerView) Views.findById(result, R.id.recycler_fragment__recycler);
        this.messageView = (TextView) Views.findById(result, R.id.recycler_fragment__text__message);
        progressBar = (ProgressBar) Views.findById(result, R.id.recycler_fragment__progress_bar);

        // The layout manager is set here, so subclasses only override createLayoutManager and
        // never set it themselves.
        recyclerView.setLayoutManager(createLayoutManager());
        return result;
    }//onCreateView()

    /**
     * Gets the root recycler view. Do not set the adapter to the root recycler by yourself, use
     * {@link #setAdapter(android.support.v7.widget.RecyclerView.Adapter)} instead.
     *
     * @return the root recycler view.
     */
    public RecyclerView getRecyclerView()
    {
        return recyclerView;
    }//getRecyclerView()

    /**
     * Only onChanged is overridden, so item-range notifications such as notifyItemInserted leave
     * the empty, progress and list state untouched.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver()
    {

        @Override
        public void onChanged()
        {
            updateViewState();
        }//onChanged()
    };//dataObserver

    /**
     * Sets the adapter to the root recycler view returned by {@link #getRecyclerView()} then call
     * method {@link #updateViewState()}.
     *
     * @param adapter the new adapter, or {@code null} to remove the old one.
     *
     * @see #getRecyclerView()
     */
    public void setAdapter(RecyclerView.Adapter<?> adapter)
    {
        // The observer leaves the old adapter before joining the new one. If the same adapter is
        // passed again, this keeps it from being registered twice, which the adapter's observable
        // rejects with an IllegalStateException.
        if (getRecyclerView().getAdapter() != null)
            getRecyclerView().getAdapter().unregisterAdapterDataObserver(dataObserver);
        //if
        if (adapter != null) adapter.registerAdapterDataObserver(dataObserver);
        getRecyclerView().setAdapter(adapter);
        updateViewState();
    }//setAdapter()

    // <editor-fold desc="Show progress" defaultstate="collapsed">

    private ProgressBar progressBar;

    /**
     * Shows the progress bar, and hides the content. If you are going to use this method, you must
     * provide the following ids in your {@link #onCreateView(LayoutInflater, ViewGroup, Bundle) own
     * view layout}:
     * <ul>
     * <li>{@link R.id#recycler_fragment__content}</li>
     * <li>{@link R.id#recycler_fragment__progress_bar}</li>
     * </ul>
     *
     * @see #showContent()
     */
    public void showProgress()
    {
        if (contentView != null
                && progressBar != null)
        {
            contentView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }//if
    }//showProgress()

    /**
     * Shows the content, and hides the progress bar. If you are going to use this method, you must
     * provide the following ids in your {@link #onCreateView(LayoutInflater, ViewGroup, Bundle) own
     * view layout}:
     * <ul>
     * <li>{@link R.id#recycler_fragment__content}</li>
     * <li>{@link R.id#recycler_fragment__progress_bar}</li>
     * </ul>
     * Method {@link #showProgress()}
     */
    public void showContent()
    {
        if (contentView != null
                && progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }//if
    }//showContent()

    // </editor-fold>

    // <editor-fold desc="Show message" defaultstate="collapsed">

    private TextView messageView;

    /**
     * Sets the message to show when there is no content to display then update the view's state. If
     * the content is empty, this view will be set to {@link android.view.View#VISIBLE}. Otherwise,
     * it will be set to {@link android.view.View#GONE}. If you are going to use this method, you
     * must provide the following id in your {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)
     * own view layout}: {@link R.id#recycler_fragment__text__message}.
     *
     * @param resId the resource if of the message.
     *
     * @see #showProgress()
     * @see #showContent()
     */
    public void setEmptyMessage(int resId)
    {
        // messageView has no null check here or in updateViewState, so any layout used with
        // setAdapter or setEmptyMessage must contain the message id.
        messageView.setText(resId);

        updateViewState();
    }//setEmptyMessage()

    /**
     * With no items and no message text, the progress bar shows. With no items but a message, the
     * message shows in place of the list. With items, the list shows and the message is hidden.
     */
    protected void updateViewState()
    {
        if (getRecyclerView().getAdapter() == null || getRecyclerView().getAdapter().getItemCount() == 0)
        {
            // An empty message means the content is still loading, so the progress bar shows
            // instead of a blank list.
            if (TextUtils.isEmpty(messageView.getText()))
                showProgress();
            else
            {
                // The content container is made visible first; the list inside it is then swapped
                // for the message.
                showContent();
                getRecyclerView().setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
            }//if-else
        } else
        {
            showContent();
            messageView.setVisibility(View.GONE);
            getRecyclerView().setVisibility(View.VISIBLE);
        }//if-else
    }//updateViewState()

    // </editor-fold>

    // </editor-fold>

    public static abstract class CursorAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

        /**
         * Base adapter that owns a single cursor and reports zero items while it has none.
         */
        private final android.content.Context context;

        private Cursor cursor;

        public CursorAdapter(android.content.Context context) {
            this.context = context;
        }//Constructor

        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }//getItemCount()

        public Context getContext() {
            return context;
        }//getContext()

        /**
         * Swaps in a new cursor, closing the old one, then notifies that the data set has changed.
         *
         * @param newCursor The new cursor to be used.
         */
        public synchronized void swapCursor(Cursor newCursor) {
            // The adapter owns its cursor. The previous one is closed on swap, except when the
            // same cursor is passed again, which must stay open.
            if (cursor != null && cursor != newCursor)
                cursor.close();

            cursor = newCursor;

            // This reaches the fragment's dataObserver, which refreshes the empty, progress and
            // list state.
            notifyDataSetChanged();
        }//swapCursor()

        public Cursor getCursor() {
            return cursor;
        }//getCursor()

        // <editor-fold desc="Callback" defaultstate="collapsed">

        private final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what)
                {
                    // Message what 0 triggers a full refresh on the looper of the thread that
                    // created the adapter.
                    case 0:
                        notifyDataSetChanged();
                        break;
                }
            }//handleMessage()
        };//handler

        // </editor-fold>
    }//CursorAdapter
}//RecyclerFragment
