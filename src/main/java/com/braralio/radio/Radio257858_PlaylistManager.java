/*
 * Runs playlist loading, expanding and saving on a background worker, one queued intent at a time,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches LOAD, EXPAND and
 * SAVE to loadPlaylist, the expander and savePlaylist. Each step records its state with setStatus,
 * which keeps it in a field and in shared preferences so the static query methods can read it from
 * other components. The current playlist lives in a static field that successful loads and
 * expansions replace and that SAVE writes out. CANCEL is handled in onStartCommand on the main
 * thread, which flags cancellation, stops the running loader or expander and stops the service.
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

public class Radio257858_PlaylistManager extends IntentService
{
	/**
	 * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
	 * broadcast read it, so the status must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every instance and caller. LOAD and EXPAND replace it on success, SAVE writes it
	 * out, and the static accessors read or set it directly.
	 */
	private static Playlist sharedPlaylist = null;

	// Флаг отмены
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
	 * loader or expander the worker thread last stored here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Created in onCreate, so it is available to every broadcast sent from onHandleIntent.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Radio257858_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Radio257858_PlaylistManager");
	}

	static Intent createLoadIntent(Context caller, String filename)
	{
		// Загрузка плейлиста с заданным именем файла
		Intent intentPlaylistLoad = new Intent("com.braralio.radio.Radio257858.PlaylistManager.action.LOAD", null, caller, Radio257858_PlaylistManager.class);
		intentPlaylistLoad.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
		// A zero maximum age turns the age check in loadPlaylist off, so loads started with this
		// intent never end as STALE. The one-day default in onHandleIntent applies only when the
		// extra is absent.
		intentPlaylistLoad.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intentPlaylistLoad;		
	}
	
	/**
	 * Returns null when the read is cancelled, fails, is stale or the file is missing. A cancelled
	 * read leaves the status at LOADING, and onHandleIntent then decides what to report; a failed
	 * one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String FILENAME, long MAX_AGE_MILLISECS)
	{
		Playlist playlist = null;

		// Создаём загрузчик плейлиста
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The time is taken before the read, so a slow read does not add to the measured
				// age of the file.
				long currentTime = System.currentTimeMillis();

				// Загружаем плейлист из файла с соответствующим именем
				loader.load(this, FILENAME);
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				// Загрузка отменена или не удалась
				if (loader.isCancelled() || loader.hasFailed())
				{
					return playlist;
				}	
				
				// Возраст сохранённого плейлиста
				long elapsed = currentTime - loader.timestamp;
				
				// Если задан максимальный возраст
				if (MAX_AGE_MILLISECS > 0)
				{
					// Если время сохранения в будущем (часы были переведены)
					// или файл сохранён слишком давно, плейлист устарел
					if (elapsed < 0 || elapsed > MAX_AGE_MILLISECS)
					{
						// Example: a file saved 90000000 ms ago, checked against a one-day limit
						// of 86400000, gives an elapsed time above the limit and so STALE. A
						// timestamp ahead of the clock gives a negative elapsed time and is also
						// stale.
						setStatus(PlaylistStatus.STALE);
						
						// Игнорируем файл плейлиста, возвращаем нулл
						return null;							
					}
				}

				// Загружаем необходимый инстанс класса Playlist
				playlist = loader.getPlaylist(this);

				// Отображаем, что загрузка прошла успешно
				setStatus(PlaylistStatus.FRESH);
				
				// The audio service is told about the playlist here, before onHandleIntent checks
				// for cancellation and before the shared playlist is replaced.
				com.braralio.radio.AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// Файл плейлиста не найден
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			}
			catch (IOException e)
			{
				// Возникла ошибка чтения из потока
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}

		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when nothing has been stored
	 * yet. valueOf fails if the stored text matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Статус читается из настроек, только если он там сохранён
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("com.braralio.radio.Radio257858.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}
	
	/**
	 * Actions and broadcasts start with this prefix. Extras use the shorter
	 * "com.braralio.radio.PlaylistManager." prefix instead.
	 */
	static public String getPackagePrefix()
	{
		return "com.braralio.radio.Radio257858.PlaylistManager.";
	}

	/**
	 * Replaces the shared playlist outright; a later SAVE writes whatever is stored here.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio257858_PlaylistManager.sharedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null filename or an empty filename goes straight to ERROR_SAVING and
		// an error broadcast, which may then carry no filename.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Set here as well because EXPAND reaches this method without passing through the SAVE
			// branch, and onDestroy relies on SAVING to leave the loader running.
			setStatus(PlaylistStatus.SAVING);

			// The new loader wrapping the playlist replaces the field, so onDestroy and a cancel
			// act on the saving loader rather than an earlier one.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				// Попытка сохранения плейлиста в файл
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.braralio.radio.Radio257858.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
				
				// Returning here keeps a successful save from falling through to the error path
				// below.
				return;
			}
			catch (IOException e)
			{
				// After an I/O failure, control falls through to the shared error path.
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * Writes the status to the field and, through commit, synchronously to preferences, so the
	 * static query methods see it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences preferences = this.getSharedPreferences("com.braralio.radio.Radio257858.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status field, so callers set the failure status
	 * first. The filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction("com.braralio.radio.Radio257858.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistID != null)
		{
			intent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return Radio257858_PlaylistManager.sharedPlaylist;
	}
	
	/**
	 * These queries read the persisted status, not the service field. They work from any component
	 * and report the last status written, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Не останавливаем во время сохранения
		if (status != PlaylistStatus.SAVING)
		{
			// The loader is cancelled by setting its state directly, as in onStartCommand, and
			// only when it is running or pending.
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Останавливаем расширитель, как и загрузчик, если он запущен
		if (expander != null)
		{
			// Unlike the loader, the expander is cancelled regardless of the current status.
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
			final String action = intent.getAction();
			
			if ("com.braralio.radio.Radio257858.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// read.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
				// Максимальный допустимый возраст сохранённого плейлиста
				long maxAge = intent.getLongExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A missing or empty filename skips the read and reports ERROR_LOADING through an
				// error broadcast.
				if (filename != null && !"".equals(filename))
				{
					// Загружаем необходимый инстанс класса Playlist
					Playlist playlist = loadPlaylist(filename, maxAge);

					// The service flag, a cancelled loader or a cancelled expander each send
					// control to the cancel path, even when a playlist was read. cancelled is
					// never cleared within this instance.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction("com.braralio.radio.Radio257858.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The loaded playlist becomes the shared one only after
								// cancellation has been ruled out.
								sharedPlaylist = playlist;

								playlistLoadedIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);
								playlistLoadedIntent.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

								broadcaster.sendBroadcast(playlistLoadedIntent);
							}
						}
						else
						{
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction("com.braralio.radio.Radio257858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// STATUS tells receivers why the load produced nothing, such as
							// NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist.
							playlistNotLoadedIntent.putExtra("com.braralio.radio.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoadedIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", filename);

							broadcaster.sendBroadcast(playlistNotLoadedIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			}
			else if ("com.braralio.radio.Radio257858.PlaylistManager.action.EXPAND".equals(action))
			{
				// EXPAND works on the current shared playlist and fails with ERROR_EXPANDING when
				// none is set.
				setStatus(PlaylistStatus.EXPANDING);

				// Расширим
				Playlist playlist = sharedPlaylist;

				if (playlist != null)
				{
					String parentPlaylistId = playlist.id;
					Playlist expandedPlaylist = null;

					// Each resource ID defaults to 0 when its extra is absent, so the caller must
					// supply all four array IDs.
					int filesId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// Сохраняем после расширения, если имя файла не пустое и задан флаг сохранения
					String filename = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a filename that is not empty. A missing
					// filename still passes this test and then ends in ERROR_SAVING inside
					// savePlaylist.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// Сначала смотрим на отмену
					if (cancelled)
					{
						// A cancel that arrived before expansion started stops here, with the
						// original playlist's id in the error.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = getResources();

							if (resources != null)
							{
								// Собственно, само расширение
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

								if (expander != null)
								{
									// Считываем ссылки, названия, описания и типы треков
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId);
									String[] types = resources.getStringArray(typesId);

									// Переносим параметры исходного плейлиста
									expander.trackSources = playlist.trackSources;
									// The expander is seeded with the parent's track arrays before
									// expand receives the arrays read from resources.
									expander.trackNames = playlist.trackNames;
									expander.trackDescriptions = playlist.trackDescriptions;
									expander.trackTypes = playlist.trackTypes;
									
									// Пытаемся расширить плейлист
									expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
								}
							}
						}
					}

					// Если мы отменили действие в середине расширения, мы не можем помещать какие-либо
					// плейлисты вообще
					if (expander != null && expander.isCancelled())
					{
						// A cancel during expansion discards any built playlist, so the shared
						// playlist stays the parent. The error names the parent id captured before
						// expanding.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, parentPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// The audio service receives the parent playlist, before the shared
						// playlist is replaced below.
						com.braralio.radio.AudioService.onPlaylistExpanded(playlist);						
						
						if (expandedPlaylist != null)
						{
							Intent intentPlaylistExpanded = new Intent();
							intentPlaylistExpanded.setAction("com.braralio.radio.Radio257858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

							// Расширенный плейлист становится общим
							sharedPlaylist = expandedPlaylist;

							intentPlaylistExpanded.putExtra("com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							broadcaster.sendBroadcast(intentPlaylistExpanded);
							
						}

						if (save)
						{
							// The save runs after the expanded broadcast, so receivers see
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or a saving error.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						// Reached when resources or the expander were unavailable, or when the
						// build returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlist.id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if ("com.braralio.radio.Radio257858.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.FILENAME");
				// Writes whatever shared playlist is current. With none set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			}
			else if ("com.braralio.radio.Radio257858.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Здесь обрабатываем действие отмены
			if ("com.braralio.radio.Radio257858.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				// Cancellation is handled here because onStartCommand runs at once on the main
				// thread, while onHandleIntent would only see CANCEL after the running intent
				// finished.
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf ends the service, and onDestroy then repeats the loader and expander
				// cancellation.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, and its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
