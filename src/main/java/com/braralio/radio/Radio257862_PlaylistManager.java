/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch by the intent's action, and reports each outcome through local broadcasts
 * whose action names share the prefix from getActionPrefix. Each step writes a PlaylistStatus both
 * to a field and to private shared preferences, so other components can poll it through the static
 * readStatus helpers, while error broadcasts copy the field. A loaded or expanded playlist becomes
 * the static current playlist, which later expand and save requests read, so a load must succeed
 * before they have data. Cancel requests act at once in onStartCommand, flagging the service and
 * stopping the running loader or expander.
 */
package com.braralio.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist loading,
 * expanding and saving.
 */
public class Radio257862_PlaylistManager extends IntentService {

    /**
     * Action names select the branch in onHandleIntent; CANCEL is also checked in onStartCommand
     * before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.braralio.radio.Radio257862.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.braralio.radio.Radio257862.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.braralio.radio.Radio257862.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.braralio.radio.Radio257862.PlaylistManager.action.CANCEL";

    /**
     * Outcomes go through the LocalBroadcastManager, so only receivers in this process see them;
     * each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.braralio.radio.Radio257862.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.braralio.radio.Radio257862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.braralio.radio.Radio257862.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.braralio.radio.Radio257862.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.braralio.radio.Radio257862.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
     * match them.
     */
    private static final String EXTRA_FILENAME = "com.braralio.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.braralio.radio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.braralio.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * IntentService needs a no-argument constructor; the name passed up labels its worker thread.
     */
    public Radio257862_PlaylistManager() {
        super("Radio257862_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads; an
     * intent lacking the extra gets the 24-hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257862_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Attempts to load the given playlist file.
     * @param filename The filename of the file to load.
     * @param maxAgeMillis Maximum age of the playlist file. If the playlist file is older than
     *                     this, it is not loaded.
     * @return The loaded playlist, or null if we couldn't load it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // p stays null on every early return, which onHandleIntent reads as "not loaded" and
        // reports along with the status set here.
        Playlist p = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Taken before load() so the time spent loading doesn't count toward the file's
                // age.
                long now = System.currentTimeMillis();
                // A FileNotFoundException is caught before the general IOException because it is a
                // subclass, so a missing file reports NOT_FOUND rather than ERROR_LOADING.
                store.load(this, filename);
                if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // If the load failed (without IOExceptions) or was cancelled, return.
                if (store.isCancelled() || store.hasFailed()) {
                    // A cancel leaves the status as the caller set it (LOADING from
                    // onHandleIntent); a failure has set ERROR_LOADING, which the NOT_LOADED
                    // broadcast that follows carries.
                    return p;
                }

                // If the playlist file is too old, return.
                long ageMillis = now - store.timestamp;
                // With a limit of 86,400,000 ms and a file written 90,000,000 ms before now, the
                // age exceeds the limit and STALE is set; a negative age, meaning a timestamp
                // after now, is treated as stale too.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return p;
                }

                // Otherwise load the saved playlist.
                p = store.getPlaylist(this);
                // FRESH is persisted before AudioService is told, so anything that reads
                // readStatus in response sees the finished load.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Returns the saved playlist status, or UNKNOWN if there's no record of it.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Reads the same preference file and key that setStatus writes; being static, it works
        // from any component with a Context.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.braralio.radio.Radio257862.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * Shared by every ACTION_ and BROADCAST_ name, so a receiver can test an action with
     * startsWith on it.
     */
    public static String getActionPrefix() {
        return "com.braralio.radio.Radio257862.PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives this service instance and is shared by every request the
     * worker handles.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks use the persisted status rather than the field, so callers outside the service
     * see the same value.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist p, String outputFilename) {
        // Null or empty inputs fail without building a loader; broadcastError then reads
        // ERROR_SAVING from the field, which is why setStatus comes first.
        if (p == null || outputFilename == null || "".equals(outputFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to save; keeping it in store lets a cancel reach it,
            // while onDestroy leaves it alone as long as the status is SAVING.
            store = new Playlist.PlaylistLoader(p);
            if (store != null) {
                try {
                    store.save(this, outputFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The SAVED broadcast names the output file so a receiver can match it to its
                    // request.
                    intent.putExtra(EXTRA_FILENAME, outputFilename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(outputFilename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously on the worker thread, so a readStatus made after any broadcast
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences("com.braralio.radio.Radio257862.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", s.name());
                e.commit();
            }
        }
    }

    /**
     * The reported status is the field's current value, so every caller sets the failure status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance; every handler below sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy; a running or pending load is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isRunning() || store.isPending()) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                // The expander's cancelled state is checked after expand returns, which yields
                // CANCELLED_EXPANDING.
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so callers polling
                // isLoadingOrExpanding see the request as soon as the worker takes it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms is 24 hours; createLoadIntent overrides it with 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // Any cancel, whether the service flag, the loader's state or the expander's,
                    // turns the result into CANCELLED_LOADING, replacing whatever status
                    // loadPlaylist set even if a playlist was read.
                    if (!cancelled && (store == null || !store.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (p != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so a receiver that calls getCurrentPlaylist
                            // gets this playlist.
                            currentPlaylist = p;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                            // still LOADING when the loader was cancelled without an exception.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the current playlist, so it needs a prior successful load or
                // expand in this process.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces false whatever the flag says; a null filename
                    // passes this test, and if the flag is set savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(outputFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist p = null;
                    // A cancel received earlier stops the expansion before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander per request is kept in the field so onStartCommand
                            // and onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's track arrays,
                                // and expand combines them with the four resource arrays before
                                // build creates the new playlist.
                                expander.trackSources = playlist.trackSources;
                                expander.trackNames = playlist.trackNames;
                                expander.trackDescriptions = playlist.trackDescriptions;
                                expander.trackTypes = playlist.trackTypes;
                                p = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a built result, so a cancelled expand never replaces
                    // the current playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcaster.sendBroadcast(broadcast);
                        // Saving runs on the same worker after the EXPANDED broadcast, moving the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(p, outputFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING when
                // no playlist is current or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist p = getCurrentPlaylist();
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // This runs while the worker may be busy, which is why these fields are volatile;
                // the flag is never cleared in this instance, so LOAD and EXPAND requests still
                // queued end as cancelled.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // Passing the intent on also queues the CANCEL for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Written on the worker thread and read or changed from onStartCommand and onDestroy on the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander; // Used for expanding the current playlist.
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status; broadcastError and the NOT_LOADED extra read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    /**
     * The most recently loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;
}
