/*
 * Loads, expands and saves one shared Playlist on an IntentService worker thread, and announces
 * each outcome through LocalBroadcastManager. onHandleIntent dispatches on the intent action. A
 * load goes through loadPlaylist, an expand builds a new Playlist from the static current playlist
 * plus string-array resources and can then call savePlaylist, and a save writes the current
 * playlist. Every step records a PlaylistStatus in SharedPreferences, so the static status queries
 * work without a service instance. A cancel intent is handled in onStartCommand, which sets
 * volatile fields that the worker thread checks after loading or expanding.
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

public class Radio257958_PlaylistManager extends IntentService {
	
	/**
	 * Status lives in this preferences file rather than only in the status field, so getStatus can
	 * read it from any ContextWrapper.
	 */
	private static final String PREFS_NAME = "com.braralio.radio.Radio257958.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";
	
	private static final String PREFIX = "com.braralio.radio.Radio257958.PlaylistManager."; 
	private static final String PLAYLIST_SAVED_BROADCAST = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String ERROR_BROADCAST = PREFIX + "broadcast.ERROR";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.braralio.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.braralio.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.braralio.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID";
	

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * A cancel intent sets this field, and the load and expand branches check it to report
	 * cancellation instead of success.
	 */
	private volatile boolean cancelRequested;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The field is static so the playlist survives between service instances, since an
	 * IntentService stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	public Radio257958_PlaylistManager() {
		super("Radio257958_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept data of any age. A load intent without this extra
	 * would instead get the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257958_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or has failed, the data is stale, or the file is
	 * missing or unreadable. Status is set for all but a cancel; the caller checks the cancel
	 * flags itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The current time is taken before load runs, so the time spent loading is not
				// counted in the data's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if(loader.isCancelled() || loader.hasFailed()) {
					return null;  // cancelled or failed
				}
				// For example, with now = 10,000, timestamp = 4,000 and max age = 5,000, the age
				// is 6,000, which gives STALE and null. A negative age, where the timestamp is
				// after now, is also stale unless the max age is 0 or less.
				long millisSinceGoodUpdate = currentTimeMillis - loader.timestamp;
				if(maxAgeMillis <= 0 || millisSinceGoodUpdate >= 0 && millisSinceGoodUpdate <= maxAgeMillis) {
					Playlist playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist here, before onHandleIntent stores it
					// as current and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * When nothing has been stored this returns UNKNOWN. A stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings  = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null && settings.contains(STATUS_PREF_KEY)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
	 * with an error broadcast. The loader field is reused, so onDestroy sees it, but onDestroy
	 * leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_BROADCAST);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		// if we didn't return we must have hit an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a static status query made right after this call sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings  = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null) {
    		SharedPreferences.Editor settingsEditor = settings.edit();
    		if(settingsEditor != null) {
    			settingsEditor.putString(STATUS_PREF_KEY, newStatus.name());
    			settingsEditor.commit();
    		}
		}
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field goes into the extra, so callers set the error status before
		// broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is cancelled on destroy only when no save is in progress, so a pending write is
		// not cut short.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the maximum age is one day, 86,400 × 1000 = 86,400,000
				// ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400 * 1000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// This check is needed because loadPlaylist returns null on a cancel without
					// setting a status. Without it, a cancelled load would be reported as
					// PLAYLIST_NOT_LOADED.
					if(cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {  // couldn't load at all 
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra carries the NOT_FOUND, STALE or ERROR_LOADING value
							// that loadPlaylist set.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// A local copy of the static field keeps this expansion working on one playlist
				// even if setCurrentPlaylist runs meanwhile.
				Playlist currentPlaylist = Radio257958_PlaylistManager.currentPlaylist;
				if(currentPlaylist != null) {
					String newPlaylistID = currentPlaylist.id;
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename still passes this check,
					// but savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if(cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if(currentPlaylist != null) {
						Resources resources = this.getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if(expander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								// The expander starts from the current playlist's track arrays
								// before expand receives the four resource arrays.
								expander.trackSources = currentPlaylist.trackSources;
								expander.trackNames = currentPlaylist.trackNames;
								expander.trackDescriptions = currentPlaylist.trackDescriptions;
								expander.trackTypes = currentPlaylist.trackTypes;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander stays null only if resources were null. In that case
					// newPlaylist is also null, which leads to ERROR_EXPANDING.
					if(expander == null || !expander.isCancelled()) {
						if(newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the playlist as it was before expanding,
							// because the static field is replaced only afterwards in the
							// broadcast block.
							AudioService.onPlaylistExpanded(currentPlaylist);

							if(newPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Radio257958_PlaylistManager.currentPlaylist = newPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							
							if(saveAfter) {
								savePlaylist(newPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, newPlaylistID);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, so this call only marks the status
				// earlier, before the filename is read.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Radio257958_PlaylistManager.currentPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel can reach the loader or expander
		// while onHandleIntent is busy. The cancel intent is still handed to super and queued, but
		// onHandleIntent has no branch for it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
