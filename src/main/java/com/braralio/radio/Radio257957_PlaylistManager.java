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
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and keeps the last status in shared preferences, so
 * the static helpers can read it without a service instance.
 */
public class Radio257957_PlaylistManager extends IntentService {

	/**
	 * The status is stored here under the name of a PlaylistStatus constant; renaming a constant
	 * makes previously stored values unreadable by getStatus.
	 */
	static final String PLAYLIST_MANAGER_PREFERENCES = "com.braralio.radio.Radio257957.PlaylistManager";
	static final String PLAYLIST_MANAGER_PREFERENCE_STATUS = "STATUS";

	static private final String ACTION_PREFIX = "com.braralio.radio.Radio257957.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.braralio.radio.PlaylistManager.extra.";

	/** If this action is received by the service, it attempts to load playlist. */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/** If this action is received by the service, it attempts to expand playlist. */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/** If this action is received by the service, it attempts to save playlist to file. */
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/** If this action is received by the service, it attempts to cancel any operation which it is performing. */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** Name of the playlist file. */
	static final String EXTRA_FILENAME_STRING = EXTRA_PREFIX + "FILENAME";

	/**
	 * Maximum age of the playlist file before it becomes stale. Non-positive value means the age of the file
	 * doesn't matter.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS_LONG = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/** Id of the playlist. */
	static final String EXTRA_PLAYLIST_ID_STRING = EXTRA_PREFIX + "PLAYLIST_ID";

	/** Resource id of the string array with the playlist files which are used for expanding another playlist. */
	static final String EXTRA_FILES_RES_ID_INT = EXTRA_PREFIX + "FILES_RES_ID";

	/** Resource id of the string array with the playlist item titles. */
	static final String EXTRA_TITLES_RES_ID_INT = EXTRA_PREFIX + "TITLES_RES_ID";

	/** Resource id of the string array with the playlist item descriptions. */
	static final String EXTRA_DESCRIPTIONS_RES_ID_INT = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/** Resource id of the string array with the track types of the playlist items. */
	static final String EXTRA_TRACK_TYPES_RES_ID_INT = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Whether the expanded playlist should be saved to the file given by {@link #EXTRA_FILENAME_STRING} (default false).
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING_BOOLEAN = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	static final String STATUS_EXTRA_PREFIX = ACTION_PREFIX + "broadcast.";

	/** Fired when playlist is successfully loaded from a file. */
	static final String BROADCAST_PLAYLIST_LOADED = Radio257957_PlaylistManager.STATUS_EXTRA_PREFIX + "PLAYLIST_LOADED";

	/**
	 * Fired when attempt to load playlist failed, be it no such file, stale (as defined by {@link
	 * #EXTRA_MAX_AGE_MILLISECS_LONG}) file or I/O exception.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio257957_PlaylistManager.STATUS_EXTRA_PREFIX + "PLAYLIST_NOT_LOADED";

	/** Fired when playlist is successfully saved. */
	static final String BROADCAST_PLAYLIST_SAVED = Radio257957_PlaylistManager.STATUS_EXTRA_PREFIX + "PLAYLIST_SAVED";

	/** Fired when playlist is successfully expanded. */
	static final String BROADCAST_PLAYLIST_EXPANDED = Radio257957_PlaylistManager.STATUS_EXTRA_PREFIX + "PLAYLIST_EXPANDED";

	/** Fired when an action failed, or when it was cancelled by the user. */
	static final String BROADCAST_ERROR = Radio257957_PlaylistManager.STATUS_EXTRA_PREFIX + "ERROR";

	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist in the same process.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Volatile because onDestroy runs on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile so onStartCommand and onDestroy, on the main thread, see the loader the worker
	 * thread is currently using and can cancel it.
	 */
	private volatile Playlist.PlaylistLoader storage;

	private volatile Playlist.PlaylistExpander expander;

	/** True when the execution of current action is cancelled, or is pending cancellation. */
	private volatile boolean cancelled;

	public Radio257957_PlaylistManager() {
		super("Radio257957_PlaylistManager");
	}

	/** Creates an intent which loads the given playlist file regardless of its age. */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		final Intent intent = new Intent(Radio257957_PlaylistManager.ACTION_LOAD, null, context, Radio257957_PlaylistManager.class);
		intent.putExtra(Radio257957_PlaylistManager.EXTRA_FILENAME_STRING, playlistFilename);
		// Accept the playlist whether it's old or new.
		intent.putExtra(Radio257957_PlaylistManager.EXTRA_MAX_AGE_MILLISECS_LONG, 0L);
		return intent;
	}

	/**
	 * Load the playlist stored as {@code playlistFileName} and return it.
	 * @param playlistFilename - Name of the playlist file.
	 * @param maxAgeMillisec - Maximum time since file was created/updated; non-positive means any age.
	 * @return - loaded {@link Playlist} or {@code null} if the file is stale, loading was cancelled or failed.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisec) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			PlaylistStatus errorStatus;
			try {
				// Taken before loading, so a file modified during the load gives a negative age
				// and is treated as stale.
				final long now = System.currentTimeMillis();
				storage.load(this, playlistFilename);
				if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!storage.isCancelled() && !storage.hasFailed()) {
					final long fileAge = now - storage.timestamp;
					// Example: with the one-day default of 86400000 and a file modified 2 hours
					// ago, the age is 7200000, so it is fresh. A non-positive limit skips the
					// check even when the age is negative.
					if ((maxAgeMillisec <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillisec))) {
						// File is fresh.
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before onHandleIntent sends
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// File is too old (or too new).
						setStatus(PlaylistStatus.STALE);
					}
				}
				// else - the operation was cancelled or failed.
				return playlist;
			} catch (final FileNotFoundException e) {
				// A missing file is an expected case, so no stack trace is printed.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only through an exception. A cancelled load without an exception returns null
			// and leaves the status unchanged; a failed one has already set ERROR_LOADING.
			setStatus(errorStatus);
		}
		return playlist;
	}

	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences statusPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if ((statusPreferences != null) && statusPreferences.contains(PLAYLIST_MANAGER_PREFERENCE_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(statusPreferences.getString(PLAYLIST_MANAGER_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist toBeLoadedPlaylist) {
		loadedPlaylist = toBeLoadedPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String saveTo) {
		// A null playlist or a null or empty target writes nothing and reports ERROR_SAVING.
		if ((playlist == null) || (saveTo == null) || "".equals(saveTo)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveTo, null);
		} else {
			// While the status is SAVING, onDestroy does not cancel the loader, so a save in
			// progress is not interrupted.
			setStatus(PlaylistStatus.SAVING);
			// Request playlist save.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, saveTo);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME_STRING, saveTo);
					broadcastManager.sendBroadcast(broadcast);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(saveTo, null);
				}
			}
		}
	}

	private void setStatus(final PlaylistStatus changeTo) {
		status = changeTo;
		final SharedPreferences statusPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (statusPreferences != null) {
			final SharedPreferences.Editor editor = statusPreferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_PREFERENCE_STATUS, changeTo.name());
				// commit writes synchronously, so getStatus sees the new value before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so setStatus must be called before this method.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME_STRING, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID_STRING, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Saves are left to finish; only loading, or saving when the status is not SAVING, is
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isRunning() || storage.isPending())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/** Do work of the pending intent. */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME_STRING);
				// Default maximum age is one day.
				final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_LONG, 86400000L);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisec);
					// Cancellation is checked first and wins even if a playlist was already
					// loaded.
					if (cancelled || (storage != null && storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						// Cancelled - do nothing.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loadedPlaylist != null) {
						// Successfully loaded - broadcast the result.
						if (loadedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending so receivers calling getCurrentPlaylist get
							// this playlist.
							setCurrentPlaylist(loadedPlaylist);
							broadcast.putExtra(EXTRA_FILENAME_STRING, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID_STRING, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// No playlist - not found, stale or failed to load.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds whatever status loadPlaylist left, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME_STRING, fileName);
						broadcastManager.sendBroadcast(broadcast);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist loadedPlaylist = getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Kept because the loaded playlist is replaced on success; error broadcasts
					// still carry the original id.
					final String currentPlaylistId = loadedPlaylist.id;
					// The resource ids default to 0, which getStringArray cannot resolve, so all
					// four must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_INT, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_INT, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_INT, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_INT, 0);
					final String saveTo = intent.getStringExtra(EXTRA_FILENAME_STRING); // Mandatory if we're saving after expanding.
					// An empty filename turns saving off. A null filename with the flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = (("".equals(saveTo)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_BOOLEAN, false));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								expander.trackSources = loadedPlaylist.trackSources;
								expander.trackNames = loadedPlaylist.trackNames;
								expander.trackDescriptions = loadedPlaylist.trackDescriptions;
								expander.trackTypes = loadedPlaylist.trackTypes;
								expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();
							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {
						// Cancelled - do nothing.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						// Successfully expanded - broadcast the result.
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the playlist that was expanded, not the
						// expanded result.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers see the expanded playlist.
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID_STRING, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the status moves on to SAVED
							// or ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveTo);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets this again for valid input and overwrites it with ERROR_SAVING
				// for invalid input.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME_STRING));

			} else if (ACTION_CANCEL.equals(action)) {
				// Actual job is done in onStartCommand.
			}
		}
	}

	/** Handles cancellation as soon as the start request arrives, before it is queued for {@link #onHandleIntent}. */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread while a job may be running on the worker. A
			// cancel handled only in onHandleIntent would wait in the queue until that job
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels the loader and expander
				// again if they are still active.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
