/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, while
 * a cancel request acts at once from the main thread. Each step sets a status that is kept in a
 * field and also written to shared preferences, so the static queries can read it from any
 * context. Results go out as local broadcasts. A successful playlist is kept in a static field
 * that receivers fetch through getCurrentPlaylist, and later expand and save requests work on
 * whatever that field holds. Loading checks the file's age against a maximum, and expanding can be
 * followed by saving the new playlist to a given file.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio257960_PlaylistManager extends IntentService {
    // Shared preferences file and key holding the most recent status.
    private static final String PREF_NAME =
            "com.braralio.radio.Radio257960.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
     * onDestroy read them on the main thread to cancel the running job. Neither field is cleared
     * after a job, so either can still point at the loader or expander of an earlier request.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL request and never reset here, so it stays true for the rest of this
     * service instance. Later LOAD requests, and later EXPAND requests that find a current
     * playlist, then report themselves cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
     * broadcast read it, so setStatus must run before either sends.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Every broadcast goes through this, so they reach only receivers registered in this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and is the
     * input for EXPAND and SAVE requests.
     */
    private static Playlist sharedPlaylist;

    /**
     * The name is given to the IntentService worker thread that runs onHandleIntent.
     */
    public Radio257960_PlaylistManager() {
        super("Radio257960_PlaylistManager");
    }


    /**
     * @return An Intent which makes this service load the given playlist file
     *         regardless of its age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // A maximum age of 0 makes loadPlaylist skip the age test, since it accepts any maxAge at
        // or below zero. Without this extra, onHandleIntent would use its one-day default.
        Intent intent = new Intent("com.braralio.radio.Radio257960.PlaylistManager.action.LOAD", null, context,
                Radio257960_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }


    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. For a
     * cancelled loader no status is set here, so the status stays LOADING; a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist retval = null;

        // Stored in the shared field before loading so a CANCEL arriving on the main thread can
        // mark this loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before the load, so the time spent reading the file does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A failed load sets ERROR_LOADING here, and the next condition then skips the
                // freshness check.
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long fileTimestamp = playlistLoader.timestamp;
                    long elapsedTime = now - fileTimestamp;
                    // Fresh when maxAge is zero or negative, or when the file is between 0 and
                    // maxAge old. With the default 86400000, a file stamped 3 hours ago gives
                    // 10800000 and is kept. A file stamped 25 hours ago gives 90000000 and is
                    // marked STALE, and so is a timestamp later than now, which gives a negative
                    // value.
                    if (maxAge <= 0 || (elapsedTime >= 0 && elapsedTime <= maxAge)) {
                        // the data is current enough to use
                        retval = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before onHandleIntent updates sharedPlaylist
                        // and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(retval);
                    } else {
                        // file data is too old, ignore it
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; in the other order the code would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retval;
    }


    /**
     * Static so callers without a service instance can ask for the status. Returns UNKNOWN when no
     * status was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
            String statusString = prefs.getString(PREF_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            retval = PlaylistStatus.valueOf(statusString);
        }
        return retval;
    }


    /**
     * Matches the start of every action and broadcast action string used here. The extra keys use
     * a different prefix.
     */
    public static String getActionPrefix() {
        return "com.braralio.radio.Radio257960.PlaylistManager.";
    }


    /**
     * Replaces the playlist that a later EXPAND or SAVE request will use. The service itself
     * overwrites it after each successful load or expansion.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }


    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or the write
     * throws IOException, it ends in ERROR_SAVING and an error broadcast carrying the filename. On
     * success the early return skips that path, and PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field, so a CANCEL arriving during the write sets this loader's
            // state to CANCELLED. onDestroy leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.braralio.radio.Radio257960.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * commit stores the value before returning, so readStatus in the same process sees it right
     * away.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Puts the filename and the playlist id in the intent only when they are non-null. Callers set
     * their error or cancel status first so the STATUS extra names it.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.braralio.radio.Radio257960.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }


    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * methods return true.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, since every broadcast depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Runs when the service stops, including after the stopSelf in a CANCEL. A pending or
        // running loader is marked CANCELLED unless the status is SAVING, and a pending or running
        // expander is cancelled through its own method.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        // Each request runs to completion before the next queued intent starts. A null intent or
        // an unknown action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.braralio.radio.Radio257960.PlaylistManager.action.LOAD".equals(action)) {
                // Stored first so isLoading returns true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent
                        .getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAge = intent.getLongExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a loaded result. Even if loadPlaylist returned a
                    // playlist and already passed it to the audio service, the CANCEL flag or a
                    // cancelled loader or expander makes the request report CANCELLED_LOADING. The
                    // expander checked here can be one left over from an earlier EXPAND in this
                    // instance.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader
                            .isCancelled())
                            || (playlistExpander != null && playlistExpander
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcast that the playlist loaded successfully
                        if (playlist != null) {
                            Intent actionIntent = new Intent();
                            actionIntent
                                    .setAction("com.braralio.radio.Radio257960.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is assigned before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            sharedPlaylist = playlist;
                            actionIntent.putExtra(
                                    "com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
                            actionIntent.putExtra(
                                    "com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(actionIntent);
                        }
                    } else {
                        // broadcast that the playlist was not loaded
                        Intent actionIntent = new Intent();
                        actionIntent
                                .setAction("com.braralio.radio.Radio257960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING for a cancelled loader.
                        actionIntent.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS",
                                status.name());
                        actionIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(actionIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.braralio.radio.Radio257960.PlaylistManager.action.EXPAND".equals(action)) {
                // Until a later status replaces it, EXPANDING makes isExpanding, isLoading and
                // isSaving all return true.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion works on the static shared playlist. With none present, the request
                // ends in ERROR_EXPANDING and an error broadcast with no id.
                Playlist originalPlaylist = sharedPlaylist;
                if (originalPlaylist != null) {
                    String playlistId = originalPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing. 0 is never a valid
                    // resource id, so getStringArray below throws Resources.NotFoundException for
                    // it.
                    int filesResId = intent
                            .getIntExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent
                            .getIntExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent
                            .getIntExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent
                            .getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");

                    // Needs the flag set and a filename that is not empty. A missing filename is
                    // null, which passes the empty check; savePlaylist then rejects it and reports
                    // ERROR_SAVING after the expansion itself succeeded.
                    boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(
                            "com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? true
                            : false);

                    // Checked once before expanding, so a CANCEL received earlier in this instance
                    // stops the request here. A cancel during expansion is caught through the
                    // expander's own cancelled state below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id, originalPlaylist.name);
                            if (playlistExpander != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res
                                        .getStringArray(descriptionsResId);
                                final String trackTypeStrings[] = res
                                        .getStringArray(trackTypesResId);

                                // These fields are copied across so the expanded playlist keeps
                                // the original's track arrays.
                                playlistExpander.trackSources = originalPlaylist.trackSources;
                                playlistExpander.trackNames = originalPlaylist.trackNames;
                                playlistExpander.trackDescriptions = originalPlaylist.trackDescriptions;
                                playlistExpander.trackTypes = originalPlaylist.trackTypes;
                                playlist = playlistExpander
                                        .expand(files, titles, descriptions,
                                                trackTypeStrings).build();
                            }
                        }
                    }
                    // Checked before the result, so a playlist built before a cancel is discarded
                    // and not broadcast.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // action was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // broadcast that the playlist expanded successfully
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the original playlist, before sharedPlaylist
                        // is replaced with the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (playlist != null) {
                            Intent actionIntent = new Intent();
                            actionIntent
                                    .setAction("com.braralio.radio.Radio257960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers of PLAYLIST_EXPANDED read the
                            // expanded playlist from getCurrentPlaylist.
                            sharedPlaylist = playlist;
                            actionIntent.putExtra(
                                    "com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(actionIntent);
                        }

                        // Runs on this worker thread after the broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.braralio.radio.Radio257960.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever sharedPlaylist currently holds. With none set, savePlaylist
                // reports ERROR_SAVING; with valid inputs it sets SAVING again itself.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                String filename = intent
                        .getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.braralio.radio.Radio257960.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread as each start request arrives, before the intent is queued for the
     * worker. A CANCEL therefore takes effect while an earlier request is still inside
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.braralio.radio.Radio257960.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag and the live loader and expander are all marked, since the worker
                // checks all three after its current step.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy. The CANCEL intent is still
                // passed to super.onStartCommand below, and onHandleIntent does nothing for it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
