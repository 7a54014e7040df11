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

public class Radio257964 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Main-thread handler that posts the dialog swap and the error toasts out of onPrepareDialog,
	 * so removeDialog and showDialog are not called while a dialog is still being prepared.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read once in onCreate. It stays -1 if no display is
	 * returned.
	 */
	private int displayRotation = -1;
	/**
	 * Station id used by StationNames for the fallback share text. -1 means unset, and onCreate
	 * replaces it with the default id before anything reads it.
	 */
	int channelId = -1;
	private int swatchColor;				// Swatch color in toolbar
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state, and it is compared
	 * with the no_track string to decide whether the title is blanked when playback stops.
	 */
	private String statusText;
	/**
	 * The list this screen shows. A load or expand broadcast from the playlist manager replaces it
	 * whole. It is compared with the service's list through matches() to decide whether the
	 * controls on this screen describe the service's playback.
	 */
	private Playlist playlist;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Content view of dialog 2. onCreateDialog inflates it and onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll view to keep the reading position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info description. It is saved across recreation and reapplied
	 * by a posted scrollTo after the dialog is filled. showTrackInfo resets it to 0 for each new
	 * result.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are the content of dialog 2. showTrackInfo writes them,
	 * onSaveInstanceState and onCreate carry them across recreation, and a null or empty value
	 * hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set before showDialog(3) and parcelled into the saved state, so a recreated activity knows a
	 * lookup was under way and loads the playlist with a max age of 0. It is cleared when the
	 * lookup finishes, fails or is cancelled.
	 */
	AudioItem pendingTrack; // Item for dialog #3
	/**
	 * The running info lookup, which is a stream, asset or remote task. It is kept so that
	 * cancelling dialog 3 or destroying the activity can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * A URL compared by differsFromLastBad. When a live-stream item's uri equals it, no stream
	 * request is made and empty info is shown instead. It is saved and restored with the instance
	 * state, and it is declared volatile.
	 */
	volatile String lastBadHtml;
	protected RecyclerView recyclerView;
	private CacheTask playlistLoader;
	/**
	 * True when the track resources must be expanded by the playlist manager rather than built in
	 * place. It decides whether onCreate loads a saved list, whether onStop saves it and whether
	 * onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Reused by showToast, so a new message changes the text of the toast already showing instead
	 * of queuing a second one.
	 */
	private Toast toast = null;
	private int autoPlayIndex = -1;			// Auto-play if >= 0
	private boolean autoPlayFirst;			// Auto-play first track?
	private MenuItem refreshItem;			// Null if no menu item
	private boolean startProgressWhenReady;	// Start refresh icon animation in onCreateOptionsMenu?
	/**
	 * Whether the options menu keeps the refresh item. It is set only for expandable playlists and
	 * carried across recreation in the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Colour given to the play, pause and stop icons and to the title and time texts.
	 * applyToolbarColor overwrites this default from onCreate onward, with either the toolbar
	 * theme's title colour or a swatch colour.
	 */
	private int textColor = 0xdfffffff;
	/**
	 * Derived from textColor through the toolbar theme in applyToolbarColor.
	 */
	private int tintColor = 0xdfffffff;

	// Permission request codes:
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	/**
	 * Together with RINGTONE_PERMISSION_REQUEST, each of these values serves as the requestCode
	 * passed to requestPermissions and as the switch key in setRingtoneWithPermission and
	 * onRequestPermissionsResult, so the three values have to stay distinct.
	 */
	private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
	private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It must not
	 * equal any of the three ringtone codes.
	 */
	private static final int WRITE_SETTINGS_PERMISSIONS_REQUEST = 50;

	// Other fields:
	private boolean instanceRetained;
	/**
	 * True while dialog 2 is open. Its OK and cancel handlers clear it, and it is saved so that
	 * onPrepareDialog refills the dialog after recreation.
	 */
	boolean showingTrackInfo;
	protected LinearLayoutManager layoutManager;
	/**
	 * Pending ringtone request, kept across the rationale dialog, the write-settings screen and
	 * the permission result. permissionRequestCode holds one of the three ringtone request codes
	 * and permissionRequestType holds the playlist index. -1 in either field means nothing is
	 * pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;

	/**
	 * Taken from the binder in audioConnection. It is null before the first connection and after
	 * onDestroy, which is why every use checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBinding stops onStart from calling bindService a second time while a bind is still in
	 * flight, and serviceBound becomes true once connected. onStop resets both after unbinding.
	 * cacheBound follows the cache connection.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;

	/**
	 * Registered with the local broadcast manager in onStart, then unregistered and set to null in
	 * onStop. A non-null field therefore means the receiver is registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Flipped on each blinker tick, so the time view alternates between visible and invisible
	 * while paused.
	 */
	private boolean blinkVisible = false;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Context menu switches. The ringtone, notification and alarm entries start off and share
	 * starts on. The same flags decide both whether an entry is added and whether its selection is
	 * acted on.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * A cache reconciliation pass. onStop cancels it with interruption and drops it.
	 */
	private CacheSyncTask cacheTask;

	private static boolean enabled = true;
	/**
	 * Shared checker that isParentReachable asks about the parent screen.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	/**
	 * When true, the share action is shown in the toolbar. When false, its menu item is removed in
	 * onCreateOptionsMenu.
	 */
	private boolean shareActionVisible = true;

	/**
	 * On connect, this adopts the service's playlist if it matches this screen's list, or gives
	 * this list to a service that has none, and then runs any pending auto-play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service object is read from the binder's serviceRef, and the later steps still
			// test it for null before using it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Brings the title, time and play/pause buttons in line with the service as soon as it
			// connects. It has no effect unless the service already holds a list matching this
			// one.
			refreshPlaybackUi();

			if (audioService != null && isServicePlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				// The service may have paused without broadcasting a state change:
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();

				if (audioPlaylist != null && audioPlaylist.size() != 0) { // Already has a list:
					// The activity switches to the service's own instance only when the lists
					// match, so the current index and player state are shared. A non-matching list
					// in the service is left alone, and this screen's controls then ignore the
					// service's broadcasts.
					if (playlist.matches(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					// An empty or missing list in the service is replaced with this screen's list,
					// so that the play button and auto-play refer to it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An index from the AutoPlayTrack extra takes priority. Once it has played, both
				// auto-play requests are cleared, so a later reconnect does not start the track
				// again.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayFirst = false;
					return;
				}

				// Plays the first track when asked to, and only after the list has been handed to
				// the service above.
				if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Points the service at the shared audio_cache.dat file and then calls mergeAndDelete
			// with this screen's own cache file name. Both calls run on every connection, before
			// any cache pass reads cacheService.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.changeCache("audio_cache.dat");
			cacheService.mergeAndDelete("Radio257964_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	// Blinks the current time while paused:
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time view, so two ticks make one full blink. While there is no
			// time view, neither the view nor blinkVisible changes.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so the loop ends by
	 * itself after a pause or stop. refreshPlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// getPosition returns -1 when there is no position. In that case the time
					// reads 0:00 and the seek bar is given the raw value.
					int progress = audioService.getPosition();

					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}

					// The next tick is posted on the seek bar's view queue, so the update runs on
					// the main thread.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int progress = audioService.getPosition();

					if (progress != -1) {
						setTimeText(TimeFormatter.format(progress));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Background pass that reconciles cache records with the files on disk and with what the audio
	 * service is playing. It returns whether any record changed, so that onPostExecute can redraw
	 * the list. The activity field must be set before execute, because every step reads through
	 * it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio257964 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected final Object doInBackground(final Object[] args) {
			boolean changed = false;

			// With no playlist or no cache service, the pass changes nothing and reports false.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueUncached = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service plays another list, rows are matched against
					// AudioItem.empty(), so no row counts as the current one.
					boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					// The loop checks isCancelled on each item, so the cancel(true) issued in
					// onStop ends the pass between items.
					for (int i = 0; i < count && !this.isCancelled(); i += 1) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.matches(currentItem);

							if (activity.cacheService.containsItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);

								// A record flagged as downloaded is checked against its file. If
								// caching is disabled, the file name is empty or missing, or the
								// file is not on disk, the flag is cleared and the pass reports a
								// change.
								if (cacheItem.downloaded) {
									// Verify that the file that we are supposed to have *does* exist...
									boolean itemExists = cacheEnabled && activity.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											(new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

									if (!itemExists) {
										// Doesn't exist; reset the state to NONE.
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								} else {
									// A record in state DOWNLOADED without the flag is repaired in
									// either direction: the flag is set when the file exists, and
									// otherwise the state goes to NONE. Both outcomes count as a
									// change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// Verify that the file that we are supposed to have *does* exist...
										boolean itemExists = cacheEnabled && activity.cacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												(new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

										if (itemExists) {
											activity.cacheService.setDownloaded(url, true);
										} else {                // Doesn't exist; reset state to NONE.
											activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// Only items that should be queued get queued:
								if (queueUncached && state == CacheItem.CacheState.QUEUED) {
									// Only items marked QUEUED are queued, and only while
									// auto-download is on. Live streams and items that are not
									// cacheable are skipped even then.
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else {
									// Reset the state for an item that is no longer played:
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										// Example: row 2 still marked STREAMING while the service
										// plays row 5 of the same list is set to STOPPED. Row 5
										// keeps its state here and is rewritten just below.
										if (!sameList || !isCurrentItem) {
											activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}

							// The current item gets set to the appropriate state:
							if (sameList && isCurrentItem) {
								// Playing maps to STREAMING or PLAYING, depending on isStreaming,
								// and paused maps to PAUSED. Any other service state leaves the
								// current item's record as it is.
								if (activity.audioService.isPlaying()) {
									activity.cacheService.setStatus(url, activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Verify item states:
					int count = activity.playlist.size();

					// Same disk checks as the branch above. Play states and queueing are left
					// alone because there is no service to compare with.
					for (int i = 0; i < count && !this.isCancelled(); i += 1) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String url = item.uri;

							if (activity.cacheService.containsItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);

								if (cacheItem.downloaded) {
									// Verify that the file that we are supposed to have *does* exist...
									boolean itemExists = cacheEnabled && activity.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											(new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

									if (!itemExists) {
										// Doesn't exist; reset the state to NONE.
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// Verify that the file that we are supposed to have *does* exist...
										boolean itemExists = cacheEnabled && activity.cacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												(new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

										if (itemExists) {
											activity.cacheService.setDownloaded(url, true);
										} else {                // Doesn't exist; reset state to NONE.
											activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			// Boxed because the raw AsyncTask hands onPostExecute an Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean changed = (Boolean)result;

			// A cancelled pass leaves the view alone, and an unchanged result skips the full
			// adapter refresh.
			if (!this.isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.braralio.radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Acts on the playlist manager's results. A load or an expansion adopts the manager's current
	 * playlist, a failed load starts an expansion, and an expansion error stops the refresh
	 * indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.braralio.radio.Radio257964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. The service is updated
				// afterwards only if it had no list or was playing this screen's old list.
				boolean need2RefreshAudioService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The loaded list's own modes are overwritten with the default repeat mode and the
				// stored shuffle mode.
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio257964_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Hands the list to any bound service and carries over its current track. The
					// need2RefreshAudioService step below may set it on the service again.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Only the load branch starts a save. expandPlaylist asks for saving through
					// the SAVE_AFTER_EXPANDING extra instead.
					savePlaylist();

					if (need2RefreshAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null && isServicePlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						// The service may have paused without broadcasting a state change:
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.braralio.radio.Radio257964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to rebuilding the list from resources, which also
				// starts the refresh indicator.
				expandPlaylist();
			} else if ("com.braralio.radio.Radio257964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean need2RefreshAudioService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio257964_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (need2RefreshAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The indicator is stopped even when the manager returns no playlist, so a refresh
				// cannot keep spinning after an expansion finishes.
				stopRefreshProgress();
			} else if ("com.braralio.radio.Radio257964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.braralio.radio.Radio257964.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");

				if (statusStr != null) {
					// valueOf throws for a status string that is not a PlaylistStatus name. Of the
					// known statuses, only ERROR_EXPANDING has a visible effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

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

	/**
	 * Mirrors the audio service's broadcasts onto the controls: state, position, now-playing text
	 * and errors. Each broadcast is dropped unless the service plays this screen's list, so
	 * playback started elsewhere cannot move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!isServicePlaylist()) {
				return;
			}

			if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.braralio.radio.extra.STATE");
				intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlayerState name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);

				switch (state) {
				// While preparing, the pause button shows and the time resets to 0:00, so the
				// controls respond before any audio is heard.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					setPlayingState(true);
					stopBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					break;
				case Stopped:
					// onStop clears the seek bar reference, so it is looked up again here before
					// being reset.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					setPlayingState(false);
					stopBlink();

					// On stop, the title is blanked unless it is the no_track text, so the
					// placeholder stays while a track name goes.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					setPlayingState(true);

					// Music has started playing; stop blinking:
					stopBlink();
					break;
				// Paused starts the blinker. The Preparing, Stopped and Playing states stop it
				// through stopBlink.
				case Paused:
					setPlayingState(false);

					if (blinker != null) {
						blinker.start(); // Then blink!
					}
					break;
				default:
					break;
				}

				// Update the UI:
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is in the same units as getPosition and is formatted by
				// TimeFormatter. A missing extra reads as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");

				// Empty text falls back to no_track. A real title is still blanked while the
				// service is stopped and the screen shows a track name, matching the Stopped case
				// above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					// While stopped, keep the title cleared:
					if (audioService != null && audioService.getState() ==
							AudioService.PlayerState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			} else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.braralio.radio.broadcast.ERROR".equals(action)) {
				// Errors replace the track title. A broadcast without a message changes nothing.
				String errorMessage = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Second step of the ringtone flow, after write-settings access. It checks storage write
	 * permission, shows a rationale dialog or requests the permission, and when the permission is
	 * already granted it starts the ringtone service at once. ringtoneType is one of the three
	 * request codes and doubles as the permission requestCode, so onRequestPermissionsResult can
	 * tell which sound to set.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
		// First set the code and type, for later retrieval.
		permissionRequestCode = ringtoneType;
		// The request code goes in permissionRequestCode and the playlist index in
		// permissionRequestType. Every later reader uses that same pairing.
		permissionRequestType = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// OK in the rationale dialog requests the permission. Cancel, or dismissing with
				// back, clears the pending request, so a later result is not applied to it.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Radio257964.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Reset:
							permissionRequestCode = -1;
							permissionRequestType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) { // Cancelled; reset:
						permissionRequestCode = -1;
						permissionRequestType = -1;
					}
				});
			} else {
				// Request the permission!
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {        // Permission granted:
			// Example: code 2 with index 4 sets track 4 as the notification sound. A code outside
			// the three falls through and nothing starts.
			switch (ringtoneType) {
			case RINGTONE_PERMISSION_REQUEST:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_PERMISSION_REQUEST:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_PERMISSION_REQUEST:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Reset for return:
			permissionRequestCode = -1;
			permissionRequestType = -1;
		}
	}

	/**
	 * Finishes the storage request. The request code picks the sound type, and
	 * permissionRequestType supplies the track index saved before the request. A denial or an
	 * empty result does nothing, and the pending request is cleared in every case, including codes
	 * passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_PERMISSION_REQUEST: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case NOTIFICATION_SOUND_PERMISSION_REQUEST: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case ALARM_SOUND_PERMISSION_REQUEST: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}

		// Reset:
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	/**
	 * Return from the system write-settings screen. The result code is not used; access is checked
	 * again with canWriteSettings. If access is granted and a request is stored, it resumes at the
	 * storage-permission step. Without access, the stored request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSIONS_REQUEST) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestType != -1) {
					setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Checks before starting SetRingtoneService: external storage is mounted, a playlist exists,
	 * the index is valid, the item is not a live stream, and for the ringtone type the device has
	 * phone service. Each failure shows a long toast naming the reason. The service receives the
	 * item, the playlist folder and the RingtoneManager type.
	 */
	private void startSetRingtone(int itemIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

				if (item != null) {
					// The ringtone has to exist as a file, so live streams can't be used:
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else // Can't use ringtones on WiFi-only devices:
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

							ringtoneIntent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", type);

							startService(ringtoneIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the toasts. Any other value throws, so
	 * callers must pass one of the three types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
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
	 * Each context menu item carries the playlist position as its item id, and its group id
	 * selects the action. An id of -1 and unknown groups go to the superclass. Every other case
	 * ends at a return true, whether or not it did anything.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		// Each sound entry first makes sure the app may write system settings. Without that
		// access, requestWriteSettings stores the request, and it resumes through
		// onActivityResult.
		case 1:     // Set ringtone
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST, position);
				} else {
					// First make sure that we have permission
					// to write system settings:
					requestWriteSettings(RINGTONE_PERMISSION_REQUEST, position);
				}

				return true;
			}

			break;
		case 2:     // Set notification sound
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
				} else { // First make sure that we have permission
					// to write system settings:
					requestWriteSettings(NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
				}

				return true;
			}

			break;
		case 3:     // Set alarm sound
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(ALARM_SOUND_PERMISSION_REQUEST, position);
				} else {
					// First make sure that we have permission
					// to write system settings:
					requestWriteSettings(ALARM_SOUND_PERMISSION_REQUEST, position);
				}

				return true;
			}

			break;
		case 4:     // Share
			// A missing playlist or item shows a toast and then falls through to the final return
			// true without sharing. The share text comes from getListeningText, with the station
			// name as the fallback.
			if (shareMenuEnabled) {
				Intent shareIntent = null;
				AudioItem sharingItem;

				if (playlist != null) {
					sharingItem = playlist.getItem(position);

					if (sharingItem != null) {
						String listeningText = getListeningText(sharingItem);

						if (listeningText.length() == 0) {
							listeningText = getString(R.string.listening_to, StationNames.getName(this, channelId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}

			break;
		// Stores the item and opens dialog 3. onPrepareDialog then starts the actual lookup.
		case 6:     // Track info...
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(position);

				if (infoItem != null) {
					infoItem.type.isLiveStream();
					pendingTrack = infoItem;
					showDialog(3);
				}
			}

			break;
		case 11: {  // Play & cache
			// First get the item:
			AudioItem cacheItem = playlist != null ? playlist.getItem(position) : null;

			// Play & cache builds a PendingIntent that starts AudioService playing this position
			// once the download completes, and attaches a second PendingIntent that reloads the
			// saved playlist file. Without a bound cache service, the same request goes to
			// AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
			if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
				// Fresh ids from IdGenerator keep these PendingIntents apart. With the same
				// request code and an equal Intent, getService with flags 0 would return the
				// earlier PendingIntent, keeping its old extras.
				final int id = IdGenerator.next();
				final Playlist playlist = this.playlist;
				final String title = cacheItem.title;
				Intent audioIntent = new Intent("com.braralio.radio.audio.action.PLAY",
						null, this, AudioService.class);

				audioIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);
				audioIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);

				if (playlist != null) {
					audioIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", playlist.id);
				}

				audioIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX",
						Radio257964_PlaylistManager.getActionPrefix());

				if (title != null && !title.isEmpty()) {
					audioIntent.putExtra("com.braralio.radio.extra.TITLE", title);
				}

				Intent loadIntent = Radio257964_PlaylistManager.createLoadIntent(this, "Radio257964_playlist.json");
				int loadId = IdGenerator.next();

				audioIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, loadId, loadIntent, 0));

				PendingIntent pendingIntent = PendingIntent.getService(this, id, audioIntent, 0);

				if (pendingIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}

				if (cacheService != null) {
					cacheService.download(cacheItem.uri, false, true, pendingIntent);
				} else {
					Intent cacheIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(), AudioCacheService.class);

					cacheIntent.putExtra("com.braralio.radio.extra.FROM_URI", cacheItem.uri);
					cacheIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
					cacheIntent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", pendingIntent);

					startService(cacheIntent);
				}

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
		}

		break;
		case 12: {  // Cache item
			// First get the item:
			AudioItem cacheItem = playlist != null ? playlist.getItem(position) : null;

			// Queues a download without playing it. Live streams and items that are not cacheable
			// fall through untouched.
			if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
				if (cacheService != null) {
					cacheService.queueDownload(cacheItem.uri);
				} else {
					Intent cacheIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(), AudioCacheService.class);

					cacheIntent.putExtra("com.braralio.radio.extra.FROM_URI", cacheItem.uri);
					cacheIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);

					startService(cacheIntent);
				}

				return true;
			}
		}

		break;
		// Cancelling needs a bound cache service. Without one, nothing is cancelled and the menu
		// call still returns true.
		case 13: {  // Cancel download
			AudioItem cacheItem = null;

			if (playlist != null && cacheService != null) {
				cacheItem = playlist.getItem(position);

				if (cacheItem != null) {
					cacheService.cancelDownload(cacheItem.uri);
					return true;
				}
			}
		}

		break;
		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only when the chosen row is the service's current track in this same
		// list. Otherwise no intent is sent.
		case 16: {  // Pause
			boolean sameAsCurrent = audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

			if (sameAsCurrent) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());

				startService(pauseIntent);
				return true;
			}
		}

		break;
		case 17: {              // Stop
			boolean sameAsCurrent = audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

			if (sameAsCurrent) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

				startService(stopIntent);
				return true;
			}
		}

		break;
		// For the current track, the service is reset and the cached progress set to 0. For any
		// other row, only the cached progress is set to 0, which needs the cache service. Example:
		// choosing row 3 while row 1 plays zeroes row 3's saved progress and leaves playback
		// alone.
		case 18: {  // Play from start
			if (audioService != null && playlist != null) {
				boolean sameAsCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				boolean changed = false;

				if (sameAsCurrent) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.reset();

					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
					}

					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(position), 0);
					changed = true;
				}

				if (changed) { // Update the User Interface:
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
		}

		break;
		// Deletes through the bound service directly, or sends a DELETE intent to
		// AudioCacheService when unbound. There is no live-stream check here.
		case 19: {  // Delete cache
			// First get the item:
			AudioItem cacheItem = playlist != null ? playlist.getItem(position) : null;

			if (cacheItem != null) {
				if (cacheService != null) {
					cacheService.deleteCache(cacheItem.uri);
				} else {
					Intent cacheIntent = new Intent("com.braralio.radio.AudioCache.action.DELETE", null,
							this.getApplicationContext(), AudioCacheService.class);

					cacheIntent.putExtra("com.braralio.radio.extra.FROM_URI", cacheItem.uri);

					startService(cacheIntent);
				}

				return true;
			}
		}

		break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * First step of the ringtone flow. It stores the request, and on OK opens the system screen
	 * that grants this package settings-write access, using WRITE_SETTINGS_PERMISSIONS_REQUEST so
	 * that onActivityResult can resume. Cancel or back clears the stored request.
	 */
	private void requestWriteSettings(int requestType, int itemIndex) {
		permissionRequestCode = requestType;
		permissionRequestType = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

							writeSettingsIntent.setData(Uri.parse("package:" + "com.braralio.radio"));
							startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_PERMISSIONS_REQUEST);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Reset:
							permissionRequestCode = -1;
							permissionRequestType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) { // Cancelled; reset:
						permissionRequestCode = -1;
						permissionRequestType = -1;
					}
				});
	}

	/**
	 * Settings.System.canWrite exists only from API 23. Below that, no runtime grant is involved
	 * and the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean writeGranted = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeGranted = Settings.System.canWrite(this);
		}

		return writeGranted;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls and the list, and restores dialog and refresh state. It then does one of
	 * three things: asks the playlist manager to load a saved expandable list, builds the list
	 * straight from resources, or, when the manager is already busy, shows progress and waits for
	 * its broadcast. Service binding is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ViewStub controlsStub;
		// These locals shadow the fields of the same name. They decide the max age used when
		// loading the playlist below.
		boolean showingTrackInfo = false;
		boolean gettingInfo = false;

		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio257964_activity_title);

		// Create and inflate the controls stub:
		controlsStub = (ViewStub)findViewById(R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID keeps the inflated layout's own id, so findViewById can still reach the
			// controls inside it.
			controlsStub.setInflatedId(View.NO_ID);

			View stubInflated = controlsStub.inflate();

			if (stubInflated == null) {
				controlsStub.setVisibility(View.GONE);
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

		// Set up the list view:
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only an unset channel is replaced, so a value already in the field is kept.
		if (channelId == -1) {
			channelId = StationNames.getDefaultId(this);
		}

		// Restore the saved state:
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// The keys read here must match those written in onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingInfo = pendingTrack != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the desired track to play:
		final Intent intent = getIntent();

		// The auto-play extra is read only on a fresh start, so recreation after a rotation does
		// not play the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// autoPlayFirst is cleared on every create, so only an explicit AutoPlayTrack index can
		// auto-play from here.
		autoPlayFirst = false;

		if (!Radio257964_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio257964_track_types, R.array.Radio257964_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the saved playlist (if any):
				long maxAge = 86400000L; // 1 day in milliseconds

				// A max age of 0 is passed while track info is showing or being fetched. Otherwise
				// the one-day limit is passed.
				loadPlaylist(gettingInfo || showingTrackInfo ? 0L : maxAge);
			} else {
				// Non-expandable tracks are built at once from the four resource arrays, with
				// repeat OFF and the stored shuffle mode, and shown straight away. No manager
				// broadcast is involved.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.folder = "Radio257964/radio_playlist_974051_650123_257964";

				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
						R.array.Radio257964_track_files,
						R.array.Radio257964_track_titles,
						R.array.Radio257964_track_descriptions,
						R.array.Radio257964_track_types);

				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();

				// And refresh the view:
				refreshPlaylistView();
			}
		} else {
			// When the manager is already working, only a fresh start recomputes expandability. A
			// recreated activity keeps the flags it restored.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio257964_track_types, R.array.Radio257964_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Show the refresh progress while expanding:
			if (Radio257964_PlaylistManager.isExpanding(this)) {
				updateRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Find the current display rotation:
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor use the toolbar theme's colour until a swatch arrives through
		// onToolbarSwatchReady.
		applyToolbarColor(-1);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257964_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The refresh item is kept for updateRefreshProgress. If a refresh started before the menu
	 * existed, startProgressWhenReady makes the indicator start here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = this.getMenuInflater();

		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionVisible) {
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

		// Remove or activate the refresh button:
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				updateRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Expanding the refresh item's action view shows the progress. Before the menu exists, the
	 * request is remembered and replayed in onCreateOptionsMenu.
	 */
	private void updateRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears any remembered request, so a menu created later does not start a finished
	 * indicator.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle items set the mode but leave handled false, so the superclass also sees them.
	 * The repeat items count as handled only with a playlist, and the other recognised ids are
	 * consumed here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Saving the scroll and player position first lets refreshPlaylistView restore the list
		// position once the expanded list arrives.
		case R.id.refresh: {
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
		}
		break;
		case R.id.share: {
			String listeningText;

			// When the service has a track, the text is its now-playing title plus any shareable
			// uri. Otherwise the playlist's current item is described, and an empty result falls
			// back to the station name. Example: title X with a shareable uri gives the
			// listening_to text for X, a space, then the uri.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();

				if (trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track))) {
					listeningText = "";
				} else {
					listeningText = getString(R.string.listening_to, trackTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.hasShareableUri()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}

					listeningText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningText = getListeningText(playlist.getCurrentItem());
			} else {
				listeningText = "";
			}

			if (listeningText.length() == 0) {
				listeningText = getString(R.string.listening_to, StationNames.getName(this, channelId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningText);
			startActivity(intent);
			handled = true;
		}

		break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}

			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}

			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

				startService(stopIntent);
			}

			handled = true;
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	private Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Precedence runs from the stored preference, to this playlist's mode, to the service's mode,
	 * and finally to SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String saved = getAppPreferences().getString(PREF_PLAYLIST_MODE, null);
		Playlist.ShuffleMode shuffleMode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;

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
	 * Applies the mode to the service and to this playlist, and persists it under
	 * PREF_REPEAT_MODE. A non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	/**
	 * Updates this playlist and whatever list the service holds, then persists the mode. From then
	 * on, getPlaylistMode returns it before looking at any playlist.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String messageText) {
		Playlist curPlaylist;

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		if (audioService != null) {
			curPlaylist = audioService.getPlaylist();
		} else {
			curPlaylist = null;
		}

		if (curPlaylist != null) {
			curPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	/**
	 * Dialog 2 shows the collected track info. Dialog 3 is an indeterminate progress dialog whose
	 * cancel aborts the lookup and removes the dialog, so a fresh one is built for the next
	 * lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:     // Track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog, final int which) {
					showingTrackInfo = false;
				}
			})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
		case 3:     // Getting Track info
			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					// Cancel acts only while a lookup is recorded. Once showTrackInfo has cleared
					// infoTask, the dialog is already being removed.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});

			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs each time a managed dialog is shown. For dialog 2 it fills each section from the
	 * trackInfo fields and hides the heading, divider and text of every empty value. For dialog 3
	 * it starts the lookup for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (trackTitle != null) {
						// A missing title shows track_has_no_title rather than a blank line.
						trackTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Artist:
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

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

					// Album:
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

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

					// Year released:
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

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

					// SHOUTcast:
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

					// Description:
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// The scroll is posted so it runs after layout has measured the
								// new description text. An immediate scrollTo would be clamped to
								// the old content height.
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
			}
		} else if (id == 3) {
			// Live streams go to StreamInfoTask unless their uri equals lastBadHtml, in which case
			// empty info is shown at once. File items use AssetInfoTask for bundled assets and
			// RemoteInfoTask for everything else.
			final AudioItem item = pendingTrack;

			if (item != null) {
				if (item.type.isLiveStream()) {
					if (differsFromLastBad(item.uri)) { // Don't repeat requests that already failed.
						pendingTrack = item;
						StreamInfoTask.ResultListener listener = new Radio257964StreamInfoListener(this, item);

						StreamInfoTask remoteTask =
								new StreamInfoTask(listener);

						infoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrack = item;

					TrackInfoCallback listener = new Radio257964TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);

						infoTask = assetTask;

						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;

							// Example: folder a/b with uri t.mp3 opens the asset a/b/t.mp3. With a
							// null or empty folder, the uri is opened as it is.
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}

							AssetFileDescriptor infoFD = getAssets().openFd(fileName);

							// Run the AsyncTask:
							assetTask.execute(infoFD);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingTrack = null;

							if (handler != null) {
								// The dialog is swapped by posting rather than inside its own
								// preparation: the item's own title and description are shown.
								handler.post(new Radio257964TrackInfoFallback(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteTask =
								new RemoteInfoTask(listener);

						infoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else { // item is null
				// No pending item...remove the dialog and say so:
				if (handler != null) {
					handler.post(new Radio257964TrackInfoErrorToast(this));
				}
			}
		}
	}

	/**
	 * Takes a lookup result and, on the main thread through the handler, swaps the progress dialog
	 * for dialog 2. Non-empty metadata adds its song title under the item title plus a status
	 * block of listeners and bitrate. Otherwise only the item's own title and description appear.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
		infoTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String metadataInfo;

					// Metadata identical to ShoutcastInfo.empty(), compared by reference, is
					// handled the same as null.
					if (metadata != null && metadata != ShoutcastInfo.empty()) {
						String lineSep = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							// Example: item title Radio and song title Song give Radio, two line
							// separators, then Song.
							trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						metadataInfo =
								getString(metadata.status != 0 ? R.string.metadata_status_online :
										R.string.metadata_status_offline) + lineSep +
										getString(R.string.metadata_current_listeners,
												metadata.currentListeners, metadata.uniqueListeners) + lineSep +
										getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
										getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
										getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						metadataInfo = "";
					}

					trackInfoShoutcast = metadataInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Returns false for a null url, so a missing uri never triggers a stream request.
	 */
	private boolean differsFromLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Null or empty messages are ignored.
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
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
				setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).
				setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();

		instanceRetained = false;
	}

	/**
	 * When returning to an expandable list, the manager's last status decides what happens:
	 * EXPANDED runs the expansion again, SAVED reloads the saved file with the one-day limit, and
	 * any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Radio257964_PlaylistManager.readStatus(this);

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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load any ads:
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Buttons for play, pause and stop talk to the service. Previous and next may act only on this
	 * screen's list, and the two indicators toggle modes.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();

			// Play hands this playlist to the service before sending the play intent, so the
			// service plays this screen's list at its current index, or at 0 without a playlist.
			// Nothing happens before the service is bound.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());

					playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());

					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only when it is playing this list. Otherwise
				// they just move this playlist's current index and redraw the rows.
				if (isServicePlaylist()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());

					startService(previousIntent);
				} else {
					// Move the "current track" to the previous track:
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServicePlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());

					startService(nextIntent);
				} else {
					// Move the "current track" to the next track:
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes. Any mode other than SEQUENTIAL counts as on, and
				// the next mode is announced in a toast.
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The next mode follows the cycle ALL_TRACKS to OFF to ONE_TRACK to ALL_TRACKS,
				// starting from the mode getRepeatModeDefault returns.
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();

				switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
			}
		}
	}

	/**
	 * Pause is shown in place of play only when playing and the service holds this list, so
	 * playback from another screen leaves play visible.
	 */
	private void setPlayingState(boolean playing) {
		playing = playing && isServicePlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * statusText is set even before the title view exists, so the saved state still carries the
	 * text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves this playlist to pos. Then, if the adapter has an item there and the service is bound,
	 * it hands the list over and sends a play intent for pos. trackTitleView is cleared because
	 * refreshPlaybackUi writes the title only while that field is null.
	 */
	void playTrack(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(pos) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

			playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", pos);
			startService(playIntent);

			trackTitleView = null;

			// If the connection is not marked bound, the same play intent is used to bind, and
			// audioConnection then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Adds entries only for a valid index. The position becomes each entry's item id and the group
	 * id selects the action, and onContextItemSelected reads both back. The ringtone entry also
	 * needs phone service, and track info needs a non-null item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);

			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)" from only the parts present, appends any shareable uri,
	 * and uses the uri when there is no title. Example: title T, artist A, year Y and no album
	 * give T (A, Y).
	 */
	private String getListeningText(AudioItem item) {
		String trackTitle = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					trackTitle = title + " (";

					if (hasAlbum) {
						trackTitle += album;

						if (hasArtist) {
							trackTitle += ", " + artist;
						}

						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else {
						if (hasArtist) {
							trackTitle += artist;

							if (hasYear) {
								trackTitle += ", " + year;
							}
						} else {
							if (hasYear) {
								trackTitle += year;
							}
						}
					}

					trackTitle += ")";
				} else {
					trackTitle = title;
				}

				if (item.hasShareableUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}

					trackTitle += item.uri;
				}
			} else {
				String url = item.uri;

				if (url != null && url.length() > 0) {
					trackTitle = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Binds the audio service with a START intent, binds the cache service, and registers the
	 * three receivers. Each step is guarded, so a repeat call does not bind or register twice.
	 * Finally it refreshes the controls in case the service is already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding is set before bindService so that another onStart during the bind does
		// not bind again.
		if (!serviceBound && !serviceBinding) {
			// Bind to the audio service:
			serviceBinding = true;

			Intent audioIntent = new Intent("com.braralio.radio.audio.action.START", null, this, AudioService.class);

			audioIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound beside the audio service; cacheConnection takes it from there.
		if (!cacheBound) {
			// Binding is repeated only while no cache connection is marked bound.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");

			audioFilter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.braralio.radio.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter();

			ringtoneFilter.addAction("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create the ringtone broadcast receiver:
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter();

			playlistFilter.addAction("com.braralio.radio.Radio257964.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.braralio.radio.Radio257964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.braralio.radio.Radio257964.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.braralio.radio.Radio257964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.braralio.radio.Radio257964.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create the playlist broadcast receiver:
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Reverses onStart. It saves an expandable playlist unless the manager is busy saving or
	 * expanding, cancels the cache pass, unbinds both services and unregisters the receivers.
	 * Cached view references are cleared so they are looked up again on return.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio257964_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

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

		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * The scroll position is read from the live dialog only while it is showing. Otherwise the key
	 * is left out and onCreate reads its default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none, together with this playlist's
	 * player state and current index, in the activity's private preferences. refreshPlaylistView
	 * reads listIndex back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			SharedPreferences prefs;
			SharedPreferences.Editor editor;

			if (index == -1) {
				index = 0;
			}

			prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);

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
	 * Creates the adapter on first use or swaps in the current playlist, scrolls to the saved row,
	 * and then runs any pending auto-play. Auto-play starts only if the service is stopped, or is
	 * paused on a different list. Either way the request is cleared afterwards.
	 */
	private void refreshPlaylistView() {
		int index;

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio257964));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore old playlist position:
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// If we have a request to auto-play a track, do that now:
		if (playlist != null && audioService != null) {
			// An explicit index wins over autoPlayFirst. Both requests wait until the list and the
			// service are both present.
			if (autoPlayIndex >= 0) {
				boolean isSame = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayIndex);
				}

				autoPlayIndex = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}

				boolean isSame = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		instanceRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A colorPrimary of -1 means no swatch colour, so the controls keep their background.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int toolbarSwatchColor) {
		if (colorPrimary != -1) {
			swatchColor = colorPrimary;

			// Also change audio controls background:
			LinearLayout audioControls =
					(LinearLayout)findViewById(R.id.music_controls);

			if (audioControls != null) {
				audioControls.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColor(toolbarSwatchColor);
	}

	/**
	 * -1 selects the toolbar theme's title colour, and any other value is used as it is. The play,
	 * pause and stop icons are tinted with SRC_IN, so only their shape keeps the new colour.
	 */
	private void applyToolbarColor(final int swatchTextColor) {
		if (swatchTextColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (themeResId != 0) {
				// Use the toolbar theme's text color:
				textColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, themeResId));
			}
		} else {
			textColor = swatchTextColor;
		}

		tintColor = textColor;

		int tintResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (tintResId != 0) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, tintResId), textColor);
		}

		// Change the Control Play, Pause, & Stop images:
		ImageView playImage = (ImageView)findViewById(R.id.play);

		if (playImage != null) {
			playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);

		if (pauseImage != null) {
			pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		// Change the text colors - for current track and current time:
		TextView titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null) {
			titleView.setTextColor(textColor);
		}

		TextView timeView = (TextView)findViewById(R.id.time_current);

		if (timeView != null) {
			timeView.setTextColor(textColor);
		}

		ImageView stopImage = (ImageView)findViewById(R.id.stop);

		if (stopImage != null) {
			stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Cancels any info lookup, stops the blinker and drops the service reference. The binding
	 * itself is released earlier, in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrack = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;

		super.onDestroy();
	}

	// Hands a reloaded playlist to the audio service, keeping its current track:
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();

			if (oldPlaylist != null) {

				// This runs after the caller has already stored the new list in the playlist
				// field, so the identity check compares against that new list. The current track is
				// carried over only when the service holds an older copy of the same list.
				if (oldPlaylist != playlist) {
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}

					// Example: the old copy's index 4 is kept when its item still matches the
					// service's current item. If it does not match, the current item is looked up
					// in the new list, first by item and then by uri. A result of -1 leaves the
					// new list's position as it was.
					int pos = oldPlaylist.getCurrentIndex();

					if (pos == -1 || !oldPlaylist.getItem(pos).matches(audioService.getCurrentItem())) {
						// Can't find old track; look up the current item:
						AudioItem curItem = audioService.getCurrentItem();

						if (curItem != null) {
							pos = newPlaylist.indexOf(curItem);

							if (pos == -1) {
								pos = newPlaylist.indexOfUri(curItem.uri);
							}
						} else {
							pos = -1;
						}
					}

					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}

				// The new list takes on the service's player state whenever the service already
				// held a list.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Acts only when the service plays this list. The title is written only while trackTitleView
	 * is null, and a playing service starts the one-second progress loop.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isServicePlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int progress = audioService.getPosition();

				setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else { // Music hasn't started playing
				setTimeText("0:00");
			}

			setPlayingState(audioService.isPlaying());
		}
	}

	/**
	 * Makes the time visible again, since the blinker may stop at a moment when it has hidden the
	 * view.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Preference file holding the shuffle and repeat modes. It is separate from the per-activity
	 * preferences that savePlaybackState uses.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.braralio.radio.AudioActivity", MODE_PRIVATE);
	}

	// Whether the audio service is playing this activity's playlist:
	private boolean isServicePlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Asks the playlist manager to load the saved file, passing the age limit. The outcome is
	 * handled in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMS) {
		Intent loadIntent = new Intent("com.braralio.radio.Radio257964.PlaylistManager.action.LOAD", null, this,
				Radio257964_PlaylistManager.class);

		loadIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257964_playlist.json");
		loadIntent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);

		startService(loadIntent);
	}

	/**
	 * Gives the manager a list built without tracks but carrying the folder and modes, then passes
	 * the resource array ids it should fill that list from. The refresh indicator runs until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.braralio.radio.Radio257964.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio257964_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.folder = "Radio257964/radio_playlist_974051_650123_257964";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();

		Radio257964_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257964_track_files);
		expandIntent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257964_track_titles);
		expandIntent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257964_track_descriptions);
		expandIntent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257964_track_types);
		expandIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257964_playlist.json");
		expandIntent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Indicate progress:
		updateRefreshProgress();
	}

	/**
	 * The manager receives the list through setCurrentPlaylist rather than the intent, so the list
	 * is set before startService.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.braralio.radio.Radio257964.PlaylistManager.action.SAVE", null, this,
				Radio257964_PlaylistManager.class);

		saveIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257964_playlist.json");
		Radio257964_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * A device without telephony reports PHONE_TYPE_NONE. A null manager is treated as having
	 * phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Keys in the getAppPreferences file, written by setPlaylistMode and setRepeatMode.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
}
