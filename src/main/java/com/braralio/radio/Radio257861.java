/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloads. onCreate either builds the playlist from
 * resource arrays at once or asks Radio257861_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver takes the result, merges it with the player's list and plugs it into the
 * adapter. onStart binds both services and registers three local broadcast receivers, and onStop
 * saves the list, unbinds and unregisters them, so the receivers and service references are live
 * only between those two calls. Context menu entries lead to ringtone setting through a chain of
 * permission requests, to sharing, to cache actions and to a track info dialog filled by
 * background tasks. A requested autoplay waits until both the service connection and the playlist
 * are ready.
 */
package com.braralio.radio;

import android.Manifest;
import android.app.Activity;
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

import com.braralio.radio.Playlist.RepeatMode;
import com.braralio.radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Controls and playlist rows report back here: onClick handles the player buttons, while
 * onItemClick and onCreateItemContextMenu are called by PlaylistAdapter for rows.
 */
public class Radio257861 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultFlag = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Background colour from onToolbarSwatchReady, applied to the music controls bar; it stays
	 * unset while the swatch reports -1.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists yet, saved under
	 * "StatusText" and compared with the no_track string when the player stops.
	 */
	private String statusText;

	/**
	 * Filled in onServiceConnected and cleared only in onDestroy; nearly every player action
	 * checks it for null and quietly does nothing without it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between cacheConnection's onServiceConnected and onStop's unbind; onStart binds the
	 * cache service only while this is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop, so a running cache sync does not outlive the visible
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root view of the track info dialog (id 2); onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description in the track info dialog, saved and restored across
	 * recreation and reset to 0 for each new dialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog; showTrackInfo fills these and onPrepareDialog hides any
	 * section whose value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) shows; it is saved as a
	 * Parcelable so onCreate can tell that a fetch was in progress.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Background task fetching track info; cancelling the progress dialog or destroying the
	 * activity cancels it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Stream URI compared by isNewHtml: a stream whose URI equals this value skips the stream
	 * lookup. Volatile, so a write from another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the track list is expanded by the playlist manager rather than built straight from
	 * resources; it decides loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the service connects or the adapter is refreshed; onCreate
	 * starts it as false and each autoplay clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity hands over a retained instance for a configuration change and cleared
	 * again in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private android.view.MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be shown; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheTask pendingTask;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means unset; onCreate replaces it with StationNames.getDefaultId, and the share fallback
	 * passes it to StationNames.getName.
	 */
	int accentColor = -1;
	/**
	 * Permission flow state: the request code (1 ringtone, 2 notification, 3 alarm) and the track
	 * index it is for, both -1 when nothing is pending. They are kept across the asynchronous
	 * permission dialogs and results.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the previous toast.
	 */
	private android.widget.Toast toast = null;

	// ---- Colors -----------------------------------------------------------
	private int themeColor = -536870913;
	/**
	 * Tint resolved from the toolbar theme in applyThemeColor, starting from themeColor when the
	 * theme cannot be resolved.
	 */
	private int themeColorAlt = -536870913;
	
	/**
	 * serviceBound is set by the connection callback; serviceBindRequested stops onStart from
	 * binding again while a bind is pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	// ---- Extras for set ringtone menu items -------------------------------
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true; // menu item
	/**
	 * Phase of the paused-time blink; the blink runnable flips it on every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity and bound to the looper of the thread that creates it, so
	 * runnables posted from task callbacks run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track from the launching intent's "AutoPlayTrack" extra, read only on a fresh start; -1
	 * means none. It is used once and reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text as "title (album, artist, year) url", omitting empty parts. For
	 * example "Song", album "A", year "1999" and url "s.mp3" give "Song (A, 1999) s.mp3". An item
	 * without a title uses its URL alone.
	 */
	private String listeningToText(AudioItem item) {
		String listeningTo;
		String trackTitle = "";
		if (item != null) {
			trackTitle = item.title;
			if (trackTitle == null || trackTitle.length() <= 0) {
				// No title, fall back to the URL
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackTitle = item.uri;
				}
			} else {
				boolean haveAlbum;
				boolean haveArtist;
				boolean haveGenre;

				String album = item.album;
				String artist = item.artist;
				// The year is what fills the third slot in the parentheses, after album and
				// artist.
				String genre = item.year;

				if (album != null && album.length() > 0) {
					haveAlbum = true;
				} else {
					haveAlbum = false;
				}
				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				} else {
					haveArtist = false;
				}
				if (genre != null && genre.length() > 0) {
					haveGenre = true;
				} else {
					haveGenre = false;
				}

				// Parts are joined with ", " in the fixed order album, artist, year, and the
				// parentheses appear only when at least one of them is non-empty.
				if (haveAlbum || haveArtist || haveGenre) {
					trackTitle = trackTitle + " (";
					if (haveAlbum) {
						trackTitle = trackTitle + album;
						if (haveArtist) {
							trackTitle = trackTitle + ", " + artist;
						}
						if (haveGenre) {
							trackTitle = trackTitle + ", " + genre;
						}
					} else {
						if (haveArtist) {
							trackTitle = trackTitle + artist;
							if (haveGenre) {
								trackTitle = trackTitle + ", " + genre;
							}
						} else {
							if (haveGenre) {
								trackTitle = trackTitle + genre;
							}
						}
					}
					trackTitle = trackTitle + ")";
				}
				if (item.hasShareableUri()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}
					trackTitle = trackTitle + item.uri;
				}
			}
		}
		// The composed text always passes through the listening_to format string, even when it is
		// empty.
		listeningTo = getString(R.string.listening_to, trackTitle);
		return listeningTo;
	}

	/**
	 * Stores the request code and track index so the asynchronous result can resume, then asks for
	 * storage write permission, showing an explanation dialog first when Android says one is due.
	 * When permission is already granted it maps codes 1, 2 and 3 to ringtone types 1, 2 and 4 and
	 * calls setRingtoneFromItem at once; for example code 3 for track 5 gives
	 * setRingtoneFromItem(5, 4). Otherwise the work continues in onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int requestCode, int track) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = track;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnCancelListener cancelClickListener =
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					};
				DialogInterface.OnClickListener dialogClickListener =
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							// The OK button requests with the stored pendingRequestCode, which
							// onRequestPermissionsResult later reads back as the result's request
							// code.
							case DialogInterface.BUTTON_POSITIVE:
								// Yes button clicked
								ActivityCompat.requestPermissions(
										Radio257861.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// No button clicked
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					};
				String message = getString(
						R.string.file_save_permission_request);
				showPermissionDialog(message, dialogClickListener,
						cancelClickListener);

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
			case 1: {
				setRingtoneFromItem(track, 1);
				break;
			}
			case 2: {
				setRingtoneFromItem(track, 2);
				break;
			}
			case 3: {
				setRingtoneFromItem(track, 4);
				break;
			}
			default:
				break;
			}
			// The request has been carried out here, so nothing is left pending.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * the maximum age. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent load = new Intent(
				"com.braralio.radio.Radio257861.PlaylistManager.action.LOAD", null,
				this, Radio257861_PlaylistManager.class);
		load.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME",
				"Radio257861_playlist.json");
		load.putExtra(
				"com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(load);

	}

	/**
	 * On connection, maps the player state to the controls, then reconciles playlists. If the
	 * service holds a non-empty list matching ours, the activity adopts the service's instance so
	 * the service's index and state show in the list. If the service has no list or an empty one,
	 * ours is handed over. A different non-empty list is left alone. Any pending autoplay then
	 * runs, with autoPlayTrack taking precedence over autoPlayPending, which plays track 0.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Map the player state to the UI
			refreshPlaybackUi();

			if (audioService != null && isServicePlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null
						&& servicePlaylist.size() != 0) {
					boolean matchMatch = playlist.matches(servicePlaylist);
					if (matchMatch) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Once bound, the cache service is switched to the shared cache file first and the older
	 * per-activity file is merged in afterwards, so the merge happens with the shared file already
	 * selected. Disconnection also drops any pending cache task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Set the cache to the specified filename, merge an old cache
			// if necessary.
			audioCacheService.changeCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio257861_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Each BlinkTimer tick toggles the current-time text between visible and invisible;
	 * blinkVisible starts false, so the first tick hides it. startBlinking and stopBlinking drive
	 * it while paused.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(TextView.VISIBLE);
				} else {
					timeCurrentView.setVisibility(TextView.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time text from the player position, where -1 means no position and
	 * shows "0:00". It reposts itself 1000 ms later only while the player is playing, so the loop
	 * ends by itself on pause or stop. It posts through the seek bar when one exists and through
	 * the time view otherwise.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (Radio257861.this.audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Invite ourselves to do this again later
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else { // No seek bar, only the time text
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Invite ourselves to do this again later
						timeCurrentView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Unlike the storage request, this always shows the explanation dialog first. OK opens the
	 * system write-settings screen for this package with request code 50, and onActivityResult
	 * then checks canWriteSettings before continuing with the stored request; dismissing clears
	 * the pending state.
	 */
	private void requestSettingsPermission(int requestCode, int track) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = track;
		DialogInterface.OnCancelListener cancelClickListener =
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			};
		DialogInterface.OnClickListener dialogClickListener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Yes button clicked
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.braralio.radio"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// No button clicked
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			};
		String message = getString(
				R.string.write_settings_permission_request);
		showPermissionDialog(message, dialogClickListener,
				cancelClickListener);

	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = android.widget.Toast
						.makeText(this, "",
								android.widget.Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 asks for the colour to be resolved from the toolbar theme's title text colour. If the
	 * theme attribute does not resolve (id 0), themeColor keeps its previous value. The colour
	 * tints the play, pause and stop icons with SRC_IN and colours the title and time texts.
	 * onCreate calls this with -1 and onToolbarSwatchReady with the swatch foreground.
	 */
	private void applyThemeColor(int accentColor) {
		int themeId;
		if (accentColor == -1) {
			// Resolve the color from the current toolbar theme
			themeId = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getTitleTextColor(
						ThemeUtils.obtainStyle(this, themeId));
				themeColor = accentColor;
			}
		} else {
			themeColor = accentColor;
		}

		// Resolve the current toolbar theme
		themeColorAlt = themeColor;
		themeId = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			themeColorAlt = ThemeUtils.getTintColor(
					ThemeUtils.obtainStyle(this, themeId), themeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(
				R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(
				R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(themeColor);
		}
		TextView timeCurrentView = (TextView) findViewById(
				R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(themeColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(themeColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Validates before handing work to SetRingtoneService, in this order: external storage
	 * mounted, a playlist present, a valid index, the item not a live stream, and phone hardware
	 * for ringtone type 1. Each failure shows a long toast instead. type is 1, 2 or 4, the only
	 * values ringtoneTypeName accepts without throwing.
	 */
	private void setRingtoneFromItem(int index, int type) {
		boolean okToSet = false;
		String externalVolumeState = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(externalVolumeState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null) {
					okToSet = true;

					// Live streams cannot be set
					if (audioItem.type.isStream()) {
						okToSet = false;
						android.widget.Toast.makeText(
								Radio257861.this,
								getString(
										R.string.unable_to_set_live_stream,
										ringtoneTypeName(type)),
								android.widget.Toast.LENGTH_LONG).show();
					}

					// Ringtones need phone capabilities
					else {
						if (!hasPhone()
								&& type == 1) {
							okToSet = false;
							android.widget.Toast
									.makeText(
											Radio257861.this,
											getString(
													R.string.unable_to_set_ringtone_on_wifi),
											android.widget.Toast.LENGTH_LONG)
									.show();

						}
					}

					if (okToSet) {
						Intent setRingtoneIntent = new Intent(
								Radio257861.this,
								SetRingtoneService.class);
						setRingtoneIntent.putExtra(
								"com.braralio.radio.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						setRingtoneIntent.putExtra(
								"com.braralio.radio.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						setRingtoneIntent.putExtra(
								"com.braralio.radio.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(setRingtoneIntent);
					}
				} else {
					android.widget.Toast
							.makeText(
									Radio257861.this,
									getString(
											R.string.error_could_not_get_selected_item),
									android.widget.Toast.LENGTH_LONG)
							.show();
				}
			} else {
				android.widget.Toast
						.makeText(
								Radio257861.this,
								getString(
										R.string.error_no_playlist),
								android.widget.Toast.LENGTH_LONG)
						.show();
			}
		} else {
			android.widget.Toast
					.makeText(
							Radio257861.this,
							getString(
									R.string.unable_to_set_no_external_storage,
									ringtoneTypeName(type)),
							android.widget.Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257861_activity_title);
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
		// Parent activity class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		boolean reachable = parentChecker.isReachable(this, "material");
		return reachable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Saves the text in statusText before touching the view, so it survives into
	 * onSaveInstanceState even without a view. The view is looked up lazily because onStop and
	 * playTrack clear trackTitleView.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Return from the write-settings screen opened by requestSettingsPermission. Once writing
		// is allowed, the stored request continues with the storage permission step; otherwise it
		// is dropped.
		case 50: {
				// The settings request has returned, see if it was granted and try again
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
						requestStoragePermission(pendingRequestCode,
								pendingRingtoneType);
					}
				} else {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			}
		}
		// super runs for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this activity's playlist to the service and starts it at the list's current
	 * index, or 0 without a list. Pause and stop just send service actions. Prev and next go
	 * through the service when it is on this playlist; otherwise they only move the local list
	 * cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent play = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					play.putExtra("com.braralio.radio.extra.TRACK_INDEX",
							playlist != null ? playlist
									.getCurrentIndex() : 0);
					play.putExtra("com.braralio.radio.extra.PLAYER_TYPE",
							3);
					startService(play);

					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pause);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stop);
				}
			} else if (id == R.id.prev) {
				if (isServicePlaylist()) {
					Intent prev = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prev);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					android.widget.Toast
							.makeText(
									Radio257861.this,
									getString(
											R.string.error_no_playlist),
									android.widget.Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.next) {
				if (isServicePlaylist()) {
					Intent next = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(next);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					android.widget.Toast
							.makeText(
									Radio257861.this,
									getString(
											R.string.error_no_playlist),
									android.widget.Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = getPlaylistMode();
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// repeatMode is set to OFF just above, so this click always takes the OFF case and
				// selects ONE_TRACK.
				RepeatMode repeatMode = RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Item id -1 means no row position, so the item goes to the default handling.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info stores the item and shows the progress dialog (id 3); onPrepareDialog then
		// starts the fetch for gettingTrackInfoItem.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isStream();
					gettingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
		// Request codes 1, 2 and 3 become ringtone types 1, 2 and 4 once permission is settled.
		// When writing system settings is not yet allowed, the settings screen comes first and
		// then the storage permission.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(1, itemId);
				} else {
					requestSettingsPermission(1, itemId);
				}
				return true;
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, itemId);
				} else {
					requestSettingsPermission(2, itemId);
				}
				return true;
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, itemId);
				} else {
					requestSettingsPermission(3, itemId);
				}
				return true;
			}
			break;
		case 4:
			// Shares the row's text as plain text. listeningToText always returns the formatted
			// string, and the station-name fallback covers it coming back empty.
			if (shareEnabled) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String toShareText = listeningToText(audioItem);
						if (toShareText.length() == 0) {
							toShareText = getString(R.string.listening_to,
									StationNames.getName(this, accentColor));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, toShareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
					return true;
				}
			}
			break;
		// Download then play: a PendingIntent for the play action is handed to the cache service,
		// which fires it when the download completes. Without a bound cache service the same
		// PendingIntent goes in a DOWNLOAD intent. Streams and items that are not cacheable fall
		// through to the closing return true without any action.
		case 11:
			// Download and play when done
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent play = new Intent("com.braralio.radio.audio.action.PLAY", null,
							this, AudioService.class);
					play.putExtra("com.braralio.radio.extra.TRACK_INDEX", itemId);
					play.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						play.putExtra("com.braralio.radio.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					play.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio257861_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						play.putExtra("com.braralio.radio.extra.TITLE", title);
					}
					Intent load = Radio257861_PlaylistManager.createLoadIntent(this,
							"Radio257861_playlist.json");
					play.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), load, 0));
					// Extras are not part of a PendingIntent's identity. With flags 0, an existing
					// match for the same request code would come back with its earlier extras, so
					// both PendingIntents take their codes from IdGenerator.next().
					PendingIntent playService = PendingIntent.getService(this, requestCode, play, 0);
					// When the PendingIntent cannot be built, the user gets the audio-service
					// error toast and the item still counts as handled.
					if (playService != null) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, playService);
						} else {
							Intent download = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
							download.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", playService);
							startService(download);
						}
						eventName();
						getActivityTitleForAnalytics();
						return true;
					}
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		case 12:
			// Queue download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
					// The bound service is used directly; otherwise a DOWNLOAD intent with
					// AUTOPLAY false queues the download through a service start.
					if (audioCacheService != null) {
						audioCacheService.queueDownload(audioItem.uri);
						return true;
					}
					Intent download = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					download.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
					download.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
					startService(download);
					return true;
				}
			}
			break;
		case 13:
			// Cancelling needs a bound cache service; there is no intent fallback here.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		case 14:
		case 15:
			playTrack(itemId);
			eventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause and stop apply only when the row is the current track of the list the player
			// is using.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pause);
				return true;
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stop);
				return true;
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				boolean removed = false;
				// The current track is rewound before its saved progress is reset. Other tracks are
				// reset only through a bound cache service.
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.reset();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					}
					removed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
					removed = true;
				}
				if (removed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19:
			// Delete download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(audioItem.uri);
						return true;
					}
					Intent delete = new Intent("com.braralio.radio.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					delete.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
					startService(delete);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Cases that break out of the switch reach this line, so their groups report the item as
		// handled even when no action was taken.
		return true;
	}

	/**
	 * Sets up in this order: inflates the controls, wires the buttons and the recycler, restores
	 * saved state, reads the autoplay extra on a fresh start, and then obtains the playlist. If
	 * the manager is idle, an expandable list is loaded from the saved file and any other list is
	 * built synchronously from resource arrays. If the manager is already busy, only the flags and
	 * the refresh spinner are updated and its broadcast supplies the list later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio257861_activity_title);
		// Set up controls
		ViewStub controlsStub = (ViewStub) findViewById(
				R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(
					R.layout.radio_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking one from the
			// stub.
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View inflatedStub = controlsStub.inflate();
			if (inflatedStub == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(
					R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(
				R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = StationNames.getDefaultId(this);
		}

		boolean showingInfo = false;
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString(
					"LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable(
					"GettingTrackInfo");
			// A fetch in progress counts as showing info, which makes the load below accept only a
			// fresh save (maximum age 0).
			showingInfo |= gettingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Extras are read only on a fresh start, so a recreated activity does not autoplay again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// The manager's static state says whether a load or expansion is already running, so a
		// recreated activity waits for its broadcast instead of starting another.
		if (!Radio257861_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					Radio257861.this, R.array.Radio257861_track_types,
					R.array.Radio257861_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis;
				if (!showingTrackInfo && !showingInfo) {
					// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
					maxAgeMillis = 24 * 60 * 60 * 1000;
				} else {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						Radio257861.this);
				// This folder is also the asset prefix used for reading an asset item's tags in
				// onPrepareDialog.
				expander.folder = "Radio257861/radio_playlist_974051_650123_257861";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(
						Radio257861.this,
						R.array.Radio257861_track_files,
						R.array.Radio257861_track_titles,
						R.array.Radio257861_track_descriptions,
						R.array.Radio257861_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				// The list built from resources needs no manager broadcast, so it goes straight
				// into the adapter.
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Radio257861.this,
						R.array.Radio257861_track_types, R.array.Radio257861_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio257861_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (
				LinearLayout) findViewById(R.id.contentAdLayout));

		Display d = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			rotation = d.getRotation();
		}

		// -1 makes the theme colour come from the toolbar theme until a toolbar swatch arrives.
		applyThemeColor(-1);
	}

	/**
	 * Id 2 is the track info dialog, whose OK and cancel both clear showingTrackInfo. Id 3 is the
	 * indeterminate progress dialog shown while info loads. Cancelling it stops the loader and
	 * removes the dialog so the next request gets a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: {
			// Track info
			LayoutInflater factory = LayoutInflater.from(Radio257861.this);
			final View view = factory.inflate(
					R.layout.audio_track_info, null);
			trackInfoView = view;
			dialog = new android.support.v7.app.AlertDialog.Builder(
					Radio257861.this)
							.setCancelable(true)
							.setView(view)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface d) {
									showingTrackInfo = false;
								}
							})
							.create();
			break;
		}
		case 3: {
			// Getting track info
			ProgressDialog progressDialog = new ProgressDialog(
					Radio257861.this);
			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						gettingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Share is pinned as an always-visible action. The refresh item is kept only when a refresh
	 * action is needed and is remembered in refreshMenuItem for the spinner, which starts now if
	 * it was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu,
				menu);
		// Find the share item
		if (shareVisible) {
			android.view.MenuItem shareItem = menu.findItem(
					R.id.share);
			if (shareItem != null) {
				shareItem
						.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(
					R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// This is the base class's own three-argument overload, given the inflater and false.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the content ad into the same container as onCreate.
		AdHelper.loadContentAd(this, (
				LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The loader is cancelled so its callbacks do not reach a destroyed activity.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		gettingTrackInfoItem = null;
		if (blinkTask != null) {
			blinkTask.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			// List position and player state are saved before the expansion replaces the playlist.
			savePlaylistState();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		// This entry only reports that there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The shuffle entries leave handled false, so the base class also sees them.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stop = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stop);
			}
			handled = true;
			break;

		// With a player track, shares the service's now-playing text unless it is the no_track
		// placeholder, followed by the item's URI when it is shareable. Without one, the local
		// current item is formatted by listeningToText. The station name is the last fallback.
		case R.id.share:
			String toShareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					toShareText = getString(R.string.listening_to,
							trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (toShareText.length() > 0) {
						toShareText += " ";
					}
					toShareText += currentItem.uri;
				}
			} else {
				if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					toShareText = listeningToText(playlist.getCurrentItem());
				}
			}
			if (toShareText.length() == 0) {
				toShareText = getString(R.string.listening_to,
						StationNames.getName(this, accentColor));
			}

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, toShareText);
			startActivity(sendIntent);
			handled = true;
			break;

		}
		// An item the base class does not handle either returns false.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
			if (!handled) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are saved on every pause, so onCreate and
		// refreshPlaylistAdapter can restore them.
		savePlaylistState();
		retainingConfig = false;
	}

	/**
	 * Id 2 fills the track info dialog from the trackInfo fields, hiding the heading, divider and
	 * value of each empty section. Id 3 starts the background fetch whose result arrives through
	 * showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View view;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title;
					// A missing title shows the track_has_no_title string instead of an empty
					// line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				// Artist heading, line and value
				view = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(
						R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				// Album heading, line and value
				view = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(
						R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				// Release year heading, line and value
				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(
						R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				// Shoutcast heading, line and value
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(
						R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				// Description heading, line and value
				view = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(
						R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Scroll the view to its saved position
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the description text just set
							// has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		}

		// Starts the fetch for gettingTrackInfoItem: stream info for live items, asset tags when
		// the item is an asset, and a remote lookup otherwise.
		case 3: {
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.type.isStream()) {
					// A stream whose URI matches lastBadHtml skips the network lookup and shows
					// the dialog with empty stream info.
					if (isNewHtml(item.uri)) {
						gettingTrackInfoItem = item;
						StreamInfoTask.ResultListener listener = new Radio257861StreamInfoListener(this, item);
						// Run in background
						StreamInfoTask streamTask = new StreamInfoTask(
								listener);
						trackInfoLoader = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					gettingTrackInfoItem = item;
					TrackInfoCallback listener = new Radio257861TrackInfoCallback(this, item);
					if (item.isAsset()) {
						// Run in background
						AssetInfoTask assetTask = new AssetInfoTask(
								listener);
						trackInfoLoader = assetTask;
						try {
							String url = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								url = audioFolder + "/" + url;
							}
							// Asset items are read from the app's assets, under the
							// playlist folder when one is set. For example, folder "f" and url
							// "a.mp3" give "f/a.mp3".
							AssetFileDescriptor afd = getAssets().openFd(url);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoLoader = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								// Show what the item itself knows
								handler.post(new Radio257861TrackInfoFallback(this, item));
							}
						}
					} else {
						// Run in background
						RemoteInfoTask remoteTask = new RemoteInfoTask(
								listener);
						trackInfoLoader = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item to look up, only an error toast is posted.
				if (handler != null) {
					handler.post(new Radio257861TrackInfoErrorToast(this));
				}
			}
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Maps request codes to ringtone types as requestStoragePermission does (3 becomes 4) and uses
	 * pendingRingtoneType, which holds the track index stored at request time. A denied or
	 * cancelled request does nothing. Other codes go to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRingtoneType, 1);
			}
			break;
		}

		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRingtoneType, 2);
			}
			break;
		}

		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRingtoneType, 4);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is finished whether or not it was granted
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * For an expandable list, rereads the manager's saved status: EXPANDED triggers a fresh
	 * expansion and SAVED reloads the file with a one-day maximum age; any other status leaves the
	 * list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus;
			playlistStatus = Radio257861_PlaylistManager
					.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys here must match those read in onCreate. The dialog's scroll offset is captured only
	 * while the dialog is showing; otherwise the last stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (gettingTrackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START intent unless bound or already binding, binds the cache
	 * service, and registers the three local receivers that onStop removes. Each receiver is
	 * created only while its field is null, so repeated starts do not register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent play = new Intent("com.braralio.radio.audio.action.START", null, this,
					AudioService.class);
			play.putExtra("com.braralio.radio.extra.PLAYER_TYPE",
					3);
			bindService(play, playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound beside the audio service; cacheConnection takes it from there.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.braralio.radio.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.braralio.radio.broadcast.POSITION_CHANGED");
			filter.addAction(
					"com.braralio.radio.broadcast.TRACK_CHANGED");
			filter.addAction(
					"com.braralio.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.braralio.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
					"com.braralio.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.braralio.radio.Radio257861.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.braralio.radio.Radio257861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.braralio.radio.Radio257861.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.braralio.radio.Radio257861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.braralio.radio.Radio257861.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
			}
		}
		// Brings the controls up to date with whatever audioService reference is held at this
		// point.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding.
		if (playlistExpandable && !Radio257861_PlaylistManager
				.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both flags are cleared so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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

		// Views are dropped so later calls look them up again in the current layout.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// -1 means the swatch has no background colour; the foreground is applied either way.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controlsView = (LinearLayout) findViewById(
					R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(fgColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the saved "listIndex". A pending autoplay is then started only if the player is stopped,
	 * or paused on a different list; it is dropped either way. Without a bound service nothing is
	 * consumed and the request waits for onServiceConnected.
	 */
	protected void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			int scrollPosition;
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
						this, this, playlist,
						R.layout.audio_list_row_radio257861));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				scrollPosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(scrollPosition);
				}
			}

			// Start the track that should be playing
			if (playlist != null) {
				if (audioService != null) {
					boolean playerMatches;
					if (autoPlayTrack >= 0) {
						playerMatches = playlist.matches(audioService
								.getPlaylist());
						// Autoplay starts if the player is stopped, or paused on a different list.
						// A player paused on this list is left paused.
						if (audioService.isStopped()
								|| (audioService.isPaused() && !playerMatches)) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
					} else if (autoPlayPending) {
						playerMatches = playlist.matches(audioService
								.getPlaylist());
						if (audioService.isStopped()
								|| (audioService.isPaused() && !playerMatches)) {
							playTrack(0);
						}
					} else {
						// No autoplay is pending, so there is nothing to clear.
						return;
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Sends a SAVE request for the playlist file; the manager's reply arrives as PLAYLIST_SAVED or
	 * an ERROR_SAVING status.
	 */
	private void savePlaylist() {
		Intent save = new Intent(
				"com.braralio.radio.Radio257861.PlaylistManager.action.SAVE", null,
				this, Radio257861_PlaylistManager.class);
		save.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME",
				"Radio257861_playlist.json");
		// Make sure the list is visible to the service
		Radio257861_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	/** Saves the list position and player state so they can be restored. */
	private void savePlaylistState() {
		// Stores the first fully visible row, or 0 when none is, plus the playlist's player state
		// and current index in this activity's private preferences. commit writes synchronously
		// before returning.
		if (layoutManager != null) {
			int scrollPosition = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (scrollPosition == android.support.v7.widget.RecyclerView.NO_POSITION) {
				scrollPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollPosition);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/** Merges the player's playlist state into a freshly loaded playlist and hands it to the player. */
	private void syncWithServicePlaylist(Playlist newList) {
		// With no service list, newList is handed over unchanged. When the service holds this
		// activity's own instance, only the player state is copied. A different service list must
		// match newList, or nothing changes. Its current index is reused when its item still
		// matches the service's current item; otherwise newList is searched for that item, then
		// for its URI. For example, if the old index is -1 and the service's item sits at 5 in
		// newList, newList's current index becomes 5.
		if (audioService != null && newList != null) {
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				if (oldList != playlist) {
					if (!oldList.matches(newList)) {
						return;
					}
					int index = oldList.getCurrentIndex();
					if (index == -1 || !oldList.getItem(index).matches(
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Needs a bound cache service and a non-empty name, and then checks the file on disk.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles cache records with files on disk and with the player. Its activity field must be
	 * set before execute. Each playlist item with a cache record has its downloaded flag matched
	 * to whether the file exists while caching is enabled. Without a bound player only that disk
	 * check runs. Returns whether any record changed, so onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio257861 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean boolResult = (Boolean) result;
			if (!isCancelled() && boolResult && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.audioCacheService != null) {
				boolean isWifiOn = CacheSettings.isCacheEnabled();
				boolean autoCacheOn = CacheSettings
						.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean activityMatch = activity.playlist
							.matches(activity.audioService
									.getPlaylist());
					// When the player is on another list, serviceItem is the empty item, so no row
					// counts as the current track.
					AudioItem serviceItem = (activityMatch) ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist
								.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							boolean isCurrentTrack = item.matches(serviceItem);
							// Synchronize item with disk file and cache state with player
							if (activity.audioCacheService.containsItem(itemUrl)) {
								CacheItem cachedItem = activity.audioCacheService
										.getCacheItem(itemUrl);
								// A record flagged downloaded whose file is gone, or with caching
								// off, loses the flag; a DOWNLOADED state without the flag gains
								// it when the file exists and otherwise resets to NONE.
								if (cachedItem.downloaded) {
									if (!(isWifiOn && activity.cacheFileExists(cachedItem.fileName))) {
										activity.audioCacheService
										.setDownloaded(itemUrl, false);
										changed = true;
									}
								} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isWifiOn && activity.cacheFileExists(cachedItem.fileName)) {
										activity.audioCacheService
										.setDownloaded(itemUrl, true);
									} else {
										activity.audioCacheService
										.setStatus(
												itemUrl,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Check if the item needs to be queued
								CacheItem.CacheState cacheState = cachedItem.state;
								// Queued items are queued again only when automatic downloads are
								// on and the item is a cacheable non-stream; a PLAYING or
								// STREAMING record that is not the player's current track becomes
								// STOPPED.
								if (autoCacheOn && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isStream()) {
										activity.audioCacheService
										.queueDownload(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!activityMatch || !isCurrentTrack)) {
									activity.audioCacheService
									.setStatus(
											itemUrl,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record follows the player: STREAMING or PLAYING
							// while playing and PAUSED while paused. When the player is neither
							// playing nor paused, the record is left as it is.
							if (activityMatch && isCurrentTrack) {
								// Set the state of the current track
								CacheItem.CacheState currentState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										currentState = CacheItem.CacheState.STREAMING;
									} else {
										currentState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									currentState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService
								.setStatus(itemUrl, currentState);
								changed = true;
							}
						}
					} // for i
				} else {
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist
								.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							// Synchronize item with disk file
							if (activity.audioCacheService.containsItem(itemUrl)) {
								CacheItem cachedItem = activity.audioCacheService
										.getCacheItem(itemUrl);
								if (cachedItem.downloaded) {
									if (isWifiOn && activity.cacheFileExists(cachedItem.fileName)) {
										continue;
									}
									activity.audioCacheService
									.setDownloaded(itemUrl, false);
								} else {
									if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isWifiOn && activity.cacheFileExists(cachedItem.fileName)) {
										activity.audioCacheService
										.setDownloaded(itemUrl, true);
									} else {
										activity.audioCacheService
										.setStatus(
												itemUrl,
												CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					} // for i
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(changed);
		}
	}

	/**
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while registered between
	 * onStart and onStop.
	 */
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
	 * Applies player broadcasts to the controls, but only while the player is on this activity's
	 * playlist. STATE_CHANGED drives the title, buttons, blinking and seek bar, and then redraws
	 * the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServicePlaylist()) {
				return;
			}

			if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.braralio.radio.extra.STATE");
				intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a missing or unknown state name.
				AudioService.PlayerState audioState = AudioService.PlayerState.valueOf(state);
				switch (audioState) {
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				}
				// On stop the progress is reset, and the title is blanked unless it already shows
				// the no_track text.
				case Stopped: {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText
							.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				case Playing: {
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				}
				// Pause shows the play button and makes the time text blink.
				case Paused: {
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				}
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.braralio.radio.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int progress = intent
							.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
				} else {
					int progress = intent
							.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.braralio.radio.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track. While the player is stopped and the
				// title holds real text, a non-empty text blanks the title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.braralio.radio.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.braralio.radio.broadcast.ERROR"
					.equals(action)) {
				String message = intent.getStringExtra(
						"com.braralio.radio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results. For LOADED and EXPANDED, whether the player was
	 * using the old list is decided before the field is replaced, because the comparison needs the
	 * old list. The new list then gets repeat OFF and the stored shuffle mode, is merged with the
	 * player's state, goes into the adapter and, when the player was on the old list, to the
	 * player. Only LOADED saves again, since the expand request already asks the manager to save.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.braralio.radio.Radio257861.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean playerUsesPlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null
							|| audioService.getPlaylist().matches(
									playlist)) {
						playerUsesPlaylist = true;
					}
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio257861_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					// Plug the playlist into the UI
					refreshPlaylistAdapter();

					// Persist the new list
					savePlaylist();

					if (playerUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isServicePlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.braralio.radio.Radio257861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing cached, expand the playlist
				expandPlaylist();
			} else if ("com.braralio.radio.Radio257861.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playerUsesPlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null
							|| audioService.getPlaylist().matches(
									playlist)) {
						playerUsesPlaylist = true;
					}
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio257861_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					// Plug the playlist into the UI
					refreshPlaylistAdapter();
					if (playerUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh spinner started by expandPlaylist stops here or on ERROR_EXPANDING.
				hideRefreshProgress();
			} else if ("com.braralio.radio.Radio257861.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do for this message
			} else if ("com.braralio.radio.Radio257861.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra(
						"com.braralio.radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING: {
							break;
						}

						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}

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
	 * This named file is separate from the activity's getPreferences store, where the list
	 * position and player state are kept.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.braralio.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A shuffle mode saved in preferences wins, then the local playlist's, then the player's, then
	 * SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			shuffleMode = ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Publishes an empty playlist carrying folder, source, modes and owner through the manager's
	 * static setCurrentPlaylist, then sends the resource array ids for the manager to expand and
	 * save. The refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent(
				"com.braralio.radio.Radio257861.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio257861_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.folder = "Radio257861/radio_playlist_974051_650123_257861";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio257861_PlaylistManager.setCurrentPlaylist(expander.build());
		expand.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio257861_track_files);
		expand.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio257861_track_titles);
		expand.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio257861_track_descriptions);
		expand.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio257861_track_types);
		expand.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME",
				"Radio257861_playlist.json");
		expand.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);

		// Show progress until the expansion is complete
		showRefreshProgress();
	}

	/**
	 * Does nothing unless the player is on this activity's playlist. The title is set here only
	 * when no title view is cached yet. The progress loop starts only while playing and when the
	 * time view exists.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isServicePlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int progress = audioService.getPosition();
				setTimeText(
						progress != -1 ? TimeFormatter
								.format(progress) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Invite ourselves to do this again later
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/** Whether the player is working on this activity's playlist. */
	private boolean isServicePlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The time view is looked up lazily because onStop and playTrack reset cached views.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Stopping also makes the time text visible again, since a blink tick may have left it hidden;
	 * nothing happens before the time view is known.
	 */
	private void stopBlinking() {
		if (blinkTask != null && timeCurrentView != null) {
			blinkTask.stop();
			timeCurrentView.setVisibility(TextView.VISIBLE);
		}
	}

	/**
	 * Moves the local cursor first, then takes the item from the adapter, so the adapter must
	 * already be set. Playback starts only with both an item and a service reference. Without a
	 * live binding the play intent is also used to bind, and onServiceConnected refreshes the
	 * controls.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem audioItem = null;
		audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex)
				: null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent play = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			play.putExtra("com.braralio.radio.extra.TRACK_INDEX", trackIndex);
			startService(play);
			// Clearing the cached view lets refreshPlaybackUi set the new track title.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(play,
						playerConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Only one of play and pause is visible
		boolean visible = playing && isServicePlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(
					R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the mode to both the local and the player's list and persists it under
	 * "PLAYLIST_MODE", which getPlaylistMode reads first; a toast is shown only for a non-empty
	 * message.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Persists the mode under "REPEAT_MODE"; the playlist manager receiver sets repeat to OFF
	 * again on every loaded or expanded list.
	 */
	private void setRepeatMode(final RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Display message if there is one
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Only types 1, 2 and 4 have labels; any other value throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int labelId;

		switch (type) {
		case 1:
			labelId = R.string.ringtone;
			break;
		case 2:
			labelId = R.string.notification_sound;
			break;
		case 4:
			labelId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		String text = getString(labelId);
		return text;
	}

	private static String eventName()
	{
		// Lowercasing "Radio" gives "radio_event".
		String eventName = "Radio".toLowerCase() + "_event";
		return eventName;
	}

	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelClickListener) {
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing the dialog goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelClickListener)
				.create()
				.show();
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime check, so writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing telephony service counts as a phone; only PHONE_TYPE_NONE rules ringtones out.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view as the spinner; without a menu yet, progressWhenReady
	 * defers it to onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		boolean progress;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progress = false;
		} else {
			// The menu is not ready yet, start the progress when it is
			progress = true;
		}
		progressWhenReady = progress;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Clears the fetch state at once and posts the UI work to the handler, so task callbacks can
	 * call it from any thread. The posted code removes the progress dialog, builds the trackInfo
	 * fields and shows dialog 2. Real stream metadata adds the song title after a blank line and
	 * lists status, listeners and bitrate; the empty ShoutcastInfo, compared by reference, shows
	 * the title only. Artist, album and year are always blanked, so their sections are hidden.
	 */
	void showTrackInfo(final AudioItem item,
			final ShoutcastInfo metadata) {
		trackInfoLoader = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcastText;
					if (metadata != null
							&& metadata != ShoutcastInfo.empty()) {
						String s = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + s + s
									+ metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						int onlineStatusId;
						// Any non-zero status reads as online.
						if (metadata.status != 0)
							onlineStatusId = R.string.metadata_status_online;
						else
							onlineStatusId = R.string.metadata_status_offline;
						String onlineString = getString(onlineStatusId);
						shoutcastText = onlineString + s
								+ getString(R.string.metadata_current_listeners,
										Integer.valueOf(metadata.currentListeners),
										Integer.valueOf(metadata.uniqueListeners))
								+ s
								+ getString(R.string.metadata_peak_listeners,
										Integer.valueOf(metadata.peakListeners))
								+ s
								+ getString(R.string.metadata_max_listeners,
										Integer.valueOf(metadata.maxListeners))
								+ s
								+ getString(R.string.metadata_bitrate,
										Integer.valueOf(metadata.bitrate));
					} else {
						trackInfoTitle = item.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Null is never new; any other string is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
}
