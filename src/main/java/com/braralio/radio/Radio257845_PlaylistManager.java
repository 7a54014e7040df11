/*
 * Runs playlist load, expand and save requests from intents on the service's background worker,
 * and reports each outcome as a local broadcast whose action shares one prefix. Each step records
 * a PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * poll progress through readStatus and the isLoading, isSaving and isExpanding helpers. A loaded
 * or expanded playlist is held in a static field that expand and save both read, so a successful
 * load or a setCurrentPlaylist call must come before either. Cancel requests are caught in
 * onStartCommand and set flags that the loader, the expander and the intent handler check.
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

public class Radio257845_PlaylistManager extends IntentService {
	/**
	 * getActionPrefix returns this same literal; the extra prefix below lacks the Radio257845
	 * segment, so extra keys must come from EXTRA_PREFIX, not ACTION_PREFIX.
	 */
	private final String ACTION_PREFIX = "com.braralio.radio.Radio257845.PlaylistManager.";
	
	private final String LOAD_PLAYLIST_ACTION = ACTION_PREFIX + "action.LOAD";
	private final String SAVE_PLAYLIST_ACTION = ACTION_PREFIX + "action.SAVE";
	private final String EXPAND_PLAYLIST_ACTION = ACTION_PREFIX + "action.EXPAND";
	private final String CANCEL_PLAYLIST_ACTION = ACTION_PREFIX + "action.CANCEL";
	
	private final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	
	private final String EXTRA_PREFIX = "com.braralio.radio.PlaylistManager.extra.";
	
	private final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	private final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	private final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	private final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";	
	private final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";	
	private final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";	
	private final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";	
	
	/**
	 * Default staleness limit for load intents that carry no max-age extra: 24*60*60*1000 =
	 * 86,400,000 ms, which fits in an int before widening.
	 */
	private final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;
	
	private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.braralio.radio.Radio257845.PlaylistManager";
	private static final String STATUS_SHARED_PREF = "STATUS";
	
	/**
	 * Static, so the playlist outlives this service instance between requests for as long as the
	 * process lives.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this, to true, and it stays set for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio257845_PlaylistManager() {
		super("Radio257845_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.braralio.radio.Radio257845.PlaylistManager.";
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, which needs maxAgeMillis >
	 * 0, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent("com.braralio.radio.Radio257845.PlaylistManager.action.LOAD", null, context, Radio257845_PlaylistManager.class);
		result.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; stored values always come from setStatus writing an
	 * enum name, so valueOf can map them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_SHARED_PREF))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_SHARED_PREF, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * EXPANDING counts as both loading and saving, because an expand may be followed by a save in
	 * the same request.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or the file is missing, with the
	 * reason left in status. Example: maxAgeMillis 86,400,000 and a file timestamp 100,000,000 ms
	 * ago gives a delta above the limit, so STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// Time is taken before loading, so the time spent reading the file is not counted
				// toward the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled load leaves status at LOADING here; onHandleIntent replaces it with
				// CANCELLED_LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					
					long filenameTimeMillis = loader.timestamp;
					long deltaTimeMillis = currentTimeMillis - filenameTimeMillis;
					
					// A negative delta, meaning a timestamp in the future, is also treated as
					// stale.
					if (maxAgeMillis > 0 && (deltaTimeMillis < 0 || deltaTimeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent publishes currentPlaylist and
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// This catch must precede the IOException one, since FileNotFoundException is its
			// subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * A null playlist, a null filename or an empty filename goes straight to ERROR_SAVING plus an
	 * error broadcast, as does an IOException from save; only a successful save returns early with
	 * the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reassigning the shared loader field lets onDestroy see the save in progress; it
			// skips cancellation while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent =
						new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus from another component right after this call
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = 
				getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_SHARED_PREF, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name lets receivers tell which failure or cancellation occurred, since every
	 * error uses the same action.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent =
				new Intent();
		broadcastIntent.setAction(ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class depends on this manager, so nothing may send before
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, but a pending or running load and any expansion
		// are cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			// cancel loading unless saving
			if (loader != null)
				if (loader.isPending() || loader.isRunning()) 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		String action = intent.getAction();
		
		if (LOAD_PLAYLIST_ACTION.equals(action)) {
			final String filename;
			Playlist playlist;
			long maxAgeMillis;
			
			// LOADING is written before the filename is checked, so even a rejected request shows
			// briefly as loading.
			setStatus(PlaylistStatus.LOADING);
			
			filename = intent.getStringExtra(FILENAME_EXTRA);
			maxAgeMillis = 
					intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, ONE_DAY_MILLISECS);					
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgeMillis);
				
				// has load/expand been cancelled?
				if (
						cancelled || 
						loader != null && loader.isCancelled() ||
						expander != null && expander.isCancelled()
					) {
					// Cancellation is checked before the result, so a cancelled load sends an
					// error broadcast rather than the not-loaded one.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// A null result here means STALE, NOT_FOUND or ERROR_LOADING, and the status
					// extra tells receivers which.
					if (playlist == null) {
						Intent broadcastIntent =
								new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(STATUS_EXTRA, status.name());
						broadcastIntent.putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						Intent broadcastIntent =
								new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only after a successful load, so failed
						// loads keep the previous playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(FILENAME_EXTRA, filename);
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			Playlist expandedPlaylist = null;
			
			// Expansion always starts from the shared current playlist; with none loaded the
			// request ends as ERROR_EXPANDING with no ids in the broadcast.
			playlist = currentPlaylist;
			if (playlist != null) {
				String oldId = playlist.id;
								
				Resources resources = getResources();
				String[] filenames = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;

				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = 
						intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = 
						intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResId = 
						intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Saving happens only when the flag is set and the filename is not empty; a null
				// filename still reads the flag, and savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null && resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						filenames = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
							
						// The current playlist's track data is handed to the expander before
						// expand adds the entries read from the four resource arrays.
						expander.trackSources = playlist.trackSources;
						expander.trackNames = playlist.trackNames;
						expander.trackDescriptions = playlist.trackDescriptions;
						expander.trackTypes = playlist.trackTypes;
						
						expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
					}
				}
				
				// A cancel that arrived during expand wins over any result, and the broadcast
				// names the playlist's id from before expansion.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent =
								new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlist = expandedPlaylist;
						currentPlaylist = playlist;
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The save runs on the same worker, so status moves from EXPANDED to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			// savePlaylist sets SAVING again itself and handles a null current playlist as a save
			// error.
			savePlaylist(currentPlaylist, filename);
		} else if (CANCEL_PLAYLIST_ACTION.equals(action)) {
			// handled by onStartCommand
		}
	}

	/**
	 * Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy on the
	 * worker; the intent is still passed to super, so it is also queued and later reaches the
	 * empty cancel branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// must intercept cancel before it queues up to be serviced by onHandleIntent
		if (intent != null && CANCEL_PLAYLIST_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			
	 		this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
