/*
 * Shows a playlist's items in a RecyclerView, one row per item, using a row layout that the screen
 * passes in. Each row holds the item's title and description and a status line: the current track
 * shows playing or paused; other remote, non-live items show their cache download state from a
 * CacheSnapshot. The adapter reads the playlist's state and current index only when a row is
 * bound, so callers refresh it through setPlaylist, setCache or the notify methods after those
 * change. Row taps and context menus go back to the screen's listeners as adapter positions.
 */
package com.mivorio.dev430593.app473830;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description, and a status telling the current track's playback
 * state or the download state of the item in the cache. The row layout is the screen's own
 * (podcast_list_row_podcastNNNNN) with the views row_title, row_description and row_status.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /** Implemented by the screens that show a playlist through this adapter. */
    public interface AdapterListener
    {
    }

    /** Implemented by the screens that hand this adapter a cache service. */
    public interface AdapterCacheListener
    {
    }

    private final Context context;
    private final ItemListeners.ItemClickListener clickListener;
    private final ItemListeners.ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null, and then the list is empty (getItemCount returns 0).
     */
    private Playlist playlist;
    /**
     * Null while the cache service is unbound, and then rows show no download status.
     */
    private CacheSnapshot cacheSnapshot;

    public PlaylistAdapter(Context context, ItemListeners.ItemClickListener clickListener,
        ItemListeners.ContextMenuListener menuListener, Playlist playlist,
        CacheSnapshot cacheSnapshot, int rowLayoutId)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheSnapshot = cacheSnapshot;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, so the statuses are recomputed from the new
     * playlist.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The cache service while it is bound, null when it is not.
     */
    public void setCache(CacheSnapshot cacheSnapshot)
    {
        this.cacheSnapshot = cacheSnapshot;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The row layout must contain row_title, row_description and row_status, which RowHolder
        // looks up.
        View view = LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.status.setText(statusOf(item, position));
    }

    /**
     * Playback status wins only for the current track, and only while it is Playing or Paused. A
     * stopped current track falls through to the cache status.
     */
    private String statusOf(AudioItem item, int position)
    {
        if (playlist.isCurrent(position))
        {
            if (playlist.state == AudioService.PlaybackState.Playing)
            {
                return context.getString(R.string.row_playing);
            }
            if (playlist.state == AudioService.PlaybackState.Paused)
            {
                return context.getString(R.string.row_paused);
            }
        }
        // Items that are not remote, live streams, and every item while no cache is bound get an
        // empty status.
        if (cacheSnapshot == null || !item.isRemote() || item.type.isLiveStream())
        {
            return "";
        }
        CacheItem.CacheState state = cacheSnapshot.getState(item.uri);
        if (state == CacheItem.CacheState.DOWNLOADED)
        {
            return context.getString(R.string.row_downloaded);
        }
        if (state == CacheItem.CacheState.DOWNLOADING)
        {
            // R.string.row_downloading must have a format placeholder, which takes the item's
            // progress from the snapshot.
            return context.getString(R.string.row_downloading, cacheSnapshot.getProgress(item.uri));
        }
        if (state == CacheItem.CacheState.QUEUED)
        {
            return context.getString(R.string.row_queued);
        }
        // Any other cache state, or no entry for the uri, gives an empty status.
        return "";
    }

    /**
     * One row; reports taps and context menus with the row's position.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView status;

        /**
         * The views are looked up once per holder and reused on every rebind.
         */
        RowHolder(View view)
        {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            status = (TextView) view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // Passes the adapter position at the time of the tap, which RecyclerView reports as
            // NO_POSITION while the row is being removed.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // The listener fills the menu for that position; the adapter adds no menu items
            // itself.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
