package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.fragments.RecyclerFragment;
import app.utils.BitmapUtils;

import com.almabper.radioLithuania.R;

import bratania.android.fad7.utils.Views;

import java.io.Closeable;
import java.io.IOException;

/**
 * The channel cards of {@link app.fragments.RadioChannelsFragment}: one card per row of the radio channels table,
 * with the channel's logo and name.
 */
public class ChannelAdapter extends RecyclerFragment.CursorAdapter<ChannelAdapter.ChannelViewHolder>
        implements Closeable
{

    /**
     * Listener of the clicks on the channel cards.
     */
    public interface OnChannelClickListener
    {

        /**
         * @param channelId the {@code channel_id} of the clicked channel.
         */
        void onChannelClicked(long channelId);

    }//OnChannelClickListener

    private final int columns;
    private final int oddColor;
    private final int evenColor;

    /**
     * Channel logos, by their local image file.
     */
    private final LruCache<String, Bitmap> cache;

    private OnChannelClickListener onChannelClickListener;

    private int channelIdColumn;
    private int displayNameColumn;
    private int localImageFileColumn;

    /**
     * @param context    the context.
     * @param regionList {@code true} for the channels of a region, {@code false} for the favorite channels.
     * @param columns    the column count of the grid.
     * @param regionName the name of the region, if any. The cards show neither this nor {@code regionList}.
     */
    public ChannelAdapter(Context context,
                          boolean regionList,
                          int columns,
                          CharSequence regionName)
    {
        super(context);

        this.columns = columns;

        evenColor = context.getResources().getColor(R.color.list_item__even);
        oddColor = context.getResources().getColor(R.color.list_item__odd);

        cache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8))
        {
            @Override
            protected int sizeOf(String key, Bitmap value)
            {
                return BitmapUtils.getBitmapByteCount(value);
            }//sizeOf()
        };
    }//Constructor

    public void setOnChannelClickListener(OnChannelClickListener listener)
    {
        onChannelClickListener = listener;
    }//setOnChannelClickListener()

    /**
     * @return the cache of the channel logos.
     */
    public LruCache<String, Bitmap> getCache()
    {
        return cache;
    }//getCache()

    @Override
    public synchronized void swapCursor(Cursor cursor)
    {
        if (cursor != null)
        {
            channelIdColumn = cursor.getColumnIndex("channel_id");
            displayNameColumn = cursor.getColumnIndex("display_name");
            localImageFileColumn = cursor.getColumnIndex("local_image_file");
        }//if

        super.swapCursor(cursor);
    }//swapCursor()

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent,
                                                int viewType)
    {
        final View view
                = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_item__radio_channel,
                         parent,
                         false);
        return new ChannelViewHolder(view);
    }//onCreateViewHolder()

    @Override
    public void onBindViewHolder(ChannelViewHolder holder,
                                 int position)
    {
        final Cursor cursor = getCursor();
        if (!cursor.moveToPosition(position))
            return;

        final long channelId = cursor.getLong(channelIdColumn);

        final int row = position / columns, col = position % columns;
        holder.cardView.setCardBackgroundColor((row + col) % 2 == 0 ? evenColor : oddColor);

        holder.titleView.setText(cursor.getString(displayNameColumn));
        holder.logoView.setImageBitmap(getLogo(cursor.getString(localImageFileColumn)));

        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (onChannelClickListener != null)
                    onChannelClickListener.onChannelClicked(channelId);
            }//onClick()
        });
    }//onBindViewHolder()

    /**
     * Empties the logo cache.
     */
    @Override
    public void close() throws IOException
    {
        cache.evictAll();
    }//close()

    /**
     * @return the logo decoded from {@code localImageFile}, from the cache when it is there; or {@code null} if the
     * file is not a valid image.
     */
    private Bitmap getLogo(String localImageFile)
    {
        Bitmap result = TextUtils.isEmpty(localImageFile) ? null : cache.get(localImageFile);
        if (result == null && BitmapUtils.isValidImageFile(localImageFile))
        {
            result = BitmapFactory.decodeFile(localImageFile);
            if (result != null)
                cache.put(localImageFile, result);
        }//if

        return result;
    }//getLogo()

    public static class ChannelViewHolder extends RecyclerView.ViewHolder
    {

        public final CardView cardView;
        public final ImageView logoView;
        public final TextView titleView;

        public ChannelViewHolder(View itemView)
        {
            super(itemView);

            cardView = (CardView) Views.findById(itemView, R.id.card);
            logoView = (ImageView) Views.findById(itemView, R.id.image__logo);
            titleView = (TextView) Views.findById(itemView, R.id.text__title);
        }//Constructor

    }//ChannelViewHolder
}//ChannelAdapter
