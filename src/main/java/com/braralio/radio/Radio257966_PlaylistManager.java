/*
 * Runs playlist work one request at a time on an IntentService worker thread. A load reads a named
 * file and checks its age. An expand builds a new playlist from the last one plus string-array
 * resources, and can then save it. A save writes the last playlist to a file. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so other components can poll it
 * through the static helpers, and reports results as local broadcasts. The static lastPlaylist
 * links the steps, so a load or setCurrentPlaylist must come before an expand or a save.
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
 * An {@link IntentService} used to load, expand and save local playlists.
 */
public class Radio257966_PlaylistManager extends IntentService {
  /**
   * Set on the main thread by onStartCommand and read on the worker thread, hence volatile. Once
   * it is true, later load and expand requests handled by this instance report a cancelled status.
   */
  private volatile boolean cancelled;
  /** The last playlist loaded or expanded, or null if there is none */
  private static Playlist lastPlaylist;
  
  /**
   * loadPlaylist and savePlaylist each replace this with a new PlaylistLoader, and onStartCommand
   * and onDestroy cancel whichever one is current from another thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Created for each expand request and kept afterwards, so the load branch's cancellation check
   * also looks at it.
   */
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  
  /** SharedPreferences key */
  private final static String STATUS = "STATUS";
  /**
   * Mirrors the persisted status. broadcastError and the not-loaded broadcast read this field, so
   * setStatus must run before them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  
  /**
   * Shared by the action and broadcast names; the extra keys use their own fixed prefix instead.
   */
  public static String getActionPrefix() {
    return "com.braralio.radio.Radio257966.PlaylistManager" + '.';  
  }
  
  public final static String ACTION_LOAD     = 
    getActionPrefix() + "action.LOAD";
  public final static String ACTION_EXPAND   = 
    getActionPrefix() + "action.EXPAND";
  public final static String ACTION_SAVE     = 
    getActionPrefix() + "action.SAVE";
  public final static String ACTION_CANCEL   = 
    getActionPrefix() + "action.CANCEL";


  public final static String EXTRA_FILENAME  = 
    "com.braralio.radio.PlaylistManager.extra.FILENAME";
  public final static String EXTRA_MAX_AGE_MILLISECS  = 
      "com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  public final static String EXTRA_STATUS = "com.braralio.radio.PlaylistManager.extra.STATUS";
  /** The id of the affected playlist, if relevant */
  public final static String EXTRA_PLAYLIST_ID 
    = "com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID";
  
  public final static String EXTRA_FILES_RES_ID  = 
      "com.braralio.radio.PlaylistManager.extra.FILES_RES_ID";
  public final static String EXTRA_TITLES_RES_ID  = 
      "com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID";
  public final static String EXTRA_DESCRIPTIONS_RES_ID =
      "com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public final static String EXTRA_TRACK_TYPES_RES_ID = 
      "com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  public final static String EXTRA_SAVE_AFTER_EXPANDING  = 
      "com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  public final static String BROADCAST_ERROR = 
      getActionPrefix() + "broadcast.ERROR";
  public final static String BROADCAST_PLAYLIST_NOT_LOADED = 
      getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  public final static String BROADCAST_PLAYLIST_LOADED = 
      getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  public final static String BROADCAST_PLAYLIST_SAVED = 
      getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  public final static String BROADCAST_PLAYLIST_EXPANDED = 
      getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

  
  public Radio257966_PlaylistManager() {
    super("Radio257966_PlaylistManager");
  }

  /**
   * Creates an intent that starts this service to load the local playlist
   * of the given filename, whatever its age.
   * @see IntentService
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        Radio257966_PlaylistManager.ACTION_LOAD, 
        null, context, Radio257966_PlaylistManager.class);
    intent.putExtra(Radio257966_PlaylistManager.EXTRA_FILENAME, filename);
    // A maximum age of 0 takes loadPlaylist's "never stale" path; without this extra,
    // onHandleIntent would apply its 24-hour default.
    intent.putExtra(Radio257966_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /** 
   * @param filename
   * @param maxAgeMilliSecs 0 or less for "never stale"
   * @return The loaded playlist or null if not found.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    // Stored in the field before reading, so a cancel arriving on the main thread can set its
    // state while the read is under way.
    loader =  new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (null != loader) {
      try {
        // now is taken before the read, so time spent loading does not count toward the age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long age = now - loader.timestamp;
          // If it's too old...
          if (0 < maxAgeMilliSecs) {
            // Example: with a limit of 86,400,000 ms and a file stamped 90,000,000 ms before now,
            // the age exceeds the limit and the result is STALE. A timestamp later than now gives
            // a negative age and is treated as stale too.
            if ((0 > age) || (age > maxAgeMilliSecs)) {
              setStatus(PlaylistStatus.STALE);
              return null;
            }
          }
          // If the read was cancelled, null is returned and the status stays whatever it was
          // before; if it failed, the status is ERROR_LOADING.
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService learns of a fresh load here, before onHandleIntent sends its broadcast.
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so this catch must stay first or
        // missing files would be reported as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads from the same preferences file that setStatus writes, so any component with a context
   * can poll progress even when the service is not running. Returns UNKNOWN if no status was ever
   * written.
   */
  static PlaylistStatus getStatus(ContextWrapper caller) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = caller.getSharedPreferences(
        "com.braralio.radio.Radio257966.PlaylistManager", 
        Context.MODE_PRIVATE);
    if (null != prefs) {
      if (prefs.contains(STATUS)) {
        status = PlaylistStatus.valueOf(
            prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper caller) {
    return PlaylistStatus.EXPANDING == 
      Radio257966_PlaylistManager.getStatus(caller);
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, because an expand can finish with
   * a save.
   */
  static boolean isLoading(ContextWrapper caller) {
    final PlaylistStatus status = Radio257966_PlaylistManager.getStatus(caller);
    return (status == PlaylistStatus.LOADING) ||
      (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper caller) {
    final PlaylistStatus status = Radio257966_PlaylistManager.getStatus(caller);
    return (status == PlaylistStatus.SAVING) ||
      (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Static, so it outlives this service instance within the process; receivers read it after a
   * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
   */
  static Playlist getCurrentPlaylist() { return lastPlaylist; }

  static void setCurrentPlaylist(Playlist playlist) { 
    lastPlaylist = playlist; 
  }

  /**
   * commit writes synchronously on the worker thread, so a caller polling getStatus after a
   * broadcast sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(
        "com.braralio.radio.Radio257966.PlaylistManager", 
        Context.MODE_PRIVATE);
    if (null != prefs) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (null != edit) {
        edit.putString(STATUS, status.name());
        edit.commit();
      }
    }
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is the one doing the write and is left alone; an expander is
    // cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if ((null != loader) && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((null != expander) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Handles the load, expand and save actions.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (null == intent) { return; }
    Resources res;
    final String act = intent.getAction();

    // Cancel intents are still queued after onStartCommand has acted on them, so here they do
    // nothing.
    if (ACTION_CANCEL.equals(act)) {
      // See onStartCommand for what we actually do when this is received.
    } else if (ACTION_LOAD.equals(act)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = 
          intent.getStringExtra(EXTRA_FILENAME);
      // Without this extra, a limit of 86,400,000 ms (24 hours) applies.
      final long maxAgeMilliSecs = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS, 86400000L);
      // Return an error to caller
      if ((null == filename) || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
        // Cancellation is checked first, so a cancelled read reports CANCELLED_LOADING through
        // BROADCAST_ERROR rather than as not loaded.
        if (cancelled || 
            ((null != loader) && loader.isCancelled()) || 
            ((null != expander) && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (null == playlist) {
          final Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The status is the one loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
          // receivers can tell these cases apart.
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
        } else {
          if (null != playlist) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
            lastPlaylist = playlist;
            broadcast.putExtra(Radio257966_PlaylistManager.EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      }
    } else if (ACTION_EXPAND.equals(act)) {
      // Expands lastPlaylist, so a successful load or setCurrentPlaylist must come first.
      setStatus(PlaylistStatus.EXPANDING);
      final Playlist playlist = lastPlaylist;
      if (null == playlist) {
        // Return an error to caller
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      Playlist expanded = null;
      final String playlistId = playlist.id;
      final int filesResId =
          intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = 
          intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = 
          intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = 
          intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = 
          intent.getStringExtra(EXTRA_FILENAME);
      // An empty filename disables saving. A null filename with the flag set still reaches
      // savePlaylist, which reports ERROR_SAVING.
      final boolean saveAfter =
          ("".equals(filename) ? false :
           intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else {
        res = getResources();
        if ((null != res)) {
          expander = 
              new Playlist.PlaylistExpander(
                  playlist.id,
                  playlist.name);
          if (null != expander) {
            final String[] files =
                res.getStringArray(filesResId);
            final String[] titles =
                res.getStringArray(titlesResId);
            final String[] descriptions =
                res.getStringArray(descriptionsResId);
            final String[] trackTypes =
                res.getStringArray(trackTypesResId);
            // The expander starts from the current playlist's track lists; expand then takes the
            // four resource arrays named by the intent's ids, and build produces the result.
            expander.trackSources = playlist.trackSources;
            expander.trackNames = playlist.trackNames;
            expander.trackDescriptions = playlist.trackDescriptions;
            expander.trackTypes = playlist.trackTypes;
            expanded = expander.
                expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel during the expand wins over any result, so neither the EXPANDED broadcast nor the
      // save follows.
      if ((null != expander) && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      } else {
        if (null != expanded) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (null != expanded) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            // The expanded playlist replaces lastPlaylist, so a later save or expand works on it.
            lastPlaylist = expanded;
            broadcastManager.sendBroadcast(broadcast);
          }    
          // Save the playlist
          if (saveAfter) { 
            // Runs on the same worker thread, so its SAVED or ERROR_SAVING broadcast comes after
            // the EXPANDED one.
            savePlaylist(expanded, filename);
          }
        } else {
          // Return an error to caller
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
    } else if (ACTION_SAVE.equals(act)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever lastPlaylist holds; if it holds nothing, savePlaylist reports ERROR_SAVING.
      final Playlist playlist = lastPlaylist;
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, filename);
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while
    // onHandleIntent is still busy with an earlier request.
    if (null != intent) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (null != loader) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent still goes into the IntentService queue, where onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    if ((null == playlist) || (null == filename) || 
        "".equals(filename)) {
      // Return an error to caller
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field with one wrapping the playlist, so onStartCommand and onDestroy
      // act on this saver during the write.
      loader = new Playlist.PlaylistLoader(playlist);
      if (null == loader) {
        return;
      }
      try {
        loader.save(this, filename);
        // SAVED is set only when save returns without an IOException.
        setStatus(PlaylistStatus.SAVED);
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
      } catch (IOException e) {
        e.printStackTrace();
        // Return an error to caller
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }
  
  /**
   * The filename and id extras are added only when they are not null. The status extra comes from
   * the field, so callers set the error status first.
   */
  private void broadcastError(String filename, String id) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (null != filename) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (null != id) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
    }
    broadcastManager.sendBroadcast(broadcast);
  }
}
