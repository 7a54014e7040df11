/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. A LOAD intent reads a file into a static current
 * playlist. An EXPAND intent builds a new playlist from that one plus string-array resources and
 * replaces it. A SAVE intent, or an EXPAND with the save flag, writes the current playlist to a
 * file. Each step records a PlaylistStatus in a field and in private shared preferences, so other
 * components can poll progress through the static helpers. ACTION_CANCEL is acted on early in
 * onStartCommand, where it flags cancellation and cancels the active loader or expander.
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

public class Radio257813_PlaylistManager extends IntentService {
    /**
     * Every extra key shares this prefix, so the keys are namespaced to this service.
     */
    private static final String EXTRA = "com.braralio.radio.PlaylistManager.extra";
    public static final String EXTRA_FILENAME = EXTRA + ".FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + ".TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + ".SAVE_AFTER_EXPANDING";
    /**
     * An age limit in milliseconds for a loaded file; zero or less turns off the staleness check
     * in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA + ".STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA + ".PLAYLIST_ID";

    public static final String ACTION = "com.braralio.radio.Radio257813.PlaylistManager.action.";
    public static final String ACTION_CANCEL = ACTION + "CANCEL";
    public static final String ACTION_LOAD = ACTION + "LOAD";
    public static final String ACTION_EXPAND = ACTION + "EXPAND";
    public static final String ACTION_SAVE = ACTION + "SAVE";

    public static final String BROADCAST = "com.braralio.radio.Radio257813.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST + "ERROR";

    /**
     * 3600 * 24 * 1000 = 86,400,000 ms, one day, which fits in int arithmetic; it is the age limit
     * a LOAD intent gets when it carries no max-age extra.
     */
    public static final long MAX_AGE_MILLISECS = 3600 * 24 * 1000;

    /**
     * Key under which setStatus stores the status constant's name in the shared preferences.
     */
    private static final String STATUS                       = "STATUS";

    public static String getPrefix() {
        return "com.braralio.radio.Radio257813.PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives each service instance, which stops itself when its queue
     * empties; EXPAND and SAVE both work from it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reads the stored status rather than the field, so any context can query it without a service
     * instance; it yields UNKNOWN when nothing has been stored, and Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.braralio.radio.Radio257813.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as loading here and as saving below, because an expansion builds a playlist
     * and may save it afterwards.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the work the worker thread is
     * doing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set to true only by ACTION_CANCEL in onStartCommand; a new service instance starts with
     * false.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Max age 0 turns off the staleness check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257813_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or the loader has failed. It also
     * returns null when the loader is still active, and in that case the status stays LOADING.
     */
    private Playlist loadPlaylist(String file, long maxAge) {
        Playlist playlist = null;
        // Assigned to the field before loading so a concurrent cancel can reach this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the age is measured from when this load began.
                long now = System.currentTimeMillis();
                loader.load(this, file);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A playlist is read only when the loader finished without failing. Example: with
                // maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age > maxAge gives
                // STALE; a timestamp after now gives a negative age, which is also STALE.
                if ( !(loader.isRunning() || loader.isPending()) && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public Radio257813_PlaylistManager() {
        super("Radio257813_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is not marked
        // cancelled; otherwise a running or pending loader and expander are cancelled as the
        // service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; the intent can be null when the system restarts the service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; intents from createLoadIntent
                // carry 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                Playlist pls = null;
                if (file != null && !"".equals(file)) {
                    pls = loadPlaylist(file, maxAge);
                    // The load counts as cancelled if the cancel flag is set, if load returned
                    // while the loader was still active, or if an expander in this instance was
                    // cancelled; the error broadcast then carries CANCELLED_LOADING.
                    if (cancelled || (loader != null && (loader.isRunning() || loader.isPending())) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    } else {
                        if (pls != null) {
                            if (pls != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only after a successful load.
                                currentPlaylist = pls;
                                loadedIntent.putExtra(EXTRA_FILENAME, file);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, file);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    // Reached for a null or empty file name, which is reported with ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy of the static reference, so a later setCurrentPlaylist does not
                // change which playlist this expansion reads.
                Playlist original = currentPlaylist;
                if (original != null) {
                    String playlistId = original.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the name is not empty; a null
                    // name with the flag set still passes, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveTask = !"".equals(expandedFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancellation is checked before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (expander != null) {
                                String[] trackSources = res.getStringArray(filesResId);
                                String[] trackNames = res.getStringArray(titlesResId);
                                String[] trackDescriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander starts from the original playlist's track arrays;
                                // expand receives the four resource arrays, and build returns the
                                // new playlist.
                                expander.trackSources = original.trackSources;
                                expander.trackNames = original.trackNames;
                                expander.trackDescriptions = original.trackDescriptions;
                                expander.trackTypes = original.trackTypes;
                                playlist = expander.expand(trackSources, trackNames, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while expanding wins over any built playlist, so
                    // nothing is replaced or saved.
                    if (expander != null) {
                        if (expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the original playlist, before the static
                        // reference switches to the expanded one.
                        AudioService.onPlaylistExpanded(original);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // savePlaylist then moves the status to SAVING and on to SAVED or
                        // ERROR_SAVING, so after expand-and-save the final status reflects the
                        // save.
                        if (saveTask) {
                            savePlaylist(playlist, expandedFileName);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), file);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy; the cancel intent is still passed to super and later reaches onHandleIntent,
     * which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Any rejected input or IOException falls through to the ERROR_SAVING broadcast at the end;
     * only a completed save returns early. The new loader wraps the playlist and replaces the
     * field, which is why onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String file) {
        if (playlist != null && (file != null && !"".equals(file))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, file);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }

    /**
     * Uses commit, which writes synchronously, so a getStatus call made after this returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.braralio.radio.Radio257813.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The current status name is sent as the reason; the file and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String file, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
            errorIntent.putExtra(EXTRA_FILENAME, file);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
