/*
 * Runs playlist loading, expanding and saving as queued background requests, records each step's
 * status in shared preferences so other components can query it statically, and reports outcomes
 * through local broadcasts. onHandleIntent sends LOAD to loadPlaylist, builds a
 * Playlist.PlaylistExpander from the current playlist plus string-array resources for EXPAND, and
 * passes SAVE to savePlaylist. The playlist from the last successful load or expansion is kept in
 * a static field, and EXPAND and SAVE work on whatever that field holds. A CANCEL request is
 * handled in onStartCommand on the main thread, where it flags the loader and expander that the
 * worker thread may be running.
 */
package com.braralio.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257836_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service and read through getCurrentPlaylist; set on a
	 * successful load or expansion and used as the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL request; the LOAD branch tests it after loading, and the EXPAND branch
	 * tests it before expanding.
	 */
	private volatile boolean cancelled;

	public Radio257836_PlaylistManager() {
		super("Radio257836_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the age check, so
	 * any saved playlist counts as fresh.
	 */
	static Intent loadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio257836_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null when the playlist is stale, cancelled or failed, or when loading throws. Stale,
	 * failed and thrown cases set STALE, NOT_FOUND or ERROR_LOADING. A cancel leaves the status the
	 * caller set.
	 */
	private Playlist loadPlaylist(String aPlaylistFilename, long aMaxAgeMillisecs) {
		Playlist aPlaylist = null;
		PlaylistStatus failureStatus;
		
		// Kept in the field rather than in a local so that a CANCEL arriving on the main thread
		// can mark this same loader cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, aPlaylistFilename);
				// After a failed load, the status is set here, the next test is false and null is
				// returned.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age of the saved copy when loading began. Example: with the 86,400,000 ms
					// default and a timestamp 90,000,000 ms before startTime, the limit is
					// exceeded and the result is STALE; a timestamp later than startTime gives a
					// negative value, also STALE.
					long timePassed = startTime - loader.timestamp;
					if (aMaxAgeMillisecs > 0 && (timePassed < 0 || timePassed > aMaxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						// FRESH is recorded and AudioService is told before onHandleIntent stores
						// the playlist as current and broadcasts it.
						aPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(aPlaylist);	
						return aPlaylist;						
					}
				}
				return aPlaylist;
			} catch (FileNotFoundException ex) {
				// A missing file is not printed, unlike other I/O errors; both cases reach the
				// setStatus call below.
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failureStatus);
		}
		return aPlaylist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper aContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Status is read from preferences rather than from the status field, so callers without
		// the service instance can query it.
		SharedPreferences prefs = aContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				// A stored string that names no PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getPrefix() {
		return "com.braralio.radio.Radio257836.PlaylistManager.";
	}
	/**
	 * KEY comes from a method call, so it is not a compile-time constant and is assigned when
	 * class initialization reaches this line; the action and broadcast names built from it are all
	 * declared below it.
	 */
	private static final String KEY = getPrefix();
	private static final String PREFS_NAME = "com.braralio.radio.Radio257836.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	// extras use a prefix of their own, without the station number
	private static final String EXTRA_KEY = "com.braralio.radio.PlaylistManager.";
	private static final String ACTION_LOAD = KEY + "action.LOAD";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY + "extra.MAX_AGE_MILLISECS";
	
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}
	
	private void savePlaylist(Playlist aPlaylist, String aFilename) {
		// A null playlist, a null filename and an empty filename are all reported as ERROR_SAVING
		// with an error broadcast; a null filename is left out of that broadcast.
		if (aPlaylist == null || aFilename == null || (aFilename != null && "".equals(aFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field while the status is SAVING, which onDestroy checks so
			// that it does not cancel this loader.
			loader = new Playlist.PlaylistLoader(aPlaylist);
			if (loader != null) {
				try {
					loader.save(this, aFilename);
					setStatus(PlaylistStatus.SAVED);
					// notify the clients about playlist save completion:
					Intent broadcast = new Intent();
					// Sent only after SAVED is recorded, so a receiver that calls isSaving sees
					// false.
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, aFilename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(aFilename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(KEY_STATUS, newStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it, and readStatus sees it when that broadcast arrives.
				ed.commit();		
			}
		}
	}
	
	private void broadcastError(String aFilename, String aPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so the failure status must be set before this call, as each
		// caller here does.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (aFilename != null) {
			broadcast.putExtra(EXTRA_FILENAME, aFilename);
		}
		if (aPlaylistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}


	private static final String ACTION_EXPAND = KEY + "action.EXPAND";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_KEY + "extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_KEY + "extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY + "extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_ERROR = KEY + "broadcast.ERROR";
	static final String EXTRA_FILENAME = EXTRA_KEY + "extra.FILENAME";
	static final String EXTRA_STATUS = EXTRA_KEY + "extra.STATUS";

	static final String BROADCAST_PLAYLIST_LOADED = KEY + "broadcast.PLAYLIST_LOADED";
	static final String EXTRA_PLAYLIST_ID = EXTRA_KEY + "extra.PLAYLIST_ID";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY + "broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = KEY + "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_SAVE = KEY + "action.SAVE";

	static final String BROADCAST_PLAYLIST_SAVED = KEY + "broadcast.PLAYLIST_SAVED";
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper aContext) {
		return readStatus(aContext) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper aContext) {
		PlaylistStatus status = readStatus(aContext);
		// EXPANDING counts as loading here and as saving in isSaving, since an expansion can end
		// with a save through EXTRA_SAVE_AFTER_EXPANDING.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper aContext) {
		PlaylistStatus status = readStatus(aContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast below relies on this having run before any intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running or pending load is marked cancelled when the service is destroyed, except
		// while the status is SAVING, so a save in progress gets to finish its write.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded first so that isLoading reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String aPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent; loadIntent always
				// sets it to 0.
				long aMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				// load the playlist:
				if (aPlaylistFilename != null && !"".equals(aPlaylistFilename)) {
					Playlist aPlaylist = loadPlaylist(aPlaylistFilename, aMaxAgeMillisecs);
					// Cancellation is tested before the result, so a playlist that finished
					// loading just as CANCEL arrived is reported as CANCELLED_LOADING and is not
					// stored.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(aPlaylistFilename, null);
					} else if (aPlaylist != null) {
						// notify the clients about load completion:
						if (aPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so a receiver calling
							// getCurrentPlaylist gets this playlist.
							Radio257836_PlaylistManager.currentPlaylist = aPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, aPlaylistFilename);						
							broadcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, aPlaylistFilename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(aPlaylistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist aPlaylist = null;
				String playlistId = null;
				// Local copy of the static field, so AudioService.onPlaylistExpanded below
				// receives the playlist as it was before expansion, even after the field is
				// replaced.
				Playlist currentPlaylist = Radio257836_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test, since "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A CANCEL may have arrived while this request waited in the queue; in that
					// case no expansion is attempted.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (this.expander != null) {
								String[] titles = res.getStringArray(titlesResId);
								String[] files = res.getStringArray(filesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's four track
								// arrays, expand combines them with the arrays read from
								// resources, and build yields the expanded playlist.
								expander.trackSources = currentPlaylist.trackSources;
								expander.trackNames = currentPlaylist.trackNames;
								expander.trackDescriptions = currentPlaylist.trackDescriptions;
								expander.trackTypes = currentPlaylist.trackTypes;
								aPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}						
						}
					}
					// Checked again after expanding, because a CANCEL on the main thread can mark
					// the expander while expand runs.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (aPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						// notify the clients about playlist expansion completion:
						if (aPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio257836_PlaylistManager.currentPlaylist = aPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving sets the status to SAVING and then SAVED or ERROR_SAVING, so
						// EXPANDED does not remain the stored status.
						if (saveAfter) {
							savePlaylist(aPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}			
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; if no load or expansion has set it,
				// savePlaylist receives null and reports ERROR_SAVING.
				Playlist aPlaylist = Radio257836_PlaylistManager.currentPlaylist;
				String aFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(aPlaylist, aFilename);
			}
		}
	}
	
	private static final String ACTION_CANCEL = KEY + "action.CANCEL";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// cancel any loading / expanding we are doing currently
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
