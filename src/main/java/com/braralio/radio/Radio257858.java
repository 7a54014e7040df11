/*
 * Drives a radio playlist screen. It binds AudioService for playback and AudioCacheService for
 * cached files, and gets its playlist through Radio257858_PlaylistManager, whose answers arrive as
 * local broadcasts. Playlist broadcasts replace the playlist field and push it to the service,
 * while audio broadcasts update the title, time label, seek bar, play and pause buttons and list
 * rows. onStart binds and registers, and onStop saves, unbinds and unregisters, so every start
 * pairs with one stop. Track details go from the context menu through progress dialog 3, which
 * starts a fetch, to dialog 2. Sound requests wait in pendingRequestCode and pendingRequestIndex
 * while permissions are asked for.
 */
package com.braralio.radio;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click listener and the adapter's row click and context-menu
 * listener. onClick, onItemClick and onCreateItemContextMenu take those events, and refreshList
 * hands this instance to the adapter.
 */
public class Radio257858 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Runs in the background and brings each playlist row's cache record in line with the files on
     * disk and with the player. It returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {

        @Override
        protected final Object doInBackground(Object params[])
        {
            // Stays false unless some record is rewritten. onPostExecute uses it to skip an
            // unneeded redraw of the whole list.
            boolean changedItems = false;
            // Does nothing unless both a playlist and the cache service are present. It then
            // returns false and the list is not redrawn.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per run. A change made while the scan is running
                // takes effect on the next run.
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(). Row marking below also requires isPlayingPlaylist, so no
                    // row is marked current.
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int j = activity.playlist.size();
                    // isCancelled() is checked on every row so that cancel(true) from onStop ends
                    // the scan early.
                    for (int i = 0; i < j && !isCancelled(); i++) {
                        // getItem may give null for a row, and such rows are skipped without
                        // touching the cache.
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // True when this row is the item the service is playing. It is
                            // combined with isPlayingPlaylist below, so a matching row from a
                            // different playlist is not treated as current.
                            boolean isPlaying = audioItem.matches(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                // A record exists for this uri, so its downloaded flag and state
                                // are checked against the disk. Rows without a record are only
                                // considered for the current-track marking further down.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged downloaded keeps the flag only while caching is
                                // enabled and its file still exists under the cache path.
                                if (cacheItem.downloaded) {
                                    // Example: with caching disabled, result is false before any
                                    // disk access, so the flag is dropped and the row redrawn even
                                    // if the file is still on disk. With caching on and fileName
                                    // "a.mp3", the flag stays only if the cache path for "a.mp3"
                                    // exists.
                                    boolean result = isCacheEnabled && activity.audioCacheService != null &&
                                               cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                               (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!result) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changedItems = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean result = isCacheEnabled && activity.audioCacheService != null &&
                                               cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                               (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (result) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedItems = true;
                                }
                                // With the download queue enabled, queued records are handed to
                                // the cache service again. Streams and non-cacheable items are
                                // skipped.
                                if (queueDownloads && cacheItem.state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheItem.state == CacheItem.CacheState.PLAYING ||
                                            cacheItem.state == CacheItem.CacheState.STREAMING) &&
                                           (!isPlayingPlaylist || !isPlaying)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // current track of this playlist is set to STOPPED, so only
                                    // one row shows playback.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changedItems = true;
                                }
                            }
                            // The current track's row follows the service state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Other states leave the
                            // record as it is.
                            if (isPlayingPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changedItems = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changedItems = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service there is no current item to compare with. Only the
                    // downloaded flag and the DOWNLOADED state are reconciled here, and queueing
                    // and playback states are left alone.
                    int l = activity.playlist.size();
                    for (int i = 0; i < l && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean result = isCacheEnabled && activity.audioCacheService != null &&
                                               cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                               (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!result) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changedItems = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean result = isCacheEnabled && activity.audioCacheService != null &&
                                               cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                               (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (result) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedItems = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The task's raw AsyncTask type returns Object, so the flag is boxed here and unboxed
            // in onPostExecute.
            return new Boolean(changedItems);
        }

        /**
         * Nothing needs undoing on cancel, because the views are only touched in onPostExecute,
         * which checks isCancelled itself.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The cast holds because doInBackground returns a Boolean on every path.
            Boolean changed = (Boolean)result;
            // A cancelled task never touches the views, and the list is redrawn only when a record
            // actually changed.
            if (!isCancelled() && changed.booleanValue())
            {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * doInBackground and onPostExecute reach the playlist, both services and the list only
         * through this reference, so it must be non-null whenever the task runs.
         */
        Radio257858 activity;
    }

    /**
     * Receiver whose onReceive takes no action for any intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Tells the RINGTONE_SET and ERROR actions from SetRingtoneService apart but takes no action
     * for either one.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else
            if ("com.braralio.radio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles playlist manager broadcasts. A loaded or expanded playlist replaces the playlist
     * field and is synced to the service, a missing saved playlist starts an expand, and an expand
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.braralio.radio.Radio257858.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Captured before the playlist field is replaced: true when the service had no
                // playlist or was already following this screen's playlist, so it should be handed
                // the new one afterwards.
                boolean followsPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // A freshly loaded playlist always starts with repeat off and the shuffle mode
                // from getPlaylistMode().
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the playlist over through a static slot, not through the
                // intent, so this reads whatever the manager stored last.
                Playlist loadedPlaylist = Radio257858_PlaylistManager.getCurrentPlaylist();
                // With an empty slot the broadcast changes nothing, not even the spinner or the
                // saved file.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Playlist newList = playlist;
                    // Brings the service up to date with the loaded list. Leaving the block early
                    // keeps the service's own list untouched when it is playing a different
                    // playlist.
                    syncPlaylist: {
                        if (audioService != null && newList != null) {
                            // A null serviceList means the service holds no list yet. The new list
                            // is then handed over as it is, with no index remapping and no copied
                            // state.
                            Playlist serviceList = audioService.getPlaylist();
                            if (serviceList != null) {
                                // The index is remapped only when the service holds another list. With
                                // the same list the service's current index already fits.
                                if (serviceList != playlist) {
                                    if (!serviceList.matches(newList)) {
                                        break syncPlaylist;
                                    }
                                    int index = serviceList.getCurrentIndex();
                                    // The service's index is reused only while it still points at
                                    // the item the service is playing. Otherwise the item is
                                    // looked up in the new list, first as an item and then by uri.
                                    if (index == -1 || !serviceList.getItem(index).matches(audioService.getCurrentItem())) {
                                        index = -1;
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            // Example: the service's index 2 no longer points at
                                            // the item it is playing, so that item is searched in
                                            // newList. Found at position 5, the new list's cursor
                                            // moves to 5. Found neither as an item nor by uri,
                                            // index stays -1 and the cursor is left alone.
                                            index = newList.indexOf(currentItem);
                                            if (index == -1) {
                                                index = newList.indexOfUri(currentItem.uri);
                                            }
                                        }
                                    }
                                    // An item that is no longer in the list gives -1, and the new
                                    // list then keeps its own current index.
                                    if (newList.isValidIndex(index)) {
                                        newList.setCurrentIndex(index);
                                    }
                                }
                                // Copying the player state keeps the play or pause state of the
                                // list that replaces the service's one.
                                newList.playerState = audioService.getState();
                            }
                            // Reached when the service had no list, already held this same object,
                            // or held a matching list. A non-matching list left the block above
                            // and never gets here.
                            audioService.setPlaylist(newList);
                            // Every place in this class that hands a playlist to the service also
                            // sets playerType to 3.
                            audioService.playerType = 3;
                        }
                    }

                    // refreshList also consumes autoPlayTrack or needsAutoPlay once both playlist
                    // and service exist, so a launch request can start playback at this point.
                    refreshList();
                    // Writes the loaded list back out so the saved copy matches what is shown.
                    savePlaylist();
                    // Uses the state captured before the swap. A service that was following the
                    // old list gets the new one even when the sync block above left its list alone
                    // because the new list no longer matches.
                    if (followsPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes title, time and buttons only when the service plays this list.
                    // While playing it also starts the one-second progress loop.
                    updateFromService();
                    // A paused track is shown by the blinking time label. Restart the blinking
                    // because the views were just refreshed.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                    }
                }
            } else
            if ("com.braralio.radio.Radio257858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else
            if ("com.braralio.radio.Radio257858.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same sync as for PLAYLIST_LOADED. There is no savePlaylist here because
                // expandPlaylist asks the manager to save after expanding.
                boolean followsPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio257858_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Playlist newList = playlist;
                    syncPlaylist: {
                        if (audioService != null && newList != null) {
                            Playlist serviceList = audioService.getPlaylist();
                            if (serviceList != null) {
                                if (serviceList != playlist) {
                                    if (!serviceList.matches(newList)) {
                                        break syncPlaylist;
                                    }
                                    int index = serviceList.getCurrentIndex();
                                    if (index == -1 || !serviceList.getItem(index).matches(audioService.getCurrentItem())) {
                                        index = -1;
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            index = newList.indexOf(currentItem);
                                            if (index == -1) {
                                                index = newList.indexOfUri(currentItem.uri);
                                            }
                                        }
                                    }
                                    if (newList.isValidIndex(index)) {
                                        newList.setCurrentIndex(index);
                                    }
                                }
                                newList.playerState = audioService.getState();
                            }
                            audioService.setPlaylist(newList);
                            audioService.playerType = 3;
                        }
                    }

                    // Unlike the load path, the time label, buttons and blink task are not
                    // refreshed here.
                    refreshList();
                    if (followsPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped even when no playlist came back, so the refresh spinner never keeps
                // running.
                stopRefreshProgress();
            } else
            if (!"com.braralio.radio.Radio257858.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.braralio.radio.Radio257858.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only the ERROR action gets this far, because a PLAYLIST_SAVED broadcast matches
                // no earlier branch and fails the first test here. An ERROR broadcast without a
                // STATUS extra is ignored.
                String statusName = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // Enum.valueOf throws IllegalArgumentException for a status name this enum
                    // does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                    // Load and save errors are ignored here. Only an expand error has a spinner to
                    // stop.
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        return;

                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;

                    default:
                        return;
                    }
                }
            }
        }

        public PlaylistManagerReceiver()
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts on the control bar and list: state changes, seek positions,
     * now-playing text and errors. TRACK_CHANGED is registered in onStart but no branch acts on
     * it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another list's playback never changes these controls.
            if (isPlayingPlaylist())
            {
                if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(s))
                {
                    // The name must be a PlayerState constant. A name the enum lacks makes valueOf
                    // throw IllegalArgumentException.
                    String state = intent.getStringExtra("com.braralio.radio.extra.STATE");
                    intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws NullPointerException when the STATE extra is missing.
                    switch (AudioService.PlayerState.valueOf(state))
                    {
                    // A new track is starting, so the position display is reset to 0:00 and the
                    // pause button is shown straight away.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null)
                        {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                        {
                            // seekBar is cleared in onStop, so it is looked up again before use.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && timeCurrentView != null)
                        {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title on stop, unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // updateFromService reads title and position and restarts the 1000 ms progress
                    // loop, and the label is made visible again in case the blink left it hidden.
                    case Playing:
                        updateFromService();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null)
                        {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Blinking starts only here. Preparing, Stopped and Playing stop it and leave
                    // the label visible, so the label blinks only while paused.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                        break;

                    default:
                        break;
                    }
                    // Rows show per-item playback state, so every state change redraws the list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(s))
                {
                    if (seekBar != null)
                    {
                        // A missing extra shows position 0. Without a seek bar only the time label
                        // changes.
                        int i = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    } else
                    {
                        int j = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(j));
                    }
                } else
                if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
                {
                    String nowPlayingText = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
                    // Example: an empty text shows the no_track string. A non-empty text that
                    // arrives while the service is Stopped clears the title unless it already
                    // reads no_track, which keeps it in line with the Stopped case above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    } else
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else
                if (!"com.braralio.radio.broadcast.TRACK_CHANGED".equals(s) && "com.braralio.radio.broadcast.ERROR".equals(s))
                {
                    // A null message leaves the current title in place. Any other error text
                    // replaces the title until the next text or state broadcast.
                    String errorMessage = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }

        public AudioServiceReceiver()
        {
        }
    }


    /**
     * Gives every field its starting value and builds the two service connections, the blink timer
     * and the progress loop once per instance. They capture this activity, so onStart and onStop
     * reuse the same objects across restarts.
     */
    public Radio257858()
    {
        playlistExpandable = false;
        retainingConfig = false;
        startProgressWhenReady = false;
        needRefreshAction = false;
        // Replaced in onStart from PodcastPreferences, so STREAM only holds until the first start.
        playerType = PlayerType.STREAM;
        toast = null;
        // 0xDFFFFFFF is white with alpha 0xDF (223 of 255). Both values are replaced once
        // applyToolbarColors runs.
        toolbarColor = 0xdfffffff;
        toolbarTint = 0xdfffffff;
        serviceBound = false;
        bindingRequested = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        // Share starts enabled while ringtone, notification and alarm start disabled, so by
        // default the row menu offers only track info and share.
        shareEnabled = true;
        shareMenuVisible = true;
        // The sentinel is replaced in onCreate by StationNames.getDefaultId, which the share text
        // uses as the station name fallback.
        listeningIconIndex = -1;
        titleBlinkState = false;
        // The Handler binds to the thread that constructs the activity, which is the main thread.
        handler = new Handler();
        // -1 means no pending request. Row index, auto-play track, icon index and rotation use the
        // same sentinel.
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
        displayRotation = -1;
        autoPlayTrack = -1;
        audioServiceConnection = new ServiceConnection()
        {

            // Receives the bound audio service and brings its playlist and this screen's playlist
            // together.
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The service is read from the binder's serviceRef. Later steps still check
                // audioService for null before using it.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                serviceBound = true;
                // Run before the playlist checks below, so it shows state only if the service
                // already plays a list matching this screen's.
                updateFromService();
                if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                {
                    if (blinkTask != null)
                    {
                        blinkTask.start();
                    }
                }
                // A non-empty service playlist with the same identity wins, so its current index
                // and state are kept. An empty service is given this screen's playlist. A
                // different non-empty playlist is left playing.
                if (playlist != null && audioService != null)
                {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0)
                    {
                        if (playlist.matches(serviceList))
                        {
                            // Adopting the service's own object means index and state changes made
                            // by the service show up directly in this screen's list.
                            playlist = serviceList;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // The adapter is switched to the same object so rows redraw from it.
                            // recyclerView must already exist, which onCreate ensures before any
                            // bind starts in onStart.
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit track from the launch intent takes priority over needsAutoPlay.
                    // Both are consumed here so they fire only once.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        needsAutoPlay = false;
                        return;
                    }
                    if (needsAutoPlay)
                    {
                        playTrack(0);
                        needsAutoPlay = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // audioService keeps its last value here. Only onDestroy sets it to null, so calls
                // on it can still happen after a disconnect.
                serviceBound = false;
            }

        };
        cacheServiceConnection = new ServiceConnection()
        {

            // The cache file is switched first and the per-screen file is merged in afterwards.
            // Both calls depend on the bound service obtained just above.
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.changeCache("audio_cache.dat");
                audioCacheService.mergeAndDelete("Radio257858_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheServiceBound = false;
                // Loses the loader along with the connection.
                pendingTrackLoader = null;
            }

        };
        // Toggles the elapsed-time label on and off while playback is paused
        blinkTask = new BlinkTimer(new Runnable() {

            @Override
            public final void run()
            {
                if (timeCurrentView != null) {
                    // Alternates on each tick. INVISIBLE rather than GONE keeps the label's space,
                    // so the controls do not shift.
                    if (titleBlinkState) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    titleBlinkState = !titleBlinkState;
                }
            }
        });
        // Reposts itself every 1000 ms only while the service is playing. Pause or stop ends the
        // loop without explicit removal.
        progressUpdater = new Runnable()
        {

            @Override
            public final void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null) {
                        int seek = audioService.getPosition();
                        // A position of -1 means none is known, and the label shows "0:00".
                        // ProgressBar clamps a negative progress to 0.
                        if (seek != -1) {
                            seekBar.setProgress(seek);
                            setCurrentTimeText(TimeFormatter.format(seek));
                        } else {
                            seekBar.setProgress(seek);
                            setCurrentTimeText("0:00");
                        }
                        // Checked after the update, so the last position before a pause or stop is
                        // still drawn once before the loop ends.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                    else
                    {
                        // setCurrentTimeText has just looked up timeCurrentView, and that view
                        // carries the repost when there is no seek bar.
                        int seek = audioService.getPosition();
                        if (seek != -1) {
                            setCurrentTimeText(TimeFormatter.format(seek));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", album "B", no year gives "Song
     * (A, B)". A URL item adds " " and its uri, and an item without a title falls back to its uri.
     */
    private String listeningText(AudioItem audioItem)
    {
        String s = "";
        String title;
        // An item with a title builds "title (tags)". Without a title the uri alone is used, and a
        // null item or empty uri gives an empty text.
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            // This station's first, second and third tags are the artist, album and year.
            String album = audioItem.artist;
            String artist = audioItem.album;
            String composer = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasComposer = composer != null && composer.length() > 0;
            // Example: with only the third tag "1999" the text is "Song (1999)". With the first
            // and third tags "A" and "1999" it is "Song (A, 1999)". With no tags at all it is just
            // "Song".
            if (hasAlbum || hasArtist || hasComposer) {
                title = audioItem.title + " (";
                if (hasAlbum) {
                    title = title + album;
                    if (hasArtist) {
                        title = title + ", " + artist;
                    }
                    if (hasComposer) {
                        title = title + ", " + composer;
                    }
                } else if (hasArtist) {
                    title = title + artist;
                    if (hasComposer) {
                        title = title + ", " + composer;
                    }
                } else if (hasComposer) {
                    title = title + composer;
                }
                s = title + ")";
            } else {
                s = audioItem.title;
            }
            // The uri is appended only when hasShareableUri allows it, so file or asset items
            // share their title alone.
            if (audioItem.hasShareableUri()) {
                if (s.length() > 0) {
                    s = s + " " + audioItem.uri;
                } else {
                    s = s + audioItem.uri;
                }
            }
        } else if ((audioItem == null || audioItem.uri == null || audioItem.uri.length() <= 0)) {
            s = "";
        } else {
            s = audioItem.uri;
        }
        // Every path goes through the listening_to string, including an empty s.
        return getString(R.string.listening_to, s);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, mapped to sound types
     * 1, 2 and 4. These values match RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM.
     */
    private void applySoundWithPermission(int i, int j)
    {
        // The pending code and row index are stored first so the dialog and permission callbacks
        // can resume the request.
        pendingRequestCode = i;
        pendingRequestIndex = j;
        // A result other than 0 (PERMISSION_GRANTED) means storage access still has to be asked
        // for.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            // The rationale dialog appears when the platform asks for one. Its OK button makes the
            // actual request, with the stored code as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        // -1 is BUTTON_POSITIVE. The pending values are kept so
                        // onRequestPermissionsResult can find the row, and any other answer drops
                        // them.
                        case -1:
                            ActivityCompat.requestPermissions(Radio257858.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestCode);
                            return;

                        case -2:
                            pendingRequestCode = -1;
                            pendingRequestIndex = -1;
                            break;
                        }
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
            } else
            {
                // No rationale is needed, so the system prompt is shown directly. The pending
                // index stays set until the result arrives.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, i);
            }
            // Nothing is applied yet. The sound is set later from onRequestPermissionsResult,
            // using the pending row index stored above.
            return;
        }
        // Example: request code 3 for row 5 calls setAsSound(5, 4). A code outside 1 to 3 applies
        // nothing and is cleared below.
        switch (i)
        {
        case 1:
            setAsSound(j, 1);
            break;

        case 2:
            setAsSound(j, 2);
            break;

        case 3:
            setAsSound(j, 4);
            break;
        }
        // Cleared once applied so a later settings or permission result cannot reapply it.
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. l is the maximum age in
     * milliseconds, and 86400000 is 24 × 60 × 60 × 1000, one day.
     */
    private void loadPlaylistService(long l)
    {
        // The file name must match the one used by savePlaylist and expandPlaylist, so the same
        // JSON file is read and written.
        Intent intent = new Intent("com.braralio.radio.Radio257858.PlaylistManager.action.LOAD", null, this, Radio257858_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257858_playlist.json");
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Runs on the handler's thread because the caller may be a task callback. Clearing infoTask
     * and pendingInfoItem first stops onSaveInstanceState from restoring a finished fetch.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
    {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {

                @Override
                public final void run()
                {
                    // Closes the progress dialog (3) before the info dialog (2) is shown.
                    removeDialog(3);
                    String description = "";
                    // empty() is compared by identity, so only that shared instance counts as no
                    // info. A separate object with empty fields still builds the stream text.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A status of 0 reads as offline and any other value as online.
                        String status = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The song title, when present, follows the item title after a blank line.
                        trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ? audioItem.title + newline + newline + shoutcastInfo.getSongTitle() : audioItem.title;
                        // Example: 12 current and 9 unique listeners fill the two placeholders of
                        // metadata_current_listeners. Each later line is added after the platform
                        // line separator.
                        status += newline + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        status += newline + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        status += newline + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        description = status + newline + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Reset so dialog 2 opens at the top. onPrepareDialog scrolls the description
                    // to scrollY after layout.
                    scrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which reads the fields set above, so
                    // they must all be assigned before this call.
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's one, which may be a separate
     * object. The mode is saved by enum name under PLAYLIST_MODE, using a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode s, String string)
    {
        if (playlist != null) {
            playlist.shuffleMode = s;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = s;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", s.name());
                // getPlaylistMode reads this key first, so the next shuffle toggle in onClick sees
                // the new mode straight away.
                editor.commit();
            }
        }
        if (string != null && string.length() > 0)
        {
            showToast(string);
        }
    }

    /**
     * The repeat mode goes to the service, the local playlist and REPEAT_MODE in the preferences.
     * A toast appears only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode r, String string)
    {
        if (audioService != null)
        {
            // Unlike shuffle, repeat reaches the service through its setter, not through a field
            // on the service's playlist.
            audioService.setRepeatMode(r);
        }
        if (playlist != null)
        {
            playlist.repeatMode = r;
        }
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", r.name());
                editor.commit();
            }
        }
        if (string != null && string.length() > 0)
        {
            showToast(string);
        }
    }

    /**
     * True for any non-null uri other than the last one recorded as failing. lastBadHtml is
     * volatile because info tasks can run off the main thread.
     */
    private boolean isNewHtml(String s)
    {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by which: -1 for OK and -2
     * for Cancel. Back or a tap outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when asked and the service is
     * playing this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean flag)
    {
        boolean showPause = flag && isPlayingPlaylist();
        if (playButton == null)
        {
            // Looked up lazily, so the method also works when the cached button has not been set
            // yet.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A single Toast is reused, so quick messages replace each other instead of queuing. Null or
     * empty text shows nothing.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the text colour from the toolbar theme. As an ARGB int, -1 is also opaque
     * white, so that colour cannot be passed explicitly.
     */
    private void applyToolbarColors(int i)
    {
        // Example: onCreate passes -1, so the colour comes from the toolbar theme.
        // onToolbarSwatchReady later passes its second argument, which replaces it.
        if (i == -1)
        {
            int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // 0 means the theme sets no toolbar_theme, and toolbarColor then keeps its previous
            // value.
            if (j != 0)
            {
                toolbarColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, j));
            }
        } else
        {
            toolbarColor = i;
        }
        // The tint starts equal to the text colour and is replaced by the theme's tint when a
        // toolbar theme exists.
        toolbarTint = toolbarColor;
        int k = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (k != 0)
        {
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, k), toolbarColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
        {
            // SRC_IN paints only the icon's opaque pixels with toolbarColor, so the icon keeps its
            // shape.
            playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(toolbarColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null)
        {
            timeText.setTextColor(toolbarColor);
        }
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null)
        {
            stopImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Requires external storage in state "mounted". Live streams cannot become sounds, and a
     * ringtone (type 1) needs a device with a phone radio.
     */
    private void setAsSound(int i, int j)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            AudioItem audioitem;
            if (playlist != null)
            {
                // An index outside the playlist counts as a missing item and is reported with
                // error_could_not_get_selected_item.
                if (playlist.isValidIndex(i))
                {
                    audioitem = playlist.getItem(i);
                } else
                {
                    audioitem = null;
                }
                if (audioitem != null)
                {
                    if (audioitem.type.isStream())
                    {
                        // getRingtoneTypeName(j) names the type in the message, so j must be 1, 2
                        // or 4 here or it throws.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getRingtoneTypeName(j)
                        }), Toast.LENGTH_LONG).show();
                    } else
                    if (!isCellularDevice() && j == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", j);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeName(j)
            }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label lookup is cached in timeCurrentView. onStop does not clear it, so the same view is
     * reused after a restart.
     */
    private void setCurrentTimeText(String s)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Sets the playlist cursor, then starts the service so playback outlives the binding. If not
     * yet bound, binds with the same intent.
     */
    private void playTrack(int i)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        // The adapter confirms the row exists. With no adapter, no item or no bound service
        // nothing starts, although the playlist cursor has already moved.
        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playlistAudioItem = null;
        if (playlistadapter != null) {
            playlistAudioItem = (AudioItem)playlistadapter.getItem(i);
        }
        if (playlistAudioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Action and class come from the bound service itself, so the intent targets the
            // service instance this screen is bound to.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", i);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound)
            {
                bindingRequested = true;
                // Flag 1 is BIND_AUTO_CREATE. bindingRequested stops onStart from binding a second
                // time before the connection arrives.
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else
            {
                updateFromService();
            }
        }
    }

    /**
     * statusText keeps the last title even when the view is missing. onSaveInstanceState, the
     * Stopped handler and the now-playing handler read it.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    /**
     * Only types 1, 2 and 4 are valid. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resourceId;
        // Example: type 4 returns the alarm_sound text and type 2 the notification_sound text,
        // while type 3 reaches the throw.
        switch (type)
        {
        case 2:
            resourceId = R.string.notification_sound;
            return getString(resourceId);
        case 1:
            resourceId = R.string.ringtone;
            return getString(resourceId);

        case 4:
            resourceId = R.string.alarm_sound;
            return getString(resourceId);

        }
        throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(type).toString());
    }

    private static String getEventName()
    {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the playlist manager. The manager
     * saves the result afterwards because SAVE_AFTER_EXPANDING is true.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.braralio.radio.Radio257858.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257858_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.folder = "Radio257858/radio_playlist_974051_650123_257858";
        playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The expander takes the saved shuffle mode with repeat always OFF, the same defaults
        // PlaylistManagerReceiver applies to a loaded list.
        playlistexpander.shuffleMode = getPlaylistMode();
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistexpander.ownerClassName = getClass().getName();
        // The static slot is filled before the EXPAND request is started.
        Radio257858_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257858_track_files);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257858_track_titles);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257858_track_descriptions);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257858_track_types);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257858_playlist.json");
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh spinner. It stops on PLAYLIST_EXPANDED, or on an ERROR broadcast
        // whose status is ERROR_EXPANDING.
        updateRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. The scroll position saved
     * by savePlaybackState is then restored.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257858));
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistadapter != null)
            {
                playlistadapter.setPlaylist(playlist);
            }
        }
        // listIndex is written by savePlaybackState, and 0 is used when nothing was saved yet.
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null)
        {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(i);
            }
        }
        if (playlist == null || audioService == null)
        {
            return;
        }
        if (autoPlayTrack >= 0)
        {
            // Example: with the service paused on this same playlist the condition is false, so
            // the paused track stays paused. autoPlayTrack is still cleared.
            boolean flag = playlist.matches(audioService.getPlaylist());
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist. Active playback is never replaced.
            if (audioService.isStopped() || audioService.isPaused() && !flag)
            {
                playTrack(autoPlayTrack);
            }
            // Consumed even if nothing was played, so it cannot fire later.
            autoPlayTrack = -1;
        } else
        {
            if (!needsAutoPlay)
            {
                return;
            }
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
            {
                playTrack(0);
            }
        }
        // Reached after either auto-play path once playlist and service both exist, so the flag
        // can fire only once.
        needsAutoPlay = false;
    }

    /**
     * A named preferences file for PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity's own getPreferences(0) file, which holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.braralio.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the saved mode, else the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode shufflemode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (shufflemode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Saves the first fully visible row (-1 when none, stored as 0) with the player state and
     * current track index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
            {
                i = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", i);
                    if (playlist != null)
                    {
                        // Stored by enum name, so playerState must be non-null here or name()
                        // throws.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the refresh action in onOptionsItemSelected
                    // can rely on listIndex being stored before expandPlaylist starts.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its list matches this screen's list. Broadcast
     * handling, button state and previous or next routing all depend on it.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 write-settings access is granted at install, so no runtime check is needed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as cellular. Only PHONE_TYPE_NONE (0) marks a device
     * without a phone radio.
     */
    private boolean isCellularDevice()
    {
        // "phone" is the TELEPHONY_SERVICE name.
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    /**
     * If the options menu does not exist yet, the request is remembered, and onCreateOptionsMenu
     * starts the spinner.
     */
    private void updateRefreshProgress()
    {
        boolean flag;
        if (refreshMenuItem != null)
        {
            // Expanding the refresh item's action view shows the spinner in the menu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        } else
        {
            flag = true;
        }
        startProgressWhenReady = flag;
    }

    /**
     * Also clears the deferred request, so a menu created later does not start the spinner again.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Changes nothing unless the service is playing this screen's playlist. The progress loop
     * starts only while playing.
     */
    private void updateFromService()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.isActive())
            {
                // The title is taken from the service only when the view has not been resolved
                // yet. Later changes come through broadcasts.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int i = audioService.getPosition();
                String s;
                if (i != -1)
                {
                    s = TimeFormatter.format(i);
                } else
                {
                    s = "0:00";
                }
                setCurrentTimeText(s);
                // The loop is posted on the time label. Without the label no loop starts, and it
                // runs only while the service is playing.
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                setCurrentTimeText("0:00");
            }
            // Runs even when the service is not active, so a stopped service shows the play
            // button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager's static slot before starting the SAVE request for
     * the same file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.braralio.radio.Radio257858.PlaylistManager.action.SAVE", null, this, Radio257858_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257858_playlist.json");
        Radio257858_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A row tap plays that row through playTrack, which moves the cursor and sends the play intent
     * to the bound service.
     */
    @Override
    public final void onItemClick(int i)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids here must match the cases in onContextItemSelected, and each item id is the row
     * index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i)
    {
        AudioItem audioItem;
        if (playlist != null && playlist.isValidIndex(i)) {
            audioItem = playlist.getItem(i);
        } else {
            return;
        }
        if (audioItem != null) {
            contextmenu.setHeaderTitle(audioItem.title);
            // Track info (group 6) is offered only for a real item. Without one the header falls
            // back to the generic audio_context_menu_title.
            contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
        } else {
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone option appears only on devices with a phone radio, matching the check in
        // setAsSound.
        if (ringtoneEnabled && isCellularDevice()) {
            contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio257858_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes "material" to the static parentChecker, which every instance of this screen
        // shares.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If access is now granted, the
     * stored request continues with the storage permission step.
     */
    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        if (i == 50)
        {
            if (canWriteSettings())
            {
                // Both pending values must still be set. A request dropped earlier, for instance
                // by Cancel, left -1 and nothing resumes.
                if (pendingRequestCode != -1 && pendingRequestIndex != -1)
                {
                    applySoundWithPermission(pendingRequestCode, pendingRequestIndex);
                }
            } else
            {
                // Access is still denied, so the stored request is dropped.
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        int j = v.getId();
        // Play resumes at the playlist's current index, or 0 without a playlist.
        if (j == R.id.play)
        {
            if (audioService != null)
            {
                // This screen's playlist is handed to the service before playing, even if the
                // service was playing another list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int l = 0;
                if (playlist != null)
                {
                    l = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", l);
                playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if (j == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and stop are sent as start intents with the service's own actions, not as
                // direct method calls.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else
        if (j == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else
        if (j == R.id.prev)
        {
            // Previous and next go to the service when it plays this screen's playlist. Otherwise
            // only the local cursor moves and the list is redrawn.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else
            if (playlist != null)
            {
                // previous and advance only move the local cursor. Nothing starts playing until
                // the user presses play.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (j == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else
            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (j == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and shows the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else
        if (j == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Dispatches context menu items. The group id chooses the action and the item id is the
     * playlist row index set in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        // -1 is not a row index, so the item is passed to the superclass.
        if (i == -1)
        {
            return super.onContextItemSelected(menuitem);
        }
        Intent intent;
        switch (menuitem.getGroupId())
        {
        case 6:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(i);
                if (audioItem != null)
                {
                    audioItem.type.isStream();
                    // Storing the item and then showing dialog 3 starts the fetch, because
                    // onPrepareDialog(3) reads pendingInfoItem.
                    pendingInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;

        case 1:
            if (ringtoneEnabled)
            {
                // Setting a system sound needs the write-settings grant first. After that,
                // applySoundWithPermission still checks storage access.
                if (canWriteSettings())
                {
                    applySoundWithPermission(1, i);
                    return true;
                } else
                {
                    // The code and row are stored and resumed from onActivityResult with request
                    // code 50 once access is granted.
                    requestWriteSettingsPermission(1, i);
                    return true;
                }
            }
            // A disabled option falls through to the final return true.
            break;

        case 2:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    applySoundWithPermission(2, i);
                    return true;
                } else
                {
                    requestWriteSettingsPermission(2, i);
                    return true;
                }
            }
            break;

        case 3:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    applySoundWithPermission(3, i);
                    return true;
                } else
                {
                    requestWriteSettingsPermission(3, i);
                    return true;
                }
            }
            break;

        case 4:
            if (shareEnabled)
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null)
                    {
                        String shareText = listeningText(audioItem);
                        if (shareText.length() == 0)
                        {
                            shareText = getString(R.string.listening_to, new Object[] {
                                StationNames.getName(this, listeningIconIndex)
                            });
                        }
                        // ACTION_SEND with text/plain lets the user choose any app that accepts
                        // shared text.
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else
                    {
                        intent = null;
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    intent = null;
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
            break;

        // Groups 14 and 15 both play the row, the same as a row tap.
        case 14:
        case 15:
            playTrack(i);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        case 16:
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return true;
            }
            break;

        case 17:
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return true;
            }
            break;

        case 18:
        {
            if (audioService == null || playlist == null)
            {
                break;
            }
            boolean updateAdapter = false;
            // The current track's player is reset as well as its stored progress. Any other row
            // only gets its stored progress set to 0.
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.reset();
                if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(i), 0);
                }
                updateAdapter = true;
            } else
            if (audioCacheService != null)
            {
                audioCacheService.setProgress(playlist.getUri(i), 0);
                updateAdapter = true;
            }
            if (updateAdapter)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                    return true;
                }
            }
            break;
        }

        case 19:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(i);
                if (audioItem != null)
                {
                    // With the cache service bound the call goes direct. Otherwise an intent
                    // starts the service to do the same.
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCache(audioItem.uri);
                        return true;
                    }
                    Intent deleteIntent = new Intent("com.braralio.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                    return true;
                }
            }
            break;

        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(i);
                if (audioItem != null)
                {
                    // Cancelling needs the bound cache service. When unbound, the option does
                    // nothing but is still reported as handled.
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;

        case 12:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(i);
                // Only cacheable, non-stream items are queued, the same rule CacheSyncTask applies
                // before queueing again.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.queueDownload(audioItem.uri);
                        return true;
                    }
                    Intent downloadIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                    // AUTOPLAY false marks a plain download, unlike group 11, which passes true
                    // with a play intent.
                    downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            break;

        case 11:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(i);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream())
                {
                    // Each PendingIntent gets its own request code from IdGenerator.
                    // PendingIntents with the same code and an equal intent would be merged into
                    // one.
                    int j = IdGenerator.next();
                    Playlist autoPlayList = playlist;
                    String s = audioItem.title;
                    // This PLAY intent runs only after the download completes. It carries the row
                    // index, playlist id, manager prefix and title so the service can play without
                    // this screen.
                    Intent playIntent = new Intent("com.braralio.radio.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", i);
                    playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                    if (autoPlayList != null)
                    {
                        playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", autoPlayList.id);
                    }
                    playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio257858_PlaylistManager.getPackagePrefix());
                    if (s != null && !s.isEmpty())
                    {
                        playIntent.putExtra("com.braralio.radio.extra.TITLE", s);
                    }
                    // A nested load intent lets the service reload the saved playlist file itself.
                    Intent loadIntent = Radio257858_PlaylistManager.createLoadIntent(this, "Radio257858_playlist.json");
                    // The load intent gets its own PendingIntent with a fresh request code, so it
                    // travels as an extra inside the play intent.
                    playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingintent = PendingIntent.getService(this, j, playIntent, 0);
                    if (pendingintent != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, pendingintent);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", pendingintent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    } else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuitem);
        }
        // Known groups whose checks fail still end here and report the item as handled.
        return true;
    }

    /**
     * On API 23 and later, opens the system write-settings screen for this package. The answer
     * arrives in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int i)
            {
                switch (i)
                {
                default:
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                    break;

                case -2:
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                    break;

                // -1 is BUTTON_POSITIVE. The pending values are kept for onActivityResult, while
                // every other outcome clears them.
                case -1:
                    Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package: uri opens the settings screen for this application's package.
                    settingsIntent.setData(Uri.parse((new StringBuilder("package:")).append("com.braralio.radio").toString()));
                    startActivityForResult(settingsIntent, 50);
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    /**
     * Builds the control bar and list, restores saved state, then loads the playlist through the
     * manager or builds it in place. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257858_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            // The controls layout replaces the stub. If inflation gives no view, the stub is
            // hidden.
            viewstub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            viewstub.setInflatedId(-1);
            View view = viewstub.inflate();
            if (view == null)
            {
                viewstub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (listeningIconIndex == -1)
        {
            listeningIconIndex = StationNames.getDefaultId(this);
        }
        // True when a pending info request was restored from the saved state.
        boolean flag = false;
        if (bundle != null)
        {
            // Keys must match those written in onSaveInstanceState.
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                flag = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            scrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                // The restored title shows before the service connects and sends fresh text.
                setTrackTitle(statusText);
            }
            // The spinner and refresh-item flags are restored so onCreateOptionsMenu rebuilds the
            // menu the same way after recreation.
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start. After recreation autoPlayTrack keeps its
        // constructor value -1, so a launch track cannot replay.
        if (intent != null && bundle == null)
        {
            // -1 means no auto-play track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is off here, so on a fresh start only an AutoPlayTrack extra starts
        // playback.
        needsAutoPlay = false;
        // A load already running, such as after rotation, is not started twice.
        if (!Radio257858_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable list is loaded from the saved JSON through the manager and answered by
            // broadcast, instead of being built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257858_track_types, R.array.Radio257858_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long l = 0L;
                // Uses the one-day maximum age, but passes 0 while an info dialog or fetch is
                // being restored.
                if (!showingTrackInfo && !flag)
                {
                    l = 86400000L;
                }
                loadPlaylistService(l);
            } else
            {
                // A list that cannot be expanded is built directly from the resource arrays and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio257858/radio_playlist_974051_650123_257858";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Radio257858_track_files, R.array.Radio257858_track_titles, R.array.Radio257858_track_descriptions, R.array.Radio257858_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        } else
        {
            // On a fresh start these flags come from the resources, and on a restart from the
            // bundle.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257858_track_types, R.array.Radio257858_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand still running shows the spinner, which PLAYLIST_EXPANDED or an expand
            // error will stop.
            if (Radio257858_PlaylistManager.isExpanding(this))
            {
                updateRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 takes the text colour from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the progress shown while they are fetched.
     * Cancelling dialog 3 cancels the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        switch (i)
        {
        default:
            return super.onCreateDialog(i);

        case 2:
            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
            // children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    // Closing by OK or by cancel clears the flag, so onPrepareDialog and
                    // onSaveInstanceState stop treating the dialog as open.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }
            }).create();

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Only a fetch still in progress is cancelled and its pending item dropped.
                    // With infoTask already null, the cancel only closes the dialog.
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressdialog;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // 2 is SHOW_AS_ACTION_ALWAYS.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for an expandable playlist. A spinner requested before the
        // menu existed starts here.
        if (needRefreshAction)
        {
            // If the menu has no refresh item this stays null, and updateRefreshProgress only sets
            // the flag again.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                updateRefreshProgress();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout as onCreate.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Stops the info fetch and the blink task and drops the service reference, which also
        // makes isPlayingPlaylist false from here on.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        if (blinkTask != null)
        {
            blinkTask.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        boolean flag = false;
        if (i == R.id.goto_current_track)
        {
            // This option always shows no_current_track and changes nothing.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            flag = true;
        } else
        if (i == R.id.refresh)
        {
            // Saves the scroll position before the list is rebuilt so refreshList can restore it.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            flag = true;
        } else
        if (i == R.id.share)
        {
            String s = "";
            // Active playback supplies the now-playing text and the item's uri. Otherwise the
            // current playlist item is used, and finally the station name.
            boolean isPlaying = audioService != null && audioService.isActive();
            AudioItem audioItem;
            if (isPlaying) {
                String nowPlayingText = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as if it were a track name.
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                    s = getString(R.string.listening_to, nowPlayingText);
                }
                audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }
                    s = s + audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // An index of -1 means no current item, and the text then falls back to the
                // station name below.
                audioItem = playlist.getCurrentItem();
                s = listeningText(audioItem);
            }
            if (s.length() == 0) {
                s = getString(R.string.listening_to, StationNames.getName(this, listeningIconIndex));
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", s);
            startActivity(shareIntent);
            flag = true;
        } else if (i == R.id.shuffle_mode_off)
        {
            // The menu's shuffle and repeat choices pass no message, so no toast appears for them.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (i == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (i == R.id.repeat_mode_off)
        {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                flag = true;
            }
        } else if (i == R.id.repeat_mode_single)
        {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                flag = true;
            }
        } else if (i == R.id.repeat_mode_all)
        {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                flag = true;
            }
        } else if (i == R.id.stop)
        {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            flag = true;
        }
        // Unmatched items and the shuffle entries, which leave flag false, go on to the
        // superclass.
        if (!flag)
        {
            if (super.onOptionsItemSelected(menuitem))
            {
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return true;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position and player state each time the screen leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        // Dialog 2 is filled from the trackInfo fields. An empty section hides its heading, rule
        // and text.
        super.onPrepareDialog(i, dialog);
        if (i == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textview != null)
                {
                    String s1;
                    // Example: a null or empty title shows track_has_no_title instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        s1 = trackInfoTitle;
                    } else
                    {
                        s1 = getString(R.string.track_has_no_title);
                    }
                    textview.setText(s1);
                }
                View view1 = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view1 != null)
                    {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view1 != null)
                    {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View view3 = trackInfoView.findViewById(R.id.album_heading);
                View view4 = trackInfoView.findViewById(R.id.album_line);
                TextView textview1 = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view3 != null)
                    {
                        view3.setVisibility(View.VISIBLE);
                    }
                    if (view4 != null)
                    {
                        view4.setVisibility(View.VISIBLE);
                    }
                    if (textview1 != null)
                    {
                        textview1.setText(trackInfoAlbum);
                        textview1.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view3 != null)
                    {
                        view3.setVisibility(View.GONE);
                    }
                    if (view4 != null)
                    {
                        view4.setVisibility(View.GONE);
                    }
                    if (textview1 != null)
                    {
                        textview1.setVisibility(View.GONE);
                    }
                }
                View view5 = trackInfoView.findViewById(R.id.year_heading);
                View view6 = trackInfoView.findViewById(R.id.year_line);
                TextView textview2 = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view5 != null)
                    {
                        view5.setVisibility(View.VISIBLE);
                    }
                    if (view6 != null)
                    {
                        view6.setVisibility(View.VISIBLE);
                    }
                    if (textview2 != null)
                    {
                        textview2.setText(trackInfoYear);
                        textview2.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view5 != null)
                    {
                        view5.setVisibility(View.GONE);
                    }
                    if (view6 != null)
                    {
                        view6.setVisibility(View.GONE);
                    }
                    if (textview2 != null)
                    {
                        textview2.setVisibility(View.GONE);
                    }
                }
                View view7 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View view8 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textview3 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view7 != null)
                    {
                        view7.setVisibility(View.VISIBLE);
                    }
                    if (view8 != null)
                    {
                        view8.setVisibility(View.VISIBLE);
                    }
                    if (textview3 != null)
                    {
                        textview3.setText(trackInfoShoutcast);
                        textview3.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view7 != null)
                    {
                        view7.setVisibility(View.GONE);
                    }
                    if (view8 != null)
                    {
                        view8.setVisibility(View.GONE);
                    }
                    if (textview3 != null)
                    {
                        textview3.setVisibility(View.GONE);
                    }
                }
                View view9 = trackInfoView.findViewById(R.id.description_heading);
                View view10 = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (view9 != null)
                    {
                        view9.setVisibility(View.VISIBLE);
                    }
                    if (view10 != null)
                    {
                        view10.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is restored only when the description is shown. With no
                        // description the dialog keeps its current scroll.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog has laid out its text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                        return;
                    }
                } else
                {
                    if (view9 != null)
                    {
                        view9.setVisibility(View.GONE);
                    }
                    if (view10 != null)
                    {
                        view10.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else
        if (i == 3)
        {
            final AudioItem infoItem = pendingInfoItem;
            if (infoItem != null)
            {
                // A stream whose uri last failed skips the network call and shows empty stream
                // info at once.
                if (infoItem.type.isStream())
                {
                    if (isNewHtml(infoItem.uri))
                    {
                        // Kept set while the stream fetch runs, so onSaveInstanceState can write
                        // it out.
                        pendingInfoItem = infoItem;
                        StreamInfoTask streaminfotask = new StreamInfoTask(new Radio257858StreamInfoListener(this, infoItem));
                        infoTask = streaminfotask;
                        streaminfotask.execute(new String[] {
                            infoItem.uri
                        });
                        return;
                    }
                    showTrackInfo(infoItem, ShoutcastInfo.empty());
                    return;
                }
                pendingInfoItem = infoItem;
                TrackInfoCallback trackInfoListener = new Radio257858TrackInfoCallback(this, infoItem);
                // Asset paths are prefixed with the playlist folder, for example folder "music"
                // and uri "a.mp3" give "music/a.mp3".
                if (infoItem.isAsset())
                {
                    // Asset and remote items share one TrackInfoCallback, and only the task that
                    // reads the tags differs.
                    AssetInfoTask assetinfotask = new AssetInfoTask(trackInfoListener);
                    infoTask = assetinfotask;
                    try
                    {
                        String uri = infoItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String s = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetinfotask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(s)
                        });
                        return;
                    }
                    catch (IOException ioexception)
                    {
                        // If the asset cannot be opened, the pending state is cleared and the
                        // fallback shows title and description only.
                        ioexception.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Radio257858TrackInfoFallback(this, infoItem));
                        }
                        return;
                    }
                }
                // Any other non-stream item is fetched by uri through RemoteInfoTask.
                RemoteInfoTask remoteinfotask = new RemoteInfoTask(trackInfoListener);
                infoTask = remoteinfotask;
                remoteinfotask.execute(new String[] {
                    infoItem.uri
                });
                return;
            }
            // No pending item is left to fetch. The progress dialog is closed on a later message,
            // not inside this callback, and the failure is reported in a toast.
            if (handler != null)
            {
                handler.post(new Radio257858TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Permission codes 1, 2 and 3 map to sound types 1, 2 and 4 as in applySoundWithPermission.
     * results[0] == 0 means granted.
     */
    @Override
    public void onRequestPermissionsResult(int i, String as[], int results[])
    {
        switch (i)
        {
        case 2:
            if (results.length > 0 && results[0] == 0)
            {
                // pendingRequestIndex is the row stored by applySoundWithPermission before the
                // prompt appeared.
                setAsSound(pendingRequestIndex, 2);
            }
            break;

        case 1:
            if (results.length > 0 && results[0] == 0)
            {
                setAsSound(pendingRequestIndex, 1);
            }
            break;

        case 3:
            if (results.length > 0 && results[0] == 0)
            {
                setAsSound(pendingRequestIndex, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(i, as, results);
            break;
        }
        // Cleared on every outcome, including denial and unknown codes.
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist reloads on restart. An EXPANDED status rebuilds it, and a
        // SAVED status reloads the file with a one-day maximum age.
        if (!playlistExpandable)
        {
            return;
        }
        AdHelper.refresh();
        // readStatus gives the manager's last recorded outcome. Any status other than EXPANDED or
        // SAVED leaves the current playlist in place.
        PlaylistStatus playliststatus = Radio257858_PlaylistManager.readStatus(this);
        if (playliststatus == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
            return;
        }
        if (playliststatus == PlaylistStatus.SAVED)
        {
            loadPlaylistService(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set here and cleared again in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The pending info item is saved so onCreate can run the fetch again.
        if (pendingInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        // Remembering the last failing uri keeps a recreated screen from fetching that stream's
        // info again.
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing. Otherwise the last
        // stored value is kept.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                scrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", scrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Read again on every start, so a changed preference applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds at most once until onStop clears both flags.
        if (!serviceBound && !bindingRequested)
        {
            bindingRequested = true;
            Intent intent = new Intent("com.braralio.radio.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 3 is the same value this class assigns to audioService.playerType.
            intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the audio service; cacheServiceConnection takes it from there.
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only once and only with the local broadcast manager. onStop
        // unregisters it and sets it back to null.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.braralio.radio.Radio257858.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.braralio.radio.Radio257858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.braralio.radio.Radio257858.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.braralio.radio.Radio257858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.braralio.radio.Radio257858.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Does nothing until the service is bound, and the connection callback calls it again once
        // it is.
        updateFromService();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves the playlist unless a save is already running.
        if (playlistExpandable && !Radio257858_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            // Unlike audioCacheService, audioService is kept until onDestroy.
            audioCacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        // -1 means no swatch was found. The background is then left as it is and only the colours
        // are applied.
        if (i != -1)
        {
            toolbarSwatch = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null)
            {
                linearlayout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColors(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout the superclass shows. onCreate relies on it containing the recycler,
        // music_controls and contentAdLayout ids.
        setContentView(R.layout.audio_main);
    }

    /**
     * Set by cacheServiceConnection and cleared in onStop, so it is null while unbound.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set by audioServiceConnection and cleared only in onDestroy, so it can outlive an unbind.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * Toggles timeCurrentView while paused. It is started on Paused and stopped on other states
     * and in onDestroy.
     */
    private BlinkTimer blinkTask;
    private boolean bindingRequested;
    private boolean alarmEnabled;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private boolean notificationEnabled;
    private boolean ringtoneEnabled;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    private boolean titleBlinkState;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. It is saved across recreation and applied
     * in onPrepareDialog.
     */
    int scrollY;
    /**
     * The fields shown by dialog 2. They are filled by showTrackInfo, the track-info callbacks or
     * the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item dialog 3 is fetching. It is non-null only while a fetch is pending and is saved so
     * onCreate can restore it.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info task, cancelled when dialog 3 is cancelled or the screen is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last stream whose info fetch failed, as compared by isNewHtml. It survives
     * recreation through the bundle.
     */
    volatile String lastBadHtml;
    private static boolean initialFlag = true;
    /**
     * This screen's list. After onServiceConnected adopts it, it can be the same object as the
     * service's list.
     */
    private Playlist playlist;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private boolean playlistExpandable;
    private boolean needsAutoPlay;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while dialog 2 is open. onSaveInstanceState reads the scroll offset only then.
     */
    boolean showingTrackInfo;
    /**
     * Non-null only when the menu contains the refresh item, as set in onCreateOptionsMenu.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the menu existed, acted on by onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private Toast toast;
    private CacheTask pendingTrackLoader;
    private PlayerType playerType;
    /**
     * Code 1, 2 or 3 of a sound request waiting on a permission, or -1 when none is pending.
     */
    private int pendingRequestCode;
    /**
     * Row index of that request, or -1 when none is pending.
     */
    private int pendingRequestIndex;
    private int toolbarColor;
    private int toolbarTint;
    private boolean serviceBound;
    /**
     * The last title given to setTrackTitle, saved across recreation.
     */
    private String statusText;
    private int toolbarSwatch;
    private Handler handler;
    private int displayRotation;
    /**
     * Track to play once the service connects, taken from the AutoPlayTrack launch extra, or -1
     * when none.
     */
    private int autoPlayTrack;
    /**
     * Station index used for the share text when no track text is available.
     */
    int listeningIconIndex;
    private Runnable progressUpdater;
}
