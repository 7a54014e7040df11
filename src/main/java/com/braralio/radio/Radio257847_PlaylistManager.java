package com.braralio.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.braralio.radio.Playlist.PlaylistExpander;
import com.braralio.radio.Playlist.PlaylistLoader;
import com.braralio.radio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service class that performs long operations on the current playlist, such as loading from a file,
 * saving to a file, and expanding it.
 */
public class Radio257847_PlaylistManager extends IntentService {
    // Broadcast ActionPrefix
    private static final String ACTIONPREFIX = getActionPrefix();
    // Other Actions
    private static final String ACTION_LOAD =
            ACTIONPREFIX + "action.LOAD";
    /**
     * Each action is the shared prefix plus a suffix, e.g.
     * "com.braralio.radio.Radio257847.PlaylistManager.action.EXPAND"; a sender must build it from
     * the same prefix or the action will not match.
     */
    private static final String ACTION_EXPAND =
            ACTIONPREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTIONPREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTIONPREFIX + "action.CANCEL";
    // Extras
    private static final String EXTRA_PREFIX = "com.braralio.radio.PlaylistManager.extra.";
    /**
     * Extra keys use their own fixed prefix, not ACTIONPREFIX, so changing the action prefix
     * leaves these keys as they are.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // Default maximum age of a loaded play list file
    private static final long MILLISECSINADAY = 86400000L;
    // Shared preferences
    private static final String SHARED_PREFERENCES_NAME = ACTIONPREFIX.substring(0,
            ACTIONPREFIX.length() - 1);
    /**
     * The preference file name is ACTIONPREFIX without its trailing dot,
     * "com.braralio.radio.Radio257847.PlaylistManager"; the status is stored under this key as the
     * enum constant name.
     */
    private static final String STATUS_KEY = "STATUS";
    // Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Broadcaster
    private LocalBroadcastManager broadcaster;
    // Play List Loader/Storage object
    private volatile PlaylistLoader storage;
    // Play List Expander
    private volatile PlaylistExpander expander;
    // Is cancelled coommand recieved?
    private volatile boolean cancelled;
    // Current Play List
    private static Playlist currentPlaylist = null;

    /**
     * Creates an IntentService handling any operation on the current Playlist.
     */
    public Radio257847_PlaylistManager() {
        // IntentService runs the queued intents one at a time on a single worker thread with this
        // name.
        super("Radio257847_PlaylistManager");
    }

    /**
     * Constucts an Intent to load a play list.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio257847_PlaylistManager.ACTION_LOAD, null, context,
                Radio257847_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check. An intent without this extra gets one day in
        // onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is too old or throws; otherwise it returns
     * the playlist with status FRESH. The time is read before load(), so the age is measured from
     * when the request started.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        storage = new PlaylistLoader();
        PlaylistStatus errstatus = null;
        if (storage != null) {
            try {
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled or failed load returns null here; only a cancel sets no status.
                // onHandleIntent checks cancellation afterwards.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. With a
                    // one-day limit, a file stamped 90,000,000 ms ago is STALE because 90,000,000
                    // > 86,400,000.
                    if (maxAgeMillis > 0L
                            && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                } else
                    return null;
                playlist = storage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                errstatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errstatus = PlaylistStatus.ERROR_LOADING;
            } finally {
                if (null != errstatus)
                    setStatus(errstatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the saved status of the Play List Manager.
     * This method makes it possible for UI activities to poll for the status of the Play List
     * Manager.
     * 
     * @return Current status of the Play List Manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been saved yet. setStatus writes enum names under
        // this key, and valueOf maps them back.
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                        MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            String value =
                    settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            returnStatus = PlaylistStatus.valueOf(value);
        }
        return returnStatus;
    }

    /**
     * Gets the prefix used for all broadcast actions of this Play List Manager.
     */
    public static String getActionPrefix() {
        // SHARED_PREFERENCES_NAME drops the last character of this string, so the string must keep
        // its trailing dot.
        return "com.braralio.radio.Radio257847.PlaylistManager.";
    }

    /**
     * Sets the current Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static and shared by every caller and service instance. Successful loads and expansions
        // in onHandleIntent also replace it.
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, and
     * nothing is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        storage = new PlaylistLoader(playlist);
        if (storage == null)
            return;
        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast PLAYLIST_SAVED
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTIONPREFIX
                    + "broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent
                    .putExtra(EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is kept in memory for broadcasts and also persisted so that readStatus can poll
     * it. commit() writes synchronously, so a poll right after this sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Save status in Shared Preferences
        SharedPreferences settings =
                getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers set the error status before calling
     * this. The filename and id extras are left out when they are null.
     */
    private void broadcastError(String filename, String guid) {

        // Broadcast ERROR
        Intent bi = new Intent();
        bi.setAction(ACTIONPREFIX + "broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            bi.putExtra(EXTRA_FILENAME, filename);
        if (guid != null)
            bi.putExtra(EXTRA_PLAYLIST_ID, guid);
        this.broadcaster.sendBroadcast(bi);
    }

    /**
     * Gets the current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true only if current operation is expansion of the current playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if current operation is loading or expanding the current playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well.
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if current operation is saving or expanding the current playlist.
     * NOTE: expanding operations may save the playlist when finished.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving because an expansion may end with a save.
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any intent is handled; every broadcast in this class goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the file write can finish. Pending or running
        // loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isRunning() || storage.isPending())
                storage.state = LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles incoming intents.
     * ACTION_LOAD requires a file name extra.
     * ACTION_EXPAND requires references to the extras needed to convert the current play list.
     * Optionally, ACTION_EXPAND may contain a SAVE_AFTER_EXPANDING boolean extra and additional
     * extras needed to save the converted playlist.
     * ACTION_SAVE requires a file name extra.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null, for example when the system restarts the service.
        if (intent == null)
            return;
        final String action = intent.getAction();

        // LOAD
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so a bad request shows LOADING
            // briefly and then ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            // Extra: filename
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // Extra: Maximum age of the file in milliseconds (0 = do not check age)
            long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            MILLISECSINADAY);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Try to load play list
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation takes priority: any loaded playlist is dropped and currentPlaylist is
            // left unchanged.
            if (cancelled
                    || ((storage != null) && storage.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Broadcast results
            if (playlist == null) {
                // Broadcast that the play list was not loaded
                Intent broadcastIntent = new Intent();
                // The status extra tells receivers why the load failed: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent
                        .setAction(ACTIONPREFIX
                                + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Extras
                broadcastIntent.putExtra(EXTRA_STATUS,
                        status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME,
                        filename);

                // Broadcast to receivers in this app's process
                broadcaster.sendBroadcast(broadcastIntent);

            } else {
                if (playlist != null) {
                    // Broadcast that the current play list was loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(ACTIONPREFIX
                                    + "broadcast.PLAYLIST_LOADED");
                    // currentPlaylist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new list.
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Extras
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(
                            EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID,
                            playlist.id);

                    // Broadcast to receivers in this app's process
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            return;
        }

        // EXPAND
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist convertedPL = null;
            // Works on a local copy of the static reference, so a setCurrentPlaylist call during
            // expansion does not change the source list.
            Playlist tmpPL = currentPlaylist;
            String guid = null;
            if (tmpPL != null) {
                guid = tmpPL.id;

                // Get resource ids of the arrays used to expand the play list.
                int fileNamesId =
                        intent.getIntExtra(
                                EXTRA_FILES_RES_ID, 0);
                // A missing resource id extra defaults to 0, which Resources.getStringArray
                // rejects with Resources.NotFoundException.
                int titleNamesId =
                        intent.getIntExtra(
                                EXTRA_TITLES_RES_ID, 0);
                int descriptionNamesId =
                        intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeNamesId =
                        intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID, 0);

                String saveToFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the boolean extra set to true and a filename that is not empty. A
                // null filename passes this check, and savePlaylist then reports ERROR_SAVING.
                boolean doSave = (!"".equals(saveToFilename)
                        && intent
                        .getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false) ? true : false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, tmpPL.id);
                    return;
                } else if (tmpPL != null) {
                    // Get a handle to resources.
                    Resources res = getResources();
                    if (res != null) {
                        // Create the Playlist converter
                        expander = new PlaylistExpander(
                                tmpPL.id, tmpPL.name);
                        if (expander != null) {
                            // Source files
                            String[] fileNames = res.getStringArray(fileNamesId);
                            String[] titleNames = res
                                    .getStringArray(titleNamesId);
                            String[] descriptionNames = res
                                    .getStringArray(descriptionNamesId);
                            String[] trackTypes =
                                    res.getStringArray(trackTypeNamesId);
                            // Set properties
                            expander.trackSources = tmpPL.trackSources;
                            expander.trackNames = tmpPL.trackNames;
                            expander.trackDescriptions = tmpPL.trackDescriptions;
                            expander.trackTypes = tmpPL.trackTypes;
                            // Convert
                            convertedPL =
                                    expander.expand(fileNames, titleNames,
                                            descriptionNames, trackTypes).build();
                        }
                    } else
                        convertedPL = null;
                } else
                    convertedPL = null;

                // A cancelled expansion ends here without replacing currentPlaylist.
                if (expander != null)
                    if (expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tmpPL.id);
                        return;
                    }

                // Broadcast converted Playlist
                if (convertedPL != null) {
                    // AudioService receives the source playlist tmpPL, while currentPlaylist is
                    // replaced with the expanded one below.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify the audio service that the current play list has been expanded.
                    AudioService.onPlaylistExpanded(tmpPL);

                    if (convertedPL != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(ACTIONPREFIX
                                        + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // Extras
                        currentPlaylist = convertedPL;
                        broadcastIntent
                                .putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        convertedPL.id);

                        // Broadcast to receivers in this app's process
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the status moves on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (doSave) {
                        // Automatically save converted play list
                        savePlaylist(convertedPL, saveToFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, guid);
                }
            } else {
                // There was no current playlist to expand, so guid is still null in the error
                // broadcast.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, guid);
            }
            return;
        }

        // SAVE
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Extra: filename
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // Saves the static current playlist; if none is set, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
            return;
        }

        // CANCEL
        if (ACTION_CANCEL.equals(action)) {
            // Cancel is handled in onStartCommand. The queued copy of the intent only reaches this
            // branch and ends.
            return;
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before queued intents are processed.
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();

        // onStartCommand runs on the main thread before the intent is queued, so cancel reaches
        // the running job instead of waiting behind it. The cancelled flag stays true for the rest
        // of this service instance.
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (storage != null)
                storage.state = LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The super call still queues the intent, including a cancel intent.
        return super.onStartCommand(intent, flags, startId);
    }

}
