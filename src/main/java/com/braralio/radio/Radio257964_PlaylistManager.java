/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. onHandleIntent picks a branch by
 * action. Each branch records a status both in memory and in private shared preferences, then does
 * its work through a Playlist.PlaylistLoader or Playlist.PlaylistExpander held in volatile fields.
 * The loaded or expanded Playlist lives in a static field that later expand and save intents, and
 * other code, reach through the static accessors. Cancel intents are caught on the main thread in
 * onStartCommand, which flags and cancels the active loader or expander. The worker branches check
 * those flags after each stage.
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

public class Radio257964_PlaylistManager
    extends IntentService
{
    public static String getActionPrefix()
    {
        return "com.braralio.radio.Radio257964.PlaylistManager.";
    }
    
    /**
     * Computed by a method call, so this is not a compile-time constant and is set during static
     * initialization in textual order. It must stay above the action constants that concatenate
     * it.
     */
    private static final String ACTION_PREFIX = 
        getActionPrefix();
    
    /**
     * Private shared-preferences file in which setStatus stores the status name under the key
     * "STATUS" and from which readStatus reads it back.
     */
    private static final String PREFERENCES_NAME = "com.braralio.radio.Radio257964.PlaylistManager";
    
    /**
     * These extra keys are full literals, not built from ACTION_PREFIX. Receivers of the
     * broadcasts below must read extras with these same constants.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.braralio.radio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.braralio.radio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.braralio.radio.PlaylistManager.extra.STATUS";

    /**
     * Sent only through LocalBroadcastManager, so only receivers registered with the local manager
     * in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Request actions, matched with equals() in onStartCommand and onHandleIntent.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
     * onStartCommand and onDestroy. Volatile makes the newest loader visible to those cancelling
     * threads.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives this service instance. Load and expand replace it, and save and
     * expand read it.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory mirror of the persisted status. onDestroy uses it to leave saves alone, and
     * broadcasts report its name.
     */
    private volatile PlaylistStatus status =
        PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and not cleared in this class. Once set, later expand intents on
     * the same instance report cancellation, and so do load intents after their load has run.
     */
    private volatile boolean cancelled;
    
    /**
     * Reads the persisted status, so it reflects the last setStatus even after the service has
     * stopped. Returns UNKNOWN when the preferences or the "STATUS" key are absent.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status =
            PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(
                PREFERENCES_NAME, 
                Context.MODE_PRIVATE);
        if ((prefs != null) && 
            (prefs.contains("STATUS")))
        {
                status = 
                    PlaylistStatus.valueOf(
                        prefs.getString(
                            "STATUS", 
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Status persists until the next setStatus. For example, a load that ends FRESH makes this
     * false, while a stopped service that last wrote EXPANDING still reports true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = 
            readStatus(context);
        return 
            (status == PlaylistStatus.LOADING) 
            || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING); 
    }

    /**
     * EXPANDING counts here because an expand can go on to save when its save flag is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = 
            readStatus(context);
        return 
            (status == PlaylistStatus.SAVING) 
            || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent aimed at this service. Writing 0 rather than leaving the extra out
     * matters: onHandleIntent defaults a missing age to 24*60*60*1000 = 86,400,000 ms, while
     * loadPlaylist skips the staleness test whenever the age is not above 0.
     */
    static Intent createLoadIntent(
        Context context, 
        String filename)
    {
        Intent intent =
            new Intent(
                    ACTION_LOAD,
                    null,
                    context,
                    Radio257964_PlaylistManager.class);
        intent.putExtra(
            EXTRA_FILENAME,
            filename);
        intent.putExtra(
            EXTRA_MAX_AGE_MILLISECS,
            /* any age is okay */
            (long)0);
        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Also used inside onHandleIntent to publish a freshly loaded or expanded playlist before its
     * broadcast goes out.
     */
    static void setCurrentPlaylist(
        Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    public Radio257964_PlaylistManager() 
    {
        // The name given to the IntentService worker thread.
        super("Radio257964_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained in onCreate, which runs before any onHandleIntent, so every broadcast sent from
        // the worker thread has a manager.
        this.broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread even while onHandleIntent is busy, so a cancel acts at once instead
     * of waiting in the queue behind the work it targets.
     */
    @Override
    public int onStartCommand(
        Intent intent, 
        int flags, 
        int startId)
    {
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                // set the cancelled flag so work still to be done
                // in onHandleIntent() is skipped
                this.cancelled = true;
                // if we are currently loading the playlist, try to
                // cancel the loading
                if (this.fileStore != null)
                {
                    // The loader's state is set directly. loadPlaylist and onHandleIntent detect
                    // it afterwards through isCancelled().
                    this.fileStore.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // if we are currently expanding the playlist, try to
                // cancel the expanding
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                // stop ourselves if we aren't already stopped
                stopSelf();
            }
        }
        // The cancel intent is still queued for onHandleIntent, whose cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Load cancellation is skipped while the in-memory status is SAVING. The expander is cancelled
     * whatever the status.
     */
    @Override
    public void onDestroy()
    {
        // don't try to cancel saves
        if (this.status != PlaylistStatus.SAVING)
        {
	        // if we are currently loading the playlist, try to
            // cancel the loading
	        if (this.fileStore != null)
	        {
	            // Only a loader that is still running or pending is marked cancelled, so a
	            // finished one keeps its final state.
	            if (this.fileStore.isRunning() || this.fileStore.isPending())
	            {
	                this.fileStore.state =
	                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	        }
        }
        // if we are currently expanding the playlist, try to
        // cancel the expanding
        if (this.expander != null)
        {
            if (this.expander.isPending() || this.expander.isRunning())
            {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    /**
     * Intents arrive here one by one on the worker thread in start order. Each branch sets its
     * status before working and ends by sending a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        
        final String action =
            intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the maximum age defaults to one day, 86,400,000 ms.
            final long maxAgeMilliseconds =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
            // The error broadcast carries ERROR_LOADING. Its filename extra is left out when the
            // name is null.
            if ((filename == null) ||
                ("".equals(filename)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist =
                loadPlaylist(
                    filename, 
                    maxAgeMilliseconds);
            // Checked after the load returns. This covers the service flag, a loader marked
            // cancelled, and an expander left cancelled by an earlier expand on this instance.
            if (cancelled ||
                ((fileStore != null) && fileStore.isCancelled()) ||
                ((expander != null) && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status sent here is whatever loadPlaylist() left, such as STALE, NOT_FOUND or
            // ERROR_LOADING. If the loader was cancelled, the status is still LOADING.
            if (playlist == null)
            {
                Intent status = new Intent();
                status.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                status.addCategory(Intent.CATEGORY_DEFAULT);
                status.putExtra(
                    EXTRA_STATUS,
                    this.status.name());
                status.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(status);
                return;
            }
            if (playlist != null)
            {
                // The playlist is stored before the broadcast, so receivers that call
                // getCurrentPlaylist already see it.
                Intent status = new Intent();
                status.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                status.addCategory(Intent.CATEGORY_DEFAULT);
                Radio257964_PlaylistManager.setCurrentPlaylist(
                        playlist);
                status.putExtra(EXTRA_FILENAME, filename);
                status.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(status);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = 
                    Radio257964_PlaylistManager.getCurrentPlaylist();
            // Expanding needs a playlist from an earlier successful load or from
            // setCurrentPlaylist. Otherwise it fails with ERROR_EXPANDING and no ids.
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId =
                playlist.id;
            // retrieve the extras with the resource IDs for the files,
            // titles, descriptions and track types that will be added
            // to the existing (now loaded) playlist
            final int filesResourceId =
                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResourceId =
                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResourceId =
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResourceId =
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // if we should save the playlist after expanding, retrieve
            // the name of the filename in which to save the playlist
            final String filename =
                intent.getStringExtra(EXTRA_FILENAME);
            // determine what we should do after expanding
            final boolean saveAfterExpanding =
                    ("".equals(filename)) ? 
                        false : 
                        intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, 
                                false);
            Playlist expandedPlaylist =
                null;
            // if this process has been cancelled, we will just leave
            // the list unexpanded
            if (this.cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // A new expander is made per intent and stored in the field before expanding,
                    // so onStartCommand and onDestroy can cancel it mid-run.
                    this.expander = 
                        new Playlist.PlaylistExpander(
                            playlist.id,
                            playlist.name);
                    if (this.expander != null)
                    {
                        String[] files =
                                resources.getStringArray(filesResourceId); 
                        String[] titles =
                                resources.getStringArray(titlesResourceId);
                        String[] descriptions =
                                resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes =
                                resources.getStringArray(trackTypesResourceId);
                        // The expander is seeded with the current playlist's four track arrays
                        // before expand(...).build() produces the new Playlist.
                        this.expander.trackSources = playlist.trackSources;
                        this.expander.trackNames = playlist.trackNames;
                        this.expander.trackDescriptions = playlist.trackDescriptions;
                        this.expander.trackTypes = playlist.trackTypes;
                        expandedPlaylist =
                            this.expander.expand(
                                files, 
                                titles, 
                                descriptions, 
                                trackTypes).build();
                    }
                }
            }
            // Checked after expanding. The error broadcast uses the playlist id captured before
            // the expander ran.
            if ((this.expander != null) && this.expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Order on success: status EXPANDED, AudioService notified, current playlist replaced,
            // expanded broadcast, then the optional save, which changes the status to SAVING and
            // then SAVED or ERROR_SAVING.
            if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(
                        playlist);
                if (expandedPlaylist != null)
                {
                    Intent status = new Intent();
                    status.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                    status.addCategory(Intent.CATEGORY_DEFAULT);
                    Radio257964_PlaylistManager.setCurrentPlaylist(
                            expandedPlaylist);
                    status.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(status);
                }
                if (saveAfterExpanding)
                {
                    savePlaylist(
                        expandedPlaylist, 
                        filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // The save uses whatever playlist is current at the time. savePlaylist repeats SAVING
            // and reports a null playlist or filename as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename =
                intent.getStringExtra(EXTRA_FILENAME);
            final Playlist playlist = 
                    Radio257964_PlaylistManager.getCurrentPlaylist();
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // cancelling is handled in onStartCommand()
        }
    }

    /**
     * Returns a playlist only when the load succeeded, was not cancelled, and is fresh enough.
     * Otherwise it returns null after setting a status. The time is taken before loading, so load
     * time does not add to the age.
     */
    private Playlist loadPlaylist(
        String filename, 
        long maxAgeMilliseconds)
    {
        Playlist.PlaylistLoader fileStore =
            new Playlist.PlaylistLoader();
        // Published before load() starts so a cancel on the main thread can reach this loader
        // during the load.
        this.fileStore = fileStore;
        if (fileStore == null)
        {
            return null;
        }
        Playlist playlist =
            null;
        try
        {
            long now = 
                System.currentTimeMillis();
            fileStore.load(
                this, 
                filename);
            // check if the file store was cancelled or failed
            if (fileStore.isCancelled())
            {
                return null;
            }
            else if (fileStore.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long age = 
                now - fileStore.timestamp;
            // For example, with a maximum of 86,400,000 and a file timestamp 90,000,000 ms before
            // now, the age exceeds the maximum and the status becomes STALE. A timestamp in the
            // future gives a negative age, which is also stale.
            if ((maxAgeMilliseconds > 0) && 
                ((age < 0) || (age > 
                    maxAgeMilliseconds)))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = 
                fileStore.getPlaylist(this);
            // FRESH is written and AudioService is told before the playlist goes back to
            // onHandleIntent.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(
                    playlist);
        }
        catch (FileNotFoundException e)
        {
            // This handler comes before the IOException one because FileNotFoundException is a
            // subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Checks its inputs, wraps the playlist in a loader, and writes it to the file. Success sends
     * a saved broadcast and returns early. An IOException falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(
        Playlist playlist,
        String filename)
    {
        if ((playlist == null) ||
            (filename == null) ||
            ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        Playlist.PlaylistLoader fileStore =
            new Playlist.PlaylistLoader(
                    playlist);
        // Stored so onDestroy sees the current loader, though it skips load cancellation while the
        // status is SAVING.
        this.fileStore = fileStore;
        if (fileStore == null)
        {
            return;
        }

        try
        {
            fileStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent status = new Intent();
            status.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
            status.addCategory(Intent.CATEGORY_DEFAULT);
            status.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(status);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call from another component right after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs =
            getSharedPreferences(
                PREFERENCES_NAME, 
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Carries the current status name so receivers can tell which stage failed. Filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(
        String filename,
        String playlistId)
    {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR_ACTION);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }
}
