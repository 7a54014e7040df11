/*
 * Binds each playlist position to a row, reading the track's cache entry from the shared cache map
 * on every bind and again when a context menu opens. A local-broadcast receiver triggers redraws
 * on cache status changes and deletions; it is registered only while the adapter is attached to a
 * RecyclerView. Taps and menu building go through the two listeners with the row's current adapter
 * position. Menu items carry that position as their item id and one of the group constants as
 * their group id, so the station can tell which action was picked and for which track.
 */
package com.braralio.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a station's row layout: title, description and the track's state in
 * the audio cache, redrawn as it changes. A tap plays the track; a long press opens its context menu, with the play and
 * cache actions for the track's state, then the station's own items.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The context menu's groups, which the station's onContextItemSelected acts on. */
    static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, PLAY = 14, PAUSE = 16,
            STOP = 17, REWIND = 18, DELETE = 19;

    /**
     * Looks up the three text views once per row, so binding never searches the layout again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView cacheState;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.track_row_title);
            description = row.findViewById(R.id.track_row_description);
            cacheState = row.findViewById(R.id.track_row_cache_state);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Must contain track_row_title, track_row_description and track_row_cache_state; a missing one
     * leaves a null view, and binding then fails on setText.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Redraws the rows when a track's state in the audio cache changes. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws every row, since the broadcast is not matched to a row here.
            notifyDataSetChanged();
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Receives only these two actions in the default category, and only broadcasts sent within
        // the app's process.
        IntentFilter filter = new IntentFilter("com.braralio.radio.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.braralio.radio.AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Stops the redraws once the list lets go of the adapter.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws everything, since the row count and contents may all differ.
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none. */
    public Object getItem(int position) {
        // Also covers a null playlist, which playlist.getItem alone could not.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    /** The cache entry of the track, from the cache file the stations share. */
    private static CacheItem cacheItem(AudioItem item) {
        // Always reads the map of the shared CACHE_FILE. A null map gives an empty entry, which
        // shows no state and offers both download actions.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CacheSettings.CACHE_FILE);
        return cacheMap == null ? CacheItem.empty() : cacheMap.getItem(item.uri);
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        // Needs a valid position and a non-null playlist; getItemCount is 0 for a null playlist,
        // so no row is bound then.
        final AudioItem item = playlist.getItem(position);
        final CacheItem cacheItem = cacheItem(item);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The state's name, as "Downloaded" or "Playing (downloaded)"; nothing for a track that
        // is neither cached nor busy.
        CacheItem.CacheState shown = cacheItem.state == CacheItem.CacheState.NONE && cacheItem.downloaded
                ? CacheItem.CacheState.DOWNLOADED : cacheItem.state;
        // Turns the enum name into "Downloading", "Paused" and so on: the first letter is kept and
        // the rest lower-cased.
        String state = shown == CacheItem.CacheState.NONE ? "" : shown.name().charAt(0) + shown.name().substring(1).toLowerCase();
        // A NONE state with downloaded set already became DOWNLOADED above, so the suffix is never
        // added to "Downloaded" itself.
        holder.cacheState.setText(cacheItem.downloaded && shown != CacheItem.CacheState.DOWNLOADED
                ? state + " (" + CacheItem.CacheState.DOWNLOADED.name().toLowerCase() + ")" : state);
        // The position is read when the row is clicked, not when it is bound, so a row that has
        // moved reports where it is now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // Read when the menu opens and used as each item's id, so the station gets the
                // row's current position.
                int at = holder.getAdapterPosition();
                // The player's state counts for the playlist's current track only.
                AudioService.PlayerState player = playlist.isCurrentIndex(at) ? playlist.playerState : AudioService.PlayerState.Stopped;
                // Preparing counts as playing, so a track that is still starting offers Pause
                // rather than Play.
                boolean playing = player == AudioService.PlayerState.Playing || player == AudioService.PlayerState.Preparing;
                if (playing) {
                    menu.add(PAUSE, at, 0, R.string.button_pause);
                } else {
                    menu.add(PLAY, at, 0, R.string.button_play);
                }
                // Stop and Rewind appear only while the track is playing, preparing or paused.
                if (playing || player == AudioService.PlayerState.Paused) {
                    menu.add(STOP, at, 0, R.string.button_stop);
                    menu.add(REWIND, at, 0, R.string.audio_context_menu_rewind);
                }
                // Read again rather than taken from the bind, so a download that changed state
                // since the row was drawn gets the right actions.
                CacheItem.CacheState cacheState = cacheItem(item).state;
                // Cache actions appear only for tracks that isCacheable accepts, and only while
                // caching is enabled.
                if (item.isCacheable() && CacheSettings.isCacheEnabled()) {
                    // downloaded is checked first: a downloaded track offers only Delete, whatever
                    // its state.
                    if (cacheItem(item).downloaded) {
                        menu.add(DELETE, at, 0, R.string.audio_context_menu_delete);
                    } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(CANCEL_DOWNLOAD, at, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(DOWNLOAD_AND_PLAY, at, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(DOWNLOAD, at, 0, R.string.audio_context_menu_download);
                    }
                }
                // The station's own items are added after these, on the same menu, for the same
                // position.
                contextMenuListener.onCreateItemContextMenu(menu, at);
            }
        });
    }
}
