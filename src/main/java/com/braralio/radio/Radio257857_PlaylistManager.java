/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, with onHandleIntent choosing the work by the intent's action. Each phase is recorded by
 * setStatus, both in the status field and in a private SharedPreferences entry, so the static
 * getStatus and is… helpers can read it without a service instance. LOAD goes through
 * loadPlaylist, EXPAND builds on the static currentPlaylist plus resource string arrays, and SAVE
 * writes currentPlaylist through savePlaylist. Outcomes go out as local broadcasts carrying the
 * filename, playlist id or status name. A CANCEL intent is acted on in onStartCommand on the main
 * thread: it flags cancellation and cancels the live loader or expander, and the worker checks for
 * this after its work returns.
 */
package com.braralio.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling loading, saving, and expanding
 * of playlists in a background thread, and signaling the status when done by
 * broadcasting an intent.
 */
public class Radio257857_PlaylistManager extends IntentService {

    /**
     * Actions understood by onHandleIntent and onStartCommand; an intent with any other action
     * does nothing. Only ACTION_LOAD has a factory method here.
     */
    private static final String ACTION_LOAD = "com.braralio.radio.Radio257857.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.braralio.radio.Radio257857.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.braralio.radio.Radio257857.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.braralio.radio.Radio257857.PlaylistManager.action.CANCEL";

    /**
     * Actions of the broadcasts sent through broadcastManager. Receivers must register with
     * LocalBroadcastManager to get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.braralio.radio.Radio257857.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.braralio.radio.Radio257857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.braralio.radio.Radio257857.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.braralio.radio.Radio257857.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.braralio.radio.Radio257857.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys are matched as exact strings. Senders must use these constants, because they do
     * not begin with the getPrefix() value.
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
     * The stored value is the enum's name(), which getStatus parses back with valueOf. Renaming a
     * PlaylistStatus constant therefore makes an already stored value fail to parse with
     * IllegalArgumentException.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.braralio.radio.Radio257857.PlaylistManager";
    private static final String DEFAULT_PREFIX = "com.braralio.radio.Radio257857.PlaylistManager.";
    /**
     * 86400000 ms is 24 * 60 * 60 * 1000, one day. It applies only when a LOAD intent has no
     * max-age extra. createLoadIntent always sets 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it is shared by every instance and outlives a destroyed service while the process
     * lives. EXPAND and SAVE read it; successful LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the worker thread and read in onStartCommand or onDestroy on the
     * main thread, hence volatile. cancelled is only ever set to true in this class. After a
     * CANCEL, later LOAD and EXPAND intents handled by the same instance report as cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; the broadcasting helpers depend on it, and the service lifecycle runs
     * onCreate before any onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio257857_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio257857_PlaylistManager");
    }

    /**
     * Creates an intent that will load a particular playlist.
     *
     * @param context  Context to be used to create the intent.
     * @param filename File to load the playlist from.
     * @return An intent for this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent for this service; the caller starts it with startService.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257857_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness test, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads a playlist from a file, taking the given maximum age of the file
     * into account.
     *
     * @param filename      File to load playlist from.
     * @param maxAgeMillisecs The maximum tolerated age of the file data, in milliseconds.
     * @return The loaded playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading so onStartCommand or onDestroy can mark it cancelled
        // while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;

        try {
            // The time is taken before loading so that time spent reading does not count toward
            // the data's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            // A cancelled load returns null without touching the status; a failed one sets
            // ERROR_LOADING. The caller then reports CANCELLED_LOADING, or ERROR_LOADING in the
            // NOT_LOADED broadcast.
            if (loader.isCancelled() || loader.hasFailed())
                return playlist;
            long loadTimeMillisecs = loader.timestamp;
            // Example with the one-day default: a timestamp 90000000 ms before now gives an age
            // above 86400000, so the result is STALE and null. A timestamp in the future gives a
            // negative age, which is also STALE. A max age of 0 or less skips both tests.
            long ageMillisecs = now - loadTimeMillisecs;
            if (maxAgeMillisecs > 0
                    && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // Reached only for data that is neither cancelled, failed nor stale. FRESH is stored
            // before AudioService is told; the caller then makes the playlist current and
            // broadcasts LOADED.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Retrieves the current status of the playlist manager.
     *
     * @param context Context which is managing the status.
     * @return The status of the playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted value, not the field, so it works from any ContextWrapper of the app
        // with no service running. It returns UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(
                    KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix of this service's names.
     */
    public static String getPrefix() {
        // Shared by the action and broadcast strings, e.g. BROADCAST_ERROR is this prefix plus
        // "broadcast.ERROR". PREFS_NAME is the same text without the trailing dot.
        return DEFAULT_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Sets what later EXPAND and SAVE intents work on. Passing null makes EXPAND end in
        // ERROR_EXPANDING and SAVE in ERROR_SAVING.
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file if possible.
     *
     * @param playlist Playlist to be saved.
     * @param filename File to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // For a null playlist or a null or empty filename, nothing is written. The error broadcast
        // omits the filename extra when the filename is null.
        if (playlist == null || filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field like a load, but onDestroy leaves it alone while status is SAVING, so
        // shutdown does not cancel a save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            // Success broadcasts SAVED and returns, so the trailing error broadcast is reached
            // only after an IOException.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
            return;

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
        }
        broadcastError(filename, null);
    }

    /**
     * Returns true if the Radio257857 PlaylistManager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper parent) {
        // Like the two helpers below, this reflects the last persisted setStatus, not whether a
        // worker is actually running.
        return getStatus(parent) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the Radio257857 PlaylistManager is loading or expanding a
     * playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper parent) {
        PlaylistStatus status = getStatus(parent);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the Radio257857 PlaylistManager is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper parent) {
        PlaylistStatus status = getStatus(parent);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the new playlist manager status.
     *
     * @param newStatus The new status of the playlist manager.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first so broadcastError, called right after, reports the new value.
        // commit() writes synchronously, so a receiver calling getStatus already sees the same
        // status.
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error together with the current status.
     *
     * @param filename File of the playlist, or null.
     * @param playlistGuid Id of the playlist, or null.
     */
    private void broadcastError(String filename, String playlistGuid) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell causes apart by this name, e.g. "CANCELLED_LOADING" versus
        // "ERROR_LOADING"; the filename and id extras are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistGuid != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistGuid);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist that is currently being managed by this
     * PlaylistManager, or null if there is no current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Null until a load or expand succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager stay inside the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is cancelled by setting its state directly. This is skipped
        // during a save, while an expander is cancelled in every state check that passes.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isRunning() || loader
                    .isPending())) {
                loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this once per queued intent, in order, on its single worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check, so isLoadingOrExpanding is true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename,
                            maxAgeMillisecs);
                    // A cancel that arrives even after the load finished still wins. The playlist
                    // is not made current, and the stored FRESH is overwritten with
                    // CANCELLED_LOADING.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // The status extra holds why: STALE, NOT_FOUND or ERROR_LOADING.
                    if (playlist == null) {
                        // Broadcast that the playlist could not be loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from whatever playlist the last LOAD or EXPAND made
                // current.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String playlistGuid = basePlaylist.id;
                // Missing ids default to 0, which is not a valid resource id, so getStringArray
                // below throws. Callers must supply all four array ids.
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Only the empty string disables saving here. A null filename still lets the extra
                // through, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // Checked before any resources are read; the error broadcast carries the base
                // playlist's id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (basePlaylist == null || res == null) {
                        expandedPlaylist = null;
                    } else {
                        // Stored in the field so onStartCommand or onDestroy can cancel it during
                        // expand.
                        expander = new Playlist.PlaylistExpander(
                                basePlaylist.id, basePlaylist.name);
                        if (expander == null) {
                            expandedPlaylist = null;
                        } else {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(
                                    descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The base playlist's track arrays go on the expander before expand
                            // receives the resource arrays.
                            expander.trackSources = basePlaylist.trackSources;
                            expander.trackNames = basePlaylist.trackNames;
                            expander.trackDescriptions = basePlaylist.trackDescriptions;
                            expander.trackTypes = basePlaylist.trackTypes;
                            expandedPlaylist = expander.expand(files,
                                    titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel that lands during expansion discards the built playlist, and
                // currentPlaylist keeps the base playlist.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistGuid);
                    return;
                }
                if (expandedPlaylist != null) {
                    // EXPANDED is stored before AudioService is notified with the base playlist.
                    // The broadcast and currentPlaylist use the expanded one.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(basePlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs within the same intent. Receivers get the EXPANDED broadcast
                    // first, then SAVED or ERROR, and the status moves EXPANDED, SAVING, then
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistGuid);
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist as it is when this intent is handled, not when it was
                // sent; savePlaylist stores SAVING again or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                String filenameToSave =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filenameToSave);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onHandleIntent runs intents one at a time, so a CANCEL queued
        // behind a running LOAD would only be seen after it ends. Here, on the main thread, it
        // reaches the loader or expander in progress. stopSelf() then asks the service to stop,
        // and onDestroy repeats the cancellation.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
