/*
 * A background intent service loads, expands and saves playlists one queued request at a time, and
 * reports each outcome as a local broadcast. Cancel requests are handled at once in onStartCommand
 * on the main thread: it sets the volatile cancelled flag and cancels the current loader or
 * expander. onHandleIntent runs the load, expand and save actions on the worker thread. Every
 * state change goes through setStatus, which keeps the status both in a field and in shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * context. The latest loaded or expanded playlist sits in a static field shared with
 * getCurrentPlaylist and setCurrentPlaylist.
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

public class Radio257846_PlaylistManager extends IntentService
{
	/**
	 * Prefix for every action and broadcast name. getActionPrefix returns the same text as a
	 * separate literal, so the two must be kept equal.
	 */
	private static final String actionPrefix = "com.braralio.radio.Radio257846.PlaylistManager.";
	
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	
	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app
	 * process get them.
	 */
	private static final String BROADCAST_PREFIX = actionPrefix + "broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Preferences file that holds the last status under PREFERENCES_KEY_STATUS. setStatus writes
	 * it and readStatus reads it.
	 */
	private static final String PREFERENCES_NAME = "com.braralio.radio.Radio257846.PlaylistManager";
	
	private static final String PREFERENCES_KEY_STATUS = "STATUS";
	
	/**
	 * Extra keys use a shorter prefix than the actions, so receivers must use these exact strings.
	 */
	private static final String MESSAGE_FIELD_STATUS = "com.braralio.radio.PlaylistManager.extra.STATUS";
	
	private static final String MESSAGE_FIELD_PLAYLIST_ID = "com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String MESSAGE_FIELD_FILENAME = "com.braralio.radio.PlaylistManager.extra.FILENAME";
	
	private static final String MESSAGE_FIELD_MAX_AGE_MILLISECS = "com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String MESSAGE_FIELD_FILES_RES_ID = "com.braralio.radio.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String MESSAGE_FIELD_TITLES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String MESSAGE_FIELD_DESCRIPTIONS_RES_ID = "com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String MESSAGE_FIELD_TRACK_TYPES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String MESSAGE_FIELD_SAVE_AFTER_EXPANDING = "com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static String getActionPrefix()
	{
		return "com.braralio.radio.Radio257846.PlaylistManager.";
	}
	
	static boolean isExpanding (ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Also true during EXPANDING, so callers treat an expansion as a load in progress.
	 */
	static boolean isLoading (ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Counts EXPANDING as saving as well as SAVING itself.
	 */
	static boolean isSaving (ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist ()
	{
		return lastPlaylist;
	}
	
	static void setCurrentPlaylist (Playlist playlist)
	{
		lastPlaylist = playlist;
	}
	
	/**
	 * Static, so it outlives each service instance. It is written by the load and expand actions
	 * on the worker thread and by setCurrentPlaylist from callers.
	 */
	static private Playlist lastPlaylist;
	
	/**
	 * Returns UNKNOWN when the key has never been written. Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus (ContextWrapper context)
	{
		SharedPreferences preferences;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(PREFERENCES_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the last value given to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set on the main thread and read by the worker thread. Nothing shown resets it, so it stays
	 * true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	
	public Radio257846_PlaylistManager()
	{
		super("Radio257846_PlaylistManager");
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone, so a write in progress is not marked cancelled.
		// A running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// onStartCommand runs before the intent is queued, so a cancel reaches a job that is
		// already running. The cancel intent is still passed to super and later arrives at
		// onHandleIntent, which does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		
		if (intent == null)
		{
			return;
		}
		
		final String action = intent.getAction();
		
		// 1000 × 60 × 60 × 24 = 86,400,000 ms. This applies only when the intent lacks the max-age
		// extra; createLoadIntent always sets 0.
		final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
		
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(MESSAGE_FIELD_FILENAME);
			long maxAge = intent.getLongExtra(MESSAGE_FIELD_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
			
			// Both null and empty filenames end as ERROR_LOADING, with an error broadcast and no
			// load attempt.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// Checked after the load, because a cancelled loader also returns null and would
			// otherwise be reported as not loaded.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
			// still LOADING if the loader was cancelled.
			if (playlist == null)
			{
				Intent message = new Intent();
				message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				message.addCategory(Intent.CATEGORY_DEFAULT);
				message.putExtra(MESSAGE_FIELD_STATUS, status.name());
				message.putExtra(MESSAGE_FIELD_FILENAME, filename);
				broadcastManager.sendBroadcast(message);
			}
			else
			{	
				if (playlist != null)
				{
					Intent message = new Intent();
					message.setAction(BROADCAST_PLAYLIST_LOADED);
					message.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so a receiver that calls getCurrentPlaylist
					// gets this playlist.
					lastPlaylist = playlist;
					message.putExtra(MESSAGE_FIELD_FILENAME, filename);
					message.putExtra(MESSAGE_FIELD_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(message);
				}
			}
			
			return;
		}
		
		if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist newPlaylist = null;
			
			// Read once so the whole expansion uses one playlist, even if setCurrentPlaylist is
			// called meanwhile.
			final Playlist basePlaylist = lastPlaylist;
			
			if (basePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String id = basePlaylist.id;
			
			// Each extra must name a string-array resource. A missing extra leaves 0, and
			// getStringArray(0) throws Resources.NotFoundException.
			filesResId = intent.getIntExtra(MESSAGE_FIELD_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(MESSAGE_FIELD_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(MESSAGE_FIELD_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(MESSAGE_FIELD_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(MESSAGE_FIELD_FILENAME);
			// An empty filename turns saving off. A null filename passes this test, and
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(MESSAGE_FIELD_SAVE_AFTER_EXPANDING, false);

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			}
			else if (basePlaylist != null)
			{
				Resources resources = getResources();
				
				if (resources != null)
				{
					expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
					
					if (expander != null)
					{	
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// The expander starts from the base playlist's track arrays, then expand
						// receives the four resource arrays.
						expander.trackSources = basePlaylist.trackSources;
						expander.trackNames = basePlaylist.trackNames;
						expander.trackDescriptions = basePlaylist.trackDescriptions;
						expander.trackTypes = basePlaylist.trackTypes;
						
						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			
			if (newPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
			else
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is passed the base playlist, not the new one.
				AudioService.onPlaylistExpanded(basePlaylist);
				
				if (newPlaylist != null)
				{
					Intent message = new Intent();
					message.setAction(BROADCAST_PLAYLIST_EXPANDED);
					message.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast, just as
					// a load does.
					lastPlaylist = newPlaylist;
					message.putExtra(MESSAGE_FIELD_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(message);
				}
				
				if (saveAfterExpanding)
				{
					// savePlaylist moves the status to SAVING and then SAVED or ERROR_SAVING. The
					// final stored status after an expand-and-save is therefore not EXPANDED.
					savePlaylist(newPlaylist, filename);
				}
			}
			
			return;
		}
		
		if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever getCurrentPlaylist holds. If nothing has been loaded or set, it ends
			// in ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(MESSAGE_FIELD_FILENAME));
			
			return;
		}
		
		if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand.
		}
	}
	
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent;
		
		intent = new Intent(ACTION_LOAD, null, context, Radio257846_PlaylistManager.class);
		
		intent.putExtra(MESSAGE_FIELD_FILENAME, filename);
		intent.putExtra(MESSAGE_FIELD_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	
	/**
	 * Returns null when the loader is cancelled or failed, the data is stale, the file is
	 * missing, or reading fails. The status set here tells which.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		long loadedAt, age;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null)
		{
			return null;
		}
		
		try
		{
			// The time is taken before reading, so the age is measured from when the load started.
			loadedAt = System.currentTimeMillis();
			
			loader.load(this, filename);
			if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
			if (loader.isCancelled() || loader.hasFailed())
			{	
				return playlist;
			}
			
			// Example: maxAgeMillis 86,400,000 and loader.timestamp 90,000,000 ms before now give
			// age 90,000,000, so STALE. A negative age, meaning a stamp later than now, is also
			// STALE.
			age = loadedAt - loader.timestamp;
			
			// A maxAgeMillis of 0 or less skips this test entirely.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.getPlaylist(this);
			
			// FRESH is stored before AudioService is told about the new playlist.
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}		
		
		return playlist;
	}
	
	
	private void savePlaylist (Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Kept in the loader field so onDestroy can see it. The SAVING status stops onDestroy from
		// cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null)
		{
			return;
		}
		
		try
		{	
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent message = new Intent();
			message.setAction(BROADCAST_PLAYLIST_SAVED);
			message.addCategory(Intent.CATEGORY_DEFAULT);
			message.putExtra(MESSAGE_FIELD_FILENAME, filename);
			broadcastManager.sendBroadcast(message);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * commit writes synchronously, so readStatus in another context sees the new value as soon as
	 * this returns.
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
	
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString(PREFERENCES_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Sends the current status field, so callers set the status first. The filename and id extras
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent message = new Intent();
		message.setAction(Radio257846_PlaylistManager.BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(Radio257846_PlaylistManager.MESSAGE_FIELD_STATUS, status.name());
		if (filename != null) message.putExtra(Radio257846_PlaylistManager.MESSAGE_FIELD_FILENAME, filename);
		if (id != null) message.putExtra(Radio257846_PlaylistManager.MESSAGE_FIELD_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(message);
	}
	
}
