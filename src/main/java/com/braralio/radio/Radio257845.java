/*
 * Runs one radio station screen: a RecyclerView lists the station's tracks, with play, pause and
 * stop controls above it. The playlist is either built straight from resource arrays or loaded and
 * expanded by Radio257845_PlaylistManager, which hands results back through a static slot and
 * local broadcasts. onStart binds AudioService and AudioCacheService and registers three broadcast
 * receivers; onStop saves, unbinds and unregisters them. The audio service connection reconciles
 * its playlist with this screen's and consumes any pending auto-play, while the receivers keep the
 * title, time, seek bar and play/pause buttons in step with the service.
 */
package com.braralio.radio;

import android.Manifest;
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
import android.content.pm.PackageManager;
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
 * Activity for one station's track list. It acts as its own click listener for the control buttons
 * and as the PlaylistAdapter's row-click and context-menu listener. The playlist field, the bound
 * audioService and several flags are shared across lifecycle callbacks, receivers and service
 * connections, all of which run on the main thread apart from CacheSyncTask.doInBackground.
 */
public class Radio257845 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /*****************************************************************************
     *
     * Inner classes
     *
     ****************************************************************************/

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playback broadcasts from AudioService. Nothing is updated unless the service is
     * playing a playlist that matches this screen's, so events about another screen's playlist
     * never touch these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingCurrentPlaylist is true only when audioService and playlist are both
            // non-null and the playlists match, so every branch below may use audioService safely
            // except where it checks again.
            if (isPlayingCurrentPlaylist()) {
                if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.braralio.radio.extra.STATE");
                    intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the exact name of a PlayerState constant;
                    // Enum.valueOf throws on a null or unknown name, and this receiver does not
                    // catch it.
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        // A new track is starting: the title is taken from the service, the pause
                        // button is shown, any blinking stops and the seek bar and time restart at
                        // 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // The title is blanked only when it is not already the "no track" text, so
                        // that placeholder stays visible after playback stops.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // refreshPlaybackUi also posts progressRunnable, which then keeps the time
                        // and seek bar moving once a second while playback lasts.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused playback shows the play button and makes the current time blink
                        // via BlinkTimer.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows, so the adapter can mark the playing,
                    // paused or stopped row; recyclerView is set in onCreate and is assumed
                    // non-null here.
                    RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                    if (currentAdapter != null) {
                        currentAdapter.notifyDataSetChanged();
                    }
                } else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    // seekBar is only looked up by resetProgress and is dropped in onStop, so it
                    // can be null even though the layout has one; the time text is updated either
                    // way.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A missing or empty text is replaced by the "no track" string. For example,
                    // text "Artist - Song" arriving while the service reports Stopped and the
                    // title shows something other than "no track" becomes an empty title instead.
                    String text = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) &&
                                (audioService.getState() == AudioService.PlayerState.Stopped) &&
                                (statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.braralio.radio.broadcast.ERROR".equals(action)) {
                    // Error messages are written into the title line; a broadcast without a
                    // message leaves the title unchanged.
                    String message = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.braralio.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives results of the playlist manager's load, expand and save work and swaps the returned
     * playlist into this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.braralio.radio.Radio257845.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded from a file
                boolean replacing = false;
                // replacing must be worked out before the playlist field is swapped below, because
                // afterwards matches would compare against the new list. A service that holds no
                // playlist at all also counts as replacing.
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)))) {
                    replacing = true;
                }
                // The repeat and shuffle modes are read before the swap and copied onto the new
                // playlist, so a loaded file cannot change them; getPlaylistMode prefers the
                // stored preference.
                Playlist.RepeatMode repeatMode = getRepeatModeOf();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes the playlist through its static current-playlist slot rather
                // than the intent; a null slot leaves the current playlist in place.
                Playlist newPlaylist = Radio257845_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the view refresh so the new playlist already
                    // points at the service's current track when the adapter draws it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The freshly loaded playlist is written back to the same file through the
                    // manager.
                    savePlaylist();
                    // Only when the service held no playlist or a matching one does it get the new
                    // instance; a service busy with another playlist keeps it.
                    if (replacing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Re-entering a paused session must resume the blinking time, which
                    // refreshPlaybackUi alone does not start.
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.braralio.radio.Radio257845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist must first be expanded
                expandPlaylist();
            } else if ("com.braralio.radio.Radio257845.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, but no save is sent here because
                // expandPlaylist asks the manager to save after expanding.
                boolean replacing = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)))) {
                    replacing = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeOf();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio257845_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (replacing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.braralio.radio.Radio257845.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved to a file
            } else if ("com.braralio.radio.Radio257845.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only an
                // expansion error has a visible effect, which is stopping the spinner.
                String statusStr = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background task that walks the playlist and brings each item's cache record in line with the
     * files on disk and with the service's playback state. It returns a Boolean saying whether any
     * record changed, and onPostExecute redraws the list when it did. The activity field must be
     * set before execute is called.
     */
    final class CacheSyncTask extends AsyncTask {

        /*****************************************************************************
         *
         * Overridden superclass methods
         *
         ****************************************************************************/

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set to true whenever a cache record is changed, and only then does the list get
            // redrawn.
            boolean result = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Make sure that every item in the playlist is properly reflected in the cache
                boolean enableCacheWriting = CacheSettings.isCacheEnabled();
                boolean useQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentTrack is AudioItem.empty()
                    // rather than null, so item.matches below always has an object to compare
                    // against.
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingThis ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // The loop checks isCancelled on every item so onStop's cancel(true) ends the
                    // walk early.
                    for (int i = 0; (i < numItems) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean currentAudioItem = item.matches(currentTrack);
                            if (activity.audioCacheService.containsItem(key)) {
                                // Item is in the cache database
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A record marked downloaded is cleared when cache writing is
                                // disabled or its file is gone; with writing disabled a present
                                // file counts as missing.
                                if (cacheItem.downloaded) {
                                    // Item indicates that it has been downloaded
                                    if (!(enableCacheWriting && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        // The file doesn't exist; remove cache information for it
                                        activity.audioCacheService.setDownloaded(key, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableCacheWriting && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        // The file doesn't exist; remove cache information for it
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // state is read from the CacheItem fetched above, before any
                                // setStatus calls in this iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are re-queued only when auto-download is on, and
                                // never for live streams or items that are not cacheable.
                                if (useQueue && (state == CacheItem.CacheState.QUEUED)) {
                                    // The item shows as queued
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // Restart the download
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        ((!playingThis) || (!currentAudioItem))) {
                                    // Item appears to be playing but is not the current track
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state; a stopped service leaves its record as it
                            // is.
                            if ((playingThis) && (currentAudioItem)) {
                                // Currently-playing item is this one
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // The player service is not running; only update items that indicate they are
                    // downloaded but are in fact not
                    int numItems = activity.playlist.size();
                    for (int i = 0; (i < numItems) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.containsItem(key)) {
                                // Item is in the cache database
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A downloaded record whose file is present needs no change and
                                // skips the result flag via continue.
                                if (cacheItem.downloaded) {
                                    if (enableCacheWriting && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // The file doesn't exist; remove cache information for it
                                    activity.audioCacheService.setDownloaded(key, false);
                                } else {
                                    // Records that are neither flagged nor in DOWNLOADED state are
                                    // left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enableCacheWriting && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        // The file doesn't exist; remove cache information for it
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the two updates above, so result means
                                // a record really changed.
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The result is boxed so onPostExecute can unbox it; doInBackground returns a Boolean
            // on every path.
            return new Boolean(result);
        }

        /**
         * The cast relies on doInBackground returning a Boolean; a cancelled task never redraws
         * even if records changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean itemsChanged = ((Boolean) result).booleanValue();
            if ((!isCancelled()) && (itemsChanged)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The activity whose playlist and services the task reads; it must be assigned by the
         * creator before execute.
         */
        Radio257845 activity;
    }

    /*****************************************************************************
     *
     * Constants
     *
     ****************************************************************************/

    /** The key used for the most recent list index */
    private static final String PREFS_LIST_INDEX = "listIndex";
    /** The key used for the current player track's state. */
    private static final String PREFS_PLAYER_STATE = "playerState";
    /** The key used for the current player track. */
    private static final String PREFS_CURRENT_TRACK = "currentTrack";

    /** The code for a request to be allowed to write system settings. */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /** The id of the track info dialog. */
    private static final int DIALOG_TRACKINFO = 2;
    /** The id of the progress dialog shown while track info is fetched. */
    private static final int DIALOG_PROGRESS_WHEEL = 3;

    /*****************************************************************************
     *
     * Member variables
     *
     ****************************************************************************/

    private static boolean playerControlsEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /** The permission request code (1 ringtone, 2 notification sound, 3 alarm sound). */
    private int permissionRequestCode = -1;
    /** The index of the track waiting to be set as a ringtone. */
    private int pendingTrackIndex = -1;

    /** A Toast that is usually reused */
    private Toast toast = null;
    /** The broadcast manager used to send and receive intents between activity and service. */
    private LocalBroadcastManager broadcastManager;

    /** Task that synchronizes the cache with the items in the current playlist. */
    private CacheSyncTask syncTask;

    /** A text view containing information about the current track. */
    private TextView trackTitleView;
    /** A seek bar containing the currently-playing position. */
    private SeekBar seekBar;
    /** A text view containing the current playback time. */
    private TextView currentTimeView;
    /** The play button. */
    private ImageButton playButton;
    /** The pause button. */
    private ImageButton pauseButton;
    /** The stop button. */
    private ImageButton stopButton;
    /** Manages the streaming audio service. */
    private AudioService audioService;
    /** "True" if the audio service is currently bound. */
    private boolean serviceBound = false;
    /** "True" if the audio service has been requested to bind. */
    private boolean serviceBindRequested = false;
    /** Manages the audio caching service. */
    private AudioCacheService audioCacheService;
    /** "True" if the audio cache service is currently bound. */
    private boolean cacheServiceBound;
    private CacheTask cacheObserver;
    /** Receiver for AudioService broadcasts. */
    private AudioServiceReceiver audioServiceReceiver;
    /** Receiver for SetRingtoneService broadcasts. */
    private SetRingtoneReceiver setRingtoneReceiver;
    /** Receiver for PlaylistManager broadcasts. */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /** Currently-playing status text, if any. */
    private String statusText;

    /** Background color of the toolbar header. */
    private int toolbarColor;
    /** Text color of the toolbar header. */
    private int textColor = -536870913;
    /** Secondary text color of the toolbar header. */
    private int secondaryColor = -536870913;
    /** Accent color (-1 if not initialized). */
    int accentColor = -1;

    /** A view that holds the track info dialog UI. */
    private View trackInfoView;
    /** The scroll position of {@link #trackInfoView}'s inner scroll view. */
    int trackInfoScrollY;
    /** The track title to be displayed in the track info dialog. */
    String trackInfoTitle;
    /** The album to be displayed in the track info dialog. */
    String trackInfoAlbum;
    /** The artist to be displayed in the track info dialog. */
    String trackInfoArtist;
    /** The year to be displayed in the track info dialog. */
    String trackInfoYear;
    /** The ShoutCAST information to be displayed in the track info dialog. */
    String trackInfoShoutcast;
    /** The description to be displayed in the track info dialog. */
    String trackInfoDescription;
    /** "True" if the track info dialog is displaying. */
    boolean showingTrackInfo;
    /** The item for which track info is being fetched. */
    AudioItem pendingTrackInfoItem;
    /** The task to retrieve track information. */
    TrackInfoTask pendingTask;
    /** The HTML used for the last track that failed to provide track information. */
    volatile String lastBadHtml;

    /** "True" if the time indicator is supposed to be visible. */
    private boolean timeVisible = false;

    /**
     * True when the track resources can be expanded by the playlist manager. It decides between
     * loading from file and building in onCreate, whether onStop saves, and whether onRestart
     * reloads; it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /** "True" if the first track should be played once the playlist is ready. */
    private boolean autoPlayPending;
    /** "True" while the activity is being recreated for a configuration change. */
    private boolean configurationChanging;

    /**
     * Created in onCreate; many methods below call recyclerView.getAdapter() without a null check
     * and so assume onCreate has run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to restore the scroll position and to record the first fully visible row in
     * savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;

    /** The refresh menu item. */
    private MenuItem refreshMenuItem;
    /** "True" if the refresh spinner should start once the menu is created. */
    private boolean startProgressWhenReady;
    /** "True" if the refresh action is shown in the menu. */
    private boolean needRefreshAction;

    /** The playlist shown by this activity. */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These four flags gate the context menu entries and their handlers; with the values set here,
     * only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share action is pinned to the toolbar; otherwise it is removed from the menu.
     */
    private boolean showShareAsAction = true;

    /**
     * Created on the thread that builds the activity, so posted runnables run on the main thread;
     * used to move dialog work off result callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /** Index of the track to play automatically, or -1. */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it refreshes the controls, reconciles playlists and
     * then consumes any pending auto-play request; disconnect clears only serviceBound and keeps
     * the audioService reference.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService; the
            // result may be null, which the checks below allow.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
                    (audioService.getState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }
            // If the service already holds a non-empty playlist that matches this one, the screen
            // adopts the service's instance so both share one current index and state; an empty or
            // missing service playlist is replaced by this screen's; a non-matching one is left
            // untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launch intent wins over autoPlayPending; both are cleared
                // once used so reconnecting does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Each connect calls changeCache and then mergeAndDelete in
     * this order, before any other code uses the service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio257845_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /** Blinks the current time while playback is paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /** Updates the playback position once a second while playing. */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // With a seek bar the repost goes through it; otherwise through currentTimeView,
                // which setCurrentTimeText has just tried to look up.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /*****************************************************************************
     *
     * Overridden superclass methods
     *
     ****************************************************************************/

    @Override
    protected void setContentView() {
        // Inflates the shared audio layout; the station's own controls are added in onCreate
        // through a ViewStub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: controls, list, restored dialog and spinner state, then the playlist
     * either synchronously from resources or asynchronously through the playlist manager.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257845_activity_title);

        {
            // The stub is replaced by radio_controls; NO_ID makes the inflated root keep the id
            // from its own layout.
            ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
            if (viewStub != null) {
                viewStub.setLayoutResource(R.layout.radio_controls);
                viewStub.setInflatedId(View.NO_ID);
                View view = viewStub.inflate();
                if (view == null) {
                    viewStub.setVisibility(View.GONE);
                }
            }
        }

        // The buttons are looked up once and may be missing from a layout; later code null-checks
        // them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor holds whatever StationNames.getDefaultId returns, and is later passed back
        // to StationNames.getName to build the share text.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        // One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000, well inside int range, passed
        // as the load's maximum age.
        long maxCacheAge = 1000 * 60 * 60 * 24;
        // On recreation, dialog fields are restored under the same keys onSaveInstanceState
        // writes; an open or pending track info dialog drops the maximum age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                maxCacheAge = 0L;
            }
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                maxCacheAge = 0L;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is shown at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play index is read only on a fresh launch, so rotating the screen does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When no manager task is running, an expandable playlist is loaded from file (results
        // arrive as broadcasts), otherwise it is built from the resource arrays right here and
        // shown.
        if (!Radio257845_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257845_track_types, R.array.Radio257845_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(maxCacheAge);
            } else {
                // Builds the playlist from four parallel resource arrays of files, titles,
                // descriptions and types, under the station's asset folder; repeat always starts
                // OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio257845/radio_playlist_974051_650123_257845";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio257845_track_files,
                        R.array.Radio257845_track_titles,
                        R.array.Radio257845_track_descriptions,
                        R.array.Radio257845_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // There is a playlist manager task in progress
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257845_track_types, R.array.Radio257845_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257845_PlaylistManager.isExpanding(this)) {
                // Start the refresh spinner
                toggleRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to read the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Binds both services and registers the broadcast receivers each time the screen becomes
     * visible; onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bind between bindService and onServiceConnected; the
        // intent carries the START action and a player type extra to the service.
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.braralio.radio.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the audio service; cacheServiceConnection takes it from there.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent; onStop unregisters and nulls each one so the
        // next onStart registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.braralio.radio.Radio257845.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.braralio.radio.Radio257845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.braralio.radio.Radio257845.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.braralio.radio.Radio257845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.braralio.radio.Radio257845.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls up to date with a service that may already be bound.
        refreshPlaybackUi();
    }

    /**
     * Saves, cancels the cache sync, unbinds both services, unregisters receivers and drops cached
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Only file-backed playlists are saved, and not while a save is already running.
        if ((playlistExpandable) && (!Radio257845_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Both bind flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these views makes the next use look them up again; a null trackTitleView also
        // lets refreshPlaybackUi rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The share and refresh items are shown or removed according to the flags; a refresh
        // spinner requested before the menu existed is started here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAsAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only when the refresh action is needed; toggleRefreshSpinner
        // relies on it being null otherwise.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                toggleRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions; cases that set result to false also pass the item to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The share text prefers the service's now-playing text plus a shareable URI, then the
            // playlist's current item, then the station name. Example: now playing "Song" gives
            // the listening_to text for "Song", then a space, then the item's URI when it is
            // shareable.
            case R.id.share:
                String nowPlayingText = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String tempText = audioService.getNowPlayingText();
                    if ((tempText != null) && (tempText.length() > 0) &&
                            (!tempText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, tempText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasShareableUri())) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            StationNames.getName(this, accentColor));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sharingIntent);
                break;
            // Repeat choices need a playlist; without one the item is passed to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            // Shuffle choices always fall through to the superclass as well, after the mode is
            // stored.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the list position, then rebuilds the playlist through the manager and starts
            // the spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Writes the dialog, spinner and status state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the track info dialog is showing and its scroll
        // view exists.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return from the background, an expandable playlist is refreshed from the manager's last
     * status: EXPANDED expands again, SAVED reloads with a one-day limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio257845_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Records the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configurationChanging = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any running track info fetch and stops the blinker before teardown; the service
     * reference is dropped but unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the two managed dialogs. The track info view is kept in trackInfoView so
     * onPrepareDialog can fill it; the progress dialog's cancel aborts the fetch and removes the
     * dialog so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACKINFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Clearing the flag stops onSaveInstanceState from restoring the
                                // dialog after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS_WHEEL:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_WHEEL);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the
     * fetch for pendingTrackInfoItem; showing the progress dialog is what starts a fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACKINFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title falls back to the "no title" string rather than
                    // leaving the line blank.
                    textView.setText((trackInfoTitle == null) || (trackInfoTitle.length() == 0) ?
                            getString(R.string.track_has_no_title) : trackInfoTitle);
                }

                // Each optional section (artist, album, year, ShoutCAST, description) shows its
                // heading, line and text only when its value is non-empty, and hides all three
                // otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View groupView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (groupView != null) {
                        groupView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (groupView != null) {
                        groupView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                groupView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (groupView != null) {
                        groupView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (groupView != null) {
                        groupView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                groupView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (groupView != null) {
                        groupView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (groupView != null) {
                        groupView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                groupView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (groupView != null) {
                        groupView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (groupView != null) {
                        groupView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                groupView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (groupView != null) {
                        groupView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The restore scroll is posted so it runs after the dialog lays out its
                        // text; it happens only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (groupView != null) {
                        groupView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS_WHEEL) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // For live streams the stream info task runs only if the URL differs from
                // lastBadHtml; otherwise the dialog opens at once with empty ShoutCAST info.
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        StreamInfoTask.ResultListener onStreamInfoListener = new Radio257845StreamInfoListener(this, audioItem);
                        StreamInfoTask task = new StreamInfoTask(onStreamInfoListener);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoCallback onTrackInfoListener = new Radio257845TrackInfoCallback(this, audioItem);
                    // Assets are opened by path relative to the playlist folder. Example: folder
                    // "Radio257845/radio_playlist_974051_650123_257845" and uri "a.mp3" give
                    // "Radio257845/radio_playlist_974051_650123_257845/a.mp3"; an empty folder
                    // leaves the uri as it is.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(onTrackInfoListener);
                        pendingTask = assetInfoTask;
                        try {
                            String optionalPath = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = ((folder != null) && (!"".equals(folder))) ?
                                    folder + "/" + optionalPath : optionalPath;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // Show what is known about the item
                                handler.post(new Radio257845TrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(onTrackInfoListener);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed on a later loop pass
                // instead of from inside its own prepare call, and a toast tells that no info came.
                if (handler != null) {
                    handler.post(new Radio257845TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Returning from the system write-settings screen resumes the pending ringtone request if
     * permission is now granted; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setAsRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the permissionRequestCode values passed to requestPermissions;
     * code 3 maps to ringtone type 4, matching getRingtoneTypeName. The pending state is cleared
     * afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Ringtone
                        setAsRingtone(pendingTrackIndex, 1);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Notification sound
                        setAsRingtone(pendingTrackIndex, 2);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Alarm sound
                        setAsRingtone(pendingTrackIndex, 4);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /*****************************************************************************
     *
     * Interface methods
     *
     ****************************************************************************/

    @Override
    public void onClick(final View view) {
        // Dispatches control button clicks by view id.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    serviceIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the playlist's cursor moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The next repeat mode is chosen from what getRepeatModeOf returns, in the order
                // OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatModeOf();
                switch (mode) {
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
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indexes, such as a row position that is no longer valid, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id carries the
     * track index, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);

                    // Group 6 (track info) is offered only when the row has an item.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if ((ringtoneAllowed) && (hasCellularTelephony())) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundAllowed) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundAllowed) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Decodes the action from the group id and the track index from the item id; unknown groups
     * and an index of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound, first asking for the
                // write-settings permission when the system requires it.
                case 1:
                    // Set this item as the ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSystemSettings()) {
                            setAsRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    // Set this item as the notification sound
                    if (notificationSoundAllowed) {
                        if (canWriteSystemSettings()) {
                            setAsRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    // Set this item as the alarm sound
                    if (alarmSoundAllowed) {
                        if (canWriteSystemSettings()) {
                            setAsRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Shares the row's item using the same text rules as buildNowPlayingText, falling
                // back to the station name.
                case 4:
                    // Share this item
                    if (shareAllowed) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                String shareText = nowPlayingText.length() == 0 ?
                                        getString(R.string.listening_to,
                                                StationNames.getName(this, accentColor)) : nowPlayingText;
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                // Track info: storing the item and showing the progress dialog lets
                // onPrepareDialog start the fetch.
                case 6:
                    // Show information about this track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS_WHEEL);
                        }
                    }
                    break;
                // Downloads a cacheable, non-live item and then plays it. A fresh request id from
                // IdGenerator keeps each PendingIntent separate, because PendingIntents with the
                // same intent and request code would be reused rather than created anew.
                case 11:
                    // Download this item and play it when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.braralio.radio.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257845_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.braralio.radio.extra.TITLE", title);
                            }
                            Intent loadIntent =
                                    Radio257845_PlaylistManager.createLoadIntent(this,
                                            "Radio257845_playlist.json");
                            playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, requestId, playIntent, 0);
                            // Without a PendingIntent nothing could start playback after the
                            // download, so the request stops here with an error toast.
                            if (pending == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the URI, the auto-play flag and the play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pending);
                            } else {
                                // Download the item
                                Intent cacheIntent =
                                        new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", pending);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Queues a cacheable, non-live item for download without playing it.
                case 12:
                    // Download this item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                // Download the item
                                Intent cacheIntent =
                                        new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel downloading this item
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play this item
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this playlist and this row is its
                // current track.
                case 16:
                    // Pause this track
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop this track
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                // Resetting the current track also resets the service; any other track only has
                // its cached progress set to 0. Rows are redrawn when either happened.
                case 18:
                    // Reset the position of this track
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the item's cached copy, through the bound service or a DELETE intent.
                case 19:
                    // Delete this item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                // Delete the item
                                Intent cacheIntent =
                                        new Intent("com.braralio.radio.AudioCache.action.DELETE", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257845_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * A toolbar color of -1 leaves the controls' background alone; the primary text color goes to
     * applyToolbarTheme, where -1 means read it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(primaryTextColor);
    }

    /*****************************************************************************
     *
     * Private methods
     *
     ****************************************************************************/

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Always returns OFF regardless of any stored preference, so loaded or expanded playlists
     * start with repeat off.
     */
    private static Playlist.RepeatMode getRepeatModeOf() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager. An empty shell playlist
     * carrying the folder, modes and owner is placed in the manager's static slot first, then the
     * EXPAND intent sends the resource ids and asks for a save afterwards; results come back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Expand using the in-package playlist
        Intent intent =
                new Intent("com.braralio.radio.Radio257845.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(),
                        Radio257845_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio257845/radio_playlist_974051_650123_257845";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio257845_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257845_track_files);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257845_track_titles);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257845_track_descriptions);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257845_track_types);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257845_playlist.json");
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        toggleRefreshSpinner();
    }

    /**
     * Moves the playlist to the index and, when the adapter has an item there and the service is
     * known, hands the playlist to the service and starts that track.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", index);
            startService(intent);
            // A null trackTitleView makes refreshPlaybackUi take the title from the service.
            trackTitleView = null;
            // If the service is not bound, the play intent is also used to bind, so
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings page; the
     * outcome returns through onActivityResult with REQUEST_WRITE_SETTINGS. Declining or
     * cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Targets this app's own entry on the settings page.
                                intent.setData(Uri.parse("package:com.braralio.radio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Needs storage permission before setting a sound. Without it the request is made, optionally
     * after a rationale dialog, with the type as request code, and the work resumes in
     * onRequestPermissionsResult.
     */
    private void setAsRingtoneWithPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257845.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }
        // Map the request code to the ringtone type
        switch (type) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks that external storage is mounted, the index is valid, the item exists and is not a
     * live stream, and that a device without telephony is not asked for a phone ringtone, then
     * sends the item, folder and type to SetRingtoneService; results come back to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(final int trackIndex, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if ((!hasCellularTelephony()) && (type == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this,
                                    SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            ringtoneIntent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(ringtoneIntent);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only types 1, 2 and 4; any other value throws, so callers must pass the mapped type.
     */
    private String getRingtoneTypeName(final int type) {
        int stringId;
        switch (type) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, plus the URI when shareable,
     * then wraps it in listening_to. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". With no title, the URI alone is used, or an empty string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean includeArtist = (itemArtist != null) && (itemArtist.length() > 0);
                boolean includeAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                boolean includeYear = (itemYear != null) && (itemYear.length() > 0);

                if (includeArtist || includeAlbum || includeYear) {
                    itemTitle += " (";
                    if (includeArtist) {
                        itemTitle += itemArtist;
                        if (includeAlbum)  {
                            itemTitle += ", " + itemAlbum;
                        }
                        if (includeYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else {
                        if (includeAlbum) {
                            itemTitle += itemAlbum;
                            if (includeYear) {
                                itemTitle += ", " + itemYear;
                            }
                        } else {
                            if (includeYear) {
                                itemTitle += itemYear;
                            }
                        }
                    }
                    itemTitle += ")";
                }
                if (item.hasShareableUri()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
                trackTitle = itemTitle;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Sets textColor from the argument or, for -1, from the toolbar theme's title color, derives
     * secondaryColor as the theme's tint, and tints the control icons and texts. SRC_IN keeps each
     * icon's shape and alpha and replaces its color.
     */
    private void applyToolbarTheme(final int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.textColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, theme));
            }
        } else {
            this.textColor = textColor;
        }
        secondaryColor = this.textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, theme),
                    this.textColor);
        }

        {
            ImageView imageView = (ImageView) findViewById(R.id.play);
            if (imageView != null) {
                imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.pause);
            if (imageView != null) {
                imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(this.textColor);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(this.textColor);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.stop);
            if (imageView != null) {
                imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * A null URL counts as not different, so no stream info fetch starts for it.
     */
    private boolean isDifferentFromLastHtml(final String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /** Returns "true" if the cached file with the given name exists. */
    private boolean isCachedFilePresent(final String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The time view is looked up lazily and silently skipped if the layout has none.
     */
    private void setCurrentTimeText(final String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title can be saved and restored
     * across recreation.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace each other instead of queueing;
     * empty messages are ignored.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Fills the track info fields from the item and its ShoutCAST information. */
    private void applyShoutcastInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // The empty placeholder is compared by reference, so only the ShoutcastInfo.empty()
        // instance counts as no info.
        if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ?
                    (audioItem.title + newline + newline + shoutcastInfo.getSongTitle()) :
                    audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(shoutcastInfo.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called by the fetch result handlers. The pending fields are cleared at once, and the dialog
     * work is posted to the handler so it runs on the main thread: remove the progress dialog,
     * fill the fields, reset the scroll and show the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_WHEEL);
                    applyShoutcastInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Makes the service's playlist point at the current track when the playlist
     * was replaced with the given one.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Hands newPlaylist to the service, first pointing it at the service's current track. The
        // receivers call this after assigning playlist, so oldPlaylist != playlist means the
        // service holds a different instance; if that instance does not match, the method returns
        // and leaves the service alone.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (oldPlaylist != playlist) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Same playlist, but different contents; make sure it points
                    // at the current track
                    int oldPlayerIndex = oldPlaylist.getCurrentIndex();
                    if ((oldPlayerIndex == -1) ||
                            (!oldPlaylist.getItem(oldPlayerIndex).matches(
                                    audioService.getCurrentItem()))) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            oldPlayerIndex = newPlaylist.indexOf(currentTrack);
                            if (oldPlayerIndex == -1) {
                                oldPlayerIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            oldPlayerIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldPlayerIndex)) {
                        newPlaylist.setCurrentIndex(oldPlayerIndex);
                    }
                }
                // The new playlist takes over the service's player state, so rows show the right
                // playing or paused mark.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Does nothing unless the service plays this playlist. The title is rewritten only when
     * trackTitleView is null, the time shows the position or 0:00, and the progress loop is
     * started while playing.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && (isPlayingCurrentPlaylist())) {
            if (audioService.hasTrack()) {
                // A track is playing; display the information
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                CharSequence timeText = "0:00";
                if (currentPosition != -1) {
                    timeText = TimeFormatter.format(currentPosition);
                }
                setCurrentTimeText(timeText.toString());
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The only place seekBar is looked up, so the seek bar is used only after a stop has been
     * handled.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the spinner by expanding the refresh item's action view; when the menu is not built
     * yet, startProgressWhenReady defers it to onCreateOptionsMenu.
     */
    private void toggleRefreshSpinner() {
        boolean actionButton = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            actionButton = false;
        }
        startProgressWhenReady = actionButton;
    }

    /**
     * Collapses the spinner if the menu exists and cancels any deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAgeMs; the answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMs) {
        Intent intent = new Intent("com.braralio.radio.Radio257845.PlaylistManager.action.LOAD", null,
                this, Radio257845_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257845_playlist.json");
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMs);
        startService(intent);
    }

    /**
     * Assumes telephony when the manager is unavailable; only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean hasCellularTelephony() {
        boolean result = true;
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ((telephonyManager != null) &&
                (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            result = false;
        }
        return result;
    }

    /**
     * Before Android M no runtime grant is needed to write system settings, so it returns true.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The pause button shows only while playing this playlist; in every other case the play button
     * shows instead.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean updatePlayButton = true;
        if ((playing) && (isPlayingCurrentPlaylist())) {
            updatePlayButton = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (updatePlayButton) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (updatePlayButton) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The stored shuffle mode wins; without one, the playlist's, then the service's, then
     * SEQUENTIAL is used. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String saved = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Updates this playlist and the service's, which can be different instances, then stores the
     * mode with a synchronous commit.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by writing its
     * playlist directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * A named preferences file for playback modes, separate from the activity-private one used for
     * list position and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.braralio.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.braralio.radio.Radio257845.PlaylistManager.action.SAVE", null,
                        this, Radio257845_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257845_playlist.json");
        Radio257845_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is) and, with a playlist, its player state
     * and current index.
     */
    private void savePlaybackState() {
        int currentTrack = 0;
        if (layoutManager != null) {
            currentTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentTrack == -1) {
                currentTrack = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, currentTrack);
                    if (playlist != null) {
                        // playlist.playerState must be non-null here, since its name is stored.
                        editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates or updates the adapter, scrolls to the saved row, then consumes a pending auto-play.
     * It plays only when the service is stopped, or paused on a different playlist, so a paused
     * session of this playlist is not restarted. Without a service the pending request stays for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio257845);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int currentTrack = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentTrack);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean replacing = playlist.matches(audioService.getPlaylist());
                    if ((audioService.isStopped()) ||
                            ((audioService.isPaused()) && (!replacing))) {
                        playTrack(autoPlayTrack);
                    }
                    // The launch index is consumed whether or not it played, so it runs at most
                    // once.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean replacing = playlist.matches(audioService.getPlaylist());
                    if ((audioService.isStopped()) ||
                            ((audioService.isPaused()) && (!replacing))) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }
}
