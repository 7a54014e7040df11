/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can read progress through
 * the static status helpers without holding the service. A loaded or expanded playlist is kept in
 * a static field, and the expand and save actions work on that field, so a load or
 * setCurrentPlaylist must come first. A CANCEL intent is handled in onStartCommand on the main
 * thread, where it sets flags that the running job checks after its work.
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

public class Radio257832_PlaylistManager
  extends IntentService
{
  /**
   * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * nothing in this class resets it to false.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
   * broadcast read it, so the status must be set before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader of the most recent load or save, so onStartCommand and onDestroy can mark it
   * cancelled while it is in use.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so the playlist outlives a service instance and is shared with callers of
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;

  public Radio257832_PlaylistManager() {
    super("Radio257832_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.braralio.radio.Radio257832.PlaylistManager.action.LOAD", null, context, Radio257832_PlaylistManager.class);
    intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", fileName);
    // A maximum age of 0 turns off the staleness check in loadPlaylist, so playlists from this
    // intent are accepted at any age; an intent without this extra gets 86400000 ms instead.
    intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null on cancel, loader failure, stale data, a missing file or a read error. The cancel
   * path leaves the status at LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) try {
      // The time is taken before the load starts, so age is measured from the start of the load
      // rather than its end.
      long now = System.currentTimeMillis();
      this.loader.load(this, fileName);
      if (this.loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
        return playlist;
      }
      // Example: with now = 1000 and a timestamp of 1500, age is -500 and the playlist is STALE.
      // With a maximum of 86400000 and an age of 90000000 it is also STALE.
      long age = now - this.loader.timestamp;
      // a positive maximum age rejects playlists that are too old or dated in the future
      if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      // The order matters: the status is stored as FRESH before AudioService is told about the new
      // playlist.
      playlist = this.loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException notFoundException) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioException) {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // The key is written only by setStatus using name(), so valueOf receives a constant name; with
    // no stored key the result is UNKNOWN.
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.braralio.radio.Radio257832.PlaylistManager", MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  /**
   * Returns the prefix shared by every action and broadcast name used in this class.
   */
  public static String getActionPrefix() {
    return "com.braralio.radio.Radio257832.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName) {
    // A null or empty playlist or file name skips the save and falls through to the ERROR_SAVING
    // path below.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.braralio.radio.Radio257832.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      } catch (IOException ioException) {
        ioException.printStackTrace();
      }
    }
    // Reached both for rejected arguments and after an IOException, because only a successful save
    // returns early.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus playlistStatus) {
    this.status = playlistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.braralio.radio.Radio257832.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", playlistStatus.name());
        // commit writes synchronously on the worker thread, so a readStatus call made after this
        // returns sees the new value.
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.braralio.radio.Radio257832.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Always includes the current status. File name and playlist id are added only when they are
    // not null, so receivers must treat both as optional.
    intent.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * The status helpers read the stored preference rather than the field, so they work from any
   * context without a running instance.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING the loader is left untouched; otherwise a pending or running
    // loader is marked CANCELLED. A pending or running expander is cancelled in either case.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.braralio.radio.Radio257832.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
        // If the extra is missing, the default maximum age is 86400000 ms (24 hours);
        // createLoadIntent always sets 0.
        long maxAgeMillis = intent.getLongExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // The load is reported as cancelled if the service flag, the loader, or an expander left
          // over from an earlier expand in this instance is cancelled.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled()))) {
            if (playlist != null) {
              if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.braralio.radio.Radio257832.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The static playlist is replaced before the broadcast is sent, so receivers that
                // call getCurrentPlaylist get the new playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
            } else {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.braralio.radio.Radio257832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory("android.intent.category.DEFAULT");
              // Carries the reason set by loadPlaylist.
              notLoadedIntent.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", fileName);
              this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
          } else {
            // Any result from loadPlaylist is discarded here, and currentPlaylist keeps its
            // previous value.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
      } else if ("com.braralio.radio.Radio257832.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand != null) {
          String playlistId = playlistToExpand.id;
          int filesResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding;
          // saveAfterExpanding is false only for an empty file name or a missing flag. A null file
          // name still sets it, and savePlaylist then reports ERROR_SAVING.
          if (("".equals(fileName)) || (!intent.getBooleanExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = false;
          else
            saveAfterExpanding = true;

          Playlist expandedPlaylist = null;
          Resources resources;
          // A cancel that arrived before this point skips expansion entirely and reports
          // CANCELLED_EXPANDING with the playlist id.
          boolean cancelledBeforeExpanding = this.cancelled;
          if (cancelledBeforeExpanding) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
          } else if ((playlistToExpand != null) && ((resources = getResources()) != null)) {
            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
            if (this.expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The expander starts with the current playlist's track arrays before expand
              // receives the four resource arrays, each read by its resource id (0 if the extra is
              // absent).
              this.expander.trackSources = playlistToExpand.trackSources;
              this.expander.trackNames = playlistToExpand.trackNames;
              this.expander.trackDescriptions = playlistToExpand.trackDescriptions;
              this.expander.trackTypes = playlistToExpand.trackTypes;
              expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }

          if (cancelledBeforeExpanding) {
            // The cancelled status has already been stored and broadcast above.
          } else if ((this.expander == null) || (!this.expander.isCancelled())) {
            if (expandedPlaylist != null) {
              // Expansion succeeded: status, AudioService notification, the static playlist swap
              // and the broadcast happen in that order, before any save.
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(playlistToExpand);
              if (expandedPlaylist != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.braralio.radio.Radio257832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = expandedPlaylist;
                expandedIntent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                this.broadcastManager.sendBroadcast(expandedIntent);
              }
              // savePlaylist sets SAVING, then SAVED or ERROR_SAVING, so the final stored status
              // reflects the save, not EXPANDED.
              if (saveAfterExpanding)
                savePlaylist(expandedPlaylist, fileName);
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // With no current playlist there is nothing to expand, so the error broadcast carries
          // neither a file name nor a playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.braralio.radio.Radio257832.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again and saves whatever currentPlaylist holds at this moment.
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, fileName);
      } else {
        "com.braralio.radio.Radio257832.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread, so a cancel takes effect while the worker is still inside a
    // load or expand instead of waiting in the queue behind it.
    if ((intent != null) && ("com.braralio.radio.Radio257832.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued by the superclass; when it reaches onHandleIntent, no
    // branch acts on it.
    return super.onStartCommand(intent, flags, startId);
  }
}
