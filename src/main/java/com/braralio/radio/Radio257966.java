/*
 * Runs one radio playlist screen. It binds AudioService for playback and AudioCacheService for
 * cached files, and exchanges playlists with Radio257966_PlaylistManager through intents and the
 * manager's static current-playlist slot. Loaded or expanded playlists arrive as local broadcasts,
 * are synced with the service's playlist and are shown through a PlaylistAdapter. Service
 * broadcasts drive the title, time, seek bar, buttons and pause blink, but only while the service
 * plays this screen's playlist. Track info is fetched by setting pendingTrack and showing dialog
 * 3, whose onPrepareDialog starts the lookup; callbacks then fill the track fields and show dialog
 * 2.
 */
package com.braralio.radio;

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

import java.io.File;
import java.io.IOException;

public class Radio257966 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.braralio.radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playlist manager broadcasts. The playlist is never read from the intent but from the
	 * manager's static getCurrentPlaylist slot, so a broadcast only signals that the slot holds a
	 * result. Loaded and expanded playlists take the same steps in this order: decide whether the
	 * service takes the list, set the modes, sync, rebuild the list, then hand it over.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.braralio.radio.Radio257966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// The service keeps the new playlist if it had none or was playing this one
				boolean isPlaying = false;
				// Decided before playlist is replaced below, because it compares the service's
				// playlist with the old one. It is also true when the service holds no playlist
				// yet, so the first loaded playlist is handed over to it.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					isPlaying = true;
				}

				// Repeat is reset to OFF on every reload. Shuffle comes from the saved preference
				// through getShuffleMode, which falls back to the current playlist's mode when
				// nothing is saved.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist newPlaylist = Radio257966_PlaylistManager.getCurrentPlaylist();

				// Playlist could be null if the local file is not found.
				if (newPlaylist != null) {
					// The modes are written onto the new object before it is synced and shown, so
					// the adapter and the service both see them.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before the adapter is recreated, so the list is built with the
					// service's current track and state.
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();		// Recreate the adapter
					// Writes the reloaded playlist, with the modes set above, back to
					// Radio257966_playlist.json.
					savePlaylist();

					// isPlaying only became true with a non-null audioService, and nothing in
					// between clears it.
					if (isPlaying) {
						// The service receives the very object the activity now holds. Player type
						// 3 is the same value this class sends in its bind and play intents.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Runs after playlist was replaced, so isPlayingThisPlaylist inside it
					// compares the service with the new object.
					updatePlaybackUi();

					// The service sends no new state broadcast after a reload, so a paused session
					// needs its blink started here.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.braralio.radio.Radio257966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy could be used, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.braralio.radio.Radio257966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same steps as PLAYLIST_LOADED, except that nothing is saved here. expandPlaylist
				// asks the manager to save after expanding.
				boolean isPlaying = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					isPlaying = true;
				}

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist newPlaylist = Radio257966_PlaylistManager.getCurrentPlaylist();

				// Playlist could be null if the local file is not found.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();		// Recreate the adapter

					// As with PLAYLIST_LOADED, the service takes the new object only when it had
					// no playlist or was on this one. The playback refresh and the paused blink
					// are not run on this path.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs whether or not a playlist arrived, so the refresh spinner never stays on
				// after an expansion.
				hideRefreshProgress();
			} else if ("com.braralio.radio.Radio257966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.braralio.radio.Radio257966.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra uses the shared PlaylistManager key prefix, unlike the
				// Radio257966 action names.
				String extra = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
				if (extra != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus, so the extra must hold an exact constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							// Only a failed expansion changes the UI: it ends the spinner that
							// expandPlaylist started.
							hideRefreshProgress();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the controls. The guard below reads audioService and
	 * playlist, so every broadcast is dropped while the service is unbound or the playlist is
	 * still null.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Broadcasts about another playlist's playback are dropped, so this screen never shows
			// another list's state.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action)) {
				final String stateStr = intent.getStringExtra("com.braralio.radio.extra.STATE");
				intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and name a PlayerState. A null name makes
				// valueOf throw NullPointerException, and an unknown name makes it throw
				// IllegalArgumentException.
				final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
				switch (state) {
					// A new track is starting. The title comes from the service, the pause button
					// shows, any blink stops so the time stays visible, and the bar and time
					// restart at zero.
					case Preparing:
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

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop clears the title, unless the no-track text is already showing.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// updatePlaybackUi refreshes time and title and starts the once-a-second
					// progressUpdater loop while the service reports playing.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Shows the play button and blinks the elapsed time until a later Preparing,
					// Stopped or Playing state calls stopBlinking.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}
				// Rows show per-track play state, so every state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					final int seekPosition = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				final String nowPlayingText = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows the no_track string instead of leaving the title
				// blank.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					setTrackTitle(getString(R.string.no_track));
				} else {

					String statusTitle = nowPlayingText;

					if (audioService != null) {
						AudioService.PlayerState savedState = audioService.getState();
						// After a stop, incoming now-playing text is blanked instead of shown,
						// unless the title already reads as no track.
						if (savedState == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							statusTitle = "";
						}
					}

					setTrackTitle(statusTitle);
				}
			} else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.braralio.radio.broadcast.ERROR".equals(action)) {
				// An error message replaces the title and is kept in statusText. A broadcast
				// without the extra changes nothing.
				final String error = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	private static boolean flag = true;

	/**
	 * Dialog ids for showDialog and removeDialog. The track-info callback classes in this package
	 * pass these same numbers, 2 and 3, as literals, so a change here has to match them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Created with the activity, so runnables posted through it run on that thread. fetchTrackInfo
	 * and onPrepareDialog use it to change dialogs after the current call has returned.
	 */
	private final Handler handler = new Handler();

	private Playlist playlist;
	private SeekBar seekBar;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
	 * serviceBinding is set whenever bindService is called and is reset only in onStop, together
	 * with serviceBound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * On connect it takes the service object and refreshes the controls. When both hold the same
	 * list, it makes the activity and service share one Playlist object, then carries out any
	 * pending auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {

			// serviceBound is set even if the reference yields null. Every later step checks
			// audioService for null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Runs before the hand-over below, so this first refresh compares against whatever
			// playlist the service already held.
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// With no playlist yet, auto-play is not tried here. refreshPlaylistView tries again
			// once a playlist is shown and the service is bound.
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					// The service has no playlist yet: hand it this one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// Auto-play is switched off on both hand-over paths. Playback then starts only
					// through the explicit playTrack calls below.
					audioService.setAutoPlay(false);
				} else {
					// If it's the same playlist, use the service's Playlist object
					// in this activity.
					if (playlist.matches(svcPlaylist)) {
						// The activity switches to the service's Playlist object, so index and
						// mode changes made on either side are seen by both.
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// The adapter is pointed at the shared object too, so the rows follow the
						// service's current index.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}

				// An explicit AutoPlayTrack from the launching intent wins over autoPlayPending.
				// Both are reset so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared. audioService keeps its last reference until onDestroy sets it
		// to null.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Binds the cache service. On every connect, the per-activity cache file is merged into the
	 * shared cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {

			audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The shared cache file is selected before the per-activity file is passed to
			// mergeAndDelete. This order is kept on every connect.
			audioCache.changeCache("audio_cache.dat");
			audioCache.mergeAndDelete("Radio257966_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A task queued for the cache cannot run once the service is gone, so it is dropped.
			pendingTask = null;
		}
	};

	private CacheTask pendingTask;
	private AudioService audioService;
	private AudioCacheService audioCache;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	/**
	 * Static, so all instances share one checker. isParentReachable asks it with the tag material.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	/**
	 * Starts at -1 and is set in onCreate from StationNames.getDefaultId. It is then passed to
	 * StationNames.getName as the station id when share text has no track to describe.
	 */
	int accentColor = -1;
	/**
	 * The permission types double as request codes: 1 to 3 go to requestPermissions in setAsSound,
	 * and 50 goes to startActivityForResult for the write-settings screen. setAsSound maps types
	 * 1, 2 and 3 to sound types 1, 2 and 4.
	 */
	private static final int SD_CARD_WRITE_PERMISSION_TYPE = 1;
	private static final int NOTIF_SOUND_WRITE_PERMISSION_TYPE = 2;
	private static final int ALARM_SOUND_WRITE_PERMISSION_TYPE = 3;
	private static final int SETTINGS_WRITE_PERMISSION_TYPE = 50;
	/**
	 * Both are -1 when nothing waits. setAsSound or requestWriteSettingsThenSetSound sets them
	 * together, and every way a request ends clears them together, so they always describe a
	 * single request.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	private boolean playlistExpandable;
	private int themeColor = -536870913;
	/**
	 * Contents of track info dialog 2. The track-info callbacks or setShoutcastInfo fill them,
	 * onPrepareDialog reads them, and onSaveInstanceState stores them so an open dialog can be
	 * rebuilt after recreation.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Text kept by the stream-info listener for error codes -3 and -1. isNewHtml compares a stream
	 * URI against it to skip a repeat lookup, and it is saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * The inflated dialog 2 layout, set in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int toolbarTint = -536870913;
	private int toolbarColor;
	private MenuItem refreshItem;
	private boolean startProgressWhenActionReady;

	private boolean retained;

	/**
	 * Flipped on each blink tick, so the time view alternates between visible and invisible.
	 * stopBlinking forces the view visible without touching this flag.
	 */
	private boolean blinkVisible = false;

	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			// Does nothing until setTimeText has found the time view, so a blink started before
			// any time update has no visible effect.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Returns radio_event: Radio lowercased gives radio, and _event is appended.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257966_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * The parent activity classes come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			// Reschedules itself every 1000 ms only while the service reports playing, so the loop
			// ends by itself on pause or stop. A position of -1 means none and shows 0:00.
			if (audioService != null) {

				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posted through whichever view is present. The seek bar is preferred, and
						// the time view is used when there is no seek bar.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}

			}
		}
	};

	/**
	 * The item whose track info is being fetched. It is set before showDialog(3) and cleared when
	 * the lookup ends or is cancelled. It is saved as GettingTrackInfo, so a lookup in flight is
	 * known after recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * The running lookup task, kept so cancelling dialog 3 or destroying the screen can stop it
	 * with cancel(true).
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Checks run in order: external storage, playlist, index, live stream, then phone capability
	 * for type 1. Each failure shows a toast and starts nothing.
	 */
	private void setSoundFromTrack(int trackIndex, int ringtoneType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// An invalid index gives a null item, which leads to the
				// error_could_not_get_selected_item toast instead of an exception.
				final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// getSoundTypeName builds this message, so ringtoneType must be 1, 2 or 4
						// by the time it reaches here.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Type 1 needs telephony. Other types are allowed on devices without a phone.
					if (!isPhoneCapable() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item and folder travel in the intent. The service answers with
					// RINGTONE_SET or ERROR broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only 1, 2 and 4 are accepted, and anything else throws. Callers must map permission types to
	 * these values, as setAsSound does.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * The pending pair outlives the trip to the system settings screen. onActivityResult reads it
	 * back with request code 50.
	 */
	private void requestWriteSettingsThenSetSound(final int ringtoneSetting, int trackIndex) {

		pendingPermissionType = ringtoneSetting;
		pendingPermissionTrack = trackIndex;
		final String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener dlgClick = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				// Every way out except the positive button clears the pending request, so a stale
				// track cannot be applied later.
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Show the system screen that lets the user allow this app to modify settings.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI must match this app's package, or the settings screen
						// opens for another app.
						intent.setData(Uri.parse("package:com.braralio.radio"));
						startActivityForResult(intent, SETTINGS_WRITE_PERMISSION_TYPE);
						break;
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener dlgCancel = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};

		// Both buttons share dlgClick and are told apart by which. Back or an outside touch
		// reaches dlgCancel instead.
		showConfirmDialog(
				message,
				dlgClick, dlgCancel);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored. Permission is read again from Settings.System.canWrite,
		// since the user may have left the screen either way.
		if (requestCode == SETTINGS_WRITE_PERMISSION_TYPE) {
			if (canWriteSettings()) {
				// setAsSound may still have to ask for storage permission before the sound is set.
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setAsSound(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				// Still no permission, so the request is dropped without any message to the user.
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		// super runs for every request code, including 50, after the local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		// Before Android M, writing system settings needs no runtime grant, so it counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * OK and Cancel call the same listener, so each listener must switch on which. Cancelling the
	 * dialog any other way calls dlgCancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener dlgClick, DialogInterface.OnCancelListener dlgCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, dlgClick)
				.setNegativeButton(android.R.string.cancel, dlgClick)
				.setOnCancelListener(dlgCancel)
				.create()
				.show();
	}

	/**
	 * The pending pair is stored first, because onRequestPermissionsResult only receives the type
	 * and must read the track index from here.
	 */
	private void setAsSound(int ringtoneSetting, int index) {

		pendingPermissionType = ringtoneSetting;
		pendingPermissionTrack = index;

		// The permission type (1, 2 or 3) doubles as the request code. These values must stay
		// apart from 50 and from codes the superclass handles.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= android.content.pm.PackageManager.PERMISSION_GRANTED) {

			// True when the user has denied the permission before. The rationale dialog then
			// explains first, and its positive button requests with pendingPermissionType as the
			// code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain why the permission is needed before asking for it

				final String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener dlgClick = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio257966.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener dlgCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};

				showConfirmDialog(message,
						dlgClick, dlgCancel);

				// The rationale dialog takes over. Its positive button makes the actual request.
				return;

			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneSetting);
			return;
		}

		// Permission is granted, continue with operation
		switch (ringtoneSetting) {
			// Permission type 1 becomes sound type 1, type 2 stays 2, and type 3 becomes 4, which
			// getSoundTypeName reads as the alarm sound.
			case SD_CARD_WRITE_PERMISSION_TYPE:
				setSoundFromTrack(index, 1);
				break;
			case NOTIF_SOUND_WRITE_PERMISSION_TYPE:
				setSoundFromTrack(index, 2);
				break;
			case ALARM_SOUND_WRITE_PERMISSION_TYPE:
				setSoundFromTrack(index, 4);
				break;
			// Any other type sets no sound, and the pending pair is still cleared below.
			default:
				break;
		}

		// The sound was handled synchronously, so nothing is left pending.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code tells which sound was asked for. The track comes from the pending index
		// stored by setAsSound.
		switch (requestCode) {
			case SD_CARD_WRITE_PERMISSION_TYPE: {
				// An empty grantResults array counts as a denial, and no sound is set.
				if (grantResults.length > 0
						&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingPermissionTrack, 1);
				}
				break;
			}
			case NOTIF_SOUND_WRITE_PERMISSION_TYPE: {
				if (grantResults.length > 0
						&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingPermissionTrack, 2);
				}
				break;
			}
			case ALARM_SOUND_WRITE_PERMISSION_TYPE: {
				if (grantResults.length > 0
						&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingPermissionTrack, 4);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every request code, including ones passed to the superclass, and whether or
		// not permission was granted.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			// Collapsing the refresh item's action view ends the spinner started by
			// updateRefreshItem.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Also cancels a deferred start, so a menu created later does not begin spinning.
		startProgressWhenActionReady = false;
	}

	/**
	 * If the menu does not exist yet, the start is remembered and carried out in
	 * onCreateOptionsMenu. The flag is also saved across recreation.
	 */
	private void updateRefreshItem() {
		if (refreshItem != null) {
			// The expanded action view is the refresh spinner. The deferred flag is cleared once
			// the spinner has started.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenActionReady = false;
		} else {
			// Start the progress once the options menu is created
			startProgressWhenActionReady = true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When shareVisible is true, the share item always shows in the toolbar with the share
		// icon. Otherwise it is removed from the menu.
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Only expandable playlists offer refresh. Otherwise the item is removed and refreshItem
		// stays null, so progress calls do nothing.
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// A start that updateRefreshItem deferred before the menu existed is carried out now.
			if (startProgressWhenActionReady) {
				updateRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Builds the share text. For example, title "Intro", artist "Band" and album "Live" give
	 * "Intro (Band, Live)", followed by a space and the URI when the item has a shareable one.
	 * With no title, only the URI is used. The result is always wrapped in listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// Only the parts present are joined with a comma and space. With no artist, album
				// Live and year 1999 the result is Intro (Live, 1999), and with a year alone it is
				// Intro (1999).
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean processed = false;

		final int itemId = item.getItemId();
		switch (itemId) {

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;

			// The scroll position is saved first. The rebuilt list is scrolled back to it in
			// refreshPlaylistView.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;

			// Repeat items count as handled only when a playlist exists. Otherwise they are passed
			// to the superclass.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;

			case R.id.share:
				{
					// The text is taken in this order of preference: the service's now-playing
					// text plus a shareable URI, then the local current item, then the station
					// name.
					String trackTitle = "";

					// The service's now-playing text and item are preferred. The activity's own
					// current item is used only when the service has no track.
					if (audioService != null && audioService.hasTrack()) {
						String nowPlaying = audioService.getNowPlayingText();
						// The no_track placeholder is never shared as a title. An empty text
						// leaves only the URI, when there is one.
						if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
							trackTitle = getString(R.string.listening_to, nowPlaying);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.hasShareableUri()) {
							if (trackTitle.length() > 0) {
								trackTitle += " ";
							}
							trackTitle += currentItem.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						trackTitle = describeTrack(playlist.getCurrentItem());
					}

					if (trackTitle.length() == 0) {
						// With nothing to describe, the text names the station looked up through
						// accentColor.
						trackTitle = getString(R.string.listening_to, StationNames.getName(this, accentColor));
					}

					// Sent as a plain-text ACTION_SEND intent.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
					startActivity(intent);
					processed = true;
					break;
				}

			case R.id.shuffle_mode_off:
				// processed stays false for both shuffle items, so the item is also offered to
				// super.onOptionsItemSelected.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Stop is sent as a service start with the service's stop action. The item counts as
			// handled even when no service is bound.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;

			default:
				break;
		}

		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		} else {
			return true;
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor) {
		// -1 means the swatch found no vibrant color, so the controls keep their layout
		// background.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		// Runs even without a vibrant color. A text color of -1 makes applyThemeColor fall back to
		// the toolbar theme.
		applyThemeColor(vibrantTextColor);
	}

	private void applyThemeColor(int themeColor) {

		// -1 asks for the toolbar theme's text color. If the theme attribute is missing, the
		// previous themeColor is kept.
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
				this.themeColor = themeColor;
			}
		} else {
			this.themeColor = themeColor;
		}

		// The tint is recomputed from the final themeColor on every call, whichever path set it.
		toolbarTint = this.themeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarTint = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, toolbarTheme), this.themeColor);
		}

		// The same color filter goes on play, pause and stop, and the same text color on the title
		// and elapsed time. Views missing from the layout are skipped.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(this.themeColor);
		}

		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(this.themeColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();

		// A save is skipped while the manager is saving or expanding, so two writes to the
		// playlist file never overlap.
		if (playlistExpandable) {
			if (!Radio257966_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// cancel(true) makes isCancelled true, so the task's loop stops at its next check and
		// onPostExecute's isCancelled check skips the redraw.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding leaves audioService set until onDestroy. The flags are reset so onStart binds
		// again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			// The cache service reference is dropped on unbind, unlike audioService, which stays
			// until onDestroy.
			audioCache = null;
		}
		// Receivers are dropped here and recreated in onStart, so no broadcast reaches a stopped
		// screen.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these makes the next title and progress update look the views up again.
		trackTitleView = null;
		seekBar = null;

		// Stops any refresh spinner and cancels a deferred start, so a menu created on return does
		// not resume spinning.
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// A running track-info fetch is cancelled so its callback finds no pending track.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Found lazily by setTimeText and, unlike trackTitleView and seekBar, never cleared in onStop.
	 */
	private TextView timeCurrentView;

	/**
	 * The view is looked up lazily. If it is not in the layout, the text is silently dropped.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Asks the manager to write the current playlist to Radio257966_playlist.json.
	 * PlaylistManagerReceiver listens for PLAYLIST_SAVED and ERROR, and an ERROR_SAVING status
	 * there leaves the screen unchanged.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.braralio.radio.Radio257966.PlaylistManager.action.SAVE",
				null, this, Radio257966_PlaylistManager.class);

		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257966_playlist.json");

		// The playlist reaches the manager through this static slot, not the intent, so it must be
		// set before startService.
		Radio257966_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * millis becomes the manager's MAX_AGE_MILLISECS. Callers pass 86400000 (24 hours) or 0.
	 */
	private void loadPlaylist(long millis) {
		Intent intent = new Intent(
				"com.braralio.radio.Radio257966.PlaylistManager.action.LOAD",
				null, this, Radio257966_PlaylistManager.class);

		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257966_playlist.json");

		intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);

		// PlaylistManagerReceiver handles the outcome, and a PLAYLIST_NOT_LOADED there falls back
		// to expandPlaylist.
		startService(intent);
	}

	/**
	 * Repeat and shuffle choices go to this shared file. List position and player state use
	 * getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences sharedPref = getSharedPreferences(
				"com.braralio.radio.AudioActivity",
				Context.MODE_PRIVATE);
		return sharedPref;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A fetch still in progress is saved, so onCreate can treat the screen as restoring track
		// info.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		// Saved even when null, so a restored screen keeps skipping the lookup for the same stream
		// URI.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows. Otherwise the key is
		// absent, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		// These keys must match the ones onCreate reads back.
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// The title text is restored in onCreate before any service broadcast arrives.
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start. -1
	 * means none was requested or it was already used.
	 */
	private int autoPlayTrack = -1;
	private ImageButton mPauseButton;
	private ImageButton mPlayButton;
	private TextView trackTitleView;
	private String statusText;
	private int rotation = -1;
	private ImageButton stopButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257966_activity_title);

		// The controls must be inflated before the buttons below are looked up. NO_ID lets the
		// inflated layout keep its own id.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if it is not already set, and all three send their clicks
		// to onClick.
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(this);
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(this);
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

		// accentColor keeps a value that is already set. At -1 it takes the default station id.
		if (accentColor == -1) {
			accentColor = StationNames.getDefaultId(this);
		}

		Bundle bundle = savedInstanceState;
		boolean restoringTrackInfo;
		// Track info counts as restoring when its dialog was open or a fetch was pending. Either
		// one blocks the 24-hour reload below.
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				restoringTrackInfo = true;
			}
			trackTitle = bundle.getString("TrackInfoTitle");
			trackAlbum = bundle.getString("TrackInfoAlbum");
			trackArtist = bundle.getString("TrackInfoArtist");
			trackYear = bundle.getString("TrackInfoYear");
			trackShoutcast = bundle.getString("TrackInfoShoutcast");
			trackDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			// Shows the saved title right away. setTrackTitle stores it in statusText again and
			// finds the title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
			needsRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		final Intent intent = getIntent();
		// Intent extras count only on a fresh start, so recreating the screen does not repeat the
		// launch auto-play.
		if (intent != null && savedInstanceState == null) {
			// -1 means no track was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is already loading or expanding, for example after a rotation, no second
		// request is started. Its broadcast delivers the result.
		if (!Radio257966_PlaylistManager.isLoading(this)) {

			// isExpandable reads the track type and file arrays. Its answer chooses between the
			// manager's asynchronous load and building the playlist here.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio257966_track_types,
					R.array.Radio257966_track_files);

			if (playlistExpandable) {
				needsRefresh = true;
				// Only reload a fresh copy when no track info is being shown
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays. It
				// uses the same folder string as expandPlaylist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio257966/radio_playlist_974051_650123_257966";
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
						R.array.Radio257966_track_files,
						R.array.Radio257966_track_titles,
						R.array.Radio257966_track_descriptions,
						R.array.Radio257966_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				// Built synchronously, so the list can be shown at once without any manager
				// broadcast.
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// Without a saved bundle these flags are unknown, so they are recomputed from the
			// resources.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio257966_track_types,
						R.array.Radio257966_track_files);
				needsRefresh = playlistExpandable;
			}
			// An expansion already running restores its spinner, or defers it until the menu
			// exists.
			if (Radio257966_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColor take the title text color from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * The service, the local playlist and the preference are all updated. commit writes
	 * synchronously, so the choice survives an immediate exit.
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
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// Menu items pass null, so only the repeat indicator in onClick shows a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The local and service Playlist objects can differ, so both get the new mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist svcPlaylist;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		} else {
			svcPlaylist = null;
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved under PLAYLIST_MODE, the key getShuffleMode reads before anything else.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
	 */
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
	 * activity must be set before execute. doInBackground reads the activity's fields off the main
	 * thread and updates the cache item by item. It returns true when any cache state changed, so
	 * the list is redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio257966 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] array) {
			boolean needsUpdating = false;
			// Without a playlist or a bound cache service, nothing is checked and false is
			// returned.
			if (activity.playlist != null && activity.audioCache != null) {
				boolean wifiOnly = CacheSettings.isCacheEnabled();
				boolean autoLoads = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// isSameItem is only ever used together with isSamePlaylist below, so for
					// another playlist no entry counts as current.
					AudioItem item = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The loop also stops early once the task is cancelled, as onStop does.
					for (int i = 0; i < size && !this.isCancelled(); ++i) {
						AudioItem content = activity.playlist.getItem(i);
						if (content == null) {
							continue;
						}
						String uri = content.uri;
						boolean isSameItem = content.matches(item);
						if (activity.audioCache.containsItem(uri)) {
							CacheItem cacheItem = activity.audioCache.getCacheItem(uri);
							if (cacheItem.downloaded) {
								// A downloaded mark is kept only while CacheSettings.isCacheEnabled()
								// is true and the file exists. Otherwise it is cleared.
								if (!(wifiOnly && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCache.setDownloaded(uri, false);
									needsUpdating = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifiOnly && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCache.setDownloaded(uri, true);
								} else {
									activity.audioCache.setStatus(uri, CacheItem.CacheState.NONE);
								}
								needsUpdating = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, queued items are queued again unless they are
							// live streams or cannot be downloaded.
							if (autoLoads && state == CacheItem.CacheState.QUEUED) {
								if (content.isCacheable() && !content.type.isLiveStream()) {
									activity.audioCache.queueDownload(content.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isSamePlaylist || !isSameItem)) {
								// A playing or streaming mark on any item that is not the
								// service's current one becomes STOPPED, so at most one row shows
								// as active.
								activity.audioCache.setStatus(uri, CacheItem.CacheState.STOPPED);
								needsUpdating = true;
							}
						}
						// The current item's mark comes last, so it overrides the marks set above.
						if (isSamePlaylist && isSameItem) {
							// When the service is neither playing nor paused, the current item's
							// mark stays as set above.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCache.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCache.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								needsUpdating = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCache.setStatus(uri, CacheItem.CacheState.PAUSED);
								needsUpdating = true;
							}
						}
					}
				} else {
					// Without a service there is no current item. Only download flags are
					// reconciled, and the continue paths change nothing.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !this.isCancelled(); ++i) {
						AudioItem content = activity.playlist.getItem(i);
						if (content == null) {
							continue;
						}
						String uri = content.uri;
						if (activity.audioCache.containsItem(uri)) {
							CacheItem cacheItem = activity.audioCache.getCacheItem(uri);
							if (cacheItem.downloaded) {
								if (wifiOnly && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCache.setDownloaded(uri, false);
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifiOnly && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCache.setDownloaded(uri, true);
								} else {
									activity.audioCache.setStatus(uri, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							needsUpdating = true;
						}
					}
				}
			}

			// Boxed as an Object because the task is raw-typed. onPostExecute unboxes it.
			return new Boolean(needsUpdating);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean status = (Boolean) result;
			// The list is redrawn only when something changed and the recycler view exists.
			if (!this.isCancelled() && status && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * A null or empty path counts as missing.
	 */
	private boolean cachedFileExists(String relativePath) {
		return audioCache != null && relativePath != null && relativePath.length() > 0
				&& new File(audioCache.getFilePath(relativePath)).exists();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read again on every start, so a change made elsewhere
		// applies when the screen returns.
		streamMode = PodcastPreferences.getPlayerType(this);

		// serviceBinding stops a second bind while the first connection is still pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent carries player type 3, the value this class assigns to
			// audioService.playerType everywhere.
			Intent intent = new Intent("com.braralio.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound beside the audio service; cacheConnection takes it from there.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when none exists, so repeated onStart calls never register
		// twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.braralio.radio.Radio257966.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.braralio.radio.Radio257966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.braralio.radio.Radio257966.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.braralio.radio.Radio257966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.braralio.radio.Radio257966.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Uses whatever audioService reference is still held. onServiceConnected refreshes the
		// controls again once a new bind completes.
		updatePlaybackUi();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position and player state are written on every pause.
		savePlaybackState();
		retained = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {

			case DIALOG_TRACK_INFO:
			{
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// inflated view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				DialogInterface.OnClickListener dlgClick = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				};

				DialogInterface.OnCancelListener dlgCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};

				// Any way of closing the dialog clears showingTrackInfo, so it is not reopened
				// after recreation.
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, dlgClick)
						.setOnCancelListener(dlgCancel)
						.create();
			}

			// An indeterminate progress dialog. Its content is fixed here, and onPrepareDialog
			// starts the lookup each time the dialog is shown.
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// removeDialog discards the dialog, so the next showDialog builds a fresh
						// one.
						if (trackInfoTask != null) {
							// Cancel acts only while a task runs. After the lookup has finished, a
							// cancel changes nothing.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section is hidden when its value is null or empty.
		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled unless showingTrackInfo is set and onCreateDialog has inflated the
			// view.
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows track_has_no_title instead.
					titleText.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
				}

				View heading;
				View line;

				// Artist, album, year, shoutcast and description all follow one pattern. Heading,
				// separator line and text are either shown together with the text set, or hidden
				// together.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist == null || trackArtist.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum == null || trackAlbum.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear == null || trackYear.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast == null || trackShoutcast.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription == null || trackDescription.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
					} else {
						// Without the description view, the scroll restore below is skipped too.
						return;
					}
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll happens after the dialog has laid out its content.
						scrollView.post(new Runnable() {

							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Showing the progress dialog is what starts the fetch. pendingTrack must be set
			// before showDialog.
			final AudioItem item = pendingTrack;
			if (item != null) {
				// Live streams get station info from a StreamInfoTask keyed by URI. Other items
				// get tag info from an asset or remote task through Radio257966TrackInfoCallback.
				if (item.type.isLiveStream()) {
					// Station info is requested only when the URI differs from lastBadHtml.
					// Otherwise the dialog opens with empty station info.
					if (isNewHtml(item.uri)) {
						// Set again to the same item so it stays pending while the task runs.
						pendingTrack = item;
						StreamInfoTask task = new StreamInfoTask(new Radio257966StreamInfoListener(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					fetchTrackInfo(item, ShoutcastInfo.empty());
				} else {
					pendingTrack = item;
					TrackInfoCallback callback = new Radio257966TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						AssetFileDescriptor afd;
						try {
							String relativePath = item.uri;
							// Asset tracks live under audioFolder when it is set.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								// For example, folder Radio and uri a.mp3 open the asset
								// Radio/a.mp3. A null or empty folder opens the uri as it is.
								relativePath = folder + "/" + relativePath;
							}
							afd = getAssets().openFd(relativePath);
						} catch (IOException e) {
							// A missing asset still opens dialog 2, through
							// Radio257966TrackInfoFallback, with the item's own title and
							// description.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Radio257966TrackInfoFallback(this, item));
							}
							return;
						}
						assetTask.execute(new AssetFileDescriptor[] { afd });
					} else {
						// Other items are fetched by URI in a RemoteInfoTask with the same
						// callback.
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				// With no pending item there is nothing to look up, so
				// Radio257966TrackInfoErrorToast is posted.
				handler.post(new Radio257966TrackInfoErrorToast(this));
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Clears the pending fetch at once. The dialogs change later, on handler.
	 */
	void fetchTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {

		// Cleared before the post, so an onSaveInstanceState that runs in between no longer saves
		// the item as pending.
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// setShoutcastInfo fills the track fields before showDialog, so
					// onPrepareDialog reads the new values.
					setShoutcastInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void setShoutcastInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		String shoutcast;
		// Compared by reference with ShoutcastInfo.empty(). The title becomes the item title, two
		// line separators and the song, for example "Station", blank line, "Song".
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : item.title;
			// Five lines: online or offline, chosen by status != 0; current and unique listeners;
			// peak listeners; maximum listeners; and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)))
					.toString();
		} else {
			trackTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		// Stream info has no artist, album or year, so these are blanked and their dialog sections
		// hide.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * null is never new.
	 */
	private boolean isNewHtml(String html) {
		// For example, while lastBadHtml holds a stream URI, that URI is not new and any other
		// non-null URI is.
		return html != null && !html.equals(lastBadHtml);
	}

	private void expandPlaylist() {

		Intent intent = new Intent(
				"com.braralio.radio.Radio257966.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio257966_PlaylistManager.class
		);
		// The manager is seeded with an empty playlist carrying the id and modes, and the intent
		// carries the resource array ids.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.folder = "Radio257966/radio_playlist_974051_650123_257966";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// Stored before startService, so the template is already in the slot when the EXPAND
		// intent is handled.
		Radio257966_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257966_track_files);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257966_track_titles);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257966_track_descriptions);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257966_track_types);

		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257966_playlist.json");

		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
		// save.
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// Starts the refresh spinner, or defers it until the menu exists.
		updateRefreshItem();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// Playback of another playlist always shows the play button here.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}

		// Exactly one of play and pause is visible whenever both views exist.
		if (mPlayButton != null) {
			if (isPlaying) {
				mPlayButton.setVisibility(View.GONE);
			} else {
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}

		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (mPauseButton != null) {
			if (isPlaying) {
				mPauseButton.setVisibility(View.VISIBLE);
			} else {
				mPauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Acts only while the service plays this screen's playlist. Otherwise the controls keep their
	 * current state.
	 */
	private void updatePlaybackUi() {

		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {

				// The title is refreshed only after trackTitleView was cleared, by onStop or
				// playTrack.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
				// This can queue another progress loop each time it runs while playing.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}

			} else {
				// A service with no track shows 0:00 and leaves the title as it is.
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void refreshPlaylistView() {

		if (recyclerView == null) return;
		// The adapter is created once. Later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {

			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257966));

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row saved by savePlaybackState, or to row 0.
			final int itemPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(itemPosition);
			}
		}

		// Auto-play waits for both a playlist and a service. Whichever of this method and
		// onServiceConnected finds both first carries it out.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||. Playback starts when the service is stopped, or when
				// it is paused on another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// Cleared even when nothing was played, so the launch request is used at most
				// once.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Auto-play without a requested track starts at index 0, under the same rule: the
				// service is stopped, or paused on another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Aligns a freshly loaded playlist with the service. The new playlist takes the service's
	 * current track and player state, and the service then holds it. A service playing another
	 * playlist is left alone.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				// Callers assign playlist = newPlaylist before calling, so this compares the
				// service's object with the new one. When it is that very object, its current
				// index is already right.
				if (svcPlaylist != playlist) {
					// The service is playing some other playlist, so it is left alone and keeps
					// its own.
					if (!svcPlaylist.matches(newPlaylist)) {
						return;
					}
					// Point the new playlist at the track the service is using.
					int trackIndex = svcPlaylist.getCurrentIndex();
					// The service's index is trusted only while it points at the item actually
					// playing. Otherwise the track is looked up in the new playlist, first by item
					// and then by URI, so a track that changed details but kept its URI is still
					// found.
					if (trackIndex == -1 || !svcPlaylist.getItem(trackIndex).matches(audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied even when the service already holds this object, so
				// the rows can show playing or paused.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service has no playlist or plays this one, so the service then
			// always holds newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void stopBlinking() {
		// Skipped when the time view was never found, so the timer keeps running then.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the blink timer, whose runnable flips the time view's visibility on each tick.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Looks the seek bar up again if onStop cleared it, then sets both the bar and the time to
	 * zero.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			// Follows the manager's last status. EXPANDED expands again, and SAVED loads a copy up
			// to 24 hours old.
			switch (Radio257966_PlaylistManager.getStatus(this)) {
				case EXPANDED:
					expandPlaylist();
					break;
				case SAVED:
					loadPlaylist(86400000L);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Cleared again in onPause.
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The group id picks the action and the item id is the track position. Groups 11 to 19 are
	 * handled in onContextItemSelected but not added here.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info uses group 6 and is offered only when the item exists, in which case
				// the header shows the item's title.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone also requires telephony, as in setSoundFromTrack.
			if (ringtoneEnabled && isPhoneCapable()) {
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
	public void onItemClick(final int index) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// An item id of -1 carries no track position, so the superclass handles it.
		if (id != -1) {
			final int groupId = item.getGroupId();
			// Group 6 is track info and is handled after the switch. Every other group goes
			// through the switch, and unknown groups go to the superclass.
			if (groupId != 6) {
				switch (groupId) {
					case 1:
						if (ringtoneEnabled) {
							// Write-settings permission comes first. setAsSound then handles
							// storage permission.
							if (canWriteSettings()) {
								// Groups 1 to 3 are the permission types themselves, so setAsSound
								// later maps 3 to the alarm sound type 4.
								setAsSound(1, id);
							} else {
								requestWriteSettingsThenSetSound(1, id);
							}
							return true;
						}
						break;

					case 2:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								setAsSound(2, id);
							} else {
								requestWriteSettingsThenSetSound(2, id);
							}
							return true;
						}
						break;

					case 3:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								setAsSound(3, id);
							} else {
								requestWriteSettingsThenSetSound(3, id);
							}
							return true;
						}
						break;

					case 4: {
						if (shareEnabled) {
							Intent sendIntent = null;
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(id);
								if (audioItem != null) {
									String trackTitle = describeTrack(audioItem);
									if (trackTitle.length() == 0) {
										trackTitle = getString(R.string.listening_to, StationNames.getName(this, accentColor));
									}
									// The share text for a context menu item is built by
									// describeTrack, as the toolbar share does when the service
									// has no track.
									sendIntent = new Intent(Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
								} else {
									Toast.makeText(this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (sendIntent != null) {
								startActivity(sendIntent);
								return true;
							}
						}
						break;
					}

					// Groups 11 to 19 act on one track's cache and playback. 11 downloads and then
					// plays, 12 queues a download, 13 cancels one, 14 and 15 play, 16 pauses, 17
					// stops, 18 resets saved progress and 19 deletes the cached file.
					case 11:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								// Two separate request codes keep the load and autoplay
								// PendingIntents from replacing each other.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.braralio.radio.audio.action.PLAY", null,
										this, AudioService.class);
								playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", id);
								playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX",
										Radio257966_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.braralio.radio.extra.TITLE", title);
								}
								Intent loadIntent = Radio257966_PlaylistManager.createLoadIntent(this,
										"Radio257966_playlist.json");
								playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								// Starts playback once the download completes
								PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (autoPlay != null) {
									// Without a bound cache service, the download is started
									// through an intent carrying the same autoplay PendingIntent.
									if (audioCache != null) {
										audioCache.download(audioItem.uri, false, true, autoPlay);
									} else {
										Intent downloadIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", autoPlay);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
									return true;
								}
								// A null PendingIntent shows the start error and still counts as
								// handled.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break;

					case 12:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							// As in group 11, items that cannot be cached and live streams are not
							// queued.
							if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								if (audioCache != null) {
									audioCache.queueDownload(audioItem.uri);
									return true;
								}
								Intent intent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
						break;

					case 13:
						if (playlist != null && audioCache != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								// Cancelling needs a bound cache service. Without one the item
								// falls through to the final return true.
								audioCache.cancelDownload(audioItem.uri);
								return true;
							}
						}
						break;

					case 14:
					case 15:
						playTrack(id);
						getEventName();
						getActivityTitleForAnalytics();
						return true;

					case 16:
						// Pause and stop act only on the current track of the playlist the service
						// is playing. Otherwise the break leads to the final return true.
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
							return true;
						}
						break;

					case 17:
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
							return true;
						}
						break;

					case 18:
						if (audioService != null && playlist != null) {
							boolean removed = false;
							// The current track is stopped before its saved progress is reset.
							// Other tracks only have their progress reset, and only with a bound
							// cache.
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.reset();
								if (audioCache != null) {
									audioCache.setProgress(playlist.getUri(id), 0);
								}
								removed = true;
							} else if (audioCache != null) {
								audioCache.setProgress(playlist.getUri(id), 0);
								removed = true;
							}
							// Without an adapter, the item still ends in the final return true.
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
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								if (audioCache != null) {
									audioCache.deleteCache(audioItem.uri);
									return true;
								}
								Intent intent = new Intent("com.braralio.radio.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
								startService(intent);
								return true;
							}
						}
						break;

					default:
						return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				// Track info needs the item to exist. A missing item returns true without a
				// dialog.
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// The track must be pending before showDialog, because onPrepareDialog starts
					// the fetch from it.
					pendingTrack = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set before the adapter lookup. The index is not range-checked, and a
			// null item skips playback.
			playlist.setCurrentIndex(index);
		}

		// The item is read through the adapter, so without one nothing plays even though the index
		// was moved.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

			// Only the index travels in the intent. The service plays from the playlist set just
			// above.
			intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", index);

			startService(intent);

			// Cleared so the next UI update sets the new title.
			trackTitleView = null;

			// Connect to the service if not already bound.
			if (!serviceBound) {
				// Binds using the play intent. onServiceConnected refreshes the UI, so the update
				// below is skipped.
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setTrackTitle(String value) {
		// statusText changes even when the view is missing, and it is saved across recreation.
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {

					// Play hands this screen's playlist to the service first, so pressing play
					// switches the service to this list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());

					// Plays the current index, or 0 when there is no playlist.
					intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

					intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				return;
			}
			// Pause and stop do nothing while no service is bound.
			if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				return;
			}
			if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				return;
			}
			if (id == R.id.prev) {
				// When the service plays another playlist, only the local index moves and nothing
				// starts playing.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if (id == R.id.indicator_shuffle)
			{
				// The toggle reads the saved preference, so it flips the stored choice.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;
			}
			if (id == R.id.indicator_repeat)
			{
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
				return;
			}

		}
	}

	/**
	 * matches compares playlists rather than object identity, which syncWithServicePlaylist relies
	 * on, so a reloaded copy of the same list still counts.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The saved preference wins. Without it, the local playlist's mode is used, then the
	 * service's, then SEQUENTIAL. A saved name that is not a ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String saved = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * True only for expandable playlists. onCreateOptionsMenu keeps the refresh item only when it
	 * is set, and it is saved as NeedRefreshAction.
	 */
	private boolean needsRefresh;
	private boolean ringtoneEnabled = false;
	private boolean alarmEnabled = false;
	private boolean notificationEnabled = false;

	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone capable.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is fully visible. commit writes
			// synchronously.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					// listIndex is the row that refreshPlaylistView scrolls back to.
					prefsEditor.putInt("listIndex", position);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

}
