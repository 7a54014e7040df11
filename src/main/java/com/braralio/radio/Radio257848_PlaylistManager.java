/*
 * An IntentService that runs four actions on its worker thread: loading a playlist file with an
 * age check, expanding the current playlist from string-array resources (optionally saving it
 * afterwards), saving the current playlist, and cancelling. Each step records a PlaylistStatus in
 * the volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and its helpers. Results go out as local broadcasts named ACTION_PREFIX plus
 * "broadcast.…", carrying filename, playlist id or status extras. The loaded or expanded playlist
 * is kept in a static field shared across service instances. A cancel intent is acted on in
 * onStartCommand on the main thread, where it flags the loader and expander that onHandleIntent is
 * using.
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
 * Service that loads, expands and saves playlists.
 */
public class Radio257848_PlaylistManager extends IntentService
{
  /**
   * The prefix also names the preferences file: readStatus and setStatus drop its trailing dot to
   * form the file name, so the two must keep using the same expression.
   */
  private static final String ACTION_PREFIX = "com.braralio.radio.Radio257848.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  /**
   * Static so the playlist outlives each service instance; load and expand write it, and expand
   * and save read it as their input.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * creates and uses these objects on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only ever set to true, in onStartCommand; a fresh service instance starts with it false.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the status; setStatus keeps it in step with the persisted value that
   * broadcastError and the PLAYLIST_NOT_LOADED extra read back.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcastManager;
  
  public Radio257848_PlaylistManager()
  {
    super("Radio257848_PlaylistManager");
  }  

  static Intent createLoadIntent(Context context, String playlistName)
  {
    // The max age of 0 placed here makes loadPlaylist accept a file of any age, overriding the
    // one-day default that onHandleIntent applies when the extra is absent.
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio257848_PlaylistManager.class);
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", playlistName);
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      
    return intent;
  }
  
  /**
   * Load specified playlist file.
   * 
   * @param filename The name of the playlist file.
   * @param maxAge Maximum accepted age in milliseconds (0 or less accepts any age).
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist loadedPlaylist = null;
    
    // Stored in the field rather than a local so a cancel arriving in onStartCommand can mark this
    // loader cancelled while load is running.
    loader = new Playlist.PlaylistLoader();
    if(loader == null)
      return loadedPlaylist;
   
    try
    {
      // Taken before loading, so the file age is measured from when the request started, not from
      // when reading finished.
      long now = System.currentTimeMillis();
      
      loader.load(this, filename);
      if (loader.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      // On a cancel no status is set here, so status stays LOADING as set by onHandleIntent.
      if(loader.isCancelled() || loader.hasFailed())
      {
        return loadedPlaylist;
      }
      
      // Example: maxAge 86,400,000 and timestamp 90,000,000 ms ago gives fileAge 90,000,000,
      // which is stale; a negative age (modified in the future) is stale too.
      long fileAge = (now - loader.timestamp);
      if(maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      
      // Only this path returns a playlist; currentPlaylist itself is set later by onHandleIntent,
      // and only if no cancellation is seen.
      loadedPlaylist = loader.getPlaylist(this);
      
      setStatus(PlaylistStatus.FRESH);
      
      AudioService.onPlaylistLoaded(loadedPlaylist);
    }
    catch (FileNotFoundException e)
    {
      // Kept separate from the generic I/O error so receivers of PLAYLIST_NOT_LOADED can tell a
      // missing file from a failed read; both paths return null.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    
    return loadedPlaylist;
  }
  
  /**
   * Retrieve playlist status variable's value.
   * 
   * @return Playlist status variable's value.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Must build the same file name as setStatus, or readers would always get UNKNOWN.
    SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if(prefs != null)
    {
      String statusName = PlaylistStatus.UNKNOWN.name();      
      if(prefs.contains("STATUS"))
      {
        statusName = prefs.getString("STATUS", statusName);
        // The stored string is written only by setStatus through name(), so it round-trips through
        // valueOf to the same constant.
        status = PlaylistStatus.valueOf(statusName);
      }
    }
    
    return status;
  }
  
  /**
   * Return the current playlist.
   * 
   * @return Current playlist (null if no playlist is currently loaded).
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These helpers read the persisted status rather than the field, so any component holding a
   * context can query them without a service instance.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Set the current playlist.
   * 
   * @param playlist New playlist to set.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A missing playlist or a null or empty filename ends the save with ERROR_SAVING and an ERROR
    // broadcast carrying whatever filename was given.
    if(playlist == null ||
        filename == null ||
        "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    // While the status is SAVING, onDestroy leaves the loader alone, so a save in progress is not
    // cut short.
    setStatus(PlaylistStatus.SAVING);
    
    // Here the loader wraps the playlist to be written, replacing any loader left over from an
    // earlier load.
    loader = new Playlist.PlaylistLoader(playlist);
    if(loader == null)
    {        
      return;
    }
    
    try
    {
      loader.save(this, filename);
      
      setStatus(PlaylistStatus.SAVED);
      
        Intent intent = new Intent();
      
        // Receivers learn which file was written from the FILENAME extra; no playlist id is
        // attached.
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
        
        broadcastManager.sendBroadcast(intent);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * Set the value of 'status' variable.
   * 
   * @param status New value of 'status' variable.
   */
  private void setStatus(PlaylistStatus status)
  {
    // commit writes synchronously, so a readStatus call from elsewhere sees the new value as soon
    // as this returns.
    this.status = status;
    
    // Save current status value
    SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if(prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();
      if(edit != null)
      {
        edit.putString("STATUS", status.name());
        edit.commit();
      }
    }    
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    
    intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    
    // The status extra comes from the field, so callers set the error status before calling this,
    // as every call site in onHandleIntent and savePlaylist does.
    intent.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", status.name());
    
    if(filename != null)
    {
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
    }
    
    if(playlistId != null)
    {
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    
    broadcastManager.sendBroadcast(intent);    
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A load in progress is flagged cancelled when the service is destroyed, but a save is left to
    // run; the expander is cancelled whatever the status.
    if(status != PlaylistStatus.SAVING)
    {
      if(loader != null)
      {
        if(loader.isRunning() || loader.isPending())
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    
    if(expander != null)
    {
      if(expander.isRunning() || expander.isPending())
      {
        expander.cancel();
      }
    }        
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if(intent == null)
      return;
    
    Playlist loadedPlaylist;
    String action = intent.getAction();
    
    if(ACTION_LOAD.equals(action))
    {
      // LOADING is persisted before the filename is checked, so readers see the job as started
      // even if it fails validation straight after.
      setStatus(PlaylistStatus.LOADING);
      String playlistName = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME"); // Target playlist name
      // The default is one day, 86,400,000 ms, which still fits in the int arithmetic before being
      // widened to long.
      long maxAge = intent.getLongExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 1*24*60*60*1000); // 1 day
      if(playlistName == null || "".equals(playlistName))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(playlistName, null);
        return;
      }
      loadedPlaylist = loadPlaylist(playlistName, maxAge);
      // Cancellation is checked first. Even a playlist that loaded fully is then dropped with
      // CANCELLED_LOADING, although loadPlaylist has already notified AudioService.
      if(cancelled ||
          (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(playlistName, null);
      }
      else if(loadedPlaylist != null)
      {
        if(loadedPlaylist != null)
        {
          Intent resultIntent = new Intent();
          
            resultIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // The shared playlist changes only here on the load path, just before PLAYLIST_LOADED
            // is sent with the playlist's id.
            currentPlaylist = loadedPlaylist;
            
            if(playlistName != null)
            {
              resultIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", playlistName);
            }
            
            resultIntent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

            broadcastManager.sendBroadcast(resultIntent);
        }          
      }
      else
      {
        Intent resultIntent = new Intent();

        // Sent for a stale, missing or unreadable file, or after a loader-only cancel, which the
        // STATUS extra below distinguishes.
        resultIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a loader
        // cancel.
        resultIntent.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", status.name());
 
        if(playlistName != null)
        {
          resultIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", playlistName);
        }
        
        broadcastManager.sendBroadcast(resultIntent);
      }
    }
    else if(ACTION_EXPAND.equals(action))
    {
      // Expansion works on the shared current playlist, so a load must have succeeded first;
      // otherwise it ends with ERROR_EXPANDING.
      setStatus(PlaylistStatus.EXPANDING);

      Playlist playlistToExpand = Radio257848_PlaylistManager.getCurrentPlaylist();
      if(playlistToExpand == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlistToExpand.id;
      
      // Each id defaults to 0 when absent, and all four are passed to getStringArray below, so
      // callers must supply every one.
      int filesArrayResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesArrayResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsArrayResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int typesArrayResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME"); // Target playlist name
      // Only an empty filename disables saving. A null filename with the flag set still leads into
      // savePlaylist, which then reports ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);
      
      Playlist expandedPlaylist = null;
      
      // A cancel that arrived before this point stops the job before any resources are read,
      // tagging the error with the current playlist's id.
      if(cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistToExpand.id);        
        return;
      }
      else if(playlistToExpand != null)
      {
        // Okay, a playlist has been loaded, proceed with preparing a PlaylistExpander
        Resources res = getResources();
        if(res != null)
        {
          // Instantiate and initialize a new playlist expander
          this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
          if(this.expander != null)
          {
            String files[] = res.getStringArray(filesArrayResId);
            String titles[] = res.getStringArray(titlesArrayResId);
            String descriptions[] = res.getStringArray(descriptionsArrayResId);
            String types[] = res.getStringArray(typesArrayResId);
            
            // The expander starts from the current playlist's existing track lists, and expand
            // combines them with the resource arrays before build produces the new playlist.
            this.expander.trackSources = playlistToExpand.trackSources;
            this.expander.trackNames = playlistToExpand.trackNames;
            this.expander.trackDescriptions = playlistToExpand.trackDescriptions;
            this.expander.trackTypes = playlistToExpand.trackTypes;

            // Perform playlist expansion
            expandedPlaylist = this.expander.expand(files, titles, descriptions, types).build();
          }
        }
      }

      // Checked after expand returns, so a cancel during expansion discards the result even if
      // build produced one.
      if(expander != null && expander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);                
      }
      else if(expandedPlaylist != null)
      {
        // Expansion completed successfully, pass the expanded playlist as the result
        setStatus(PlaylistStatus.EXPANDED);
        
        AudioService.onPlaylistExpanded(playlistToExpand);
        if(expandedPlaylist != null)
        {
          Intent resultIntent = new Intent();
          
            resultIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // The expanded playlist replaces the shared one before the broadcast, so receivers
            // that call getCurrentPlaylist get the new version.
            currentPlaylist = expandedPlaylist;
            resultIntent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(resultIntent);
        }
        
        // If we've been asked to save the expanded playlist do so ...
        if(saveAfterExpanding)
        {
          // The save runs after the EXPANDED broadcast, so the status moves on from EXPANDED to
          // SAVING and then to SAVED or ERROR_SAVING.
          savePlaylist(expandedPlaylist, filename);          
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if(ACTION_SAVE.equals(action))
    {
      // savePlaylist sets SAVING again after it validates its arguments, and sets ERROR_SAVING
      // instead if there is no current playlist or filename.
      setStatus(PlaylistStatus.SAVING);

      // Save the current playlist
      savePlaylist(Radio257848_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME"));
    }
    else if(ACTION_CANCEL.equals(action))
    {
      // Cancellation is handled in onStartCommand()
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if(intent != null)
    {
      String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
      // effect while an earlier job is still running on the worker thread; stopSelf then leads to
      // onDestroy.
      if(ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        
        if(loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if(expander != null)
        {
          expander.cancel();
        }
        
        stopSelf();
      }
    }
    
    return super.onStartCommand(intent, flags, startId);
  }
}
