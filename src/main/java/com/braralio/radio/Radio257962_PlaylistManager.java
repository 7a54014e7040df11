/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file through a Playlist.PlaylistLoader, EXPAND fills the current playlist from four
 * resource string arrays through a Playlist.PlaylistExpander and may then save it, and SAVE writes
 * the current playlist to a file. Each outcome is reported as a local broadcast. Every status
 * change is written both to a field and to shared preferences, so static helpers can query it from
 * other components. A static current playlist links the steps: LOAD and EXPAND replace it, and
 * EXPAND and SAVE read it, while CANCEL is caught in onStartCommand on the main thread and flags
 * the running loader or expander.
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

public class Radio257962_PlaylistManager extends IntentService
{
	public Radio257962_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio257962_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service. The max age is set to 0, and loadPlaylist
	 * only checks age when it is above 0, so a playlist loaded this way is never reported as
	 * STALE.
	 */
	static Intent createLoadIntent(final Context context,
		final String fileName)
	{
		Intent intent = new Intent("com.braralio.radio.Radio257962.PlaylistManager.action.LOAD", null,
			context, Radio257962_PlaylistManager.class);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load succeeded, was not cancelled and is fresh enough;
	 * otherwise returns null and leaves the reason in status (ERROR_LOADING, NOT_FOUND or STALE).
	 * The new loader is kept in a field so onDestroy and onStartCommand can mark it cancelled
	 * while load runs.
	 */
	private Playlist loadPlaylist(final String fileName,
		final long maxAgeMillis)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return playlist;

		try {
			// The time is taken before the load, so the age compares the loader's timestamp to
			// when loading started.
			final long currentTimeMillis = System.currentTimeMillis();

			playlistLoader.load(this, fileName);
			if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				return playlist;

			// Example: maxAgeMillis 1000 and a timestamp 5000 ms before the start give loadAge
			// 5000, which is over the limit, so status becomes STALE and null is returned. A
			// timestamp after the start gives a negative age, which is also treated as stale.
			final long loadAge = currentTimeMillis -
				playlistLoader.timestamp;
			if ((maxAgeMillis > 0) && ((loadAge < 0) ||
			(loadAge > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				/* We should keep playlist == null so we go to "else". */
			} else {
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the PLAYLIST_LOADED broadcast, which onHandleIntent
				// sends afterwards.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the status last written by setStatus from shared preferences, so it works from any
	 * component with a context and not just the running service. Returns UNKNOWN when nothing is
	 * stored; a stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			"com.braralio.radio.Radio257962.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString(
				"STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * The actions and broadcasts of this service begin with this prefix; the extra keys use a
	 * different one.
	 */
	public static String getActionPrefix()
	{
		return "com.braralio.radio.Radio257962.PlaylistManager.";
	}

	/**
	 * Replaces the static playlist that EXPAND and SAVE act on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylistSet)
	{
		Radio257962_PlaylistManager.currentPlaylist = currentPlaylistSet;
	}

	/**
	 * Saves only with a non-null playlist and a non-empty fileName. Any other input, or an
	 * IOException from save, ends in ERROR_SAVING and an ERROR broadcast carrying fileName, while
	 * success sends PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean saveSucceeded = false;

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;

			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				saveSucceeded = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (saveSucceeded) {
			final Intent intent = new Intent();
			intent.setAction("com.braralio.radio.Radio257962.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", fileName);
			broadcastManager.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Keeps the status in the field, which broadcastError and onDestroy use, and persists it with
	 * commit. The write is synchronous, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus statusSet)
	{
		status = statusSet;
		SharedPreferences prefs = getSharedPreferences("com.braralio.radio.Radio257962.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status with whichever of file name and playlist id is non-null. Callers
	 * must set the error status first, since the status extra reads the field.
	 */
	private void broadcastError(final String fileName, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.braralio.radio.Radio257962.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * <p>This tells us whether this service is currently expanding.</p>
	 *
	 * @return {@code true} if the expansion is in progress, {@code false}
	 * otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Compares the status persisted in shared preferences, not the instance field.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) ||
		(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) ||
		(status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set here before onHandleIntent runs, since every outcome path broadcasts through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		/* A save in progress is not interrupted. */
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
		(playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Marks the loader cancelled only while it is pending or running and status is not
			// SAVING; loadPlaylist and onHandleIntent check isCancelled after load returns.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// An expander that is still pending or running is cancelled too, whatever the status.
		if (playlistExpander != null && (playlistExpander.isPending() ||
		playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time. Each action first sets its in-progress
	 * status, then reports its outcome by local broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.braralio.radio.Radio257962.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(
					"com.braralio.radio.PlaylistManager.extra.FILENAME");
				// The default is used only when the extra is absent; createLoadIntent always sets
				// 0, which disables the age check.
				final long maxAgeMillis = intent.getLongExtra(
					"com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				final Playlist playlist = loadPlaylist(fileName,
					maxAgeMillis);
				// A cancel seen after loading overrides the result: even a loaded playlist is
				// dropped, status becomes CANCELLED_LOADING and an ERROR broadcast is sent. The
				// cancelled flag is never cleared, so once set it affects every later intent
				// handled by this instance.
				if (cancelled || (playlistLoader != null &&
				playlistLoader.isCancelled()) || (playlistExpander != null &&
				playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (playlist != null) {
					if (playlist == null)
						return;
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.braralio.radio.Radio257962.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static current playlist is replaced only on a successful load.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME",
						fileName);
					broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.braralio.radio.Radio257962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Holds STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("com.braralio.radio.Radio257962.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the static current playlist, so a LOAD or setCurrentPlaylist
				// must have set it first.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String idPlaylistToExpand = playlistToExpand.id;
				// All four resource ids must name string arrays; these extras default to 0 when
				// absent.
				final int resIdTrackFiles = intent.getIntExtra(
					"com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", 0);
				final int resIdTrackTitles = intent.getIntExtra(
					"com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int resIdTrackDescriptions = intent.getIntExtra(
					"com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int resIdTrackTypes = intent.getIntExtra(
					"com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileName = intent.getStringExtra(
					"com.braralio.radio.PlaylistManager.extra.FILENAME");
				// A null fileName passes this check, since "".equals(null) is false; savePlaylist
				// then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(
					fileName)) && intent.getBooleanExtra(
					"com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist playlist = null;
				// The cancelled flag is checked before expansion starts, and the expander's own
				// flag after it ends.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else {
					playlist = expandPlaylist(playlistToExpand, resIdTrackFiles,
						resIdTrackTitles, resIdTrackDescriptions, resIdTrackTypes);
				}

				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, idPlaylistToExpand);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion; the expanded
					// result becomes currentPlaylist just below.
					AudioService.onPlaylistExpanded(playlistToExpand);
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.braralio.radio.Radio257962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
							"com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs only after the PLAYLIST_EXPANDED broadcast, so listeners get
					// that broadcast followed by PLAYLIST_SAVED or ERROR.
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, idPlaylistToExpand);
				}
			} else if ("com.braralio.radio.Radio257962.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String fileName = intent.getStringExtra(
					"com.braralio.radio.PlaylistManager.extra.FILENAME");

				savePlaylist(playlistToSave, fileName);
			} else if ("com.braralio.radio.Radio257962.PlaylistManager.action.CANCEL".equals(action)) {
				/* Handled in onStartCommand. */
			}
		}
	}

	/**
	 * Runs on the main thread for each start, before the intent is queued, so CANCEL takes effect
	 * while onHandleIntent is busy with another intent. The intent is still passed to super, which
	 * queues it, and onHandleIntent then ignores CANCEL.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.braralio.radio.Radio257962.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the four string arrays and assigns the playlist's track sources, types, names and
	 * descriptions to a new expander. It then expands with the arrays and builds the result,
	 * returning null only when getResources gives null. The expander is kept in a field so that
	 * cancellation from onStartCommand or onDestroy can reach it.
	 */
	private Playlist expandPlaylist(final Playlist playlistToExpand,
		final int resIdTrackFiles,
		final int resIdTrackTitles,
		final int resIdTrackDescriptions,
		final int resIdTrackTypes)
	{
		Playlist result = null;
		final Resources resources = getResources();
		if (resources == null)
			return result;

		playlistExpander = new Playlist.PlaylistExpander(
			playlistToExpand.id, playlistToExpand.name);
		if (playlistExpander == null)
			return result;

		final String[] urisTrackFiles = resources.getStringArray(
			resIdTrackFiles);
		final String[] titlesTrackFiles = resources.getStringArray(
			resIdTrackTitles);
		final String[] descriptions = resources.getStringArray(
			resIdTrackDescriptions);
		final String[] trackTypesStr = resources.getStringArray(
			resIdTrackTypes);

		/* Copy the playlist's settings onto the expander. */
		playlistExpander.trackSources = playlistToExpand.trackSources;
		playlistExpander.trackTypes = playlistToExpand.trackTypes;

		playlistExpander.trackNames = playlistToExpand.trackNames;
		playlistExpander.trackDescriptions = playlistToExpand.trackDescriptions;

		result = playlistExpander.expand(urisTrackFiles, titlesTrackFiles,
			descriptions, trackTypesStr).build();

		return result;
	}

	/**
	 * Set in onCreate and used for every broadcast.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The last status set by setStatus in this instance; broadcastError and onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Shared between the worker thread and the main thread in the same way as playlistLoader.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/* volatile: We only ever set this in onStartCommand, which is only invoked
	   * from the main thread. */
	private volatile boolean cancelled;

	/**
	 * <p>Set when a playlist is loaded or expanded, or through
	 * {@link #setCurrentPlaylist(Playlist)}.</p>
	 */
	private static Playlist currentPlaylist;
}
