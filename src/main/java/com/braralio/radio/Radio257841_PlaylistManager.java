/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent chooses a branch by action
 * name: load goes through loadPlaylist, expand builds a PlaylistExpander from string-array
 * resources and may then call savePlaylist, and save writes the shared current playlist. Each step
 * records its status in a volatile field and in private shared preferences, so other components
 * can poll it through readStatus and the is-helpers without binding to the service. A CANCEL
 * intent is acted on in onStartCommand on the main thread, where it flags the service and stops
 * the running loader or expander.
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

public class Radio257841_PlaylistManager extends IntentService {
    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.braralio.radio.PlaylistManager.";
    /**
     * Preferences file holding the single STATUS key, written by setStatus and read by the static
     * helpers from any context.
     */
    private static final String PREFS_NAME = "com.braralio.radio.Radio257841.PlaylistManager";

    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last status set; broadcasts read this field rather than the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so the loaded or expanded playlist outlives the service instance, which IntentService
     * stops once its queue is empty; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Whichever loader last ran, for a load or a save; onDestroy and onStartCommand mark it
     * cancelled from other threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio257841_PlaylistManager() {
        super("Radio257841_PlaylistManager");
    }
    /**
     * The field is updated before persisting, so a missing preferences object or editor still
     * leaves the in-memory status current; commit writes synchronously, so a reader on another
     * thread sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;
        editor.putString("STATUS", status.name());
        // Commit the edits!
        editor.commit();
    }
    /**
     * Stays UNKNOWN until a status has been stored; a stored name is turned back into the enum
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    /**
     * Sends the current status name, so callers set the error status first; the file and id extras
     * are added only when non-null.
     */
    private void broadcastError(String file, String id) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (file != null) intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", file);
        if (id != null) intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", id);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Actions and broadcasts share this prefix, which differs from EXTRA_PREFIX.
     */
    public static String getActionPrefix() { return "com.braralio.radio.Radio257841.PlaylistManager."; }
    static boolean isExpanding(ContextWrapper context) { return (readStatus(context) == PlaylistStatus.EXPANDING); }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING)); }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING)); }
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent lacking this
     * extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio257841_PlaylistManager.class);
        result.putExtra(EXTRA_PREFIX + "extra.FILENAME", file);
        result.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }
    /**
     * Returns null when the file is stale, not found, fails to read, or the loader reports
     * cancelled or failed. After a cancel the status stays LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return result;
        try {
            long startTime = System.currentTimeMillis();
            loader.load(this, file);
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Age is measured from when loading started: with maxAgeMillis 3600000, a file
                // stamped two hours earlier has fileAge 7200000 and is STALE, and a timestamp in
                // the future gives a negative age that is STALE too.
                long fileAge = startTime - loader.timestamp;
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    // Playlist too old
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service learns of the new playlist before onHandleIntent sends the
                // LOADED broadcast.
                AudioService.onPlaylistLoaded(result);
            }
        } catch(FileNotFoundException fnfe) {
            // This catch has to stay ahead of the IOException one, since FileNotFoundException is
            // its subclass; it separates a missing file from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(java.io.IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }
    /**
     * A null playlist or empty path ends in ERROR_SAVING before any loader is made; success
     * broadcasts PLAYLIST_SAVED with the path, and an IOException broadcasts ERROR.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        if (playlist == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing loader lets onDestroy and a cancel see this save; onDestroy skips cancelling
        // the loader while the status is SAVING, so a running save is left to finish.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filePath);
            setStatus(PlaylistStatus.SAVED);
            android.content.Intent intent = new android.content.Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filePath);
            broadcastManager.sendBroadcast(intent);
        } catch(java.io.IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every branch of onHandleIntent may
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that is pending or running is cancelled when the service is destroyed.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filePath = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            // With no extra the default is 24 hours, 86400000 ms; createLoadIntent passes 0
            // instead to skip the age check.
            long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
                    60 * 60 * 1000 * 24);
            if (filePath == null || "".equals(filePath)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filePath, null);
                return;
            }
            Playlist result = loadPlaylist(filePath, maxAgeMillis);
            // Checked after loading, so a cancel from onStartCommand replaces whatever status
            // loadPlaylist left; the expander field is also consulted and may hold one from an
            // earlier EXPAND in this instance.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filePath, null);
                return;
            }
            // The status set by loadPlaylist goes with the broadcast: STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (result == null) {
                android.content.Intent broadcast = new android.content.Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filePath);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            if (result != null) {
                android.content.Intent broadcast = new android.content.Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                // Published before the broadcast, so receivers calling getCurrentPlaylist see the
                // new playlist.
                currentPlaylist = result;
                broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filePath);
                broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", currentPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String oldID = currentPlaylist.id;
            // Each of the four resource ids has to be supplied; 0 is not a valid resource id, so
            // getStringArray would throw Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypeResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
            String saveFilePath = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            // An explicitly empty path turns off saving after expansion; a missing (null) path
            // does not, and savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfter = ("".equals(saveFilePath)) ? false
                    : intent.getBooleanExtra(
                        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
                        false);
            Playlist result = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    if (expander != null) {
                        String[] mFiles = resources.getStringArray(filesResId);
                        String[] mTitles = resources.getStringArray(titlesResId);
                        String[] mDescriptions = resources.getStringArray(descriptionsResId);
                        String[] mTypes = resources.getStringArray(trackTypeResId);
                        // The expander starts from the current playlist's track arrays by
                        // reference, and expand then receives the four resource arrays.
                        expander.trackSources = currentPlaylist.trackSources;
                        expander.trackNames = currentPlaylist.trackNames;
                        expander.trackDescriptions = currentPlaylist.trackDescriptions;
                        expander.trackTypes = currentPlaylist.trackTypes;
                        result = expander.expand(mFiles, mTitles, mDescriptions, mTypes).build();
                    }
                }
            }
            // A cancel that arrived during expand wins over a built result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldID);
                return;
            }
            if (result != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(currentPlaylist);
                if (result != null) {
                    android.content.Intent broadcast = new android.content.Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // The static field now holds the expanded playlist, while the local
                    // currentPlaylist still refers to the previous one.
                    Radio257841_PlaylistManager.currentPlaylist = result;
                    broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", result.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Saving follows the EXPANDED broadcast, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfter) {
                    this.savePlaylist(result, saveFilePath);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldID);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            // savePlaylist sets SAVING again; a null current playlist or empty path ends in
            // ERROR_SAVING with an ERROR broadcast.
            setStatus(PlaylistStatus.SAVING);
            String filePath = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            Playlist currentPlaylist = getCurrentPlaylist();
            savePlaylist(currentPlaylist, filePath);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread, so the
        // cancel reaches the running loader or expander at once instead of waiting in the queue.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            // stopSelf asks the system to end the service; super still queues this CANCEL intent,
            // which onHandleIntent ignores.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
