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
 * An {@link android.app.IntentService} subclass with the responsibility of loading, expanding and
 * saving a playlist. Loading reads the playlist from the file named in the Intent that starts the
 * service; expanding adds the tracks listed in string-array resources to the last loaded playlist.
 * Loaded and expanded playlists are handed to the AudioService. Results are announced through
 * local broadcasts, and the current status is kept in Shared Preferences.
 * <p/>
 * Helper methods are provided in this class to allow other classes to create Intents to
 * communicate with this service and to read its status.
 */
public class Radio257849_PlaylistManager extends IntentService {
    // used to make Intents for communication with this service
    private static final String INTENT_PREFIX = "com.braralio.radio.Radio257849.PlaylistManager.";

    // prefix of the Intent extras
    private static final String EXTRA_PREFIX = "com.braralio.radio.PlaylistManager.";

    // Intent actions, categories, and extras
    private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
    /**
     * Every action and broadcast name of this service starts with INTENT_PREFIX. getPrefix returns
     * that prefix.
     */
    private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_FILENAME = INTENT_PREFIX + "action.SAVE";

    /**
     * Extras use EXTRA_PREFIX, which lacks the "Radio257849." part of INTENT_PREFIX. Senders and
     * receivers must use these exact keys.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Intent broadcast actions, categories, and extras
    private static final String BROADCAST_PLAYLIST_LOADED =
            INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // default maximum age of a loaded playlist: one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Shared Preferences
    private static final String SHARED_PREFS_NAME = "com.braralio.radio.Radio257849.PlaylistManager";
    private static final String SP_KEY_STATUS = "STATUS";

    // the current playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // last playlist loaded or expanded
    private static Playlist loadedPlaylist = null;

    // flag for whether the current process should be aborted
    private volatile boolean cancelled;

    /**
     * Kept in a field rather than a local so onStartCommand and onDestroy, on the main thread, can
     * cancel a load running on the worker thread. It is volatile for that cross-thread read.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Kept in a field for the same reason, so a CANCEL or onDestroy can interrupt an expansion.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public Radio257849_PlaylistManager() {
        // Names the worker thread on which onHandleIntent runs, one Intent at a time.
        super("Radio257849_PlaylistManager");
    }

    /**
     * Returns a configured Intent for this service to load a playlist.
     *
     * @param context  The application Context to use in creating the Intent.
     * @param filename The filename to be used in building the playlist.
     *
     * @return a configured Intent for this service to load a playlist
     */
    static Intent buildLoadIntent(Context context, String filename) {
        final Intent inst = new Intent(ACTION_LOAD, null, context, Radio257849_PlaylistManager.class);
        inst.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist, so this Intent loads the file
        // however old it is. The one-day default applies only when the extra is absent.
        inst.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return inst;
    }

    /**
     * Uses the selected loader to generate a Playlist, which is returned.
     *
     * @param filename        The filename to use when loading the playlist.
     * @param givenAgeMillisecs The maxiumum age of the playlist in millisecs.
     *
     * @return a new Playlist, or null if the playlist cannot be loaded successfully.
     */
    private Playlist loadPlaylist(final String filename, final long givenAgeMillisecs) {
        Playlist loadedPlaylist = null;

        // Assigned to the field before init so a CANCEL arriving during init can reach it.
        loader =
                new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before init, so the time init spends does not count towards the playlist's
                // age.
                final long startInitTimeMillisecs = System.currentTimeMillis();

                // If init ends cancelled or failed, nothing is loaded and null is returned; only
                // a cancel leaves the status unchanged here.
                loader.load(
                        this,
                        filename
                );
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // exit if cancelled during init
                if ((!loader.isCancelled())
                        && (!loader.hasFailed())) {
                    // For example, a start of 1000000 and a last-modified time of 400000 give an
                    // age of 600000 ms. A last-modified time after the start gives a negative age,
                    // which is rejected unless the check is disabled.
                    final long ageMillisecs =
                            startInitTimeMillisecs - loader.timestamp;

                    // A max age of 0 or less accepts any age. With a max of 86400000 and an age of
                    // 90000000 the result is STALE and null is returned.
                    if ((givenAgeMillisecs <= 0)
                            || ((ageMillisecs >= 0)
                            && (ageMillisecs <= givenAgeMillisecs))) {
                        loadedPlaylist = loader.getPlaylist(
                                this
                        );

                        setStatus(PlaylistStatus.FRESH);

                        // publish the list to AudioService if possible
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                // does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is an IOException, so its catch must come first to report
                // NOT_FOUND rather than ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Helper method to read the given Shared Perferences for the status in the correct location.
     *
     * @param contextWrapper The ContextWrapper to use to read the status from Shared Preferences.
     *
     * @return the status from Shared Prefernces, or the default value if none is found.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp =
                contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        // A missing key, as before the first setStatus, yields UNKNOWN.
        if ((sp != null)
                && (sp.contains(SP_KEY_STATUS))) {
            // Only setStatus writes this key, always with name(), so the value maps back to a
            // constant. Any other string would make valueOf throw IllegalArgumentException.
            status =
                    PlaylistStatus.valueOf(
                            sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
                    );
        }
        return status;
    }

    /**
     * Returns the prefix used for the Intent actions of this service.
     *
     * @return the prefix associated with this class of the application
     */
    public static String getPrefix() {
        return INTENT_PREFIX;
    }

    /**
     * Overrides the loaded playlist.
     *
     * @param loadedPlaylist the Playlist to be used as the loaded playlist.
     */
    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        // Writes the static field shared by all instances. The next EXPAND or SAVE works on this
        // playlist.
        Radio257849_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Uses the Playlist saver to perform the actual saving.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING. The error
        // broadcast then has no filename extra if the filename was null.
        if ((playlist == null)
                || (filename == null)
                || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one wrapping the playlist. While the status is
            // SAVING, onDestroy does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(
                        this,
                        filename
                );
                // SAVED is stored before the broadcast, so receivers reading the status see the
                // final value.
                setStatus(PlaylistStatus.SAVED);

                // Build the BROADCAST_PLAYLIST_SAVED Intent.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the status to that given, and saves the status setting in Shared Preferences.
     *
     * @param status the PlaylistStatus to be used for the status.
     */
    private void setStatus(final PlaylistStatus status) {
        // Also kept in the field, because broadcasts copy it into EXTRA_STATUS and onDestroy
        // checks it.
        this.status = status;

        final SharedPreferences sp =
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(SP_KEY_STATUS, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the following broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Helper method used when there is an error with the processing of either a load/expand/save
     * action.  Populates an Intent and sends it out as a broadcast.
     *
     * @param filename   The filename to assign to the FILENAME extra in the Intent; may be null.
     * @param playlistId The identifer for the playlist; may be null.
     */
    private void broadcastError(final String filename, String playlistId) {
        // Build the BROADCAST_ERROR Intent.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status field, so callers must set the error status before calling.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Accessor to provide access to the last loaded Playlist.
     *
     * @return the Playlist that was last loaded.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Uses the Shared Preferences to determine the status of the service.  Used in other classes
     * where knowing the expanding status is important.
     *
     * @param contextWrapper Use to read from SharedPreferences; cannot be null.
     *
     * @return true if the current status is EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // These helpers read the persisted status rather than the field, since callers hold no
        // reference to the running service.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * isLoadingOrExpanding accessor.  Uses the Shared Preferences to determine the status of the
     * service.  Used in other classes where knowing the loading or expanding status is important.
     *
     * @param contextWrapper Use to read from SharedPreferences; cannot be null.
     *
     * @return true if the current status is either LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * isSavingOrExpanding accessor.  Uses the Shared Preferences to determine the status of the
     * service.  Used in other classes where knowing the saving or expanding status is important.
     *
     * @param contextWrapper Use to read from SharedPreferences; cannot be null.
     *
     * @return true if the current status is either SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here so it exists before the first onHandleIntent, which always runs after
        // onCreate.
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, possibly while onHandleIntent is still working. An unfinished load
     * or expansion is cancelled, but a save in progress (status SAVING) is not.
     */
    @Override
    public void onDestroy() {
        // abort any unfinished loading or expanding
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && ((loader.isPending())
                || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null)
                && ((expander.isPending())
                || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions for this service.
     *
     * @param intent the Intent started this service; has the action used to call this service.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (24 × 60 × 60 × 1000 = 86400000 ms) applies only when the
                // extra is missing.
                final long givenAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS
                );

                Playlist loadedPlaylist = null;
                // A missing or empty filename ends the request with ERROR_LOADING and an error
                // broadcast.
                if ((filename != null)
                        && (!"".equals(filename))) {
                    loadedPlaylist = loadPlaylist(
                            filename,
                            givenAgeMillisecs
                    );
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked before the null result, so a cancelled load reports CANCELLED_LOADING
                // rather than PLAYLIST_NOT_LOADED.
                if ((cancelled)
                        || ((loader != null) && (loader.isCancelled()))
                        || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist == null) {
                    // Build the BROADCAST_PLAYLIST_NOT_LOADED Intent.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing was loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (loadedPlaylist != null) {
                        // Build the BROADCAST_PLAYLIST_LOADED Intent.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigns the static field, so the playlist outlives this service instance
                        // and is what EXPAND and SAVE use next.
                        this.loadedPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once, so the whole expansion works on one playlist even
                // if the field is replaced meanwhile.
                final Playlist expandingPlaylist = loadedPlaylist;

                if (expandingPlaylist != null) {
                    final String playlistId = expandingPlaylist.id;

                    // Each of these four extras must name a string-array resource. The default 0
                    // is not a valid resource ID, and getStringArray throws
                    // Resources.NotFoundException for it.
                    final int resId_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resId_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resId_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resId_trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename disables saving. A null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean isSaving =
                            (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlist = null;

                    // A CANCEL handled in onStartCommand before this point skips the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // create the expander for the playlist's id and display name
                            expander =
                                    new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(resId_files);
                                final String[] titles = resources.getStringArray(resId_titles);
                                final String[] descriptions = resources.getStringArray(resId_descriptions);
                                final String[] trackTypes = resources.getStringArray(resId_trackTypes);

                                // copy the remaining playlist fields
                                expander.trackSources = expandingPlaylist.trackSources;
                                expander.trackNames = expandingPlaylist.trackNames;
                                expander.trackDescriptions = expandingPlaylist.trackDescriptions;
                                expander.trackTypes = expandingPlaylist.trackTypes;

                                // append the four lists obtained from the resources, then expand them
                                playlist = expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                    }

                    // exit if cancelled or returns without expanding the playlist
                    if ((expander != null) && (expander.isCancelled())) {
                        // Cancellation is checked first, so a cancelled expansion never reports
                        // EXPANDED even if a playlist came back.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // publish the list to AudioService if possible
                        AudioService.onPlaylistExpanded(expandingPlaylist);

                        if (playlist != null) {
                            // Build the PLAYLIST_EXPANDED Intent.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one, so a following EXPAND
                            // adds to it and SAVE writes it.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving happens after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (isSaving) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no playlist has been loaded or set. The error broadcast then
                    // has no playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_FILENAME.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the static field holds. A null playlist is reported as
                // ERROR_SAVING.
                savePlaylist(
                        loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if (ACTION_CANCEL.equals(action)) {
                // No action needed.
            }
        }
    }

    /**
     * Intercepts an Intent with the CANCEL action to abort the current loading or expanding.
     *
     * @param intent  the Intent used to start the service
     * @param flags   (ignored for now)
     * @param startId (ignored for now)
     *
     * @return the result of the super class processing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread, so this takes effect while the worker may
            // still be busy with an earlier Intent.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also runs onDestroy.
            stopSelf();
        }
        // The CANCEL Intent is still queued, so it later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
