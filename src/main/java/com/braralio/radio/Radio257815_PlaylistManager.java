/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist through Playlist.PlaylistLoader and rejects it when it is too old, EXPAND builds a
 * larger playlist from string-array resources through Playlist.PlaylistExpander, and SAVE writes a
 * playlist back to a file. Each step records a PlaylistStatus in a field and in private shared
 * preferences, which readStatus and its helpers poll. Results go out as local broadcasts. EXPAND
 * and SAVE act on the static currentPlaylist, so they need an earlier LOAD or setCurrentPlaylist.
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

public class Radio257815_PlaylistManager extends IntentService {
  /**
   * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
   * onHandleIntent replaces them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Last status written by setStatus; the broadcasts read it so receivers can tell which case
   * ended the job.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;
  /**
   * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
   * instance ends as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Static so it outlives the service instance; LOAD and EXPAND replace it, and SAVE reads it.
   */
  private static Playlist currentPlaylist;

  public Radio257815_PlaylistManager() {
    super("Radio257815_PlaylistManager");
  }


  @Override
  public void onCreate() {
    super.onCreate();
    // Every result and error path sends through this broadcaster, so receivers must register with
    // LocalBroadcastManager.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent paramIntent) {
    if(paramIntent == null) {
      return;
    }
    final String action = paramIntent.getAction();
    if("com.braralio.radio.Radio257815.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = paramIntent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
      // The default of 86400000 ms is one day; a value of 0 or below turns off the staleness check
      // in loadPlaylist.
      long maxAge = paramIntent.getLongExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      // A missing or empty filename fails at once with ERROR_LOADING, before any file is touched.
      if(filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAge);
      // Cancellation is checked only after the load returns, because a CANCEL only sets flags; a
      // playlist read before the flag was seen is dropped.
      if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // A null playlist here means stale, not found or failed, and the status name in the
      // broadcast tells receivers which.
      if(playlist == null) {
        Intent intent = new Intent();
        intent.setAction("com.braralio.radio.Radio257815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
        return;
      }
      if (playlist != null) {
        Intent intent = new Intent();
        intent.setAction("com.braralio.radio.Radio257815.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        // Stored before the broadcast, so a receiver calling getCurrentPlaylist sees the newly
        // loaded playlist.
        currentPlaylist = playlist;
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcaster.sendBroadcast(intent);
        return;
      }
    }
    else if("com.braralio.radio.Radio257815.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if(playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      int fileResId = paramIntent.getIntExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = paramIntent.getIntExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = paramIntent.getIntExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = paramIntent.getIntExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = paramIntent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
      // Saving afterwards needs the flag and a filename that is not empty; a null filename passes
      // this test and is then turned down by savePlaylist with ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(filename)) && paramIntent.getBooleanExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      Playlist localPlaylist;
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else if (playlist == null) {
        localPlaylist = null;
      } else {
        Resources localResources = getResources();
        if (localResources == null) {
          localPlaylist = null;
        } else {
          // Kept in the field before expanding so onStartCommand or onDestroy can cancel it while
          // expand runs.
          playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
          if (playlistExpander == null) {
            localPlaylist = null;
          } else {
            String[] files = localResources.getStringArray(fileResId);
            String[] titles = localResources.getStringArray(titlesResId);
            String[] descriptions = localResources.getStringArray(descriptionsResId);
            String[] trackTypes = localResources.getStringArray(trackTypesResId);
            // The current playlist's track arrays are copied into the expander before expand
            // receives the four resource arrays.
            playlistExpander.trackSources = playlist.trackSources;
            playlistExpander.trackNames = playlist.trackNames;
            playlistExpander.trackDescriptions = playlist.trackDescriptions;
            playlistExpander.trackTypes = playlist.trackTypes;
            localPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked after expand returns, since cancel only marks the expander and does not interrupt
      // this thread.
      if (playlistExpander != null && playlistExpander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if(localPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(playlist);
      if (localPlaylist != null) {
        Intent intent = new Intent();
        intent.setAction("com.braralio.radio.Radio257815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory("android.intent.category.DEFAULT");
        // The expanded playlist replaces the shared one, so a later SAVE intent writes the
        // expanded version.
        currentPlaylist = localPlaylist;
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
        this.broadcaster.sendBroadcast(intent);
      }
      // Runs on the same worker thread after the EXPANDED broadcast, moving the status on to
      // SAVING and then SAVED or ERROR_SAVING.
      if (saveAfterExpanding) {
        savePlaylist(localPlaylist, filename);
        return;
      }
    }
    else if("com.braralio.radio.Radio257815.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      String filename = paramIntent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
      // Saves whatever currentPlaylist holds; a null playlist or empty filename ends as
      // ERROR_SAVING.
      savePlaylist(currentPlaylist, filename);
      return;
    }
    else if("com.braralio.radio.Radio257815.PlaylistManager.action.CANCEL".equals(action)) {
      // The cancel work already happened in onStartCommand when this intent arrived, so its queued
      // copy has nothing left to do.
      return;
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int flags, int startId) {
    // onStartCommand runs on the main thread as soon as the intent arrives, while a LOAD or EXPAND
    // may still be running on the worker thread, so the flags reach the running job instead of
    // waiting behind it in the queue.
    if ((paramIntent != null) && ("com.braralio.radio.Radio257815.PlaylistManager.action.CANCEL".equals(paramIntent.getAction()))) {
      cancelled = true;
      if (playlistStore != null) {
        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed on, so it is queued as well and later reaches
    // onHandleIntent.
    return super.onStartCommand(paramIntent, flags, startId);
  }

  /**
   * Returns null when the file is stale, not found, unreadable, cancelled or failed. The status
   * shows which case occurred, except after a silent cancel, which leaves LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist localPlaylist = null;
    this.playlistStore = new Playlist.PlaylistLoader();
    if (this.playlistStore == null) {
      return localPlaylist;
    }
    else {
      try {
        // The time is taken before reading, so the time spent loading is not counted in the file's
        // age.
        long now = System.currentTimeMillis();
        this.playlistStore.load(this, filename);
        if (this.playlistStore.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
          long age = now - this.playlistStore.timestamp;
          // With maxAge 86400000 and a timestamp 90000000 ms old, age exceeds maxAge and the
          // result is STALE; a timestamp in the future gives a negative age, which is stale too;
          // maxAge 0 accepts any age.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          // AudioService is told about the fresh playlist here, before onHandleIntent broadcasts
          // it.
          localPlaylist = this.playlistStore.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
      } catch (FileNotFoundException ex) {
        // This catch must come before the IOException catch, because FileNotFoundException is a
        // subclass and Java rejects an unreachable catch.
        setStatus(PlaylistStatus.NOT_FOUND);
        return localPlaylist;
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return localPlaylist;
      }
    }
    return localPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String filename) {
    if (paramPlaylist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the shared field, and onDestroy leaves it alone while the status is SAVING, so
      // destroying the service does not cancel a save.
      playlistStore = new Playlist.PlaylistLoader(paramPlaylist);

      if (playlistStore == null) {
        return;
      }
      try {
        playlistStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.braralio.radio.Radio257815.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
        return;
      } catch (IOException ex) {
        // After an IOException, control falls through to the ERROR_SAVING path below, the same as
        // for a null playlist or empty filename.
        ex.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
    return;
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // commit writes synchronously, so the new status is on disk before the next step or broadcast,
    // and readStatus in another component sees it.
    final SharedPreferences prefs = getSharedPreferences("com.braralio.radio.Radio257815.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.braralio.radio.Radio257815.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // The status set just before this call lets one ERROR action cover failed and cancelled
    // loading, expanding and saving.
    intent.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", status.name());

    if (filename != null) {
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
    }

    if (playlistId != null) {
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    this.broadcaster.sendBroadcast(intent);
  }

  @Override
  public void onDestroy() {
    // The loader is skipped while saving so that a save in progress is not cancelled when the
    // service is destroyed.
    if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
      playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Get the action prefix for actions for this service.
   * @return the action prefix for actions for this service.
   */
  public static String getActionPrefix() {
    // Each action string this service handles is this prefix followed by LOAD, EXPAND, SAVE or
    // CANCEL.
    return "com.braralio.radio.Radio257815.PlaylistManager.";
  }

  /**
   * Set the current playlist.
   * @param playlist the new current playlist.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    // Lets other code set the playlist that EXPAND and SAVE act on without a LOAD first.
    currentPlaylist = playlist;
  }

  /**
   * Get the current playlist.
   * @return the current playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * True if the playlist is expanding.
   * @param context the {@link android.content.Context} to use.
   * @return true if the playlist is expanding.
   */
  static boolean isExpanding(ContextWrapper context) {
    // These checks read the saved status, not the service field, so they work while the service is
    // not running.
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * True if the playlist is loading or expanding.
   * @param context the {@link android.content.Context} to use.
   * @return true if the playlist is loading or expanding.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * True if saving or expanding.
   * @param context the {@link android.content.Context} to use.
   * @return true if saving or expanding.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Read the current playlist status from the shared preferences and
   * return it.
   * @param context  the {@link android.content.Context}.
   * @return the playlist status.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences("com.braralio.radio.Radio257815.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains("STATUS")) {
      // The stored text is an enum name written by setStatus; valueOf turns it back into the
      // constant and throws on any other text.
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Build an intent for loading a playlist.
   * @param context the {@link android.content.Context}.
   * @param filename the filename for the playlist.
   * @return the intent.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    final Intent intent = new Intent("com.braralio.radio.Radio257815.PlaylistManager.action.LOAD", null, context, Radio257815_PlaylistManager.class);
    intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check, so a playlist loaded through this intent is
    // accepted however old it is.
    intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
}
