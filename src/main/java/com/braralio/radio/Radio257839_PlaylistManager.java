/*
 * Runs as a background IntentService that loads, expands and saves one playlist on a worker
 * thread, handling one intent at a time and reporting each outcome through local broadcasts. Each
 * status change is also written to private shared preferences, so static helpers such as
 * readStatus and isLoading can check progress from any ContextWrapper without a reference to the
 * service. The playlist in use sits in a static field shared across service instances. Expand and
 * save work on whatever that field holds, so a successful load or a setCurrentPlaylist call must
 * come first. Cancel intents are caught in onStartCommand on the main thread, which sets a
 * volatile flag and cancels the active loader or expander while the worker may still be busy.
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

public class Radio257839_PlaylistManager extends IntentService
{
  private static final String ACTION_PREFIX = "com.braralio.radio.Radio257839.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.braralio.radio.PlaylistManager.";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile; it
   * is only ever set to true, so one cancel affects every later intent handled by this instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Replaced by each load or save job and read from the main thread by onDestroy and
   * onStartCommand so they can cancel it.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Static, so it outlives any one service instance; written by the worker thread and by
   * setCurrentPlaylist without synchronization.
   */
  private static Playlist currentPlaylist = null;
  /**
   * In-memory copy of the status; setStatus keeps it and the stored preference in step, and
   * broadcastError reads it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio257839_PlaylistManager()
  {
    super("Radio257839_PlaylistManager");
  }

  /**
   * Returns null when the playlist is cancelled, fails to open, is stale, is missing or hits an
   * I/O error. After a cancelled open the status is left as it was; a failed open sets
   * ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist result = null;
    
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      PlaylistStatus loaderStatus = null;
      try
      {
        // Time is taken before the load, so slow reading does not add to the computed age.
        long now = System.currentTimeMillis();
        
        this.loader.load(this, fileName);
        if (this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if (this.loader.isCancelled() || this.loader.hasFailed()) {
          return null;
        }
        // Example: with maxAgeMillis 86400000 (24 h) and a file saved 48 h ago, age is 172800000,
        // which exceeds the maximum, so the result is STALE; a maxAgeMillis of 0 skips this check
        // entirely.
        long age = now - this.loader.timestamp;
        // A positive maximum age rejects playlists saved too long ago (or in the future)
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          loaderStatus = PlaylistStatus.STALE;
          setStatus(loaderStatus);
          return null;
        }
        result = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        
        // AudioService is told before onHandleIntent sends the loaded broadcast.
        AudioService.onPlaylistLoaded(result);
        return result;
      }
      catch (FileNotFoundException e)
      {
        // A missing file is an expected case, so it gets NOT_FOUND and no stack trace.
        loaderStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        loaderStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only from the catch blocks, since every other path returns inside the try.
      setStatus(loaderStatus);
    }
    return result;
  }
  /**
   * Returns UNKNOWN when no status has ever been stored; stored values come from setStatus as enum
   * names, so valueOf maps them back to constants.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences settings = ctx.getSharedPreferences("com.braralio.radio.Radio257839.PlaylistManager", MODE_PRIVATE);
    if ((settings != null) && (settings.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  public static String getActionPrefix()
  {
    // Same text as ACTION_PREFIX, so callers can match the broadcast actions sent by this service.
    return "com.braralio.radio.Radio257839.PlaylistManager.";
  }
  static Intent createLoadIntent(Context ctx, String filePath)
  {
    Intent i = new Intent(ACTION_LOAD, null, ctx, Radio257839_PlaylistManager.class);
    
    i.putExtra(EXTRA_FILENAME, filePath);
    // A max age of 0 turns off the staleness check; an intent without this extra gets the one-day
    // default in onHandleIntent.
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    
    return i;
  }
  static void setCurrentPlaylist(Playlist pl)
  {
    currentPlaylist = pl;
  }
  private void savePlaylist(Playlist pl, String fileName)
  {
    // A null playlist or a null or empty name is not an exception here; it becomes ERROR_SAVING
    // plus an error broadcast carrying the given name.
    if ((pl != null) && (fileName != null) && (!"".equals(fileName)))
    {
      PlaylistStatus saveStatus = PlaylistStatus.SAVING;
      setStatus(saveStatus);
      
      // Storing the save job in this.loader makes it visible to onDestroy, which leaves it alone
      // while the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(pl);
      if (this.loader != null)
      {
        try
        {
          this.loader.save(this, fileName);
          saveStatus = PlaylistStatus.SAVED;
          setStatus(saveStatus);
          
          Intent broadcast = new Intent();
          broadcast.setAction(BCAST_PLAYLIST_SAVED);
          broadcast.addCategory("android.intent.category.DEFAULT");
          
          broadcast.putExtra(EXTRA_FILENAME, fileName);
          
          this.broadcaster.sendBroadcast(broadcast);
        }
        catch (IOException localIOException)
        {
          localIOException.printStackTrace();
          
          saveStatus = PlaylistStatus.ERROR_SAVING;
          setStatus(saveStatus);
          
          // The error broadcast goes out after ERROR_SAVING is set, so it carries that status.
          broadcastError(fileName, null);
        }
      }
    }
    else
    {
      PlaylistStatus saveStatus = PlaylistStatus.ERROR_SAVING;
      setStatus(saveStatus);
      broadcastError(fileName, null);
    }
  }
  /**
   * Callers must set the status before calling broadcastError, which sends whatever status is
   * current.
   */
  private void setStatus(PlaylistStatus stat)
  {
    this.status = stat;
    
    SharedPreferences settings = getSharedPreferences("com.braralio.radio.Radio257839.PlaylistManager", MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("STATUS", stat.name());
        // commit writes synchronously on the worker thread, so readStatus called elsewhere sees
        // the new value as soon as this returns.
        editor.commit();
      }
    }
  }
  private void broadcastError(String fileName, String playlistId)
  {
    // Receivers tell the cause apart by the status extra; the file name and playlist id are added
    // only when known.
    Intent broadcast = new Intent();
    broadcast.setAction(BCAST_ERROR);
    broadcast.addCategory("android.intent.category.DEFAULT");
    
    broadcast.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null) {
      broadcast.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcaster.sendBroadcast(broadcast);
  }
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  static boolean isExpanding(ContextWrapper ctx)
  {
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }
  static boolean isLoading(ContextWrapper ctx)
  {
    PlaylistStatus status = readStatus(ctx);
    // EXPANDING counts as loading here and as saving in isSaving, so both report true during an
    // expand.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  static boolean isSaving(ContextWrapper ctx)
  {
    PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must run before any intent is handled, since every broadcast path uses this manager.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  @Override
  public void onDestroy()
  {
    // Sets the loader state field directly rather than calling a method, and skips this while a
    // save is in progress so a save is not cut short.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning() || (this.loader.isPending())))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning() || (this.expander.isPending())))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the IntentService worker thread, one queued intent at a time.
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is stored before the file name is checked, so a bad name still passes through
        // LOADING before ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the default maximum age is 86400000 ms, one day.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist pl = loadPlaylist(filename, maxAgeMillis);
          // A cancel seen here, even after a playlist was read, turns the job into
          // CANCELLED_LOADING with an error broadcast, and currentPlaylist is left as it was.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (pl != null)
          {
            if (pl != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction(BCAST_PLAYLIST_LOADED);
              broadcast.addCategory("android.intent.category.DEFAULT");
              
              // Replaced before the broadcast is sent, so receivers calling getCurrentPlaylist get
              // the new playlist.
              currentPlaylist = pl;
              
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
              this.broadcaster.sendBroadcast(broadcast);
            }
          }
          else
          {
            Intent broadcast = new Intent();
            broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory("android.intent.category.DEFAULT");
            
            // Status is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING if the open was
            // cancelled.
            broadcast.putExtra(EXTRA_STATUS, this.status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            this.broadcaster.sendBroadcast(broadcast);
          }
        }
        else
        {
          // A null or empty file name is reported as ERROR_LOADING.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        String playlistId = null;
        Playlist plNew = null;
        
        boolean shouldSave = false;
        
        // Read once, so the whole expand works on one playlist even if the static field changes
        // meanwhile.
        Playlist currentPl = currentPlaylist;
        if (currentPl != null)
        {
          playlistId = currentPl.id;
          
          // Each id is passed to getStringArray below, so all four resource ids must be supplied.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          
          // A null name passes the empty check, so with the flag set savePlaylist is still called
          // and then reports ERROR_SAVING.
          shouldSave = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, shouldSave));
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            
            broadcastError(null, currentPl.id);
            return;
          }
          else if (currentPl != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              this.expander = new Playlist.PlaylistExpander(currentPl.id, currentPl.name);
              if (this.expander != null)
              {
                String[] arrFiles = res.getStringArray(filesResId);
                String[] arrTitles = res.getStringArray(titlesResId);
                String[] arrDescriptions = res.getStringArray(descriptionsResId);
                String[] arrTrackTypes = res.getStringArray(trackTypesResId);
                
                // The expander starts from the current playlist's track arrays and is then given
                // the four resource arrays; build yields a new Playlist, and the one in currentPl
                // stays the one in use until it is replaced.
                this.expander.trackSources = currentPl.trackSources;
                this.expander.trackNames = currentPl.trackNames;
                this.expander.trackDescriptions = currentPl.trackDescriptions;
                this.expander.trackTypes = currentPl.trackTypes;
                
                plNew = this.expander.expand(arrFiles, arrTitles, arrDescriptions, arrTrackTypes).build();
              }
            }
          }
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (plNew != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives currentPl, the playlist from before this expand, since
            // currentPlaylist has not yet been replaced.
            AudioService.onPlaylistExpanded(currentPl);
            if (plNew != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory("android.intent.category.DEFAULT");
              
              currentPlaylist = plNew;
              
              broadcast.putExtra(EXTRA_PLAYLIST_ID, plNew.id);
              this.broadcaster.sendBroadcast(broadcast);
            }
            // Saving runs after the expanded broadcast, so the status moves EXPANDED, then SAVING,
            // then SAVED or ERROR_SAVING.
            if (shouldSave) {
              savePlaylist(plNew, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // With no current playlist there is nothing to expand, and the error broadcast carries
          // no id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        PlaylistStatus saveStatus = PlaylistStatus.SAVING;
        setStatus(saveStatus);
        
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null current playlist ends as ERROR_SAVING through savePlaylist's checks.
        savePlaylist(currentPlaylist, filename);
      }
      else
      {
        // Cancellation is handled in onStartCommand
        ACTION_CANCEL.equals(action);
      }
    }
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while the
    // worker is still busy with an earlier job.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Asks the system to stop the service, which leads to onDestroy cancelling any loader or
      // expander still running or pending.
      stopSelf();
    }
    // Every intent, cancel included, is passed on and queued; onHandleIntent does nothing with a
    // cancel.
    return super.onStartCommand(intent, flags, startId);
  }
}
