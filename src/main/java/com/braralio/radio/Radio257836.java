/*
 * Runs one radio playlist screen. It builds or loads the playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip and share actions to a bound AudioService. Loading, expanding and
 * saving the playlist go through Radio257836_PlaylistManager, which reports back by local
 * broadcast, and player state and now-playing text arrive the same way through
 * AudioServiceReceiver. Services are bound in onStart and unbound in onStop, and the receivers
 * follow the same pairing. Track info uses managed dialogs 3 (progress) and 2 (details), with
 * their fields kept in the saved state so a fetch or an open dialog survives recreation.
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
 * The activity is its own click listener for the control buttons and also the item-click and
 * context-menu listener for the playlist rows. refreshPlaylistAdapter passes this to the adapter
 * for all three roles.
 */
public class Radio257836 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker. isParentReachable asks it about
     * the "material" key on each call.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Holds the last swatch colour accepted by onToolbarSwatchReady, which also paints the
     * music_controls bar with it.
     */
    private int toolbarColor;
    /**
     * The value is only ever stored from StationNames.getDefaultId and passed back to
     * StationNames.getName when share text needs a last fallback.
     */
    int fallbackColor = -1;
    /**
     * The receiver compares this against the no_track string to decide whether a stop or an empty
     * now-playing text should blank the title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it can still refer
     * to the service even though playerBound is false. Callers check it for null rather than
     * checking playerBound.
     */
    private AudioService audioService;
    /**
     * Each receiver field also serves as a registration flag: non-null means the receiver is
     * currently registered with localBroadcastManager, and onStop unregisters it and sets it back
     * to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained at the start of onCreate. onStart registers through it and onStop unregisters
     * through it, so both depend on onCreate having run.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Track info fields
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null while a track-info fetch is wanted or running. onContextItemSelected sets it,
     * onPrepareDialog starts the fetch from it, and it is saved as GettingTrackInfo so a recreated
     * screen restarts the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical offset of dialog 2's ScrollView. onSaveInstanceState captures it from the live
     * view, onPrepareDialog reapplies it, and every new info result resets it to 0 so a new dialog
     * opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it. showTrackInfo and the failure path set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 should show content. It is set just before showDialog(2) and cleared by
     * the dialog's OK button and cancel listener, and onPrepareDialog fills the views only while
     * it is true.
     */
    boolean showingTrackInfo;
    /**
     * Recorded by the stream listener's error path and compared with item URLs by isNewBadHtml. It
     * is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState
     * reads its ScrollView offset from it.
     */
    private View trackInfoView;
    /**
     * True when the manager must expand the playlist rather than onCreate building it from
     * resources. It decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Checked by onServiceConnected and refreshPlaylistAdapter, which then play track 0. onCreate
     * sets it to false, so on a fresh create only autoPlayTrack can start playback.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu entry, or null while the menu is not built or has no refresh entry. The
     * spinner methods treat null as a reason to defer.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was asked for before refreshItem existed. onCreateOptionsMenu starts the
     * spinner once it finds the entry, and the flag is saved as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Decides in onCreateOptionsMenu whether the refresh entry is kept or removed. It is saved as
     * NeedRefreshAction.
     */
    private boolean needsRefresh;

    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance, and PLAYLIST_LOADED or PLAYLIST_EXPANDED with the manager's result, so code should
     * read the field each time rather than keep an old reference.
     */
    private Playlist playlist;
    /**
     * Set when cacheConnection connects and cleared in onStop. Every cache action below checks it
     * and falls back to a service intent when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop. The task checks its cancelled flag between items and again
     * before touching the adapter.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheTask cacheListener;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Only resetSeekBar assigns this field, and onStop nulls it again. Until a stop has been
     * handled, the progress runnable and POSITION_CHANGED update only the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Looked up in onCreate, and again lazily in updatePlayPauseButtons while still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Phase of the blink. The next blinker tick shows the time when this is true and hides it when
     * it is false, then flips it, so ticks alternate.
     */
    private boolean timeVisible = false;
    /**
     * Built while the activity is constructed, so runnables posted to it run on the main thread.
     * The track-info paths post to it from task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1 for none. It is read only on a fresh create
     * and is consumed by onServiceConnected or refreshPlaylistAdapter, whichever first has both a
     * playlist and a service, and it is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Callbacks for the AudioService bind made in onStart or playTrack. The work on connect
     * decides which playlist object the activity and the service share from then on.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service through serviceRef, and get() can yield null, so every
            // later use of audioService checks for null first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // playerBinding is left as it is here. onStop resets both flags together when it
            // unbinds.
            playerBound = true;
            // This runs before the playlist is reconciled below, so it reflects the service only
            // when the service already plays a matching list. Later broadcasts keep the controls
            // current.
            updatePlaybackUi();
            if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }
            // With no playlist yet, for example while the manager is still loading, nothing is
            // reconciled here. PLAYLIST_LOADED does it later through restrictListenerData.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same list replaces the activity's own
                // instance, so the activity and the service share one object and its current index
                // and playback state. A different non-empty list is left in place, and the service
                // keeps playing it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over in this class sets playerType to 3, the same value
                        // onStart sends as the PLAYER_TYPE extra, and turns auto-play off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is switched to the service's instance as well, so the rows
                        // show the shared current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An absent or empty service playlist simply takes this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launching intent takes precedence over the generic
                // auto-play flag. Both are cleared here so a later reconnect does not start
                // playback again.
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
            // Only the bound flag is cleared here. audioService keeps its last reference until
            // onDestroy drops it.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared audio_cache.dat is selected first, then this screen's
            // Radio257836_cache.dat is merged and deleted. This runs on every connect, so each
            // onStart merges whatever that file holds by then.
            cacheService.changeCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio257836_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A disconnect clears only the flag and cacheListener. cacheService itself is nulled
            // only in onStop.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    // Toggles the elapsed time view to make it blink while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Only the visibility changes, so the text and layout space stay in place while
                // the time blinks.
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Runs once per second while the player is playing and stops rescheduling itself once it is
     * not. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Without a service the runnable ends without rescheduling itself. updatePlaybackUi
            // posts it again when playback resumes.
            if (audioService != null) {
                if (seekBar != null) {
                    // This branch moves the seek bar as well as the time text. It runs only once
                    // resetSeekBar has looked the bar up.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio257836.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated. setCurrentTime looks up
                // currentTimeView if needed, and the repost below uses that view.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio257836.this.progressRunnable, 1000L);
                }
            }
        }
    };

    // Overrides and other necessary methods

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int toolbarColor) {
        // -1 means no swatch colour. The controls bar then keeps its current background.
        if (windowColor != -1) {
            // Stored first, so that the applyThemeColors call below receives the new colour.
            this.toolbarColor = windowColor;
            LinearLayout layout = (LinearLayout) findViewById(com.braralio.radio.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The stored field is passed rather than windowColor, so a -1 swatch repaints with the
        // colour the field already holds.
        applyThemeColors(toolbarColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.braralio.radio.R.string.Radio257836_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the music_controls stub, the recycler and contentAdLayout,
        // because onCreate and onDelayedAdLoad look these up by id.
        this.setContentView(com.braralio.radio.R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This comes first because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.braralio.radio.R.string.Radio257836_activity_title);

        // Set up music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(com.braralio.radio.R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(com.braralio.radio.R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Setup buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.braralio.radio.R.id.play);
        }
        // Each button is optional. A layout without one simply leaves that control without a
        // listener.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.braralio.radio.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.braralio.radio.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Setup RecyclerView
        recyclerView = (RecyclerView) findViewById(com.braralio.radio.R.id.recycler);
        // recyclerView is used here with no null check, so the recycler view must exist in
        // audio_main. setHasFixedSize tells the RecyclerView that adapter changes do not change
        // its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet chosen. The value is resolved once per instance and later passed to
        // StationNames.getDefault for the share fallback text.
        if (fallbackColor == -1) {
            fallbackColor = StationNames.getDefaultId(this);
        }

        // Restore state
        boolean showingTrackInfoInitially = false;
        // The keys read here must match those written in onSaveInstanceState, including the
        // "LastBad7Html" spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a track-info fetch was in progress when the state was
            // saved.
            if (trackInfoItem != null) {
                showingTrackInfoInitially = true;
            }
            // The info fields are restored even when no dialog is showing. onPrepareDialog uses
            // them only while showingTrackInfo is true.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status line is shown at once, before any service connects, so the title
            // does not flash empty after a rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so that a spinner interrupted by recreation restarts when the new menu is
            // built.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restored here and kept by the busy-manager branch below, which recomputes
            // expandability only on a fresh start.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle intent
        Intent intent = getIntent();
        // Only a fresh launch reads the extra, so a rotation does not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit track index from the intent can auto-play on a fresh create.
        autoPlayPending = false;

        // When the playlist manager is idle, the playlist is set up here. fromResources reports
        // whether it must be expanded and loaded by the manager, or can be built straight from the
        // resource arrays.
        if (!Radio257836_PlaylistManager.isLoading(this)) {
            // Expandability is judged from the track types and track files arrays. The result
            // picks between building the list here and asking the manager to load it.
            playlistExpandable = Playlist.isExpandable(this, com.braralio.radio.R.array.Radio257836_track_types, com.braralio.radio.R.array.Radio257836_track_files);
            if (!playlistExpandable) {
                // This path builds the playlist on the main thread straight from the resource
                // arrays, with no round trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same folder is set in loadDefaultPlaylist. Asset paths for track info and
                // for setting sounds are resolved against it.
                expander.folder = "Radio257836/radio_playlist_974051_650123_257836";
                // The four resource arrays are read together by position, so each must list the
                // tracks in the same order.
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, com.braralio.radio.R.array.Radio257836_track_files,
                        com.braralio.radio.R.array.Radio257836_track_titles,
                        com.braralio.radio.R.array.Radio257836_track_descriptions,
                        com.braralio.radio.R.array.Radio257836_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // At this point this.playlist is still null and no service is bound, so with no
                // saved preference getPlaylistMode falls through to SEQUENTIAL.
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the activity class name, the same id that loadDefaultPlaylist gives,
                // so both build paths produce playlists with one id.
                withTracks.ownerClassName = getClass().getName();
                this.playlist = withTracks.build();
                // This creates the adapter for the new list. No service is bound yet in onCreate,
                // so its auto-play part does nothing here, and onServiceConnected handles
                // autoPlayTrack later.
                refreshPlaylistAdapter();
            } else {
                // Expandable playlists keep the refresh entry in the menu.
                needsRefresh = true;
                // With no track-info dialog showing or pending, a saved playlist up to 86,400,000
                // ms (24 h) old is accepted. Otherwise the max age passed is 0.
                loadPlaylist(!showingTrackInfo && !showingTrackInfoInitially ? 86400000L : 0L);
            }
        } else {
            // A load started by an earlier instance is still running. Only a fresh start
            // recomputes expandability, because a recreated instance already restored it from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.braralio.radio.R.array.Radio257836_track_types, com.braralio.radio.R.array.Radio257836_track_files);
                needsRefresh = playlistExpandable;
            }
            // An expansion still in progress restarts the refresh spinner, which PLAYLIST_EXPANDED
            // or an expanding error will stop.
            if (Radio257836_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // The content ad goes into contentAdLayout. onDelayedAdLoad repeats the same call later.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.braralio.radio.R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is re-read on every start so changes made elsewhere take
        // effect.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // playerBinding stops a second bind while one is already pending. playTrack also sets it
        // when it binds.
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            // The START action and PLAYER_TYPE 3 travel with the bind intent. BIND_AUTO_CREATE
            // creates the service when it is not already running.
            Intent startIntent = new Intent("com.braralio.radio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the audio service; cacheConnection takes it from there.
        if (!cacheServiceBound) {
            // Bound with BIND_AUTO_CREATE. onStop unbinds it and drops cacheService.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field. Start and stop therefore stay paired, with no double registration.
        if (audioServiceReceiver == null) {
            // The filter covers state, now-playing text, position, track and error broadcasts. All
            // are handled by AudioServiceReceiver, which ignores them unless the service plays
            // this screen's list.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.braralio.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            AudioServiceReceiver finalAudioServiceReceiver = audioServiceReceiver = new AudioServiceReceiver();
            if (finalAudioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(finalAudioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            SetRingtoneReceiver finalRingtoneReceiver = ringtoneReceiver = new SetRingtoneReceiver();
            if (finalRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(finalRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // The action names carry the Radio257836 prefix, so only this screen's manager
            // broadcasts match.
            filter.addAction("com.braralio.radio.Radio257836.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.braralio.radio.Radio257836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.braralio.radio.Radio257836.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.braralio.radio.Radio257836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.braralio.radio.Radio257836.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            // Like the other two receivers, this one is registered with the local broadcast
            // manager, so it hears only broadcasts sent inside this process.
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService survives onStop, so a returning screen refreshes its controls from the
        // previous reference here before the new bind completes.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause means the scroll position and current track are stored before the
        // activity can be killed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A save is started only for expandable playlists and only when none is already running.
        if (playlistExpandable && !Radio257836_PlaylistManager.isSaving(this)) {
            // Saving in onStop hands the current playlist to the manager, so the list can be
            // reloaded from Radio257836_playlist.json later.
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // cancel(true) sets the flag that the task's loop checks between items and that
            // onPostExecute checks before touching the adapter.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (playerBound) {
            // unbindService is called only while the connection is live, and the playerConnection
            // flags are reset right after.
            unbindService(playerConnection);
            // playerBinding is reset together with playerBound so the next onStart binds again.
            playerBound = false;
            playerBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            // Dropping the reference means the cache actions fall back to service intents until
            // the next connect.
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling these cached views forces a fresh lookup next time. A null trackTitleView also
        // makes updatePlaybackUi reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        // This also clears refreshInProgress, so rebuilding the menu after a return does not
        // restart a spinner from before the stop.
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, the manager's last status decides the reload. EXPANDED rebuilds from the
        // defaults, and SAVED reloads the saved file with a 24 h max age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio257836_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // loadDefaultPlaylist starts the refresh spinner as well as the EXPAND request.
                loadDefaultPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.braralio.radio.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch here stops its result from arriving after the dialogs are gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Clearing the item keeps a late result from restarting a fetch.
        trackInfoItem = null;
        if (blinker != null) {
            // Stopping the blinker ends the pause blink together with the activity.
            blinker.stop();
        }
        // This is the only place where the service reference is cleared.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 3 is the indeterminate progress shown while fetching, and id 2 shows the track
        // details. Both are managed dialogs, so the platform recreates them and calls
        // onPrepareDialog again after recreation.
        final int DIALOG_GETTING_TRACK_INFO = 3;
        switch (id) {
            case 2:
                // Both dismissal paths clear showingTrackInfo so the dialog is not reopened after
                // recreation.
                trackInfoView = LayoutInflater.from(this).inflate(com.braralio.radio.R.layout.audio_track_info, null);
                // The view is inflated with no parent because the dialog supplies its container,
                // and it is kept in trackInfoView for onPrepareDialog. setCancelable(true) lets
                // back dismiss the dialog through the cancel listener.
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                // Indeterminate, because the fetch reports no progress, only a result.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(com.braralio.radio.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Cancelling the progress dialog abandons the fetch. removeDialog discards
                        // this instance so the next showDialog(3) builds and prepares a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the track-info fields each time it is shown, so the callbacks
        // only need to set those fields before calling showDialog(2).
        super.onPrepareDialog(id, dialog);
        int DIALOG_TRACK_INFO = 2;
        int DIALOG_GETTING_TRACK_INFO = 3;
        if (id == DIALOG_TRACK_INFO) {
            // trackInfoView exists only after dialog 2 has been created, so nothing is filled
            // before that.
            if (showingTrackInfo && trackInfoView != null) {
                // A null or empty title falls back to track_has_no_title, so the title line is
                // never hidden.
                TextView titleView = (TextView) trackInfoView.findViewById(com.braralio.radio.R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.braralio.radio.R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(com.braralio.radio.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.braralio.radio.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.braralio.radio.R.id.artist_text);
                // Each section (heading, rule line and text) is shown only for a non-empty value.
                // Null and "" both hide it.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(com.braralio.radio.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.braralio.radio.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.braralio.radio.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(com.braralio.radio.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.braralio.radio.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.braralio.radio.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                // The shoutcast section is filled only by showTrackInfo from stream statistics.
                // Both the callback and the fallback set it to "", which hides it for track items.
                View shoutcastHeading = trackInfoView.findViewById(com.braralio.radio.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.braralio.radio.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.braralio.radio.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descHeading = trackInfoView.findViewById(com.braralio.radio.R.id.description_heading);
                View descLine = trackInfoView.findViewById(com.braralio.radio.R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(com.braralio.radio.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null) descLine.setVisibility(View.VISIBLE);
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The ScrollView lookup sits inside the description branch, so the saved
                        // scroll offset is reapplied only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.braralio.radio.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll position is applied in a posted runnable because the view
                            // is not laid out yet while the dialog is being prepared.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // trackInfoScrollY is read when the runnable runs, not when it
                                    // is posted.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) descHeading.setVisibility(View.GONE);
                    if (descLine != null) descLine.setVisibility(View.GONE);
                    if (descText != null) descText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // onPrepareDialog runs every time the managed dialog is shown, including when the
            // activity restores it after recreation, so the fetch restarts from the trackInfoItem
            // saved in the bundle.
            final AudioItem item = trackInfoItem;
            // The item is copied to a local first, because the failure path below nulls the field
            // before it posts its fallback.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live URL equal to lastBadHtml is not fetched again. The dialog opens with
                    // empty stream info instead. A null URL also takes that branch, because
                    // isNewBadHtml returns false for null.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        // The task is stored in trackInfoTask before execute, so a cancel of
                        // dialog 3 can reach it.
                        StreamInfoTask.ResultListener listener = new TrackLoadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Non-live items fetch their tags in one of two ways: assets through
                    // AssetInfoTask on a file descriptor, and anything else by URL through
                    // RemoteInfoTask.
                    trackInfoItem = item;
                    TrackInfoCallback listener = new Radio257836TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist's audio folder when one is
                            // set. For example, folder "audio" and url "a.mp3" open "audio/a.mp3".
                            // An empty folder leaves the url as it is.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException when no asset exists at the path, which
                            // leads to the catch below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The pending fields are cleared before the fallback is posted, so a
                            // state saved from now on does not restart the fetch.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item there is nothing to fetch, so an error toast is posted, and it also
                // removes dialog 3.
                handler.post(new Radio257836TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu comes from radio_list_options_menu. The share and refresh entries are then kept
        // or removed according to the flags below.
        inflater.inflate(com.braralio.radio.R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(com.braralio.radio.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.braralio.radio.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.braralio.radio.R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started here.
        if (needsRefresh) {
            refreshItem = menu.findItem(com.braralio.radio.R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.braralio.radio.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for unknown ids and for the shuffle entries, so the base class also
        // sees those.
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            // The shuffle cases leave handled false, so the item is also passed to super after the
            // mode changes.
            case com.braralio.radio.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.braralio.radio.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.braralio.radio.R.id.repeat_mode_off:
                // The repeat options are applied only when there is a playlist to carry the mode.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.braralio.radio.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.braralio.radio.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.braralio.radio.R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt from the defaults.
                savePlaybackState();
                loadDefaultPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.braralio.radio.R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service command built from the service's own stop action
                    // and class.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case com.braralio.radio.R.id.goto_current_track:
                // This entry always shows the no_current_track toast and changes nothing.
                Toast.makeText(this, com.braralio.radio.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.braralio.radio.R.id.share:
                String listeningToText = "";
                // Sharing prefers the service's live title, skipping the "no track" placeholder
                // text, and appends the stream URL for streams. For example, title "Song" on a
                // stream gives listening_to("Song") followed by a space and the URL.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(com.braralio.radio.R.string.no_track))) {
                        listeningToText = getString(com.braralio.radio.R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasShareableUri()) {
                        if (listeningToText.length() > 0) {
                            listeningToText = listeningToText + " ";
                        }
                        listeningToText = listeningToText + ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without an active service, the share text comes from this screen's current
                    // item. buildNowPlayingText already wraps its result in listening_to.
                    listeningToText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // The last fallback names the default station.
                if (listeningToText.length() == 0) {
                    listeningToText = getString(com.braralio.radio.R.string.listening_to, StationNames.getName(this, fallbackColor));
                }
                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                Intent shareInt = new Intent(Intent.ACTION_SEND);
                shareInt.setType("text/plain");
                shareInt.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareInt);
                handled = true;
                break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a fetch is pending, so its presence on restore marks a
        // fetch to restart.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while the dialog is showing.
        // Otherwise no offset is stored, and restore defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(com.braralio.radio.R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh and expandability flags are saved so that onCreate can keep them when it
        // finds the manager still busy.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when Home button is pressed
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Read from the activity_000_classes resource array on every call.
        return getResources().getStringArray(com.braralio.radio.R.array.activity_000_classes);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int WRITE_SETTINGS_REQUEST = 50;
        // 50 must match the request code that showWriteSettingsDialog passes to
        // startActivityForResult.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            // Once the system write-settings page returns with access granted, the pending request
            // moves on to the storage-permission step. Without access, the pending request is
            // dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // The group code and track index were stored by showWriteSettingsDialog before
                    // the system page opened. They now continue to the storage-permission step.
                    handleSetAsRequest(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final int WRITE_EXTERNAL_STORAGE_REQUEST_ID = 1;
        final int WRITE_SETTINGS_SOUND_REQUEST_ID = 2;
        final int WRITE_SETTINGS_ALARM_REQUEST_ID = 3;
        // These request codes are the context-menu group codes, because handleSetAsRequest
        // requests the permission with the group code: 1 ringtone, 2 notification, 3 alarm.
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQUEST_ID:
                // Only the first result is checked, because each request names a single
                // permission.
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_SETTINGS_SOUND_REQUEST_ID:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_SETTINGS_ALARM_REQUEST_ID:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared on every result, granted or denied, after setAsRingtone
        // has read the track index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // ============= INTERFACE IMPLEMENTATIONS =============

    @Override
    public void onItemClick(int position) {
        // Called when the user taps an item in the playlist
        if (position < 0) {
            // Negative positions are ignored, so no index change or play command is sent.
            return;
        }
        // playTrack sets the index, hands the list to the service and sends PLAY.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Called to populate the context menu of a playlist item
        if (playlist != null && playlist.isValidIndex(position)) {
            // Only valid positions get a menu, so the item id of every entry is a real playlist
            // index. onContextItemSelected relies on that.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Each entry uses its group to name the action and its item id to carry the track
                // position. Group 6 is track info, 1 to 3 are the sound types and 4 is share.
                menu.add(6, position, 0, com.braralio.radio.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.braralio.radio.R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires hasNoTelephony() to return true, which by its code
            // happens when there is no TelephonyManager or the phone type is not PHONE_TYPE_NONE.
            if (canSetRingtone) {
                if (hasNoTelephony()) {
                    menu.add(1, position, 0, com.braralio.radio.R.string.audio_context_menu_ringtone);
                }
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, com.braralio.radio.R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, com.braralio.radio.R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, com.braralio.radio.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle context menu item selection
        int index = item.getItemId();
        // Items added by this screen use a track position as their id, so -1 belongs to some other
        // menu and goes to super.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 returns true even when the playlist or item is missing, so the event is always
        // consumed.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem ai = playlist.getItem(index);
                if (ai != null) {
                    ai.type.isLiveStream();
                    // Only the item is recorded here. The fetch itself starts in onPrepareDialog
                    // when dialog 3 is shown.
                    trackInfoItem = ai;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Setting a sound first needs system write-settings access on Android 6.0 and later,
            // and then storage permission through handleSetAsRequest.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        handleSetAsRequest(1, index);
                    } else {
                        // showWriteSettingsDialog records the group and index first, so that
                        // onActivityResult can resume the request after the system page returns.
                        showWriteSettingsDialog(1, index);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        handleSetAsRequest(2, index);
                    } else {
                        showWriteSettingsDialog(2, index);
                    }
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        handleSetAsRequest(3, index);
                    } else {
                        showWriteSettingsDialog(3, index);
                    }
                }
                break;
            case 4:
                if (canShare) {
                    Intent shareInt = null;
                    // errorId stays -1 only when shareInt is set, so the toast below always
                    // receives a real string id.
                    int errorId = -1;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            String listeningToText = buildNowPlayingText(ai);
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(com.braralio.radio.R.string.listening_to, StationNames.getName(this, fallbackColor));
                            }
                            shareInt = new Intent(Intent.ACTION_SEND);
                            shareInt.setType("text/plain");
                            shareInt.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            errorId = com.braralio.radio.R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = com.braralio.radio.R.string.error_no_playlist;
                    }
                    if (shareInt != null) {
                        startActivity(shareInt);
                    } else {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 11:
                // Download the track to the cache and play it when done
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    // Live streams and unplayable items are never downloaded.
                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                        // Each of the two PendingIntents gets its own request code from
                        // IdGenerator.next(). With flag 0, an equal PendingIntent that already
                        // exists would be reused with its old extras, including a stale track
                        // index.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = ai.title;
                        Intent playInt = new Intent("com.braralio.radio.audio.action.PLAY", null, this, AudioService.class);
                        playInt.putExtra("com.braralio.radio.extra.TRACK_INDEX", index);
                        playInt.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            // The PLAY intent carries what the service needs when the
                            // PendingIntent fires later: index, player type, playlist id, manager
                            // prefix, an optional title, and a PendingIntent that loads
                            // Radio257836_playlist.json.
                            playInt.putExtra("com.braralio.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playInt.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio257836_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playInt.putExtra("com.braralio.radio.extra.TITLE", title);
                        }
                        Intent loadInt = Radio257836_PlaylistManager.loadIntent(this, "Radio257836_playlist.json");
                        playInt.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadInt, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playInt, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service takes the download directly. Otherwise a
                            // DOWNLOAD command with the same URI, auto-play flag and PendingIntent
                            // starts the service.
                            if (cacheService != null) {
                                cacheService.download(ai.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadInt = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadInt.putExtra("com.braralio.radio.extra.FROM_URI", ai.uri);
                                downloadInt.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
                                downloadInt.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadInt);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, com.braralio.radio.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                // Every case from 11 on returns true itself, so the menu event is consumed even
                // when nothing was done.
                return true;
            case 12:
                // Download the track to the cache
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                        if (cacheService != null) {
                            // The bound service queues the download directly. Without it a
                            // DOWNLOAD command with AUTOPLAY false is sent instead.
                            cacheService.queueDownload(ai.uri);
                            return true;
                        }
                        Intent downloadInt = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadInt.putExtra("com.braralio.radio.extra.FROM_URI", ai.uri);
                        downloadInt.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
                        startService(downloadInt);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound service. Without it the choice does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        cacheService.cancelDownload(ai.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            // Groups 14 and 15 both play the chosen track through playTrack.
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the service is playing this very playlist and the
                // index is playable. Otherwise the menu choice is swallowed.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseInt = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseInt);
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopInt = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopInt);
                    return true;
                }
                return true;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Rewind resets the stored position to 0 for the track. The player is rewound
                    // as well only when it is playing this playlist.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The player is reset before the stored progress is cleared, so both agree
                        // on position 0.
                        audioService.reset();
                        if (cacheService != null) {
                            // Stored progress is keyed by the track's URI, taken here from
                            // playlist.getUri.
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        // Every row is redrawn, because the position shown by a row can change
                        // with its stored progress.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                // Delete the cached file of the track
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        // Deletion goes through the bound cache service when one exists, and
                        // otherwise through a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteCache(ai.uri);
                            return true;
                        }
                        Intent deleteInt = new Intent("com.braralio.radio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteInt.putExtra("com.braralio.radio.extra.FROM_URI", ai.uri);
                        startService(deleteInt);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached by groups 1 to 4 after their break.
        return true;
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        // The type id is resolved first so that one getString call covers all three names.
        int typeNameId;
        switch (type) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and for ringtones hasNoTelephony() true. Each failure shows its own toast and
     * stops.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // The literal is the value of Environment.MEDIA_MOUNTED, so any other state, such as
        // removed or read-only, ends in the no-storage toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An out-of-range index gives a null item and therefore the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasNoTelephony() && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item together with the playlist's audio folder, so
                    // it can resolve asset paths the same way onPrepareDialog does.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private Toast toast;
    /**
     * applyThemeColors, called at the end of onCreate, replaces textColor and highlightColor. The
     * starting value remains only when no swatch has arrived and the toolbar_theme attribute does
     * not resolve.
     */
    private int textColor = -536870913;
    private int highlightColor = -536870913;
    /**
     * playerBound is true between onServiceConnected and onStop. playerBinding is true from the
     * bind call until onStop, and it keeps onStart from binding twice.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    /**
     * -1 in both fields means no sound request is pending. They are set together by
     * handleSetAsRequest and showWriteSettingsDialog, and cleared together on every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private boolean showShareAction = true;

    /**
     * The mode is applied to both the activity's playlist and the service's, which may be separate
     * objects. commit() writes it synchronously. A null or empty message changes the mode
     * silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name. getPlaylistMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode, with the service told through setRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            // The service learns the repeat mode through its own setter, while the activity's list
            // gets the field directly.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Built and shown at once, not managed, so it does not survive recreation, but the pending
        // fields do.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The entry point for setting a sound once write-settings access is settled. It either sets
     * the sound now or waits for the storage permission answer in onRequestPermissionsResult.
     */
    private void handleSetAsRequest(int requestCode, int trackIndex) {
        // The request is stored first so the permission callbacks can find the track after the
        // user answers.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionStatus = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionStatus != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the explanation dialog comes first.
            // Declining or cancelling it drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the button is
                                // pressed. At that point it still holds the group code stored
                                // above.
                                ActivityCompat.requestPermissions(Radio257836.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The group code doubles as the permission request code, so
                // onRequestPermissionsResult can map it back.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission is already held, so the sound is set at once and the pending request is
            // cleared.
            switch (requestCode) {
                // Groups 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the
                // same mapping onRequestPermissionsResult uses.
                case 1:
                    setAsRingtone(trackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, android.media.RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the pending request and explains the need for system write-settings access. Only OK
     * leaves the request pending while the system page is open.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where the user grants this package write-settings
                        // access. The result returns to onActivityResult under code 50.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings page open this app's own entry.
                        intent.setData(Uri.parse("package:com.braralio.radio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so rapid toggles replace its text rather than queue
            // several toasts.
            if (toast == null) {
                // The Toast is created once, with empty text and LENGTH_SHORT, and its text is
                // replaced for each message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds the share text from a title plus whichever of album, artist and year (taken from
     * extra) are non-empty. For example, album "A", artist "B" and no year give "Song (A, B)".
     * Only a year of "1999" gives "Song (1999)". Streams append a space and the URL. With no title
     * the URL alone is used, and a null item yields listening_to with an empty string.
     */
    private String buildNowPlayingText(AudioItem ai) {
        String nowPlaying = "";
        if (ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                // Each part counts only when it is non-null and non-empty, so "" behaves like a
                // missing value.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = title;
                }
                // The URL is added only for items that report a shareable URI, after a single
                // space.
                if (ai.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + ai.uri;
                }
            } else {
                // Without a title the URL alone is used, and an empty URL leaves the text empty.
                String url = ai.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = ai.uri;
                }
            }
        }
        // The text is always passed through the listening_to format, which supplies the
        // surrounding words.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Colours the play, pause and stop icons and the title and time text from one colour, given as
     * an argument or taken from the toolbar theme when it is -1. highlightColor is derived from
     * the same colour.
     */
    private void applyThemeColors(int toolbarColor) {
        // -1 takes the colour from the toolbar theme. If the theme attribute does not resolve,
        // textColor keeps its previous value.
        if (toolbarColor == -1) {
            // A resource id of 0 means the toolbar_theme attribute did not resolve.
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int primaryColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, resId));
                toolbarColor = primaryColor;
                textColor = primaryColor;
            }
        } else {
            textColor = toolbarColor;
        }
        highlightColor = textColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            // The highlight colour is the theme's tint of the text colour when the theme resolves,
            // and the text colour otherwise.
            highlightColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, resId), textColor);
        }
        ImageView playButtonView = (ImageView) findViewById(com.braralio.radio.R.id.play);
        if (playButtonView != null) {
            // SRC_IN tints only the icon's opaque pixels with textColor, keeping its shape.
            playButtonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(com.braralio.radio.R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // The title and time views are looked up here rather than through the cached fields, which
        // may still be null at this point.
        TextView trackTitleViewLocal = (TextView) findViewById(com.braralio.radio.R.id.track_title);
        if (trackTitleViewLocal != null) {
            trackTitleViewLocal.setTextColor(textColor);
        }
        TextView currentTimeViewLocal = (TextView) findViewById(com.braralio.radio.R.id.time_current);
        if (currentTimeViewLocal != null) {
            currentTimeViewLocal.setTextColor(textColor);
        }
        ImageView stopButtonView = (ImageView) findViewById(com.braralio.radio.R.id.stop);
        if (stopButtonView != null) {
            stopButtonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // ============= TRACK INFO METHODS =============

    void showTrackInfo(final AudioItem item, final ShoutcastInfo stats) {
        // The task and item are cleared before the dialog switch, so a state saved from now on no
        // longer restarts the fetch.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler created with the activity, so it runs on
            // the main thread whatever thread the task listener calls from.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // DIALOG_GETTING_TRACK_INFO
                    String nl = System.getProperty("line.separator");
                    // The check compares by reference against ShoutcastInfo.empty(). Any other
                    // instance is treated as real stream statistics.
                    if (stats != null && stats != ShoutcastInfo.empty()) {
                        // A reported song title is added after a blank line. For example, item
                        // "Jazz FM" with song "Blue" gives "Jazz FM", two separators, then "Blue";
                        // with no song the title stays "Jazz FM".
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + nl + nl + stats.getSongTitle() : item.title;
                        // The statistics block is five lines joined by the platform line
                        // separator: status, current and unique listeners, peak listeners, max
                        // listeners and bitrate.
                        trackInfoShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, stats.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank for this dialog, so those sections
                    // are hidden in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the item, because the stream statistics
                    // carry none.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // DIALOG_TRACK_INFO
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from the last URL recorded in lastBadHtml.
     */
    private boolean isNewBadHtml(String url) {
        // For example, with lastBadHtml "x", "y" is new and "x" is not. With lastBadHtml null,
        // every non-null URL is new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * This is a separate preferences file from getPreferences(), which holds the list position and
     * current track.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences("com.braralio.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The order is: the saved preference, then this screen's playlist, then the service, then
        // SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode.
        SharedPreferences prefs = getPreferencesStore();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaybackState() {
        // Nothing is saved before onCreate has created the layout manager.
        if (layoutManager != null) {
            // -1 means no row is fully visible, so position 0 is stored.
            int startPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (startPos == -1) {
                startPos = 0;
            }
            // Mode 0 is MODE_PRIVATE, the same activity preferences file from which
            // refreshPlaylistAdapter reads listIndex.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", startPos);
                    if (playlist != null) {
                        // currentTrack is stored as the playlist reports it, so it can be -1 when
                        // nothing is selected.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void refreshPlaylistAdapter() {
        // Without the recycler there is nothing to attach, so scroll restore and auto-play are
        // skipped as well.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once. Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, click listener and context-menu listener. Each
            // row uses the audio_list_row_radio257836 layout.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, com.braralio.radio.R.layout.audio_list_row_radio257836);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapterTyped = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapterTyped != null) {
                adapterTyped.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // The list is scrolled back to the first fully visible row saved by
                // savePlaybackState, or to 0 when nothing was saved.
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play here starts a track only when the service is stopped, or is paused on a
        // different playlist. The pending flags are cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // The comparison with the service's list decides whether a paused service may be
                // taken over.
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Before Android 6.0, write-settings access is granted at install, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.System.canWrite reports whether the user has granted this app
            // write-settings access.
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasNoTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getEventName() {
        // Lower-cases "Radio" and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to save the current playlist to Radio257836_playlist.json. It is called
     * from onStop and after every PLAYLIST_LOADED.
     */
    private void savePlaylist() {
        Intent saveInt = new Intent("com.braralio.radio.Radio257836.PlaylistManager.action.SAVE", null, this, Radio257836_PlaylistManager.class);
        saveInt.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257836_playlist.json");
        // The playlist is handed over through the manager's static slot before the service starts,
        // so the service has it when the SAVE action runs.
        Radio257836_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveInt);
    }

    /**
     * When the menu item does not exist yet, refreshInProgress stays true so onCreateOptionsMenu
     * starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean done = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            done = true;
        }
        refreshInProgress = !done;
    }

    /**
     * Collapsing the action view ends the spinner. refreshInProgress is cleared even when there is
     * no menu item yet, so a pending start is dropped.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * delayMillisecs is sent as the maximum age of a saved playlist that the manager may load.
     */
    private void loadPlaylist(long delayMillisecs) {
        Intent loadInt = new Intent("com.braralio.radio.Radio257836.PlaylistManager.action.LOAD", null, this, Radio257836_PlaylistManager.class);
        // Load, save and expand all use the name Radio257836_playlist.json, so they act on one
        // file.
        loadInt.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257836_playlist.json");
        loadInt.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", delayMillisecs);
        startService(loadInt);
    }

    private boolean isServicePlaylist() {
        // True only when a service is set, this screen has a playlist, and that playlist matches
        // the service's. Most receiver and control paths are gated on this.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Updates only when the service is playing this playlist. The title is reloaded only when
     * trackTitleView has been reset to null, as playTrack and onStop do.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isServicePlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 is shown as 0:00, the same rule the progress runnable follows.
                int p = audioService.getPosition();
                if (p != -1) {
                    setCurrentTime(TimeFormatter.format(p));
                } else {
                    setCurrentTime("0:00");
                }
                // Progress ticks are scheduled only while playing. progressRunnable then keeps
                // rescheduling itself every second until playback stops.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            // The buttons are updated even when the service is inactive, so a stopped player shows
            // Play.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stopping leaves the time visible, whatever phase the blink was in.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinker != null) {
            // The blinker toggles currentTimeView on each tick until stopTimeBlink stops it.
            blinker.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            // This is the only place the seek bar is looked up, and the cached bar is reset to 0
            // on every stop.
            seekBar = (SeekBar) findViewById(com.braralio.radio.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * False when no cache service is bound or the path is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Hands listenerPlaylist to the service without losing the service's place. When the service's
     * list does not match the activity playlist, the new list must be the same playlist, or this
     * returns without touching the service. The current track is then located in the new list: by
     * the service's current index if that still names the current item, otherwise by item
     * equality, and finally by URL.
     */
    private void restrictListenerData(Playlist listenerPlaylist) {
        if (audioService != null && listenerPlaylist != null) {
            Playlist serviceCopy = audioService.getPlaylist();
            if (serviceCopy != null) {
                // When the service already holds this very object, no index search is needed.
                if (serviceCopy != playlist) {
                    if (!serviceCopy.matches(listenerPlaylist)) {
                        return;
                    }
                    // For example, a service index of 4 that still names the service's current
                    // item stays 4. Otherwise the current item is looked up in the new list by
                    // equality, say at 2, and then by URI.
                    int index = serviceCopy.getCurrentIndex();
                    if (index == -1 || !serviceCopy.getItem(index).matches(audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = listenerPlaylist.indexOf(current);
                            if (index == -1) {
                                index = listenerPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, meaning the current item is not in the new list, leaves the
                    // new list's own current index untouched.
                    if (listenerPlaylist.isValidIndex(index)) {
                        listenerPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the lists match, so the adapter draws the
                // state the service is actually in.
                listenerPlaylist.playerState = audioService.getState();
            }
            // This runs even when the service has no playlist yet, which is how a service with
            // none receives this one.
            audioService.setPlaylist(listenerPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reconciles the cache service's per-URL records with the files on disk and with the player,
     * then refreshes the list only if any record changed. activity must be assigned before
     * execute(), because doInBackground dereferences it with no check.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and recycler the task reads.
         */
        Radio257836 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // doInBackground runs on an AsyncTask worker thread and reads the activity's fields
            // from there.
            Playlist currentPlaylist = activity.playlist;
            boolean needsStateUpdate = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per pass, so a change during the pass applies to the
                // next one.
                boolean autoCacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With a different list playing, the current track is AudioItem.empty(), and
                    // every row's match in this pass is compared against that.
                    AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled() on every item, so onStop's cancel(true) ends
                    // the pass between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemAt = activity.playlist.getItem(i);
                        if (itemAt != null) {
                            String itemUrl = itemAt.uri;
                            boolean isCurrentItem = itemAt.matches(currentTrack);
                            // Only URLs that already have a cache record are reconciled. Items
                            // without one are still checked below when they are the current track.
                            if (activity.cacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                                // A record marked downloaded keeps that mark only while auto-cache
                                // is on and its file still exists. Otherwise the mark is cleared.
                                if (cacheItem.downloaded) {
                                    boolean toDeleteUpdated = autoCacheEnabled && activity.cachedFileExists(activity.cacheService.getFilePath(itemUrl));
                                    if (!toDeleteUpdated) {
                                        activity.cacheService.setDownloaded(itemUrl, false);
                                        needsStateUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean toDeleteUpdated = autoCacheEnabled && activity.cachedFileExists(activity.cacheService.getFilePath(itemUrl));
                                    if (toDeleteUpdated) {
                                        activity.cacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    needsStateUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are queued again only with auto-download on, and
                                // never for live or unplayable items.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (itemAt.isCacheable() && !itemAt.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(itemAt.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    // A record still shown as playing or streaming is set to
                                    // STOPPED once it is no longer the service's current item.
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    needsStateUpdate = true;
                                }
                            }
                            // The current item's record follows the live player: STREAMING while
                            // it streams, PLAYING while it plays, and PAUSED while it is paused.
                            if (samePlaylist && isCurrentItem) {
                                AudioCacheService cache;
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache = activity.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cache = activity.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item whose player is neither playing nor paused
                                    // (stopped or preparing, for example) keeps whatever state it
                                    // already has.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cache = activity.cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                cache.setStatus(itemUrl, state);
                                needsStateUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded marks are reconciled, and the playing
                    // states are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemAt = activity.playlist.getItem(i);
                        if (itemAt != null) {
                            String itemUrl = itemAt.uri;
                            if (activity.cacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                                // The same check as in the player branch: a downloaded mark
                                // survives only with auto-cache on and the file present.
                                if (cacheItem.downloaded) {
                                    boolean toDeleteUpdated = autoCacheEnabled && activity.cachedFileExists(activity.cacheService.getFilePath(itemUrl));
                                    if (toDeleteUpdated) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(itemUrl, false);
                                } else {
                                    // Records that are neither marked downloaded nor in state
                                    // DOWNLOADED are skipped without marking a change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean toDeleteUpdated = autoCacheEnabled && activity.cachedFileExists(activity.cacheService.getFilePath(itemUrl));
                                    if (toDeleteUpdated) {
                                        activity.cacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsStateUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(needsStateUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, where the adapter may be redrawn.
            Boolean needsStateUpdate = (Boolean) result;
            // A cancelled task never touches the adapter, even if it finished its work.
            if (!isCancelled() && needsStateUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The base playlist carries the same location and id as the one built in onCreate, with no
     * tracks yet. It is handed over before the EXPAND intent starts, and the manager fills it from
     * the resource arrays and saves it afterwards.
     */
    private void loadDefaultPlaylist() {
        // Built on the application context, so the request does not keep a reference to this
        // activity.
        Intent expandInt = new Intent("com.braralio.radio.Radio257836.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257836_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio257836/radio_playlist_974051_650123_257836";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist basePlaylist = expander.build();
        Radio257836_PlaylistManager.setCurrentPlaylist(basePlaylist);
        // The manager receives the four arrays by resource id and reads them itself, in the same
        // positional order onCreate uses.
        expandInt.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", com.braralio.radio.R.array.Radio257836_track_files);
        expandInt.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", com.braralio.radio.R.array.Radio257836_track_titles);
        expandInt.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.braralio.radio.R.array.Radio257836_track_descriptions);
        expandInt.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.braralio.radio.R.array.Radio257836_track_types);
        expandInt.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257836_playlist.json");
        expandInt.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandInt);
        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        startRefreshAnimation();
    }

    private void playTrack(int pos) {
        // recyclerView is used below with no check, so playTrack needs onCreate to have run first.
        if (playlist != null) {
            // The index is set even when nothing can be played, so the list shows the selection
            // anyway.
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so a position the adapter does not hold plays
        // nothing.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (item != null && audioService != null) {
            // The whole playlist goes to the service first, and the PLAY command then names only
            // the index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playInt = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playInt.putExtra("com.braralio.radio.extra.TRACK_INDEX", pos);
            startService(playInt);
            trackTitleView = null;
            // If the service was started but not yet bound, it is bound with the same intent (flag
            // 1 is BIND_AUTO_CREATE). The UI is then updated in onServiceConnected.
            if (!playerBound) {
                playerBinding = true;
                bindService(playInt, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while playing this screen's playlist. In every other case Play is
        // shown.
        boolean showingPlayer = isPlaying && isServicePlaylist();
        // The buttons are looked up lazily in case this runs before onCreate found them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.braralio.radio.R.id.play);
        }
        if (playButton != null) {
            if (showingPlayer) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.braralio.radio.R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPlayer) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        // The view is cached after its first lookup, so later calls only set the text.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText keeps the title so it survives recreation through the saved state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        // The view is cached once found. onStop clears it, so the next call looks it up again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    // Broadcast receiver for audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action picks the branch below. Unknown actions fall through with no effect.
            String action = intent.getAction();
            // Broadcasts are ignored while the service is playing some other playlist.
            if (!isServicePlaylist()) return;

            // The PLAYER_TYPE extra is read but not used in the branch below.
            if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.braralio.radio.extra.STATE");
                intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // A pause shows Play and starts the blink, which alternates the time view
                        // until a later state stops it.
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Stopped:
                        // Stopping resets the bar and the time to 0:00 before the buttons and
                        // title are updated.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopping clears the title unless it already shows the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing is shown like playing: the Pause button appears and the time is
                    // reset.
                    case Preparing:
                        if (audioService != null) {
                            // The title is taken from the service at once, because the text
                            // broadcast may arrive later.
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track". While stopped, a real title is blanked unless
                // the "no track" text is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                // statusText keeps the text as well, so it survives recreation.
                setTrackTitle(nowPlayingText);
            } else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on a track change
            } else if ("com.braralio.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
                // An error message replaces the title, and through statusText it survives
                // recreation. A missing message changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Broadcast receiver for playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each manager result arrives here. LOADED and EXPANDED replace the playlist,
            // NOT_LOADED starts an expansion, and ERROR may stop the spinner.
            String action = intent.getAction();

            if ("com.braralio.radio.Radio257836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is replaced, and it is also true when the
                // service has no playlist at all.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Repeat starts as OFF for every loaded list, while shuffle comes from the saved
                // preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the playlist over through its static slot, the same way
                // savePlaylist hands one in.
                Playlist restoredPlaylist = Radio257836_PlaylistManager.getCurrentPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    // A loaded playlist always starts with repeat off, and its shuffle mode comes
                    // from getPlaylistMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // restrictListenerData runs before the adapter refresh, so the new list
                    // already carries the service's index and state when the rows are drawn.
                    restrictListenerData(playlist);
                    refreshPlaylistAdapter();
                    // The loaded playlist is saved again right away.
                    savePlaylist();
                    // isSamePlaylist was computed against the list that has just been replaced.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Controls are refreshed after the hand-over, and a paused service restarts
                    // the blink.
                    updatePlaybackUi();
                    if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.braralio.radio.Radio257836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt from the resource
                // defaults, which also starts the spinner.
                loadDefaultPlaylist();
            } else if ("com.braralio.radio.Radio257836.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // No save here, because loadDefaultPlaylist already asked the manager to save
                // after expanding.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The same hand-over as PLAYLIST_LOADED, minus the extra save and the playback UI
                // refresh.
                Playlist restoredPlaylist = Radio257836_PlaylistManager.getCurrentPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restrictListenerData(playlist);
                    refreshPlaylistAdapter();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.braralio.radio.Radio257836.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved - no action needed
            } else if ("com.braralio.radio.Radio257836.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra ignores the error entirely.
                String status = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status that is not a PlaylistStatus name. Of the errors,
                    // only an expanding error has a visible effect, which is stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Broadcast receiver for set ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone outcomes are received but change nothing on this screen.
            String action = intent.getAction();
            if ("com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set - no action needed
            } else if ("com.braralio.radio.SetRingtoneService.ERROR".equals(action)) {
                // Error setting ringtone - no action needed
            }
        }
    }

    // Unused broadcast receiver for audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Clicks are matched by view id. Ids that match none of the branches do nothing.
            int vid = view.getId();
            // The nested checks dispatch on the view id in this order: play, pause, stop, prev,
            // next, shuffle indicator and repeat indicator.
            if (vid != com.braralio.radio.R.id.play) {
                if (vid != com.braralio.radio.R.id.pause) {
                    if (vid != com.braralio.radio.R.id.stop) {
                        if (vid != com.braralio.radio.R.id.prev) {
                            if (vid != com.braralio.radio.R.id.next) {
                                if (vid != com.braralio.radio.R.id.indicator_shuffle) {
                                    if (vid == com.braralio.radio.R.id.indicator_repeat) {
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
                                            default:
                                                break;
                                        }
                                    }
                                } else if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                    // The shuffle indicator toggles from the saved mode:
                                    // SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                                    // SEQUENTIAL, each with its own toast.
                                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                } else {
                                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                }
                            } else if (isServicePlaylist()) {
                                // Next goes to the service as a command when it plays this list.
                                Intent nextInt = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                startService(nextInt);
                            } else if (playlist != null) {
                                // Otherwise the local list advances and only the rows are redrawn,
                                // with no playback started.
                                playlist.advance(Playlist.AdvanceReason.MANUAL);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                // With no playlist at all, an error toast is shown instead.
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        } else if (isServicePlaylist()) {
                            // Previous follows the same rule as next: a service command when the
                            // service plays this list, otherwise a local step back.
                            Intent prevInt = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(prevInt);
                        } else if (playlist != null) {
                            // The local step changes only the selected index and the drawn rows.
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else if (audioService != null) {
                        // Stop and pause are sent whatever list the service is playing.
                        Intent stopInt = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopInt);
                    }
                } else if (audioService != null) {
                    // The pause command is built from the service's own pause action and class.
                    Intent pauseInt = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseInt);
                }
            } else if (audioService != null) {
                // Play hands the service this playlist and starts at its current index, or at 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                // Play sets playerType before the command, matching the PLAYER_TYPE extra sent
                // with it.
                audioService.playerType = 3;
                Intent playInt = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playInt.putExtra("com.braralio.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playInt.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                // The track index is the list's current index, which can be -1 when nothing is
                // selected.
                startService(playInt);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
    }

}
