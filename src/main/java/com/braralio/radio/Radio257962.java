/*
 * Runs a playlist-based radio screen: it builds or loads a playlist, shows it in a RecyclerView,
 * and sends play, pause, stop and skip requests to a bound AudioService while a bound
 * AudioCacheService keeps track of downloaded files. onStart binds both services and registers
 * three local broadcast receivers, and onStop unbinds and unregisters them, so service handles and
 * receivers are live only between those calls. Player broadcasts update the title, elapsed time,
 * play/pause buttons and a blinking pause indicator, but only while the service holds a playlist
 * matching this one. Playlist manager broadcasts swap in a loaded or expanded playlist and hand it
 * to the service.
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
 * Activity for the "Radio" audio player
 */

public class Radio257962 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached, passing the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Ids for the managed dialog API. The info dialog displays the gathered track fields, while
	 * the progress dialog starts the lookup that fills them each time it is prepared.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_TRACKINFO_PROGRESS = 3;

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; the trailing notes
	 * give the type of value stored under each key.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo"; // Boolean
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo"; // Parcelable
	private static final String LAST_BAD7_HTML = "LastBad7Html"; // String

	/**
	 * Starts at -1 and is filled once in onCreate from StationNames.getDefaultId; it is later
	 * passed to StationNames.getName to build fallback share text when nothing else can be
	 * described.
	 */
	int defaultColorIndex = -1;

	private int toolbarColor;

	/**
	 * Carry a context menu request across a permission prompt or the write-settings screen.
	 * pendingRequestCode holds 1, 2 or 3 (ringtone, notification, alarm) and pendingRingtoneType
	 * actually receives the playlist position passed from onContextItemSelected. Every finished,
	 * declined or cancelled path resets both to -1.
	 */
	private int pendingRequestCode = -1; // ringtone, notification sound, or alarm set
	private int pendingRingtoneType = -1; // as above

	private PlayerType playerType = PlayerType.STREAM; // (set in onStart)
	/**
	 * One Toast reused by showToast, so a quick series of shuffle or repeat messages replaces the
	 * shown text instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Tint for the control icons and texts, reassigned by applyToolbarTheme; accentColor is
	 * derived from iconColor and the toolbar theme.
	 */
	private int iconColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * Set by playerConnection once the bind completes and cleared in onDestroy. Clicks, menu items
	 * and the progress updater all check it for null because they can run before the bind has
	 * finished.
	 */
	private AudioService audioService;
	/**
	 * serviceBindRequested stops onStart from binding a second time while a bind is still in
	 * flight; serviceBound turns true only in the connection callback. onStop clears both after
	 * unbinding so the next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	// manage ringtones here
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Toggled by each blinkTimer tick to alternate the elapsed-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Each receiver is non-null only while registered: onStart creates and registers it when the
	 * field is null, and onStop unregisters it and sets the field back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The track whose info lookup is pending, kept across recreation through GETTING_TRACK_INFO;
	 * onCreate treats a restored value as a reason to reload the playlist with no age allowance.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup; the progress dialog's cancel listener and onDestroy cancel it with
	 * interruption and drop the reference.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared by isNewTrackHtml: a stream whose uri equals this value is shown with empty
	 * Shoutcast info instead of starting a new network lookup. It is saved and restored under
	 * LAST_BAD7_HTML.
	 */
	volatile String lastFailedHtml;
	/**
	 * Read from the "AutoPlayTrack" extra only on a fresh start. Whichever of playerConnection or
	 * setupPlaylistAdapter first sees both a playlist and a service plays it and resets it to -1,
	 * so the track plays at most once.
	 */
	private int autoPlayTrack = -1; // -1 means no track is selected for autoplay

	/**
	 * Text for the track info dialog, kept in fields so onSaveInstanceState can store it and
	 * onPrepareDialog can refill a recreated dialog after rotation. showingTrackInfo gates that
	 * refill.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast; // metadata info
	String trackDescription;

	/**
	 * Vertical scroll of the info dialog's description, captured in onSaveInstanceState while the
	 * dialog is up and reapplied after layout in onPrepareDialog; showTrackInfo resets it to 0 for
	 * each new track.
	 */
	int trackInfoScrollY;

	/**
	 * True when the playlist comes from the playlist manager service (loaded from file or expanded
	 * in the background) instead of being built directly from resource arrays. onStop and
	 * onRestart act only in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Keeps the refresh item in the options menu; when it is false onCreateOptionsMenu removes the
	 * item.
	 */
	private boolean refreshNeeded;
	/**
	 * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
	 * replays the request once refreshItem is found.
	 */
	private boolean progressPending;
	/**
	 * When true, the first track is played once both the service and the playlist are ready;
	 * onCreate clears it and every consumer resets it.
	 */
	private boolean pendingRefresh;
	/**
	 * True between cacheConnection's connect callback and onStop's unbind, which also nulls
	 * audioCacheService.
	 */
	private boolean cacheBound;

	private Playlist playlist;

	private CacheTask cacheTask;

	/**
	 * Last text given to setTrackTitle, saved as "StatusText" so the title survives recreation;
	 * state handlers compare it with the no_track string before blanking it.
	 */
	private String statusText;
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The cache reconciliation task, cancelled with interruption in onStop.
	 */
	private MetadataSyncTask syncTask;
	/**
	 * Inflated by onCreateDialog for the info dialog and refilled by onPrepareDialog;
	 * onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;
	private AudioCacheService audioCacheService; // handle to cache service

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Menu item whose action view serves as the refresh spinner. It stays null until
	 * onCreateOptionsMenu runs and when the refresh item is removed, so startRefreshProgress falls
	 * back to setting progressPending.
	 */
	private MenuItem refreshItem;

	// for posting to the UI thread
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate; -1 if no display was available.
	 */
	private int rotation = -1;

	// for the music playing activity indicator
	private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		// Each tick flips the elapsed-time view, so it flashes while paused. Callers that stop the
		// timer set the view back to VISIBLE, because a stop can land on the invisible half of the
		// cycle.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once per second while it plays. It reposts itself only when isPlaying is
	 * still true, so it ends on its own after a pause or stop; refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				final int seekPosition = audioService.getPosition();

				// A position of -1 means the service has no position; the seek bar receives that
				// value unchanged while the text shows "0:00".
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}

				// post again if still playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {

				// Without a seek bar only the elapsed-time text is updated, and the next tick is
				// posted on that view instead.
				final int seekPosition = audioService.getPosition();

				if (seekPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					setCurrentTimeText("0:00");
				}

				// post again if still playing
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257962_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A swatch color of -1 means none was found, so the controls bar keeps its current background.
	 * The accent still goes through applyToolbarTheme, which treats -1 as a request to derive the
	 * color from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int newColor, int newAccentColor) {
		if (newColor != -1) { // keep default if none
			toolbarColor = newColor;

			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(newAccentColor);
	}

	/**
	 * Chooses the icon color and then tints the play, pause and stop icons and the title and time
	 * texts. The views are looked up again into locals that shadow the fields of the same names,
	 * so this works even before those fields are assigned.
	 */
	private void applyToolbarTheme(int newAccentColor) {
		// Without a swatch accent, the toolbar theme's title text color is used. If the theme
		// attribute resolves to 0, iconColor keeps whatever value it already had.
		if (newAccentColor == -1) {
			final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				newAccentColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
				iconColor = newAccentColor;
			}
		} else {
			iconColor = newAccentColor;
		}

		// accentColor starts as the icon color and is replaced by the theme's tint color, with
		// iconColor as the fallback, when a toolbar theme exists.
		accentColor = iconColor; // default, may change
		final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, toolbarTheme), iconColor);
		}

		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(iconColor);
		}

		final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(iconColor);
		}

		final ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Setup order matters: the controls stub is inflated before the buttons are looked up, the
	 * list gets its layout manager before any adapter is attached, and saved state is restored
	 * before the playlist decision because that decision reads showingTrackInfo and the restored
	 * pending item.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be assigned here, because onStart registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257962_activity_title); // always applies

		// Inflates the radio control bar into the stub; if inflation yields nothing, the stub is
		// hidden.
		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id declared in radio_controls instead of
			// taking the stub's id.
			musicControls.setInflatedId(View.NO_ID);
			final View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// find onscreen control buttons
		if (playButton == null) {
			// Each button is looked up only if still null, then wired to this activity's onClick.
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

		// The layout must contain R.id.recycler; the calls that follow dereference it without a
		// check. setHasFixedSize lets the list skip re-measuring itself when the adapter's
		// contents change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// this is a little faster if we know the number of rows won't change
        recyclerView.setHasFixedSize(true);

		// layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean refreshButtonWasActive = false;

		// Computed only while still -1, so repeated calls keep the first value.
		if (defaultColorIndex == -1) {
			defaultColorIndex = StationNames.getDefaultId(this);
		}

		// recover instance state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastFailedHtml = savedInstanceState.getString(LAST_BAD7_HTML);

			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A lookup that was pending when the state was saved makes the playlist load below
			// ignore the cached file age.
			refreshButtonWasActive = pendingItem != null; // will be false whenever nothing is pending

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restores the title text through setTrackTitle, which also puts it back into
			// statusText.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent startIntent = getIntent();
		// Intent extras are read only on a fresh start, so a rotation does not autoplay the same
		// track again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		// Only the service-connect and adapter-setup paths would act on this flag, and it starts
		// cleared here.
		pendingRefresh = false;

		// If the playlist manager is idle, this screen decides how to get a playlist. If the
		// manager is already loading or expanding, it only restores flags and shows the spinner,
		// and the manager's broadcast delivers the playlist later.
		if (!Radio257962_PlaylistManager.isLoadingOrExpanding(this)) {

			// if playlist is "expandable", expand in background
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257962_track_types, R.array.Radio257962_track_files);

			// An expandable playlist is requested from the manager asynchronously, and
			// PLAYLIST_LOADED installs it later. A non-expandable one is built here synchronously
			// from the resource arrays.
			if (playlistExpandable) {
				refreshNeeded = true;

				// The maximum age is 0 when the info dialog was open or a lookup was pending,
				// which forces a fresh load. Otherwise it is 24 * 60 * 60 * 1000 = 86,400,000 ms,
				// one day.
				final long maxAgeMillis = showingTrackInfo || refreshButtonWasActive ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylistWithMaxAge(maxAgeMillis);
			} else {

				// Builds the playlist from the four resource arrays under the asset folder, with
				// repeat OFF and the shuffle mode from preferences, then attaches it to the list
				// at once.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio257962/radio_playlist_974051_650123_257962";

				final Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio257962_track_files, R.array.Radio257962_track_titles, R.array.Radio257962_track_descriptions, R.array.Radio257962_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.ownerClassName = getClass().getName();

				playlist = trackExpander.build();

				setupPlaylistAdapter();
			}
		} else {
			// With saved state, these flags came from the bundle; on a fresh start they are
			// computed again from the resource arrays.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257962_track_types, R.array.Radio257962_track_files);
			}

			// Only an expansion shows the refresh spinner; a plain load does not.
			if (Radio257962_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		// Records the current rotation from the default display.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Applies theme-derived tints now; onToolbarSwatchReady may later repaint with a swatch
		// color.
		applyToolbarTheme(-1); // may be changed later by color swatch
	}

	/**
	 * Expands the refresh item's action view to show progress. If the menu has not been created
	 * yet, it only records progressPending, which onCreateOptionsMenu replays.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Collapses the spinner if the menu exists and always clears the pending request, so a later
	 * menu creation will not restart it.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Creates the two track info dialogs for the managed dialog API; any other id goes to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACKINFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// Both OK and cancel clear showingTrackInfo, so onPrepareDialog stops
						// refilling the dialog and the saved state records it as closed.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
				break;
			case DIALOG_TRACKINFO_PROGRESS:
				// An indeterminate spinner shown while a track's details are fetched.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog, so the next showDialog
				// creates and prepares a new one, which starts a new lookup. With no task running,
				// the dialog is left in place.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							removeDialog(DIALOG_TRACKINFO_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;

	}

	/**
	 * Preparing the progress dialog starts the lookup, so showing it is how a lookup is triggered.
	 * Preparing the info dialog copies the track fields into its view.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACKINFO_PROGRESS:
				// The lookup starts each time the progress dialog is prepared, from whatever
				// pendingItem holds. With nothing pending, Radio257962TrackInfoErrorToast is posted instead.
				if (pendingItem != null) {
					// The pending item is copied to a local before any lookup begins.
					final AudioItem item = pendingItem;

					// Streams are queried with StreamInfoTask on the stream uri; local tracks use
					// AssetInfoTask for bundled assets or RemoteInfoTask for other uris. Each
					// listener receives the item so its result can be matched to the track.
					if (item.type.isStream()) { // streams
						// A stream uri equal to lastFailedHtml skips the network query and goes
						// straight to showTrackInfo with empty Shoutcast info.
						if (isNewTrackHtml(item.uri)) {
							pendingItem = item;

							final StreamInfoTask.ResultListener listener = new Radio257962StreamInfoListener(this, item);

							final StreamInfoTask task = new StreamInfoTask(listener);
							pendingTask = task;

							task.execute(item.uri);
						} else {
							// Shows the dialog with only the item's title and description, because
							// empty info leaves every Shoutcast field blank.
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else { // local files
						pendingItem = item;

						final TrackInfoCallback listener = new Radio257962TrackInfoCallback(this, item);

						// Bundled assets are opened as a file descriptor on this thread, so a
						// missing asset fails here instead of inside the task.
						if (item.isAsset()) {

							final AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task;

							try {
								// The playlist folder is prepended when set. For example, folder
								// "Radio257962/radio_playlist_974051_650123_257962" and uri
								// "track.mp3" give
								// "Radio257962/radio_playlist_974051_650123_257962/track.mp3";
								// with a null or empty folder the uri is used as is.
								String popAssetPath = item.uri;
								final String popFolder = playlist != null ? playlist.folder : null;
								if (popFolder != null && !"".equals(popFolder)) {
									popAssetPath = popFolder + "/" + popAssetPath;
								}
								task.execute(getAssets().openFd(popAssetPath));
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Radio257962TrackInfoFallback(this, item));
								}
							}
						} else {
							// Non-asset local tracks are read from their uri by RemoteInfoTask.
							final RemoteInfoTask task = new RemoteInfoTask(listener);
							pendingTask = task;

							task.execute(item.uri);
						}
					}
				} else if (handler != null) {
					// Preparing the progress dialog with nothing pending posts an error toast
					// instead of starting a lookup.
					handler.post(new Radio257962TrackInfoErrorToast(this));
				}

				break;
			default:
				// Fills the info dialog only while showingTrackInfo is set and the view exists.
				// Each of artist, album, year, Shoutcast and description hides its heading, line
				// and text when its value is null or empty, so empty fields leave no blank rows.
				if (id == DIALOG_TRACKINFO && showingTrackInfo && trackInfoView != null) {

					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty title falls back to the track_has_no_title string.
						titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
					}

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackArtist);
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

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackAlbum);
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

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackYear);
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

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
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

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// scroll after delay
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the new description has been
							// laid out; scrolling before layout would be limited to the old
							// content height.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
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
		}
	}

	/**
	 * Shows gathered track info. The pending fields are cleared right away, and the dialog work is
	 * posted to the handler, which was created with the activity. The progress dialog is removed
	 * first, then the fields are filled and showingTrackInfo is set, so onPrepareDialog finds them
	 * when the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACKINFO_PROGRESS);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);
					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from the item and optional Shoutcast info, and clears artist, album
	 * and year so a previous track's values do not show. info is compared by identity with
	 * ShoutcastInfo.empty(), so only that exact instance counts as empty.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		final String shoutcastText;

		if (info != null && info != ShoutcastInfo.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			// A station titled "Jazz" whose current song is "Tune" gives "Jazz", two line
			// separators, then "Tune". An empty song title leaves just "Jazz".
			trackTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// Builds five lines: online or offline (any non-zero status counts as online), current
			// and unique listeners, peak listeners, maximum listeners and bitrate, each from its
			// format string.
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
		} else {
			trackTitle = item.title;
			shoutcastText = "";
		}

		trackShoutcast = shoutcastText;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read on every start, so a changed player-type preference takes effect after returning to
		// this screen.
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to the audio service if not already bound
		if (!serviceBound && !serviceBindRequested) {
			// The flag is set before binding, so a second onStart during a slow bind does not bind
			// again.
			serviceBindRequested = true;
			final Intent intent = new Intent("com.braralio.radio.audio.action.START", null, this, AudioService.class);
			// Every request from this activity uses player type 3, for the bind, play intents and
			// playerType alike.
			intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if needed; playerConnection stores the handle
			// once it is connected.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound beside the audio service; cacheConnection takes it from there.
		if (!cacheBound) {
			// Bound again on every start until its connection callback sets cacheBound.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;

		// Registers for player state, now-playing text, position, track change and error
		// broadcasts through the local broadcast manager. Every one of them is ignored unless the
		// service plays this playlist.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Listens for the ringtone service's success and error results.
		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Listens for the playlist manager's loaded, not-loaded, saved, expanded and error results
		// for this screen's playlist.
		if (playlistReceiver == null) {
			filter = new IntentFilter("com.braralio.radio.Radio257962.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.braralio.radio.Radio257962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.braralio.radio.Radio257962.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.braralio.radio.Radio257962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.braralio.radio.Radio257962.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes right away for the case where the service is already bound; when it is not,
		// the method returns early and playerConnection calls it again after connecting.
		refreshPlaybackUi();
	}

	/**
	 * An expandable playlist is saved only when the manager is not already saving or expanding.
	 * The task, services and receivers are then released in the reverse order of onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// save playlist to file
		if (playlistExpandable && !Radio257962_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinding resets both bind flags so the next onStart binds afresh. audioService itself
		// is kept until onDestroy.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The cache handle is dropped with the bind, so cache actions fall back to starting the
		// service by intent.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulled so the views are looked up again; refreshPlaybackUi resets the title only when
		// titleView is null.
		titleView = null;
		seekBar = null;

		// stop refresh animation if active
		stopRefreshProgress();
	}

	/**
	 * Saves the pending lookup item only when one exists; a missing key restores as null, which
	 * onCreate reads as nothing pending.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem /* Parcelable */);
		}
		outState.putString(LAST_BAD7_HTML, lastFailedHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll position is captured only while the info dialog is showing and its view
		// exists.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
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
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves the list scroll position and the playback index every time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info lookup so its result does not arrive at a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		// Stops the blink so its runnable no longer touches this screen's views.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		audioService = null;

		super.onDestroy();

	}

	/**
	 * Looks up the time view lazily, since onStop does not clear it and state broadcasts can
	 * arrive before onCreate's lookup runs; missing views are skipped.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so the saved state still carries
	 * the latest text.
	 */
	private void setTrackTitle(String title) {

		statusText = title;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Null or empty messages are ignored. The Toast is created once with empty text and then
	 * retargeted with setText.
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
	 * Connects this screen to the audio service. On connect it refreshes the UI, resumes blinking
	 * if this playlist is paused, shares the playlist with the service, then runs any pending
	 * autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// The blink shows that this screen's playlist is paused at the time of binding.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// If the service holds no tracks, it receives this playlist. If its playlist matches
			// this one, this screen adopts the service's instance so both share the same index and
			// state. A non-matching playlist is left alone, so another screen's playback
			// continues.
			if (playlist != null && audioService != null) {
				final Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(newPlaylist)) {
					playlist = newPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newPlaylist);
					}
				}

				// An autoplay track takes precedence over a pending refresh; both are cleared
				// after use so reconnecting does not replay them.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connects to the cache service, which tracks download state per track uri.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// initialize cache paths for this activity
			audioCacheService.changeCache("audio_cache.dat");
			// Switches to the shared cache file first, then folds in this screen's own cache file
			// and deletes it. mergeAndDelete has to run after changeCache, so the merged entries
			// go into the cache just made current.
			audioCacheService.mergeAndDelete("Radio257962_cache.dat");
		}

		// On disconnect the handle is left in place but cacheBound turns false, so the next
		// onStart binds again.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Request codes 1, 2 and 3 map to ringtone, notification and alarm types. The stored position
	 * is used only if the first result is a grant; an empty result array counts as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Cleared for every request code, granted or not, so a stale position cannot be reused.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Records the request, then either sets the sound at once (permission held), asks for
	 * permission directly, or first shows a rationale dialog whose OK asks for it. The grant
	 * result arrives in onRequestPermissionsResult with the same code.
	 */
	private void ensureStoragePermissionAndSet(int permissionRequestCode, int ringtoneType) {
		pendingRequestCode = permissionRequestCode;
		pendingRingtoneType = ringtoneType;

		// check permission and build rationale dialog if permission is not granted
		if (android.support.v4.content.ContextCompat.checkSelfPermission(Radio257962.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is shown only when the platform reports that one should be; its
			// OK button requests the permission using the stored code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio257962.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(Radio257962.this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio257962.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							default: // intentional fall-through
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Radio257962.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
			}
		} else {
			// Already granted: the code picks the RingtoneManager type and the stored position is
			// applied at once, then the state is cleared.
			switch (permissionRequestCode) {
				case 1:
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the user to open the system's modify-settings screen for this package. The screen is
	 * started with request code 50, and onActivityResult resumes the stored request from there.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int ringtoneType) {
		pendingRequestCode = permissionRequestCode;
		pendingRingtoneType = ringtoneType;

		showConfirmDialog(Radio257962.this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The package: uri opens the settings page for this app alone.
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.braralio.radio"));
						Radio257962.this.startActivityForResult(intent, 50);
						break;
					default: // intentional fall-through
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds share text for an item. Title "Song" with album "Alb", artist "Art" and an empty year
	 * gives "Song (Alb, Art)"; with only a year "1999" it gives "Song (1999)". A shareable uri is
	 * appended after a space. An untitled item uses its uri alone. The result is wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				// Holds the item's year despite the variable's name.
				final String shoutcastInfo = item.year;

				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasShoutcast = shoutcastInfo != null && shoutcastInfo.length() > 0;

				nowPlayingText = title;
				if (hasAlbum || hasArtist || hasShoutcast) {
					nowPlayingText += " (";
					if (hasAlbum) {
						nowPlayingText += album;

						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}

						if (hasShoutcast) {
							nowPlayingText += ", " + shoutcastInfo;
						}
					} else if (hasArtist) {
						nowPlayingText += artist;

						if (hasShoutcast) {
							nowPlayingText += ", " + shoutcastInfo;
						}
					} else if (hasShoutcast) {
						nowPlayingText += shoutcastInfo;
					}
					nowPlayingText += ")";
				}

				// The uri is appended only for items that report a shareable uri.
				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				// Without a title, the uri becomes the whole text; with neither, the text stays
				// empty.
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Handles control bar clicks; each playback action is sent as an intent to the service class.
	 * A null view is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		final int id = view.getId();


		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				// The play request carries the playlist's current index, or 0 without a playlist,
				// and player type 3. The playlist is handed to the service first so the index
				// refers to this list.
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);

				startService(intent);

				getEventName();
				final String activityTitleForAnalytics = getActivityTitleForAnalytics();

			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);

			}
		} else if (id == R.id.prev) {
			// While the service plays this playlist, skipping goes through the service. Otherwise
			// only the local selection moves and the list is redrawn, without starting playback.
			if (isPlayingPlaylist()) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

				startService(intent);

			} else if (playlist != null) {
				// Moves the selection back one track in the local playlist only.
				playlist.previous();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

				startService(intent);

			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Flips between SEQUENTIAL and SHUFFLE; any other current mode switches to SEQUENTIAL.
			final Playlist.ShuffleMode shuffle = getPlaylistMode();
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {

			Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

			switch (mode) {
				case OFF: {
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
				} break;
				case ONE_TRACK: {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
				} break;
				case ALL_TRACKS: {
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
				} break;
			}
		}
	}

	/**
	 * Applies the shuffle mode to both this playlist and the service's, then persists its enum
	 * name under PLAYLIST_MODE, which getPlaylistMode reads back on later starts.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		// The service's playlist may be a different instance from ours, so both are updated.
		final Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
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
	 * Same pattern as setPlaylistMode for the repeat mode: service, local playlist, then
	 * REPEAT_MODE in preferences, with a toast only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// default shuffle mode
	private Playlist.ShuffleMode getPlaylistMode() {
		// Resolution order: the saved preference, then this playlist's mode, then the service's,
		// then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
		// IllegalArgumentException.
		final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
	 * Always OFF; the playlist manager handlers apply it to every playlist they install.
	 */
	private static Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * True only with a bound cache service, a non-empty name, and a file present at the path the
	 * cache service maps that name to.
	 */
	private boolean isCachedFileAvailable(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getFilePath(filePath)).exists();
	}

	// hand the given playlist to the audio service, keeping the track that is currently playing selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A service playlist that is a different instance and does not match the new one is left
		// untouched, and the method returns without handing over. When the service has no
		// playlist, the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			final Playlist audioPlaylist = audioService.getPlaylist();

			if (audioPlaylist != null) {

				// If the service already holds this exact instance, no index needs to be carried
				// over; only the player state is copied.
				if (audioPlaylist != playlist) {
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}

					// The service's index is kept when it still points at the playing item.
					// Otherwise the playing item is searched for in the new list, first by item
					// and then by uri. With nothing playing the index becomes -1, and an invalid
					// index leaves the new list's selection unchanged.
					int newIndex = audioPlaylist.getCurrentIndex();

					// get track index in playlist if current one was cleared and/or is non-existent
					if (newIndex == -1 || !audioPlaylist.getItem(newIndex).matches(audioService.getCurrentItem())) {
						final AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							newIndex = newPlaylist.indexOf(playingItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}

				// copy current player state
				newPlaylist.playerState = audioService.getState();
			}

			// Hands the new list to the service in every non-returning path once both the service
			// and the list exist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * the player's state, then redraws the list if any record changed. The activity field is read
	 * throughout doInBackground, so it must be assigned before execute.
	 */
	final class MetadataSyncTask extends AsyncTask {

		Radio257962 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {

			// Without a playlist or a cache service there is nothing to reconcile, and the result
			// is false, which leaves the list alone.
			final Playlist playlist = activity.playlist;
			if (playlist == null || activity.audioCacheService == null) {
				return new Boolean(false);
			}

			AudioItem item;
			CacheItem cacheItem;

			String url;
			CacheItem.CacheState state;
			boolean currentTrack;

			boolean changed = false;

			// Settings are read once, so the whole pass uses consistent values.
			final boolean cacheEnabled = CacheSettings.isCacheEnabled();
			final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();


			// With a service present, the pass also marks the current track as streaming, playing
			// or paused. Without one, only the downloaded flags are reconciled.
			if (activity.audioService != null) {

				// get playing item, if in the playlist and playing
				final boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

				// When another playlist plays, the empty item takes the place of the current one
				// for the comparisons below.
				final AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

				// only check files in the playlist
				final int itemCount = activity.playlist.size();

				// Checks for cancellation before each item, so a cancel from onStop ends the loop
				// at the next track.
				for (int i = 0; i < itemCount; ++i) {
					if (isCancelled()) {
						break;
					}

					item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					// Cache records are keyed by the track uri.
					url = item.uri;
					currentTrack = item.matches(playingItem);

					if (activity.audioCacheService.containsItem(url)) {
						cacheItem = activity.audioCacheService.getCacheItem(url);

						// A downloaded flag survives only with caching on and the cached file
						// present. With caching off it is always cleared.
						if (cacheItem.downloaded) {
							if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
								activity.audioCacheService.setDownloaded(url, false);

								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
								activity.audioCacheService.setDownloaded(url, true);
							} else {
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
							}

							changed = true;
						}

						state = cacheItem.state;

						// Queued items start downloading only with auto-download on, and only
						// if cacheable and not a stream.
						if (autoDownload && state == CacheItem.CacheState.QUEUED) {
							if (item.isCacheable() && !item.type.isStream()) {
								activity.audioCacheService.queueDownload(item.uri);
							}
						} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
							if (!playingPlaylist || !currentTrack) {
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);

								changed = true;
							}
						}
					}

					// Only the current track of this playlist gets its status refreshed from the
					// player.
					if (!playingPlaylist || !currentTrack) {
						continue;
					}

					// if playing, set state based on player status
					if (activity.audioService.isPlaying()) {
						// Playing sets STREAMING or PLAYING depending on the source; paused sets
						// PAUSED. Any other player state leaves the record unchanged.
						if (activity.audioService.isStreaming()) {
							activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
						} else {
							activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
						}

						changed = true;
					} else if (activity.audioService.isPaused()) {
						activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);

						changed = true;
					}
				}
			} else { // no audio service

				// No player: only the downloaded-flag reconciliation runs.
				final int itemCount = activity.playlist.size();

				for (int i = 0; i < itemCount; ++i) {
					if (isCancelled()) {
						break;
					}

					item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					url = item.uri;

					if (activity.audioCacheService.containsItem(url)) {
						cacheItem = activity.audioCacheService.getCacheItem(url);

						if (cacheItem.downloaded) {
							if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
								activity.audioCacheService.setDownloaded(url, false);

								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
								activity.audioCacheService.setDownloaded(url, true);
							} else {
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
							}

							changed = true;
						}
					}
				}
			}

			return new Boolean(changed);
		}

		/**
		 * Redraws the list only if the pass changed a record and was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object returnValue) {
			final boolean changed = ((Boolean) returnValue).booleanValue();

			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Inflates the menu, pins the share action with its icon or removes it, and keeps the refresh
	 * item only when refreshNeeded. A spinner requested earlier through progressPending starts
	 * here, because refreshItem exists only from this point.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);


		if (showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					int shareActionResourceId = R.drawable.ic_share_black_24dp;

					shareItem.setIcon(shareActionResourceId);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is reassigned on every menu creation so it never refers to an item from an
		// older menu.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				// if pending progress, start refresh progress action right away
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles options items; any item not handled here goes to the superclass, and its answer
	 * decides the result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		final int id = item.getItemId();


		// Saves the scroll position and playback index before expanding, since the expansion
		// replaces the playlist.
		if (id == R.id.refresh) {
			savePlaybackState();
			expandPlaylist();

			getEventName();
			final String activityTitleForAnalytics = getActivityTitleForAnalytics();

			return true;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(Radio257962.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			handled = true;
		} else if (id == R.id.share) {

			// Share text comes first from the service's now-playing text, unless that text is the
			// no_track placeholder, plus a shareable uri. Next comes this playlist's selected
			// item, and finally the station name.
			String nowPlayingText = "";

			if (audioService != null && audioService.hasTrack()) {
				final String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}

				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}

			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, defaultColorIndex));
			}

			final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);

			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);

			}

			handled = true;
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_all) {
			// Repeat choices take effect only with a playlist; without one the item falls through
			// to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}

		if (!handled) {
			final boolean super_result = super.onOptionsItemSelected(item);
			if (super_result) return true;
		}

		return handled;
	}

	/**
	 * Code 50 returns from the modify-settings screen. If the permission is now granted, the
	 * stored request continues to the storage permission step; otherwise it is dropped. Either way
	 * the superclass still sees the result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) { // system setting special permission switch

			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					ensureStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M the write-settings permission is granted at install time, so this returns
	 * true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(Radio257962.this);
		}
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	/**
	 * True for any non-null uri other than lastFailedHtml; a null lastFailedHtml lets every
	 * non-null uri through.
	 */
	private boolean isNewTrackHtml(String trackUrl) {
		return trackUrl != null && !trackUrl.equals(lastFailedHtml);
	}

	/**
	 * The same listener handles OK and Cancel and tells them apart by the which argument;
	 * dismissing with back or outside goes to the cancel listener.
	 */
	private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(title)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * A missing TelephonyManager is treated as telephony being present; only a phone type of NONE
	 * counts as no telephony.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Each entry's group id encodes the action and its item id encodes the playlist position;
	 * onContextItemSelected decodes both. Positions outside the playlist get no entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}

		if (playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				// Group 6 opens the track info flow for this position.
				final MenuItem infoItem = menu.add(6, position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone entries also need telephony; notification, alarm and share entries depend
			// only on their flags.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches context actions by group id, using the item id as the playlist position. Handled
	 * groups return true; unknown groups and id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();

		switch (groupId) {
			// Ringtone, notification and alarm first check the write-settings permission; when it
			// is missing, the request waits for the settings screen, then for the storage
			// permission.
			case 1: // ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermissionAndSet(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2: // notification
				if (notificationEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermissionAndSet(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3: // alarm
				if (alarmEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermissionAndSet(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			// Share builds the text with buildNowPlayingText and falls back to the station name
			// when that text is empty.
			case 4: // share
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, defaultColorIndex));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6: // track info
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isStream();
						// Storing the item and showing the progress dialog starts the lookup,
						// because onPrepareDialog begins it from pendingItem.
						pendingItem = audioItem;
						showDialog(DIALOG_TRACKINFO_PROGRESS);
					}
				}
				break;
			// Downloads a non-stream cacheable track and plays it afterwards. A play intent for
			// this index and playlist, plus a pending intent that reloads the saved playlist, are
			// wrapped into PendingIntents that the cache service fires once the download
			// completes.
			case 11: { // cache item, then play it
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator;
						// PendingIntents with equal intents and the same code would otherwise be
						// reused instead of created.
						final int pendingIntentId = IdGenerator.next();

						final Playlist currentPlaylist = playlist;

						final String title = audioItem.title;
						final Intent embeddedIntent = new Intent("com.braralio.radio.audio.action.PLAY", null, this, AudioService.class);
						embeddedIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", index);
						embeddedIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null) {
							embeddedIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						embeddedIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio257962_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							embeddedIntent.putExtra("com.braralio.radio.extra.TITLE", title);
						}

						final Intent loadPlaylistIntent = Radio257962_PlaylistManager.createLoadIntent(this, "Radio257962_playlist.json");
						embeddedIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

						final PendingIntent playPendingIntent = PendingIntent.getService(this, pendingIntentId, embeddedIntent, 0);
						if (playPendingIntent != null) {
							// With the cache service bound, the download is requested directly;
							// otherwise the same request is sent to AudioCacheService as a start
							// intent carrying the autoplay PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							} else {
								final Intent intent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
								intent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			} break;
			// Queues a download without autoplay, either directly or by start intent.
			case 12: { // Cache
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
						} else {
							final Intent intent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			} break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: { // Cancel download
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			} break;
			case 14:
			// Both groups play the item at this position.
			case 15: { // play item
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
			} break;
			// Pause and stop act only when the service plays this playlist and this position is
			// its current track.
			case 16: { // Pause item
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} break;
			case 17: { // Stop item
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} break;
			// For the current track of this playlist, resets the player without changing the
			// selected index and zeroes the cache progress. For any other track, only the progress
			// is zeroed, and only if the cache service is bound. The list is redrawn when
			// something changed.
			case 18: { // Stop playback and cancel the cache task of the item
				boolean needsAdapterNotify = false;

				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						// stop playing without changing selected index
						audioService.playerType = 3;
						final boolean autoplay = false;
						audioService.setAutoPlay(autoplay);

						audioService.reset();

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						needsAdapterNotify = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);

							needsAdapterNotify = true;
						}
					}

					if (needsAdapterNotify) {
						final RecyclerView.Adapter adapter =  recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} break;
			// Deletes the cached file directly when the cache service is bound, otherwise through
			// a DELETE start intent.
			case 19: { // Remove cached file
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							final Intent intent = new Intent("com.braralio.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
			} break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * On return to the screen, an expandable playlist is refreshed according to the manager's last
	 * status: expanded leads to a new expansion, saved leads to a reload that accepts files up to
	 * one day (86,400,000 ms) old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// if playlist is "expandable", expand or reload it in background
		if (playlistExpandable) {
			AdHelper.refresh();

			final PlaylistStatus status = Radio257962_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long maxAgeMillis = 24 * 60 * 60 * 1000;

				loadPlaylistWithMaxAge(maxAgeMillis);
			}
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist in the background from the resource arrays
	 * and save it to the JSON file afterwards. PLAYLIST_EXPANDED then installs the result and
	 * stops the spinner started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.braralio.radio.Radio257962.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257962_PlaylistManager.class);

		// An empty playlist carrying the folder, source, modes and owner is placed in the manager
		// first, and the expansion fills it.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio257962/radio_playlist_974051_650123_257962";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio257962_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257962_track_files);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257962_track_titles);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257962_track_descriptions);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257962_track_types);

		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257962_playlist.json");
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAge; a 0 age
	 * forces a reload. PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reports the outcome, and a failed
	 * load starts an expansion.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		final Intent intent = new Intent("com.braralio.radio.Radio257962.PlaylistManager.action.LOAD", null, this, Radio257962_PlaylistManager.class);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257962_playlist.json");
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist is placed in the manager before the SAVE intent goes out, because the manager
	 * saves whatever playlist it currently holds.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.braralio.radio.Radio257962.PlaylistManager.action.SAVE", null, this, Radio257962_PlaylistManager.class);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257962_playlist.json");
		Radio257962_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions, such as a row that is no longer bound, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;

		playTrack(position);

		final String logEventName = getEventName();

		final String activityTitleForAnalytics = getActivityTitleForAnalytics();
	}

	// play track -- set playlist index, then start playback through the service
	private void playTrack(final int position) {

		// The selection changes even when playback cannot start, so the list still shows the
		// tapped row as current.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		// Without an adapter or an item at this position, nothing is sent to the service.
		if (item == null) {
			return;
		}

		// Without a bound service no play request is sent; only the selection changed above.
		if (audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);

			startService(intent);
			// Nulled so refreshPlaybackUi sets the title from the service's now-playing text
			// again.
			titleView = null;

			// If the service is not bound yet, it is bound with the play intent, and the
			// connection callback refreshes the UI.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Attaches this playlist to the list, creating the adapter the first time and retargeting it
	 * afterwards. It then restores the saved scroll position and runs any pending autoplay.
	 */
	private void setupPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257962));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// scroll to saved index
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the first fully visible row saved by savePlaybackState, or to row 0 when
			// none was saved.
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// check if we need to autoplay the specified track
		if (playlist != null && audioService != null) {
			// Autoplay starts only when the service is stopped, or paused on another playlist, so
			// active playback is never interrupted. The request is cleared whether or not it
			// played.
			if (autoPlayTrack >= 0) {
				final Playlist newPlaylist = audioService.getPlaylist();
				final boolean playingPlaylist = playlist.matches(newPlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				pendingRefresh = false;
			} else if (pendingRefresh) {
				final Playlist newPlaylist = audioService.getPlaylist();
				final boolean playingPlaylist = playlist.matches(newPlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}

				pendingRefresh = false;
			}
		}
	}

	/**
	 * Saves into this activity's own preferences file, separate from getPrefs. Besides the scroll
	 * index, it stores the player state and current index when a playlist exists.
	 */
	private void savePlaybackState() {

		// save list scroll index
		if (layoutManager == null) {
			return;
		}

		// NO_POSITION, with no row fully visible, is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Shared file holding the shuffle and repeat modes, separate from the per-activity file used
	 * for scroll and track.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.braralio.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies player broadcasts to the controls. Every broadcast is dropped unless the service is
	 * playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return; // not playing this playlist
			}

			if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.braralio.radio.extra.STATE");
				final int activePlayerType = intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlayerState constant; valueOf throws for a missing
				// or unknown name.
				final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

				switch (state) {
					// Preparing shows the pause button, resets the time to 0:00, and stops
					// blinking with the time left visible.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the seek bar and time, shows the play button and blanks the
					// title unless it already shows no_track.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					} break;
					// Playing refreshes the whole UI, which restarts the per-second progress
					// updater, and ends any blinking.
					case Playing:
						refreshPlaybackUi();

						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows the play button and starts blinking the time.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				// Every state change redraws the list so the rows show the new playback state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					final int seekPosition = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no_track string.
				if (trackTitle == null || trackTitle.length() == 0) {

					trackTitle = getString(R.string.no_track);
				} else {
					// While stopped, new text blanks the title, unless the title currently shows
					// no_track.
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlayerState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								trackTitle = "";
							}
						}
					}
				}

				setTrackTitle(trackTitle);
			} else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.braralio.radio.broadcast.ERROR".equals(action)) {
				// Errors replace the title with the message; a broadcast without a message changes
				// nothing.
				final String errorMessage = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Syncs the title, time and buttons with the service, and only for this screen's playlist. The
	 * title is taken from the service only when titleView is null, which onStop and playTrack
	 * arrange.
	 */
	private void refreshPlaybackUi() {

		if (audioService == null) {
			return;
		}

		if (!isPlayingPlaylist()) {

			return;
		}

		// With a track, the elapsed time is shown and, while playing, the updater is posted a
		// second later. Without a track the time reads 0:00.
		if (audioService.hasTrack()) {
			if (titleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			final int time = audioService.getPosition();

			if (time != -1) {
				setCurrentTimeText(TimeFormatter.format(time));
			} else {
				setCurrentTimeText("0:00");
			}

			// start timer if playing
			if (audioService.isPlaying()) {
				// The first tick is posted on the time view; a null view means no updater is
				// started.
				if (currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		} else {
			setCurrentTimeText("0:00");
		}

		// Buttons follow isPlaying: pause visible while playing, play visible otherwise.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Compares this playlist with the service's through matches, so equivalent instances count as
	 * the same playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean playing) {

		// Playback of another playlist shows this screen as not playing.
		if (!isPlayingPlaylist()) {
			playing = false;
		}

		// manage play and pause buttons
		final boolean enablePlay = playing;
		// Views are looked up lazily because this can run before onCreate's lookups or after views
		// were recreated.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		// The play and pause buttons are mutually exclusive: one is GONE whenever the other is
		// VISIBLE.
		if (playButton != null) {
			if (enablePlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (enablePlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks, in order: external storage mounted, playlist present, valid position, not a stream,
	 * and telephony when a ringtone is requested. Each failure shows its own toast; otherwise
	 * SetRingtoneService receives the item, the folder and the type.
	 */
	private void setAsRingtone(final int position, final int ringtoneType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState())) {

			if (playlist != null) {
				AudioItem item;

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}

				if (item != null) {
					// Live streams have no file to copy, so they are refused with a message naming
					// the requested sound type.
					if (item.type.isStream()) {
						final Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					// Only the ringtone type needs telephony; notification and alarm sounds are
					// allowed on devices without it.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						final Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
						return;
					}


					// The folder is passed along because playlist item uris can be relative to it.
					final Intent intent = new Intent(Radio257962.this, SetRingtoneService.class);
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
			final Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
			} break;
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
			} break;
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
			} break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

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
	 * Receiver for broadcasts sent by the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Installs playlists the manager has loaded or expanded, starts an expansion when a load
		 * failed, and stops the spinner after an expansion or a failed one.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.braralio.radio.Radio257962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's playlist
				// with the old one. A service with no playlist counts as playing this one.
				boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// The installed playlist gets repeat OFF and the saved shuffle mode, whatever the
				// file held.
				final Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The manager hands over its current playlist; null means nothing was installed.
				final Playlist editedPlaylist = Radio257962_PlaylistManager.getCurrentPlaylist();
				if (editedPlaylist != null) {
					playlist = editedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncing first carries the service's current track into the new list before
					// the adapter shows it.
					syncServicePlaylist(playlist);

					setupPlaylistAdapter();

					// The loaded list is written back right away, so the file reflects the modes
					// just applied.
					savePlaylist();
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// A paused service keeps the blink going after the playlist swap.
					if (audioService != null && isPlayingPlaylist()) {
						// keep blinking if audio is paused when we get the new playlist
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.braralio.radio.Radio257962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { // expand the playlist if it could not be loaded
				// A failed load, for example because the file is missing or older than the max
				// age, starts a background expansion.
				expandPlaylist();
			} else if ("com.braralio.radio.Radio257962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation as a load, minus the save, since the expansion was requested
				// with save-after-expanding.
				boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist editedPlaylist = Radio257962_PlaylistManager.getCurrentPlaylist();
				if (editedPlaylist != null) {
					playlist = editedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupPlaylistAdapter();

					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when the manager handed back no playlist.
				stopRefreshProgress();
			} else if ("com.braralio.radio.Radio257962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.braralio.radio.Radio257962.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant; valueOf throws for an
				// unknown name, and a missing extra is ignored.
				final String statusString = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					// Only an expansion error needs a response here: it stops the spinner. Load
					// and save errors leave the UI unchanged.
					switch (status) {
						case ERROR_LOADING: {
						} break;
						case ERROR_SAVING: {
						} break;
						case ERROR_EXPANDING: {
							stopRefreshProgress();
						} break;
					}
				}
			}
		}
	}
}
