/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by the intent's action string. Each job records its progress through setStatus,
 * which writes a PlaylistStatus both to a field and to private shared preferences, so the static
 * isLoading, isExpanding and isSaving queries can read it from any ContextWrapper. Results go out
 * as local broadcasts carrying filename, playlist id or status extras. A loaded or expanded
 * playlist becomes the static current playlist, which later expand and save requests work on. A
 * cancel intent is caught in onStartCommand on the calling thread and flags the running loader or
 * expander so the worker drops its result.
 */
package com.braralio.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Radio257963_PlaylistManager extends IntentService {

	/**
	 * All request actions share this prefix, and onHandleIntent matches them exactly, so an intent
	 * with any other action does nothing; getActionPrefix returns the part of it before "action.".
	 */
	private static final String ACTION_ = "com.braralio.radio.Radio257963.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_ + "LOAD";
	private static final String ACTION_EXPAND = ACTION_ + "EXPAND";
	private static final String ACTION_SAVE = ACTION_ + "SAVE";
	private static final String ACTION_CANCEL = ACTION_ + "CANCEL";

	// Shared Preferences
	private static final String SHARED_PREFERENCES_NAME = "com.braralio.radio.Radio257963.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name; readStatus turns it back into an enum with
	 * valueOf.
	 */
	private static final String SHARED_PREFERENCES_STATUS = "STATUS";
	
	// Broadcast actions.
	private static final String BROADCAST_ = "com.braralio.radio.Radio257963.PlaylistManager.broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_ + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ + "PLAYLIST_SAVED";

	// Broadcast extras.
	private static final String EXTRA_ = "com.braralio.radio.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_ + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_ + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_ + "PLAYLIST_ID";
	
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ + "MAX_AGE_MILLISECS";
	
	/**
	 * Each of these names a string array resource read during expansion; an absent extra yields 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_ + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_ + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ + "TRACK_TYPES_RES_ID";
	
	/**
	 * Only honoured when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ + "SAVE_AFTER_EXPANDING";

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; load and expand replace it on success.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	public Radio257963_PlaylistManager() {
		super("Radio257963_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.braralio.radio.Radio257963.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() { 
		return currentPlaylist;
	}
	
	/**
	 * Creates an intent that makes this service load a playlist.
	 * @see IntentService
	 * 
	 * @param context
	 *            The context.
	 * @param filename
	 *            The playlist filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component sends the intent to this service; no data URI is set.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257963_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // don't check age
		return intent;
	}
	
	/**
	 * Returns null when cancelled, stale or failing. The cancelled early return leaves the status
	 * unchanged; failures set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus = null;
			try {
				// Taken before the load, so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.hasFailed()) {
					// load canceled externally or something is wrong
					return playlist;
				}

				long age = now - loader.timestamp;
				// With maxAgeMillis of one day (86,400,000) and a file stamped 90,000,000 ms
				// before now, age exceeds the limit and the result is STALE; a stamp in the future
				// gives a negative age and is also STALE.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// saved playlist is older than max age specified
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here; onHandleIntent stores it as current
				// only after the cancellation check.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(SHARED_PREFERENCES_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as both loading here and saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field also holds the saving loader, so while the status is SAVING it is left
		// running instead of being cancelled.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isRunning() || loader.isPending())) {
			
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null &&
			(expander.isRunning() || expander.isPending())) {
			
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Performs the requested task.
	 * 
	 * @param intent
	 *            Indicates what action needs to be performed.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written before reading the extras so other components see LOADING while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// If these playlist operations are cancelled,
				// don't broadcast UI updates with the result.
				if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the static field, so the expansion works on one playlist even if the
				// field is replaced meanwhile.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String unexpandedPlaylistId = unexpandedPlaylist.id;
				
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set savePlaylist gets null
				// and reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the unexpanded playlist's id, name and four
						// track lists, then receives the four resource arrays; build gives the
						// expanded playlist.
						expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (expander != null) {
							// Each resource id must name a string array; getStringArray throws
							// Resources.NotFoundException otherwise.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.trackSources = unexpandedPlaylist.trackSources;
							expander.trackNames = unexpandedPlaylist.trackNames;
							expander.trackDescriptions = unexpandedPlaylist.trackDescriptions;
							expander.trackTypes = unexpandedPlaylist.trackTypes;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Catches a cancel that reached the expander while expand was running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the unexpanded playlist, before currentPlaylist is
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded(unexpandedPlaylist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs in the same worker job, so the status moves from EXPANDED to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none is, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so the cancel reaches a job
		// already in progress; stopSelf then leads to onDestroy, and the queued cancel intent
		// itself is a no-op in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The new loader wraps the playlist to write it and replaces the loader field, which
		// onDestroy checks against the SAVING status.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
			
			// Returning here skips the error status and broadcast that follow the catch.
			return;				
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set before preferences, and commit writes synchronously, so readStatus
	 * elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so callers set the failing status first; null
	 * filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
