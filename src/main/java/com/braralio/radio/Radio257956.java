/*
 * Runs a radio playlist screen that binds to AudioService for playback and to AudioCacheService
 * for downloaded files, while the Radio257956_PlaylistManager service loads, expands and saves the
 * Playlist in the background and answers through local broadcasts. Whenever the activity and the
 * audio service describe the same list they share one Playlist instance, and most UI updates only
 * happen while isPlayingCurrentPlaylist holds. Bindings and receivers are set up in onStart and
 * released in onStop. Preparing dialog 3 starts a track info fetch whose result fills the
 * trackInfo fields that dialog 2 shows.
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

/**
 * The activity is its own click, row click and row context menu listener: the adapter is built
 * with this three times, and the play, pause and stop buttons register this in onCreate, so every
 * control ends up in onClick, onItemClick or onCreateItemContextMenu.
 */
public class Radio257956 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;

	// Station details
	int stationId = -1;

	// Activity result requests
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Showing this dialog is what starts a track info fetch, because onPrepareDialog launches the
	 * task for trackInfoItem. Removing it with removeDialog both dismisses it and drops the
	 * managed instance.
	 */
	private static final int DIALOG_TRACK_INFO_WAIT = 3;

	// Pending requests
	private int pendingRequestCode = -1;
	/**
	 * Playlist position of a ringtone, notification or alarm request while a permission prompt is
	 * open. Together with pendingRequestCode it is -1 when nothing is waiting; onActivityResult
	 * only resumes a request when both are set.
	 */
	private int pendingRequestArg  = -1;

	// Player preferences
	private PlayerType playerType = PlayerType.STREAM;

	// Toast
	private Toast toast = null;

	// Theme color attributes
	private int textColor = 0xDFFFFFFF;
	/**
	 * Replaced in applyThemeColor by the toolbar theme's tint; 0xDFFFFFFF is only the starting
	 * value before any theme has been applied.
	 */
	private int dimmedTextColor = 0xDFFFFFFF;

	// Options
	private boolean ringtoneEnabled = false;
	/**
	 * With ringtoneEnabled and alarmEnabled, decides which sound entries onCreateItemContextMenu
	 * adds; onContextItemSelected checks the same flag again before acting. All three start
	 * disabled.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Gates the share entry in the row context menu, while shareVisible decides whether the share
	 * action stays in the options menu or is removed.
	 */
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	// Parent checker
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Background color of the music controls
	private int toolbarColor;

	// Text shown in the track title view
	private String statusText;

	/**
	 * True from onServiceConnected until onStop or a disconnect. serviceBindRequested covers the
	 * gap between bindService and the connection, so onStart and playTrack do not bind a second
	 * time while one bind is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Assigned in onServiceConnected and nulled in onDestroy. The binding arrives asynchronously,
	 * which is why almost every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Tracked apart from audioCacheService; onStop clears both together after unbinding.
	 */
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheTask pendingTask;

	/**
	 * Cancelled in onStop when one is running.
	 */
	private CacheSyncTask cacheSyncTask;

	// Track info
	private View trackInfoView;

	/**
	 * Vertical scroll of the track info text, saved under TrackInfoScrollY and reapplied after
	 * layout in onPrepareDialog. Every path that fills new track info sets it back to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the content of dialog 2. A null or empty value hides that section
	 * with its heading and line in onPrepareDialog; only the title falls back to
	 * track_has_no_title instead.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. It is non-null while a fetch is pending and is saved under
	 * GettingTrackInfo, so after a restart onCreate knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch task, kept so that cancelling the wait dialog or onDestroy can stop it
	 * with cancel(true).
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile, so a write made on another thread is seen by the UI thread. It survives restarts
	 * under the key LastBad7Html and is compared with stream URLs before a new stream fetch
	 * starts.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that the manager loads and expands. It
	 * turns on the refresh action, saving in onStop and reloading in onRestart, and is saved
	 * across restarts.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both a playlist and a bound service exist; consumed by
	 * onServiceConnected or updateTrackList, which clear it after trying.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Action bar buttons
	private MenuItem refreshMenuItem;

	// Action bar views
	private boolean refreshProgressActive;		// Flag - determines whether or not to start the progress animation
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved
	 * across restarts.
	 */
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 should be visible. The OK and cancel handlers clear it, onPrepareDialog
	 * fills the views only when it is set, and a saved true value asks onCreate to load the
	 * playlist with max age 0.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar    seekBar;
	private TextView   timeCurrentView;
	private TextView   trackTitleView;

	/**
	 * Created while the activity is being constructed on the UI thread, so runnables posted from
	 * showTrackInfo and onPrepareDialog run on that thread.
	 */
	private final Handler handler = new Handler();
	private boolean blinkVisible = false;

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	int lastRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is read only on a
	 * fresh launch and set back to -1 once playback of it has been tried.
	 */
	private int autoPlayTrackIndex = -1;

	/*
		AUDIO SERVICE STUFF
	*/
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be this app's ServiceBinder, whose serviceRef yields the
			// AudioService; the cast throws for any other binder type.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist hand-off below, so at this point the controls are only
			// updated when the service's list already matches the one on screen.
			updatePlaybackUi();

			// A service that is already paused on this playlist gets the same blinking time
			// display that a Paused broadcast would start.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// The service's playlist wins when it describes the same list. Adopting that instance
			// means the on-screen playlist and the service share one object, so index and state
			// changes show in both. When the service has none, it is given ours instead.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A null or empty service playlist is replaced with ours in the else branch. A
				// non-empty one that does not match is left untouched, so another list keeps
				// playing undisturbed.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						// Every hand-off to the service sets the same playerType value that the
						// play intents carry in PLAYER_TYPE. Keep all these places consistent.
						audioService.playerType = 3;
						// Automatic playback on the service is switched off here; starting a track
						// is left to the explicit index or autoPlayPending checks below.
						audioService.setAutoPlay(false);
						// The adapter is pointed at the same shared instance, so the rows show the
						// service's current index and state.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// This runs after the playlist hand-off above, because playTrack passes the
				// playlist to the service. An explicit track index from the launching intent takes
				// precedence over the generic "play first track" request, and the return keeps the
				// second from also firing.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/*
		AUDIO CACHE SERVICE STUFF
	*/
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Same ServiceBinder pattern as the audio connection. The calls below run on every
			// connection, not just the first one.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			audioCacheBound = true;
			// The shared audio_cache.dat is made the current cache before the activity-specific file
			// is handed to mergeAndDelete.
			audioCacheService.changeCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio257956_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// A pending task cannot complete without the cache service.
			pendingTask = null;
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible. It starts hidden because
	 * blinkVisible is false. stopBlinking makes it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the playback position once per second while the service is playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Re-posts itself only while the service is playing, so the loop ends by itself once
			// playback pauses or stops; updatePlaybackUi starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int milli = audioService.getPosition();
					// A position of -1 means the service has none, so the time text shows 0:00
					// instead of a formatted value.
					if (milli != -1) {
						seekBar.setProgress(milli);
						setCurrentTimeText(TimeFormatter.format(milli));
					}
					else {
						seekBar.setProgress(milli);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Posted through the seek bar's view, so it runs about one second later on
						// the UI thread.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				// Path taken when there is no seek bar: only the time text is updated and
				// re-posted.
				int milli = audioService.getPosition();
				if (milli != -1)
					setCurrentTimeText(TimeFormatter.format(milli));
				else
					setCurrentTimeText("0:00");

				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Used by both the row share entry and the share action when the service has no track.
	 * Example: title Song with no album, artist or year and no shareable URI gives listening_to
	 * formatted with Song.
	 */
	private String formatTrackLabel(AudioItem item) {
		String text = "";
		// Builds "title (album, artist, year)" from whichever parts are non-empty. For example
		// "Song", album "A", no artist and year "1999" give "Song (A, 1999)". A visible URL is
		// appended after a space. Without a title, the URL alone is used. The result is always
		// wrapped in listening_to, even when the text is empty.
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					String label = title + " (";
					if (hasAlbum) {
						label += album;
						if (hasArtist) {
							label += (", " + artist);
						}
						if (hasYear) {
							label += (", " + year);
						}
					}
					else if (hasArtist) {
						label += artist;
						if (hasYear) {
							label += (", " + year);
						}
					}
					else if (hasYear) {
						label += year;
					}
					title = label + ")";
				}
				if (item.hasShareableUri()) {
					// item.uri is added only when hasShareableUri allows the link to be shown.
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					text = title;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Called from the context menu once write-settings access exists, and again from
	 * onActivityResult after that access is granted; the storage permission check below is the
	 * second gate before setAudioAsSound runs.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		// The request is kept in fields because the permission answer arrives later, in
		// onRequestPermissionsResult or after the rationale dialog. The codes 1, 2 and 3 mean
		// ringtone, notification and alarm, matching the context menu groups.
		pendingRequestCode = requestCode;
		pendingRequestArg = position;
		// Without storage permission, the pending fields stay set so the result callback can read
		// pendingRequestArg. They are cleared on every path that ends the request.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses pendingRequestCode as the permission request code,
										// so onRequestPermissionsResult can tell ringtone,
										// notification and alarm apart when the answer comes back.
										ActivityCompat.requestPermissions(
												Radio257956.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestArg = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}
						});
				return;
			}
			// No explanation needed, request the permission.
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// Permission previously granted
		switch (requestCode) {
			case 1:	// Ringtone
				setAudioAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:	// Notification sound
				setAudioAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:	// Alarm sound
				setAudioAsSound(position, RingtoneManager.TYPE_ALARM);
				break;

			// Any other code does nothing beyond clearing the pending state below.
			default:
				break;
		}
		// Reached only when permission was already granted. The request is done, so the pending
		// state is reset.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing maxAge through in
	 * milliseconds. The outcome arrives as a broadcast to PlaylistManagerReceiver, where
	 * PLAYLIST_LOADED replaces the playlist and PLAYLIST_NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.braralio.radio.Radio257956.PlaylistManager.action.LOAD", null, this, Radio257956_PlaylistManager.class);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257956_playlist.json");
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);	// Async
	}

	/**
	 * Fills the track info fields for a stream from its metadata and shows dialog 2.
	 * onPrepareDialog calls it with ShoutcastInfo.empty() when a stream is not fetched again.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
		// Clearing these first stops onSaveInstanceState from storing GettingTrackInfo, which
		// would reopen the wait dialog after a restart.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// Posted to the UI thread, because the fetch tasks and the IOException path call in
			// here.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog also dismisses the wait dialog if it is still showing, and
					// drops it so it is not restored with the activity.
					removeDialog(DIALOG_TRACK_INFO_WAIT);
					String info;
					// The empty() metadata is compared by reference. Only the instance empty()
					// returns counts as "no stream info".
					if (metadata != null && metadata != ShoutcastInfo.empty()) {
						String newline = System.getProperty("line.separator");
						// Example: item title Radio X with song title Song Y gives Radio X, a
						// blank line, then Song Y. An empty song title leaves only the item title.
						trackInfoTitle = metadata.getSongTitle().length() > 0
								? item.title + newline + newline + metadata.getSongTitle() : item.title;
						// Any nonzero status reads as online. The status, listeners, peak, maximum
						// and bitrate lines are joined with the system line separator.
						info = getString(
								metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						info = "";
					}
					trackInfoShoutcast = info;
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLast(item.uri);
				}
			});
		}
	}

	// Shows a dialog to ask the user to approve an action
	private void showConfirmDialog(String statement, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by its which argument; the
		// cancel listener covers the dialog being dismissed without a button.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(statement).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		// The service's playlist may be a separate instance, so the order is set on both. It is
		// also persisted under PLAYLIST_MODE.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name, which getPlaylistMode reads back with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service learns the mode through setRepeatMode, while the local playlist field is set
	 * directly. The choice is persisted under REPEAT_MODE and the toast is skipped for a null or
	 * empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updatePlayPauseVisibility(boolean isPlaying) {
		// Pause shows only while the service plays the playlist on screen. Exactly one of play and
		// pause is visible.
		boolean usePause = (isPlaying && isPlayingCurrentPlaylist());
		// Buttons are looked up lazily, so the method also works when the cached fields are still
		// null.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			if (usePause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {
			if (usePause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false while the cache service is not bound, or when the name is null or empty.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private boolean isDifferentFromLast(String url) {
		// A null URL never counts as different.
		return (url != null && url.equals(lastBadHtml) == false);
	}

	/**
	 * Used when Settings.System.canWrite is false. The request is parked in the pending fields so
	 * that onActivityResult can resume it through setRingtoneWithPermission once the user returns
	 * from the settings page.
	 */
	private void requestWriteSettingsForRingtone(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestArg = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The package URI opens this app's own write-settings page. The
								// answer comes back to onActivityResult as REQUEST_WRITE_SETTINGS.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.braralio.radio"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
	}

	// Brings the service's playlist in line with a freshly loaded or expanded one
	private void syncServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Leaves the service alone when it is playing a playlist that is neither the one
				// on screen nor the one just loaded. Otherwise the service's current index is
				// re-derived: if it is -1 or no longer points at the track the service is actually
				// on, the current item is looked up in the loaded list, first as the same item and
				// then by URL. The result is applied only when it is a valid index.
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.matches(loaded)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !servicePlaylist.getItem(index).matches(audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// Example: the service is on item X at index 4 of its own list, but
							// the loaded list holds X at index 2; indexOf finds 2, so the loaded
							// list's current index becomes 2. If X is only found by URL,
							// indexOfUri supplies the index.
							index = loaded.indexOf(item);
							if (index == -1) {
								index = loaded.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (loaded.isValidIndex(index))
						loaded.setCurrentIndex(index);
				}
				// The loaded list takes the service's player state whenever the service already
				// had a playlist, so the rows show the right playing or paused state.
				loaded.playerState = audioService.getState();
			}
			// Reached both when the service had no playlist and after the index was carried over.
			// The service always ends up holding the loaded instance.
			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}

	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			// One Toast is reused, so quick messages replace each other instead of queueing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	private void applyThemeColor(int textColorValue) {
		// -1 means "use the toolbar theme's text color". If the theme attribute is missing, the
		// previous textColor stays.
		if (textColorValue == -1) {	// -1 means no value
			int toolbarThemeValue = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeValue != 0) {
				textColorValue = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, toolbarThemeValue));
				textColor = textColorValue;
			}
		}
		else {
			textColor = textColorValue;
		}
		// dimmedTextColor starts equal to textColor and is replaced by the theme's tint color when
		// a toolbar theme exists.
		dimmedTextColor = textColor;
		int toolbarThemeValue = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeValue != 0) {
			dimmedTextColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, toolbarThemeValue), textColor);
		}
		// The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
		// replaces its color with textColor.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackText = (TextView)findViewById(R.id.track_title);
		if (trackText != null) {
			trackText.setTextColor(textColor);
		}
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(textColor);
		}
		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setAudioAsSound(int position, int ringtoneType) {
		// Checks run in this order: external storage mounted, playlist present, valid position,
		// not a live stream, then telephony for ringtones only. Each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem itemInfo;
				// An out-of-range position gives a null item, which leads to the
				// could-not-get-selected-item toast further down.
				if (playlist.isValidIndex(position)) {
					itemInfo = playlist.getItem(position);
				}
				else {
					itemInfo = null;
				}
				if (itemInfo != null) {
					if (itemInfo.type.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The work happens in SetRingtoneService. Its outcome comes back as
					// RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", itemInfo);
					intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);	// Async
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the view up lazily and does nothing when the layout has no time_current view.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Marks position as current, hands the playlist to the service and sends a play intent
	 * carrying TRACK_INDEX. The adapter item is only checked for null: with no item there, or no
	 * service yet, nothing is sent, but the playlist index has already moved.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The action comes from the service instance and the intent targets its runtime class;
			// the same intent is used for the bind below.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);
			startService(intent);	// Async
			// Forces updatePlaybackUi to reload the title from the service for the new track.
			trackTitleView = null;
			// When not yet bound, the UI refresh happens in onServiceConnected instead of here.
			if (serviceBound == false) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * statusText keeps the text so it is saved under StatusText and so the state and now-playing
	 * handlers can compare it with no_track.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the toasts in setAudioAsSound.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int result;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				result = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used by the context menu are accepted.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(result);
	}

	/**
	 * Yields radio_event, the lowercased activity type followed by _event.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		// The playlist skeleton goes through the manager's static setCurrentPlaylist, not the
		// intent. The extras carry only resource ids and the file name. The result comes back as
		// PLAYLIST_EXPANDED.
		Intent expandIntent = new Intent("com.braralio.radio.Radio257956.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257956_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio257956/radio_playlist_974051_650123_257956";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		// Repeat always starts OFF here, matching what PlaylistManagerReceiver applies after
		// loading or expanding.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio257956_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257956_track_files);
		expandIntent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257956_track_titles);
		expandIntent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257956_track_descriptions);
		expandIntent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257956_track_types);
		expandIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257956_playlist.json");
		expandIntent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);	// Async
		// The refresh spinner is stopped by PLAYLIST_EXPANDED or by an ERROR broadcast carrying
		// ERROR_EXPANDING.
		startRefreshProgress();
	}

	/**
	 * Called whenever the playlist changes: it points the list at the current playlist, restores
	 * the saved scroll row, then tries any pending auto-play.
	 */
	private void updateTrackList() {
		if (recyclerView == null)
			return;

		// The adapter is created once. Later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257956));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restores the scroll position saved by savePlaybackState. It defaults to row 0.
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		// Auto-play needs both a playlist and a bound service; until then the requests wait for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Autoplay only kicks in when the service is preparing, or is paused on a
				// different playlist. It never interrupts current playback.
				if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false)) {
					playTrack(autoPlayTrackIndex);
				}
				// The explicit index is consumed whether or not it played.
				autoPlayTrackIndex = -1;
			}
			else {
				if (!autoPlayPending) {
					// Nothing is pending, so there is nothing to reset below.
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Player settings live in a named file, while list position and playback state go to this
	 * activity's own getPreferences file.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.braralio.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A saved PLAYLIST_MODE wins. Without one, the local playlist's order is used, then the
	 * service's, and finally SEQUENTIAL. valueOf throws if the stored string is not a ShuffleMode
	 * name.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String saved = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode result = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
		if (result == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Called from onPause and before a refresh expansion. Everything is skipped while
	 * layoutManager is null, and playerState and currentTrack are written only when a playlist
	 * exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row gives -1, which is stored as 0.
			if (position == -1)
				position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Uses matches rather than identity, so a different instance that describes the same list
	 * still counts as the current playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Leaves the time visible whichever phase the blinker stopped in.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		// Before API 23, WRITE_SETTINGS is granted at install, so no runtime check applies.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE disables the
		// ringtone option.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startRefreshProgress() {
		// If the menu item does not exist yet, the flag is kept so onCreateOptionsMenu starts the
		// animation later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressActive = false;
		}
		else {
			refreshProgressActive = true;
		}
	}

	/**
	 * Also caches the seek bar if it had not been looked up yet.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Clears the flag even without a menu item, so a later onCreateOptionsMenu does not start the
	 * spinner again.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressActive = false;
	}

	private void updatePlaybackUi() {
		// The UI only mirrors the service while it plays the playlist shown here.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is fetched from the service only while trackTitleView is null.
				// playTrack and onStop null it on purpose so the next update pulls a fresh title.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				// Starts the once-a-second position updates, which stop re-posting as soon as
				// playback stops.
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
			else {
				setCurrentTimeText("0:00");
			}
			// Button visibility follows isPlaying whether or not the service has a track.
			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.braralio.radio.Radio257956.PlaylistManager.action.SAVE", null, this, Radio257956_PlaylistManager.class);
		saveIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257956_playlist.json");
		// The playlist to save is handed over through the static current playlist before the
		// service starts.
		Radio257956_PlaylistManager.setCurrentPlaylist(playlist);
		// The finished save is broadcast as PLAYLIST_SAVED, which PlaylistManagerReceiver takes no
		// action on.
		startService(saveIntent);	// Async
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Negative positions are ignored; a row tap plays that row through playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected reads back. Example: the ringtone entry for row 5 is added as group 1
	 * with item id 5.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			// Add track title in menu header
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The track info entry (group 6) is offered only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add ringtone item
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			// Add notification sound item
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			// Add alarm sound item
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			// Add share item
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257956_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only REQUEST_WRITE_SETTINGS is handled here. The result code is not used; canWriteSettings
	 * decides whether the user granted access.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Permission has been granted
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					// Resumes the parked request, which now moves on to the storage permission
					// step.
					setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
				}
			}
			else {
				// Permission was not granted
				pendingRequestCode = -1;
				// Write-settings permission was refused, so the waiting request is dropped.
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands the whole local playlist to the service first, then plays
					// from its current index.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays from the playlist's current index, or 0 when there is no playlist.
					intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
					startService(intent);	// Async
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// isPlayingCurrentPlaylist also ensures audioService is non-null here.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				// When the service plays another playlist, prev and next only move the local index
				// and redraw.
				if (playlist != null) {
					// Only the local current index moves; notifyDataSetChanged redraws every row
					// so the new current row shows.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle) {
				// The toggle reads the saved mode, so any mode other than SEQUENTIAL switches back
				// to SEQUENTIAL, and each switch is saved and announced with a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
	}

	/**
	 * The group id picks the action and the item id is the playlist position, as set up in
	 * onCreateItemContextMenu. Each matched case returns true even when its flag or state makes it
	 * do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		// An item id of -1 carries no position, so the superclass handles it.
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					// Group ids match the ones added in onCreateContextMenu. The item id is the
					// playlist position, and -1 was handed to super above.
					item.type.isStream();
					trackInfoItem = item;
					// Showing dialog 3 leads to onPrepareDialog, which starts the fetch for
					// trackInfoItem.
					showDialog(DIALOG_TRACK_INFO_WAIT);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					// Write-settings access is checked first; only after that does
					// setRingtoneWithPermission check storage permission.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					}
					else {
						requestWriteSettingsForRingtone(1, position);
					}
				}
				return true;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					}
					else {
						requestWriteSettingsForRingtone(2, position);
					}
				}
				return true;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					}
					else {
						requestWriteSettingsForRingtone(3, position);
					}
				}
				return true;

			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							// The station name is used instead when the label comes back empty.
							String label = formatTrackLabel(item);
							String msg = label.length() == 0
									? getString(R.string.listening_to, StationNames.getName(this, stationId)) : label;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;

			// Downloads the track into the cache and plays it when done. The play PendingIntent
			// carries the index, player type, playlist id, the manager's action prefix, the title
			// when present, and a PendingIntent that loads the saved playlist.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.type.isStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						// Intent to play the track once the cache file has been downloaded
						Intent playIntent = new Intent("com.braralio.radio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio257956_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.braralio.radio.extra.TITLE", title);
						}
						Intent loadIntent = Radio257956_PlaylistManager.createLoadIntent(this, "Radio257956_playlist.json");
						// The load and play PendingIntents get separate request codes.
						// PendingIntents with equal intents and request codes would otherwise
						// resolve to the same one.
						playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly. Otherwise AudioCacheService is
						// started with a DOWNLOAD intent carrying the same play PendingIntent and
						// AUTOPLAY true.
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true, playPendingIntent);
						}
						else {	// Launch the cache service
							Intent intent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.braralio.radio.extra.FROM_URI", item.uri);
							intent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
							intent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;

			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.type.isStream()) {
						// With the cache service bound, the download is queued directly. Otherwise
						// the service is started with a DOWNLOAD intent and no autoplay.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(item.uri);
							return true;
						}
						Intent intent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.braralio.radio.extra.FROM_URI", item.uri);
						intent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				return true;

			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				return true;

			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16:
				// Pause, stop and reset act only when the service plays this playlist and the row
				// is playable, so another list's playback is never interrupted from here.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));	// Async
				}
				return true;

			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));	// Async
				}
				return true;

			// When the service plays this row it is reset, and the cached progress for the row's
			// URI is set to 0 whenever the cache service is bound. The list is redrawn after
			// either change.
			case 18:
				if (audioService != null && playlist != null) {
					boolean needsUpdate = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.reset();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(position), 0);
						needsUpdate = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						needsUpdate = true;
					}
					if (needsUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;

			// Deletes the row's cached file through the bound service, or else by starting
			// AudioCacheService with a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(item.uri);
							return true;
						}
						Intent intent = new Intent("com.braralio.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.braralio.radio.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
				return true;

			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Builds the controls and the list, restores track info state, chooses how the playlist is
	 * obtained and records the display rotation. Service binding happens later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257956_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID (-1), the inflated controls keep the id from their own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes do not alter the list's own size, which lets RecyclerView skip a full
		// relayout on item changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only falls back to the default station when no id was set.
		if (stationId == -1) {
			stationId = StationNames.getDefaultId(this);
		}

		boolean showShoutcastInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Restores what onSaveInstanceState wrote. A saved trackInfoItem means a fetch was in
			// progress.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			showShoutcastInfo = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restoring refreshProgressActive lets onCreateOptionsMenu restart the spinner for an
			// expansion that was still running.
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so a recreated activity does not play the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Reset here. It is consumed later by onServiceConnected or updateTrackList.
		autoPlayPending = false;
		// While the manager is still loading or expanding, no new load starts. The result arrives
		// through PlaylistManagerReceiver.
		if (Radio257956_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				// On a fresh start the expandable flag is computed now; after a restart it came
				// from the bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio257956_track_types, R.array.Radio257956_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio257956_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257956_track_types, R.array.Radio257956_track_files);
			if (playlistExpandable) {
				// Load playlist from file - this will begin a chain of events
				needRefreshAction = true;
				// MAX_AGE is in milliseconds. 86400000 is 24 hours, and 0 is passed while track
				// info is being restored.
				loadPlaylist(showingTrackInfo || showShoutcastInfo ? 0L : 86400000L);
			}
			else {
				// No persisted playlist exists - generate it from a list of files/titles/descriptions
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// With no stored playlist, the list is built synchronously from the resource
				// arrays and shown at once.
				expander.folder = "Radio257956/radio_playlist_974051_650123_257956";
				// addTracks returns the expander to keep using, so its result is assigned back.
				expander = expander.addTracks(this, R.array.Radio257956_track_files, R.array.Radio257956_track_titles, R.array.Radio257956_track_descriptions, R.array.Radio257956_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				// The service is not bound yet at this point, so no auto-play happens here; that
				// waits for onServiceConnected.
				updateTrackList();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 takes the toolbar theme's text color until onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	/* DIALOGS */
	@Override
	protected Dialog onCreateDialog(int id) {
		// A managed dialog is created once per id until removeDialog; its content is filled each
		// time it is shown, in onPrepareDialog.
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The view is kept for onPrepareDialog and for saving its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so a closed dialog is
								// not shown again after a restart.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_TRACK_INFO_WAIT:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the wait dialog abandons the fetch, so showTrackInfo is never
						// reached.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_WAIT);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh action exists only for expandable playlists. An animation requested before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive)
				startRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancelled so a late result does not post a dialog for a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		// Later callbacks see a null service and skip their work.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Handle item selection
		switch (item.getItemId()) {
			// There is no jump to the current track; this item only shows the no_current_track
			// toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Scroll position and playback state are saved before the expansion replaces the
				// playlist.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				// Create the text message with a string
				String msg = "";
				// The service's current title is preferred unless it equals no_track. The URL is
				// appended when visible, and the station name is the last fallback.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(getString(R.string.no_track)) == false) {
						msg = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						// Example: title Song with shareable URI u gives listening_to(Song), a
						// space, then u. When the title is empty or equals no_track, the message
						// is u alone.
						msg += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = formatTrackLabel(playlist.getCurrentItem());
				}
				String text = msg.length() == 0
						? getString(R.string.listening_to, StationNames.getName(this, stationId)) : msg;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle items fall through to the superclass as well.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));	// Async
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// Items not handled above go to the superclass, whose answer is returned.
		if (handled == false) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// List position and playback state are written on every pause.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Runs before every showing of a managed dialog: for id 2 it fills the views from the
	 * trackInfo fields, and for id 3 it starts the fetch that matches the item's type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section, with its heading and line, shows only when its text is non-empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleTextView.setText(text);
				}
				/*
					Artist
				*/
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				/*
					Album
				*/
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				/*
					Year
				*/
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				/*
					Stream metadata
				*/
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				/*
					Description
				*/
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the dialog has been laid out.
							// A direct scrollTo would hit a zero-height view.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_TRACK_INFO_WAIT:
			// Streams use StreamInfoTask, assets AssetInfoTask, and any other item RemoteInfoTask.
			// Each task is stored in trackInfoTask so that cancelling the wait dialog or onDestroy
			// can stop it.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isStream()) {
					// A stream whose URL equals lastBadHtml is not fetched again. It shows with
					// empty metadata.
					if (isDifferentFromLast(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask.ResultListener listener = new Radio257956MetadataResultListener(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						// Runs with the stream URL as its only parameter.
						task.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					trackInfoItem = item;
					TrackInfoCallback listener = new TrackInfoLoadedHandler(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String relativePath = item.uri;
							String source = (playlist != null) ? playlist.folder : null;
							// Asset paths are relative to the playlist source folder when one is
							// set, for example source "a" and url "b.mp3" give "a/b.mp3".
							String fileName = (source != null && !"".equals(source)) ? source + "/" + relativePath : relativePath;
							// openFd runs on the UI thread; it throws for a missing asset, or one
							// stored compressed, and either way the catch below handles it.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						}
						catch (IOException e) {
							e.printStackTrace();
							// When the asset cannot be opened, the dialog still appears with empty
							// metadata. It is posted so it runs after this prepare call returns.
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallbackTask(this, item));
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// Without an item, the wait dialog is removed and an error toast shown.
				if (handler != null) {
					handler.post(new Radio257956TrackInfoErrorToast(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The codes 1, 2 and 3 come from setRingtoneWithPermission. A denial does nothing, and the
	 * pending fields are reset whatever the code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reset the pending request variables
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio257956_PlaylistManager.readStatus(this);
			// On restart, an expanded-but-unsaved playlist is expanded again, and a saved one is
			// reloaded, subject to the 24-hour age limit.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change rather than finishing.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// GettingTrackInfo is written only while a fetch is pending; onCreate treats its presence
		// like an open dialog and loads the playlist with max age 0.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		// These keys must match the ones read back in onCreate, including "LastBad7Html".
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Scroll position is read from the live dialog view, because trackInfoScrollY is only
		// updated here.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				// Without a scroll view the key is not written, and onCreate falls back to 0.
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is re-read on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested stops a second bind while the first one is still pending.
		if (serviceBound == false && serviceBindRequested == false) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.braralio.radio.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound beside the audio service; cacheServiceConnection takes it from there.
		if (!audioCacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Add receiver for BROADCAST notifications
		if (audioServiceReceiver == null) {
			// Receivers are registered once per start and unregistered in onStop.
			IntentFilter filter = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.braralio.radio.Radio257956.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.braralio.radio.Radio257956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.braralio.radio.Radio257956.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.braralio.radio.Radio257956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.braralio.radio.Radio257956.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Set UI values based on the current values in the service
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving or expanding, so two writes of the same file
		// never overlap.
		if (playlistExpandable && !Radio257956_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			// cancel(true) may interrupt the task's thread; doInBackground also checks isCancelled
			// once per item.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if (serviceBound) {
			// Both flags are reset so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioCacheBound) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			// Nulling the reference keeps cachedFileExists and the context menu actions from using
			// an unbound service.
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped so they are looked up again after restart.
		trackTitleView = null;

		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int colorValue, int textColorValue) {
		// -1 means no value, so the controls keep their background.
		if (colorValue != -1) {    // -1 means no value
			toolbarColor = colorValue;
			LinearLayout toolbarLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (toolbarLayout != null) {
				toolbarLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColorValue);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.braralio.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the local one and is
	 * shared with the service, a missing one is expanded, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.braralio.radio.Radio257956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isSyncNeeded = false;
				// Evaluated against the playlist that is about to be replaced, so the service is
				// only re-pointed if it was following the old one or had none.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					isSyncNeeded = true;
				}
				// A loaded playlist always starts with repeat OFF and the order from
				// getPlaylistMode, whatever was stored with it.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playbackOrder = getPlaylistMode();
				// The manager hands the playlist over through its static current playlist, not
				// through the broadcast extras.
				Playlist loadedPlaylist = Radio257956_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					// syncServicePlaylist carries the service's current track and state into the
					// new list before the adapter sees it.
					syncServicePlaylist(playlist);
					updateTrackList();
					// Saves right after loading, so the file reflects the repeat and order just
					// applied.
					savePlaylist();
					// syncServicePlaylist may have returned early for a service on a different
					// list; the flag computed before the swap still hands the new list to a
					// service that had none or was following the old one.
					if (isSyncNeeded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.braralio.radio.Radio257956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist is not loaded, generate one from a list of files/titles/descriptions
				expandPlaylist();
			}
			else if ("com.braralio.radio.Radio257956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSyncNeeded = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					isSyncNeeded = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playbackOrder = getPlaylistMode();
				Playlist expandedPlaylist = Radio257956_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					syncServicePlaylist(playlist);
					updateTrackList();
					if (isSyncNeeded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager had no expanded playlist to hand over.
				stopRefreshProgress();
			}
			else if ("com.braralio.radio.Radio257956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.braralio.radio.Radio257956.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a string that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Keeps the title, time, seek bar and buttons in step with the service's broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If the service is not playing a playlist that's currently on display, then don't process events
			if (isPlayingCurrentPlaylist() == false)
				return;

			if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.braralio.radio.extra.STATE");
				intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
				// stateName must be a PlayerState name. valueOf throws on null or an unknown name.
				switch (AudioService.PlayerState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						// Preparing counts as playing for the buttons, so pause shows while the
						// track loads.
						updatePlayPauseVisibility(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseVisibility(false);
						stopBlinking();
						// Clears the title on stop, unless it already shows the no_track text.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;

					case Paused:
						// Paused shows play and blinks the time until playback resumes or stops.
						updatePlayPauseVisibility(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Make sure the UI is refreshed - layout may have changed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// SEEK_POSITION defaults to 0 and is formatted the same way as getPosition
					// values.
					int position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					// While stopped, a non-empty now-playing text is replaced by blank, unless the
					// title currently shows no_track.
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.braralio.radio.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; a null message leaves it unchanged.
				String text = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute. Both doInBackground and onPostExecute dereference it
		 * without a null check.
		 */
		Radio257956 activity;

		/**
		 * Runs off the UI thread and reads activity fields directly. Every change goes through
		 * audioCacheService, and cancellation is checked once per item.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Both cache settings are read once per run, not per item.
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// On another playlist the comparison item is AudioItem.empty(), and
					// samePlaylist being false keeps the player-state branch below from running.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// Stored items lose the flag when storage is unavailable or their
								// file is gone. DOWNLOADED items become stored if the file exists,
								// and fall back to NONE otherwise.
								if (cacheItem.downloaded) {
									// Example: a downloaded item whose file was deleted gets
									// setDownloaded false, and the list is marked changed.
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are sent to queueDownload again only while
								// auto-download is on, and only when cacheable and not a stream.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other player state it is
							// left as is, and the continue skips setting changed.
							if (samePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								// Example: the service plays a stream on this row, so the row's
								// state becomes STREAMING.
								service.setStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service, only the file and storage check runs. No play
					// states are touched.
					int size = activity.playlist.size();
					changed = false;
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										// A downloaded item whose file still exists needs no
										// change, so changed stays as it was.
										continue;
									}
									activity.audioCacheService.setDownloaded(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The flag is boxed as the task result and read back in onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread, so redrawing the adapter is allowed here.
			Boolean changed = (Boolean)result;
			// The adapter is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
