/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: loading and saving go through a Playlist.PlaylistLoader, and expanding goes through a
 * Playlist.PlaylistExpander fed with string-array resources. Each step records a PlaylistStatus in
 * a field and in shared preferences, and the static query methods read it back from the
 * preferences. The loaded or expanded playlist is kept in a static field, so expand and save act
 * on whatever the last load, expansion or setCurrentPlaylist left there. A cancel request is
 * caught in onStartCommand, on the main thread, so it reaches running work without waiting in the
 * queue.
 */
package com.braralio.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257859_PlaylistManager extends IntentService {
    private static final String IDENT = "com.braralio.radio.Radio257859.PlaylistManager";
    private static final String ACTION_PREFIX = IDENT + ".";

    /**
     * Every action and broadcast string in this class begins with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // constants for the extra data fields in the intent
    private static final String EXTRA_FILENAME = "com.braralio.radio.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns the age check in loadPlaylist off; if the extra is missing,
     * onHandleIntent uses DAY_MILLISECS instead.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These four extras carry ids of string-array resources; any missing one reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.braralio.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.braralio.radio.PlaylistManager.extra.STATUS";

    // Preference keys
    private static final String PREF_PLAYLIST_MANAGER = "com.braralio.radio.Radio257859.PlaylistManager";
    /**
     * The value is the enum constant's name, which readStatus turns back into a PlaylistStatus
     * with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set in onCreate, which runs before any start request arrives, so the broadcast helpers can
     * use it without a null check.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and cancel requests must be seen across them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    /**
     * Being static, the playlist is kept after the service stops itself between requests, and
     * later load, expand or save intents can still use it.
     */
    private static Playlist currentPlaylist;

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DAY_MILLISECS = 86400000L;


    public Radio257859_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Radio257859_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A loader that is saving is left alone; a loader that is loading and still pending or
        // running is marked CANCELLED, and an active expander is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
            (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With the default, a saved playlist older than one day is reported STALE;
            // createLoadIntent sets 0, which accepts a file of any age.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);

            // The error broadcast then carries only the status, because broadcastError leaves out
            // a null filename.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist p = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked after load returns, so a playlist that did load is still
            // dropped and reported with CANCELLED_LOADING.
            if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                ((playlistExpander != null) && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (p != null) {
                if (p != null) {
                    // Tell the world that the Playlist is loaded
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                    // The playlist is stored before the broadcast goes out, so a receiver that
                    // calls getCurrentPlaylist gets this one.
                    currentPlaylist = p;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                // Status carries the reason set by loadPlaylist: STALE, NOT_FOUND or
                // ERROR_LOADING. It stays LOADING when load reported cancellation.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist left by an earlier load or by setCurrentPlaylist; without
            // one it reports ERROR_EXPANDING.
            final Playlist p = currentPlaylist;
            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = p.id;

            String []files = null;
            String []titles = null;
            String []descriptions = null;
            String []trackTypes = null;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename reads as null, and "".equals(null) is false, so only an empty
            // string blocks saving here. With a null name and the extra set to true, savePlaylist
            // still runs and reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename);

            boolean saveAfterExpandingExtra =
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            saveAfterExpanding &= saveAfterExpandingExtra;

            Playlist expanded = null;
            // A cancel that arrived before this point stops the work before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            }
            else if (p != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
                    if (playlistExpander != null) {
                        // Every id extra must name a string-array resource, because getStringArray
                        // throws Resources.NotFoundException for an id it cannot find, and nothing
                        // here catches it.
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);

                        // The source's track arrays go on the expander before expand receives the
                        // resource arrays.
                        playlistExpander.trackSources = p.trackSources;
                        playlistExpander.trackNames = p.trackNames;

                        playlistExpander.trackDescriptions = p.trackDescriptions;
                        playlistExpander.trackTypes = p.trackTypes;

                        // build() produces the expanded playlist, which replaces the stored one
                        // only if the expander was not cancelled.
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during expansion takes precedence over a result, so a finished expansion is
            // still dropped.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before currentPlaylist is replaced with the expanded
                // playlist.
                AudioService.onPlaylistExpanded(p);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                currentPlaylist = expanded;
                if (expanded != null) {
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs in the same worker call, so the status goes EXPANDED, then SAVING,
                // then SAVED or ERROR_SAVING, and the stored status ends as the result of the
                // save.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

            return;
        }

        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If no current playlist exists or the filename is missing, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }

        if (ACTION_CANCEL.equals(action)) {
            // The cancel was already handled in onStartCommand, so the queued copy of the intent
            // has nothing left to do.
            return;
        }
    }

    /**
     * onStartCommand runs on the main thread as soon as the service is started, while
     * onHandleIntent may still be busy with an earlier intent. Setting the flags here lets a
     * running load or expansion see the cancel. The intent is still passed to super, which queues
     * it like any other.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Get cancelled fast!
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        int retVal = super.onStartCommand(intent, flags, startId);

        return retVal;
    }

    /**
     * The max age is set to 0, which turns the staleness check off for this load.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        final Intent retVal =
            new Intent(ACTION_LOAD, null, ctx, Radio257859_PlaylistManager.class);

        retVal.putExtra(EXTRA_FILENAME, filename);
        retVal.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return retVal;
    }

    /**
     * Returns null on failure, cancel or staleness. The status gives the reason, except after a
     * cancel, when it stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        Playlist retVal = null;
        try {

            // The time is taken before load, so time spent loading does not count toward the age.
            final long now = System.currentTimeMillis();

            // A new loader replaces playlistLoader before load runs, so onDestroy and
            // onStartCommand cancel this load and not an older one.
            playlistLoader.load(this, filename);
            if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return null;
            }

            // For example, with now = 1,000,000 and timestamp = 900,000, the age is 100,000 ms,
            // which passes the default one-day limit. A timestamp later than now gives a negative
            // age, which also counts as stale.
            final long age = now - playlistLoader.timestamp;
            if (maxAgeMillisecs > 0) {
                if (age < 0 || age > maxAgeMillisecs) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            // FRESH is set only after the playlist has been built, and then AudioService is told
            // about it.
            retVal = playlistLoader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(retVal);

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to be
            // reported as NOT_FOUND and not as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return retVal;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // An empty or null filename, or no playlist, gives an error broadcast and leaves the
        // stored file unchanged.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The saving loader takes the place of any loading one; with status SAVING, onDestroy
        // leaves it running.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            // Tell the world that the Playlist is saved
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            // After a failed save, the error broadcast carries the filename and the ERROR_SAVING
            // status.
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the stored status, so callers get an answer without a running service instance. It
     * returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        final SharedPreferences p =
            ctx.getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (p == null || !p.contains(PREF_STATUS)) {
            return retVal;
        }

        retVal = PlaylistStatus.valueOf(
            p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return retVal;
    }

    /**
     * Updates the field used in broadcasts and the stored copy read by readStatus. commit writes
     * synchronously, so the new status is stored before the next step of the worker runs.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences p =
            getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (p == null) {
            return;
        }

        final SharedPreferences.Editor ed = p.edit();
        if (ed != null) {
            ed.putString(PREF_STATUS, status.name());
            ed.commit();
        }
    }

    /**
     * The broadcast carries the current status field, so callers set the status before calling
     * this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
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
     * Lets other code provide the playlist that a later expand or save request will use, without
     * going through a load.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these checks reads the stored status with readStatus and compares it against the
     * states it asks about.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }
}
