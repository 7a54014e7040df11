/*
 * Shows one radio playlist, binds to the audio and cache services in onStart and releases them in
 * onStop, and controls playback through intents to the audio service. The playlist is either built
 * at once from resource arrays or requested from a playlist manager service whose local broadcasts
 * deliver it; each new list is reconciled with the service's so both share the current track and
 * player state. Service broadcasts drive the title, time, seek bar and buttons, with a one-second
 * updater and a blink timer for paused playback. Row context menus lead to track info, sound
 * setting, sharing and cache actions.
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

/** The music player activity. */
public class Radio257835 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultEnabled = true;

	/** Utility to check whether parent activities are reachable. */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/** The background color of the music controls. */
	private int toolbarColor;
	/** The current status text on the toolbar. */
	private String statusText;
	/** The interface to the audio player's background service. */
	private AudioService audioService;
	/** The broadcast receiver that receives notifications from the audio service. */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between the cache service's connect and disconnect callbacks.
	 */
	private boolean audioCacheBound;
	/** The cache service, used to check if needed files exist in cache. */
	private AudioCacheService audioCacheService;
	/** The broadcast receiver that receives notifications that a ringtone has been set. */
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Registered in onStart and unregistered in onStop; null while stopped.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/** The local broadcast manager, used to register to receive notifications from the audio service. */
	private LocalBroadcastManager localBroadcastManager;
	/** The task that syncs the cache state with the playlist. */
	private SetlistSyncTask syncTask;
	/** Track info dialog content. */
	private View trackInfoView;
	/** The scroll position of the current track info description (if any). */
	int trackInfoScrollY;
	/** The title of the current track info dialog (if any). */
	String trackInfoTitle;
	/** The album of the current track info dialog (if any). */
	String trackInfoAlbum;
	/** The artist of the current track info dialog (if any). */
	String trackInfoArtist;
	/** The year of the current track info dialog (if any). */
	String trackInfoYear;
	/** The Shoutcast details of the current track info dialog (if any). */
	String trackInfoShoutcast;
	/** The description of the current track info dialog (if any). */
	String trackInfoDescription;
	/** The pending track info item, if any. */
	AudioItem pendingTrackInfoItem;
	/** The pending track info task, if any. */
	TrackInfoTask pendingTrackInfoTask;
	/** The most recent HTML that was not recognized. */
	volatile String lastBadHtml;
	/** Flags whether the playlist can be expanded. */
	private boolean playlistExpandable;
	/** A flag indicating whether auto play should start with the first track. */
	private boolean autoPlayPending;
	/** Flags whether the activity is shutting down to be immediately recreated. */
	private boolean retainingInstance;
	/** The RecyclerView instance that displays the list of music to play. */
	protected RecyclerView recyclerView;
	/** The RecyclerView Layout Manager instance that is used by the RecyclerView. */
	protected LinearLayoutManager layoutManager;
	/** The refresh menu item. */
	private MenuItem refreshMenuItem;
	/** Flags whether to show the refresh progress when ready. */
	private boolean progressWhenReady;
	/** Flags whether the refresh action is shown. */
	private boolean needRefreshAction;
	/** Flags whether the track information dialog is displayed. */
	boolean showingTrackInfo;
	/** The playlist to play. */
	private Playlist playlist;
	/** The current audio cache task. */
	private CacheTask trackInfoDialogTask;
	/** The seek bar that displays and updates the progress. */
	private SeekBar seekBar;
	/** Current time view. */
	private TextView timeCurrentView;
	/** Track title view. */
	private TextView trackTitleView;
	/** The play button. */
	private ImageButton playButton;
	/** The pause button. */
	private ImageButton pauseButton;
	/** The stop button. */
	private ImageButton stopButton;
	/** The ID of the station name to display. */
	int stationId = -1;
	/** The request type we are waiting for permission for. */
	private int pendingRequestType = -1;
	/** The index of a track for a pending request. */
	private int pendingItemIndex = -1;
	/** The type of stream being played. */
	private PlayerType streamType = PlayerType.STREAM;
	/** A toast message text. */
	private Toast toast = null;
	/** The text color of the music controls. */
	private int textColor = -536870913;
	/** The accent color defined by the toolbar theme. */
	private int accentColor = -536870913;
	/** A flag indicating whether the audio service is bound to this activity. */
	private boolean audioServiceBound = false;
	/** A flag indicating if binding to the audio service was already requested. */
	private boolean audioServiceBindRequested = false;
	/** A flag indicating whether setting a track as ringtone is offered. */
	private boolean ringtoneAllowed = false;
	/** A flag indicating whether setting a track as notification sound is offered. */
	private boolean notificationAllowed = false;
	/** A flag indicating whether setting a track as alarm sound is offered. */
	private boolean alarmAllowed = false;
	/** A flag indicating whether sharing a track is offered. */
	private boolean shareAllowed = true;
	/** A flag indicating whether the share action is shown as an action. */
	private boolean showShareAction = true;
	/** Blink state of the current time view. */
	private boolean textVisible = false;
	/** A handler used to post UI actions. */
	private final Handler handler = new Handler();
	/** The display rotation. */
	private int displayRotation = -1;
	/** The track number to automatically start playback with. */
	private int autoPlayTrack = -1;
	/**
	 * On connect, this activity and the service settle on one playlist, then any pending auto-play
	 * starts.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Runs on the main thread once binding completes, and again after each rebind in a later
		// onStart, which is why the auto-play requests below are cleared once used.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The checks that follow allow this to be null, so no call below assumes a live
			// service.
			Radio257835.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Radio257835.this.audioServiceBound = true;

			// Runs after audioService and audioServiceBound are set because updateProgress reads
			// the service; before binding it does nothing.
			Radio257835.this.updateProgress();

			// Blinking is restarted here because the receiver starts it only on a broadcast Paused
			// state change, and a pause that happened while this activity was stopped was not
			// received, as receivers are registered only between onStart and onStop.
			if (Radio257835.this.audioService != null && Radio257835.this.isPlayingThisPlaylist()
					&& Radio257835.this.audioService.getState() == AudioService.PlayerState.Paused) {
				Radio257835.this.startBlinking();
			}

			// Without a local playlist, as while the playlist manager is still loading, nothing is
			// reconciled and a pending auto-play is left for refreshList, which runs when the
			// playlist arrives by broadcast.
			if (Radio257835.this.playlist != null && Radio257835.this.audioService != null) {
				// Find out if the service has a playlist. If so, just use that one instead.
				Playlist servicePlaylist = Radio257835.this.audioService.getPlaylist();
				// The service's playlist is replaced only when it is missing or empty; a
				// different, non-empty one is left playing.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// There wasn't a playlist. So set the one we've got.
					Radio257835.this.audioService.setPlaylist(Radio257835.this.playlist);
					// The activity sets player type 3 every time it hands the service a playlist
					// or a play request.
					Radio257835.this.audioService.playerType = 3;
					Radio257835.this.audioService.setAutoPlay(false);
				} else {
					// A matching service playlist is adopted; a non-matching one is left untouched
					// while this activity keeps its own instance, and then isPlayingThisPlaylist
					// stays false and the audio service receiver ignores that playback's
					// broadcasts.
					if (Radio257835.this.playlist.matches(servicePlaylist)) {
						// Adopting the service's instance makes the current index and player state
						// shared, so the adapter is pointed at the same object.
						Radio257835.this.playlist = servicePlaylist;

						Radio257835.this.audioService.playerType = 3;
						Radio257835.this.audioService.setAutoPlay(false);

						// The adapter is absent when refreshList has not yet run; refreshList
						// later reads this.playlist, which by then already holds the service's
						// instance.
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio257835.this.recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit track from the launching intent wins over the start-at-first-track
				// request. Both are cleared so a rebind after onStop does not start playback
				// again.
				if (Radio257835.this.autoPlayTrack >= 0) {
					Radio257835.this.playTrack(Radio257835.this.autoPlayTrack);
					Radio257835.this.autoPlayTrack = -1;
					Radio257835.this.autoPlayPending = false;
				} else if (Radio257835.this.autoPlayPending) {
					Radio257835.this.playTrack(0);
					Radio257835.this.autoPlayPending = false;
				}
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag drops; audioService keeps its last value until onDestroy clears it.
			Radio257835.this.audioServiceBound = false;
		}
	};

	// Defines callbacks for cache service binding.
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries only a reference to the service object; it is taken once here and
			// used directly by the cache menu actions and the sync task.
			Radio257835.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Radio257835.this.audioCacheBound = true;
			// Set the current cache, and merge the older cache file into it.
			Radio257835.this.audioCacheService.changeCache("audio_cache.dat");
			// Order matters: changeCache selects the target before the older file, named after
			// this activity, is merged into it.
			Radio257835.this.audioCacheService.mergeAndDelete("Radio257835_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag and trackInfoDialogTask are reset; audioCacheService keeps its
			// last value until onStop sets it to null.
			Radio257835.this.audioCacheBound = false;
			Radio257835.this.trackInfoDialogTask = null;
		}
	};

	/** A timer for blinking the current time when the music is paused. */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies textVisible and then flips it, so the time alternates between
			// shown and hidden; nothing happens until the view is found.
			if (Radio257835.this.timeCurrentView != null) {
				Radio257835.this.timeCurrentView.setVisibility(Radio257835.this.textVisible ? View.VISIBLE : View.INVISIBLE);
				Radio257835.this.textVisible = !Radio257835.this.textVisible;
			}
		}
	});

	/**
	 * Refreshes seek bar and time once a second, reposting itself only while the service is
	 * playing, so it stops on pause or stop without an explicit cancel.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Radio257835.this.audioService != null) {
				if (Radio257835.this.seekBar != null) {
					int position = Radio257835.this.audioService.getPosition();
					// -1 means the service has no position; the time then shows 0:00.
					if (position != -1) {
						Radio257835.this.seekBar.setProgress(position);
						Radio257835.this.setTimeText(TimeFormatter.format(position));
					}
					else {
						Radio257835.this.seekBar.setProgress(position);
						Radio257835.this.setTimeText("0:00");
					}

					if (Radio257835.this.audioService.isPlaying()) {
						Radio257835.this.seekBar.postDelayed(Radio257835.this.progressUpdater, 1000L);
					}
					// Returning keeps the time-only path below from posting a second updater.
					return;
				}

				// Reached only without a seek bar: the time alone is refreshed, and the next tick
				// is posted through the time view instead of the seek bar, again only while the
				// service is playing.
				int position = Radio257835.this.audioService.getPosition();
				if (position != -1) {
					Radio257835.this.setTimeText(TimeFormatter.format(position));
				}
				else {
					Radio257835.this.setTimeText("0:00");
				}

				if (Radio257835.this.audioService.isPlaying()) {
					Radio257835.this.timeCurrentView.postDelayed(Radio257835.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text. Title with artist "A", album "B" and year "1999" gives "Title (A, B,
	 * 1999)"; with only album and year, "Title (B, 1999)". A shareable URL is appended after a
	 * space, and without a title the path is used. The result always goes through
	 * R.string.listening_to, with an empty description for a null item or one with neither title
	 * nor path.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					// Only non-empty parts appear, joined with ", ". Example: artist "A" and year
					// "1999" with no album give "Title (A, 1999)"; year alone gives "Title
					// (1999)".
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// title is non-empty on this branch, so a shareable uri is always preceded by a
				// space; "Title (A)" with uri U gives "Title (A) U".
				description = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				// Without a title the bare uri becomes the description, and artist, album and year
				// are not used even when present.
				String path = item.uri;
				if (path != null && path.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Request types 1, 2 and 3 double as permission request codes and map to sound types 1, 2 and
	 * 4 (ringtone, notification, alarm), the values getSoundTypeName accepts; type 3 passed
	 * unchanged would throw there.
	 */
	private void requestSetSound(int requestType, int itemIndex) {
		// The pending fields are set first because the permission callbacks run later and read the
		// track index from here.
		this.pendingRequestType = requestType;
		this.pendingItemIndex = itemIndex;
		// 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when storage permission is
		// missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When the system advises a rationale, the request is issued only after the user
			// presses OK in the confirm dialog; the negative button and cancelling both clear the
			// pending fields, so no later permission result can act on this track.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio257835.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio257835.this.pendingRequestType);
								return;
							default:
								Radio257835.this.pendingRequestType = -1;
								Radio257835.this.pendingItemIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio257835.this.pendingRequestType = -1;
						Radio257835.this.pendingItemIndex = -1;
					}
				});
				return;
			}
			// The pending fields stay set; onRequestPermissionsResult consumes and clears them.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			return;
		}
		switch (requestType) {
			case 1:
				setAsSound(itemIndex, 1);
				break;
			case 2:
				setAsSound(itemIndex, 2);
				break;
			case 3:
				setAsSound(itemIndex, 4);
				break;
			default:
				break;
		}
		// Reached only when permission was already held, so the request is finished here.
		this.pendingRequestType = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * maxAge is in milliseconds and goes to the playlist manager together with the saved JSON file
	 * name.
	 */
	private void loadPlaylist(long maxAge) {
		// The action string names this activity's manager, and the outcome comes back only as
		// local broadcasts, which PlaylistManagerReceiver hears only between onStart and onStop.
		Intent intent = new Intent("com.braralio.radio.Radio257835.PlaylistManager.action.LOAD", null, this, Radio257835_PlaylistManager.class);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257835_playlist.json");
		// onCreate passes 86400000 or 0 and onRestart passes 86400000; the value is forwarded
		// unchanged.
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The dialog swap is posted to the handler, so it happens after the caller returns, including
	 * when the caller is onPrepareDialog for dialog 3 itself.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
		// Clearing the pending fields first stops onSaveInstanceState from saving a finished fetch
		// and leaves the progress dialog's cancel listener with nothing to cancel.
		this.pendingTrackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			// The handler was created on the main thread with the activity, so the dialog calls
			// run there.
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio257835.this.removeDialog(3);
					// Track info is set before showDialog(2), whose onPrepareDialog reads these
					// fields; the scroll position resets to the top for the new track.
					Radio257835.this.setTrackInfo(item, metadata);
					Radio257835.this.trackInfoScrollY = 0;
					Radio257835.this.showingTrackInfo = true;
					Radio257835.this.showDialog(2);
					Radio257835.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Both the activity's and the service's playlist are updated because they may be different
	 * objects. The mode is persisted with commit, which writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The local playlist, the service's playlist and the preference are all updated, so the
		// next toggle in onClick reads the new mode back through getPlaylistMode.
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service takes the repeat mode through setRepeatMode; the value is stored under
	 * REPEAT_MODE in the shared preferences file.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Unlike shuffle, repeat goes to the service through its setter rather than by writing a
		// field of the service's playlist.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Turns fetched Shoutcast metadata into the dialog fields for a live stream; it only sets
	 * fields, and showTrackInfo shows the dialog afterwards.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo metadata) {
		String shoutcastDetails;
		// ShoutcastInfo.empty() is compared by identity, so only that shared instance counts
		// as no metadata.
		if (metadata != null && metadata != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title the dialog shows the item title, a blank line, then the song, e.g.
			// "Station", "", "Song" on three lines.
			this.trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			// Five lines joined by the platform separator: online or offline (status 0 means
			// offline, any other value online), current with unique listeners, peak, maximum and
			// bitrate. Example: status 1 and bitrate 128 give the online text first and the
			// bitrate text, formatted with 128, last.
			shoutcastDetails = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			this.trackInfoTitle = item.title;
			shoutcastDetails = "";
		}
		this.trackInfoShoutcast = shoutcastDetails;
		// Artist, album and year are always blank here, so those rows are hidden in
		// onPrepareDialog.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The negative button reaches listener with BUTTON_NEGATIVE, while back or an outside
		// touch reaches cancelListener instead, so callers clear their pending state in both
		// places.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * visible means the service is playing. The pause button shows only when that holds and the
	 * service is on this playlist; otherwise the play button shows.
	 */
	private void updatePlayPauseButtons(boolean visible) {
		boolean isCurrent = visible && this.isPlayingThisPlaylist();

		// Buttons are looked up on first use and cached; a layout without them is tolerated and
		// nothing changes.
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isCurrent) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isCurrent) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False while the cache service is unbound or the name is null or empty.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		// The cache service maps a cache file name to a full path; only whether that file exists
		// on disk is tested, not its size or contents.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null path counts as not new, as does the path last recorded in lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * The system settings screen returns through onActivityResult with request code 50; the
	 * pending fields carry the track across.
	 */
	private void requestWriteSettings(int requestType, int itemIndex) {
		this.pendingRequestType = requestType;
		this.pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							// The package: URI opens the write-settings page for this app rather
							// than the list of all apps.
							intent.setData(Uri.parse("package:com.braralio.radio"));
							// Request code 50 must match the check in onActivityResult, which
							// resumes the sound request from the pending fields.
							Radio257835.this.startActivityForResult(intent, 50);
							return;
						}
					default:
						// Declining clears the pending fields, so onActivityResult then sees -1
						// and does nothing.
						Radio257835.this.pendingRequestType = -1;
						Radio257835.this.pendingItemIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Radio257835.this.pendingRequestType = -1;
				Radio257835.this.pendingItemIndex = -1;
			}
		});
	}

	/** Hands a newly loaded playlist to the audio service, keeping the service's current track. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Called from PlaylistManagerReceiver after this.playlist has already been replaced by
		// newPlaylist, so the identity check below compares the service's list with the new one,
		// not the previous one. Without a bound service nothing happens and the service keeps its
		// list.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service's playlist already matches this activity's, the index search is
				// skipped and only the player state is carried over.
				if (servicePlaylist != this.playlist) {
					// A service playlist that is neither this activity's nor the same as the new
					// one belongs to other playback; returning here leaves the service untouched.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int newServiceIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only if it still points at the item the
					// service is playing. Otherwise the new list is searched, first by item and
					// then by path. Example: the service plays the item at index 4 and the
					// reloaded list gained two rows above it, so indexOf finds it at 6.
					if (newServiceIndex == -1 || !servicePlaylist.getItem(newServiceIndex).matches(this.audioService.getCurrentItem())) {
						// Find the current media player item in the new list.
						AudioItem nowPlaying = this.audioService.getCurrentItem();
						if (nowPlaying != null) {
							newServiceIndex = newPlaylist.indexOf(nowPlaying);
							if (newServiceIndex == -1) {
								newServiceIndex = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						} else {
							newServiceIndex = -1;
						}
					}
					// A search miss leaves -1, which fails isValidIndex, so the new playlist keeps
					// whatever current index it was built with.
					if (newPlaylist.isValidIndex(newServiceIndex)) {
						newPlaylist.setCurrentIndex(newServiceIndex);
					}
				}
				// Copying the service's state lets the rows show paused or playing for the track
				// the service is on.
				newPlaylist.playerState = this.audioService.getState();
			}
			// Reached when the service had no playlist, already held this activity's instance, or
			// held a matching one; in each case it switches to the new instance.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused so a new message replaces the current one instead of queueing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				// Created once with an empty text and LENGTH_SHORT; later calls only change the
				// text and show it again.
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * -1 means take the text colour from the toolbar theme; when no theme resolves, textColor
	 * keeps its previous value. An explicit opaque white, also -1 as an ARGB int, is treated the
	 * same way.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, themeResId));
				this.textColor = color;
			}
		} else {
			this.textColor = color;
		}
		// The accent falls back to the text colour when no toolbar theme resolves.
		this.accentColor = this.textColor;
		// The theme is resolved a second time because the tint is wanted even when an explicit
		// text colour was passed.
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.accentColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, themeResId), this.textColor);
		}

		// SRC_IN keeps each icon's shape and replaces its colour with the text colour; play, pause
		// and stop get the same tint, and the title and time get the same text colour.
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.textColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.textColor);
		}

		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order and each failure shows a toast: storage mounted, playlist present, valid
	 * index, not a live stream, phone present for ringtones. soundType is 1, 2 or 4.
	 */
	private void setAsSound(int itemIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem track;
				// An index outside the playlist is treated like a missing row and reported with
				// error_could_not_get_selected_item.
				if (this.playlist.isValidIndex(itemIndex)) {
					track = this.playlist.getItem(itemIndex);
				} else {
					track = null;
				}
				if (track != null) {
					// Live streams are refused before the phone check, with a toast naming the
					// requested sound type.
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
								.show();
						return;
					}
					// Only ringtones need telephony; notification and alarm sounds can be set on
					// devices without a phone.
					if (!hasPhone() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The track, its playlist folder and the sound type (1, 2 or 4) go as extras
					// to SetRingtoneService, which is started rather than bound;
					// SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR actions.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * The view is cached on the first lookup that finds it; onStop clears the title view and seek
	 * bar but not this one.
	 */
	private void setTimeText(String timeText) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(timeText);
		}
	}

	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		// Playback starts only when the adapter has a row at trackIndex and the service is
		// connected; the playlist's current index moves either way.
		if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			// The action and the target class are both taken from the bound service instance, and
			// the same intent doubles as the bind intent below.
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached view makes updateProgress fetch the new now-playing text, since
			// it sets the title only when trackTitleView is null.
			this.trackTitleView = null;
			// The play intent doubles as the bind intent. When not yet bound, progress is
			// refreshed later from onServiceConnected instead of here.
			if (!this.audioServiceBound) {
				this.audioServiceBindRequested = true;
				bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateProgress();
		}
	}

	private void setTitleText(String titleText) {
		// statusText is saved in onSaveInstanceState and compared with no_track by the Stopped and
		// now-playing handlers, so it holds what was last displayed.
		this.statusText = titleText;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(titleText);
		}
	}

	/**
	 * Accepts 1, 2 and 4; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int nameResId;
		if (soundType != 4) {
			switch (soundType) {
				case 1:
					nameResId = R.string.ringtone;
					break;
				case 2:
					nameResId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		} else {
			nameResId = R.string.alarm_sound;
		}
		return getString(nameResId);
	}

	/**
	 * Lower-cases the prefix and appends _event, which gives radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The template playlist is handed to the manager statically before the service starts, since
	 * the EXPAND request carries only resource ids and the file name.
	 */
	private void expandPlaylist() {
		// Uses the application context, while loadPlaylist and savePlaylist pass the activity.
		Intent intent = new Intent("com.braralio.radio.Radio257835.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio257835_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same folder is used when onCreate builds a non-expandable playlist, and
		// onPrepareDialog opens assets relative to the playlist's folder.
		expander.folder = "Radio257835/radio_playlist_974051_650123_257835";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		// Shuffle follows the saved preference and repeat starts OFF, matching what
		// PlaylistManagerReceiver applies to delivered lists.
		expander.shuffleMode = this.getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		Radio257835_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio257835_track_files);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio257835_track_titles);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio257835_track_descriptions);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio257835_track_types);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257835_playlist.json");
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show the refresh progress.
		this.showRefreshAction();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the position
	 * saved by savePlaylistState (0 when none is stored).
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			// The activity fills three adapter parameters, as it implements both adapter listener
			// interfaces; the playlist may still be null while the manager loads.
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio257835));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			// autoPlayTrack comes from the launching intent; it is played as soon as both a
			// playlist and a bound service exist, whether refreshList or onServiceConnected sees
			// that first. Example: AutoPlayTrack 2 with a stopped service plays row 2 and sets the
			// field back to -1.
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				// Precedence is isStopped() || (isPaused() && !samePlaylist). Auto-play starts
				// when nothing plays, or replaces a paused different playlist, but a paused copy
				// of this playlist stays paused.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					playTrack(this.autoPlayTrack);
				}
				// The requested track is consumed whether or not playback started, so a later
				// refresh cannot restart it.
				this.autoPlayTrack = -1;
			} else {
				if (!this.autoPlayPending) {
					return;
				}
				boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			// Reached only with both a playlist and a bound service; without them the auto-play
			// request waits for onServiceConnected.
			this.autoPlayPending = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file, separate from the activity-private
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.braralio.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of precedence: a stored PLAYLIST_MODE, then this playlist's mode, then the service's,
	 * then SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name ShuffleMode does
	 * not define.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, such as with
	 * an empty list; that is stored as 0.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the position is stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * False while the service is unbound or there is no playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Restores visibility because a blink may have left the time hidden.
	 */
	private void stopBlinking() {
		if (this.progressBlinker != null && this.timeCurrentView != null) {
			this.progressBlinker.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 WRITE_SETTINGS is granted at install, so there is no runtime check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshAction() {
		boolean ready;
		// With no menu item yet, the flag makes onCreateOptionsMenu show the progress later.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			ready = false;
		} else {
			ready = true;
		}
		// Remember to show the progress once the menu item exists.
		this.progressWhenReady = ready;
	}

	/**
	 * Looks the seek bar up again when onStop cleared it, then shows position 0 and 0:00.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setTimeText("0:00");
	}

	/**
	 * Clearing progressWhenReady keeps onCreateOptionsMenu from expanding the progress again after
	 * an expansion has ended or failed.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressWhenReady = false;
	}

	/**
	 * Acts only while the service plays this playlist. The progress updater is posted only when
	 * playing and the time view exists.
	 */
	private void updateProgress() {
		if ((this.audioService != null) && this.isPlayingThisPlaylist()) {
			if (this.audioService.hasTrack()) {
				// The title is refreshed only when the view reference was cleared, as playTrack
				// and onStop do.
				if (this.trackTitleView == null) {
					this.setTitleText(this.audioService.getNowPlayingText());
				}
				int position = this.audioService.getPosition();
				this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (this.audioService.isPlaying() && this.timeCurrentView != null) {
					this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
				}
			}
			else {
				this.setTimeText("0:00");
			}

			// The buttons follow isPlaying even when no track is loaded.
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Same static handoff as expandPlaylist: the manager saves the playlist set just before the
	 * SAVE intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.braralio.radio.Radio257835.PlaylistManager.action.SAVE", null, this,
				Radio257835_PlaylistManager.class);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257835_playlist.json");
		Radio257835_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startBlinking() {
		if (this.progressBlinker != null) {
			this.progressBlinker.start();
		}
	}

	/**
	 * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Groups used: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid index or
	 * a missing playlist leaves the menu empty, and the ringtone entry also needs a phone because
	 * setAsSound refuses ringtones without one.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem track = this.playlist.getItem(trackIndex);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				// The item id carries the track index and onContextItemSelected reads it back; the
				// group id selects the action.
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Add ringtone menu item if this is running on a phone.
			if (this.ringtoneAllowed && this.hasPhone()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio257835_activity_title);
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
		// Parent activity class names come from a string-array resource.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The WRITE_SETTINGS screen reports here. When the grant took effect, the pending request
		// resumes through requestSetSound, which may still ask for storage permission.
		if (requestCode == 50) {
			// Try to set the sound again if we got permission, otherwise give up.
			if (this.canWriteSettings()) {
				// -1 in either field means the request was dropped meanwhile.
				if ((this.pendingRequestType != -1) && (this.pendingItemIndex != -1)) {
					this.requestSetSound(this.pendingRequestType, this.pendingItemIndex);
				}
			}
			else {
				this.pendingRequestType = -1;
				this.pendingItemIndex = -1;
			}
		}
		// The superclass sees every request code, including 50.
		super.onActivityResult(requestCode, resultCode, intent);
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

		int id = view.getId();
		// Play hands this playlist to the service and starts the play action at the playlist's
		// current index; player type 3 is set both on the service and in the intent. Without a
		// bound service the tap does nothing.
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;

				Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				// Resumes at the playlist's current index, or 0 without a playlist.
				playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				// Pause and stop have no playlist check, so they act on whatever the service is
				// playing, even another playlist.
				startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service is on another playlist, only the local cursor moves and the list is
			// redrawn; nothing starts playing.
			if (this.isPlayingThisPlaylist()) {
				startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				// previous and advance move only the local cursor; notifyDataSetChanged redraws
				// the rows so the new current one shows.
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (this.isPlayingThisPlaylist()) {
				startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The toggle reads the saved mode, so taps alternate SHUFFLE and SEQUENTIAL, and each
			// change shows a toast naming the new state.
			if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (Playlist.RepeatMode.OFF) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
				}
				break;
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
				}
				break;
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				}
				break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no track index, so it is left to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		// Track info is handled before the switch; it needs only a playlist row and returns true
		// even when the row is missing.
		int groupId = item.getGroupId();
		if (groupId == 6) {
			// Track info.
			if (this.playlist != null) {
				AudioItem track = this.playlist.getItem(itemId);
				if (track != null) {
					track.type.isLiveStream();
					// The item is stored before showDialog(3) because onPrepareDialog starts the
					// fetch from pendingTrackInfoItem.
					this.pendingTrackInfoItem = track;
					this.showDialog(3);
				}
			}
			return true;
		}

		AudioItem musicTrack;
		Intent intent;
		switch (groupId) {
			case 1:
				if (this.ringtoneAllowed) {
					// WRITE_SETTINGS is checked first; requestSetSound then handles the storage
					// permission.
					if (this.canWriteSettings()) {
						this.requestSetSound(1, itemId);
						return true;
					}
					this.requestWriteSettings(1, itemId);
					return true;
				}
				break;
			case 2:
				if (this.notificationAllowed) {
					if (this.canWriteSettings()) {
						this.requestSetSound(2, itemId);
						return true;
					}
					this.requestWriteSettings(2, itemId);
					return true;
				}
				break;
			case 3:
				if (this.alarmAllowed) {
					if (this.canWriteSettings()) {
						this.requestSetSound(3, itemId);
						return true;
					}
					this.requestWriteSettings(3, itemId);
					return true;
				}
				break;
			case 4:
				if (this.shareAllowed) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						musicTrack = this.playlist.getItem(itemId);
						if (musicTrack != null) {
							String contentPathToSend = this.describeTrack(musicTrack);
							if (contentPathToSend.length() == 0) {
								contentPathToSend = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, contentPathToSend);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						// The share text goes out as text/plain through ACTION_SEND, and the
						// system picks the receiving app.
						this.startActivity(shareIntent);
						return true;
					}
				}
				break;
			case 11:
				// Download and play.
				if (this.playlist != null) {
					musicTrack = this.playlist.getItem(itemId);
					if (musicTrack != null && musicTrack.isCacheable() && !musicTrack.type.isLiveStream()) {
						// Separate request codes keep the play and load PendingIntents distinct,
						// since PendingIntents whose intents differ only in extras are matched to
						// one another.
						int requestCode = IdGenerator.next();
						// The play intent is built now but fired later as a PendingIntent handed
						// to the download, so it carries what the audio service needs to find the
						// track: index, player type, playlist id, the manager's action prefix and
						// a reload intent.
						Playlist currentPlaylist = this.playlist;
						String title = musicTrack.title;
						Intent playIntent = new Intent("com.braralio.radio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio257835_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.braralio.radio.extra.TITLE", title);
						}
						// A PendingIntent that loads the saved playlist file travels inside the
						// play intent as an extra.
						Intent loadIntent = Radio257835_PlaylistManager.buildLoadIntent(this, "Radio257835_playlist.json");
						playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// With the cache service bound the download starts directly; otherwise
							// the same request goes through a DOWNLOAD intent that starts the
							// service.
							if (this.audioCacheService != null) {
								this.audioCacheService.download(musicTrack.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", musicTrack.uri);
								downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						// A null PendingIntent is reported as failure to start the audio service,
						// and the item still counts as handled.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case 12:
				// Download.
				if (this.playlist != null) {
					musicTrack = this.playlist.getItem(itemId);
					if (musicTrack != null && musicTrack.isCacheable() && !musicTrack.type.isLiveStream()) {
						// With the cache service bound the uri is queued directly; otherwise a
						// DOWNLOAD intent with AUTOPLAY false starts the cache service, and no
						// play intent is attached.
						if (this.audioCacheService != null) {
							this.audioCacheService.queueDownload(musicTrack.uri);
							return true;
						}
						intent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.braralio.radio.extra.FROM_URI", musicTrack.uri);
						intent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			case 13:
				// Dequeue.
				if (this.playlist != null && this.audioCacheService != null) {
					musicTrack = this.playlist.getItem(itemId);
					if (musicTrack != null) {
						this.audioCacheService.cancelDownload(musicTrack.uri);
						return true;
					}
				}
				break;
			// Groups 14 and 15 both start playback of the row.
			case 14:
			case 15:
				// Play.
				this.playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the row is the service's current track in this
			// playlist.
			case 16:
				// Pause.
				if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					return true;
				}
				break;
			case 17:
				// Stop.
				if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					return true;
				}
				break;
			case 18:
				// Restart.
				if (this.audioService != null && this.playlist != null) {
					boolean refresh = false;
					// The current track is rewound in the player. Any other row only has its saved
					// position reset to 0, which needs the cache service.
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.reset();
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
						}
						refresh = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				// Delete cached file.
				if (this.playlist != null) {
					musicTrack = this.playlist.getItem(itemId);
					if (musicTrack != null) {
						// As with downloading, deletion goes straight to the bound service, or
						// else through a DELETE intent that starts it.
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCache(musicTrack.uri);
							return true;
						}
						intent = new Intent("com.braralio.radio.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.braralio.radio.extra.FROM_URI", musicTrack.uri);
						startService(intent);
						return true;
					}
				}
				break;
			// Only unknown groups reach the superclass; a known group whose checks fail still
			// returns true below.
			default:
				return super.onContextItemSelected(item);
		}
		// Cases that break out of the switch still report the item as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched first because onStart registers and onStop unregisters every receiver through
		// it.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257835_activity_title);

		// The stub is replaced before the buttons are looked up below, so buttons inside the
		// inflated layout can be found.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// Replace the vanilla stub with one for radio.
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// taking the stub's.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Set options for the list.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
		// it can skip a full layout pass.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.stationId == -1) {
			// The station id supplies the share text when no track can be described.
			this.stationId = StationNames.getDefaultId(this);
		}

		// Whether track info is being shown or fetched.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// Restore state.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			// trackInfoPending starts from ShowingTrackInfo and also becomes true when an
			// in-flight item was saved.
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTitleText(this.statusText);
			}

			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Allow to automatically start playing with this intent.
		Intent intent = this.getIntent();
		if (intent != null && savedInstanceState == null) {
			// -1 means no auto-play; refreshList or onServiceConnected consumes the value.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		this.autoPlayPending = false;

		// A running manager will deliver the playlist by broadcast, so only the expandability
		// flags are recomputed, and only on a fresh start.
		if (!Radio257835_PlaylistManager.isLoadingOrExpanding(this)) {
			// When the resource arrays call for expansion, the list comes later from the manager
			// by broadcast instead of being built here.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257835_track_types,
					R.array.Radio257835_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000); 0 is passed instead while a track
				// info dialog is shown or being fetched.
				this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays and
				// displayed at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio257835/radio_playlist_974051_650123_257835";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio257835_track_files,
						R.array.Radio257835_track_titles,
						R.array.Radio257835_track_descriptions,
						R.array.Radio257835_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = this.getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.ownerClassName = this.getClass().getName();
				// refreshList cannot start auto-play here because the audio service is bound only
				// in onStart; onServiceConnected plays autoPlayTrack once the binding completes.
				this.playlist = trackExpander.build();
				this.refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257835_track_types,
						R.array.Radio257835_track_files);
			}
			// If the manager is mid-expansion the refresh progress is shown again; the
			// PLAYLIST_EXPANDED or ERROR broadcast hides it.
			if (Radio257835_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// Set the volume keys to control media only.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads an ad into the contentAdLayout container; onDelayedAdLoad repeats the call.
		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// Theme colours apply until onToolbarSwatchReady supplies one.
		this.applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// The view is kept for onPrepareDialog and onSaveInstanceState; dismissing by
				// button or cancel clears showingTrackInfo.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Radio257835.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio257835.this.showingTrackInfo = false;
					}
				}).create();
			case 3: {
				// Indeterminate, since no progress value is ever set on it.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Acts only on a fetch in progress, and removes the dialog so the next
				// showDialog(3) recreates and re-prepares it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Radio257835.this.pendingTrackInfoTask != null) {
							Radio257835.this.pendingTrackInfoTask.cancel(true);
							Radio257835.this.pendingTrackInfoTask = null;
							Radio257835.this.pendingTrackInfoItem = null;
							Radio257835.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With showShareAction the share item is forced into the toolbar with a share icon;
		// otherwise it is removed from the menu.
		if (this.showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Progress requested before the menu existed is applied now.
		if (this.needRefreshAction) {
			// refreshMenuItem is kept so showRefreshAction and hideRefreshAction can expand or
			// collapse its action view later; while it is null they skip that step.
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass overload receives the inflater and menu with a false flag and supplies
		// the return value.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled and dropped along with the activity.
		if (this.pendingTrackInfoTask != null) {
			this.pendingTrackInfoTask.cancel(true);
			this.pendingTrackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;

		if (this.progressBlinker != null) {
			this.progressBlinker.stop();
		}
		// audioService is set to null only here; onServiceDisconnected and onStop leave it
		// pointing at the last service.
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This item only shows a toast and never scrolls the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first so refreshList can scroll back to it when the
				// expanded playlist arrives.
				this.savePlaylistState();
				this.expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// The repeat items need a playlist; without one they are passed on to the
				// superclass.
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String contentPathToSend = "";

				// First try the current playing track from the service.
				if ((this.audioService != null) && this.audioService.hasTrack()) {
					String serviceTrackString = this.audioService.getNowPlayingText();
					// The placeholder no_track text is not shared.
					if ((serviceTrackString != null) && (serviceTrackString.length() > 0) && !serviceTrackString.equals(this.getString(R.string.no_track))) {
						contentPathToSend = this.getString(R.string.listening_to, serviceTrackString);
					}

					AudioItem currentTrack = this.audioService.getCurrentItem();
					// The uri is appended only when shareable, separated by a space when text came
					// first; a track with no now-playing text shares its uri alone.
					if (currentTrack != null && currentTrack.hasShareableUri()) {
						if (contentPathToSend.length() > 0) {
							contentPathToSend = contentPathToSend + " ";
						}
						contentPathToSend = contentPathToSend + currentTrack.uri;
					}
				} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
					contentPathToSend = this.describeTrack(this.playlist.getCurrentItem());
				}

				// Fall back to the station name.
				String textToSend = contentPathToSend.length() == 0
						? this.getString(R.string.listening_to, StationNames.getName(this, this.stationId)) : contentPathToSend;

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
				// The station line fills in when neither the service nor the playlist gives any
				// text.
				this.startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// Unhandled items go to the superclass.
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause so refreshList can restore the list position.
		this.savePlaylistState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 shows the stored fields; dialog 3 starts the fetch that fills them.
		if (id == 2) {
			// Every row is shown or hidden on each prepare because the same dialog instance is
			// reused for different tracks.
			if (this.showingTrackInfo && (this.trackInfoView != null)) {
				TextView contentView;
				View labelView;
				View lineView;

				contentView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (contentView != null) {
					// A missing or empty title shows track_has_no_title; unlike the other rows the
					// title row is never hidden.
					contentView.setText(((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				labelView = this.trackInfoView.findViewById(R.id.artist_heading);
				lineView = this.trackInfoView.findViewById(R.id.artist_line);
				contentView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				// Update them every time, so hidden views will be hidden.
				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (contentView != null) {
						contentView.setText(this.trackInfoArtist);
						contentView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}
				}

				labelView = this.trackInfoView.findViewById(R.id.album_heading);
				lineView = this.trackInfoView.findViewById(R.id.album_line);
				contentView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (contentView != null) {
						contentView.setText(this.trackInfoAlbum);
						contentView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}
				}

				labelView = this.trackInfoView.findViewById(R.id.year_heading);
				lineView = this.trackInfoView.findViewById(R.id.year_line);
				contentView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (contentView != null) {
						contentView.setText(this.trackInfoYear);
						contentView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}
				}

				labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				contentView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				// trackInfoShoutcast is non-empty only after setTrackInfo found stream metadata,
				// so this row appears only for live streams.
				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (contentView != null) {
						contentView.setText(this.trackInfoShoutcast);
						contentView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}
				}

				labelView = this.trackInfoView.findViewById(R.id.description_heading);
				lineView = this.trackInfoView.findViewById(R.id.description_line);
				contentView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (contentView != null) {
						contentView.setText(this.trackInfoDescription);
						contentView.setVisibility(View.VISIBLE);
						// The saved offset is applied only when a description is shown, since that
						// is the scrolling content.
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						// Restore the saved scroll position once the layout is done.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio257835.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// The fetch depends on the track kind: live streams query Shoutcast metadata, assets
			// are read from the package, anything else is fetched remotely. Each task reports
			// through the listener, which calls showTrackInfo.
			final AudioItem trackItem = this.pendingTrackInfoItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// A path equal to lastBadHtml is not queried again; the dialog opens at once
					// with empty metadata.
					if (this.isNewHtml(trackItem.uri)) {
						this.pendingTrackInfoItem = trackItem;
						StreamInfoTask.ResultListener listener = new Radio257835StreamInfoListener(this, trackItem);
						StreamInfoTask shoutcastTask = new StreamInfoTask(listener);
						// Stored so the progress dialog's cancel listener and onDestroy can cancel
						// the running fetch.
						this.pendingTrackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{trackItem.uri});
						return;
					}
					this.showTrackInfo(trackItem, ShoutcastInfo.empty());
					return;
				}
				this.pendingTrackInfoItem = trackItem;
				TrackInfoCallback listener = new Radio257835TrackInfoCallback(this, trackItem);
				// Assets are opened from the app package as an AssetFileDescriptor; openFd throws
				// IOException when the asset is missing or stored compressed.
				if (trackItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					this.pendingTrackInfoTask = assetTask;
					try {
						String path = trackItem.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// Asset paths are relative to the playlist folder. Folder "tracks" and
						// path "a.mp3" give "tracks/a.mp3"; a null or empty folder leaves the path
						// as is.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						// The descriptor is the task's only input; the result goes to the callback
						// created above.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						// On a failed open the pending state is cleared and the dialog swap is
						// posted, so it runs after this prepare callback returns.
						this.pendingTrackInfoTask = null;
						this.pendingTrackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Radio257835TrackInfoFallback(this, trackItem));
						}
						return;
					}
				}
				// Anything neither live nor an asset is fetched remotely using its uri.
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				this.pendingTrackInfoTask = remoteTask;
				remoteTask.execute(new String[]{trackItem.uri});
				return;
			}
			// With no pending item, such as after the fetch was cancelled, the progress dialog is
			// removed right after it is prepared, and the failure is reported in a toast.
			if (this.handler != null) {
				this.handler.post(new Radio257835TrackInfoErrorToast(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Codes 1 to 3 come from requestSetSound. An empty grantResults means the request was
		// cancelled, and code 3 maps to alarm sound type 4.
		case 1:
			// If request is cancelled, the results array is empty.
			if ((grantResults.length > 0) && (grantResults[0] == 0)) {
				// The row index comes from pendingItemIndex, set in requestSetSound before the
				// system dialog opened.
				this.setAsSound(this.pendingItemIndex, 1);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == 0)) {
				this.setAsSound(this.pendingItemIndex, 2);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == 0)) {
				this.setAsSound(this.pendingItemIndex, 4);
			}
			break;
		// Codes not issued here go to the superclass, but the pending fields are still reset
		// below.
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Reset the pending item states.
		this.pendingRequestType = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion,
		// SAVED a reload with the 24-hour limit.
		if (this.playlistExpandable) {
			AdHelper.refresh();

			// readStatus returns the manager's last recorded status; statuses other than EXPANDED
			// and SAVED, such as a load still running, leave the playlist as it is.
			PlaylistStatus status = Radio257835_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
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
		// Marks a shutdown for immediate recreation; onPause resets the flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.pendingTrackInfoItem != null) {
			// Only a fetch in flight is saved; onCreate reads its presence as track info pending.
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		// Keys must match those read in onCreate, including "LastBad7Html".
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// TrackInfoScrollY is saved and onCreate restores 0.
		if (this.showingTrackInfo && (this.trackInfoView != null)) {
			View contentScrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (contentScrollView != null) {
				this.trackInfoScrollY = contentScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		// statusText is restored in onCreate and shown again through setTitleText.
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read again on every start.
		this.streamType = PodcastPreferences.getPlayerType(this);

		// Both flags guard the bind so a request still in flight is not repeated.
		if (!this.audioServiceBound && !this.audioServiceBindRequested) {
			this.audioServiceBindRequested = true;

			// BIND_AUTO_CREATE creates the service if needed; the action and extra reach it
			// through the intent passed to its onBind.
			Intent playlistIntent = new Intent("com.braralio.radio.audio.action.START", null, this, AudioService.class);
			playlistIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);

			// Bind to the service so we can receive service broadcasts.
			this.bindService(playlistIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound beside the audio service; cacheServiceConnection takes it from there.
		if (!this.audioCacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered once per start and unregistered in onStop, where the fields go
		// back to null.
		if (this.audioServiceReceiver == null) {
			// All five audio service actions go to one receiver, which ignores them unless the
			// service is playing this playlist.
			IntentFilter filter = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			// The manager actions carry this activity's prefix, so only broadcasts from its own
			// manager are received.
			IntentFilter filter = new IntentFilter("com.braralio.radio.Radio257835.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.braralio.radio.Radio257835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.braralio.radio.Radio257835.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.braralio.radio.Radio257835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.braralio.radio.Radio257835.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Does nothing until the service is bound; onServiceConnected repeats it.
		this.updateProgress();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving.
		if (this.playlistExpandable && !Radio257835_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		// Halt any background cache sync.
		if (this.syncTask != null) {
			// cancel(true) interrupts the worker; doInBackground also checks isCancelled for each
			// row.
			this.syncTask.cancel(true);
			this.syncTask = null;
		}

		// Unbind from the service.
		if (this.audioServiceBound) {
			// Both flags reset so the next onStart binds again.
			this.unbindService(this.audioServiceConnection);
			this.audioServiceBound = false;
			this.audioServiceBindRequested = false;
		}
		if (this.audioCacheBound) {
			this.unbindService(this.cacheServiceConnection);
			this.audioCacheBound = false;
			// With audioCacheService null, isCachedFileAvailable returns false, download and
			// delete fall back to intents, and dequeue does nothing.
			this.audioCacheService = null;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Cleared so the views are looked up again after a restart.
		this.trackTitleView = null;
		this.seekBar = null;

		// Collapses the refresh progress and clears its pending flag while the activity is
		// stopped.
		this.hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// -1 means no primary colour and leaves the controls' background as it is; an accent of -1
		// makes applyToolbarTheme use the theme.
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;
			// onCreate keeps the inflated layout's own id, so this lookup finds the controls only
			// if radio_controls gives its root the music_controls id.
			LinearLayout controlsLinearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controlsLinearLayout != null) {
				controlsLinearLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarTheme(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// audio_main holds the controls stub, the recycler and the ad container that onCreate
		// looks up.
		this.setContentView(R.layout.audio_main);
	}

	/** A broadcast receiver for ringtone service notifications. */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.braralio.radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/** A broadcast receiver for playlist manager notifications. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LocalBroadcastManager delivers on the main thread, so fields and views are changed
		 * directly here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.braralio.radio.Radio257835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced, since it compares the service's list
				// with the old one. A service with no playlist counts as the same.
				boolean playlistWasSame = (Radio257835.this.audioService != null)
						&& ((Radio257835.this.audioService.getPlaylist() == null) || Radio257835.this.audioService.getPlaylist().matches(Radio257835.this.playlist));

				// Every delivered list gets repeat OFF and the saved shuffle mode, replacing
				// whatever the manager stored.
				Playlist.RepeatMode newRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode newShuffle = Radio257835.this.getPlaylistMode();

				// The playlist is taken from the manager's static handoff; the broadcast intent
				// itself is not read for it.
				Playlist newPlaylist = Radio257835_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio257835.this.playlist = newPlaylist;
					Radio257835.this.playlist.repeatMode = newRepeat;
					Radio257835.this.playlist.shuffleMode = newShuffle;

					Radio257835.this.syncServicePlaylist(Radio257835.this.playlist);

					Radio257835.this.refreshList();

					// Writes the loaded playlist, with its reset modes, back to the JSON file.
					Radio257835.this.savePlaylist();

					// A service that held the old list, or none, is switched to the new instance
					// so both share index and state; playlistWasSame is true only with a non-null
					// audioService.
					if (playlistWasSame) {
						Radio257835.this.audioService.setPlaylist(Radio257835.this.playlist);
						Radio257835.this.audioService.playerType = 3;
					}

					Radio257835.this.updateProgress();

					if (Radio257835.this.audioService != null && Radio257835.this.isPlayingThisPlaylist()
							&& Radio257835.this.audioService.getState() == AudioService.PlayerState.Paused) {
						Radio257835.this.startBlinking();
					}
				}
			}
			else if ("com.braralio.radio.Radio257835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no saved playlist to load, so it is rebuilt from the resource arrays.
				Radio257835.this.expandPlaylist();
			}
			else if ("com.braralio.radio.Radio257835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistWasSame = (Radio257835.this.audioService != null)
						&& ((Radio257835.this.audioService.getPlaylist() == null) || Radio257835.this.audioService.getPlaylist().matches(Radio257835.this.playlist));

				Playlist.RepeatMode newRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode newShuffle = Radio257835.this.getPlaylistMode();

				Playlist newPlaylist = Radio257835_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Unlike the loaded case there is no save here; expandPlaylist already asks
					// the manager to save after expanding.
					Radio257835.this.playlist = newPlaylist;
					Radio257835.this.playlist.repeatMode = newRepeat;
					Radio257835.this.playlist.shuffleMode = newShuffle;

					Radio257835.this.syncServicePlaylist(Radio257835.this.playlist);

					Radio257835.this.refreshList();

					if (playlistWasSame) {
						Radio257835.this.audioService.setPlaylist(Radio257835.this.playlist);
						Radio257835.this.audioService.playerType = 3;
					}
				}

				// Runs even when no playlist arrived, so every expansion broadcast ends the
				// refresh progress.
				Radio257835.this.hideRefreshAction();
			}
			else if ("com.braralio.radio.Radio257835.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.braralio.radio.Radio257835.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs action here, ending the refresh progress that
				// expandPlaylist showed.
				String statusValue = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws IllegalArgumentException for a status name PlaylistStatus
					// does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Radio257835.this.hideRefreshAction();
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

	/** A broadcast receiver for audio service notifications. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore notifications about other playlists.
			if (!Radio257835.this.isPlayingThisPlaylist()) {
				return;
			}

			if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action)) {
				// STATE holds the name of an AudioService.PlayerState constant.
				String state = intent.getStringExtra("com.braralio.radio.extra.STATE");

				// valueOf throws IllegalArgumentException for a name PlayerState does not define.
				switch (AudioService.PlayerState.valueOf(state)) {
					case Preparing:
						// Preparing shows the new track's text, the pause button, and a zeroed
						// seek bar and time before playback begins.
						if (Radio257835.this.audioService != null) {
							Radio257835.this.setTitleText(Radio257835.this.audioService.getNowPlayingText());
						}
						Radio257835.this.updatePlayPauseButtons(true);
						Radio257835.this.stopBlinking();
						if (Radio257835.this.seekBar != null) {
							Radio257835.this.seekBar.setProgress(0);
						}
						Radio257835.this.setTimeText("0:00");
						break;
					case Stopped:
						// Stopped resets progress, shows the play button and ends any blink.
						Radio257835.this.resetProgress();
						Radio257835.this.updatePlayPauseButtons(false);
						Radio257835.this.stopBlinking();
						// Stopping clears the title unless it already shows the no_track text.
						if (Radio257835.this.statusText != null && !Radio257835.this.statusText.equals(Radio257835.this.getString(R.string.no_track))) {
							Radio257835.this.setTitleText("");
						}
						break;
					case Playing:
						// Playing restarts the one-second updater through updateProgress and stops
						// the blink.
						Radio257835.this.updateProgress();
						Radio257835.this.updatePlayPauseButtons(true);
						Radio257835.this.stopBlinking();
						break;
					case Paused:
						// Paused shows the play button and blinks the time; progressUpdater stops
						// reposting because isPlaying is now false.
						Radio257835.this.updatePlayPauseButtons(false);
						Radio257835.this.startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so their indicators follow the player.
				RecyclerView.Adapter adapter = Radio257835.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (Radio257835.this.seekBar != null) {
					// 0 when the broadcast carries no position.
					int position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
					Radio257835.this.seekBar.setProgress(position);
					Radio257835.this.setTimeText(TimeFormatter.format(position));
				} else {
					// Without a seek bar, still display the current time.
					int position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
					Radio257835.this.setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");

				// A missing or empty text shows the no_track message.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = Radio257835.this.getString(R.string.no_track);
				} else {
					// When stopped, clear the status text unless it already shows "no track".
					if ((Radio257835.this.audioService != null) && (Radio257835.this.audioService.getState() == AudioService.PlayerState.Stopped)
							&& (Radio257835.this.statusText != null)
							&& !Radio257835.this.statusText.equals(Radio257835.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				Radio257835.this.setTitleText(nowPlayingText);
			} else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.braralio.radio.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a null message leaves it unchanged.
				String errorText = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
				if (errorText != null) {
					Radio257835.this.setTitleText(errorText);
				}
			}
		}
	}

	/** A task to make sure the current playlist data is synched up with the cache data. */
	final class SetlistSyncTask extends AsyncTask {
		/** The activity that holds this task. */
		Radio257835 activity;

		/**
		 * Runs off the UI thread against the activity's fields; activity must be set before
		 * execute. Cached download flags are reconciled with the files on disk, and PLAYING or
		 * STREAMING marks left on tracks the service is not on become STOPPED. Returns true when
		 * any record changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean updated = false;

			if ((currentPlaylist != null) && (this.activity.audioCacheService != null)) {
				// Read once so the whole pass sees the same settings.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (this.activity.audioService != null) {
					boolean currentlyPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when another playlist is playing, so isSameAs
					// matches no row.
					AudioItem currentItem = currentlyPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					// isCancelled is checked per item so the cancel in onStop ends the loop early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						// Null rows are skipped and do not affect the result.
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String filePath = item.uri;
						boolean currentTrack = item.matches(currentItem);
						if (this.activity.audioCacheService.containsItem(filePath)) {
							CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(filePath);
							if (cacheItem.downloaded) {
								// A downloaded record whose file is gone, or any downloaded record
								// while caching is disabled, loses its downloaded flag.
								if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
									this.activity.audioCacheService.setDownloaded(filePath, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
									this.activity.audioCacheService.setDownloaded(filePath, true);
								} else {
									this.activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
								}
								updated = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download on, QUEUED rows that are cacheable and not live
							// are queued with the cache service again.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								// Don't preload live streams.
								if (item.isCacheable() && !item.type.isLiveStream()) {
									this.activity.audioCacheService.queueDownload(item.uri);
								}
							} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
									&& (!currentlyPlaying || !currentTrack)) {
								// This item isn't actually playing anymore.
								this.activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}

						// The current track's mark follows the service: STREAMING or PLAYING while
						// playing, PAUSED when paused, unchanged when stopped.
						if (currentlyPlaying && currentTrack) {
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									this.activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
								}
								else {
									this.activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							}
							else if (this.activity.audioService.isPaused()) {
								this.activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					// Without a service only the download reconciliation runs; play-state marks
					// are left as they are.
					int count = this.activity.playlist.size();
					// The same download reconciliation as above, using continue for rows that need
					// no change.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String filePath = item.uri;
						if (this.activity.audioCacheService.containsItem(filePath)) {
							CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(filePath);
							if (cacheItem.downloaded) {
								if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								this.activity.audioCacheService.setDownloaded(filePath, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
									this.activity.audioCacheService.setDownloaded(filePath, true);
								} else {
									this.activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService audioCacheService = this.activity.audioCacheService;
			}

			// Boxed because the raw AsyncTask passes results as Object; onPostExecute casts it
			// back.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// If the playlist was updated, refresh the list.
			if (!this.isCancelled() && updated.booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
