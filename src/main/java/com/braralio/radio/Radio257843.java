/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with a second bound AudioCacheService for downloads and cache records. Building, loading,
 * expanding and saving the playlist are handed to Radio257843_PlaylistManager via startService
 * intents; the results come back as local broadcasts that PlaylistManagerReceiver uses to swap in
 * the new playlist and merge it into the service. onStart binds both services and registers three
 * receivers, and onStop saves, unbinds and unregisters them, so service calls only work between
 * those two callbacks. Ringtone-style context actions keep their pending choice in two permission
 * fields across the permission prompts and the system settings screen. Track details are fetched
 * in the background while a progress dialog is up, then shown in a second dialog.
 */
package com.braralio.radio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's click and context-menu callbacks, so a tapped row reaches playTrack and
 * a long-pressed row reaches onCreateItemContextMenu. The group id chosen there names the action
 * and the item id carries the row index, and onContextItemSelected decodes both.
 */
public class Radio257843 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * The track-info strings for dialog 2. setTrackInfo fills them, onPrepareDialog shows them,
	 * and they pass through the instance-state bundle so a recreated activity can show the dialog
	 * again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Saved and restored under the key "LastBad7Html". When a live-stream track's uri equals this
	 * value, the stream info fetch is skipped and the dialog shows empty info.
	 */
	volatile String lastBadHtml;

	/**
	 * The track whose info is being fetched. onContextItemSelected sets it before showDialog(3),
	 * and onPrepareDialog uses it to start the fetch. Finishing or cancelling the fetch clears it.
	 * It is saved as a Parcelable, so an activity recreated mid-fetch shows the progress dialog
	 * again.
	 */
	AudioItem pendingTrack;
	/**
	 * The running fetch task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask infoTask;
	boolean showingTrackInfo;
	/**
	 * The vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it,
	 * onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for each new track.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * onStart overwrites this from PodcastPreferences. The intents sent to the audio service pass
	 * player type 3 regardless of it.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The context-menu choice (1 ringtone, 2 notification, 3 alarm) waiting on a permission,
	 * paired with the row index below. -1 means nothing is pending. Every denial, cancel or
	 * completion resets both fields together.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;

	private static boolean defaultFlag = true;
	/**
	 * Static, so all instances share a single checker for isParentReachable.
	 */
	private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the track resources need expansion by the playlist manager. refreshNeeded keeps
	 * the refresh menu item in the menu. Both are saved and restored with the instance state.
	 */
	private boolean playlistExpandable;
	private boolean refreshNeeded;

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this,"material");
	}

	@Override
	public String [] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * -1 until onCreate fills it from StationNames.getDefaultId. It is then passed to
	 * StationNames.getName to build the fallback share text when nothing else is available.
	 */
	int defaultColor = -1;
	private Playlist playlist;
	private CacheTask playlistLoader;

	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on. With these initial values a row offers only track info and
	 * share.
	 */
	private boolean ringtoneEnabled = false;

	private PlaylistManagerReceiver playlistReceiver;
	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Set when stopRefreshAnimation runs before the options menu exists. onCreateOptionsMenu
	 * replays it once the refresh item is found, and it survives recreation through the instance
	 * state.
	 */
	private boolean progressRunning;
	/**
	 * When true, the first row plays as soon as both the playlist and the service are available.
	 * It is cleared after use so it fires once.
	 */
	private boolean autoPlayFirst;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The last text written to the title view. Stop handling compares it with the no_track
	 * placeholder, and it is saved so the title can be restored after recreation.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private MenuItem refreshItem;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	private int toolbarColor;

	/**
	 * The tint for the control icons and texts. applyToolbarColor replaces it with a color from
	 * the theme or from the toolbar swatch.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int themeColorAlt = 0xDFFFFFFF;

	private boolean blinkVisible = false;

	/**
	 * Created with no Looper argument, so it posts to the looper of the thread that built the
	 * activity. showTrackInfo and onPrepareDialog use it to run dialog work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * A single Toast is reused, so quick toggles replace its text instead of queueing a new toast
	 * each time.
	 */
	private Toast toast = null;

	/**
	 * serviceBinding marks a bindService call that has not yet connected, which stops onStart and
	 * playTrack from binding a second time. onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Taken from the "AutoPlayTrack" extra on a fresh start only. It is consumed once, by
	 * whichever of the service connection and refreshPlaylistView first has both a playlist and a
	 * service, and then reset to -1.
	 */
	private int autoPlayIndex = -1;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
	 */
	private boolean retainingInstance = false;

	/**
	 * Connection to the playback service. On connect it decides who owns the playlist and runs any
	 * pending autoplay request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service object comes through the binder's serviceRef, and the code below checks
			// the result for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// If the service is already paused on our playlist, the time view starts blinking
			// again after a reconnect.
			if (audioService != null && isPlayingOurPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused) && blinker != null)
				blinker.start();

			// make sure our copy of the playlist is used by the service
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service adopts our playlist. If the service holds a matching playlist,
				// we adopt the service's object so the activity, service and adapter share one
				// current index and player state. An unrelated service playlist is left untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
					if (playlist.matches(servicePlaylist))
					{
						// merge playlists
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}

				// A pending row index takes priority over autoPlayFirst. Both are cleared so
				// autoplay fires only once per request.
				if (autoPlayIndex >= 0)
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayFirst = false;
				}
				else
					if (autoPlayFirst)
					{
						playTrack(0);
						autoPlayFirst = false;
					}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Switches the cache service to "audio_cache.dat" first, then calls mergeAndDelete with
		// this activity's own cache file, so the merge runs against the switched cache.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.changeCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio257843_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The loader reference is dropped along with the binding.
			playlistLoader = null;
		}
	};

	// toggles the visibility of the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each tick applies blinkVisible and then inverts it, so the current time alternates
		// between visible and invisible at the timer's interval.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts sent by SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.braralio.radio.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Handles the playlist manager's result broadcasts. LOADED adopts the new playlist, merges it
	 * into the service and saves it. NOT_LOADED starts an expansion from the resources. EXPANDED
	 * adopts and merges the result and collapses the refresh view. ERROR parses a status extra.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String statusName = null;
			PlaylistStatus status = null;

			// wasPlaying is true when the service has no playlist or one matching the old
			// playlist. Only then is the service re-pointed at the new object below.
			if ("com.braralio.radio.Radio257843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Assume that if the service's playlist is different from the one we're processing here, then it isn't playing
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Repeat is set to OFF for every newly received playlist, while shuffle keeps the
				// order that getPlaybackOrder reads from preferences.
				Playlist.RepeatMode saveRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode savePlaybackOrder = getPlaybackOrder();

				// The manager hands its result over through a static slot, not through intent
				// extras.
				Playlist newPlaylist = Radio257843_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = saveRepeatMode;
					playlist.shuffleMode = savePlaybackOrder;

					// compare to activity's playlist but target service playlist
					mergeServicePlaylist(playlist, audioService);
					// The view is refreshed after the merge, so the adapter shows the current
					// index copied from the service.
					refreshPlaylistView();

					// Writes the loaded playlist back out through a SAVE intent. savePlaylist
					// fills the manager's slot with the new playlist first.
					savePlaylist();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingOurPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused) && blinker != null)
						blinker.start();
				}
			}
			else
				if ("com.braralio.radio.Radio257843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
					// No saved playlist could be loaded, so a fresh expansion is requested from
					// the track resources. It answers with PLAYLIST_EXPANDED or ERROR.
					expandPlaylist();
				}
				else
					if ("com.braralio.radio.Radio257843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
					{
						// Assume that if the service's playlist is different from the one we're processing here, then it isn't playing
						boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
						Playlist.RepeatMode saveRepeatMode = Playlist.RepeatMode.OFF;
						Playlist.ShuffleMode savePlaybackOrder = getPlaybackOrder();
						Playlist newPlaylist = Radio257843_PlaylistManager.getCurrentPlaylist();

						if (newPlaylist != null)
						{
							playlist = newPlaylist;
							playlist.repeatMode = saveRepeatMode;
							playlist.shuffleMode = savePlaybackOrder;
							// compare to activity's playlist but target service playlist
							mergeServicePlaylist(playlist, audioService);
							refreshPlaylistView();

							if (wasPlaying)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 3;
							}
						}

						// Collapses the refresh action view that expandPlaylist expanded through
						// stopRefreshAnimation. This runs whether or not a playlist came back.
						startRefreshAnimation();
					}
					else
						if ("com.braralio.radio.Radio257843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
						{
						}
						else
							if ("com.braralio.radio.Radio257843.PlaylistManager.broadcast.ERROR".equals(action))
							{
								statusName = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");

								if (statusName != null)
								{
									// Enum.valueOf throws IllegalArgumentException when the extra
									// is not a PlaylistStatus name.
									status = PlaylistStatus.valueOf(statusName);

									switch (status)
									{
										case ERROR_LOADING:
										case ERROR_SAVING:
											break;

										// A failed expansion also collapses the refresh view, so
										// the indicator does not stay open.
										case ERROR_EXPANDING:
											startRefreshAnimation();
											break;

										default:
											break;
									}
								}
							}
		}
	}

	@Override
	public final void onItemClick(int trackIndex)
	{
		// Negative indices such as RecyclerView.NO_POSITION (-1) are ignored.
		if (trackIndex < 0)
			return;

		playTrack(trackIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id is the row index. The header falls back to a generic title when the row has no
	 * item, and in that case no info entry is added.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also requires telephony, matching the check that setAsSound
			// repeats before starting the service.
			if (ringtoneEnabled &&
				hasTelephony())
				menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	private int lastRotation = -1;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio257843_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A named preference file that holds PLAYLIST_MODE and REPEAT_MODE. The list scroll position
	 * uses getPreferences(MODE_PRIVATE), a separate per-activity file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.braralio.radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Checks the saved PLAYLIST_MODE preference first, then the activity's playlist, then the
	 * service, and finally falls back to SEQUENTIAL. A stored name that is not a ShuffleMode
	 * constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode playbackOrder = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);

		if (savedMode != null)
			playbackOrder = Playlist.ShuffleMode.valueOf(savedMode);

		if (playbackOrder == null)
		{
			if (playlist != null)
				playbackOrder = playlist.shuffleMode;
			else
				if (audioService != null)
					playbackOrder = audioService.getShuffleMode();
				else
					playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return playbackOrder;
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value, including the group numbers 1 to 3 used by the context menu.
	 */
	private String getSoundTypeName(int soundType)
	{
		String typeName = null;

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return typeName;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports that
		// there is none.
		return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSettings()
	{
		boolean able = true;

		// Below API 23 the method always returns true. From API 23 on, Settings.System.canWrite
		// decides.
		if (Build.VERSION.SDK_INT >= 23)
			able = Settings.System.canWrite(this);

		return able;
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, then appends a space and the
	 * uri when the item's uri is shareable. For example, title "Song", empty album, artist "Band"
	 * and year "1999" give "Song (Band, 1999)". Without a title the text is the uri alone. The
	 * result always goes through the listening_to format.
	 */
	private String buildListeningText(AudioItem item)
	{
		String listeningText = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null &&
				title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					// song title (album, artist, year)

					title += " (";

					if (hasAlbum)
					{
						title += album;

						if (hasArtist)
							title += ", " + artist;

						if (hasYear)
							title += ", " + year;
					}
					else
						if (hasArtist)
						{
							title += artist;

							if (hasYear)
								title += ", " + year;
						}
						else
							if (hasYear)
								title += year;

					title += ")";
				}

				// The uri is appended only when hasShareableUri allows it.
				if (item.hasShareableUri())
				{
					if (title.length() > 0)
						title += " ";

					title += item.uri;
				}

				listeningText = title;
			}
			else
			{
				String itemUri = item.uri;

				if (itemUri != null &&
					itemUri.length() > 0)
					listeningText = item.uri;
			}
		}

		return getString(R.string.listening_to, listeningText);
	}

	/**
	 * Expands the refresh item's action view. Before the menu exists it only sets progressRunning,
	 * and onCreateOptionsMenu later calls this again once refreshItem is found.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressRunning = false;
		}
		else
			progressRunning = true;
	}

	/**
	 * Collapses the refresh item's action view and clears the pending flag.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		progressRunning = false;
	}

	/**
	 * Returns false for null and true for any other value that differs from lastBadHtml.
	 */
	private boolean differsFromLastBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Returns false when the cache service is unbound or the name is null or empty. Otherwise it
	 * resolves the name to a path through the service and checks that the file exists.
	 */
	private boolean cacheFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	void showTrackInfo(final AudioItem track, final ShoutcastInfo info)
	{
		// Clearing the task and pendingTrack right away means a recreation after this point does
		// not start the fetch again.
		infoTask = null;
		pendingTrack = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Posted to the handler, so the progress dialog is removed and the info dialog
					// shown on the handler's looper. removeDialog(3) discards the progress dialog,
					// so the next showDialog(3) builds a new one.
					removeDialog(3);
					setTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadHtml(track.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;

		// ShoutcastInfo.empty() is compared by reference. Any other non-null info adds a status
		// block with five lines: online or offline, current and unique listeners, peak, maximum
		// and bitrate.
		if (info != null && info != ShoutcastInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			// A non-empty song title is placed after a blank line, so item "Station" with song
			// "Tune" gives "Station", an empty line, then "Tune".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

			shoutcastText = new StringBuilder()
				.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
				.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always cleared here, so onPrepareDialog hides those three
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the mode to the service and to the activity's playlist, stores it under REPEAT_MODE
	 * with a synchronous commit, and shows the message as a toast when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences saveState = getPrefs();

		if (saveState != null)
		{
			SharedPreferences.Editor editor = saveState.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null &&
			message.length() > 0)
			showToast(message);
	}

	/**
	 * The parameter shadows the field: the service's list is compared with the field as an object
	 * and with the parameter by id. If the service holds an unrelated playlist, this returns early and the
	 * service keeps it. Otherwise the service's current position and player state are copied over,
	 * and the parameter becomes the service's playlist.
	 */
	private void mergeServicePlaylist(Playlist playlist, AudioService audioService)
	{
		if (playlist != null && audioService != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				// When the service already holds this activity's own playlist object, the index
				// search is skipped and only the player state is copied.
				if (servicePlaylist != this.playlist)
				{
					if (!servicePlaylist.matches(playlist))
						return;

					int currentTrack = servicePlaylist.getCurrentIndex();

					// The service's stored index is trusted only if it is set and its item matches
					// the service's current item. Otherwise the current item is found in the
					// parameter by object first, then by uri.
					if (currentTrack == -1 || !servicePlaylist.getItem(currentTrack).matches(audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							currentTrack = playlist.indexOf(currentItem);

							if (currentTrack == -1)
								currentTrack = playlist.indexOfUri(currentItem.uri);
						}
						else
							currentTrack = -1;
					}

					// When both lookups return -1 the parameter's own index is kept.
					if (playlist.isValidIndex(currentTrack))
						playlist.setCurrentIndex(currentTrack);
				}

				// The player state is copied from the service so the rows show the service's
				// playback status.
				playlist.playerState = audioService.getState();
			}

			// Now put the activity's playlist into the service's memory
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Starts a rebuild of the playlist from the track resource arrays. The playlist manager
	 * answers with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Context appContext = getApplicationContext();

		Intent expandIntent = new Intent("com.braralio.radio.Radio257843.PlaylistManager.action.EXPAND", null, appContext, Radio257843_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.folder = "Radio257843/radio_playlist_974051_650123_257843";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		// The empty playlist carries the folder, source, shuffle and repeat settings. It goes into
		// the manager's static slot before the intent is sent, and the manager fills it from the
		// resource ids in the extras.
		Playlist newPlaylist = builder.build();

		Radio257843_PlaylistManager.setCurrentPlaylist(newPlaylist);

		expandIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257843_track_files);
		expandIntent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257843_track_titles);
		expandIntent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257843_track_descriptions);
		expandIntent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257843_track_types);
		expandIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257843_playlist.json");
		// The manager is asked to save the result to Radio257843_playlist.json once expansion
		// ends.
		expandIntent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// Expands the refresh action view, which stays open until the EXPANDED or ERROR_EXPANDING
		// broadcast collapses it.
		stopRefreshAnimation();
	}

	/**
	 * Asks the manager to read Radio257843_playlist.json. The age limit is passed through
	 * unchanged: onCreate passes 0 when restoring track info and a day otherwise. The result
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.braralio.radio.Radio257843.PlaylistManager.action.LOAD", null, this, Radio257843_PlaylistManager.class);

		loadIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257843_playlist.json");
		loadIntent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(loadIntent);
	}

	/**
	 * Creates the adapter on the first call and swaps its playlist on later calls, then scrolls to
	 * the saved "listIndex". It also runs any pending autoplay request.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257843));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences saveState = getPreferences(MODE_PRIVATE);

		if (saveState != null)
		{
			int listIndex = saveState.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Autoplay needs both a playlist and a service. Without them the request stays pending for
		// the service connection to handle.
		if (playlist == null || audioService == null)
			return;

		if (autoPlayIndex >= 0)
		{
			boolean same_playlist = playlist.matches(audioService.getPlaylist());

			// The request plays if the service is active, or if it is paused on a different
			// playlist. A pause on our own playlist is left alone. The index is cleared either
			// way.
			if (audioService.isActive() || (audioService.isPaused() && !same_playlist))
				playTrack(autoPlayIndex);

			autoPlayIndex = -1;
		}
		else
			if (!autoPlayFirst)
				return;
			else
			{
				boolean same_playlist = playlist.matches(audioService.getPlaylist());

				if (audioService.isActive() || (audioService.isPaused() && !same_playlist))
					playTrack(0);
			}

		autoPlayFirst = false;
	}

	/**
	 * Stores the first fully visible row under "listIndex" in the per-activity preferences,
	 * together with the player state and current index. It does nothing before the layout manager
	 * exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION (no fully visible row, for example an empty list) is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences saveState = getPreferences(MODE_PRIVATE);

			if (saveState != null)
			{
				SharedPreferences.Editor editor = saveState.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Gates most UI updates: service broadcasts and button state only apply while the service's
	 * playlist matches ours.
	 */
	private boolean isPlayingOurPlaylist()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist and a valid
	 * item, that the item is not a live stream, and that the device has telephony when a ringtone
	 * is requested. Each failed check shows its own toast. Otherwise SetRingtoneService is
	 * started, and its result broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsSound(int itemIndex, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Cannot set Live Stream as ring tone

						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						else
						{
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

							setRingtoneIntent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", soundType);

							startService(setRingtoneIntent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * OK and Cancel share one listener, which tells them apart through the which argument. The
	 * cancel listener handles back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending choice, then asks the user. OK opens the system write-settings screen for
	 * this package with request code 50, and onActivityResult resumes from there. Any other
	 * outcome clears the choice.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					switch(i)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

							intent.setData(Uri.parse("package:com.braralio.radio"));

							startActivityForResult(intent, 50);
						}
						break;

						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							break;

						default:
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					permissionRequestCode = -1;
					permissionItemIndex = -1;
				}
			});
	}

	/**
	 * If storage permission is already granted, setAsSound runs at once and the choice is cleared.
	 * Otherwise the runtime request is made, with an explanation dialog first when the system asks
	 * for a rationale. The request code doubles as the permission request code, so
	 * onRequestPermissionsResult can map it back to a sound type.
	 */
	private void requestSoundPermission(int requestCode, int itemIndex)
	{
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;

		// request runtime permission for android 6 and later

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							switch(i)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The field holds the same value as the requestCode parameter,
									// since it was set on entry.
									ActivityCompat.requestPermissions(Radio257843.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionItemIndex = -1;
									break;

								default:
									permissionRequestCode = -1;
									permissionItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							permissionRequestCode = -1;
							permissionItemIndex = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
		{
			// permission was already granted, allow the operation

			switch(requestCode)
			{
				case 1:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	/**
	 * Code 50 is the return from the write-settings screen. If writing is now allowed and a choice
	 * is pending, the storage-permission step runs. Otherwise the choice is dropped. Every code is
	 * also passed on to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1 && permissionItemIndex != -1)
						requestSoundPermission(permissionRequestCode, permissionItemIndex);
				}
				else
				{
					permissionRequestCode = -1;
					permissionItemIndex = -1;
				}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands the activity's playlist to the service and starts it at the playlist's current
	 * index, or 0 without a playlist. Pause and stop forward the service's own action strings. All
	 * three need a bound service.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		switch (view.getId())
		{
			case R.id.play:
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);

					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

			case R.id.pause:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;

			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;

			case R.id.prev:
			{
				// While the service plays our playlist, prev and next are forwarded to it.
				// Otherwise only the local playlist's cursor moves and the list redraws; no
				// playback starts.
				if (isPlayingOurPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

			case R.id.next:
			{
				if (isPlayingOurPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

			case R.id.indicator_shuffle:
			{
				// The toggle reads the saved order, so it flips whatever getPlaybackOrder reports,
				// not only the activity's playlist.
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				switch(repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
			break;
		}
	}

	/**
	 * Writes the mode to both the activity's and the service's playlist objects, which may be the
	 * same object. It also saves it under PLAYLIST_MODE, which getPlaybackOrder reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist servicePlaylist = null;

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences saveState = getPrefs();

		if (saveState != null)
		{
			SharedPreferences.Editor editor = saveState.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null &&
			message.length() > 0)
			showToast(message);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row index placed there by onCreateItemContextMenu. -1 marks an entry
		// that is not a row action and goes to super.
		int trackIndex = item.getItemId();

		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case 6:
				// track info
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);

					if (track != null)
					{
						track.type.isLiveStream();

						// Only records the track and shows the progress dialog. onPrepareDialog
						// starts the actual fetch.
						pendingTrack = track;
						showDialog(3);
					}
				}
				break;

			case 1:
				if (ringtoneEnabled)
				{
					// When writing system settings is not yet allowed, that permission is
					// requested first. onActivityResult then continues to the storage permission.
					if (canWriteSettings())
						requestSoundPermission(1, trackIndex);
					else
						requestWriteSettingsPermission(1, trackIndex);
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestSoundPermission(2, trackIndex);
					else
						requestWriteSettingsPermission(2, trackIndex);
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestSoundPermission(3, trackIndex);
					else
						requestWriteSettingsPermission(3, trackIndex);
				}
				break;

			case 4:
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null)
						{
							// buildListeningText always returns a formatted string, so the
							// station-name fallback only applies when that result is empty.
							String listeningText = buildListeningText(audioItem);

							if (listeningText.length() == 0)
								listeningText = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;

			case 11:
				// download the track and play it once it is cached
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator. Without
						// distinct codes, PendingIntents whose intents differ only in extras would
						// resolve to the same PendingIntent.
						int playRequestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.braralio.radio.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null)
							playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", currentPlaylist.id);

						playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio257843_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.braralio.radio.extra.TITLE", title);

						// The play intent carries a second PendingIntent that reloads
						// Radio257843_playlist.json through the playlist manager.
						Intent loadIntent = Radio257843_PlaylistManager.createLoadIntent(this, "Radio257843_playlist.json");
						PendingIntent loadSender = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

						playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT", loadSender);

						PendingIntent playSender = PendingIntent.getService(this, playRequestCode, playIntent, 0);

						if (playSender != null)
						{
							// With the cache service bound, the download and the play
							// PendingIntent go straight to it. Otherwise they go in a DOWNLOAD
							// intent with AUTOPLAY set and the PendingIntent under
							// AUTOPLAY_INTENT.
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true, playSender);
							else
							{
								Intent cacheIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", playSender);

								startService(cacheIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					else
						return true;
				}
				else
					return true;

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 12:
				// queue a download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					// Live streams and items that are not cacheable are skipped without a message.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.queueDownload(audioItem.uri);
						else
						{
							Intent cacheIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);

							startService(cacheIntent);
						}
					}
				}
				break;

			case 13:
				// cancel a download
				if (playlist != null && audioCacheService != null)
				{
					// Cancelling needs a bound cache service. Otherwise nothing happens.
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;

			case 19:
				// delete a cached file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCache(audioItem.uri);
						else
						{
							Intent cacheIntent = new Intent("com.braralio.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;

			case 16:
				// pause
				boolean playingSame = false;

				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					// Pause and stop only act when this row is the current track of the playlist
					// the service holds.
					playingSame = playlist.matches(servicePlaylist) && playlist.isCurrentIndex(trackIndex);
				}

				if (playingSame)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(pauseIntent);
				}
				break;

			case 17:
				// stop
				boolean playingSameForStop = false;

				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					playingSameForStop = playlist.matches(servicePlaylist) && playlist.isCurrentIndex(trackIndex);
				}

				if (playingSameForStop)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(stopIntent);
				}
				break;

			case 18:
				// stop playback and reset the cached progress
				if (audioService != null && playlist != null)
				{
					boolean reset = false;
					Playlist servicePlaylist = audioService.getPlaylist();

					// If the row is the service's current track, the player is reset and its
					// cached progress set to 0. For any other row only the progress is zeroed,
					// which requires the cache service. The list redraws only when something was
					// reset.
					if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.reset();

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);

						reset = true;
					}
					else
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							reset = true;
						}

					if (reset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrack(trackIndex);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets the playlist's current index, takes the item from the adapter, and returns if there is
	 * none. It then hands our playlist to the service and starts a play intent for the index.
	 * Without a service the index moves but nothing plays.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		AudioItem item = null;
		// recyclerView is assigned in onCreate, so this must not run before then.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter != null)
			item = (AudioItem) ((PlaylistAdapter)adapter).getItem(trackIndex);

		if (item == null)
			return;

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing the cached view makes updatePlaybackUi take its trackTitleView == null
			// branch and write the new now-playing text.
			trackTitleView = null;

			// When not yet bound, the play intent itself is used to bind, and the service
			// connection then finishes the UI update.
			if (serviceBound)
				updatePlaybackUi();
			else
			{
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Only acts while the service holds our playlist. It shows the title and the time ("0:00" when
	 * there is no position or no track), and starts the once-a-second progressUpdater while
	 * playing.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingOurPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int currentPosition = audioService.getPosition();

				if (currentPosition != -1)
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				else
					setCurrentTimeText("0:00");

				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
			else
				setCurrentTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The play and pause buttons are never visible together: pause shows only while our
		// playlist is playing.
		boolean isOurPlaying = (isPlaying && isPlayingOurPlaylist());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setVisibility(isOurPlaying ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setVisibility(isOurPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Records the text in statusText even when the view cannot be found, so it is still saved
	 * across recreation.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Refreshes the time (and the seek bar, when it has been looked up) and posts itself again
	 * after 1000 ms while the service is playing. The chain stops on the first tick after playback
	 * stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();

					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						// A -1 position is passed to the seek bar as is, while the text shows
						// "0:00".
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int currentPosition = audioService.getPosition();

					if (currentPosition != -1)
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					else
						setCurrentTimeText("0:00");

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Inflates the controls into the stub, wires the buttons and the list, restores the saved
	 * instance state, and then picks a playlist source. If the manager is idle, expandable
	 * resources are loaded from the saved file, and others are built directly here. If the manager
	 * is busy, its coming broadcast supplies the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257843_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the stub's own id on the inflated layout, so R.id.music_controls still
			// finds it in onToolbarSwatchReady.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
			defaultColor = StationNames.getDefaultId(this);

		// true when the activity is recreated while track info was being fetched
		boolean restoringTrackInfo = false;

		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress counts as restoring track info even when the dialog
			// itself was not showing.
			if (pendingTrack != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);
		}

		Intent intent = getIntent();

		// Autoplay is read only on a fresh start, so a rotation does not start the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Set to false here on every create.
		autoPlayFirst = false;

		if (!Radio257843_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257843_track_types, R.array.Radio257843_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				// The normal path accepts a saved playlist up to 24 * 60 * 60 * 1000 = 86,400,000
				// ms (one day) old. When track info is being restored, age limit 0 is passed.
				if (!showingTrackInfo && !restoringTrackInfo)
					loadPlaylist(24 * 60 * 60 * 1000);
				else
					loadPlaylist(0);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.folder = "Radio257843/radio_playlist_974051_650123_257843";

				// Non-expandable resources become a playlist right here, and the view is filled
				// without a round trip to the manager.
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio257843_track_files, R.array.Radio257843_track_titles, R.array.Radio257843_track_descriptions, R.array.Radio257843_track_types);

				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();

				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// After recreation, playlistExpandable and refreshNeeded already came from the bundle.
			// Only a fresh start recomputes them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio257843_track_types, R.array.Radio257843_track_files);
				refreshNeeded = playlistExpandable;
			}

			// If an expansion is running, the refresh view is expanded, or marked pending until
			// the menu exists.
			if (Radio257843_PlaylistManager.isExpanding(this))
				stopRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
			lastRotation = display.getRotation();

		// -1 asks applyToolbarColor to take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				// track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Dialog 2 shows track info. OK and cancel both clear showingTrackInfo, so it will
				// not reopen after recreation. Its contents are filled in onPrepareDialog.
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();

			case 3:
				// getting track info
				ProgressDialog progress = new ProgressDialog(this);

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next request builds it afresh.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);

							infoTask = null;
							pendingTrack = null;

							removeDialog(3);
						}
					}
				});

				return progress;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon. When sharing is not shown, the
		// item is removed.
		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item exists only when refreshNeeded is set. A pending progressRunning is
		// replayed now that the item can be found.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (progressRunning)
				stopRefreshAnimation();

		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrack = null;

		if (blinker != null)
		{
			blinker.stop();
		}
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Share and refresh are handled here. The shuffle entries update the mode but report
	 * unhandled, so super.onOptionsItemSelected sees them as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.share:
				String listeningText = "";

				// The service's now-playing text is used unless it is empty or the no_track
				// placeholder. A shareable uri is appended. Without a playing service, the
				// playlist's current item is used, and failing that, the station name.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();

					// skip the placeholder shown when there is no track
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						listeningText = getString(R.string.listening_to, trackTitle);

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null)
					{
						if (audioItem.hasShareableUri())
						{
							if (listeningText.length() > 0)
								listeningText += " ";

							listeningText += audioItem.uri;
						}
					}
				}
				else
					if (playlist != null && playlist.getCurrentIndex() != -1)
						listeningText = buildListeningText(playlist.getCurrentItem());

				if (listeningText.length() == 0)
					listeningText = getString(R.string.listening_to, StationNames.getName(this, defaultColor));

				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(intent);
				break;

			case R.id.refresh:
				// The scroll position is saved before the playlist is rebuilt, so
				// refreshPlaylistView can restore it when the EXPANDED broadcast arrives.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// handled stays false, so the base class also receives the item.
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			// The repeat entries need a playlist. Without one they fall through to super.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;

			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list position and player state each time the activity leaves the foreground.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Runs before each showing of a managed dialog. Dialog 2 is filled from the trackInfo fields,
	 * and dialog 3 starts the fetch for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// track info
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView text;
					View headingView;
					View lineView;

					// The title falls back to track_has_no_title. Each of the other five sections
					// hides its heading, divider and text when its string is empty.
					text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout. A scrollTo before the
							// text is measured would not reach the saved offset.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
				// getting track info
				if (pendingTrack != null)
				{
					final AudioItem currentTrack = pendingTrack;

					// Non-live assets are read through a file descriptor from the APK assets.
					// Other non-live uris go to the remote fetch, and live streams go to the
					// stream fetch unless they match lastBadHtml.
					if (!currentTrack.type.isLiveStream())
					{
						pendingTrack = currentTrack;

						TrackInfoCallback infoListener = new Radio257843TrackInfoCallback(this, currentTrack);

						if (currentTrack.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(infoListener);

							infoTask = assetTask;

							try
							{
								String filePath = currentTrack.uri;
								String audioFolder = playlist != null ? playlist.folder : null;

								// A non-empty playlist folder prefixes the asset path, giving
								// folder + "/" + uri.
								if (audioFolder != null && !"".equals(audioFolder))
									filePath = audioFolder + "/" + filePath;

								assetTask.execute(getAssets().openFd(filePath));
							}
							catch (IOException ex)
							{
								// When the asset cannot be opened, the fetch state is cleared and
								// the fallback is posted in place of a result.
								ex.printStackTrace();

								infoTask = null;
								pendingTrack = null;

								if (handler != null)
									handler.post(new Radio257843TrackInfoFallback(this, currentTrack));
							}
						}
						else
						{
							RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);

							infoTask = remoteTask;
							remoteTask.execute(currentTrack.uri);
						}
					}
					else
					{
						// A live stream matching lastBadHtml skips the network fetch and shows
						// ShoutcastInfo.empty() at once.
						if (differsFromLastBadHtml(currentTrack.uri))
						{
							pendingTrack = currentTrack;

							StreamInfoTask.ResultListener infoListener = new Radio257843StreamInfoListener(this, currentTrack);
							StreamInfoTask streamTask = new StreamInfoTask(infoListener);

							infoTask = streamTask;
							streamTask.execute(currentTrack.uri);
						}
						else
							showTrackInfo(currentTrack, ShoutcastInfo.empty());
					}
				}
				else
					if (handler != null)
					{
						// Shown when the dialog opens with no pendingTrack.
						handler.post(new Radio257843TrackInfoErrorToast(this));
					}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 map to ringtone, notification and alarm for the stored row, and are acted on
	 * only when the first result is granted. The pending choice is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String [] grantedPermissions, int [] permissionResults)
	{
		switch (requestCode)
		{
			case 1:
				if (permissionResults.length > 0 &&
					permissionResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (permissionResults.length > 0 &&
					permissionResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (permissionResults.length > 0 &&
					permissionResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, grantedPermissions, permissionResults);
				break;
		}

		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists the manager's stored status is read again: EXPANDED triggers a
		// new expansion, and SAVED reloads the file with a one-day age limit.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Radio257843_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else
				if (playlistStatus == PlaylistStatus.SAVED)
					loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// pendingTrack is saved only while a fetch is in progress, and onCreate treats its
		// presence as a fetch to resume.
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				// The scroll offset is read and saved only while the info dialog is showing.
				// Otherwise onCreate falls back to 0.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read again on each start, so preference changes made elsewhere take effect when the
		// screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with a START intent and player type 3. BIND_AUTO_CREATE creates the service if it
		// is not running.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent startIntent = new Intent("com.braralio.radio.audio.action.START", null, this, AudioService.class);

			startIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound beside the audio service; cacheConnection takes it from there.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null. onStop unregisters and nulls it,
		// so each start registers it once.
		if (audioServiceReceiver == null)
		{
			IntentFilter musicFilter = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");

			musicFilter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			musicFilter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
			musicFilter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
			musicFilter.addAction("com.braralio.radio.broadcast.ERROR");
			musicFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, musicFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");

			ringtoneFilter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Radio257843.SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter listFilter = new IntentFilter("com.braralio.radio.Radio257843.PlaylistManager.broadcast.PLAYLIST_LOADED");

			listFilter.addAction("com.braralio.radio.Radio257843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			listFilter.addAction("com.braralio.radio.Radio257843.PlaylistManager.broadcast.PLAYLIST_SAVED");
			listFilter.addAction("com.braralio.radio.Radio257843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			listFilter.addAction("com.braralio.radio.Radio257843.PlaylistManager.broadcast.ERROR");
			listFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Radio257843.PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, listFilter);
		}

		// Refreshes the controls right away. It only changes them when the service is already
		// connected and holding our playlist.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable)
		{
			if (!Radio257843_PlaylistManager.isSaving(this))
				savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding and unregistering here mirror onStart, so no callbacks or service calls reach
		// a stopped activity.
		if (serviceBound)
		{
			unbindService(playerConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes the UI helpers look them up again on the next start.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh view, so it is not left expanded while stopped.
		startRefreshAnimation();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor)
	{
		// -1 means no swatch color, and the controls keep their background.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout buttons = (LinearLayout)findViewById(R.id.music_controls);

			if (buttons != null)
				buttons.setBackgroundColor(this.toolbarColor);
		}

		applyToolbarColor(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * -1 takes the title color from the toolbar theme attribute, and leaves themeColor unchanged
	 * when the attribute resolves to 0. themeColorAlt becomes the theme's tint for themeColor, or
	 * themeColor itself when there is no theme. Play, pause and stop are tinted, and the title and
	 * time texts recolored.
	 */
	private void applyToolbarColor(int toolbarTextColor)
	{
		// -1 means the color is taken from the toolbar theme
		if (toolbarTextColor == -1)
		{
			int matColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (matColor != 0)
			{
				toolbarTextColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, matColor));
				themeColor = toolbarTextColor;
			}
		}
		else
			themeColor = toolbarTextColor;

		themeColorAlt = themeColor;

		int matColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (matColor != 0)
			themeColorAlt = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, matColor), themeColor);

		ImageView playIcon = (ImageView) findViewById(R.id.play);

		if (playIcon != null)
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

		if (pauseIcon != null)
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if (trackTitle != null)
			trackTitle.setTextColor(themeColor);

		TextView trackTime = (TextView) findViewById(R.id.time_current);

		if (trackTime != null)
			trackTime.setTextColor(themeColor);

		ImageView stopIcon = (ImageView) findViewById(R.id.stop);

		if (stopIcon != null)
			stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	private void showToast(String message)
	{
		if (message != null &&
			message.length() > 0)
		{
			// Created once with empty text, then reused for every message.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.braralio.radio.Radio257843.PlaylistManager.action.SAVE", null, this, Radio257843_PlaylistManager.class);

		saveIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257843_playlist.json");

		// The playlist goes into the manager's static slot before the SAVE intent is sent, and the
		// manager writes it to Radio257843_playlist.json.
		Radio257843_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Background pass that reconciles each row's cache record with the files on disk and the
	 * player state. It returns true when any record changed, so onPostExecute can redraw the list.
	 * It reads the owner's fields from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio257843 owner;

		@Override
		protected final Object doInBackground(Object... params)
		{
			Playlist ownerPlaylist = owner.playlist;
			boolean any_changes = false;

			if (ownerPlaylist != null && owner.audioCacheService != null)
			{
				// Cache settings are read once per run and used for every row.
				boolean cacheDownload = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					boolean playingOurPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());

					// When the service is on another playlist, the current item is
					// AudioItem.empty(), so no row counts as the playing track.
					AudioItem audioItem = playingOurPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();

					// isCancelled is checked on every row, so onStop's cancel ends the loop early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);

						if (item == null)
							continue;

						String uri = item.uri;
						boolean are_same_track = item.matches(audioItem);

						if (owner.audioCacheService.containsItem(uri))
						{
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

							if (cacheItem.downloaded)
							{
								// A record marked downloaded loses that mark when caching is
								// disabled or its file is gone.
								if (!(cacheDownload && owner.cacheFileExists(cacheItem.fileName)))
								{
									// the cached file is missing: clear the downloaded state
									owner.audioCacheService.setDownloaded(uri, false);

									any_changes = true;
								}
							}
							else
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheDownload && owner.cacheFileExists(cacheItem.fileName))
										owner.audioCacheService.setDownloaded(uri, true);
									else
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

									any_changes = true;
								}

							// This uses the state read before any update above, so a row just
							// changed to NONE is still judged by its old state.
							CacheItem.CacheState cacheState = cacheItem.state;

							// With auto-download on, queued cacheable non-live rows are queued
							// again. A row left PLAYING or STREAMING that is not the current track
							// is set to STOPPED.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.type.isLiveStream())
								{
									// Resume auto-download
									owner.audioCacheService.queueDownload(item.uri);
								}
							}
							else
								if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingOurPlaylist || !are_same_track))
								{
									// Reset progress indicator
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									any_changes = true;
								}
						}

						// Only the service's current track of our playlist continues past this
						// point, and it is marked STREAMING, PLAYING or PAUSED from the service's
						// state.
						if (!playingOurPlaylist || !are_same_track)
							continue;

						if (owner.audioService.isPlaying())
						{
							if (owner.audioService.isStreaming())
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
							else
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

							any_changes = true;
						}
						else
							if (owner.audioService.isPaused())
							{
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								any_changes = true;
							}
					}
				}
				else
				{
					// Without a playback service, only the downloaded flags and files are
					// reconciled.
					int count = owner.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);

						if (item == null)
							continue;

						String uri = item.uri;

						if (owner.audioCacheService.containsItem(uri))
						{
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

							if (cacheItem.downloaded)
							{
								if (cacheDownload && owner.cacheFileExists(cacheItem.fileName))
									continue;

								owner.audioCacheService.setDownloaded(uri, false);
							}
							else
							{
								// A record that is not downloaded only needs work when its state
								// is DOWNLOADED. It is then fixed up from whether the file exists.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								// Check to see if file was deleted outside of application
								if (cacheDownload && owner.cacheFileExists(cacheItem.fileName))
									owner.audioCacheService.setDownloaded(uri, true);
								else
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}

							any_changes = true;
						}
					}
				}
			}
			else
				if (owner.playlist != null)
				{
					AudioCacheService audioCacheService = owner.audioCacheService;
				}

			return new Boolean(any_changes);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean any_changes = (Boolean)result;

			// A cancelled task does not touch the list.
			if (isCancelled()) return;
			if (any_changes && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service plays our playlist. STATE_CHANGED drives the
	 * buttons, the blinking and the reset of the time. Position, now-playing text and errors
	 * update the title and time views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingOurPlaylist())
				return;

			if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action))
			{
				String audioState = intent.getStringExtra("com.braralio.radio.extra.STATE");
				intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws NullPointerException when the STATE extra is missing, and
				// IllegalArgumentException for an unknown name.
				switch (AudioService.PlayerState.valueOf(audioState))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						// Preparing shows the pause button early, stops the blinking, and resets
						// the time to "0:00".
						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Pause starts the blinking of the time view, and Playing or Stopped stops it.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null)
							blinker.start();
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// On stop the title is cleared, unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
				}

				// The rows redraw after every state change so each row's status follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);

					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}

			if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track placeholder. While stopped, any other text is
				// blanked unless the title already shows the placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";

				setTrackTitle(nowPlayingText);
				return;
			}

			if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}

			// A playback error message replaces the title when one is provided.
			if ("com.braralio.radio.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					setTrackTitle(errorMessage);
				return;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
