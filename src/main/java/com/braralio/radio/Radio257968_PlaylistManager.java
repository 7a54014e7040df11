/*
 * Runs playlist jobs that arrive as intents on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving it.
 * Each job records a PlaylistStatus in the status field and in private SharedPreferences, so the
 * static isLoading, isExpanding and isSaving checks can read progress from any context. Results go
 * out as local broadcasts. The loaded or expanded playlist is kept in the static currentPlaylist,
 * which SAVE and EXPAND then read. A CANCEL intent is acted on in onStartCommand, ahead of the
 * queue, by flagging the running loader or expander.
 */
package com.braralio.radio;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257968_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name starts with this prefix, and getActionPrefix returns it to
	 * other classes.
	 */
	private static final String ACTION_PREFIX = "com.braralio.radio.Radio257968.PlaylistManager.";
	 
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Extra keys use their own prefix, not ACTION_PREFIX, so a receiver must read results with
	 * these exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.braralio.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.braralio.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.braralio.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * The prefix without its trailing dot, for example
	 * "com.braralio.radio.Radio257968.PlaylistManager".
	 */
	private static final String SHARED_PREFERENCES_ID = ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1);	
	/**
	 * The one preferences key, holding PlaylistStatus.name(); only setStatus writes it and
	 * getStatus turns it back into an enum with valueOf.
	 */
	private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";
	/**
	 * Shared by all instances of the service and by callers of getCurrentPlaylist and
	 * setCurrentPlaylist; LOAD and EXPAND replace it before their success broadcast, and SAVE and
	 * EXPAND start from it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread; it mirrors the
	 * persisted value for this instance only and starts at UNKNOWN.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set from onStartCommand and checked in onHandleIntent; nothing here resets it, so once it is
	 * set each later LOAD on this instance, and each EXPAND with a current playlist, takes its
	 * cancelled branch.
	 */
	private volatile boolean cancelled;
	/**
	 * onStartCommand and onDestroy reach the job in progress through these fields; savePlaylist
	 * also replaces loader with its own.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Radio257968_PlaylistManager()
	{
		super(Radio257968_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Builds an explicit LOAD intent whose max age is 0, which turns off the age check in
	 * loadPlaylist, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Radio257968_PlaylistManager.class);
    	result.putExtra(EXTRA_FILENAME, filename);
    	result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Returns the parsed playlist only when the load succeeds and the file is young enough;
	 * otherwise it returns null and leaves the reason in status, which onHandleIntent copies into
	 * the NOT_LOADED broadcast. FileNotFoundException maps to NOT_FOUND and other IOExceptions to
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The age is this time minus loader.timestamp. Example: with maxAgeMillis 86400000
				// (one day), a timestamp 7200000 ms earlier is in range and gives FRESH, while one
				// 90000000 ms earlier gives STALE. A negative age is also STALE unless
				// maxAgeMillis is 0 or less.
				long lastModifiedMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					lastModifiedMillis -= loader.timestamp;  /* now minus lastModified */

					if (maxAgeMillis <= 0
					|| (lastModifiedMillis >= 0 && lastModifiedMillis <= maxAgeMillis))
					{
						/* load playlist file */
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sets
						// currentPlaylist and sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
					else /* the file's too old */
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				// If the loader is cancelled, this returns null and leaves the status unchanged; if
				// it reports an error, this returns null with ERROR_LOADING set.
				return result;
			}
			catch (FileNotFoundException e)
			{
				playlistStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(playlistStatus);
		}
		return result;
	}
	
	/**
	 * Reads the persisted value, so it shows the last transition written by any instance; it
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(SHARED_PREFERENCES_KEY_STATUS))
		{
			result = PlaylistStatus.valueOf(preferences.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes through a PlaylistLoader wrapping the playlist. A null playlist, a null or empty
	 * filename, or an IOException each end as ERROR_SAVING with an error broadcast that carries
	 * the filename; success sets SAVED and sends the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		boolean saveError=true;
		
		if (playlistToSave != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
		
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					saveError = false;  /* saved successfully, clear saveError flag */
					setStatus(PlaylistStatus.SAVED);
					
					/* send the current playlist filename with the SAVED broadcast */
					final Intent savedResultIntent = new Intent();
					savedResultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedResultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedResultIntent);
				}
		    	catch (IOException e)
		    	{
		    		e.printStackTrace();
		    	}
			}
			else
			{
				return;
			}
		}

		if (saveError)  /* error saving to file or playlist is null, can't save */
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
	    	sendErrorBroadcast(filename, null);
		}
	}
	
	/**
	 * The field is set before the preferences write, so sendErrorBroadcast reports the new value
	 * even when no preferences are returned; commit blocks this worker-thread call until the value
	 * is stored.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		
		final SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(SHARED_PREFERENCES_KEY_STATUS, playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so a receiver can tell which failure or cancellation
	 * happened, which is why each caller sets the status first; the filename and ID extras are
	 * added only when they are not null.
	 */
	private void sendErrorBroadcast(String filename, String playlistID)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
	 * expansion.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader is marked cancelled only when the status is not SAVING, so a save under way is left
	 * running; any pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time in the order they arrived.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra the limit is one day (AlarmManager.INTERVAL_DAY);
				// createLoadIntent always sets 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
			    	sendErrorBroadcast(filename, null);
					return;
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// All three sources are checked because a CANCEL may have set the flag, the
					// loader or an expander left over from an earlier EXPAND on this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}
					else //  !cancelled
					{
						if (loadedPlaylist != null)
						{
							if (loadedPlaylist != null)
							{
								Intent loadedResultIntent = new Intent();
								loadedResultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so a receiver that
								// calls getCurrentPlaylist gets the new playlist.
								Radio257968_PlaylistManager.currentPlaylist = loadedPlaylist;
								loadedResultIntent.putExtra(EXTRA_FILENAME, filename);
								loadedResultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(loadedResultIntent);
							}
							return;
						}
						
						/* we get here when loadedPlaylist is null */
						if (loadedPlaylist == null)
						{
							// Reached with a null result and no cancellation; the reason
							// loadPlaylist left, such as STALE or NOT_FOUND, goes out in
							// EXTRA_STATUS.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null)
				{
					String oldPlaylistID = playlistToExpand.id;
					Playlist expandedPlaylist = null;
					// Each ID must name a string-array resource; the four arrays go to the
					// expander as files, titles, descriptions and track types.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the extra is true and the filename is not empty; a
					// missing filename passes this test and then ends as ERROR_SAVING inside
					// savePlaylist.
					final boolean saveAfterExpanding = !"".equals(expandedFilename)
							&&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylistID);
						return;
					}
					else if (playlistToExpand != null)
					{
						/* build expanded playlist */
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								
								// The expander starts from the current playlist's track arrays
								// before expand is given the resource arrays.
								expander.trackSources = playlistToExpand.trackSources;
								expander.trackNames = playlistToExpand.trackNames;
								expander.trackDescriptions = playlistToExpand.trackDescriptions;
								expander.trackTypes = playlistToExpand.trackTypes;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) /* check if cancelled while we were building the file list */
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylistID);
						return;
					}

					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistToExpand);

						if (expandedPlaylist != null)
						{
							Intent expandedResultIntent = new Intent();
							expandedResultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The built playlist replaces currentPlaylist before the EXPANDED
							// broadcast, and the autosave below writes that same object.
							Radio257968_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedResultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedResultIntent);
						}

						/* autosave after expanding */
						if (saveAfterExpanding)
						{
							// Moves the status on from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, expandedFilename);
						}
					}
					else //  we get here when expandedPlaylist is null
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, oldPlaylistID);
					}
				}
				else //  we get here when playlistToExpand is null
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist there or a missing
				// filename gives ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * IntentService calls this on the main thread for every start, before queuing, so a CANCEL
	 * takes effect while a LOAD or EXPAND is still running on the worker. It sets the flag, marks
	 * the loader and expander, asks the service to stop, and still passes the intent to super,
	 * where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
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
}
