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
import android.media.RingtoneManager;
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter that refreshPlaylistView creates, so row taps and
 * long presses come back into onItemClick and onCreateItemContextMenu here.
 */
public class Radio257840 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen named "material" can be reached from here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The playlist this screen shows. It is replaced wholesale when the manager broadcasts a
     * loaded or expanded list, and it is matched against the service's playlist to decide whether
     * playback events and controls apply to this screen.
     */
    private Playlist playlist;
    /**
     * Set only in serviceConnection.onServiceConnected from the binder's service reference and
     * cleared in onDestroy; it stays null until the first bind completes, which is why nearly
     * every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * bindRequested keeps onStart from issuing a second bindService while an earlier bind is still
     * pending; onStop clears both flags after unbinding so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set true once cacheConnection has connected and cleared when onStop unbinds or the service
     * disconnects.
     */
    private boolean cacheBound;
    /**
     * Action code (1 ringtone, 2 notification sound, 3 alarm, as applyWithStoragePermission maps
     * them) and playlist row held across a permission request; -1 in either field means nothing is
     * pending. Both are reset to -1 once the request is resolved or declined.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch. It
     * is consumed and reset to -1 by whichever of refreshPlaylistView and onServiceConnected first
     * runs with both a playlist and the service available.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean paused;
    /**
     * Last text passed to setTrackTitleText. It is saved in the instance state and compared with
     * the no_track string to decide whether a Stopped state should blank the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * needRefresh decides whether onCreateOptionsMenu keeps the refresh item. startProgress
     * records a request to show refresh progress made before that menu item existed, so
     * onCreateOptionsMenu can start the progress once it has found the item.
     */
    private boolean needRefresh;
    private boolean startProgress;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * that item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheTask bindingListener;
    private boolean playlistExpandable;
    /**
     * Reused by showToast so a new message replaces the text of the toast already created instead
     * of creating another one.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColor, which tints the player controls with themeColor and derives
     * themeColorDark from it through the toolbar theme.
     */
    private int themeColor = -536870913;
    private int themeColorDark = -536870913;
    private int toolbarColor;
    /**
     * Switches for the row context menu: onCreateItemContextMenu only adds entries for enabled
     * actions, and onContextItemSelected checks the same flags again before acting. As initialised
     * here only sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;

    @Override
    protected void onUserLeaveHint () { }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257840_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parent checker whether the parent named "material" is reachable from
        // this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Flip-flop state for blinkTimer: each tick shows the time view when this is true and hides it
     * when false, then inverts it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posting to it moves track-info results
     * and fallbacks onto that thread before they touch dialogs or views.
     */
    private final Handler uiHandler = new Handler();

    // Toggles the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Skipped while the time view has not been looked up yet, since setCurrentTimeText
            // fills currentTimeView lazily.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Stores, in this activity's private preferences, the first fully visible list row plus the
     * playlist's player state name and current index. refreshPlaylistView later scrolls back to
     * listIndex. It runs from onPause and before a manual refresh, and does nothing before
     * onCreate has created the layout manager.
     */
    private void savePlaybackState () {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible (an empty list, or one row taller than the screen)
            // NO_POSITION is stored as row 0 instead.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Opens a preferences file by explicit name instead of the per-activity file getPreferences
     * uses; it holds the PLAYLIST_MODE and REPEAT_MODE choices written by setShuffleMode and
     * setRepeatMode.
     */
    private SharedPreferences getPrefs () {
        return getSharedPreferences("com.braralio.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode by precedence: the saved PLAYLIST_MODE preference, then the local
     * playlist's mode, then the service's, then SEQUENTIAL. A stored string that is not a
     * ShuffleMode constant name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode () {
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Creates the adapter on first use and otherwise just swaps its playlist, restores the saved
     * scroll row, then resolves any pending auto-play. Auto-play only starts when the service is
     * stopped, or paused on a different playlist, so coming back to this screen does not restart
     * this playlist; either way the pending request is consumed.
     */
    private void refreshPlaylistView () {
        boolean playIfPaused = false;
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, item-click listener and context-menu listener,
            // together with the row layout for this screen's list.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257840);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top row when savePlaybackState has not run yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play needs both a playlist to index and a bound service to play it; without them
        // the request stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist p = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(p);
                // Example: the service paused on this same playlist gives isPaused true but
                // samePlaylist true, so playIfPaused is false and the paused track is left alone;
                // paused on another playlist, or stopped, starts autoPlayTrack.
                playIfPaused = (audioService.isStopped() || (audioService.isPaused() && !samePlaylist));
                if (playIfPaused)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                // Auto-play without a specific track: the first row is started under the same
                // stopped-or-other-playlist rule as above.
                Playlist p = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(p);
                playIfPaused = (audioService.isStopped() || (audioService.isPaused() && !samePlaylist));
                if (playIfPaused)
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Yields "radio_event": the lowercased type name plus "_event".
     */
    private static String getAnalyticsEventName () {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources: builds a playlist with the current shuffle mode and
     * repeat OFF, publishes it through the manager's static slot, and asks the manager service to
     * expand it from the four resource arrays and save it to the JSON file. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the refresh progress
     * started at the end here.
     */
    private void expandPlaylist () {
        Intent intent = new Intent("com.braralio.radio.Radio257840.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257840_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio257840/radio_playlist_974051_650123_257840";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        // Published before the intent is sent; the receiver later reads the resulting list back
        // through getCurrentPlaylist on the same slot.
        Radio257840_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257840_track_files);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257840_track_titles);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257840_track_descriptions);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257840_track_types);
        // The same file name is used by loadPlaylist, savePlaylist and the load intent built for
        // download-and-play, so all of them work on one saved playlist.
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257840_playlist.json");
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Saves the current playlist by putting it in the manager's static slot and sending a SAVE
     * intent with the shared JSON file name; the PLAYLIST_SAVED reply is received but not acted
     * on.
     */
    private void savePlaylist () {
        Intent intent = new Intent("com.braralio.radio.Radio257840.PlaylistManager.action.SAVE", null, this, Radio257840_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257840_playlist.json");
        Radio257840_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing a maximum age: onCreate
     * passes 0 while track info is shown or being fetched and 86400000 ms (24 hours) otherwise.
     * The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist (long maxAgeMillis) {
        Intent intent = new Intent("com.braralio.radio.Radio257840.PlaylistManager.action.LOAD", null, this, Radio257840_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257840_playlist.json");
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * If the refresh item already exists its action view is expanded right away and the flag
     * cleared; otherwise startProgress stays true and onCreateOptionsMenu calls back here once the
     * item has been found.
     */
    private void startRefreshProgress () {
        startProgress = true;
        if (refreshMenuItem != null) {
            startProgress = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Clearing startProgress also keeps a later onCreateOptionsMenu from restarting the progress.
     */
    private void stopRefreshProgress () {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgress = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;


    /**
     * Connection to the audio cache service. On connect it switches the service to the shared
     * audio_cache.dat store and passes this screen's own cache file name to mergeAndDelete. The
     * binder must be a ServiceBinder whose serviceRef holds an AudioCacheService, or the casts
     * throw ClassCastException.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio257840_cache.dat");
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            cacheBound = false;
            bindingListener = null;
        }
    };

    /**
     * On connect: refreshes the controls, restarts the blink if the service is paused on this
     * playlist, then reconciles playlists. A non-empty matching service playlist replaces the
     * local one so both share one index and state; an empty or absent one receives the local list;
     * a non-matching non-empty one is left alone. Any pending auto-play then starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            syncPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    boolean samePlaylist = playlist.matches(p);
                    if (samePlaylist) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the service's instance so the rows reflect the
                        // service's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Unlike refreshPlaylistView, this path plays the pending track without first
                // checking whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected (ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Hands the loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist (Playlist newPlaylist) {
        // Nothing happens until the service is bound and a list is supplied. When the service has
        // no playlist yet, the new list is simply installed.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Index carry-over only applies when the service holds a different instance from
                // this screen's playlist; when it holds the same instance, only the player state
                // is copied.
                if (currentPlaylist != playlist) {
                    // Returns without touching the service when the service is on a playlist the
                    // new one does not match.
                    if (!currentPlaylist.matches(newPlaylist))
                        return;
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's own index is kept when its item is the one actually playing.
                    // Otherwise the playing item is looked up in the new list by equality, then by
                    // URI. Example: the service index is 4 but the playing item sits at row 2 of
                    // the reloaded list, so index becomes 2.
                    if (index == -1 || !currentPlaylist.getItem(index).matches(audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }
                    // Guards the -1 left when there is no playing item or it is absent from the
                    // new list; the new list's own index is then kept.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's state so code reading playlist.playerState sees
                // what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED both install the manager's
     * current playlist with repeat OFF and the preferred shuffle mode, sync it into the service
     * and redraw the list; LOADED also saves it again and refreshes the controls, EXPANDED also
     * ends the refresh progress. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver () { super(); }
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.braralio.radio.Radio257840.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the previous playlist before it is replaced: true when the
                // service has no playlist yet or is on the one this screen had, in which case the
                // new list is also forced onto the service below. It is false when audioService is
                // null, which keeps the later audioService calls from running before the bind.
                boolean samePlaylist =
                        (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio257840_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the freshly loaded list back to the same JSON file after it has been
                    // reconfigured above.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.braralio.radio.Radio257840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file could not be used, so the playlist is rebuilt from the resource
                // arrays, which in turn ends in a PLAYLIST_EXPANDED or ERROR broadcast.
                expandPlaylist();
            }
            else if ("com.braralio.radio.Radio257840.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist =
                        (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio257840_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager had no playlist, so the refresh progress does not
                // stay on.
                stopRefreshProgress();
            }
            else if ("com.braralio.radio.Radio257840.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.braralio.radio.Radio257840.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as a PlaylistStatus constant name; saving and loading errors
                // leave the screen as it is and only an expansion error stops the refresh
                // progress.
                String statusString = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service is on this
     * screen's playlist; every broadcast is dropped at the first check when it is not.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver () { super(); }
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.braralio.radio.extra.STATE");
                intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
                // The state arrives as a PlayerState constant name; the PLAYER_TYPE extra is read
                // but its value is not used.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the seek bar and time to 0:00, shows the play button, ends
                    // blinking with the time left visible, and blanks the title unless it already
                    // shows the no-track message.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    // syncPlayerUi also schedules progressUpdater while the service is playing,
                    // which keeps the time advancing.
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused blinks the time text instead of hiding it; the next Playing,
                    // Preparing or Stopped state stops the blink and makes it visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // Preparing shows the pause button before playback starts and resets position
                    // to 0:00 for the new track.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every STATE_CHANGED that passed the playlist check redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track message; otherwise, while the service
                // is stopped and the title is not already the no-track message, the title is
                // blanked instead of showing the text.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitleText(nowPlayingText);
            }
            else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is given in the units TimeFormatter.format expects. When the
                // seek bar has not been looked up (onStop nulls it) only the time text is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.braralio.radio.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; a missing message leaves the title as it was.
                String errorMsg = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitleText(errorMsg);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver () { super(); }
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.braralio.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver () { super(); }
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /**
     * Pulls position and play state from the service into the controls, and does nothing unless
     * the service is on this playlist. A position of -1 is shown as 0:00. While playing it
     * schedules progressUpdater one second out. The title is only pulled when the title view has
     * not been resolved yet, which playTrack and onStop force by nulling it.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitleText(audioService.getNowPlayingText());
                int seekPos = audioService.getPosition();
                setCurrentTimeText((seekPos != -1) ? TimeFormatter.format(seekPos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
            else
                setCurrentTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when the service and a playlist both exist and this playlist matches the
     * service's; broadcasts, controls and button visibility all depend on it.
     */
    private boolean isPlayingCurrentPlaylist () {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * playing, so a pause or stop ends the loop at the next tick. Without a seek bar the time text
     * is still updated and the next tick is posted on currentTimeView instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run () {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks the time view up on first use and caches it; nothing happens while the layout lacks
     * R.id.time_current.
     */
    private void setCurrentTimeText (String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and with what the audio service is doing, returning whether anything changed
     * so onPostExecute can redraw the list. owner must be set before execute, because
     * doInBackground reads owner's fields on the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257840 owner;
        @Override
        protected Object doInBackground (Object[] params) {
            boolean changed = false;
            // Two passes follow: with a bound audio service, playback states are reconciled as
            // well; without it, only downloaded flags are checked against the files.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service is on another playlist, the current track is
                    // AudioItem.empty(), which each item is then matched against instead of a real
                    // track.
                    AudioItem currentTrack = (samePlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int length = owner.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = (item.matches(currentTrack));
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A record flagged downloaded whose file is missing, or any
                                    // such record while caching is disabled, since fileExists is
                                    // then false, is demoted to not downloaded.
                                    boolean fileExists = (cacheEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (cacheEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists)
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the record fetched at the start of this
                                // item.
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued items are queued again in the
                                // cache service, except streams and items that are not cacheable.
                                if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isStream())
                                        owner.audioCacheService.queueDownload(item.uri);
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !currentItem) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the
                            // service's state; this runs whether or not the item had a cache
                            // record.
                            if (samePlaylist && currentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service: only the file checks run, and a downloaded item whose file
                    // exists is skipped by the continue below without counting as a change.
                    int length = owner.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (cacheEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                    } else {
                                        continue;
                                    }
                                    changed = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (cacheEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists)
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }
            // Boxed because the task uses the raw AsyncTask type; onPostExecute casts it back.
            return new Boolean(changed);
        }
        @Override
        protected void onPostExecute (Object result) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // recycler view exists.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        @Override
        protected void onCancelled () {
        }
    }

    /**
     * -1 means take the title text colour from the toolbar theme (themeColor keeps its previous
     * value when there is no such theme); any other value is used directly. themeColorDark becomes
     * the theme's tint of themeColor, or themeColor itself without a toolbar theme. Play, pause
     * and stop icons are tinted with SRC_IN, which keeps their shape and replaces their colour;
     * title and time text get the same colour.
     */
    private void applyThemeColor (int titleTextColor) {
        if (titleTextColor == -1) {
            int themeExId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeExId != 0) {
                themeColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, themeExId));
            }
        }
        else
            themeColor = titleTextColor;
        themeColorDark = themeColor;
        int themeExId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeExId != 0) {
            themeColorDark = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, themeExId), themeColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background of -1 leaves the controls' background as it is; the text colour is applied
        // either way.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(textColor);
    }

    /**
     * Builds the controls, restores track-info and menu state saved by onSaveInstanceState, then
     * obtains a playlist. If the manager is idle, an expandable playlist is loaded asynchronously
     * from the saved JSON while a fixed one is built from the resource arrays right away; if the
     * manager is busy, only the refresh flags are set and the result arrives later through the
     * receiver registered in onStart.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257840_activity_title);
        // inflate the controls view stub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // Inflating with NO_ID as the inflated id leaves the root of radio_controls with the id
        // its own layout gives it instead of the stub's id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View player = stub.inflate();
            if (player == null)
                stub.setVisibility(View.GONE);
        }
        // All three transport buttons route to onClick; a layout without one of them just leaves
        // it unwired.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
        // size, so it can skip resizing the list on each update.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once so sharing can name the station when no track text is available.
        if (fallbackTitleRes == -1)
            fallbackTitleRes = StationNames.getDefaultId(this);
        boolean gettingTrackInfo = false;
        // These keys must match the ones written in onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrack means a track-info fetch was under way when the activity was
            // recreated.
            if (pendingTrack != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Read only on a fresh launch, so recreating the activity after rotation does not replay
        // the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A load or expansion already running in the manager is not started a second time; its
        // broadcast is picked up once onStart registers the receiver.
        if (!Radio257840_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257840_track_types, R.array.Radio257840_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                boolean ignoreCache = (showingTrackInfo || gettingTrackInfo);
                // While track info is shown or being fetched the max age is 0; otherwise a file up
                // to 24 hours old is accepted.
                loadPlaylist(ignoreCache ? 0L : 86400000L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio257840/radio_playlist_974051_650123_257840";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio257840_track_files,
                                R.array.Radio257840_track_titles, R.array.Radio257840_track_descriptions, R.array.Radio257840_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                // A playlist built from resources is shown at once; there is nothing to refresh,
                // so needRefresh stays false.
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start while the manager is busy, the refresh action depends on whether
            // the playlist is expandable; after a recreate, the flags restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257840_track_types, R.array.Radio257840_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows refresh progress when an expansion is already in progress.
            if (Radio257840_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // Colours the controls from the toolbar theme before the toolbar swatch arrives.
        applyThemeColor(-1);
    }

    /**
     * Binds the audio service with a START intent carrying player type 3 and binds the cache
     * service, then registers the three broadcast receivers with LocalBroadcastManager. Each
     * registration is skipped when its receiver field is already set, so a second onStart without
     * onStop does not register twice. The controls are synced at the end in case the service is
     * already bound.
     */
    @Override
    protected void onStart () {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.braralio.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the bound service arrives
            // in serviceConnection.onServiceConnected.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the audio service; cacheConnection takes it from there.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Filters for the five playback broadcast actions AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            // Filters for the five manager broadcast actions PlaylistManagerReceiver handles.
            IntentFilter filter = new IntentFilter("com.braralio.radio.Radio257840.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.braralio.radio.Radio257840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.braralio.radio.Radio257840.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.braralio.radio.Radio257840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.braralio.radio.Radio257840.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        syncPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds both services, unregisters all three receivers and drops the cached
     * title view and seek bar so they are looked up again. From here on no broadcasts reach the
     * activity, which is why onRestart asks the manager for the playlist again.
     */
    @Override
    protected void onStop () {
        super.onStop();
        if (playlistExpandable && !Radio257840_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // The cache service reference is dropped here, while audioService keeps its reference
            // until onDestroy.
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling the title view makes the next syncPlayerUi pull the now-playing text from the
        // service again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Runs before onStart when the activity comes back from being stopped. For an expandable
     * playlist it consults the manager's last status: EXPANDED re-expands from resources, SAVED
     * reloads the JSON with a 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart () {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio257840_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * From Android 6.0 on, modifying system settings needs a separate user grant; earlier versions
     * are treated as allowed.
     */
    private boolean canWriteSettings () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a device reporting
     * PHONE_TYPE_NONE counts as Wi-Fi-only, which hides and blocks the ringtone action.
     */
    private boolean hasTelephony () {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause () {
        super.onPause();
        // Saves the scroll row and playback state whenever the activity leaves the foreground.
        savePlaybackState();
        paused = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        // Keys mirror those read in onCreate; the track-info scroll position is taken from the
        // live dialog view when it is showing.
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy () {
        // Cancels any track-info fetch so its result is not delivered to a destroyed activity;
        // services were already unbound in onStop.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray () {
        // Class names of possible parent activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    @SuppressWarnings("ResourceAsColor")
    public boolean onCreateOptionsMenu (Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The share item is forced into the action bar when shareAsAction is set and removed
        // otherwise.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item is kept only when the playlist can be refreshed, and a progress request
        // made before the menu existed is started now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress)
                startRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the superclass overload that also takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices leave handled false, so they are also passed to the superclass, which then
     * decides the return value; every other recognised item returns true.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list can scroll back to it in
                // refreshPlaylistView.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String msg = "";
                // Share text preference: the service's now-playing title plus the current track's
                // URI when shareable; otherwise a description of the playlist's current item; and
                // if both are empty, the listening_to message with the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, trackTitle);
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION)
                    msg = describeNowPlaying(playlist.getCurrentItem());
                String text = (msg.length() == 0) ? getString(R.string.listening_to, StationNames.getName(this, fallbackTitleRes)) : msg;
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // The item id carries the row position and the group id selects the action, matching the
        // menu.add calls in onCreateItemContextMenu.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);
        int viewId = item.getGroupId();
        Intent i;
        switch (viewId) {
            case 1:
                // Setting a sound needs the write-settings grant first; with it,
                // applyWithStoragePermission checks storage next, and without it the user is sent
                // to the settings screen and onActivityResult resumes the action.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        applyWithStoragePermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        applyWithStoragePermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        applyWithStoragePermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                    return true;
                }
                break;
            // Shares a description of the chosen row; with no playlist or no item at that row a
            // toast explains the failure and the item falls through to return true.
            case 4:
                if (shareAllowed) {
                    i = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String msg = describeNowPlaying(track);
                            String text = (msg.length() == 0) ? getString(R.string.listening_to, StationNames.getName(this, fallbackTitleRes)) : msg;
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (i != null) {
                        startActivity(i);
                        return true;
                    }
                }
                break;
            // Track info: the row becomes pendingTrack and the progress dialog is shown, whose
            // onPrepareDialog starts the background fetch for that track.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isStream();
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause, stop and reset act on the player only when this row is the current track of
            // the playlist the service is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                    boolean validTrack = playlistMatches && playlist.isCurrentIndex(position);
                    if (validTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                    boolean validTrack = playlistMatches && playlist.isCurrentIndex(position);
                    if (validTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                    boolean validTrack = playlistMatches && playlist.isCurrentIndex(position);
                    boolean resetDone = false;
                    if (validTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Reset restarts the player and zeroes the saved progress for this row;
                        // for any other row only the saved progress is zeroed, and that needs the
                        // cache service.
                        audioService.reset();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        resetDone = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        resetDone = true;
                    }
                    if (resetDone) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Download then play: builds a PLAY intent for the row with the playlist id, manager
            // prefix, title and a pending intent that reloads the JSON playlist, wraps it in a
            // PendingIntent and hands it to the cache download. Fresh request codes from
            // IdGenerator keep pending intents distinct, since PendingIntent matching ignores
            // extras. Streams and items that are not cacheable fall through.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isStream()) {
                        int playIntentId = IdGenerator.next();
                        Playlist p = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.braralio.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                        if (p != null)
                            playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", p.id);
                        playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio257840_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.braralio.radio.extra.TITLE", title);
                        Intent serviceIntent = Radio257840_PlaylistManager.createLoadIntent(this, "Radio257840_playlist.json");
                        PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), serviceIntent, 0);
                        playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);
                        if (pendingIntent != null) {
                            // Uses the bound cache service when available and otherwise starts it
                            // with a DOWNLOAD command carrying the same autoplay intent.
                            if (audioCacheService != null)
                                audioCacheService.download(track.uri, false, true, pendingIntent);
                            else {
                                playIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.braralio.radio.extra.FROM_URI", track.uri);
                                playIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
                                playIntent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(playIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isStream()) {
                        // Queues the download without playing; streams and items that are not
                        // cacheable are not queued.
                        if (audioCacheService != null)
                            audioCacheService.queueDownload(track.uri);
                        else {
                            i = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.braralio.radio.extra.FROM_URI", track.uri);
                            i.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
                            startService(i);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Cancelling needs the bound cache service; there is no start-command
                        // fallback here.
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Deletes the cached copy through the bound service or, when it is not
                        // bound, with a DELETE start command.
                        if (audioCacheService != null)
                            audioCacheService.deleteCache(track.uri);
                        else {
                            i = new Intent("com.braralio.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.braralio.radio.extra.FROM_URI", track.uri);
                            startService(i);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // A group that breaks out of the switch still reports the item as consumed.
        return true;
    }

    /**
     * Clears the task and pending track at once, then on the UI thread closes the progress dialog,
     * fills the track-info fields and shows the info dialog; posting to uiHandler lets it be
     * called from any thread. With Shoutcast info, the song title is appended after a blank line
     * and a status, listener and bitrate summary is built.
     */
    void showTrackInfo (final AudioItem track, final ShoutcastInfo info) {
        currentTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The != test compares references with the instance ShoutcastInfo.empty()
                    // returns.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String endl = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? (track.title + endl + endl + info.getSongTitle()) : track.title;
                        trackInfoShoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackHtml(track.uri);
                }
            });
        }
    }

    /**
     * String resource for the station name used in share text when nothing else is available; -1
     * until onCreate resolves the default.
     */
    int fallbackTitleRes = -1;

    /**
     * Builds share text for an item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a shareable URI is appended after a space. Without a title only the
     * URI is used. The result is always wrapped in the listening_to string, with empty text when
     * neither is present.
     */
    private String describeNowPlaying (AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean foundArtist = (artist != null && artist.length() > 0);
                boolean foundAlbum = (album != null && album.length() > 0);
                boolean foundYear = (year != null && year.length() > 0);
                if (foundArtist || foundAlbum || foundYear) {
                    title += " (";
                    if (foundArtist) {
                        title += artist;
                        if (foundAlbum)
                            title += ", " + album;
                        if (foundYear)
                            title += ", " + year;
                    }
                    else if (foundAlbum) {
                        title += album;
                        if (foundYear)
                            title += ", " + year;
                    }
                    else if (foundYear)
                        title += year;
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Texts shown by the info dialog, filled by showTrackInfo and saved across recreation so the
     * dialog can be rebuilt with the same content.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched, set before showing the progress dialog and cleared when a
     * result arrives or the fetch is cancelled.
     */
    AudioItem pendingTrack;
    TrackInfoTask currentTask;
    boolean showingTrackInfo;
    /**
     * volatile, so a write from any thread is seen by hasNewTrackHtml on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True unless the URL is null or equals the last URL recorded in lastBadHtml; onPrepareDialog
     * uses it to skip a stream fetch for that URL.
     */
    private boolean hasNewTrackHtml (final String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Dialog 2 shows track info, and both OK and cancel clear showingTrackInfo so the dialog is
     * not restored after recreation. Dialog 3 is the indeterminate progress shown while fetching;
     * cancelling it stops the running task and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = alertDialogBuilder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills every section and
     * hides its heading, divider and text when the value is empty. For the progress dialog it
     * starts the fetch: a stream page task, an asset metadata task, or a remote task, chosen by
     * the pending track's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted so the saved scroll offset is applied after the
                                        // scroll view has been laid out with the new text.
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                if (pendingTrack != null) {
                    final AudioItem track = pendingTrack;// pass a copy of the item to the listener
                    // A stream whose URL is recorded as bad gets the empty Shoutcast info at once
                    // instead of another fetch.
                    if (track.type.isStream()) {
                        if (hasNewTrackHtml(track.uri)) {
                            pendingTrack = track;
                            StreamInfoTask.ResultListener listener = new Radio257840StreamInfoListener(this, track);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            currentTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                        }
                        else
                            showTrackInfo(track, ShoutcastInfo.empty());
                    }
                    else {
                        pendingTrack = track;
                        TrackInfoCallback listener = new Radio257840TrackInfoCallback(this, track);
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            currentTask = assetTask;
                            try {
                                String url = track.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are resolved under the playlist's folder; an empty
                                // folder name means the assets root.
                                if (folder != null) {
                                    if (!"".equals(folder))
                                        url = folder + "/" + url;
                                }
                                // openFd throws an IOException (FileNotFoundException) for an
                                // asset that is missing or stored compressed; the catch below then
                                // clears the pending state and posts the fallback info display.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Radio257840TrackInfoFallback(this, track));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            currentTask = remoteTask;
                            remoteTask.execute(new String[]{track.uri});
                        }
                    }
                }
                else if (uiHandler != null) {
                    // The progress dialog was shown without a pending track, for example after
                    // recreation lost it, so an error toast is posted instead.
                    uiHandler.post(new Radio257840TrackInfoErrorToast(this));
                }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the settings screen. If
        // the grant now exists, the pending sound action continues with the storage check;
        // otherwise it is discarded.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                    applyWithStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and starts at its current index, or 0 without a
     * playlist. Previous and next go to the service while it is on this playlist, and otherwise
     * only move the local selection and redraw. Shuffle toggles against the mode getPlaylistMode
     * resolves.
     */
    @Override
    public void onClick (View view) {
        if (view == null)
            return;
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            switch (Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument; dismissing
     * without a button goes to cancelListener instead.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the action and row, then checks storage permission. Without it the user either sees
     * an explanation first or is asked directly, with the action code doubling as the request code
     * so onRequestPermissionsResult can map it back. With the permission the sound is set at once
     * and the pending fields are cleared.
     */
    private void applyWithStoragePermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending action code (1, 2 or 3),
                                    // matching the cases in onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Radio257840.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
        else {
            switch (type) {
                case 1:
                    setAsRingtoneType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack =  -1;
        }
    }

    /**
     * Records the action and row, then offers to open the system write-settings screen for this
     * package; the outcome comes back through onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.braralio.radio"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    // Handle the result
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the action code from applyWithStoragePermission; the sound is set
        // only when the first permission result is a grant, and an empty result means the request
        // was cancelled.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared whether the permission was granted, denied or belonged to
        // another request.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Empty or null messages are ignored; otherwise the single shared toast is created on first
     * use and its text replaced.
     */
    private void showToast (String msg) {
        if (msg == null || msg.length() <= 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Applied to the local playlist, to the service's playlist instance and to the shared
     * preferences, so getPlaylistMode returns this mode when playlists are loaded or built later.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String msg) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist p = null;
        if (audioService != null)
            p = audioService.getPlaylist();
        if (p != null)
            p.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * The service's repeat mode is set through its own setter, then the local playlist and the
     * REPEAT_MODE preference are updated.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * The local index is set first, so the selection moves even when the row has no item or the
     * service is not bound. The item is taken from the adapter. After sending PLAY, it binds with
     * the same intent if not yet bound; otherwise the controls are synced at once, with the title
     * re-read because trackTitleView was nulled.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        boolean playable = (item != null);
        if (!playable || audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", index);
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
            syncPlayerUi();
    }

    private void setAsRingtoneType(int position, int type) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; the checks then reject a missing row, a live stream,
        // and a ringtone on a Wi-Fi-only device before SetRingtoneService receives the item, its
        // folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item == null)
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                else {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean wifiOnly = !hasTelephony();
                    if (wifiOnly && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onItemClick (final int index) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (index < 0)
            return;
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu (ContextMenu menu, int position) {
        // Each entry uses the row position as its item id and the action as its group id, which
        // onContextItemSelected decodes; the track-info entry is offered whenever the row has an
        // item, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setTrackTitleText (final String s) {
        // Recorded even when the title view is missing, so the text can be saved and compared with
        // the no-track message later.
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Play and pause swap visibility. isPlaying is forced to false when the service is on another
     * playlist, so this screen shows play while something else is playing.
     */
    private void updatePlayPauseButtons (boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
}
