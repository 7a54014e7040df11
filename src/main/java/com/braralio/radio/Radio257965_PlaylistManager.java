/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is written both to the volatile status
 * field and to SharedPreferences under "STATUS", so the static helpers such as isLoading can read
 * it from any context. The loaded or expanded playlist is kept in a static field, so a LOAD must
 * store one before EXPAND or SAVE has anything to work on. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the running loader or expander; onHandleIntent
 * checks those flags once the work returns.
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
public class Radio257965_PlaylistManager extends IntentService {

    /**
     * Replaced on every load and save; onStartCommand and onDestroy read it from other threads to
     * mark it cancelled, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so the playlist stays reachable through getCurrentPlaylist after this service
     * instance is destroyed.
     */
    private static Playlist loadedPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never reset here, so every later LOAD or EXPAND handled by
     * the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the expander of the latest EXPAND so a cancel can reach it while expand() is running.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Radio257965_PlaylistManager() {
        super("Radio257965_PlaylistManager");
    }

    /**
     * Reads the same preference file and key that setStatus writes, and returns UNKNOWN when no
     * status was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.braralio.radio.Radio257965.PlaylistManager",
                Context.MODE_PRIVATE);
        if(prefs!=null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, so callers that wait on isLoading also wait for an
        // expand to finish.
        return( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING ;
    }

    /**
     * Actions and broadcasts share this station-specific prefix, while the extras below use a
     * prefix without the station number.
     */
    public static String getActionPrefix() { return "com.braralio.radio.Radio257965.PlaylistManager."; }
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    // Extras use a prefix without the station number
    public static final String EXTRA_FILENAME = "com.braralio.radio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.braralio.radio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum age in milliseconds; loadPlaylist skips the age check when it is 0 or less.
     */
    public static final String EXTRA_MAX_AGE = "com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.braralio.radio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Helper method for creating an Intent to start playlist loading.
     * The playlist is loaded regardless of its age.
     * @param filename Filename of playlist to load.
     * @return Intent to pass to startService()
     * @see #onHandleIntent(android.content.Intent)
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent, so only this service receives it, with the action selecting
        // the branch in onHandleIntent.
        Intent intent = new Intent(Radio257965_PlaylistManager.ACTION_LOAD,
                null, context, Radio257965_PlaylistManager.class);
        intent.putExtra(Radio257965_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a saved playlist of any age.
        intent.putExtra(Radio257965_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager; onCreate runs before any intent is handled,
        // so it is set before first use.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or expand still pending or running is marked cancelled when the service is
        // destroyed, but a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, playlists older than 86400000 ms (24 hours) are treated as
                // stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast carries no filename extra when it was null.
                if(filename==null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading returns, because a cancel arrives from the main thread
                    // while the load runs; an expander left over from an earlier EXPAND in this
                    // instance that was cancelled also ends the load here.
                    if((cancelled) || (loader!=null && loader.isCancelled()) ||
                            (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } if(playlist==null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        // Broadcasts the Intent to receivers in this app.
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                         if(playlist!=null) {
                             Intent broadcast = new Intent();
                             broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                             broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                             // Stored before broadcasting, so receivers calling getCurrentPlaylist
                             // get this playlist.
                             setCurrentPlaylist(playlist);
                             broadcast.putExtra(EXTRA_FILENAME, filename);
                             // Receivers get the id in the broadcast and the playlist itself
                             // through getCurrentPlaylist.
                             broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                             // Broadcasts the Intent to receivers in this app.
                             broadcastManager.sendBroadcast(broadcast);
                         }
                         return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on the stored current playlist, so a LOAD must have succeeded
                // before this action is sent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                Playlist expanded = null;
                String playlistId=null;
                if( playlist!=null ) {
                    playlistId = playlist.id;
                    // All four array ids must be supplied; 0 is never a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFile = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off here; a null filename still passes,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFile) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                     // A cancel received earlier in this instance skips the expansion and reports
                     // CANCELLED_EXPANDING with the playlist id.
                     if (!cancelled && playlist != null) {
                        Resources res = getResources();
                        if(res!=null) {
                            // A fresh expander per request, stored in the field so onStartCommand
                            // and onDestroy can cancel it while expand() runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander is built from id and name only, so the remaining
                                // track arrays are copied over.
                                expander.trackSources = playlist.trackSources;
                                expander.trackNames=playlist.trackNames;
                                expander.trackDescriptions=playlist.trackDescriptions;
                                expander.trackTypes=playlist.trackTypes;
                                // The four resource arrays are passed side by side to expand(),
                                // and build() yields the expanded playlist.
                                expanded = expander.expand
                                        (files, titles, descriptions, trackTypes).build();
                            }
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // A cancel that lands during expand() wins over any result, so a partly
                    // expanded playlist is neither stored nor broadcast.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if(expanded!=null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist see the expanded one.
                            setCurrentPlaylist(expanded);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            // Broadcasts the Intent to receivers in this app.
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast, so receivers learn of the
                        // expansion before the save completes.
                        if(saveAfterExpanding)
                            savePlaylist(expanded, saveFile);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Saves the current playlist; a null playlist or missing filename ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Shared by ACTION_SAVE and save-after-expanding; it reports either BROADCAST_PLAYLIST_SAVED
     * or BROADCAST_ERROR with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved; because status is SAVING,
            // onDestroy will not mark this loader cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader!=null) {
                try  {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    // Broadcasts the Intent to receivers in this app.
                    broadcastManager.sendBroadcast(broadcast);
                }
                catch(IOException e) {
                    // The failure is logged and turned into an ERROR_SAVING broadcast instead of
                    // being thrown to the worker thread.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a cancel reaches
     * work that the worker thread is still busy with. The CANCEL intent is then queued by super as
     * well, and onHandleIntent ignores it; stopSelf asks the service to stop, which leads to
     * onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader!=null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander!=null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null for cancel, failure, a stale file or a missing file, and leaves the reason in
     * status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist=null;
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started
                // rather than after the file was read.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancel returns null without setting a status, so status stays LOADING.
                if(loader.isCancelled() || loader.hasFailed()) return playlist;
                // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
                // 90000000, which exceeds maxAge, so the playlist is STALE. A timestamp in the
                // future gives a negative age and is also treated as stale.
                final long age = now - loader.timestamp;
                if( maxAge>0 && ((age<0) || (age>maxAge)) ) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The service is told about the load here, before onHandleIntent stores and
                    // broadcasts the playlist.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND and is not logged, unlike other I/O
                // errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus from another thread sees the
     * new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.braralio.radio.Radio257965.PlaylistManager",
                MODE_PRIVATE);
        if(prefs!=null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if(prefsEdit!=null) {
                prefsEdit.putString("STATUS", status.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so every caller sets the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if(playlistId!=null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        Radio257965_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

}
