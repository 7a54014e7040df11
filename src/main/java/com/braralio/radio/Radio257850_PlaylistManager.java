/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome as a local broadcast. A LOAD intent reads a file through a
 * PlaylistLoader, checks the file's age and makes the result the static current playlist. EXPAND
 * merges resource string arrays into that current playlist through a PlaylistExpander and can
 * chain a save, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static readStatus helpers can answer
 * from any component. A CANCEL intent is handled on the main thread in onStartCommand, where it
 * flags the loader and expander that are in flight.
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

public class Radio257850_PlaylistManager extends IntentService
{
	
	// статическая часть

	private static Playlist currentPlaylist;
	
	/**
	 * Last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save, so that onStartCommand and onDestroy, running
	 * on the main thread, can mark it cancelled while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Holds the expander of the current expansion, for the same cross-thread cancellation.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent. It is checked before expanding starts and after loading ends.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Radio257850_PlaylistManager()
	{
		super("Radio257850_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		// Matches the start of every action and broadcast string used below, but not the extra
		// keys, which lack the Radio257850 part.
		return "com.braralio.radio.Radio257850.PlaylistManager.";
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Returns UNKNOWN when no status was ever stored. Otherwise the stored name, written by
		// setStatus under the same file and key, is turned back into the enum.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.braralio.radio.Radio257850.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.
					getString("STATUS", 
							PlaylistStatus.UNKNOWN.name()));
			}
		}
	
		return status;
	}
	
	/** Определяет, осуществляется ли в данный момент развёртывание плейлиста. */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** Определяет, осуществляется ли в данный момент чтение или развёртывание плейлиста. */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/** Определяет, осуществляется ли в данный момент сохранение или развёртывание плейлиста. */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist)
	{
		currentPlaylist = newCurrentPlaylist;
	}

	/** Создаёт намерение для загрузки плейлиста из файла. */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = 
			new Intent("com.braralio.radio.Radio257850.PlaylistManager.action.LOAD", null, 
					context, Radio257850_PlaylistManager.class);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", fileName);

		// A maximum age of zero makes loadPlaylist accept the file however old it is. A LOAD
		// intent without this extra gets a one-day limit instead.
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	// нестатическая часть
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// onStartCommand runs on the main thread while onHandleIntent may be busy on the
			// worker, so cancellation takes effect here at once instead of waiting in the queue.
			// The CANCEL intent is still passed on and later reaches onHandleIntent, where it does
			// nothing.
			if ("com.braralio.radio.Radio257850.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				this.cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is in the middle of saving is left alone. Only a running or pending load
		// is marked cancelled, while a live expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null)
			{
				if (playlistFile.isRunning() || playlistFile.isPending())
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.braralio.radio.Radio257850.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra(
						"com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				
				if (fileName != null && !"".equals(fileName))
				{
					// loadPlaylist sets the final load status itself. A cancelled load returns
					// null and is caught by the check below.
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					
					// проверяем, не была ли загрузка отменена
					if (cancelled || 
							(playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						if (playlist != null) // загрузка удалась
						{
							if (playlist != null)
							{
								Intent newIntent = new Intent();
								newIntent.setAction("com.braralio.radio.Radio257850.PlaylistManager.broadcast.PLAYLIST_LOADED");
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes the static current playlist before the
								// broadcast goes out, so a receiver of PLAYLIST_LOADED can already
								// fetch it with getCurrentPlaylist.
								Radio257850_PlaylistManager.setCurrentPlaylist(playlist);
								newIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", fileName);
								newIntent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(newIntent);
							}
						}
						else // загрузка не удалась
						{
							Intent newIntent = new Intent();
							newIntent.setAction("com.braralio.radio.Radio257850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status loadPlaylist left behind, such as NOT_FOUND,
							// STALE or ERROR_LOADING.
							newIntent.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", status.name());
							newIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(newIntent);
						}
					}
				}
				else
				{
					// A null or empty file name fails at once, and broadcastError leaves out a
					// null name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.braralio.radio.Radio257850.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist sourcePlaylist = Radio257850_PlaylistManager.getCurrentPlaylist();
				
				if (sourcePlaylist != null)
				{
					String sourcePlaylistId = sourcePlaylist.id;
					boolean saveAfterExpanding = false;
					
					// Each resource id defaults to 0 when its extra is absent.
					int resId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", 
							0);
					int descriptionsId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String fileName = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
					// Saving is chained only when requested and the name is not empty. A null name
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(fileName) && 
							intent.getBooleanExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
									false))
					{
						saveAfterExpanding = true;
					}
					
					Playlist playlist = null;
					Resources res;
					
					// A CANCEL received before this point stops the expansion before any resource
					// array is read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else
					{
						res = this.getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null)
							{
								String[] originFiles = res.getStringArray(resId);
								String[] originTitles = res.getStringArray(titlesId);
								String[] originDescriptions = res.getStringArray(descriptionsId);
								String[] originTrackTypes = res.getStringArray(trackTypesId);
								
								// переносим свойства исходного плейлиста в развёртыватель
								Playlist.PlaylistExpander currentExpander = expander;
								// The source playlist's track arrays go on the expander before
								// expand receives the resource arrays.
								currentExpander.trackSources = sourcePlaylist.trackSources;
								currentExpander.trackNames = sourcePlaylist.trackNames;
								currentExpander.trackDescriptions = sourcePlaylist.trackDescriptions;
								currentExpander.trackTypes = sourcePlaylist.trackTypes;
								
								playlist = currentExpander.expand(
										originFiles, originTitles, originDescriptions, originTrackTypes)
										.build();
							}
						}
					}
					
					// The expander may be cancelled from onStartCommand or onDestroy while expand
					// runs. In that case the cancellation outcome replaces any result that was
					// built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}
					
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the source playlist, not the expanded one,
						// before the current playlist is replaced.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
						if (playlist != null)
						{
							Intent newIntent = new Intent();
							newIntent.setAction("com.braralio.radio.Radio257850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio257850_PlaylistManager.setCurrentPlaylist(playlist);
							newIntent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						
						// savePlaylist moves the status on from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error carries
					// neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.braralio.radio.Radio257850.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				String fileName = 
					intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
				
				// A null current playlist, or a null or empty name, ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(Radio257850_PlaylistManager.getCurrentPlaylist(), fileName);
			}
			else if ("com.braralio.radio.Radio257850.PlaylistManager.action.CANCEL".equals(action))
			{
				// отмена обрабатывается в onStartCommand
			}
		}
	}
	
	/** Читает плейлист из файла в фоновом режиме. */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// Для выполнения загрузки файла создаём объект-загрузчик,
		// видимый внутри класса-сервиса.
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null)
		{
			try
			{
				// The clock is read before the load, so the age is measured from the time of the
				// request, not from when reading finished.
				long currentMillis = System.currentTimeMillis();
				
				playlistFile.load(this, fileName);
				// A failed load keeps ERROR_LOADING and returns null. A cancelled load also
				// returns null, with the status still LOADING.
				if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// If the timestamp is one hour earlier, the age is 3600000 ms, which is under the
					// default limit of 86400000.
					long actualMillis = currentMillis - playlistFile.timestamp;
					
					// A limit of zero or less accepts any age. A negative age, where the timestamp is
					// later than the request time, counts as stale.
					if (maxAgeMillis <= 0L || 
							(actualMillis >= 0L && actualMillis <= maxAgeMillis))
					{
						// Example: createLoadIntent passes 0, so a file saved a week earlier is
						// still taken and marked FRESH.
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException and must be caught first to
				// get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/** Сохраняет плейлист в файл в фоновом режиме. */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean success = false;
		// A null playlist, or a null or empty name, skips straight to the error handling below.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Создаём объект для сохранения файла, видимый внутри класса-сервиса.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null)
			{
				try
				{
					// SAVED and PLAYLIST_SAVED follow only if save returns without an IOException.
					// If it throws, success stays false.
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("com.braralio.radio.Radio257850.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(intent);
					
					success = true;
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
		// Reached both for bad arguments and for a failed save, and both end as ERROR_SAVING with
		// an ERROR broadcast.
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	// методы для организации связи, оповещения об изменении статуса,
	// рассылки широковещательных сообщений и т.п.
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		// установим статус в preferences
		SharedPreferences prefs = getSharedPreferences("com.braralio.radio.Radio257850.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", 
						newStatus.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as this method returns.
				editor.commit();
			}
		}
	}

	// посылает широковещательное сообщение об ошибке,
	// указывая код статуса, имя файла и идентификатор плейлиста.
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.braralio.radio.Radio257850.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field at the time of the call, so each caller sets the matching error
		// status before calling.
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
		{
			intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
