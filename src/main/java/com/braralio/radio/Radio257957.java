/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView, drives a bound AudioService
 * through start-service intents and mirrors its state in play, pause, time and title controls.
 * onCreate gets the playlist one of three ways: it waits for a playlist manager that is already
 * busy, asks that manager to load or expand one, or builds it straight from resource arrays.
 * onStart binds the audio and cache services and registers three local broadcast receivers, and
 * onStop undoes all of it. The playlist, audioService and cacheService fields are shared by the
 * receivers, the click handlers and the context-menu handler. Track info goes through progress
 * dialog 3, whose prepare step starts a fetch task, and then into dialog 2 through showTrackInfo.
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

import java.io.File;
import java.io.IOException;

public class Radio257957 extends AndromoActivity implements View.OnClickListener,
										  PlaylistAdapter.ItemClickListener,
										  PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ringtone type (1 to 3) and track position kept across permission dialogs and the system
	 * settings screen, so the request can resume later; -1 means nothing is pending. Every cancel,
	 * denial or finished request resets both fields.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestSub = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing. It is compared with
	 * the no_track string to decide whether to clear the title, and it is saved as "StatusText".
	 */
	private String statusText;

	/**
	 * Set only by audioConnection.onServiceConnected and cleared in onDestroy. Nearly every use
	 * checks it for null, because the bind finishes asynchronously after onStart.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects and cleared in onStop. Download actions fall back to
	 * start-service intents while it is null.
	 */
	private AudioCacheService cacheService;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled with interruption and cleared in onStop so no background sync outlives the visible
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Layout of info dialog 2, inflated in onCreateDialog(2) and filled in onPrepareDialog(2).
	 * onSaveInstanceState reads its scroll position from here.
	 */
	private View trackInfoView;

	/**
	 * The trackInfo fields hold the content of dialog 2. showTrackInfo sets them, and they
	 * round-trip through the instance-state bundle so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3) and cleared when a result
	 * arrives, on cancel, or on failure. It is saved as "GettingTrackInfo", and restoring it marks
	 * info as showing.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running info fetch, cancelled when progress dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Compared with a stream URI by isNewTrackUrl and carried through instance state under
	 * "LastBad7Html". Being volatile, a write from one thread is visible to reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * This activity's playlist. It can be swapped for the service's instance when the two match,
	 * or for the manager's current playlist when a load or expand broadcast arrives.
	 */
	private Playlist playlist;
	/**
	 * True when the track resources need expansion by the playlist manager. It decides whether
	 * onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Set true by onRetainCustomNonConfigurationInstance and reset on the next onPause.
	 */
	private boolean wasRetained;

	/**
	 * -1 means not chosen yet. onCreate() fills it from StationNames.getDefaultId().
	 */
	int accentIndex = -1;

	/**
	 * Assigned in onCreate before anything else runs. Several handlers call
	 * recyclerView.getAdapter() without a null check, so it must exist first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action item, which exists only after onCreateOptionsMenu kept it.
	 * progressStartPending records a show request made before the menu existed, and
	 * onCreateOptionsMenu replays it.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressStartPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is saved as
	 * "NeedRefreshAction".
	 */
	private boolean refreshNeeded;

	/**
	 * True while info dialog 2 is open, and cleared by its OK button or by cancel. If true in
	 * onCreate, the playlist file is loaded with a zero maximum age.
	 */
	boolean showingTrackInfo;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Replaced with the stored preference in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is reused, so repeated showToast calls replace the text instead of queuing
	 * new toasts.
	 */
	private Toast toast = null;
	/**
	 * Starting text colours, overwritten by applyToolbarTheme once the theme or the toolbar swatch
	 * is known.
	 */
	private int textColor = -536870913;
	private int altTextColor = -536870913;

	/**
	 * serviceBinding stops onStart from issuing a second bindService while one is in flight;
	 * serviceBound turns true only when the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the context-menu entries and their handlers. With the initial values
	 * shown, only the share entry is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;

	/**
	 * Flipped on each blinker tick so the time text alternates between visible and invisible while
	 * playback is paused.
	 */
	private boolean timeBlinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Started when the player is paused and stopped on Preparing, Stopped and Playing. Whenever it
	 * stops, the time view is forced visible so it cannot stay hidden mid-blink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if ( timeCurrentView != null )
			{
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and writes it to the seek bar and time text. It reposts itself
	 * every 1000 ms only while the service reports playing, so the loop ends by itself once
	 * playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if ( audioService == null ) return;

			if ( seekBar != null )
			{
				int pos = audioService.getPosition();

				// A position of -1 means the service has none. The bar still receives -1 and the
				// text falls back to 0:00.
				if ( pos != -1 )
				{
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setTimeText("0:00");
				}

				if ( audioService.isPlaying() )
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				// With no seek bar, only the time text is updated, and the repost goes through the
				// time view instead.
				int pos = audioService.getPosition();

				if ( pos != -1 )
					setTimeText(TimeFormatter.format(pos));
				else
					setTimeText("0:00");

				if ( audioService.isPlaying() )
					timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Reconciles the activity's playlist with the one the service holds, then runs any autoplay
	 * requested before the bind completed.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceRef.get(), which can yield null. That
			// is why the following steps check audioService again.
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			updateNowPlaying();
			if ( (audioService != null) && isPlayingPlaylist() )
			{
				AudioService.PlayerState state = audioService.getState();

				if ( state == AudioService.PlayerState.Paused )
				{
					if ( blinker != null )
						blinker.start();
				}
			}

			if ( (playlist != null) && (audioService != null) )
			{
				// Check if the service has a playlist active.  If it does,
				// try to use it.
				Playlist p = audioService.getPlaylist();

				// A service with no playlist, or an empty one, takes ours. A matching one is
				// adopted instead, so current index and player state come from the player. A
				// different non-empty playlist is left playing untouched.
				if ( (p == null) || (p.size() == 0) )
				{
					// Hand our playlist to the service.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if ( playlist.matches(p) )
				{
					// Swap in the service's playlist.
					playlist = p;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if ( adapter != null )
						adapter.setPlaylist(p);
				}

				// An explicit track from the launch intent wins over plain autoplay, which starts
				// at index 0. Both are cleared so the playback starts only once.
				if ( autoPlayTrack >= 0 )
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is reset; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheBound = false;
	/**
	 * On connect it calls changeCache with "audio_cache.dat", then mergeAndDelete with this
	 * activity's own cache file name, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.changeCache("audio_cache.dat");
			cacheService.mergeAndDelete("Radio257957_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Dropping pendingLoader on disconnect keeps no loader tied to a service that is gone.
			pendingLoader = null;
		}
	};

	private CacheTask pendingLoader;

	/**
	 * Track to start once the service is bound, -1 for none. It is read from the "AutoPlayTrack"
	 * extra only on a fresh creation.
	 */
	private int autoPlayTrack = -1;

	private int displayRotation = -1;

	/**
	 * Builds share text in the form title (album, artist, year), leaving out empty parts and
	 * appending a shareable URI. For example, title "Song", no album, artist "Band" and year
	 * "1999" give "Song (Band, 1999)". Without a title the URI is used, and the result is wrapped
	 * in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";

		if ( item != null )
		{
			String title = item.title;
			if ( (title != null) && (title.length() > 0) )
			{
				String album = item.album;
				String artist = item.artist;
				// The third part is the item's year, held in a local named shoutcast.
				String shoutcast = item.year;

				boolean hasAlbum = ( (album != null) && (album.length() > 0) );
				boolean hasArtist = ( (artist != null) && (artist.length() > 0) );
				boolean hasShoutcast = ( (shoutcast != null) && (shoutcast.length() > 0) );

				if ( hasAlbum || hasArtist || hasShoutcast )
				{
					String newtitle = title;
					newtitle += " (";

					if ( hasAlbum )
					{
						newtitle += album;
						if ( hasArtist )
							newtitle += ", " + artist;

						if ( hasShoutcast )
							newtitle += ", " + shoutcast;
					}
					else if ( hasArtist )
					{
						newtitle += artist;

						if ( hasShoutcast )
							newtitle += ", " + shoutcast;
					}
					else if ( hasShoutcast )
						newtitle += shoutcast;

					newtitle += ")";

					title = newtitle;
				}

				// A shareable URI follows the title after one space, so recipients get a link.
				if ( item.hasShareableUri() )
				{
					if ( title.length() > 0 )
						title += " ";
					title += item.uri;
				}

				nowPlaying = title;
			}
			else
			{
				// With no title, the URI stands alone. If that is empty too, nowPlaying stays ""
				// and the listening_to string is formatted around it.
				String name = item.uri;
				if ( (name != null) && (name.length() > 0) )
					nowPlaying = item.uri;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Returns false for null and for the URI stored in lastBadHtml; any other string counts as
	 * new.
	 */
	private boolean isNewTrackUrl(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Applies audio service broadcasts to the controls. Every broadcast is ignored unless the
	 * service is playing this activity's playlist, so playback started elsewhere leaves these
	 * controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ( !isPlayingPlaylist() ) return;

			if ( "com.braralio.radio.broadcast.STATE_CHANGED".equals(action) )
			{
				String playerName = intent.getStringExtra("com.braralio.radio.extra.STATE");
				int playerType = intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the extra holds a name that is not a PlayerState
				// constant.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerName);

				switch(playerState)
				{
					// Preparing shows the pause button and resets the bar and the time to zero
					// before any position arrives.
					case Preparing:
						if ( audioService != null )
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if ( (blinker != null) && (timeCurrentView != null) )
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if ( seekBar != null )
							seekBar.setProgress(0);

						setTimeText("0:00");
						break;
					// onStop clears seekBar, so it is looked up again here before being reset.
					case Stopped:
						if ( seekBar == null )
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if ( seekBar != null )
							seekBar.setProgress(0);

						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if ( (blinker != null) && (timeCurrentView != null) )
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// A stopped player clears a track title but keeps the no_track message
						// when that is what is showing.
						if ( (statusText != null) &&
							 !statusText.equals(getString(R.string.no_track)) )
							setTrackTitle("");
						break;
					case Playing:
						{
							updateNowPlaying();

							updatePlayPauseButtons(true);
							if ( (blinker != null) && (timeCurrentView != null) )
							{
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							break;
						}
					case Paused:
						updatePlayPauseButtons(false);
						if ( blinker != null )
							blinker.start();
						break;
					default:
						break;
				}

				// Every state change redraws the rows so per-track indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "com.braralio.radio.broadcast.POSITION_CHANGED".equals(action) )
			{
				if ( seekBar != null )
				{
					int pos = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					int pos = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			}
			else if ( "com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				String text = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");

				// Null or empty text becomes no_track. Text that arrives while the player is
				// stopped clears the title unless it already shows no_track.
				if ( (text != null) && (text.length() != 0) )
				{
					// While stopped, an incoming text clears the title unless it shows "no track".
					if ( (audioService != null) &&
						 (audioService.getState() == AudioService.PlayerState.Stopped) &&
						 (statusText != null) &&
						 !statusText.equals(getString(R.string.no_track)) )
						text = "";
				}
				else
					text = getString(R.string.no_track);

				setTrackTitle(text);
			}
			else if ( "com.braralio.radio.broadcast.TRACK_CHANGED".equals(action) )
			{
			}
			else if ( "com.braralio.radio.broadcast.ERROR".equals(action) )
			{
				// The service's error message replaces the track title; without a message the
				// title is left as it was.
				String errorMessageString = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
				if ( errorMessageString != null )
					setTrackTitle(errorMessageString);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ( "com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
			}
			else if ( "com.braralio.radio.SetRingtoneService.ERROR".equals(action) )
			{
			}
		}
	}

	/**
	 * Applies the playlist manager's results. Load and expand both adopt the manager's current
	 * playlist with repeat OFF and the stored shuffle mode, and re-point the service when it had
	 * no list or was already on ours.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			boolean changePlayer = false;

			if ( "com.braralio.radio.Radio257957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				if ( audioService != null )
				{
					Playlist p = audioService.getPlaylist();
					// This compares the service's list with the old playlist, before it is
					// replaced below. The service therefore switches only if it had nothing or was
					// already playing this list.
					if ( (p == null) || p.matches(playlist) )
						changePlayer = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist p = Radio257957_PlaylistManager.getCurrentPlaylist();
				if ( p != null )
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setLoadedPlaylistInternal(playlist);
					refreshTrackList();
					// A loaded playlist is written straight back through the manager's save action
					// after it is adopted.
					savePlaylist();

					if ( changePlayer )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					// Reflect a paused player in the time display after loading the playlist.
					if ( (audioService != null) &&
						 isPlayingPlaylist() &&
						 (audioService.getState() == AudioService.PlayerState.Paused) )
					{
						if ( blinker != null )
							blinker.start();
					}
				}
			}
			else if ( "com.braralio.radio.Radio257957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				expandPlaylist();
			}
			else if ( "com.braralio.radio.Radio257957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				if ( audioService != null )
				{
					Playlist p = audioService.getPlaylist();
					if ( (p == null) || p.matches(playlist) )
						changePlayer = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist p = Radio257957_PlaylistManager.getCurrentPlaylist();
				if ( p != null )
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setLoadedPlaylistInternal(playlist);
					refreshTrackList();
					if ( changePlayer )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if ( "com.braralio.radio.Radio257957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
			}
			else if ( "com.braralio.radio.Radio257957.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				// The status names a PlaylistStatus constant, and valueOf throws on any other
				// name. Only ERROR_EXPANDING has an effect: it hides the refresh indicator.
				String statusString = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
				if ( statusString != null )
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * From Android M on, modifying system settings needs the user-granted write-settings
	 * permission. Earlier releases grant it at install, so the method returns true.
	 */
	private boolean canWriteSettings()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Records the request, then asks the user. The positive button opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult resumes from there.
	 * Negative or cancel drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int sub)
	{
		pendingRequestCode = requestCode;
		pendingRequestSub = sub;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch ( which )
						{
							case Dialog.BUTTON_POSITIVE:
								// Show settings for the write settings permission.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.braralio.radio"));
								startActivityForResult(intent, 50);
								break;
							case Dialog.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestSub = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestSub = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestSub = -1;
					}
				});
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected.
	private void setLoadedPlaylistInternal(Playlist pl)
	{
		if ( (audioService != null) && (pl != null) )
		{
			Playlist current = audioService.getPlaylist();
			if ( current != null )
			{
				// When the service already holds this activity's own instance, the index search is
				// skipped and only the player state is copied.
				if ( current != playlist )
				{
					if ( !current.matches(pl) )
						return;

					int index = current.getCurrentIndex();
					// The old index is trusted only if the item there still matches what the
					// service reports as current.
					if ( (index == -1) || !current.getItem(index).matches(audioService.getCurrentItem()) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							index = pl.indexOf(currentItem);
							if ( index == -1 )
								index = pl.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}

					if ( pl.isValidIndex(index) )
						pl.setCurrentIndex(index);
				}

				pl.playerState = audioService.getState();
			}

			audioService.setPlaylist(pl);
			audioService.playerType = 3;
		}
	}

	/**
	 * The same listener serves both buttons, so each caller switches on which to tell OK from
	 * Cancel; onCancel covers back and outside touches.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onSet,
			DialogInterface.OnCancelListener onCancel)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onSet)
			.setNegativeButton(android.R.string.cancel, onSet)
			.setOnCancelListener(onCancel);

		android.support.v7.app.AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * True only when a bound service holds a playlist that matches the activity's. This is the
	 * gate for receivers, button states and service commands.
	 */
	private boolean isPlayingPlaylist()
	{
		return ( (audioService != null) && (playlist != null) &&
				 playlist.matches(audioService.getPlaylist()) );
	}

	/**
	 * Applies the mode to the service and the local playlist, then persists it as "REPEAT_MODE"
	 * with commit, which writes synchronously. A toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if ( audioService != null )
			audioService.setRepeatMode(repeatMode);

		if ( playlist != null )
			playlist.repeatMode = repeatMode;

		SharedPreferences settings = getPlayerPreferences();
		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ( (toastMessage != null) && (toastMessage.length() > 0) )
			showToast(toastMessage);
	}

	/**
	 * The pause button appears only when playback is running and the playlist is ours; the play
	 * button takes the opposite visibility. The buttons are looked up lazily because they come
	 * from an inflated stub.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = (playing && isPlayingPlaylist());

		if ( playButton == null )
			playButton = (ImageButton) findViewById(R.id.play);

		if ( playButton != null )
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if ( pauseButton != null )
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * The view is looked up on first use, and while the view is missing the call does nothing.
	 */
	private void setTimeText(String timeText)
	{
		if ( timeCurrentView == null )
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if ( timeCurrentView != null )
			timeCurrentView.setText(timeText);
	}

	/**
	 * statusText is stored before the view lookup, so the saved state keeps the title even when no
	 * view exists yet.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if ( trackTitleView == null )
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if ( trackTitleView != null )
			trackTitleView.setText(trackTitle);
	}

	/**
	 * Maps a RingtoneManager sound type to its label. Types other than ringtone, notification and
	 * alarm, such as TYPE_ALL, throw IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId;

		if ( soundType != RingtoneManager.TYPE_ALARM )
		{
			switch ( soundType )
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		else
			resId = R.string.alarm_sound;

		return getString(resId);
	}

	/**
	 * Checks in this order: mounted external storage, a playlist, a valid index, not a live
	 * stream, and, for ringtones, isPhoneIdle. Each failed check shows a long toast. When all
	 * pass, SetRingtoneService is started with the item, the playlist folder and the type.
	 */
	private void setRingtoneFromMenu(int position, int soundType)
	{
		boolean storageAvailable = false;
		String storageState = Environment.getExternalStorageState();

		if ( Environment.MEDIA_MOUNTED.equals(storageState) )
			storageAvailable = true;

		if ( storageAvailable )
		{
			if ( playlist != null )
			{
				final AudioItem item = playlist.isValidIndex(position) ?
								       playlist.getItem(position) : null;
				if ( item != null )
				{
					if ( item.type.isLiveStream() )
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Only the ringtone type depends on isPhoneIdle; notification and alarm sounds
					// skip this check.
					if ( !isPhoneIdle() && (soundType == RingtoneManager.TYPE_RINGTONE) )
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent setRingtoneIntent =
						new Intent(this, SetRingtoneService.class);

					setRingtoneIntent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(setRingtoneIntent);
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
	 * Types 1, 2 and 3 select ringtone, notification and alarm. The pending fields are set before
	 * the storage permission check so the permission callbacks can resume with the same position,
	 * and they are cleared once the action runs.
	 */
	private void setRingtoneOrSound(int type, int sub)
	{
		pendingRequestCode = type;
		pendingRequestSub = sub;

		// Verify that the app has permission to write to external storage.
		// If it doesn't, request it and return.
		int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if ( permissionStatus != PackageManager.PERMISSION_GRANTED )
		{
			// When the system asks for a rationale, the explanation dialog comes first and its OK
			// button issues the request. Otherwise the request is issued directly.
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch ( which )
							{
								case Dialog.BUTTON_POSITIVE:
									// The request code equals the sound type, so
									// onRequestPermissionsResult can map codes 1 to 3 back to the
									// right sound.
									ActivityCompat.requestPermissions(com.braralio.radio.Radio257957.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								case Dialog.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingRequestSub = -1;
									break;
								default:
									pendingRequestCode = -1;
									pendingRequestSub = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRequestSub = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		switch(type)
		{
			case 1:
				setRingtoneFromMenu(sub, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromMenu(sub, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromMenu(sub, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingRequestSub = -1;
	}

	/**
	 * The playlist travels through Radio257957_PlaylistManager.setCurrentPlaylist rather than the
	 * intent, and it is set before startService.
	 */
	private void savePlaylist()
	{
		Intent managerIntent = new Intent("com.braralio.radio.Radio257957.PlaylistManager.action.SAVE",
								  null,
								  this,
								  Radio257957_PlaylistManager.class);

		managerIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257957_playlist.json");
		Radio257957_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * maxAge is in milliseconds. The receiver's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches
	 * handle the outcome.
	 */
	private void loadPlaylistFromFile(long maxAge)
	{
		Intent managerIntent = new Intent("com.braralio.radio.Radio257957.PlaylistManager.action.LOAD",
								  null,
								  this,
								  Radio257957_PlaylistManager.class);

		managerIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257957_playlist.json");
		managerIntent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(managerIntent);
	}

	/**
	 * Builds an empty template with folder, source, stored shuffle mode, repeat OFF and owner
	 * class, and sets it as the manager's current playlist. It then passes the four resource-array
	 * ids, asks for a save after expanding, and shows the refresh indicator until the expanded or
	 * error broadcast arrives.
	 */
	private void expandPlaylist()
	{
		Intent managerIntent = new Intent("com.braralio.radio.Radio257957.PlaylistManager.action.EXPAND",
								  null,
								  getApplicationContext(),
								  Radio257957_PlaylistManager.class);

		Playlist.PlaylistExpander expander = (new Playlist.PlaylistExpander(this));
		expander.folder = "Radio257957/radio_playlist_974051_650123_257957";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio257957_PlaylistManager.setCurrentPlaylist(expander.build());

		managerIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257957_track_files);
		managerIntent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257957_track_titles);
		managerIntent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257957_track_descriptions);
		managerIntent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257957_track_types);
		managerIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257957_playlist.json");
		managerIntent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(managerIntent);
		showRefreshAction();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Creates the adapter the first time and otherwise swaps its playlist, then scrolls to the
	 * saved "listIndex". Pending autoplay starts only if the service is stopped, or paused on a
	 * different playlist, so it never interrupts active playback. The pending flags are cleared
	 * either way.
	 */
	private void refreshTrackList()
	{
		if ( recyclerView == null ) return;

		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
													this,
													this,
													playlist,
													R.layout.audio_list_row_radio257957));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist(playlist);
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if ( settings != null )
		{
			int listIndex = settings.getInt("listIndex", 0);
			if ( layoutManager != null )
				layoutManager.scrollToPosition(listIndex);
		}

		if ( (playlist != null) && (audioService != null) )
		{
			if ( autoPlayTrack >= 0 )
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if ( audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist) )
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if ( autoPlayPending )
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if ( audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist) )
					playTrackAt(0);
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Marks the position as current and hands the playlist to the service. It then starts the
	 * service's play action with TRACK_INDEX, and binds with the same intent if not yet bound. The
	 * item comes from the adapter, so nothing happens when the adapter has no item at that
	 * position.
	 */
	private void playTrackAt(int position)
	{
		if ( playlist != null )
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

		if ( (item != null) && (audioService != null) )
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent bindIntent = new Intent(audioService.getPlayAction(),
											   null,
											   this,
											   audioService.getClass());

			bindIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);

			startService(bindIntent);

			// Clearing the cached view makes updateNowPlaying set the title again, because it only
			// writes the title while trackTitleView is null.
			trackTitleView = null;
			if ( !serviceBound )
			{
				serviceBinding = true;
				this.bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlaying();
		}
	}

	/**
	 * This named preference file holds the shuffle and repeat modes. It is separate from the
	 * per-activity getPreferences file that holds list position and playback state.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.braralio.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, with -1 (no such row) stored as 0, so refreshTrackList
	 * can scroll back. The playlist's player state and current index are stored too.
	 */
	private void savePlaybackState()
	{
		if ( layoutManager != null )
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 )
				listIndex = 0;

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if ( settings != null )
			{
				SharedPreferences.Editor editor = settings.edit();
				if ( editor != null )
				{
					editor.putInt("listIndex", listIndex);
					if ( playlist != null )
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
	 * The stored "PLAYLIST_MODE" wins; failing that, the playlist's mode, then the service's, then
	 * SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences settings = getPlayerPreferences();
		if ( settings != null )
		{
			String name = settings.getString("PLAYLIST_MODE", null);
			if ( name != null )
			{
				mode = Playlist.ShuffleMode.valueOf(name);
			}
		}

		if ( mode == null )
		{
			if ( playlist != null )
				return playlist.shuffleMode;
			else if ( audioService != null )
				return audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Sets the mode on both the local playlist and the service's playlist, which may be different
	 * objects, then persists it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if ( playlist != null )
			playlist.shuffleMode = shuffleMode;

		Playlist pplaying = (audioService != null) ? audioService.getPlaylist() : null;

		if ( pplaying != null )
			pplaying.shuffleMode = shuffleMode;

		SharedPreferences settings = getPlayerPreferences();
		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ( (toastMessage != null) && (toastMessage.length() > 0) )
			showToast(toastMessage);
	}

	/**
	 * Null or empty text is ignored; otherwise the one shared Toast gets the new text and is shown
	 * again.
	 */
	private void showToast(String text)
	{
		if ( text == null ) return;
		if ( text.length() <= 0 ) return;

		if ( toast == null )
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if ( toast != null )
		{
			toast.setText(text);
			toast.show();
		}
	}
	
	/**
	 * Returns true when there is no TelephonyManager or the device reports any phone type; it
	 * returns false only for PHONE_TYPE_NONE. The call state is never consulted.
	 */
	private boolean isPhoneIdle()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if ( tm == null )
			return true;

		if ( tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE )
			return true;

		return false;
	}

	@Override
	public void onClick(View view)
	{
		if ( view == null ) return;

		int id = view.getId();

		if ( id == R.id.play )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 without a playlist, after giving the
				// service this playlist.
				serviceIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( id == R.id.pause )
		{
			if ( audioService != null )
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if ( id == R.id.stop )
		{
			if ( audioService != null )
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if ( id == R.id.prev )
		{
			// When the service plays this list, prev and next are sent to the service. Otherwise
			// only the local selection moves and the list is redrawn, and no playback starts.
			if ( isPlayingPlaylist() )
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if ( playlist != null )
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if ( id == R.id.next )
		{
			if ( isPlayingPlaylist() )
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if ( playlist != null )
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if ( id == R.id.indicator_shuffle )
		{
			// Toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode reports,
			// and shows the matching toast.
			if ( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL )
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if ( id == R.id.indicator_repeat )
		{
			// repeatMode is set to OFF right before the switch, so each press selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			switch ( repeatMode )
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
	}

	/**
	 * In the context menu the item id is the track position and the group id is the action.
	 * onCreateItemContextMenu() adds items this way.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// An item id of -1 is not a track position, so the item goes to the superclass.
		if ( id == -1 )
			return super.onContextItemSelected(item);

		int group = item.getGroupId();
		boolean logEvent = false;

		switch( group )
		{
			// Ringtone-type actions pass two checks: write-settings first, here, then storage
			// permission inside setRingtoneOrSound. Either check can pause the flow and resume it
			// from a callback.
			case 1:
				if ( ringtoneEnabled )
				{
					if ( canWriteSettings() )
						setRingtoneOrSound(1, id);
					else
						requestWriteSettingsPermission(1, id);
				}
				break;
			case 2:
				if ( notificationEnabled )
				{
					if ( canWriteSettings() )
						setRingtoneOrSound(2, id);
					else
						requestWriteSettingsPermission(2, id);
				}
				break;
			case 3:
				if ( alarmEnabled )
				{
					if ( canWriteSettings() )
						setRingtoneOrSound(3, id);
					else
						requestWriteSettingsPermission(3, id);
				}
				break;
			case 4:
				if ( shareEnabled )
				{
					int rc = -1;
					Intent intent = null;

					if ( playlist != null )
					{
						AudioItem selectedItem = playlist.getItem(id);
						if ( selectedItem != null )
						{
							String nowPlaying = getNowPlayingText(selectedItem);
							// When the built text is empty, the share falls back to the station
							// name for accentIndex.
							if ( nowPlaying.length() == 0 )
								nowPlaying = getString(R.string.listening_to, StationNames.getName(this, accentIndex));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
							rc = R.string.error_could_not_get_selected_item;
					}
					else
						rc = R.string.error_no_playlist;

					if ( intent != null )
						startActivity(intent);
					else
						Toast.makeText(this, rc, Toast.LENGTH_LONG).show();
				}
				break;
			// Only records the item; showing dialog 3 makes onPrepareDialog start the fetch.
			case 6:	// info
				if ( playlist != null )
				{
					AudioItem selectedItem = playlist.getItem(id);
					if ( selectedItem != null )
					{
						selectedItem.type.isLiveStream();
						pendingInfoItem = selectedItem;
						showDialog(3);	// triggers task
					}
				}
				break;
			case 11:	// download and play
				if ( playlist != null )
				{
					AudioItem selectedItem = playlist.getItem(id);
					if ( (selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream() )
					{
						// Each PendingIntent gets a fresh request code from IdGenerator.next() so
						// the system does not match it to an earlier one with the same intent.
						int requestCode = IdGenerator.next();
						Playlist p = playlist;
						String title = selectedItem.title;

						// The play intent is wrapped as a PendingIntent and given to the download,
						// so playback can start once the file is cached. It carries the track
						// index, playlist id, manager prefix, optional title and a pending manager
						// load intent.
						Intent playIntent = new Intent("com.braralio.radio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
						if ( p != null )
							playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", p.id);
						playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio257957_PlaylistManager.getActionPrefix());
						if ( (title != null) && !title.isEmpty() )
							playIntent.putExtra("com.braralio.radio.extra.TITLE", title);

						Intent loadIntent = Radio257957_PlaylistManager.createLoadIntent(this, "Radio257957_playlist.json");
						playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if ( service == null )
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						if ( cacheService != null )
							cacheService.download(selectedItem.uri, false, true, service);
						else
						{
							Intent intent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD",
													   null,
													   getApplicationContext(),
													   AudioCacheService.class);

							intent.putExtra("com.braralio.radio.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
							intent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", service);
							startService(intent);
						}
						logEvent = true;
					}
				}
				break;
			// Queues the download only: the bound service is used when available, otherwise a
			// DOWNLOAD intent with AUTOPLAY false.
			case 12:	// queue download
				if ( playlist != null )
				{
					AudioItem selectedItem = playlist.getItem(id);
					if ( (selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream() )
					{
						if ( cacheService != null )
							cacheService.queueDownload(selectedItem.uri);
						else
						{
							Intent intent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD",
													   null,
													   getApplicationContext(),
													   AudioCacheService.class);

							intent.putExtra("com.braralio.radio.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:	// cancel download
				// Cancelling needs a bound cache service; there is no intent fallback here.
				if ( (playlist != null) && (cacheService != null) )
				{
					AudioItem selectedItem = playlist.getItem(id);
					if ( selectedItem != null )
						cacheService.cancelDownload(selectedItem.uri);
				}
				break;
			case 14:
			case 15:
				playTrackAt(id);
				logEvent = true;
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			case 16:	// pause
				if ( (audioService != null) && (playlist != null) )
				{
					if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id) )
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

						startService(serviceIntent);
					}
				}
				break;
			case 17:	// stop
				if ( (audioService != null) && (playlist != null) )
				{
					if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id) )
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

						startService(serviceIntent);
					}
				}
				break;
			case 18:	// reset
				if ( (audioService != null) && (playlist != null) )
				{
					// This local shadows the refreshNeeded field, which stays unchanged.
					boolean refreshNeeded = false;
					// The current track is reset in the player and its cached progress set to 0.
					// Any other track only has its cached progress zeroed, and only when the cache
					// service is bound.
					if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id) )
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.reset();

						if ( cacheService != null )
							cacheService.setProgress(playlist.getUri(id), 0);
						refreshNeeded = true;
					}
					else if ( cacheService != null )
					{
						cacheService.setProgress(playlist.getUri(id), 0);
						refreshNeeded = true;
					}

					if ( refreshNeeded )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:	// delete cache
				if ( playlist != null )
				{
					AudioItem selectedItem = playlist.getItem(id);
					if ( selectedItem != null )
					{
						if ( cacheService != null )
							cacheService.deleteCache(selectedItem.uri);
						else
						{
							Intent intent = new Intent("com.braralio.radio.AudioCache.action.DELETE",
														   null,
														   getApplicationContext(),
														   AudioCacheService.class);

							intent.putExtra("com.braralio.radio.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		if ( logEvent )
		{
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * Everything is posted to handler, which was created with the activity, so the dialog calls
	 * run on that thread whichever thread calls in. The task and pending item are cleared first.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo total)
	{
		trackInfoTask = null;
		pendingInfoItem = null;
		if ( handler != null )
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Closes the progress dialog before the info dialog opens.
					removeDialog(3);

					String info;
					// ShoutcastInfo.empty() is compared by reference. A non-empty result adds the
					// song title after a blank line, plus online status, listener counts and
					// bitrate lines.
					if ( (total != null) && (total != ShoutcastInfo.empty()) )
					{
						String endl = System.getProperty("line.separator");
						trackInfoTitle = "";
						if ( total.getSongTitle().length() > 0 )
							trackInfoTitle += item.title + endl + endl + total.getSongTitle();
						else
							trackInfoTitle += item.title;

						info = "";

						if ( total.status != 0 )
							info += getString(R.string.metadata_status_online);
						else
							info += getString(R.string.metadata_status_offline);

						info += endl +
							getString(R.string.metadata_current_listeners, total.currentListeners, total.uniqueListeners) +
							endl +
							getString(R.string.metadata_peak_listeners, total.peakListeners) +
							endl +
							getString(R.string.metadata_max_listeners, total.maxListeners) +
							endl +
							getString(R.string.metadata_bitrate, total.bitrate);
					}
					else
					{
						info = "";
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = info;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog(2) fills the dialog from the trackInfo fields set above.
					showDialog(2);

					isNewTrackUrl(item.uri);
				}
			});
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	static private boolean sEnabled = true;

	static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Always returns "radio_event", built from the lower-cased type name.
	 */
	static private String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio257957_activity_title);
	}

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

	/**
	 * Checked through the shared static ParentChecker against the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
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

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private int toolbarColor;

	/**
	 * A swatch of -1 means none was found. The controls' background changes only for a real
	 * swatch, while text colours are always applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchRgb, int textRgb)
	{
		if ( toolbarSwatchRgb != -1 )
		{
			toolbarColor = toolbarSwatchRgb;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if ( musicControls != null )
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(textRgb);
	}

	// -1 takes the text color from the toolbar theme.
	private void applyToolbarTheme(int color)
	{
		// With -1, the colour comes from the toolbar theme's title colour. If the theme attribute
		// is missing, textColor keeps its previous value, and the -1 is used as the colour for the
		// tint call below.
		if ( color == -1 )
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if ( themeResId != 0 )
			{
				color = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, themeResId));
				textColor = color;
			}
		}
		else
			textColor = color;

		// altTextColor starts equal to textColor and is replaced by the theme's tint colour when a
		// toolbar theme exists.
		altTextColor = textColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if ( themeResId != 0 )
			altTextColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, themeResId), textColor);

		ImageView play = (ImageView) findViewById(R.id.play);
		if ( play != null )
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if ( pause != null )
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if ( trackTitle != null )
			trackTitle.setTextColor(textColor);

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if ( timeCurrent != null )
			timeCurrent.setTextColor(textColor);

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if ( stop != null )
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 comes from requestWriteSettingsPermission. If settings can now be written, the
		// stored request resumes and may still ask for storage permission; if not, it is dropped.
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				if ( (pendingRequestCode != -1) && (pendingRequestSub != -1) )
					setRingtoneOrSound(pendingRequestCode, pendingRequestSub);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestSub = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio257957_activity_title);

		// The controls stub must be inflated before the buttons are looked up. View.NO_ID keeps
		// the ids set inside the inflated layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if ( stub != null )
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if ( view == null )
				stub.setVisibility(View.GONE);
		}

		if ( playButton == null )
			playButton = (ImageButton) findViewById(R.id.play);
		if ( playButton != null )
			playButton.setOnClickListener(this);
		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if ( pauseButton != null )
			pauseButton.setOnClickListener(this);
		if ( stopButton == null )
			stopButton = (ImageButton) findViewById(R.id.stop);
		if ( stopButton != null )
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( accentIndex == -1 )
			accentIndex = StationNames.getDefaultId(this);

		boolean showingInfo = false;
		// Restores the info dialog, title and refresh state. A pending info item also counts as
		// showing info, which forces a fresh playlist load below.
		if ( savedInstanceState != null )
		{
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingInfoItem != null )
				showingInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null )
				setTrackTitle(statusText);

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so rotation does not replay the autoplay
		// request.
		if ( (intent != null) && (savedInstanceState == null) )
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// There are three sources. A manager already loading or expanding is left to finish and
		// report by broadcast. An expandable playlist is loaded from file. Otherwise the list is
		// built directly from the resource arrays and shown at once.
		if ( Radio257957_PlaylistManager.isLoadingOrExpanding(this) )
		{
			if ( savedInstanceState == null )
				refreshNeeded = playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio257957_track_types, R.array.Radio257957_track_files);
			if ( Radio257957_PlaylistManager.isExpanding(this) )
				showRefreshAction();
		}
		else if ( Playlist.isExpandable(this, R.array.Radio257957_track_types, R.array.Radio257957_track_files) )
		{
			playlistExpandable = refreshNeeded = true;

			// The maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms (one day), or 0 while track
			// info is showing or pending.
			loadPlaylistFromFile(
				showingTrackInfo || showingInfo ? 0L : (long)1000 * 60 * 60 * 24);
		}
		else
		{
			playlistExpandable = false;
			Playlist.PlaylistExpander expander = (new Playlist.PlaylistExpander(this));
			expander.folder = "Radio257957/radio_playlist_974051_650123_257957";
			Playlist.PlaylistExpander tracks = expander.addTracks(this,
								  R.array.Radio257957_track_files,
								  R.array.Radio257957_track_titles,
								  R.array.Radio257957_track_descriptions,
								  R.array.Radio257957_track_types);
			tracks.source = Playlist.PlaylistSource.AUTOMATIC;
			tracks.shuffleMode = getPlaylistMode();
			tracks.repeatMode = Playlist.RepeatMode.OFF;
			tracks.ownerClassName = getClass().getName();
			playlist = tracks.build();

			refreshTrackList();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null )
			displayRotation = display.getRotation();

		// Colours come from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 3 unless a bind is already done or in
		// progress; audioConnection finishes the setup.
		if ( !serviceBound && !serviceBinding )
		{
			serviceBinding = true;

			Intent intent = new Intent("com.braralio.radio.audio.action.START",
								   null,
								   this,
								   AudioService.class);

			intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound beside the audio service; cacheConnection takes it from there.
		if ( !cacheBound )
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers go through LocalBroadcastManager, so they see only broadcasts from within this
		// process. Each is registered once per start and stop cycle, and onStop clears the
		// references.
		if ( audioReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if ( ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if ( playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.braralio.radio.Radio257957.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.braralio.radio.Radio257957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.braralio.radio.Radio257957.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.braralio.radio.Radio257957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.braralio.radio.Radio257957.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updateNowPlaying();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if ( playlistExpandable )
		{
			if ( !Radio257957_PlaylistManager.isSavingOrExpanding(this) )
				savePlaylist();
		}

		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if ( serviceBound )
		{
			// Both flags are reset so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if ( cacheBound )
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if ( audioReceiver != null )
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if ( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so later calls look them up again, and updateNowPlaying
		// rewrites the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed: a status of EXPANDED expands again, SAVED
		// reloads with a one-day maximum age, and any other status does nothing.
		if ( playlistExpandable )
		{
			AdHelper.refresh();

			PlaylistStatus status = Radio257957_PlaylistManager.getStatus(this);

			if ( status == PlaylistStatus.EXPANDED )
				expandPlaylist();
			else if ( status == PlaylistStatus.SAVED )
				loadPlaylistFromFile((long)1000 * 60 * 60 * 24);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is stored only when one exists; on restore, a missing key reads back as
		// null.
		if ( pendingInfoItem != null )
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while the dialog is showing.
		// Otherwise the last stored value in the field is not written.
		if ( showingTrackInfo )
		{
			if ( trackInfoView != null )
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if ( scrollView != null )
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case 2:
				// Fills dialog 2 from the trackInfo fields. Each optional section hides its
				// header, divider and text together when its value is empty.
				if ( !showingTrackInfo || (trackInfoView == null) )
					return;

				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if ( text != null )
				{
					if ( trackInfoTitle != null && (trackInfoTitle.length() > 0) )
						text.setText(trackInfoTitle);
					else
						text.setText(getString(R.string.track_has_no_title));
				}

				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) )
				{
					if ( artistHeader != null )
						artistHeader.setVisibility(View.VISIBLE);
					if ( artistLine != null )
						artistLine.setVisibility(View.VISIBLE);
					if ( text != null )
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( artistHeader != null )
						artistHeader.setVisibility(View.GONE);
					if ( artistLine != null )
						artistLine.setVisibility(View.GONE);
					if ( text != null )
						text.setVisibility(View.GONE);
				}

				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) )
				{
					if ( albumHeader != null )
						albumHeader.setVisibility(View.VISIBLE);
					if ( albumLine != null )
						albumLine.setVisibility(View.VISIBLE);
					if ( text != null )
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( albumHeader != null )
						albumHeader.setVisibility(View.GONE);
					if ( albumLine != null )
						albumLine.setVisibility(View.GONE);
					if ( text != null )
						text.setVisibility(View.GONE);
				}

				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) )
				{
					if ( yearHeader != null )
						yearHeader.setVisibility(View.VISIBLE);
					if ( yearLine != null )
						yearLine.setVisibility(View.VISIBLE);
					if ( text != null )
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( yearHeader != null )
						yearHeader.setVisibility(View.GONE);
					if ( yearLine != null )
						yearLine.setVisibility(View.GONE);
					if ( text != null )
						text.setVisibility(View.GONE);
				}

				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) )
				{
					if ( shoutcastHeader != null )
						shoutcastHeader.setVisibility(View.VISIBLE);
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility(View.VISIBLE);
					if ( text != null )
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( shoutcastHeader != null )
						shoutcastHeader.setVisibility(View.GONE);
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility(View.GONE);
					if ( text != null )
						text.setVisibility(View.GONE);
				}

				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) )
				{
					if ( descriptionHeader != null )
						descriptionHeader.setVisibility(View.VISIBLE);
					if ( descriptionLine != null )
						descriptionLine.setVisibility(View.VISIBLE);
					if ( text != null )
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null )
						{
							// Scrolling is posted so it runs after the text is laid out; calling
							// scrollTo before layout would be clamped to the old content height.
							scrollView.post(new Runnable() {
												@Override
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
					if ( descriptionHeader != null )
						descriptionHeader.setVisibility(View.GONE);
					if ( descriptionLine != null )
						descriptionLine.setVisibility(View.GONE);
					if ( text != null )
						text.setVisibility(View.GONE);
				}

				break;

			case 3:
				// Starts the fetch that ends in showTrackInfo. A live stream whose URI equals
				// lastBadHtml skips the network and shows the title with empty stream info.
				if ( pendingInfoItem != null )
				{
					final AudioItem item = pendingInfoItem;

					if ( item.type.isLiveStream() )
					{
						if ( isNewTrackUrl(item.uri) )
						{
							pendingInfoItem = item;
							StreamInfoTask streamTask = new StreamInfoTask(new Radio257957StreamInfoListener(this, item));
							trackInfoTask = streamTask;

							streamTask.execute(new String[]{ item.uri });
						}
						else
							showTrackInfo(item, ShoutcastInfo.empty());
						return;
					}

					pendingInfoItem = item;
					TrackInfoCallback callback = new Radio257957TrackInfoCallback(this, item);

					// Asset paths get the playlist folder as a prefix, so folder "F" and URI
					// "a.mp3" open "F/a.mp3". An IOException from openFd posts the fallback and
					// clears the task and item.
					if ( item.isAsset() )
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String assetPath;

							if ( (folder != null) && !"".equals(folder) )
								assetPath = folder + "/" + uri;
							else
								assetPath = uri;

							assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
						}
						catch(IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingInfoItem = null;
							if ( handler != null )
							{
								handler.post(new Radio257957TrackInfoFallback(this, item));
							}
						}
					}
					else
					{
						// Items that are neither streams nor assets go to RemoteInfoTask with the
						// item's URI.
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{ item.uri });
					}
				}
				else
				{
					// Dialog 3 with no pending item, for example after a restore that lost it,
					// posts an error toast instead of fetching.
					if ( handler != null )
					{
						handler.post(new Radio257957TrackInfoErrorToast(this));
					}
				}
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any info fetch so its callback cannot post dialogs to a destroyed activity.
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;

		if (blinker != null)
		{
			blinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// State is saved on every pause, so the list position survives even when onStop never
		// runs.
		super.onPause();
		savePlaybackState();
		wasRetained = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		wasRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			// Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen the
			// dialog.
			case 2:
				LayoutInflater layoutInflator = LayoutInflater.from(this);
				trackInfoView = layoutInflator.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this)
							.setCancelable(true)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public final void onClick(DialogInterface dialog,
															int which)
										{
											showingTrackInfo = false;
										}
									 })
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public final void onCancel(DialogInterface dialog)
										{
											showingTrackInfo = false;
										}
									 });

				android.support.v7.app.AlertDialog trackInfoDialog = trackInfoBuilder.create();
				return trackInfoDialog;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, but only
				// when a task exists.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if ( trackInfoTask != null )
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Before the menu exists, the request is stored in progressStartPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		boolean start = true;
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			start = false;
		}

		progressStartPending = start;
	}

	/**
	 * Clears any pending start as well, so a later menu creation does not show the indicator.
	 */
	private void hideRefreshAction()
	{
		if ( refreshMenuItem != null )
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		progressStartPending = false;
	}

	private void updateNowPlaying()
	{
		// Acts only when the service plays this list. The title is written only while
		// trackTitleView is still null, and position updates normally come from broadcasts. The
		// polling loop starts when the service is playing.
		if ( (audioService != null) && isPlayingPlaylist() )
		{
			if ( audioService.hasTrack() )
			{
				if ( trackTitleView == null )
					setTrackTitle(audioService.getNowPlayingText());
				int pos = audioService.getPosition();

				if ( pos != -1 )
					setTimeText(TimeFormatter.format(pos));
				else
					setTimeText("0:00");

				if ( audioService.isPlaying() && (timeCurrentView != null) )
					timeCurrentView.postDelayed(progressUpdater, 1000);
			}
			else
				setTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the action bar when visible and removed otherwise.
		if ( shareActionVisible )
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null )
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( shareItem != null )
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only for expandable playlists, and a show request made before
		// the menu existed is replayed here.
		if ( refreshNeeded )
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( progressStartPending ) showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.stop:
				if ( audioService != null )
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(serviceIntent);
				}
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// The shuffle cases leave handled false, so the superclass also receives these items.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				handled = true;

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				// Share text comes from the service's current track, then the playlist's current
				// item, then the station name.
				String nowPlaying = "";

				if ( (audioService != null) && audioService.hasTrack() )
				{
					String title = audioService.getNowPlayingText();
					if ( (title != null) && (title.length() > 0) &&
							!title.equals(getString(R.string.no_track)) )
						nowPlaying = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if ( (currentItem != null) && currentItem.hasShareableUri() )
					{
						if ( nowPlaying.length() > 0 )
							nowPlaying += " ";
						nowPlaying += currentItem.uri;
					}
				}
				else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
				{
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = getNowPlayingText(currentItem);
				}
				
				if ( nowPlaying.length() == 0 )
					nowPlaying = getString(R.string.listening_to, StationNames.getName(this, accentIndex));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
		}

		if ( !handled ) handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 come from setRingtoneOrSound and resume with the stored position on a
		// grant. The pending request is cleared for every code, including those passed to the
		// superclass.
		switch ( requestCode )
		{
			case 1:
				if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
					setRingtoneFromMenu(pendingRequestSub, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
					setRingtoneFromMenu(pendingRequestSub, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
					setRingtoneFromMenu(pendingRequestSub, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestSub = -1;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Loads the content ad into the same layout as onCreate.
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if ( position < 0 ) return;

		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the action as group id and the track position as item id, which is the
	 * encoding onContextItemSelected decodes. Only items that exist get the info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ( playlist == null ) return;
		if ( !playlist.isValidIndex(position) ) return;

		AudioItem item = playlist.getItem(position);
		if ( item == null )
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		else
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}

		if ( ringtoneEnabled && isPhoneIdle() )
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if ( notificationEnabled )
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if ( alarmEnabled )
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if ( shareEnabled )
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Reconciles cache records with files on disk and with the player's state off the main thread,
	 * then redraws the list on the main thread if anything changed. The activity field must be
	 * assigned before execute, since doInBackground dereferences it at once.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Radio257957 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if ( (activity.playlist != null) && (activity.cacheService != null) )
			{
				// When isCacheEnabled is false, fileExists is false for every item, so any record
				// marked downloaded is cleared.
				boolean downloadOverWifi = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

				if ( activity.audioService != null )
				{
					boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem curItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for ( int i = 0; (i < count) && !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem(i);

						if ( item == null ) continue;

						String uri = item.uri;
						boolean isCurrent = item.matches(curItem);

						if ( activity.cacheService.containsItem(uri) )
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							// A record marked downloaded whose file is gone loses the flag. A
							// DOWNLOADED state without the flag gets the flag back if the file
							// exists, and falls back to NONE if not.
							if ( cacheItem.downloaded )
							{
								boolean fileExists = (downloadOverWifi && (activity.cacheService != null) && (cacheItem.fileName != null)
													  && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
								if ( !fileExists )
								{
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								boolean fileExists = (downloadOverWifi && (activity.cacheService != null) && (cacheItem.fileName != null)
													  && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
								if ( fileExists )
									activity.cacheService.setDownloaded(uri, true);
								else
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}

							CacheItem.CacheState status = cacheItem.state;
							// Queued items are queued again when auto-download is on, but only
							// cacheable, non-live items.
							if ( downloadQueued && (status == CacheItem.CacheState.QUEUED) )
							{
								if ( item.isCacheable() && !item.type.isLiveStream() )
									activity.cacheService.queueDownload(item.uri);
							}
							else if ( (status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING) )
							{
								if ( !playlistIsPlaying || !isCurrent )
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						if ( playlistIsPlaying && isCurrent )
						{
							// The current track's state is copied from the player. continue skips
							// setting changed when it is neither playing nor paused.
							if ( activity.audioService.isPlaying() )
								activity.cacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							else if ( activity.audioService.isPaused() )
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							else
								continue;
							changed = true;
						}
					}
				}
				else
				{
					// Without a bound audio service, only the file reconciliation runs; no
					// playback states are touched.
					int count = activity.playlist.size();
					for ( int i = 0; (i < count) && !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem(i);

						if ( item == null ) continue;

						String uri = item.uri;

						if ( activity.cacheService.containsItem(uri) )
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							if ( cacheItem.downloaded )
							{
								boolean fileExists = (downloadOverWifi && (activity.cacheService != null) && (cacheItem.fileName != null)
													  && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
								if ( !fileExists )
								{
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								boolean fileExists = (downloadOverWifi && (activity.cacheService != null) && (cacheItem.fileName != null)
													  && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
								if ( fileExists )
									activity.cacheService.setDownloaded(uri, true);
								else
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
						}
					}
				}
			}
			else if ( activity.playlist != null )
			{
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the main thread. The adapter is notified only when something changed and the
			// task was not cancelled.
			boolean changed = ((Boolean)result).booleanValue();
			if ( !isCancelled() && changed )
			{
				if ( activity.recyclerView != null )
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
