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
 * Performs playlist loading, expanding and saving in the background and
 * returns the results to the caller by sending local broadcast messages.
 * 
 * The current status is also stored in the shared preferences, so it can be
 * queried with getStatus() and the related helper methods.
 */
public class Radio257837_PlaylistManager extends IntentService {

    /**
     * These action strings all begin with the prefix returned by getActionPrefix().
     */
    static final String ACTION_LOAD = "com.braralio.radio.Radio257837.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.braralio.radio.Radio257837.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.braralio.radio.Radio257837.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.braralio.radio.Radio257837.PlaylistManager.action.CANCEL";

    static final String ACTION_PLAYLIST_LOADED = "com.braralio.radio.Radio257837.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.braralio.radio.Radio257837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.braralio.radio.Radio257837.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.braralio.radio.Radio257837.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.braralio.radio.Radio257837.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.braralio.radio.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.braralio.radio.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.braralio.radio.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Name of the shared preferences holding the status. */
    static final String SHARED_PREFS_NAME = "com.braralio.radio.Radio257837.PlaylistManager";

    /** Shared preferences key of the status. */
    static final String PREF_STATUS = "STATUS";

    /** Executes the loading and saving operations. */
    private volatile Playlist.PlaylistLoader loader;

    /** Executes the expanding operation. */
    private volatile Playlist.PlaylistExpander expander;

    /** The broadcast manager we use for sending broadcast messages back to the caller. */
    private LocalBroadcastManager broadcastManager;

    /** The last reported playlist status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Indicates if a cancel request has been received. */
    private volatile boolean cancelled;

    /** The last loaded or expanded Playlist instance, used for expanding and saving. */
    private static Playlist currentPlaylist;

    /**
     * Returns an intent for loading a playlist.
     * @param context a context used to build the intent.
     * @param filename the name of the file that should be loaded.
     * @return the Intent instance for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent i = new Intent(ACTION_LOAD, null, context, Radio257837_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns the staleness check off, so a load started from this intent never ends
        // as STALE. Leaving the extra out would apply the one-day default instead.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Sets the Playlist instance for later expanding or saving. The instance is not copied.
     * @param playlist the Playlist instance to be set.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns the current Playlist instance (the last loaded or expanded one).
     * @return the current Playlist instance set by this class.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the current playlist status.
     * @param wrapper a context wrapper for retrieving the shared preferences.
     * @return the current playlist status.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_NAME,
                android.content.Context.MODE_PRIVATE);
        // A stored string that is not a PlaylistStatus name makes valueOf throw. Renaming an enum
        // constant therefore breaks statuses already written by setStatus.
        if(prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Checks if the specified wrapper's context is currently in any kind
     * of loading or expanding state.
     * @param wrapper a context wrapper.
     * @return true if the status says LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper)
    {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the specified wrapper's context is currently in any kind
     * of saving or expanding state.
     * @param wrapper a context wrapper.
     * @return true if the status says SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(final ContextWrapper wrapper)
    {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the specified wrapper's context is currently in any kind
     * of expanding state.
     * @param wrapper a context wrapper.
     * @return true if the status says EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper wrapper)
    {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the prefix string for the playlist manager's intents.
     * @return the playlist manager's intent string prefix.
     */
    public static String getActionPrefix()
    {
        // Matches every ACTION_ constant, including the broadcast ones. It does not match the
        // EXTRA_ keys, which lack the Radio257837 segment.
        return "com.braralio.radio.Radio257837.PlaylistManager.";
    }

    /** Creates the PlaylistManager service. */
    public Radio257837_PlaylistManager()
    {
        // The name is only used for the worker thread. IntentService handles the queued intents
        // one at a time on that thread.
        super("Radio257837_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Results are sent as in-process broadcasts, so receivers must register with
        // LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null) {
            String action = intent.getAction();
            // load
            if(ACTION_LOAD.equals(action)) {
                // The status is written before any work starts, so components polling getStatus
                // see the load as in progress.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (1000 × 60 × 60 × 24 = 86,400,000 ms) only when the extra is
                // absent. createLoadIntent always sets 0.
                long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                boolean loaded = false;
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxage);
                    // onStartCommand can mark the loader or expander cancelled from the main
                    // thread, so all three are checked. A cancel outcome wins over a loaded
                    // result.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // cancelled loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        // send result
                        loaded = (playlist != null);
                        if(loaded) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so a receiver calling getCurrentPlaylist
                            // gets this playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // send error message
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // no file name given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            // expand
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                boolean expanded = false;
                String playlistId = null;
                // This reads the flag once. A cancel that arrives after the expander exists is
                // seen through expander.isCancelled() below.
                boolean cancelledExpanding = cancelled;
                if(currentPlaylist != null) {
                    // expand the list
                    playlistId = currentPlaylist.id;
                    // All four array ids must be supplied. The default 0 is not a valid resource
                    // id, and getStringArray throws for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra gives null, which passes this test. savePlaylist
                    // then reports ERROR_SAVING for it.
                    boolean save = (!"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if(cancelledExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if(currentPlaylist != null) {
                        // expand loaded playlist
                        final Resources res = getResources();
                        if(res != null) {
                            // create a new expander instance and set the input data for it
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if(expander != null) {
                                // expander instance was created, now set its input data
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // hand over the data we copied from the loaded list
                                expander.trackSources = currentPlaylist.trackSources;
                                expander.trackNames = currentPlaylist.trackNames;
                                expander.trackDescriptions = currentPlaylist.trackDescriptions;
                                expander.trackTypes = currentPlaylist.trackTypes;
                                // execute the expansion and retrieve the expanded list
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // check if we cancelled expanding
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist != null) {
                        // update values
                        expanded = true;
                        setStatus(PlaylistStatus.EXPANDED);
                        // Runs before currentPlaylist is replaced below, so AudioService receives
                        // the list that was expanded, not the expanded result.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        // send result
                        if(expanded && playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, later expand and save requests work on the expanded
                            // list.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // save the expanded playlist to a file for later access
                        if(save) {
                            // savePlaylist sets SAVING, then SAVED or ERROR_SAVING, and sends its
                            // own broadcast. This overwrites the EXPANDED status.
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // current playlist not available
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            // save
            } else if(ACTION_SAVE.equals(action)) {
                String filename;
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a missing name ends in ERROR_SAVING rather than an
                // exception.
                savePlaylist(currentPlaylist, filename);
            // cancel
            } else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService queues intents behind the running one. A cancel is therefore acted on
        // here, on the main thread, instead of waiting for onHandleIntent.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // The cancel intent is still passed to super below and later reaches onHandleIntent,
            // where it does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. Only loads and expansions are cut short when the
        // service is destroyed.
        if(status != PlaylistStatus.SAVING && loader != null
           && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Save the playlist to the specified file.
     * @param playlist the playlist to be saved.
     * @param filename the name of the file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        final Intent broadcast;
        boolean saved = false;
        // A null playlist, a null name and an empty name all fall through to ERROR_SAVING.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field makes a cancel or onDestroy target this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                } catch(IOException e) {
                    e.printStackTrace();
                }
                if(saved) {
                    // save successful, send success message
                    broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            }
        }
        // save failed, send error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // ERROR_SAVING must be set first, because broadcastError sends the current status.
        broadcastError(filename, null);
    }

    /**
     * Loads the specified file.
     * @param filename the file to be loaded.
     * @param maxage the maximum age limit (file will be discarded if older, 0 disables the check).
     * @return the loaded Playlist instance or null if loading failed.
     */
    private Playlist loadPlaylist(String filename, long maxage)
    {
        long lastupdate, current;
        Playlist result = null;
        // Kept in the field so onStartCommand and onDestroy can cancel a running load.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward its age.
                current = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    lastupdate = loader.timestamp;
                    // A file is stale when it is older than maxage or dated in the future. With
                    // maxage 86,400,000, a file modified 90,000,000 ms before now is rejected. So
                    // is one stamped 1,000 ms ahead.
                    if(maxage > 0 && ((current - lastupdate) > maxage || (current - lastupdate) < 0)) {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is only given fresh playlists, never stale ones.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch(FileNotFoundException e) {
                // file not found
                result = null;
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                // failed
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Sets the specified playlist status and saves it to the shared preferences
     * for later access.
     * @param status the playlist status.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first because broadcastError reads it, not the preferences.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously and runs on the worker thread, so the UI thread is
                // not blocked.
                editor.commit();
            }
        }
    }

    /**
     * Sends an error broadcast message with the specified filename or playlist ID
     * back to the caller activity.
     * @param filename the filename to be sent along with the error broadcast.
     * This parameter can be null in case a playlist ID is given as second argument.
     * @param playlistId the playlist ID to be sent back to the caller activity.
     * This parameter can be null in case a filename is given as first parameter.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status from the last setStatus call, so callers set the status before calling
        // this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

}
