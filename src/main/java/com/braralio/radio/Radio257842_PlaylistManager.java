/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, reports each
 * outcome as a local broadcast, and records progress as a PlaylistStatus both in a field and in
 * private shared preferences, where the static readers poll it. onHandleIntent dispatches by
 * action: LOAD reads a file through PlaylistLoader and may reject it by age, EXPAND appends tracks
 * from string-array resources to the current playlist and may then save it, and SAVE writes the
 * current playlist. The static currentPlaylist passes results between these steps; it is set after
 * a successful load or expansion and read by expand and save. Cancellation arrives through
 * onStartCommand on the main thread, which sets the flag and cancels any loader or expander while
 * a job may still be running.
 */
package com.braralio.radio;

import static com.braralio.radio.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257842_PlaylistManager extends IntentService {

  private static final String PACKAGE_NAME = "com.braralio.radio.Radio257842.PlaylistManager";

  /**
   * Status is persisted under the key STATUS in a preferences file of this name, so it outlives
   * the service instance.
   */
  private static final String PREFS = PACKAGE_NAME;
  private static final String STATUS = "STATUS";

  private static final String ACTION_LOAD = "com.braralio.radio.Radio257842.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.braralio.radio.Radio257842.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.braralio.radio.Radio257842.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.braralio.radio.Radio257842.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_ERROR = "com.braralio.radio.Radio257842.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.braralio.radio.Radio257842.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.braralio.radio.Radio257842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.braralio.radio.Radio257842.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.braralio.radio.Radio257842.PlaylistManager.broadcast.PLAYLIST_SAVED";

  private static final String EXTRA_FILENAME = "com.braralio.radio.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.braralio.radio.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.braralio.radio.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Static so the playlist survives the service being destroyed once its queue is empty, and is
   * shared by every instance in the process.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
   * them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcaster;

  public Radio257842_PlaylistManager() {
	super("Radio257842_PlaylistManager");
  }

  /**
   * Action and broadcast names begin with this prefix; the extra keys do not.
   */
  public static String getActionPrefix() {
	return PACKAGE_NAME + '.';
  }

  /**
   * A max age of 0 skips the staleness check in loadPlaylist, whereas an intent without this extra
   * gets the one-day default of 86400000 ms.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio257842_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(Radio257842_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving, since an expansion may end by
   * saving.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == LOADING || status == EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == SAVING || status == EXPANDING;
  }

  /**
   * Reads the last committed value rather than the field, so it works from any context even after
   * the service has stopped; a missing key gives UNKNOWN, and a stored string that is not a
   * constant name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
	PlaylistStatus status = UNKNOWN;
	SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	if (prefs != null) {
	  if (prefs.contains(STATUS)) {
		status = PlaylistStatus.valueOf(prefs.getString(STATUS, UNKNOWN.name()));
	  }
	}
  return status;
  }

  /**
   * The field is set first because broadcastError reads it; commit writes synchronously, so
   * readStatus sees the new value once this returns.
   */
  private void writeStatus(PlaylistStatus status) {
	this.status = status;
	SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	if (prefs != null) {
	  SharedPreferences.Editor editor = prefs.edit();
	  if (editor != null) {
		editor.putString(STATUS, status.name());
		editor.commit();
	  }
	}
  }

  /**
   * The broadcast carries whatever status is current, so callers write the error status before
   * calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
	if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Returns null when the file is cancelled, failed, stale, missing or unreadable. Only the
   * cancelled exit leaves the status unchanged, still LOADING from the caller.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;
	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
	  try {
		// The time is taken before loading, so time spent reading does not count toward the file's
		// age.
		long now = System.currentTimeMillis();
		loader.load(this, filename);
		if (loader.hasFailed()) writeStatus(ERROR_LOADING);
		if (loader.isCancelled() || loader.hasFailed()) return null;
		else {
		  long fileAge = now - loader.timestamp;
		  // With maxAgeMilliSecs 86400000 and a timestamp 90000000 ms before now, fileAge exceeds
		  // the limit and the file is STALE; a negative age (a timestamp in the future) is also
		  // treated as stale.
		  if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
			// file is stale
			writeStatus(STALE);
			return null;
		  }
		}
		playlist = loader.getPlaylist(this);
		writeStatus(FRESH);
		// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
		AudioService.onPlaylistLoaded(playlist);
	  } catch (FileNotFoundException e) {
		writeStatus(NOT_FOUND);
	  } catch (IOException e) {
		e.printStackTrace();
		writeStatus(ERROR_LOADING);
	  }
	}
	return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
	// Starts true so that a null playlist or an empty filename goes straight to ERROR_SAVING
	// without trying to write.
	boolean error = true;
	if (playlist != null && filename != null && !"".equals(filename)) {
	  error = false;
	  writeStatus(PlaylistStatus.SAVING);
	  loader = new Playlist.PlaylistLoader(playlist);
	  if (loader != null) {
		try {
		  loader.save(this, filename);
		  // SAVED is committed before the broadcast, so a receiver calling isSaving already sees
		  // false.
		  writeStatus(PlaylistStatus.SAVED);
		  Intent intent = new Intent();
		  intent.setAction(BROADCAST_PLAYLIST_SAVED);
		  intent.addCategory(Intent.CATEGORY_DEFAULT); 
		  intent.putExtra(EXTRA_FILENAME, filename);
		  broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
		  e.printStackTrace();
		  error = true;
		}
	  }
	}
	if (error) {
	  writeStatus(PlaylistStatus.ERROR_SAVING);
	  broadcastError(filename, null);
	}
  }

  @Override
  public void onCreate() {
    super.onCreate();
	// onCreate runs before any intent is delivered, so every broadcast in onHandleIntent has a
	// broadcaster.
	broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	  final String action = intent.getAction();
	  if (Radio257842_PlaylistManager.ACTION_LOAD.equals(action)) {
		// LOADING is written before the filename is checked, so a bad request moves from LOADING
		// to ERROR_LOADING.
		writeStatus(LOADING);
		final String filename = intent.getStringExtra(Radio257842_PlaylistManager.EXTRA_FILENAME);
		final long maxAgeMilliSecs = intent.getLongExtra(
		  Radio257842_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
		if (filename == null || "".equals(filename)) {
		  writeStatus(ERROR_LOADING);
		  broadcastError(filename, null);
		} else {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs); // long-running operation
		  // Cancellation wins even if a playlist came back; any cancelled loader or expander still
		  // held by this instance counts.
		  if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			writeStatus(CANCELLED_LOADING);
			broadcastError(filename, null);
		  }
		  else if (playlist != null) {
			if (playlist != null) {
			  // broadcast load completed intent
			  Intent bcast = new Intent();
			  bcast.setAction(BROADCAST_PLAYLIST_LOADED);
			  bcast.addCategory(Intent.CATEGORY_DEFAULT); 
			  // Only a successful load replaces the current playlist; failures keep the previous
			  // one.
			  currentPlaylist = playlist;
  			  bcast.putExtra(EXTRA_FILENAME, filename);
			  bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			  broadcaster.sendBroadcast(bcast);
			}
		  }
		  else {
			// broadcast not loaded intent
			Intent bcast = new Intent();
			bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Carries STALE, NOT_FOUND or ERROR_LOADING.
			bcast.putExtra(EXTRA_STATUS, status.name());
			bcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(bcast);
		  }
		}
	  } else if (Radio257842_PlaylistManager.ACTION_EXPAND.equals(action)) {
		writeStatus(EXPANDING);
		Playlist seedPlaylist = currentPlaylist;
		if (seedPlaylist != null) {
		  String sourcePlaylistId = seedPlaylist.id;
		  Playlist playlist = null;
		  // Each id defaults to 0, so callers must supply all four arrays for getStringArray below
		  // to find them.
		  int filesResId = intent.getIntExtra(Radio257842_PlaylistManager.EXTRA_FILES_RES_ID, 0);
		  int titlesResId = intent.getIntExtra(Radio257842_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
		  int descriptionsResId = intent.getIntExtra(Radio257842_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
		  int typesResId = intent.getIntExtra(Radio257842_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
		  String filename = intent.getStringExtra(Radio257842_PlaylistManager.EXTRA_FILENAME);
		  // A null filename passes the empty-string test, so it reaches savePlaylist, which
		  // reports ERROR_SAVING for it.
		  boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(
			Radio257842_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
		  if (cancelled) {
			writeStatus(CANCELLED_EXPANDING);
			broadcastError(null, seedPlaylist.id);
			return;
		  } else if (seedPlaylist != null) {
			Resources resources = getResources();
			if (resources != null) {
			  expander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.name);
			  if (expander != null) {
				String[] fileNames = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] types = resources.getStringArray(typesResId);
				// The expander starts from the seed playlist's tracks, so the built playlist keeps
				// them and then adds the resource entries.
				expander.trackSources = seedPlaylist.trackSources;
				expander.trackNames = seedPlaylist.trackNames;
				expander.trackDescriptions = seedPlaylist.trackDescriptions;
				expander.trackTypes = seedPlaylist.trackTypes;
				// Long-running operation
				playlist = expander.expand(fileNames, titles, descriptions, types).build();
			  }
			}
		  }
		  if (expander != null && expander.isCancelled()) {
			writeStatus(CANCELLED_EXPANDING);
			broadcastError(null, seedPlaylist.id);
		  } else if (playlist != null) {
			writeStatus(EXPANDED);
			// AudioService receives the seed playlist, not the expanded one.
			AudioService.onPlaylistExpanded(seedPlaylist);
			if (playlist != null) {
			  // broadcast expansion completed intent
			  Intent bcast = new Intent();
			  bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			  bcast.addCategory(Intent.CATEGORY_DEFAULT); 
			  currentPlaylist = playlist;
			  bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			  broadcaster.sendBroadcast(bcast);
			}
			if (saveAfter) {
			  savePlaylist(playlist, filename);
			  // savePlaylist sends its own PLAYLIST_SAVED or error broadcast and leaves SAVED or
			  // ERROR_SAVING as the final status.
			  return;
			}
		  } else {
			writeStatus(ERROR_EXPANDING);
			broadcastError(null, sourcePlaylistId);
		  }
		}
		else {
		  // There is no current playlist to expand, so neither a filename nor a playlist id goes
		  // into the error broadcast.
		  writeStatus(ERROR_EXPANDING);
          broadcastError(null, null);
	    }
	  } else if (Radio257842_PlaylistManager.ACTION_SAVE.equals(action)) {
		// SAVING is written here and again inside savePlaylist once its arguments pass validation.
		writeStatus(PlaylistStatus.SAVING);
		String filename = intent.getStringExtra(Radio257842_PlaylistManager.EXTRA_FILENAME);
		savePlaylist(currentPlaylist, filename);
	  } else if (Radio257842_PlaylistManager.ACTION_CANCEL.equals(action)) {
		// cancelling is handled in onStartCommand
	  }
	}
  }

  @Override
  public void onDestroy() {
	// While saving, the loader is left to finish, but a running or pending expander is cancelled
	// either way.
	if (status != SAVING) { // don't allow cancel during save
	  if (loader != null && (loader.isRunning() || loader.isPending()))
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	}
	if (expander != null && (expander.isRunning() || expander.isPending()))
	  expander.cancel();
	super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
	  final String action = intent.getAction();
	  // Handled here rather than in onHandleIntent because queued intents run one at a time, so a
	  // cancel queued behind a long load would only be seen after the load finished.
	  if (Radio257842_PlaylistManager.ACTION_CANCEL.equals(action)) {
		cancelled = true;
		if (loader != null)
		  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
		  expander.cancel();
        // stopSelf leads to onDestroy, which cancels any loader or expander that is still running
        // or pending.
        stopSelf();
	  }
	}
	// The intent is still queued by the superclass, and onHandleIntent treats CANCEL as a no-op.
	return super.onStartCommand(intent, flags, startId);
  }
}
