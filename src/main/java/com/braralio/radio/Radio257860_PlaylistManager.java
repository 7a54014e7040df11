/*
 * A background service loads, expands and saves one playlist kept in a static field, and announces
 * each outcome to the app through local broadcasts. Each step is also written as a status to
 * SharedPreferences, so the static helpers let other components read progress without binding to
 * the service. Start intents are queued and handled one by one in onHandleIntent on a worker
 * thread, which picks the LOAD, EXPAND or SAVE path by action. A CANCEL intent is caught earlier
 * in onStartCommand, on the main thread. It sets volatile flags and marks the running loader or
 * expander, and the worker checks these after each long step.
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
public class Radio257860_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static accessors; set only after a load or expand
     * succeeds, and before the matching broadcast is sent.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value passed to setStatus, so broadcastError and the NOT_LOADED broadcast
     * can report it; starting at UNKNOWN keeps status.name() from running on null.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a CANCEL it is never cleared, so any later LOAD or EXPAND handled by this same
     * instance takes its cancelled path.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Radio257860_PlaylistManager() {
        super("Radio257860_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio257860_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", str);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
        // this intent never ends as STALE.
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @SuppressWarnings("boxing")
    private Playlist loadPlaylist(final String str, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        // This local shadows the field and is set only by the catch blocks, so a caught exception
        // is written through setStatus after the try.
        PlaylistStatus status = null;
        try {
            long millis = System.currentTimeMillis();
            loader.load(this, str);
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            // A cancel returns null without writing a status, so the status stays LOADING; a
            // failure has just set ERROR_LOADING. onHandleIntent then decides between cancelled
            // and not loaded.
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            // Example: now 1,000,000,000 and loader.timestamp 900,000,000 give j 100,000,000; with
            // maxAgeMillis 86,400,000 that exceeds the limit and yields STALE, and a negative j
            // counts as stale too.
            long j = millis - loader.timestamp;
            if (maxAgeMillis > 0 && (j < 0 || j > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            } else {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        if (status != null) {
            setStatus(status);
        }

        return playlist;
    }

    @SuppressWarnings("boxing")
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Dropping everything after the last '.' turns the action prefix into the preferences file
        // name, here "com.braralio.radio.Radio257860.PlaylistManager"; setStatus derives the same
        // name, so both use one file.
        SharedPreferences sp = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')),
                                                            MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                // A stored string that matches no enum constant makes valueOf throw
                // IllegalArgumentException.
                result = PlaylistStatus.valueOf(
                    sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.braralio.radio.Radio257860.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist value) {
        currentPlaylist = value;
    }

    private void savePlaylist(final Playlist p, final String filename) {
        // A null or empty filename, or no playlist, fails at once with ERROR_SAVING, and the
        // filename (possibly null) is still sent in the error broadcast.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(p);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @SuppressWarnings("boxing")
    private void setStatus(final PlaylistStatus value) {
        status = value;
        SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')),
                                                    MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reports whatever status the caller just set, so setStatus must come first; the filename and
     * id extras are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, so a running save is not marked cancelled when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @SuppressWarnings("boxing")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final Intent broadcastIntent;
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms (24 hours) applies only when the extra is absent;
                // createLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = loadPlaylist(filename, maxAge);

                // Checked after the load because a CANCEL can land in onStartCommand while
                // loadPlaylist runs; any of the three signals ends the request as
                // CANCELLED_LOADING.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (p != null) {
                    if (p != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist get the new one.
                        setCurrentPlaylist(p);
                        broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", p.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = getCurrentPlaylist();
                Playlist newP = null;
                // The id is captured before expanding so each later error broadcast can name the
                // playlist that was being expanded.
                String playlistId = (p != null) ? p.id : null,
                       filename = null;
                int filesResId = 0,
                    titlesResId = 0,
                    descResId = 0,
                    trackTypesResId = 0;
                boolean save = false;
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each id defaults to 0 and is passed straight to getStringArray, which throws
                // Resources.NotFoundException for an id that is not found, so callers must supply
                // all four.
                filesResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                descResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
                // equals is false for null, so a null filename with the save flag still calls
                // savePlaylist, which then reports ERROR_SAVING.
                save = (!"".equals(filename) && intent.getBooleanExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(p.id, p.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId),
                                     titles = res.getStringArray(titlesResId),
                                     descriptions = res.getStringArray(descResId),
                                     trackTypes = res.getStringArray(trackTypesResId);
                            // The expander is seeded with the current playlist's four track
                            // arrays, and expand is then given the four resource arrays before
                            // build produces the new playlist.
                            expander.trackSources = p.trackSources;
                            expander.trackNames = p.trackNames;
                            expander.trackDescriptions = p.trackDescriptions;
                            expander.trackTypes = p.trackTypes;
                            newP = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander can be cancelled from onStartCommand while expand runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newP != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // EXPANDED is written before the optional save, so with save set the stored
                    // status then moves on to SAVING and then SAVED or ERROR_SAVING.
                    AudioService.onPlaylistExpanded(p);

                    if (newP != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Installed before broadcasting, matching the LOAD path, so listeners read
                        // the expanded playlist.
                        setCurrentPlaylist(newP);
                        broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", newP.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (save) {
                        savePlaylist(newP, filename);
                    }
                    return;
                }

                // Reached when getResources returns null or no new playlist was built.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again and reads the static playlist, so the save has
                // nothing to write if no load or expand has succeeded yet.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the queue, so a cancel
        // takes effect while the worker is still busy; the volatile fields make the change visible
        // to that thread.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also brings onDestroy, which repeats the pending or running
            // checks on the loader and expander.
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and its branch in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
