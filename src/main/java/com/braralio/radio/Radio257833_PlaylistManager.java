/*
 * Runs playlist jobs one at a time on the IntentService worker thread and reports each outcome
 * through local broadcasts. LOAD reads a file through a PlaylistLoader and rejects it when it is
 * missing, failed or too old. EXPAND runs a PlaylistExpander seeded with the current playlist's
 * tracks and four string-array resources. SAVE writes the current playlist to a file. Each step
 * records a status both in a volatile field and in private shared preferences, so the static
 * readers can query it from outside the service. The resulting playlist lives in a static field
 * shared with callers.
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

public class Radio257833_PlaylistManager extends IntentService {

	/**
	 * Prefix for the action names of incoming intents and outgoing broadcasts; getActionPrefix()
	 * exposes it so other code can build matching names.
	 */
	private static final String ACTION_PREFIX = "com.braralio.radio.Radio257833.PlaylistManager.";

	/**
	 * Prefix for every extra key, used both on incoming intents and on broadcasts.
	 */
	private static final String EXTRA_PREFIX = "com.braralio.radio.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when the preferences or the STATUS key are absent; the stored value is
	 * whatever setStatus last committed, and a name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.braralio.radio.Radio257833.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so both report true during
		// an expansion.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A maximum age of 0 disables the staleness check in loadPlaylist, unlike the 24-hour default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio257833_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Static so it stays set across service instances for as long as the process lives.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio257833_PlaylistManager() {
		super("Radio257833_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent processes intents in order,
			// so a queued CANCEL would only be seen after the running job had finished.
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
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
		// The intent still goes to super, so CANCEL is also queued and later ignored by
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never cancelled on destroy; only loads are.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// Default maximum age is 24 hours.
				long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation can arrive as the flag, the loader's state or the expander's state,
				// so all three are checked.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Status here is NOT_FOUND, STALE or ERROR_LOADING, and receivers use it to tell
				// these cases apart.
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
					broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the broadcast so receivers calling getCurrentPlaylist() get
					// the new playlist.
					loadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
					broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once so the rest of the expansion works on one playlist even if the static
				// field changes.
				final Playlist oldPlaylist = loadedPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = oldPlaylist.id;
				Playlist newPlaylist = null;
				// Callers must supply all four ids; the default 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// Only an empty filename blocks saving; with a null filename and the flag set,
				// saveAfter is true and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false));
				if (!cancelled) {
	        		if (oldPlaylist != null) {
		        		Resources r = getResources();
		        		if (r != null) {
			            	expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
			            	if (expander != null) {
			            		String[] files = r.getStringArray(filesResId);
				        		String[] titles = r.getStringArray(titlesResId);
				        		String[] descriptions = r.getStringArray(descriptionsResId);
				        		String[] trackTypes = r.getStringArray(trackTypesResId);
				        		// The expander starts from the old playlist's own track arrays
				        		// before the resource arrays are passed to expand.
				        		expander.trackSources = oldPlaylist.trackSources;
				        		expander.trackNames = oldPlaylist.trackNames;
				        		expander.trackDescriptions = oldPlaylist.trackDescriptions;
				        		expander.trackTypes = oldPlaylist.trackTypes;
				        		newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			            	}
		        		}
	        		}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				// A cancel that arrived while expand ran is caught here, before any result is
				// published.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the old playlist, before the field is replaced.
				AudioService.onPlaylistExpanded(oldPlaylist);
				if (newPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the broadcast, as in LOAD, so receivers see the expanded
					// playlist.
					loadedPlaylist = newPlaylist;
					broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", newPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Saving happens after the EXPANDED broadcast, so status then moves on to SAVED or
				// ERROR_SAVING.
				if (saveAfter) {
					savePlaylist(newPlaylist, filename);
				}
			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns null on cancel, loader failure, stale file, missing file or I/O error. For all but a
	 * cancel it also sets the matching status. The loader is kept in a field so onStartCommand()
	 * and onDestroy() can cancel it.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// The time is taken before load, so the age is measured from when loading started.
			long currentTimeMillis = 0L;
			try {
				currentTimeMillis = System.currentTimeMillis();
				loader.load(this, file);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				// Example: with maxAge 86400000 and a file stamped 25 hours earlier, age is
				// 90000000, which exceeds maxAge, so the result is STALE. A negative age, from a
				// timestamp in the future, is also STALE.
				long age = currentTimeMillis - loader.timestamp;
				if (maxAgeMillis > 0L) {
					if (age < 0L || age > maxAgeMillis) {
						// Playlist file is too old.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String file) {
		// Any invalid argument, or an IOException from save, falls through to ERROR_SAVING below.
		if (playlist != null && file != null && !"".equals(file)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field, which onDestroy checks, but onDestroy skips cancelling
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, file);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", file);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file, null);
	}

	/**
	 * commit writes synchronously, so by the time a broadcast that follows is received, readStatus
	 * in another component already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.braralio.radio.Radio257833.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so setStatus must be called first to give receivers the
	 * right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
