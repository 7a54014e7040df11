/*
 * Runs a screen that lists one station's tracks and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps per-track download records. The list is either built in
 * onCreate straight from four resource arrays or obtained from Radio257958_PlaylistManager, a
 * service started with LOAD, EXPAND or SAVE intents that answers through local broadcasts handled
 * by PlaylistManagerReceiver. onStart binds both services and registers three receivers, and
 * onStop saves, unbinds and unregisters them, so fields filled by connections and receivers are
 * meant to be used between those two calls. Shuffle and repeat choices persist in shared
 * preferences, and row context menus route track info, ringtone, share and cache actions by menu
 * group id.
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
import android.graphics.Color;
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
 * Serves as the control bar's click listener and as PlaylistAdapter's row click and row context
 * menu listener; refreshTrackList passes this activity to the adapter for all three roles.
 */
public class Radio257958 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means unset; onCreate replaces it with StationNames.getDefaultId, and both share actions
	 * pass it to StationNames.getName to build fallback text when no track text is available.
	 */
	int themeColor = -1;
	private CacheTask poller;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop so a background pass cannot outlive the bound cache service
	 * it reads.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Together with pendingTrack, remembers a ringtone request across permission prompts: 1, 2 and
	 * 3 select ringtone, notification and alarm sound, and the same value is the storage
	 * permission request code; -1 in both means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;
	/**
	 * Set in onCreate; the receivers registered in onStart and unregistered in onStop all use this
	 * same manager.
	 */
	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Filled from the binder in onServiceConnected and cleared in onDestroy; it stays null until
	 * the asynchronous bind completes, which is why nearly every action checks it first.
	 */
	private AudioService audioService;

	/**
	 * After onServiceConnected or syncServicePlaylist this can be the very object the service
	 * holds, so a mode or index change made here can also be seen by the service.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * One toast is reused, so showToast replaces the text of a visible message instead of queueing
	 * another.
	 */
	private Toast toast = null;
	private int textColor = -0x20000001;
	private int accentColor = -0x20000001;
	/**
	 * Inflated once in onCreateDialog for dialog 2 and then refilled by onPrepareDialog each time
	 * that dialog is shown; onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the info dialog's OK or cancel; saved in the bundle so the
	 * dialog content can be restored after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, saved only while it is showing and applied after layout in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These text fields hold what dialog 2 displays; showTrackInfo fills them and onCreate
	 * restores them from the saved bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before dialog 3 is shown, saved as a parcelable under
	 * GettingTrackInfo, and cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingTrackInfo;
	/**
	 * The running info fetch, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Read by isNotLastBad to decide whether to fetch stream info; volatile, so a write from any
	 * thread is seen by the next read.
	 */
	volatile String lastBadUrl;

	/**
	 * bindPending stops onStart and playTrack from issuing a second bindService while one is in
	 * flight; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * True when the track resource arrays must be expanded by the playlist manager; it decides
	 * whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Each of these flags gates one context menu entry and its handler; with ringtone,
	 * notification and alarm false, those entries are not added.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;

	/**
	 * Deferred play request: autoPlayTrack comes from the launch intent's AutoPlayTrack extra, -1
	 * for none, and is consumed by whichever of onServiceConnected or refreshTrackList first runs
	 * with both a list and a service.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;

	private boolean configChanging;

	/**
	 * The refresh item's expanded action view serves as a progress indicator; when the menu is not
	 * built yet, startProgressWhenReady defers showing it to onCreateOptionsMenu, and needsRefresh
	 * decides whether the menu keeps the item at all.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needsRefresh;

	private boolean blinkState = false;

	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs the
	 * activity; showTrackInfo relies on it to run dialog work there.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Runs when the AudioService bind completes: reconciles this screen's list with the service's
	 * list, then consumes any deferred auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {

			// The binder only carries a reference to the service; later steps still check
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			syncPlaybackUi();

			// A list left paused in the service restarts the blinking time display, so the paused
			// state is visible again after reconnecting.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {

				Playlist targetPlaylist = audioService.getPlaylist();

				// A non-empty service list that matches this one is adopted as the shared object
				// so current index and state come from the service; a non-matching non-empty list
				// is left playing untouched.
				if (targetPlaylist != null && targetPlaylist.size() != 0) {
					if (playlist.matches(targetPlaylist)) {

						playlist = targetPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {

							adapter.setPlaylist(targetPlaylist);
						}
					}
				} else {

					// An empty or missing service list is replaced by this screen's list with
					// auto-play off, so binding alone does not start sound.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A track named in the launch intent wins over autoPlayFirst, and both are cleared
				// so a later reconnect does not play it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}
				if (autoPlayFirst) {

					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {

			serviceBound = false;
		}

	};
	/**
	 * Receives the cache service; onStart binds it and onStop unbinds it and clears cacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {

			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
					.get();
			cacheBound = true;

			// The shared audio_cache.dat is selected before this screen's own cache file name is
			// handed to mergeAndDelete.
			cacheService.changeCache("audio_cache.dat");
			cacheService.mergeAndDelete("Radio257958_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {

			cacheBound = false;
			poller = null;
		}
	};
	/**
	 * Each tick flips the time view between visible and hidden, so the elapsed time blinks; it is
	 * started on Paused and stopped, with the view made visible again, on Preparing, Stopped and
	 * Playing.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {

			if (timeView != null) {
				if (blinkState) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Polls the service about once a second, writing the position to the seek bar when present and
	 * to the time text; it reschedules itself only while isPlaying, so it ends by itself after
	 * pause or stop, and a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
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
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	private PlayerType playerMode = PlayerType.STREAM;
	private int toolbarColor;

	private SeekBar seekBar;
	private TextView timeView;
	/**
	 * Cached lazily; playTrack and onStop set it back to null, and because syncPlaybackUi only
	 * writes the title while titleView is null, that forces the next sync to refresh the title
	 * from the service.
	 */
	private TextView titleView;
	/**
	 * Last title text set through setTitleText; saved in the bundle and compared against the
	 * no_track string by the stop handling.
	 */
	private String statusText;

	/**
	 * Builds share text: the title, then whichever of artist, album and year are non-empty in
	 * parentheses joined by commas, then the URI after a space when it is shareable; with no title
	 * only the URI is used. For title Song, artist A and album B it yields Song (A, B). The result
	 * is always wrapped in the listening_to format.
	 */
	private String describeTrack(AudioItem item) {
		String trackString = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean haveArtist;
				boolean haveAlbum;
				boolean haveYear;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				haveArtist = (artist != null && artist.length() > 0);
				haveAlbum = (album != null && album.length() > 0);
				haveYear = (year != null && year.length() > 0);

				trackString = title;
				if (haveArtist || haveAlbum || haveYear) {
					trackString += " (";
					if (haveArtist) {
						trackString += artist;
						if (haveAlbum) {
							trackString += ", " + album;
						}
						if (haveYear) {
							trackString += ", " + year;
						}
					} else if (haveAlbum) {
						trackString += album;
						if (haveYear) {
							trackString += ", " + year;
						}
					} else if (haveYear) {
						trackString += year;
					}
					trackString += ")";
				}
				if (item.hasShareableUri()) {
					String url = item.uri;
					if (trackString.length() > 0) {
						trackString += " ";
					}
					trackString += url;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackString = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackString);
	}

	/**
	 * Records the request, then either runs it at once when storage write permission is held or
	 * asks for it, using pendingType as the request code so onRequestPermissionsResult knows which
	 * sound type to set.
	 */
	private void setRingtoneWithPermission(int pendingType, int pendingTrack) {
		this.pendingType = pendingType;
		this.pendingTrack = pendingTrack;

		boolean hasWritePermission = ContextCompat
				.checkSelfPermission(
						this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
		if (!hasWritePermission) {
			// When the platform says a rationale is due, an explanation is shown first and the
			// permission is requested only on OK; Cancel, any other button or dismissing the
			// dialog clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog,
									int which) {

								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									Radio257958.this.pendingType = -1;
									Radio257958.this.pendingTrack = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:

									ActivityCompat
											.requestPermissions(
													Radio257958.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													Radio257958.this.pendingType);
									break;

								default:
									Radio257958.this.pendingType = -1;
									Radio257958.this.pendingTrack = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								Radio257958.this.pendingType = -1;
								Radio257958.this.pendingTrack = -1;
							}
						});
			} else {

				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						pendingType);
			}
		} else {

			// Permission already held: 1, 2 and 3 map to ringtone, notification and alarm types,
			// and the pending pair is cleared since no callback will follow.
			switch (pendingType) {
			case 1:
				setRingtoneFromTrack(pendingTrack,
						RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtoneFromTrack(pendingTrack,
						RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneFromTrack(pendingTrack, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			this.pendingType = -1;
			this.pendingTrack = -1;
		}
	}

	/**
	 * Starts the manager's LOAD action for the saved JSON file, passing maxAge in milliseconds as
	 * MAX_AGE_MILLISECS; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.braralio.radio.Radio257958.PlaylistManager.action.LOAD",
				null, this, Radio257958_PlaylistManager.class);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME",
				"Radio257958_playlist.json");
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the fetch state at once, then posts the dialog swap to handler so the dialog and
	 * field updates run on the handler's thread whatever thread calls in.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {

					// The progress dialog, id 3, is removed before the info dialog, id 2, is shown
					// in its place.
					removeDialog(3);

					String title;
					String artist = "";
					String album = "";
					String year = "";
					String shoutcast = "";
					String description = item.description;

					// The != test compares identity, so only a non-null object other than the
					// empty() instance adds stream data; its song title goes two line breaks below
					// the item title.
					if (info != null && info != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							title = item.title + newLine + newLine
									+ info.getSongTitle();
						} else {
							title = item.title;
						}
						// Five lines follow: online or offline (a non-zero status counts as
						// online), current and unique listeners, peak, maximum and bitrate.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ newLine
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
					} else {
						title = item.title;
					}

					// Artist, album and year stay empty here, so onPrepareDialog hides those three
					// sections for info shown through this method.
					trackInfoTitle = title;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = description;
					// Scroll offset is reset so a newly fetched item opens at the top rather than
					// at the previous item's position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to this list and to the service's list, which may be a different object,
	 * stores it under PLAYLIST_MODE for defaultPlayOrder to read back, and toasts message only
	 * when it is non-empty.
	 */
	private void setPlayOrder(Playlist.ShuffleMode shuffleMode, String message) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		if (audioService != null) {
			Playlist playlist = audioService.getPlaylist();
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
			}
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlayOrder for repeat mode: the service and this list are both updated and
	 * the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share confirmListener, so it must switch on the button id; cancelListener
	 * handles dismissal by back or outside touch.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener confirmListener,
			DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Keeps exactly one of play and pause visible where both exist: pause only when enabled is
	 * true and the service is playing this screen's list.
	 */
	private void updatePlayPauseButtons(boolean enabled) {

		boolean showPause = (enabled && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true only for a non-null url that differs from lastBadUrl; a null url gives false,
	 * so dialog 3 then shows empty stream info instead of fetching.
	 */
	private boolean isNotLastBad(String url) {

		boolean notLast = false;
		if (url != null) {
			if (!url.equals(lastBadUrl)) {
				notLast = true;
			}
		}
		return notLast;
	}

	/**
	 * On OK opens the system write-settings screen for this package with request code 50;
	 * onActivityResult re-checks the permission and resumes the stored request.
	 */
	private void requestWriteSettingsPermission(int pendingType,
			int pendingTrack) {

		this.pendingType = pendingType;
		this.pendingTrack = pendingTrack;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							Radio257958.this.pendingType = -1;
							Radio257958.this.pendingTrack = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:

							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.braralio.radio"));
							startActivityForResult(intent, 50);
							break;

						default:
							Radio257958.this.pendingType = -1;
							Radio257958.this.pendingTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio257958.this.pendingType = -1;
						Radio257958.this.pendingTrack = -1;
					}
				});
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * White is treated as no usable color: the title color of the theme's toolbar_theme style is
	 * used instead, and when no such style exists textColor keeps its previous value. The resolved
	 * color then tints the play, pause and stop icons and the title and time texts.
	 */
	private void applyToolbarColors(int toolbarTextColor) {

		if (toolbarTextColor == Color.WHITE) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				toolbarTextColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, resId));
				textColor = toolbarTextColor;
			}
		} else {
			textColor = toolbarTextColor;
		}
		accentColor = textColor;
		// accentColor starts as the text color and is replaced by the style's tint when the
		// toolbar style exists.
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			accentColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, resId), textColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(textColor);
		}

		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(textColor);
		}

		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Checks in order that external storage is mounted, a list exists, the index is valid, the
	 * item is not a live stream, and, for the ringtone type only, that the device has telephony;
	 * each failed check shows a long toast. On success SetRingtoneService receives the item, the
	 * list folder and the type.
	 */
	private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {

		String ss = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(ss)) {

			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony()) {

							if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
								return;
							}
						}
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {

			String title = getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(ringtoneType));
			Toast.makeText(this, title, Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String time) {

		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(time);
		}
	}

	/**
	 * Moves this list's current index, then, only when the adapter has an item at position and the
	 * service is known, hands this list to the service and starts it with a play intent carrying
	 * TRACK_INDEX; with no service nothing is sent.
	 */
	private void playTrack(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);
				startService(intent);

				// Forces syncPlaybackUi to rewrite the title for the new track.
				titleView = null;
				// Until bound, the play intent itself is used for the bind; once bound the UI is
				// synced immediately.
				if (!serviceBound) {
					bindPending = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					syncPlaybackUi();
				}
			}
		}
	}

	/**
	 * statusText is recorded even when the view cannot be found, so the text still survives
	 * through the saved bundle.
	 */
	private void setTitleText(String newTitle) {

		statusText = newTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(newTitle);
		}
	}

	/**
	 * Throws for any other type; the callers here only pass the three RingtoneManager constants.
	 */
	private String ringtoneTypeName(int ringtoneType) {

		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Lower-casing Radio and appending _event gives radio_event.
	 */
	private static String analyticsEventName() {
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Publishes a list shell with folder, source, default shuffle and repeat OFF through
	 * setCurrentPlaylist, then starts EXPAND with the four resource array ids, the JSON file name
	 * and SAVE_AFTER_EXPANDING set; the result arrives as PLAYLIST_EXPANDED, and progress shows
	 * meanwhile.
	 */
	private void reloadExpandedPlaylist() {
		Intent intent = new Intent(
				"com.braralio.radio.Radio257958.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio257958_PlaylistManager.class);

		Playlist.PlaylistExpander newPlaylist = new Playlist.PlaylistExpander(this);

		newPlaylist.folder = "Radio257958/radio_playlist_974051_650123_257958";
		newPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
		newPlaylist.shuffleMode = defaultPlayOrder();
		newPlaylist.repeatMode = Playlist.RepeatMode.OFF;
		newPlaylist.ownerClassName = getClass().getName();

		Playlist replacementList = newPlaylist.build();
		Radio257958_PlaylistManager.setCurrentPlaylist(replacementList);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio257958_track_files);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio257958_track_titles);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio257958_track_descriptions);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio257958_track_types);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME",
				"Radio257958_playlist.json");
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		updateRefreshItem();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps the list into it, scrolls to the row saved
	 * by savePlaybackState (0 when none), and then consumes a deferred auto-play request if both
	 * list and service exist.
	 */
	private void refreshTrackList() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio257958));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs;
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {

			if (autoPlayTrack >= 0) {

				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so this plays when the service is active, or when it
				// is paused on a different list.
				if (audioService.isActive() || audioService.isPaused() && !isPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}

				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isActive() || audioService.isPaused() && !isPlaying) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * A named preferences file shared by anything using the same name, unlike
	 * getPreferences(MODE_PRIVATE), which is keyed to this activity and holds the scroll and track
	 * state.
	 */
	private SharedPreferences getPrefs() {

		String name = "com.braralio.radio.AudioActivity";
		return getSharedPreferences(name, MODE_PRIVATE);
	}

	/**
	 * The saved PLAYLIST_MODE wins; without it the mode comes from this list, then from the
	 * service, then SEQUENTIAL. valueOf throws IllegalArgumentException if the saved name is not a
	 * ShuffleMode constant.
	 */
	private Playlist.ShuffleMode defaultPlayOrder() {

		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", null);
			if (modeName != null) {
				shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
			}
		}
		if (shuffleMode == null) {

			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION turned into 0, plus the list's player
	 * state name and current index when a list exists; nothing is written while layoutManager is
	 * null.
	 */
	private void savePlaybackState() {

		int listIndex = 0;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs;
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						edit.putString("playerState",
								playlist.playerState.name());
						int currentIndex = playlist.getCurrentIndex();
						edit.putInt("currentTrack", currentIndex);
					}
					edit.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {

		return (audioService != null
				&& playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * From API 23 writing system settings needs a runtime grant that Settings.System.canWrite
	 * reports; earlier versions grant it with installation, so true is returned.
	 */
	private boolean canWriteSettings() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony, so only a device reporting
	 * PHONE_TYPE_NONE is treated as lacking it.
	 */
	private boolean hasTelephony() {

		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh action view as a progress indicator, or, when the menu has not supplied
	 * the item yet, sets startProgressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void updateRefreshItem() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {

			startProgressWhenReady = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Acts only while the service holds this screen's list: writes title (when titleView is
	 * unset), position and play/pause state, and starts progressUpdater after a second when
	 * playing.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeView != null) {
					timeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The intent carries only the file name; the list itself is handed over through
	 * setCurrentPlaylist before the SAVE action starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.braralio.radio.Radio257958.PlaylistManager.action.SAVE",
				null, this, Radio257958_PlaylistManager.class);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME",
				"Radio257958_playlist.json");
		Radio257958_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The service turns the stored file name into a full path; an unbound service, a null name or
	 * an empty name all count as no file.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	// Hands the newly loaded list to the service, keeping the playing track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist loadedPlaylist = audioService.getPlaylist();
			if (loadedPlaylist != null) {
				// When the service holds a different object that matches the new list, its current
				// track is carried over: its own index is kept if that row still matches the
				// service's current item, otherwise the item is looked up in the new list first as
				// an item, then by URI.
				if (loadedPlaylist != playlist) {
					if (!loadedPlaylist.matches(newPlaylist)) {
						return;
					}
					int listIndex = loadedPlaylist.getCurrentIndex();
					if (listIndex == -1
							|| !loadedPlaylist.getItem(listIndex).matches(
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							listIndex = newPlaylist.indexOf(currentItem);
							if (listIndex == -1) {
								listIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							listIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(listIndex)) {
						newPlaylist.setCurrentIndex(listIndex);
					}
				}
				// Player state is copied whenever the service had a list, so the adapter shows the
				// service's state for the new object.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no list, held this screen's own object, or held a
			// matching list; a non-matching list returned early above.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public final void onItemClick(int index) {

		// Negative indexes from the adapter are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu item id is the row position and the group id is the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share), which onContextItemSelected reads back; nothing is added
	 * without a list or for an invalid position.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
						6,
						position,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs telephony as well as the flag, matching the check in
			// setRingtoneFromTrack.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257958_activity_title);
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
	 * Request 50 is the write-settings screen opened by requestWriteSettingsPermission; when the
	 * grant now exists and a request is still pending it resumes, which may in turn ask for
	 * storage permission, and otherwise the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:

			if (canWriteSettings()) {
				if (pendingType != -1 && pendingTrack != -1) {

					setRingtoneWithPermission(pendingType, pendingTrack);
				}
			} else {
				pendingType = -1;
				pendingTrack = -1;
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {

			if (audioService != null) {

				// Play hands this screen's list to the service first, so it takes over from any
				// other list, and sends this list's current index as TRACK_INDEX, or 0 when there
				// is no list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int listIndex = 0;
				if (playlist != null) {
					listIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", listIndex);
				intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
				startService(intent);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {

			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {

			if (audioService != null) {

				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {

			// When the service plays this list, prev and next go to the service; otherwise only
			// this list's selection moves and rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {

				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {

			if (isPlayingThisPlaylist()) {

				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {

				Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
				playlist.advance(reason);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {

			// The toggle reads the effective mode from defaultPlayOrder, so a saved preference
			// decides the direction even if the list holds another value.
			if (defaultPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlayOrder(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {

			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * The item id carries the row position and the group id the action; -1 and unknown groups go
	 * to the superclass, and every handled group returns true even when its guard skipped the
	 * work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 6:
			// track info
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					selectedItem.type.isLiveStream();
					// Only the item is stored here; onPrepareDialog for dialog 3 starts the fetch
					// for pendingTrackInfo.
					pendingTrackInfo = selectedItem;
					showDialog(3);
				}
			}
			break;

		case 1:
			if (ringtoneEnabled) {
				// Sound entries first need the write-settings grant, then storage permission, with
				// the group id passed on as the pending type.
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;

		case 4:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						String trackString = describeTrack(selectedItem);
						// Falls back to the station name from StationNames when the described text
						// is empty.
						if (trackString.length() == 0) {
							trackString = getString(R.string.listening_to,
									StationNames.getName(this, themeColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackString);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		case 11:
			// download, then play
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				// Only cacheable items that are not live streams can be downloaded.
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					// Each PendingIntent gets its own IdGenerator.next() value. PendingIntents
					// whose intents differ only in extras would otherwise be treated as the same
					// one and overwrite each other.
					int requestCode = IdGenerator.next();
					// The play intent carries the track index, a player type of 3, this list's id,
					// the manager prefix, the title when non-empty, and a PendingIntent wrapping
					// the manager's load intent for the same JSON file.
					Playlist currentList = playlist;
					String title = selectedItem.title;
					Intent playIntent = new Intent("com.braralio.radio.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
					if (currentList != null) {
						playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", currentList.id);
					}
					playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio257958_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.braralio.radio.extra.TITLE", title);
					}
					Intent loadIntent = Radio257958_PlaylistManager.createLoadIntent(this,
							"Radio257958_playlist.json");
					// The load PendingIntent takes its own IdGenerator value too, so it is not
					// merged with the play PendingIntent.
					playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (service == null) {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service gets the call directly; otherwise the same download
					// starts through a DOWNLOAD intent with AUTOPLAY true and the play
					// PendingIntent attached.
					if (cacheService != null) {
						cacheService.download(selectedItem.uri, false, true, service);
					} else {
						Intent intent = new Intent(
								"com.braralio.radio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.braralio.radio.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
						intent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", service);
						startService(intent);
					}
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

		// Same checks as group 11, but the download is only queued, or sent with AUTOPLAY false
		// when the cache service is not bound.
		case 12:
			// download only
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.queueDownload(selectedItem.uri);
					} else {
						Intent intent = new Intent(
								"com.braralio.radio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.braralio.radio.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;

		case 13:
			// Cancelling needs the bound service; there is no intent fallback here.
			if (playlist != null && cacheService != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;

		case 14:
		case 15:
			playTrack(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause, stop and reset (groups 16, 17, 18) act on the player only when this row is the
		// current track of the list the service is playing.
		case 16:
			if (audioService != null && playlist != null) {
				boolean match = playlist.matches(audioService.getPlaylist());
				boolean isChecked = (match && playlist.isCurrentIndex(position));
				if (isChecked) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}

			break;

		case 17:
			if (audioService != null && playlist != null) {
				boolean match = playlist.matches(audioService.getPlaylist());
				boolean isChecked = (match && playlist.isCurrentIndex(position));
				if (isChecked) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}

			break;

		case 18:
			if (audioService != null && playlist != null) {
				boolean match = playlist.matches(audioService.getPlaylist());
				boolean isChecked = (match && playlist.isCurrentIndex(position));
				if (isChecked) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					// The player is reset and the row's saved progress set to 0; rows are redrawn
					// when the row was playing or when the cache service could clear the progress
					// of a non-playing row.
					audioService.reset();
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
					}
					isChecked = true;
				} else {
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						isChecked = true;
					} else {
						isChecked = false;
					}
				}
				if (isChecked) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;

		// Deletes the row's cached file, directly when the cache service is bound, otherwise
		// through a DELETE intent.
		case 19:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					if (cacheService != null) {
						cacheService.deleteCache(selectedItem.uri);
					} else {
						Intent intent = new Intent(
								"com.braralio.radio.AudioCache.action.DELETE", null,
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
		return true;
	}

	/**
	 * Builds controls and the list view, restores saved state, then either builds the list from
	 * resources or asks the playlist manager for it; service binding is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257958_activity_title);

		// Fills the music_controls stub with radio_controls; setInflatedId(-1) leaves the inflated
		// layout's own id in place, and a failed inflate hides the stub.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(-1);
			View controls = musicControls.inflate();
			if (controls == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = StationNames.getDefaultId(this);
		}

		boolean gettingTrackInfo = false;
		// A saved GettingTrackInfo item means a fetch was in progress when the screen was
		// destroyed.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfo = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackInfo != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent trackIntent = getIntent();
		// Launch extras are read only on a fresh start, so recreation after rotation does not
		// replay the auto-play track.
		if (trackIntent != null && savedInstanceState == null) {
			String autoPlayKey = "AutoPlayTrack";
			autoPlayTrack = trackIntent.getIntExtra(autoPlayKey, -1);
			trackIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		Playlist.PlaylistExpander newPlaylist;
		String storageName;
		Playlist.ShuffleMode shuffleMode;

		// When the manager is idle, an expandable list loads the saved JSON with a maximum age of
		// 24*60*60*1000 = 86,400,000 ms, one day, unless a track-info dialog was being shown or
		// fetched, which passes 0; otherwise the list is built immediately from the four resource
		// arrays and shown.
		if (!Radio257958_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio257958_track_types,
					R.array.Radio257958_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				boolean isFirstRun = !showingTrackInfo && !gettingTrackInfo;
				long maxAge = isFirstRun ? 24 * 60 * 60 * 1000 : 0;
				loadPlaylist(maxAge);
			} else {
				newPlaylist = new Playlist.PlaylistExpander(this);
				storageName = "Radio257958/radio_playlist_974051_650123_257958";
				newPlaylist.folder = storageName;
				newPlaylist = newPlaylist.addTracks(this,
						R.array.Radio257958_track_files,
						R.array.Radio257958_track_titles,
						R.array.Radio257958_track_descriptions,
						R.array.Radio257958_track_types);
				newPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
				shuffleMode = defaultPlayOrder();
				newPlaylist.shuffleMode = shuffleMode;
				newPlaylist.repeatMode = Playlist.RepeatMode.OFF;
				newPlaylist.ownerClassName = getClass().getName();
				playlist = newPlaylist.build();

				refreshTrackList();
			}
		} else {
			// With the manager already busy, only a fresh start recomputes expandability, and
			// progress shows while it expands; the list itself arrives through
			// PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio257958_track_types,
						R.array.Radio257958_track_files);
				needsRefresh = playlistExpandable;
			}

			boolean isLoading = Radio257958_PlaylistManager
					.isExpanding(this);
			if (isLoading) {
				updateRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// White makes applyToolbarColors use the theme's toolbar text color; onToolbarSwatchReady
		// applies a real swatch when it is called.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Dialog 3 is an indeterminate progress spinner whose cancel aborts the fetch and removes
	 * itself; dialog 2 shows trackInfoView, and both its OK and its cancel clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 3:
			ProgressDialog progressDlg = new ProgressDialog(this);
			progressDlg.setMessage(
					getString(R.string.getting_track_info)
					);
			progressDlg.setIndeterminate(true);
			progressDlg.setOnCancelListener(
					new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog) {

							// Cancelling only cleans up when a fetch is recorded; with infoTask
							// null the pending item stays set.
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingTrackInfo = null;
								removeDialog(3);
							}
						}
					}
					);
			dialog = progressDlg;
			break;

		case 2:
			// Kept in a field because onPrepareDialog refills this same view every time dialog 2
			// is shown.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}
					).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}
					).create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is promoted to the action bar with its icon; when shareAsAction is false
		// it is removed instead.
		if (shareAsAction) {

			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needsRefresh is true, and a progress request deferred
		// by updateRefreshItem is honoured now that the item exists.
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	/**
	 * Stops the fetch and blinking before the activity goes, and drops the service reference so
	 * later callbacks find it null.
	 */
	@Override
	protected void onDestroy() {

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfo = null;

		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean didAction = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			didAction = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

				setRepeatMode(repeatMode, null);
				didAction = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

				setRepeatMode(repeatMode, null);
				didAction = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				setRepeatMode(repeatMode, null);
				didAction = true;
			}
			break;

		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

			setPlayOrder(shuffleMode, null);
			break;
		}

		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

			setPlayOrder(shuffleMode, null);
			break;
		}

		// Scroll position is saved before the list is replaced by the expansion.
		case R.id.refresh:
			savePlaybackState();
			reloadExpandedPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			didAction = true;
			break;

		// Prefers the service's now-playing text, unless it equals the no_track string, plus the
		// current item's shareable URI; without a track it describes this list's current item, and
		// with nothing at all it names the station.
		case R.id.share: {
			String trackString = "";

			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					trackString = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					String url = currentItem.uri;
					if (trackString.length() > 0) {
						trackString += " ";
					}
					trackString += url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackString = describeTrack(playlist.getCurrentItem());
			}
			if (trackString.length() == 0) {
				trackString = getString(R.string.listening_to,
						StationNames.getName(this, themeColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackString);
			startActivity(intent);
			didAction = true;
			break;
		}

		case R.id.stop:

			if (audioService != null) {

				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			didAction = true;
			break;

		default:
			break;
		}
		// Items not handled here fall through to the superclass.
		if (!didAction) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves scroll position and current track each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		configChanging = false;

	}

	/**
	 * For dialog 2, each optional section (artist, album, year, stream status, description) shows
	 * its heading, divider and text only when its text is non-empty; an empty title falls back to
	 * the track_has_no_title string.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out,
						// otherwise the offset could exceed the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Each time dialog 3 is prepared a fetch starts for pendingTrackInfo: live streams use
		// StreamInfoTask unless the url equals lastBadUrl, in which case empty info is shown at
		// once; assets go through AssetInfoTask; anything else uses RemoteInfoTask.
		case 3:
			final AudioItem trackItem = pendingTrackInfo;
			if (trackItem != null) {
				String trackUrl = trackItem.uri;
				if (trackItem.type.isLiveStream()) {

					if (isNotLastBad(trackUrl)) {
						pendingTrackInfo = trackItem;
						StreamInfoTask streamTask = new StreamInfoTask(new Radio257958StreamInfoListener(this, trackItem));
						infoTask = streamTask;
						streamTask.execute(new String[] { trackUrl });
					} else {
						showTrackInfo(trackItem, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackInfo = trackItem;
					TrackInfoCallback result = new Radio257958TrackInfoCallback(this, trackItem);
					if (trackItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(result);
						infoTask = assetTask;
						try {
							String trackFile = trackItem.uri;

							String folder;
							folder = playlist != null ? playlist.folder : null;
							// The list folder is prefixed to the asset name: folder a and uri
							// b.mp3 open as a/b.mp3.
							if (folder != null && !"".equals(folder)) {
								trackFile = folder + "/" + trackFile;
							}
							AssetFileDescriptor fd = getAssets().openFd(
									trackFile);
							assetTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingTrackInfo = null;
							if (handler != null) {
								handler.post(new Radio257958TrackInfoFallback(this, trackItem));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(result);
						infoTask = remoteTask;
						remoteTask.execute(new String[] { trackUrl });
					}
				}
			} else {
				// With no pending item a runnable that shows an error toast is posted.
				if (handler != null) {
					handler.post(new Radio257958TrackInfoErrorToast(this));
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
	 * Request codes 1 to 3 are the pending types set by setRingtoneWithPermission; a grant sets
	 * the matching sound, and the pending pair is cleared afterwards whether or not it was
	 * granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtoneFromTrack(pendingTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtoneFromTrack(pendingTrack,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtoneFromTrack(pendingTrack, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return with an expandable list, an EXPANDED status triggers a new expansion and a
		// SAVED status reloads the saved JSON with the one-day maximum age; any other status does
		// nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus loadStatus = Radio257958_PlaylistManager
					.getStatus(this);
			if (loadStatus == PlaylistStatus.EXPANDED) {

				reloadExpandedPlaylist();
			} else if (loadStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingTrackInfo != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackInfo);
		}
		state.putString("LastBad7Html", lastBadUrl);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; otherwise it is not
		// written and onCreate restores the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		state.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needsRefresh);
		state.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Player type is read from PodcastPreferences at every start.
		playerMode = PodcastPreferences.getPlayerType(this);

		// The START intent with player type 3 is used for binding; bindPending keeps a second
		// start from binding again before the first connection arrives.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.braralio.radio.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection,
					BIND_AUTO_CREATE);
		}

		// The cache service is bound beside the audio service; cacheConnection takes it from there.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created only when null, and onStop unregisters and nulls it, so each
		// start registers it once.
		if (audioReceiver == null) {

			IntentFilter intentFilter = new IntentFilter(
					"com.braralio.radio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.braralio.radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {

				localBroadcast.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {

			IntentFilter intentFilter = new IntentFilter(
					"com.braralio.radio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {

				localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {

			IntentFilter intentFilter = new IntentFilter(
					"com.braralio.radio.Radio257958.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction(
							"com.braralio.radio.Radio257958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction(
							"com.braralio.radio.Radio257958.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction(
							"com.braralio.radio.Radio257958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction(
							"com.braralio.radio.Radio257958.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {

				localBroadcast.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Syncs with a service that is already bound; otherwise onServiceConnected syncs once the
		// bind completes.
		syncPlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters receivers and drops cached views so the next
	 * start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio257958_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor,
			int swatchTextColor) {

		// A white swatch leaves the controls background unchanged, but the text color is still
		// applied.
		if (swatchColor != Color.WHITE) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(swatchTextColor);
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
	 * Handles the playlist manager's results: LOADED and EXPANDED take the manager's current list,
	 * reset repeat to OFF and shuffle to defaultPlayOrder, sync it into the service and redraw;
	 * LOADED also saves it and restarts blinking for a paused list, NOT_LOADED falls back to
	 * expanding, and ERROR hides progress only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			boolean isPlaying;

			String action = intent.getAction();

			if ("com.braralio.radio.Radio257958.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// Computed against the old list before it is replaced: true when the service has
				// no list or one matching the old list, and false while audioService is null,
				// which keeps the setPlaylist call below from running without a service.
				isPlaying = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					isPlaying = (servicePlaylist == null || servicePlaylist.matches(playlist));
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = defaultPlayOrder();
				Playlist newPlaylist = Radio257958_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {

					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshTrackList();

					savePlaylist();

					if (isPlaying) {

						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.braralio.radio.Radio257958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// No saved list could be used, so the list is rebuilt from the resource arrays
				// instead.
				reloadExpandedPlaylist();
			} else if ("com.braralio.radio.Radio257958.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				isPlaying = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					isPlaying = (servicePlaylist == null || servicePlaylist.matches(playlist));
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = defaultPlayOrder();
				Playlist newPlaylist = Radio257958_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {

					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshTrackList();

					if (isPlaying) {

						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshItem();
			} else if (!"com.braralio.radio.Radio257958.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.braralio.radio.Radio257958.PlaylistManager.broadcast.ERROR"
							.equals(action)) {

				String statusStr = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
				if (statusStr != null) {

					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:

						break;

					case ERROR_EXPANDING:

						hideRefreshItem();
						break;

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
	 * Drives the control bar from AudioService broadcasts, ignoring every broadcast while the
	 * service plays a list other than this screen's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action)) {

				String stateStr = intent
						.getStringExtra("com.braralio.radio.extra.STATE");
				intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);

				// Preparing shows pause and resets time; Stopped resets time, shows play and
				// blanks the title unless it already reads no_track; Playing resyncs; Paused shows
				// play and starts blinking.
				AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateStr);
				switch (newState) {
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTimer != null && timeView != null) {
						blinkTimer.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && timeView != null) {
						blinkTimer.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;

				case Playing:
					syncPlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && timeView != null) {
						blinkTimer.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				default:
					break;
				}
				// Rows are redrawn after every state change because each row reflects the player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action)) {

				// The seek position defaults to 0 when the extra is missing.
				if (seekBar != null) {
					int length = intent.getIntExtra(
							"com.braralio.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(length);
					setTimeText(TimeFormatter.format(length));
				} else {

					int length = intent.getIntExtra(
							"com.braralio.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(length));
				}
			} else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String msg = intent.getStringExtra(
						"com.braralio.radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; non-empty text arriving while the player
				// is stopped is blanked unless the title already reads no_track.
				if (msg != null && msg.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						msg = "";
					}
				} else {

					msg = getString(R.string.no_track);
				}
				setTitleText(msg);
			} else if (!"com.braralio.radio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.braralio.radio.broadcast.ERROR".equals(action)) {

				// An error broadcast replaces the title with its message when one is supplied.
				String msg = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTitleText(msg);
				}
			}
		}
	}

	/**
	 * Reconciles the cache record of each list item with the file on disk and with the service's
	 * current track, off the UI thread; owner must be set before execute because doInBackground
	 * reads through it, and the returned flag tells onPostExecute whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio257958 owner;

		@Override
		protected final Object doInBackground(Object[] arg) {
			boolean changed = false;

			if (owner.playlist != null && owner.cacheService != null) {

				// With verify false every downloaded record is reset, because the file check below
				// is skipped.
				boolean verify = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {

					boolean isActiveList = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentTrack = isActiveList ? owner.audioService.getCurrentItem()
							: AudioItem.empty();
					int listSize = owner.playlist.size();
					for (int i = 0; i < listSize; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean isCurrentTrack = item
								.matches(currentTrack);

						// A record flagged downloaded without its file is unflagged; a DOWNLOADED
						// state without the flag gets the flag when the file exists, or otherwise
						// drops to NONE.
						if (owner.cacheService.containsItem(url)) {
							CacheItem cache = owner.cacheService.getCacheItem(url);
							if (cache.downloaded) {
								if (!(verify && owner.cachedFileExists(cache.fileName))) {
									owner.cacheService.setDownloaded(url, false);
									changed = true;
								}
							} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
								if (verify && owner.cachedFileExists(cache.fileName)) {
									owner.cacheService.setDownloaded(url, true);
								} else {
									owner.cacheService.setStatus(
											url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cache.state;
							// Queued items are requeued when auto-download is on; a PLAYING or
							// STREAMING record that is not the service's current track on this
							// list is set to STOPPED.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {

								if (item.isCacheable() && !item.type.isLiveStream()) {
									owner.cacheService.queueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!isActiveList || !isCurrentTrack)) {
								owner.cacheService.setStatus(url,
										CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// Only the current track of the service's active list gets a fresh state:
						// STREAMING or PLAYING while playing, PAUSED while paused, and no change
						// otherwise.
						if (!isActiveList || !isCurrentTrack) {
							continue;
						}
						CacheItem.CacheState status;
						if (owner.audioService.isPlaying()) {
							status = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING;
						} else if (owner.audioService.isPaused()) {
							status = CacheItem.CacheState.PAUSED;
						} else {
							continue;
						}
						owner.cacheService.setStatus(url, status);
						changed = true;
					}
				} else {
					// Without a service only the file checks run, so playback states are left as
					// stored.
					int listSize = owner.playlist.size();
					for (int i = 0; i < listSize; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (owner.cacheService.containsItem(url)) {
							CacheItem cache = owner.cacheService.getCacheItem(url);
							if (cache.downloaded) {
								if (verify && owner.cachedFileExists(cache.fileName)) {
									continue;
								}
								owner.cacheService.setDownloaded(url, false);
							} else {
								if (cache.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (verify && owner.cachedFileExists(cache.fileName)) {
									owner.cacheService.setDownloaded(url, true);
								} else {
									owner.cacheService.setStatus(
											url, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Rows are redrawn only when the task finished uncancelled and changed at least one
		 * record.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean check = ((Boolean) result).booleanValue();
			if (!isCancelled() && check && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
