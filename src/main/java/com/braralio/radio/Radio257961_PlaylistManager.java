/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The intent's action picks the branch in
 * onHandleIntent. A load stores its result in the static currentPlaylist, which expand reads and
 * replaces and save writes out. Every step records a PlaylistStatus both in a volatile field and
 * in shared preferences, so readStatus and the is... helpers can report progress to other
 * components. A cancel intent is acted on in onStartCommand on the main thread, setting flags that
 * the worker checks after loading or expanding.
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
 * Asynchronous playlist manager
 *
 */
public class Radio257961_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.braralio.radio.Radio257961.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Written on the worker thread through setStatus and read on the main thread in onDestroy,
	 * hence volatile; broadcasts carry its name as the status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String ACTION_PREFIX = "com.braralio.radio.Radio257961.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_PREFIX; }
	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.braralio.radio.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * 24 h × 3,600 s × 1,000 ms; used only as the load default when the intent carries no max-age
	 * extra.
	 */
	private static final long MAX_AGE_ONE_DAY_MILLISECS = 86400000L;

	/**
	 * Replaced on each load or save and read from the main thread when cancelling, so it is
	 * volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore; // for load/save operations
	private volatile Playlist.PlaylistExpander expander; // for 'expand' operations
	/**
	 * Static so the playlist outlives this service instance; set by a successful load or expand
	 * and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set in onStartCommand on the main thread and checked by the worker after a load and before
	 * an expand.
	 */
	private volatile boolean cancelled;
	
	public Radio257961_PlaylistManager() {
		super("Radio257961_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is pending or running is marked cancelled unless the current status is
		// SAVING, so a save in progress is not interrupted here.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent startIntent = new Intent(ACTION_LOAD, null, context, Radio257961_PlaylistManager.class);
		startIntent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load from this intent
		// accepts a file of any age.
		startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return startIntent;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so the cancel reaches the
			// worker's loader and expander while they run; the intent is still passed to super and
			// later reaches onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
			    cancelled = true;
			    if (playlistStore != null) {
			    	playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			    }
			    if (expander != null) {
			    	expander.cancel();
			    }
			    this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day when the extra is missing; createLoadIntent sets it to 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_ONE_DAY_MILLISECS);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			final Playlist playlistData = loadPlaylist(fileName, maxAgeMillis);
			// Checked after the load returns, so a cancel during loading discards any data read
			// and reports CANCELLED_LOADING instead.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (playlistData != null) {
				Intent broadcast = null;
				if (playlistData != null) {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlistData;
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistData.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist set, such as NOT_FOUND, STALE or ERROR_LOADING,
				// so receivers can tell why nothing loaded.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works only on a playlist already loaded or expanded earlier, read from the
			// static field.
			final Playlist playlistData = currentPlaylist;
			if (playlistData == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlistData.id;
			Playlist resultingPlaylist = null;
			// Each of the four ids must name a string-array resource; getStringArray throws
			// Resources.NotFoundException otherwise, and the default 0 is never a valid resource
			// id.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId =  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty file name turns off saving after expansion; a null name still lets the flag
			// through, and savePlaylist then rejects it with ERROR_SAVING.
			final boolean afterExpandingSave = ("".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistData.id);
				return;
			} else if (playlistData != null) {
				Resources res = getResources();
				if (res != null) {
					// A new expander is built per request, with the track arrays copied from the
					// loaded playlist.
					expander = new Playlist.PlaylistExpander(playlistData.id, playlistData.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.trackSources = playlistData.trackSources;
						expander.trackNames = playlistData.trackNames;
						expander.trackDescriptions = playlistData.trackDescriptions;
						expander.trackTypes = playlistData.trackTypes;
						resultingPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					} else {
						resultingPlaylist = null;
					}
				} else {
					resultingPlaylist = null;
				}
			
			} else {
				resultingPlaylist = null;
			}
			// A cancel from onStartCommand during expand is seen here and overrides any result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (resultingPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before the broadcast goes out and before any save.
				AudioService.onPlaylistExpanded(playlistData);
				if (resultingPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = resultingPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, resultingPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Saving after expanding sets SAVING and then SAVED or ERROR_SAVING, so the final
				// status replaces EXPANDED.
				if (afterExpandingSave) {
					savePlaylist(resultingPlaylist, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the last load or expand left in the static field; a null playlist
			// ends in ERROR_SAVING.
			final Playlist playlistData = currentPlaylist;
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlistData, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// Null or empty arguments fail before a loader is made, so playlistStore keeps its
		// previous value.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistStore lets a cancel intent reach this save's loader.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}
		
		try {
			playlistStore.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Returns null after a cancel, reader failure, stale data, a missing file or an I/O error.
	 * Reader cancel leaves the status unchanged; reader failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		playlistStore = new Playlist.PlaylistLoader();
		Playlist readData = null;
		if (playlistStore != null) {
			try {
				// Time is taken before reading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					return readData;
				}
				long age = now - playlistStore.timestamp;
				// Staleness is checked only when maxAgeMillis is positive; a timestamp in the
				// future gives a negative age and also counts as stale. Example: with the one-day
				// default, a file stamped 25 hours earlier has age 90,000,000 ms, above
				// 86,400,000, so the load returns null with STALE.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				readData = playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(readData);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	
		return readData;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored; setStatus stores name(), so valueOf maps the
	 * string back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains(PREF_STATUS)) {
			return status;
		}
		final String stat = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
		status = PlaylistStatus.valueOf(stat);
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts here; an expand request may end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The field is set first, so broadcasts sent right after see the new value even when no
	 * preferences are available; commit writes synchronously, so readStatus sees the change once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus ps) {
		status = ps;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor prefsEd = prefs.edit();
		if (prefsEd != null) {
			prefsEd.putString(PREF_STATUS, ps.name());
			prefsEd.commit();
		}
	}
	
	/**
	 * The status extra is always present and taken from the field, so callers set the status
	 * before calling; file name and playlist id are added only when non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
}
