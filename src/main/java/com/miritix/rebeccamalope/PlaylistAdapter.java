/*
 * Binds each playlist index to a row showing the track title, a playback state line for the
 * current track and a download status line read from the audio cache, and builds each row's
 * context menu. RowHolder forwards taps and context-menu creation with its adapter position. The
 * menu gets the caller's entries first, then the track entries added here. Binding and the menu
 * both read the cache on every call, so a row shows a new download state only once the adapter is
 * notified and rebinds it.
 */
package com.miritix.rebeccamalope;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritix.rebeccamalope.CacheItem.CacheItemStatus;

/**
 * Shows a playlist, one row per track: its title, whether it is the current track and how it
 * plays, and its download status. Row positions are playlist indexes.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    // The cache the screens select on AudioCacheService
    private static final String CACHE_NAME = "audio_cache.dat";

    public interface ItemClickListener {
        // position may be RecyclerView.NO_POSITION
        void onItemClick(int position);
    }

    /**
     * Called before this adapter adds its own track entries, so the caller's entries come first in
     * the menu.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemListener;
    private final ContextMenuListener menuListener;
    /**
     * Not final so setPlaylist can swap it; null means the adapter shows no rows.
     */
    private Playlist playlist;
    private final int rowLayout;

    public PlaylistAdapter(Context context, ItemClickListener itemListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Replaces the whole list and rebinds every row; passing null leaves zero rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    // Null for an index with no track
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params apply.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // playlist is non-null here: with a null playlist getItemCount returns 0, so no row is
        // ever bound.
        boolean current = playlist.isCurrentIndex(position);
        // The activated state lets the row layout highlight the current track.
        holder.itemView.setActivated(current);
        // A missing track, a null title and an empty title all fall back to the placeholder
        // string.
        holder.titleView.setText(((item != null) && (item.title != null) && (item.title.length() > 0)) ?
                item.title : context.getString(R.string.track_has_no_title));

        // 0 means no text, so setText hides the view and rows that are not current show no state
        // line.
        int stateText = 0;
        if (current) {
            // Any other state, such as Stopped, still labels the row as the current track.
            switch (playlist.playbackState) {
                case Preparing: stateText = R.string.track_state_preparing; break;
                case Playing: stateText = R.string.track_state_playing; break;
                case Paused: stateText = R.string.track_state_paused; break;
                default: stateText = R.string.track_state_current; break;
            }
        }
        setText(holder.stateView, stateText);

        CacheItem cacheItem = getCacheItem(item);
        int cacheText = 0;
        // Pinned wins over status: a pinned item shows downloaded even if its status is QUEUED or
        // DOWNLOADING, and any other status leaves the line hidden.
        if (isDownloaded(cacheItem)) {
            cacheText = R.string.cache_status_downloaded;
        } else if (cacheItem != null && cacheItem.status == CacheItemStatus.QUEUED) {
            cacheText = R.string.cache_status_queued;
        } else if (cacheItem != null && cacheItem.status == CacheItemStatus.DOWNLOADING) {
            cacheText = R.string.cache_status_downloading;
        }
        setText(holder.cacheStatusView, cacheText);
    }

    /**
     * Shows the string with id textId, or sets the view GONE when textId is 0, which no Android
     * resource id uses, so the row closes up around the missing line.
     */
    private static void setText(TextView view, int textId) {
        if (textId != 0) {
            view.setText(textId);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private static CacheItem getCacheItem(AudioItem item) {
        // Looks the track up by URI in the named cache; a missing cache, track or URI gives null,
        // which every caller treats as not cached.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_NAME);
        return ((cache != null) && (item != null) && (item.uri != null)) ? cache.getItem(item.uri) : null;
    }

    private static boolean isDownloaded(CacheItem cacheItem) {
        return (cacheItem != null) && cacheItem.pinned;
    }

    /**
     * QUEUED counts as downloading, so a queued track is offered cancel rather than download.
     */
    private static boolean isDownloading(CacheItem cacheItem) {
        return (cacheItem != null)
                && ((cacheItem.status == CacheItemStatus.QUEUED) || (cacheItem.status == CacheItemStatus.DOWNLOADING));
    }

    /**
     * Adds the playback and download entries that the screens' onContextItemSelected handles,
     * each where its handler acts. Same encoding as the screens' entries: the group id is the
     * action and the item id is the row.
     */
    private void addTrackEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // Covers both a null playlist and a row with no track, and keeps the playlist calls below
        // from running on a null playlist.
        if (item == null) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        boolean downloaded = isDownloaded(cacheItem);
        boolean downloading = isDownloading(cacheItem);

        // Download is offered only for remote tracks that are not live streams and have no cache
        // activity; for example, an uncached remote track at row 3 gets groups 11, 12 and 14, each
        // with item id 3.
        if (item.isRemoteFile() && (!item.type.isLiveStream()) && !downloaded && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (downloaded) {
            menu.add(15, position, 0, R.string.audio_context_menu_play_downloaded);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Pause, stop and rewind act on the current track while it plays or is paused.
        if (playlist.isCurrentIndex(position) && (playlist.playbackState != AudioService.PlaybackState.Stopped)) {
            // While Paused only stop (17) and rewind (18) are added, because pause (16) needs
            // Playing.
            if (playlist.playbackState == AudioService.PlaybackState.Playing) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Holds one row's three text views and passes its clicks and long-press menu on to the
     * adapter's listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView stateView;
        final TextView cacheStatusView;

        RowHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.row_title);
            stateView = (TextView) row.findViewById(R.id.row_state);
            cacheStatusView = (TextView) row.findViewById(R.id.row_cache_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION while the row is being removed or a data
            // change awaits layout, and that value is passed on unchanged.
            itemListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            menuListener.onCreateItemContextMenu(menu, position);
            // Runs after the caller's entries, adding the track entries for the same position.
            addTrackEntries(menu, position);
        }
    }
}
