/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * caught earlier, in onStartCommand on the main thread, so that it can flag the job that is
 * already running. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, and the static is… helpers read it from there. A successful LOAD or EXPAND
 * replaces the static current playlist, which SAVE and later EXPANDs read. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name.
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
 * Loads, expands and saves playlists in the background and reports the results via local broadcasts.
 */
public class Radio257835_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is this prefix plus a suffix, e.g.
	 * "com.braralio.radio.Radio257835.PlaylistManager." + "action.LOAD". Receivers must build names
	 * the same way to match.
	 */
	public static String getActionPrefix() {
		return String.format("%s.", "com.braralio.radio.Radio257835.PlaylistManager");
	}
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Shared by every instance and by callers of the static accessors. Only a successful LOAD or
	 * EXPAND replaces it, and an EXPAND without one fails with ERROR_EXPANDING.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however old
	 * its timestamp is.
	 */
	static Intent buildLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(String.format("%s%s", getActionPrefix(), "action.LOAD"), null, context, Radio257835_PlaylistManager.class);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	public Radio257835_PlaylistManager() { super("Radio257835_PlaylistManager"); }
	/**
	 * The intent carries the current status name, so every caller sets the status before calling
	 * this. A null filename or id is left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(String.format("%s%s", getActionPrefix(), "broadcast.ERROR"));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This is handled here because the worker thread is still busy with the job being
			// cancelled. The flag and the loader and expander states are what that job checks once
			// its current step returns.
			if (String.format("%s%s", getActionPrefix(), "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stopping the service leads to onDestroy, which also cancels the loader or
				// expander if either is still pending or running.
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, and onHandleIntent matches no branch for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable. All but a
	 * cancel set a status of their own.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return playlist;
				else {
					// Example with the 24-hour default of 86,400,000 ms: a timestamp 30 hours old
					// gives an age of 108,000,000 and is STALE. A timestamp later than now gives a
					// negative age and is STALE too.
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here, before onHandleIntent makes it current
				// and broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException notFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * The field feeds the broadcasts. setStatus also persists it, so the static readers see it
	 * without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.braralio.radio.Radio257835.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus made right afterwards sees the new
				// value.
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Otherwise the stored string must be a
	 * PlaylistStatus name, as setStatus writes, for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.braralio.radio.Radio257835.PlaylistManager", MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A SAVE with no current playlist, or with a null or empty filename, ends here before
		// SAVING is set.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader is kept in the field so that onDestroy sees it, although onDestroy leaves it
		// alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(String.format("%s%s", getActionPrefix(), "broadcast.PLAYLIST_SAVED"));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
			localBroadcastManager.sendBroadcast(intent);
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save already under way is
		// allowed to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (String.format("%s%s", getActionPrefix(), "action.LOAD").equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
				// The 24-hour default applies only when the intent has no max-age extra.
				long maxAgeMillis = intent.getLongExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel wins over any result: even a playlist that has already loaded is
				// dropped, and CANCELLED_LOADING is broadcast instead.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					Intent playlistLoadedBroadcast = new Intent();
					playlistLoadedBroadcast.setAction(String.format("%s%s", getActionPrefix(), "broadcast.PLAYLIST_LOADED"));
					playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Radio257835_PlaylistManager.setCurrentPlaylist(playlist);
					playlistLoadedBroadcast.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
					playlistLoadedBroadcast.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					localBroadcastManager.sendBroadcast(playlistLoadedBroadcast);
				} else {
					Intent playlistNotLoadedBroadcast = new Intent();
					playlistNotLoadedBroadcast.setAction(String.format("%s%s", getActionPrefix(), "broadcast.PLAYLIST_NOT_LOADED"));
					playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist left, such as NOT_FOUND or STALE, so
					// receivers can tell why loading failed.
					playlistNotLoadedBroadcast.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", status.name());
					playlistNotLoadedBroadcast.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(playlistNotLoadedBroadcast);
				}
				return;
			}
			final String EXPAND = String.format("%s%s", getActionPrefix(), "action.EXPAND");
			if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// Expansion works on the current playlist. With none, the request skips to
				// ERROR_EXPANDING with no ids.
				Playlist oldPlaylist = Radio257835_PlaylistManager.getCurrentPlaylist();
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					Resources resources;
					String[] files, titles, descriptions, trackTypes;
					int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
					// All four resource-id extras are needed; an absent one stays 0, which names
					// no resource.
					filesResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", filesResId);
					titlesResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
					descriptionsResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
					trackTypesResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
					final String filename = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null one still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)
							? intent.getBooleanExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
							: false
					);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else {
						resources = oldPlaylist != null ? getResources() : null;
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's track arrays
								// before the four resource arrays are passed to expand.
								expander.trackSources = oldPlaylist.trackSources;
								expander.trackNames = oldPlaylist.trackNames;
								expander.trackDescriptions = oldPlaylist.trackDescriptions;
								expander.trackTypes = oldPlaylist.trackTypes;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrived during expand discards its result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the previous playlist before the current one is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (playlist != null) {
							Intent playlistExpandedBroadcast = new Intent();
							playlistExpandedBroadcast.setAction(String.format("%s%s", getActionPrefix(), "broadcast.PLAYLIST_EXPANDED"));
							playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio257835_PlaylistManager.setCurrentPlaylist(playlist);
							playlistExpandedBroadcast.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(playlistExpandedBroadcast);
						}
						// Saving happens after the EXPANDED broadcast, so a failed save is
						// reported on its own with ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (String.format("%s%s", getActionPrefix(), "action.SAVE").equals(action)) {
				// savePlaylist either sets SAVING again or ends with ERROR_SAVING when there is no
				// current playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
				savePlaylist(Radio257835_PlaylistManager.getCurrentPlaylist(), filename);
				return;
			}
			// Cancellation is handled in onStartCommand
			String.format("%s%s", getActionPrefix(), "action.CANCEL").equals(action);
		}
	}
}
