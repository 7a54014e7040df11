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
 * Each intent runs one at a time on the IntentService worker thread. Status is also persisted to
 * SharedPreferences so the static queries can read it without a service instance.
 */
public class Radio257814_PlaylistManager extends IntentService {

  // action IDs
  public static final String ALL_ACTIONS_PREFIX = getActionPrefix();

  private static final String ACTION_LOAD_PLAYLIST =
    ALL_ACTIONS_PREFIX + "action.LOAD";

  private static final String ACTION_EXPAND_PLAYLIST =
    ALL_ACTIONS_PREFIX + "action.EXPAND";

  private static final String ACTION_SAVE_PLAYLIST =
    ALL_ACTIONS_PREFIX + "action.SAVE";

  private static final String ACTION_CANCEL_WORK =
    ALL_ACTIONS_PREFIX + "action.CANCEL";

  // broadcast IDs
  private static final String BROADCAST_PLAYLIST_LOADED =
    ALL_ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_EXPANDED =
    ALL_ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    ALL_ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_PLAYLIST_SAVED =
    ALL_ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";

  private static final String BROADCAST_ERROR =
    ALL_ACTIONS_PREFIX + "broadcast.ERROR";

  // extra data IDs
  private static final String EXTRA_ALL_EXTRAS_PREFIX =
    "com.braralio.radio.PlaylistManager.extra.";

  private static final String EXTRA_FILENAME =
    EXTRA_ALL_EXTRAS_PREFIX + "FILENAME";

  private static final String EXTRA_FILES_RES_ID =
    EXTRA_ALL_EXTRAS_PREFIX + "FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID =
    EXTRA_ALL_EXTRAS_PREFIX + "TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    EXTRA_ALL_EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID =
    EXTRA_ALL_EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";

  private static final String EXTRA_MAX_AGE_MILLISECS =
    EXTRA_ALL_EXTRAS_PREFIX + "MAX_AGE_MILLISECS";

  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_ALL_EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String EXTRA_PLAYLIST_ID =
    EXTRA_ALL_EXTRAS_PREFIX + "PLAYLIST_ID";

  private static final String EXTRA_STATUS =
    EXTRA_ALL_EXTRAS_PREFIX + "STATUS";

  /**
   * Drops the prefix's trailing dot, e.g. "com.braralio.radio.Radio257814.PlaylistManager." becomes
   * "com.braralio.radio.Radio257814.PlaylistManager". This assumes the prefix ends in a
   * one-character separator.
   */
  private static final String SHARED_PREFS_NAME =
    ALL_ACTIONS_PREFIX.substring( 0, ALL_ACTIONS_PREFIX.length() - 1 );

  private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

  /**
   * Static so the playlist outlives this service instance, which the IntentService destroys once
   * its queue is empty.
   */
  private static Playlist currentPlaylist;                   // the playlist
  private volatile Playlist.PlaylistLoader playlistLoader;   // loads 'currentPlaylist' from file
  private volatile Playlist.PlaylistExpander playlistExpander; // expands 'currentPlaylist' with more tracks
  private volatile boolean cancelled;                        // cancel-work flag

  private LocalBroadcastManager broadcastManager;   // a local broadcast manager
  private volatile PlaylistStatus status;                    // our state - volatile for thread-safety

  // a static method to create an Intent to load the (first) playlist
  static Intent createLoadIntent( Context context, String filename) {
    // A max age of 0 means any saved playlist is accepted regardless of age. Without this extra,
    // onHandleIntent would default to one day.
    Intent intent = new Intent( ACTION_LOAD_PLAYLIST, null, context, Radio257814_PlaylistManager.class);
    intent.putExtra( EXTRA_FILENAME, filename);
    intent.putExtra( EXTRA_MAX_AGE_MILLISECS,  0L);
    return intent;
  }

  // tries to load the playlist from a file
  // returns the playlist, or null if it was not loaded
  private Playlist loadPlaylist( String filename, long maxAgeMilliseconds) {
    // When the loader is cancelled, null is returned and status is left as the caller set it; when
    // it fails without an exception, status is set to ERROR_LOADING.
    Playlist playlist = null;
    long elapsedMilliseconds;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // Time is taken before loading, so the age is measured from the start of the load.
        // Example: max age 86400000 and saved 7200000 ms earlier gives FRESH. A save time in the
        // future gives a negative elapsed value, which counts as STALE unless max age is 0 or
        // less.
        long currentTimeMilliseconds = System.currentTimeMillis();
        playlistLoader.load( this, filename);
        if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // skip the playlist if the loader was cancelled or failed
        if( ! (playlistLoader.isCancelled() || playlistLoader.hasFailed()
                )) {
          elapsedMilliseconds = currentTimeMilliseconds - playlistLoader.timestamp;
          // (1 day = 86400000 milliseconds)
          if ( (maxAgeMilliseconds <= 0) ||
                 ((elapsedMilliseconds >= 0) && (elapsedMilliseconds <= maxAgeMilliseconds))
                 ) {
            playlist = playlistLoader.getPlaylist( this);
            setStatus( PlaylistStatus.FRESH);
            // This runs before onHandleIntent checks for cancellation and before currentPlaylist
            // is set.
            AudioService.onPlaylistLoaded( playlist);   // static method to tell the audio service we have a playlist
          } else {
            // the playlist is too old
            playlist = null;
            setStatus( PlaylistStatus.STALE);
          }
        }

      } catch (FileNotFoundException fnf) {
        setStatus( PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if the
   * stored name is not a PlaylistStatus constant, so renaming constants breaks previously saved
   * values.
   */
  static PlaylistStatus readStatus( ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Mode 0 is MODE_PRIVATE. The name must match the one setStatus writes to.
    SharedPreferences prefs = wrapper.getSharedPreferences( SHARED_PREFS_NAME, MODE_PRIVATE);
    if( (prefs != null) && prefs.contains( SHARED_PREFS_STATUS_KEY)) {
      status = PlaylistStatus.valueOf(
        prefs.getString( SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name())
      );
    }

    return status;
  }

  public static String getActionPrefix(){
    return "com.braralio.radio.Radio257814.PlaylistManager.";
  }

  static void setCurrentPlaylist( Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Rejects a null or empty filename, or a null playlist, with ERROR_SAVING. An IOException is
   * kept and reported after the block, so every failure ends in the same ERROR_SAVING broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename){
    IOException ioException = null;
    if( (playlist == null) || (filename==null) || "".equals( filename)) {
      setStatus( PlaylistStatus.ERROR_SAVING);
      broadcastError( filename, null);
    } else {
      setStatus( PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader( playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save( this, filename);
          setStatus( PlaylistStatus.SAVED);
          // broadcast a locally-scoped notification that we saved this playlist
          final Intent intent = new Intent();
          intent.setAction( BROADCAST_PLAYLIST_SAVED);
          intent.addCategory( Intent.CATEGORY_DEFAULT);
          intent.putExtra( EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast( intent);
        } catch( IOException ioe) {
          ioException = ioe;
        }
      }
    }
    if( ioException != null) {
      ioException.printStackTrace();
      setStatus( PlaylistStatus.ERROR_SAVING);
      broadcastError( filename, null);
    }
  }

  // set the state and update the SharedPreferences for this app
  private void setStatus( PlaylistStatus newStatus) {
    // The field is updated first. commit() then writes synchronously, so readStatus sees the new
    // value once this returns.
    status = newStatus;
    SharedPreferences sharedPrefs = getSharedPreferences( SHARED_PREFS_NAME, MODE_PRIVATE);
    if( sharedPrefs != null) {
      SharedPreferences.Editor sharedEditor = sharedPrefs.edit();
      if( sharedEditor != null) {
        sharedEditor.putString( SHARED_PREFS_STATUS_KEY, newStatus.name());
        sharedEditor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status, so callers must call setStatus before calling this.
   */
  private void broadcastError(String filename, String playlistID) {
    // broadcast a locally-scoped notification that we have an error
    final Intent intent = new Intent();
    intent.setAction( BROADCAST_ERROR);
    intent.addCategory( Intent.CATEGORY_DEFAULT);
    intent.putExtra( EXTRA_STATUS, status.name());
    if( filename != null) {
      intent.putExtra( EXTRA_FILENAME, filename);
    }
    if( playlistID != null) {
      intent.putExtra( EXTRA_PLAYLIST_ID, playlistID);
    }
    broadcastManager.sendBroadcast( intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding( ContextWrapper wrapper) {
    // Reads the persisted value, i.e. whatever the last setStatus from any instance wrote.
    return readStatus( wrapper) == PlaylistStatus.EXPANDING;
  }

	static boolean isLoading( ContextWrapper wrapper) {
	  PlaylistStatus status = readStatus( wrapper);
	  // EXPANDING also counts as loading.
	  return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving( ContextWrapper wrapper) {
	  PlaylistStatus status = readStatus( wrapper);
	  // EXPANDING also counts as saving, since an expansion can end with a save.
	  return (status == PlaylistStatus.SAVING) ||  (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Android creates services through this no-arg constructor. The name is used for the worker
	 * thread.
	 */
	public Radio257814_PlaylistManager() {
    super( "Radio257814_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

	@Override
  public void onCreate() {
	  super.onCreate();
	  broadcastManager = LocalBroadcastManager.getInstance( this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left running, so teardown does not cut a save short. A running or
    // pending expander is always cancelled.
    if( status != PlaylistStatus.SAVING) {
      if( (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
        // tell the loader to stop
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if( (playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if( intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals( action)) {
        setStatus( PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra( EXTRA_FILENAME);
        // When the extra is absent, max age defaults to one day (86400000 ms).
        final long maxAgeMilliseconds = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L);
        Playlist playlist = null;
        // An empty or missing filename ends here with an error broadcast only; no NOT_LOADED
        // broadcast is sent.
        if( (filename != null) && (!"".equals( filename))) {
          playlist = loadPlaylist( filename, maxAgeMilliseconds);
        } else {
          setStatus( PlaylistStatus.ERROR_LOADING);
          broadcastError( filename, null);
          return;
        }
        // Cancellation is checked after loading. cancelled is only ever set to true, so once it is
        // set every later load on this instance reports CANCELLED_LOADING.
        if((cancelled) || 
          ((playlistLoader != null) && playlistLoader.isCancelled()) ||
          ((playlistExpander != null) && playlistExpander.isCancelled())
        ) {
          setStatus( PlaylistStatus.CANCELLED_LOADING);
          broadcastError( filename, null);
        } else {
          if( playlist != null) {
            // the playlist was loaded successfully            
            if( playlist != null) {
              // broadcast a locally-scoped notification that we successfully loaded this playlist
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
              // Set before broadcasting so receivers calling getCurrentPlaylist get the new
              // playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra( EXTRA_FILENAME, filename);
              broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast( broadcastIntent);
            }
          } else {
            // the playlist was NOT loaded
            // broadcast a locally-scoped notification that we did NOT load this playlist
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
            // The status says why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader
            // stopped without an exception.
            broadcastIntent.putExtra( EXTRA_STATUS, status.name());
            broadcastIntent.putExtra( EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast( broadcastIntent);
          }
        }

      } else if( ACTION_EXPAND_PLAYLIST.equals( action)) {
        setStatus( PlaylistStatus.EXPANDING);
        String playlistID;
        Playlist expandedPlaylist = null;
        Resources resources;
          String[] trackFiles;
          String newFilename;
        boolean saveAfterExpanding = false;
        // A snapshot of the static field, so a concurrent setCurrentPlaylist cannot change the
        // playlist mid-expansion.
        final Playlist savedPlaylist = currentPlaylist; 
        if( savedPlaylist == null) {
          // there is no playlist to expand
          setStatus( PlaylistStatus.ERROR_EXPANDING);
          broadcastError( null, null);
          return;
        }
        playlistID = savedPlaylist.id;
        // A missing extra leaves 0, which is not a valid resource id, so getStringArray below
        // would throw Resources.NotFoundException. Callers must supply all four ids.
        int filesResID = intent.getIntExtra( EXTRA_FILES_RES_ID, 0);
        int titlesResID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0);
        int descriptionsResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResID = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0);
        newFilename = intent.getStringExtra( EXTRA_FILENAME);
        
        // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
        if( (!("".equals( newFilename))) && 
            intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false)) {
          saveAfterExpanding = true;
        }
        
        if( cancelled) {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError( null, savedPlaylist.id);
          return;
        } else if( savedPlaylist == null) {
          expandedPlaylist = null;
        } else {
          resources = getResources();
          if( resources != null) {
            // instantiate a playlist-expander here so we can help cancel work
             playlistExpander = new Playlist.PlaylistExpander( savedPlaylist.id, savedPlaylist.name);
            if( playlistExpander != null) {
              trackFiles = resources.getStringArray( filesResID);
              String[] trackTitles = resources.getStringArray( titlesResID);
              String descriptions[] = resources.getStringArray( descriptionsResID);
              String[] trackTypes = resources.getStringArray( trackTypesResID);
              // copy any fields from the current playlist that the playlist-expander doesn't set
              playlistExpander.trackSources = savedPlaylist.trackSources;
              playlistExpander.trackNames = savedPlaylist.trackNames;
              playlistExpander.trackDescriptions = savedPlaylist.trackDescriptions;
              playlistExpander.trackTypes = savedPlaylist.trackTypes;
              // add the tracks from the resource arrays and build the expanded playlist
              expandedPlaylist = playlistExpander.expand( trackFiles, trackTitles, descriptions, trackTypes).build();
            }
          }
        }
        if(
          (playlistExpander != null) && (playlistExpander.isCancelled())
        ) {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError( null, playlistID);
        } else if( expandedPlaylist != null) {
          setStatus( PlaylistStatus.EXPANDED);  // successful expansion
          // AudioService receives the pre-expansion playlist; currentPlaylist is replaced only
          // below.
          AudioService.onPlaylistExpanded( savedPlaylist);   // static method to tell the audio service our playlist was expanded
          if( expandedPlaylist != null) {
            // broadcast a locally-scoped notification that we have a new, expanded playlist
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
            // Set before broadcasting so receivers see the expanded playlist.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast( broadcastIntent);
          }
          // Runs after the EXPANDED broadcast, so status then moves on to SAVING and SAVED or
          // ERROR_SAVING.
          if( saveAfterExpanding) {
            savePlaylist( expandedPlaylist, newFilename);
          }
        } else {
          // the playlist could not be expanded
          setStatus( PlaylistStatus.ERROR_EXPANDING);
          broadcastError( null, playlistID);
        }
        
      } else if( ACTION_SAVE_PLAYLIST.equals( action)) {
        // we were told to save a playlist to a new file
        setStatus( PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra( EXTRA_FILENAME);
        // Saves whatever is current; if no playlist was ever loaded, savePlaylist reports
        // ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        savePlaylist( playlist, filename);
        
      } else if( ACTION_CANCEL_WORK.equals( action)) {
        // we were told to cancel any work
        // NOTE that this is handled by onStartCommand
        
      }
    }
  }

  // we override this to handle any Intent that might have cancel-work in it
  @Override
  public int onStartCommand( Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued. This lets a cancel reach
    // work already running on the worker thread.
    if( (intent != null) && ACTION_CANCEL_WORK.equals( intent.getAction())) {
      // we were told to cancel any work
      // 1. set our flag
      cancelled = true;
      // 2. abort any running loader or expander
      if( playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if( playlistExpander != null) {
        playlistExpander.cancel();
      }
      // 3. stop ourself
      stopSelf();
    }
    // The cancel intent is still queued here and reaches onHandleIntent, where it does nothing.
    return super.onStartCommand( intent, flags, startId);
  }

  
}
