/*
 * Runs a radio playlist screen. It builds or loads a Playlist, lists it in a RecyclerView, and
 * drives playback by sending intents to a bound AudioService, then mirrors the service's state in
 * the play and pause buttons, a title line and a blinking time label. onStart binds the audio and
 * cache services and registers three local broadcast receivers, and onStop undoes all of that, so
 * service references and receivers are live only between those two calls. Expandable playlists are
 * loaded, expanded and saved by Radio257850_PlaylistManager through startService intents; the
 * results come back through PlaylistManagerReceiver, which swaps in the new list, syncs it with
 * the service and rebinds the adapter. Context-menu entries lead to sharing, caching, ringtone
 * setting (through write-settings and storage-permission steps) and a track-info dialog filled by
 * background tasks.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.ContextCompat;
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

import com.braralio.radio.AudioService.PlayerState;
import com.braralio.radio.CacheItem.CacheState;
import com.braralio.radio.Playlist.AdvanceReason;
import com.braralio.radio.Playlist.PlaylistExpander;
import com.braralio.radio.Playlist.PlaylistSource;
import com.braralio.radio.Playlist.RepeatMode;
import com.braralio.radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click listener, list item click listener and context menu
 * listener, so the control bar and the PlaylistAdapter both call back into the methods below.
 */
public class Radio257850 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Set only when onToolbarSwatchReady gets a primary colour other than -1; it becomes the
	 * background of the music controls.
	 */
	private int toolbarColor;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last text passed to setTrackTitle. It is saved under "StatusText" and restored in
	 * onCreate, and it is compared with R.string.no_track to decide whether a stop or a
	 * now-playing change should blank the title.
	 */
	private String statusText;

	/**
	 * Null until playerConnection connects and again after onDestroy, which is why nearly every
	 * use below checks it first.
	 */
	private AudioService audioService;
	private static boolean defaultEnabled = true;

	/**
	 * Set with cacheBound by cacheConnection and cleared in onStop; when it is null, the cache
	 * actions in onContextItemSelected send intents to AudioCacheService instead of calling it.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// playlist caching
	private PlaylistCacheTask cacheTask;

	// track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info ScrollView. onSaveInstanceState captures it only while that
	 * dialog is showing, onPrepareDialog reapplies it through a posted scroll, and showTrackInfo
	 * resets it to 0 for each new track.
	 */
	int trackInfoScrollY;
	/**
	 * These strings hold the fetched details that dialog 2 displays. setTrackInfo fills them, each
	 * dialog section shows only when its string is non-empty, and all of them survive recreation
	 * through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. A non-null value restored in onCreate counts as a
	 * fetch in progress, and it forces the playlist load to use a max age of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * isHtmlChanged compares a stream URI with this value; when they are equal, onPrepareDialog
	 * skips the network fetch and shows empty stream info. Being volatile, writes to it are
	 * visible across threads.
	 */
	volatile String lastBadHtml;

	/**
	 * -1 means not yet chosen; onCreate replaces it with StationNames.getDefaultId, and the share
	 * actions fall back to that station's name.
	 */
	int mediaTypeId = -1;
	/**
	 * True when Playlist.isExpandable reports that the track arrays need expansion; then the list
	 * is loaded, expanded and saved through the playlist manager service instead of being built in
	 * place.
	 */
	private boolean playlistExpandable;
	/**
	 * onCreate always resets this to false. When true, it makes onServiceConnected or
	 * refreshAdapter start track 0 once.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * Both fields use -1 for nothing pending. The request code is the menu group (1 ringtone, 2
	 * notification, 3 alarm), and despite its name pendingRingtoneType stores the playlist
	 * position of the chosen track; together they carry the choice across the permission dialogs,
	 * the settings screen and the permission result.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * A single Toast is reused, so rapid shuffle or repeat changes replace its text instead of
	 * queuing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Both colours are overwritten by applyToolbarTheme, which runs from onCreate and again when
	 * the toolbar swatch is ready.
	 */
	private int defaultColor = 0xdfffffff;
	private int tintedColor = 0xdfffffff;
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;
	/**
	 * serviceBindRequested stops onStart from calling bindService again while a bind is still
	 * pending; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags decide which context-menu entries are added and whether onContextItemSelected
	 * acts on them; ringtone, notification and alarm start off, and share starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on every blink tick, so the time label alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Null before the options menu exists or when the refresh item was removed;
	 * startRefreshAnimation then only records progressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * The Handler is created with the activity, on the main thread, so the dialog and toast work
	 * that is posted to it runs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Records a refresh animation that was requested before the menu existed; onCreateOptionsMenu
	 * starts it once the item is found. It is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh menu item; onCreateOptionsMenu removes the item when this is false.
	 */
	private boolean needRefresh;
	/**
	 * Read from the "AutoPlayTrack" extra on first creation only. onServiceConnected or
	 * refreshAdapter uses it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Taken from the default display in onCreate.
	 */
	private int displayRotationValue = -1;
	/**
	 * Each tick sets the time label from blinkVisible and then flips the flag. Starting from
	 * false, the first tick hides the label and the second tick shows it. startBlinking runs it on
	 * pause, and showTimeView and onDestroy stop it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * True while dialog 2 is on screen; its OK button and its cancel listener both clear it, and
	 * it is saved so a recreated activity can redisplay the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own list, which can be a different object from the service's list;
	 * isCurrentPlaylistLoaded uses matches() to decide whether the two count as the same.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheTask pendingDialog;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * Connects the activity to AudioService and then reconciles the two playlists and any pending
	 * auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; the checks that follow guard against
			// a null result before the service is used.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// If the service is already paused on this list, the blinking time label is restored,
			// matching what the Paused broadcast would show.
			if ((audioService != null) && isCurrentPlaylistLoaded() && (audioService.getState() == PlayerState.Paused))
			{
				startBlinking();
			}

			// When the service holds a non-empty list that matches ours, we adopt the service's
			// object so that index and state are shared. When it holds no list or an empty one,
			// ours is handed over. A non-empty list that does not match is left alone.
			if ((playlist != null) && (audioService != null))
			{
				Playlist currentList = audioService.getPlaylist();
				if ((currentList != null) && (currentList.size() != 0))
				{
					if (playlist.matches(currentList))
					{
						playlist = currentList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(currentList);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Auto-play is consumed once: an explicit track from the launching intent wins
				// over autoPlayFirst, and both are cleared afterwards.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		// Only the bound flag is cleared here; onStart uses it together with serviceBindRequested.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};


	/**
	 * Connects the activity to AudioCacheService. It first switches the service to the shared
	 * "audio_cache.dat" file and then calls mergeAndDelete with this screen's own cache file name,
	 * in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.changeCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio257850_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingDialog = null;
		}
	};
	/**
	 * Refreshes the seek bar and the time label from the service's position. It reposts itself
	 * every 1000 ms only while the service is playing, so the loop ends by itself after a pause or
	 * stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static ParentChecker navHelper = new ParentChecker();

	/**
	 * Formats an item as title plus a parenthesised list of album, artist and year, skipping empty
	 * parts, then appends a shareable URI after a space. For example, title "Song", album "A", no
	 * artist and year "1999" gives "Song (A, 1999)". An item without a title uses its URI alone,
	 * and a null item gives an empty text. The result is always wrapped in R.string.listening_to.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String trackText = "";
		if (item != null)
		{
			trackText = item.title;
			if ((trackText != null) && (trackText.length() > 0))
			{
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.year;
				boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
				boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
				boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					trackText += " (";
					if (hasAlbum)
					{
						trackText += trackAlbum;
						if (hasArtist)
						{
							trackText += ", " + trackArtist;
						}
						if (hasYear)
						{
							trackText += ", " + trackYear;
						}
					}
					else if (hasArtist)
					{
						trackText += trackArtist;
						if (hasYear)
						{
							trackText += ", " + trackYear;
						}
					}
					else if (hasYear)
					{
						trackText += trackYear;
					}
					trackText += ")";
				}
				if (item.hasShareableUri())
				{
					if (trackText.length() > 0)
					{
						trackText += " ";
					}
					trackText += item.uri;
				}
			}
			else
			{
				trackText = "";
				String trackUri = item.uri;
				if ((trackUri != null) && (trackUri.length() > 0))
				{
					trackText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio257850_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Gets an array of class names for the parent activities.
	 *
	 * @return the parent class names.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent is reachable only if navHelper accepts this activity for "material".
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the request sent by requestWriteSettingsPermission. The result code is
		// ignored and canWriteSettings is read again, because the settings screen reports the
		// outcome only through the permission itself. If the permission is granted, the pending
		// ringtone request moves on to the storage-permission step; otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
				{
					handleRingtonePermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes the control-bar buttons. Play, pause and stop need the bound service; previous and
	 * next fall back to moving the local playlist when the service is not playing this list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						// Play hands our list to the service and starts it with the play action at
						// the list's current index (0 without a list). Because the service is
						// started and not only bound, playback can continue after onStop unbinds.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						// Pause and stop are sent as started-service intents carrying only the
						// service's own action.
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case R.id.prev:
					// When the service is playing our list, it moves the track itself; otherwise
					// only the local index changes and the list is redrawn to show the new
					// selection.
					if (isCurrentPlaylistLoaded())
					{
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isCurrentPlaylistLoaded())
					{
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else if (playlist != null)
					{
						// MANUAL is passed as the advance reason here, so the playlist moves
						// because of a user action.
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.indicator_shuffle:
					// Toggles between SEQUENTIAL and SHUFFLE using the saved or current mode, with
					// a toast naming the new state.
					if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
					{
						setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					RepeatMode currentRepeat = RepeatMode.OFF;
					switch (currentRepeat)
					{
						case OFF:
							setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the list position, which
	 * onContextItemSelected reads back. The track-info entry is added only for a non-null item,
	 * and the ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;

		// An item id of -1 carries no position and goes to the superclass. Groups 11 to 19 are
		// accepted below, although this class's onCreateItemContextMenu adds only groups 1 to 4 and 6.
		int index = item.getItemId();
		if (index != -1)
		{
			Intent intent = null;
			int groupId = item.getGroupId();
			// Groups 1 to 3 set a ringtone, notification or alarm sound; 4 shares; 6 shows track
			// info; 11 to 13 and 19 handle caching; 14 to 18 control playback.
			switch (groupId)
			{
				case 1:
					// With write-settings access the request goes straight to the
					// storage-permission step; without it the user is sent to the system settings
					// page first. The group number becomes the request code, and the position
					// becomes pendingRingtoneType.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							handleRingtonePermission(1, index);
						}
						else
						{
							requestWriteSettingsPermission(1, index);
						}
					}
					break;

				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							handleRingtonePermission(2, index);
						}
						else
						{
							requestWriteSettingsPermission(2, index);
						}
					}
					break;

				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							handleRingtonePermission(3, index);
						}
						else
						{
							requestWriteSettingsPermission(3, index);
						}
					}
					break;

				case 4:
				{
					// Builds a plain-text ACTION_SEND from the selected item. A missing playlist
					// or item shows a toast and leaves the intent null, so nothing is started.
					if (shareEnabled)
					{
						int errorMessageId = 0;
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null)
							{
								String trackText = nowPlayingText(selectedItem);
								if (trackText.length() == 0)
								{
									trackText = getString(R.string.listening_to, StationNames.getName(this, mediaTypeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackText);
							}
							else
							{
								errorMessageId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							errorMessageId = R.string.error_no_playlist;
							Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}

				// Groups 14 and 15 both start the selected position through playTrack.
				case 14:
				case 15:
				{
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 16:
				{
					// Pause is sent only when the service holds a list matching ours and the
					// chosen position is its current track; taps on any other row do nothing.
					boolean startPlayer = false;
					if (audioService != null)
					{
						if ((playlist != null) && playlist.matches(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(index))
							{
								startPlayer = true;
							}
						}
					}
					if (startPlayer)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case 17:
				{
					// Stop follows the same rule as pause: it needs a matching list and the
					// current position.
					boolean startPlayer = false;
					if (audioService != null)
					{
						if ((playlist != null) && playlist.matches(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(index))
							{
								startPlayer = true;
							}
						}
					}
					if (startPlayer)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case 18:
				{
					boolean cancel = false;
					if ((audioService != null) && (playlist != null))
					{
						// Rewinding the current track also resets the player to its start. Both
						// branches reset the cached download progress to 0 and redraw the list.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.reset();
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							cancel = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							cancel = true;
						}
						if (cancel)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case 6:
				{
					// Stores the item and opens progress dialog 3; onPrepareDialog for that id
					// starts the fetch that eventually opens dialog 2.
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							selectedItem.type.isStream();
							trackInfoItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				}

				case 12:
				{
					// Queues a download only for cacheable items that are not streams. It uses the
					// bound service when there is one, and otherwise starts AudioCacheService with
					// a DOWNLOAD intent and AUTOPLAY false.
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.queueDownload(selectedItem.uri);
							}
							else
							{
								intent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.braralio.radio.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13:
				{
					// Cancelling needs the bound cache service; without it the request is dropped.
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				}
				case 19:
				{
					// Deletes the cached copy, through the bound service when connected or through
					// a DELETE intent otherwise.
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCache(selectedItem.uri);
							}
							else
							{
								intent = new Intent("com.braralio.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.braralio.radio.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				case 11:
				{
					// Downloads the track and passes along a PendingIntent that plays it. That
					// PendingIntent carries the track index, player type, playlist id, manager
					// prefix, optional title, and a second PendingIntent that reloads the playlist
					// from "Radio257850_playlist.json".
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isStream())
						{
							// Each PendingIntent gets its own request code from
							// IdGenerator.next(). With flags 0, a second getService call with the
							// same code and an equal intent would return the first PendingIntent
							// with its old extras, so a later download could replay the wrong
							// track index.
							int uniqueId = IdGenerator.next();
							Playlist autoPlayList = playlist;
							String activityTitle = selectedItem.title;
							Intent intentToQueue = new Intent("com.braralio.radio.audio.action.PLAY", null, this, AudioService.class);
							intentToQueue.putExtra("com.braralio.radio.extra.TRACK_INDEX", index);
							intentToQueue.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
							if (autoPlayList != null)
							{
								intentToQueue.putExtra("com.braralio.radio.extra.PLAYLIST_ID", autoPlayList.id);
							}
							intentToQueue.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio257850_PlaylistManager.getActionPrefix());
							if ((activityTitle != null) && !activityTitle.isEmpty())
							{
								intentToQueue.putExtra("com.braralio.radio.extra.TITLE", activityTitle);
							}
							String cacheFileName = "Radio257850_playlist.json";
							Intent refreshIntent = Radio257850_PlaylistManager.createLoadIntent(this, cacheFileName);
							PendingIntent refreshPendingIntent = PendingIntent.getService(this, IdGenerator.next(), refreshIntent, 0);
							intentToQueue.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT", refreshPendingIntent);
							PendingIntent pendingIntent = PendingIntent.getService(this, uniqueId, intentToQueue, 0);
							if (pendingIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
								}
								else
								{
									intent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.braralio.radio.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
									intent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								// This break skips the toast below, so the error toast appears
								// only when getService returned null.
								break;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// action bar title
		setToolbarTitle(R.string.Radio257850_activity_title);

		// Configure player controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is inflated with radio_controls; an inflated id of -1 leaves the inflated root
		// with the id from its own layout. If inflation yields nothing, the stub is hidden.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up only if they are not cached yet; each one found gets this
		// activity as its click listener.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Configure the list view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize is allowed because the list content changes do not alter the
		// RecyclerView's own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Unless mediaTypeId was already set, the station falls back to the default id from
		// StationNames.
		if (mediaTypeId == -1)
		{
			mediaTypeId = StationNames.getDefaultId(this);
		}

		// Load saved instance state...
		boolean gettingTrackInfo = false;
		// Restores the dialog and refresh state saved by onSaveInstanceState; the key
		// "LastBad7Html" has to stay identical in both places.
		if (savedInstanceState != null)
		{
			// Load the current state...
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Load data passed to the activity...
		Intent intent = getIntent();
		// Extras are read only on first creation, so a recreated activity keeps autoPlayTrack at
		// -1 and does not restart a track the user already heard.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is idle, an expandable list is requested with a max age of 86400000 ms
		// (24 hours); if the info dialog was showing or a fetch was pending, the max age is 0
		// instead. A fixed list is built here from the resource arrays and bound at once.
		if (!Radio257850_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257850_track_types, R.array.Radio257850_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.folder = "Radio257850/radio_playlist_974051_650123_257850";
				expander = expander.addTracks(this, R.array.Radio257850_track_files, R.array.Radio257850_track_titles, R.array.Radio257850_track_descriptions, R.array.Radio257850_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			// While the manager is busy, the flags are recomputed only on first creation, because
			// restored values are already in place; if it is expanding, the refresh spinner is
			// started.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio257850_track_types, R.array.Radio257850_track_files);
				needRefresh = playlistExpandable;
			}
			boolean expanding = Radio257850_PlaylistManager.isExpanding(this);
			if (expanding)
			{
				startRefreshAnimation();
			}
		}

		// Set the volume control type to music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// determine display rotation
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// The rotation is kept only when a default display exists.
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotationValue = display.getRotation();
		}

		// -1 asks applyToolbarTheme to use the theme's title colour until the toolbar swatch
		// arrives.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 is the track-info view, inflated once and refilled by onPrepareDialog. Dialog 3 is
	 * the indeterminate progress shown during a fetch; cancelling it cancels the task and removes
	 * the dialog, so the next showDialog(3) builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}

			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share item is kept or removed by showShareAction. The refresh item is kept only when
	 * needRefresh is set; if a refresh started before the menu existed, its animation begins now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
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

	/**
	 * Stops the pending info task and the blink timer so neither touches the views after the
	 * activity is gone.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		trackInfoItem = null;
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handled items return true. Shuffle items, repeat items without a playlist and unknown ids
	 * set result to false, so the superclass also gets to handle them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				String infoText = "";

				// Share prefers the service's now-playing text unless it is empty or equals
				// no_track, then appends a shareable URI. Without a service track, it uses the
				// local current item; if that yields nothing, the station name is used.
				if ((audioService != null) && audioService.hasTrack())
				{
					String trackText = audioService.getNowPlayingText();
					if ((trackText != null) && (trackText.length() > 0) && !trackText.equals(getString(R.string.no_track)))
					{
						infoText = getString(R.string.listening_to, trackText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasShareableUri())
					{
						if (infoText.length() > 0)
						{
							infoText += " ";
						}
						infoText += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					infoText = nowPlayingText(playlist.getCurrentItem());
				}

				String trackText = infoText;
				if (trackText.length() == 0)
				{
					trackText = getString(R.string.listening_to, StationNames.getName(this, mediaTypeId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackText);
				startActivity(intent);
				break;
			}
			case R.id.refresh:
			{
				// The scroll position and player state are saved before expansion replaces the
				// list, so refreshAdapter can restore the scroll afterwards.
				savePlaybackState();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.goto_current_track:
				// This item always shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.shuffle_mode_on:
				// These calls pass no message, so no toast is shown.
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.repeat_mode_off:
				// Repeat items act only with a playlist; otherwise they fall through to the
				// superclass.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
				}
				else
				{
					result = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else
				{
					result = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					result = false;
				}
				break;

			default:
				result = false;
				break;
		}
		if (!result)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position and track state on every pause. configChanging is reset
		// because any retained-instance pass is over by now.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 3:
			{
				// Picks the fetch for dialog 3. A stream uses StreamInfoTask, unless its URI
				// equals lastBadHtml, in which case empty info is shown at once. An asset uses
				// AssetInfoTask on a file descriptor under the playlist folder. Anything else uses
				// RemoteInfoTask. Each task is stored in pendingTask so that cancel can stop it.
				final AudioItem trackItem = trackInfoItem;
				if (trackItem != null)
				{
					if (trackItem.type.isStream())
					{
						if (isHtmlChanged(trackItem.uri))
						{
							trackInfoItem = trackItem;
							StreamInfoTask.ResultListener shoutcastListener = new Radio257850StreamInfoListener(this, trackItem);
							StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
							pendingTask = shoutcastTask;
							shoutcastTask.execute(new String[] { trackItem.uri });
							break;
						}
						showTrackInfo(trackItem, ShoutcastInfo.empty());
						break;
					}
					trackInfoItem = trackItem;
					TrackInfoCallback metadataListener = new Radio257850TrackInfoCallback(this, trackItem);
					if (trackItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
						pendingTask = assetTask;
						try
						{
							String trackUri = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// With folder "F" and uri "a.mp3" the asset path is "F/a.mp3"; a null
							// or empty folder leaves "a.mp3".
							String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + trackUri : trackUri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							pendingTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Radio257850TrackInfoFallback(this, trackItem));
							}
						}
						break;
					}
					RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
					pendingTask = remoteTask;
					remoteTask.execute(new String[] { trackItem.uri });
				}
				else if (handler != null)
				{
					// With no item to describe, an error toast is posted instead.
					handler.post(new Radio257850TrackInfoErrorToast(this));
				}
				break;
			}

			case 2:
			{
				// Dialog 2 is filled only while showingTrackInfo is set. Each section's heading,
				// rule and text are shown only when the value is non-empty, and the title falls
				// back to track_has_no_title.
				if (!showingTrackInfo || (trackInfoView == null))
				{
					break;
				}

				// Set the title
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Set the artist
				View artistItem = trackInfoView.findViewById(R.id.artist_heading);
				View artistItem2 = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistItem != null)
					{
						artistItem.setVisibility(View.VISIBLE);
					}
					if (artistItem2 != null)
					{
						artistItem2.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistItem != null)
					{
						artistItem.setVisibility(View.GONE);
					}
					if (artistItem2 != null)
					{
						artistItem2.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Set the album
				View albumItem = trackInfoView.findViewById(R.id.album_heading);
				View albumItem2 = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumItem != null)
					{
						albumItem.setVisibility(View.VISIBLE);
					}
					if (albumItem2 != null)
					{
						albumItem2.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumItem != null)
					{
						albumItem.setVisibility(View.GONE);
					}
					if (albumItem2 != null)
					{
						albumItem2.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Set the year
				View yearItem = trackInfoView.findViewById(R.id.year_heading);
				View yearItem2 = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearItem != null)
					{
						yearItem.setVisibility(View.VISIBLE);
					}
					if (yearItem2 != null)
					{
						yearItem2.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearItem != null)
					{
						yearItem.setVisibility(View.GONE);
					}
					if (yearItem2 != null)
					{
						yearItem2.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Set the shoutcast info
				View shoutcastItem = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastItem2 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastItem != null)
					{
						shoutcastItem.setVisibility(View.VISIBLE);
					}
					if (shoutcastItem2 != null)
					{
						shoutcastItem2.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastItem != null)
					{
						shoutcastItem.setVisibility(View.GONE);
					}
					if (shoutcastItem2 != null)
					{
						shoutcastItem2.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Set the description
				View descItem = trackInfoView.findViewById(R.id.description_heading);
				View descItem2 = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descItem != null)
					{
						descItem.setVisibility(View.VISIBLE);
					}
					if (descItem2 != null)
					{
						descItem2.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scroll to the last known position on UI Thread
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descItem != null)
					{
						descItem.setVisibility(View.GONE);
					}
					if (descItem2 != null)
					{
						descItem2.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 come from handleRingtonePermission and choose the ringtone type;
		// pendingRingtoneType holds the track position. The pending pair is cleared afterwards in
		// every case, whether the permission was granted or denied.
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setTrackAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setTrackAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setTrackAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For expandable lists, the manager's saved status decides what happens: EXPANDED starts a
		// new expansion, and SAVED reloads the list with a max age of 86400000 ms.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Radio257850_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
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
		// Marks that a configuration change is under way; onPause clears the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is stored only during a fetch, so its presence after recreation tells onCreate
		// a fetch was pending.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// Save track info
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is up; otherwise the
		// key is absent and onCreate restores 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is reread each time the screen becomes visible.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.braralio.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// The cache service is bound beside the audio service; cacheConnection takes it from there.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Get a receiver for audio service events
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Get a receiver for setting ringtones
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Get an observer of the playlist manager
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.braralio.radio.Radio257850.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.braralio.radio.Radio257850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.braralio.radio.Radio257850.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.braralio.radio.Radio257850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.braralio.radio.Radio257850.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs only once the service is connected and playing our list; if the bind is still
		// pending, onServiceConnected makes the same call later.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio257850_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding resets both bind flags, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing trackTitleView makes the next updatePlaybackUi rewrite the title from the
		// service, because that method sets the title only while the view is null.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int tintedColor)
	{
		// -1 means no primary swatch; only the tint step then runs.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
			if (audioControls != null)
			{
				audioControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(tintedColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * With -1, defaultColor becomes the toolbar theme's title text colour, and stays unchanged if
	 * the theme attribute is missing; any other value is taken as is. tintedColor comes from the
	 * theme's tint and falls back to defaultColor. The play, pause and stop icons and both text
	 * views are coloured with defaultColor.
	 */
	private void applyToolbarTheme(int swatchColor)
	{
		if (swatchColor == -1)
		{
			int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResourceId != 0)
			{
				swatchColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, themeResourceId));
				defaultColor = swatchColor;
			}
		}
		else
		{
			defaultColor = swatchColor;
		}
		tintedColor = defaultColor;

		int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResourceId != 0)
		{
			tintedColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, themeResourceId), defaultColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(defaultColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(defaultColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean canWriteSettings()
	{
		boolean result = true;
		// Before Android M there is no separate write-settings grant, so the result stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Records the pending request and then checks the storage permission. If it is missing, the
	 * user gets a rationale dialog or a direct system request, and the result arrives in
	 * onRequestPermissionsResult. If it is granted, the ringtone type chosen by the request code
	 * is applied at once and the pending pair is cleared.
	 */
	private void handleRingtonePermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code comes from the field and not from the
								// parameter, because this callback runs later, after the dialog
								// closes.
								ActivityCompat.requestPermissions(Radio257850.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case 1:
					setTrackAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private boolean hasPhoneService()
	{
		// With no TelephonyManager available the device is assumed to have a phone, so the
		// ringtone entry stays enabled.
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	private boolean isCurrentPlaylistLoaded()
	{
		// True only when the service is bound and its list matches ours by Playlist.matches.
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	private boolean isHtmlChanged(String html)
	{
		// A null value counts as unchanged. Any other value counts as changed unless it equals the
		// last recorded bad value.
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * Static and given the activity explicitly, because PlaylistCacheTask calls it from its
	 * background thread. It checks that the file exists at the path the cache service reports.
	 */
	private static boolean isCachedFile(Radio257850 activity, String path)
	{
		return (activity.audioCacheService != null) && (path != null) && (path.length() > 0) && new File(activity.audioCacheService.getFilePath(path)).exists();
	}

	private void loadPlaylist(long maxAgeMsec)
	{
		// Asks the playlist manager to load the saved JSON file, honouring the given max age; the
		// answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.braralio.radio.Radio257850.PlaylistManager.action.LOAD", null, this, Radio257850_PlaylistManager.class);
		String cacheFileName = "Radio257850_playlist.json";
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", cacheFileName);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist. It then restores the
	 * scroll position saved under "listIndex" and runs any pending auto-play.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		// Create and assign the adapter
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257850));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.matches(audioService.getPlaylist());
				// Auto-play starts only if the service is stopped, or paused on a different list,
				// so it never interrupts audio that is already playing. autoPlayTrack is consumed
				// either way.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(0);
				}
			}
			else
			{
				// With no auto-play pending, the method returns here and autoPlayFirst is left
				// unchanged.
				return;
			}
			autoPlayFirst = false;
		}
	}

	private void refreshPlaylist()
	{
		// Gives the manager a list built without addTracks, carrying only the folder, source,
		// modes and owner, then asks it to expand the resource arrays and save the result to the
		// JSON file. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
		Intent intent = new Intent("com.braralio.radio.Radio257850.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257850_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.folder = "Radio257850/radio_playlist_974051_650123_257850";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio257850_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257850_track_files);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257850_track_titles);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257850_track_descriptions);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257850_track_types);
		String cacheFileName = "Radio257850_playlist.json";
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", cacheFileName);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Opens the system write-settings page for this package with request code 50; onActivityResult
	 * picks up from there. Any button other than OK, or cancelling the dialog, drops the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.braralio.radio"));
						startActivityForResult(intent, 50);
						break;
					}

					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * The seek bar is looked up lazily and reset to 0 together with the label.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1). It also stores the
	 * playlist's player state and current index. commit() writes synchronously, so the values are
	 * on disk before the activity goes on.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1)
			{
				firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor e = prefs.edit();
				if (e != null)
				{
					e.putInt("listIndex", firstItem);
					if (playlist != null)
					{
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed over through the
	 * manager's static setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.braralio.radio.Radio257850.PlaylistManager.action.SAVE", null, this, Radio257850_PlaylistManager.class);
		String cacheFileName = "Radio257850_playlist.json";
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", cacheFileName);
		Radio257850_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Applies the mode to both our list and the service's list, then stores its enum name under
	 * "PLAYLIST_MODE"; getPlaylistMode reads that value on later launches.
	 */
	private void setPlaylistMode(ShuffleMode playlistMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = playlistMode;
		}
		Playlist currentList = (audioService != null) ? audioService.getPlaylist() : null;
		if (currentList != null)
		{
			currentList.shuffleMode = playlistMode;
		}

		// Save this preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString("PLAYLIST_MODE", playlistMode.name());
				e.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Updates the service and the local list, then stores the enum name under "REPEAT_MODE".
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Save this preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString("REPEAT_MODE", repeatMode.name());
				e.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void setTimeText(String timeString)
	{
		// The label is looked up lazily; if the layout has no such view, the text is dropped.
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeString);
		}
	}

	/**
	 * Needs mounted external storage, a non-stream item and, for a ringtone, a phone radio; each
	 * failure shows its own toast. Otherwise SetRingtoneService gets the item, the folder and the
	 * type.
	 */
	private void setTrackAsRingtone(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (selectedItem != null)
				{
					if (selectedItem.type.isStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * For stream info other than the empty instance (compared by reference), the song title is
	 * added after a blank line; "Station" with song "X" becomes "Station", two line separators,
	 * then "X". The status line reads online when status is non-zero. Artist, album and year are
	 * always cleared, and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo)
	{
		String trackInfo = audioItem.title;
		if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty()))
		{
			String newLine = System.getProperty("line.separator");
			if (shoutcastInfo.getSongTitle().length() > 0)
			{
				trackInfo = trackInfo + newLine + newLine + shoutcastInfo.getSongTitle();
			}
			trackInfoTitle = trackInfo;

			trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
				getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
				getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		}
		else
		{
			trackInfoTitle = trackInfo;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles OK and Cancel, so callers switch on the button code they
		// receive.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void showTimeView()
	{
		// Stops the blink timer and makes the label visible, which undoes a blink that left it
		// hidden.
		if ((blinkTimer != null) && (timeCurrentView != null))
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// The toast is created once and then reused with new text.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Clears the fetch state at once, then on the handler's thread removes progress dialog 3,
	 * stores the info, resets the scroll, and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		pendingTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isHtmlChanged(item.uri);
				}
			});
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void startRefreshAnimation()
	{
		// Without a menu item the request is only recorded, and onCreateOptionsMenu starts the
		// animation later.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	// Carries the current position and state of the service's list over to a newly loaded playlist
	private void syncPlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null)
			{
				// When the service already holds our own list object, only its state is copied.
				// Otherwise the lists must match. The index is taken from the service's list
				// unless it is -1 or points to a different item than the service's current one; in
				// that case the current item is searched for in the new list, first by item and
				// then by URI. An invalid result leaves the new list's index unchanged.
				if (currentList != playlist)
				{
					if (!currentList.matches(newPlaylist))
					{
						return;
					}
					int currentIndex = currentList.getCurrentIndex();
					if ((currentIndex == -1) || !currentList.getItem(currentIndex).matches(audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// The new list always replaces the service's list here, even when the service held
			// none before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void updatePlaybackUi()
	{
		// Acts only when the service is playing our list. The title is refreshed only while
		// trackTitleView is null, and progressUpdater is scheduled after 1000 ms while the service
		// is playing.
		if ((audioService != null) && isCurrentPlaylistLoaded())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1)
				{
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playerBusy)
	{
		// A busy player counts only for our own list, so the pause button is never shown while
		// another list is playing.
		playerBusy = playerBusy && isCurrentPlaylistLoaded();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playerBusy)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playerBusy)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as a row that no longer exists, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the local index first and then takes the item from the adapter. Without a bound service
	 * nothing else happens. Otherwise the play intent is started; if the service is not yet bound,
	 * the same intent is used to bind, and the connection callback updates the UI.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the view reference makes updatePlaybackUi write the new now-playing
				// title.
				trackTitleView = null;
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so the text is still saved and
		// restored.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private SharedPreferences getPrefs()
	{
		// A shared preferences file separate from getPreferences, which holds only this activity's
		// scroll and track state.
		return getSharedPreferences("com.braralio.radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A saved name wins; an unknown name makes ShuffleMode.valueOf throw. Without a saved value,
	 * the order is the local list's mode, then the service's mode, then SEQUENTIAL.
	 */
	private ShuffleMode getPlaylistMode()
	{
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		ShuffleMode playlistMode = (savedMode != null) ? ShuffleMode.valueOf(savedMode) : null;
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			playlistMode = ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	private static RepeatMode getRepeatModeDefault()
	{
		return RepeatMode.OFF;
	}

	private static String getEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resourceId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			default:
				// Only the three RingtoneManager types have names; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resourceId);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing our list. Each state change updates
	 * the buttons, title and time label and then redraws the list so the row states follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isCurrentPlaylistLoaded())
			{
				return;
			}
			if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.braralio.radio.extra.STATE");
				intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
				// PlayerState.valueOf throws if the STATE extra is missing or unknown.
				switch (PlayerState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showTimeView();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						showTimeView();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					case Stopped:
						// On stop the seek bar is reset and the title is blanked, unless it
						// already shows no_track.
						resetSeekBar();
						updatePlayPauseButtons(false);
						showTimeView();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a new text that arrives while the service is
				// stopped blanks the title instead, unless the title is no_track.
				if ((nowPlaying == null) || (nowPlaying.length() == 0))
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == PlayerState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.braralio.radio.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's results.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.braralio.radio.Radio257850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// sameList is computed before the swap, so it reflects the old list: true when the
				// service holds no list or one matching the list we are replacing.
				boolean sameList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getRepeatModeDefault();
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio257850_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded list gets repeat OFF and the saved shuffle mode. It is then
					// synced with the service, bound to the adapter and saved again.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if ((audioService != null) && isCurrentPlaylistLoaded() && (audioService.getState() == PlayerState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.braralio.radio.Radio257850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A list that could not be loaded is rebuilt by expansion.
				refreshPlaylist();
			}
			else if ("com.braralio.radio.Radio257850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean sameList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getRepeatModeDefault();
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio257850_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Handled like PLAYLIST_LOADED, without the save, since the expand request
					// already asked the manager to save. The spinner stops whether or not a list
					// came back.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshAdapter();
					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.braralio.radio.Radio257850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.braralio.radio.Radio257850.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// An unknown status name makes valueOf throw. Only ERROR_EXPANDING stops the
					// spinner; it falls through to the other error cases, which do nothing.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							// No break!
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.braralio.radio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reconciles the cache service's entries for every track with the files on disk and with what
	 * the player is doing, and reports whether anything changed. The activity field is
	 * dereferenced at once, so it must be set before execute.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		Radio257850 activity;
		@Override
		protected Object doInBackground(Object... params)
		{
			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// wifiCache comes from isCacheEnabled and wifiDelete from isAutoDownloadEnabled.
				boolean wifiCache = CacheSettings.isCacheEnabled();
				boolean wifiDelete = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// When the service plays another list, the empty item is used for comparison,
					// so no track counts as current.
					boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem audioItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int index = 0; index < count; index++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String trackUrl = item.uri;
							boolean itemIsCurrent = item.matches(audioItem);
							if (activity.audioCacheService.containsItem(trackUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
								// An entry marked downloaded loses that mark when caching is off
								// or its file is gone. A DOWNLOADED state without the mark gets
								// the mark back when the file exists, and is otherwise reset to
								// NONE.
								if (cacheItem.downloaded)
								{
									if (!wifiCache || !isCachedFile(activity, cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(trackUrl, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheState.DOWNLOADED)
									{
										if (wifiCache && isCachedFile(activity, cacheItem.fileName))
										{
											activity.audioCacheService.setDownloaded(trackUrl, true);
										}
										else
										{
											activity.audioCacheService.setStatus(trackUrl, CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheState status = cacheItem.state;
								// Queued items are queued again only when auto-download is on and
								// the item is cacheable and not a stream. A PLAYING or STREAMING
								// state on any track other than the current one becomes STOPPED.
								if (wifiDelete && (status == CacheState.QUEUED))
								{
									if (item.isCacheable() && !item.type.isStream())
									{
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((status == CacheState.PLAYING) || (status == CacheState.STREAMING))
								{
									if (!sameList || !itemIsCurrent)
									{
										activity.audioCacheService.setStatus(trackUrl, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's state follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused.
							if (sameList && itemIsCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									activity.audioCacheService.setStatus(trackUrl, activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(trackUrl, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

				}
				else
				{
					// We don't know what is playing...
					int count = activity.playlist.size();
					// Without a service, nothing is known about playback, so only the file
					// reconciliation runs.
					for (int index = 0; index < count; index++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String trackUrl = item.uri;
							if (activity.audioCacheService.containsItem(trackUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
								if (cacheItem.downloaded)
								{
									if (!wifiCache || !isCachedFile(activity, cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(trackUrl, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheState.DOWNLOADED)
									{
										if (wifiCache && isCachedFile(activity, cacheItem.fileName))
										{
											activity.audioCacheService.setDownloaded(trackUrl, true);
										}
										else
										{
											activity.audioCacheService.setStatus(trackUrl, CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			// The result is boxed as a Boolean, because the task is declared without type
			// parameters.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled()
		{
		}
		@Override
		protected void onPostExecute(Object changed)
		{
			// The list is redrawn only when the task was not cancelled and an entry actually
			// changed.
			if (!isCancelled() && ((Boolean)changed).booleanValue() && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
