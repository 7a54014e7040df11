/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through local broadcasts. Every step records a status in the volatile field and in
 * private SharedPreferences, so the static is* helpers can answer from any component. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which SAVE and EXPAND use as their
 * input, so a load or setCurrentPlaylist must come first. CANCEL is caught in onStartCommand on
 * the main thread, which flags the loader and expander that the worker thread is using.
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

public class Radio257861_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance and stays readable through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This and the two fields below are volatile because onStartCommand and onDestroy write them
	 * on the main thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Radio257861_PlaylistManager() {
		super("Radio257861_PlaylistManager");
	}
	
	/**
	 * A max age of zero turns off the age test in loadPlaylist, so a stored playlist is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent i = new Intent("com.braralio.radio.Radio257861.PlaylistManager.action.LOAD", null, context, Radio257861_PlaylistManager.class);
		i.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the age test
	 * passed. On every other path it returns null and leaves a status (ERROR_LOADING, NOT_FOUND or
	 * STALE) that onHandleIntent copies into its PLAYLIST_NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// The time is read before the load starts, so the age is measured from when the
				// request began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A positive max age rejects playlists that are too old or dated in the future
					final long age = now - loader.timestamp;
					// Example: with the one-day default of 86,400,000 ms, a timestamp 90,000,000
					// ms old is STALE. A timestamp 1,000 ms in the future gives an age of -1,000,
					// which is also STALE.
					if (maxAge > 0L && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the value last committed by setStatus and returns UNKNOWN when nothing has been stored
	 * yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences("com.braralio.radio.Radio257861.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			statusRead = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return statusRead;
	}

	public static String getActionPrefix() {
		return "com.braralio.radio.Radio257861.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlistToSet) {
		currentPlaylist = playlistToSet;
	}
	
	/**
	 * Saves only when there is a playlist and a non-empty filename. A null playlist, such as a
	 * SAVE before any load, a null or empty name, or an IOException all fall through to
	 * ERROR_SAVING and an ERROR broadcast. On success the method returns early, so that error tail
	 * is skipped.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader means a CANCEL arriving during the save flags this save loader
			// rather than an earlier load loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.braralio.radio.Radio257861.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after this returns the new
	 * value. The field copy is what broadcastError and PLAYLIST_NOT_LOADED report.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.braralio.radio.Radio257861.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field at send time, so every caller sets the status before
	 * calling this.
	 */
	private void broadcastError(final String filename, final String currentPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction("com.braralio.radio.Radio257861.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != currentPlaylistId) {
			intent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus statusRead = readStatus(cw);
		return statusRead == PlaylistStatus.LOADING || statusRead == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus statusRead = readStatus(cw);
		return statusRead == PlaylistStatus.SAVING || statusRead == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running when the service is destroyed; only loads and
		// expansions are stopped.
		if (PlaylistStatus.SAVING != status) {
			if (null != loader && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.braralio.radio.Radio257861.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the max age defaults to one day, 24*60*60*1000 =
				// 86,400,000 ms.
				final long maxAge = intent.getLongExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// The flags are checked after loadPlaylist returns because a CANCEL can arrive
					// on the main thread while the load runs. Any one of them turns the result
					// into CANCELLED_LOADING.
					if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (null != playlist) {
							if (null != playlist) {
								final Intent bint = new Intent();
								bint.setAction("com.braralio.radio.Radio257861.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bint.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so receivers that
								// call getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								bint.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
								bint.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(bint);
							}
						} else {
							final Intent bint = new Intent();
							bint.setAction("com.braralio.radio.Radio257861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bint.addCategory(Intent.CATEGORY_DEFAULT);
							bint.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", status.name());
							bint.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(bint);
						}
					}
				}
			} else if ("com.braralio.radio.Radio257861.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on a snapshot of currentPlaylist. Without one, the request ends
				// in ERROR_EXPANDING and the error broadcast has no playlist id.
				final Playlist originalPlaylist = currentPlaylist;
				String currentPlaylistId = null;
				if (null != originalPlaylist) {
					currentPlaylistId = originalPlaylist.id;
					final int filesResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so with the flag set, savePlaylist later
					// rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding =!"".equals(filename) && intent.getBooleanExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (null != originalPlaylist) {
						final Resources res = getResources();
						if (null != res) {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (null != expander) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The original's track arrays go on the expander before expand
								// receives the resource arrays.
								expander.trackSources = originalPlaylist.trackSources;
								expander.trackNames = originalPlaylist.trackNames;
								expander.trackDescriptions = originalPlaylist.trackDescriptions;
								expander.trackTypes = originalPlaylist.trackTypes;
								// build turns the expander's result into the new playlist that
								// replaces currentPlaylist below.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Only the expander's own cancel flag is checked here; a cancelled field set
					// earlier was already handled before expansion started.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if (null != playlist) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the original playlist, because currentPlaylist
							// is not replaced until the broadcast step.
							AudioService.onPlaylistExpanded(originalPlaylist);
							if (null != playlist) {
								final Intent bint = new Intent();
								bint.setAction("com.braralio.radio.Radio257861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								bint.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								bint.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(bint);
							}
							// Saving runs after PLAYLIST_EXPANDED is sent, so one request moves
							// the status through EXPANDED, SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.braralio.radio.Radio257861.PlaylistManager.action.SAVE".equals(action)) {
				// Setting SAVING before reading the filename means isSavingOrExpanding reports
				// true for the whole request, including the error paths in savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.braralio.radio.Radio257861.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			if ("com.braralio.radio.Radio257861.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// The flag is never reset, so it stays true for the rest of this service instance.
				// super.onStartCommand below still queues the CANCEL intent, and onHandleIntent
				// ignores it.
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
