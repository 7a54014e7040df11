/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a static field that outlives each service instance, and reports
 * every outcome through local broadcasts. LOAD reads a file through a PlaylistLoader and rejects
 * it when it is older than the requested age. EXPAND adds track arrays taken from resources to the
 * current playlist and can save the result. SAVE writes the current playlist to a file. Each
 * status change is also written to private shared preferences, so the static helpers can check
 * progress from other components, and a CANCEL intent is handled on the main thread so it can flag
 * work that is still running.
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

public class Radio257967_PlaylistManager extends IntentService {

    /**
     * Created in onCreate, which runs before any intent is delivered, so every send in the worker
     * thread finds it set.
     */
    private LocalBroadcastManager broadcastManager;
    
    // Playlist-related
    private static Playlist currentPlaylist;
    
    // Loading/saving-related
    private volatile Playlist.PlaylistLoader loader = null;    
    
    // Expanding-related
    private volatile Playlist.PlaylistExpander expander = null;        
    
    // Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays true for the life of this
     * service instance and any later LOAD or EXPAND it handles also ends as cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * Returns the prefix shared by the action and broadcast strings used below.
     */
    public static String actionPrefix() { return "com.braralio.radio.Radio257967.PlaylistManager."; }
    
    /**
     * Builds an explicit LOAD intent with a maximum age of 0, so any file age is accepted; a LOAD
     * intent without this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent("com.braralio.radio.Radio257967.PlaylistManager.action.LOAD", null, context,
                Radio257967_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
        // 0 disables the age check
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);        
        return intent;
    }        
    
    public Radio257967_PlaylistManager() {
        super("Radio257967_PlaylistManager");
        
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
 
    /**
     * The SAVING check matters because savePlaylist stores its loader in the same field, so
     * without it a save still in progress would be flagged as cancelled.
     */
    @Override
    public void onDestroy() {
        // Aborts loading/expanding, but not saving
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can flag the loader or
     * expander while the worker is busy; the intent is still passed to super and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.braralio.radio.Radio257967.PlaylistManager.action.CANCEL".equals(action) ) {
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
     * The IntentService calls this on a single worker thread, one intent at a time, so LOAD,
     * EXPAND and SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();        
            if ("com.braralio.radio.Radio257967.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                final long maxAgeMillisec = intent.getLongExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                
                // A null filename gives an error broadcast with no filename extra; an empty one
                // gives the extra as an empty string.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
                // and returns null in every case except FRESH.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisec); 
                
                // Checked before the result, so a load interrupted by CANCEL is reported as
                // cancelled even when the loader still returned a playlist.
                if ( cancelled ||
                     ((loader != null) && loader.isCancelled()) ||
                     ((expander != null) && expander.isCancelled())) {
                     // Check if external cancel request was issued
                     setStatus(PlaylistStatus.CANCELLED_LOADING);
                     broadcastError(filename, null);
                     return;
                }
                
                // The static playlist is replaced before the broadcast goes out, so a receiver
                // that calls getCurrentPlaylist sees the new one.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.braralio.radio.Radio257967.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The STATUS extra tells receivers which case applied, for example STALE when
                    // the file was older than the maximum age.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.braralio.radio.Radio257967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.braralio.radio.Radio257967.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared playlist, so the rest of this branch works on the
                // same instance even if setCurrentPlaylist is called meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                final String playlistId;
                final Resources res;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final boolean saveAfterExpanding;
                final String filename;
                                
                Playlist playlist = null;
                if (sourcePlaylist == null) {            
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = sourcePlaylist.id;
                
                // All four resource ids must be supplied; 0 is not a valid resource id, so
                // getStringArray would throw Resources.NotFoundException for a missing extra.
                filesResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
                // Saving is turned off only for an empty filename; for a null filename the boolean
                // extra decides, and if it is true savePlaylist then ends with ERROR_SAVING.
                saveAfterExpanding = ("".equals(filename) ? false
                        : intent.getBooleanExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)); 
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    res = getResources();                         
                    if (res != null) {                        
                        // The expander starts with the source playlist's id, name and track lists;
                        // the four resource arrays are then passed to expand in the order they
                        // were read, and build produces the new playlist.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            final String[] urls = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.trackSources = sourcePlaylist.trackSources;
                            expander.trackNames = sourcePlaylist.trackNames;
                            expander.trackDescriptions = sourcePlaylist.trackDescriptions;
                            expander.trackTypes = sourcePlaylist.trackTypes;
                            playlist = expander.expand(urls, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // A CANCEL received while expand was running shows up here, after the work has
                // returned, and the playlist it built is discarded.
                if ( (expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the source playlist from before expansion, and this
                    // happens before the static field is replaced.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.braralio.radio.Radio257967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs on the same worker thread, so the status goes EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING before the next intent is handled.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.braralio.radio.Radio257967.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                                
                // Saves whatever playlist is current; a null playlist, or a null or empty
                // filename, goes through the failure path in savePlaylist.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
                
                savePlaylist(playlist, filename);
            } else if ("com.braralio.radio.Radio257967.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Replaces the loader field first, so a CANCEL arriving during load reaches this loader.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSec) {
        Playlist playlist = null;  
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
          }
        try {
            // Taken before loading, so the time spent reading the file does not count toward the
            // file's age.
            final long currentMillisec = System.currentTimeMillis();    
            loader.load(this, filename);
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.hasFailed()) {
                // Cancelled or failed
                return null;
            }
            // For example, with the one-day limit of 86400000 ms and a timestamp 90000000 ms
            // before the start, the age is 90000000, which is over the limit, so the result is
            // STALE; a negative age, meaning a timestamp in the future, is also STALE; a limit of
            // 0 skips the check.
            final long ageMillisec = currentMillisec - loader.timestamp;
            if ( (maxAgeMilliSec > 0L) && ((ageMillisec < 0L) || (ageMillisec > maxAgeMilliSec))) {
                setStatus(PlaylistStatus.STALE);
                return null;                    
            } else {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }        
        return playlist;
    }
    
    /**
     * Success returns early after the SAVED broadcast; every other outcome, including invalid
     * arguments and an IOException, falls through to the ERROR_SAVING status and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {        
        if ( (playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
              }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.braralio.radio.Radio257967.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);                
                return; 
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The STATUS extra is always included; the filename and playlist id are added only when they
     * are not null, so receivers must handle either being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.braralio.radio.Radio257967.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);                
    }

    
    /**
     * commit writes synchronously, so the persisted value is already stored when the next step
     * runs or when another component calls readStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Persist changes
        SharedPreferences prefs = getSharedPreferences("com.braralio.radio.Radio257967.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    
    /**
     * Returns UNKNOWN when no status has ever been stored; otherwise it maps the stored name back
     * to the enum.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus return_status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.braralio.radio.Radio257967.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                return_status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
              }
          }
        return return_status;
      }

    
    /**
     * Like the other helpers, this reads the persisted status rather than the field, so it works
     * from any component without a running service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
      }

    
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
      }

    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
      }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }    
}
