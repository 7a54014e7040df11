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

public class Radio257965 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean sEnabled = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * about the "material" key.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means no station name resource chosen yet; onCreate replaces it with
	 * StationNames.getDefaultId, and both share paths use it for their fallback text.
	 */
	int appNameResId = -1;

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) kept across the asynchronous confirm
	 * dialog, the system settings screen and the permission prompt; -1 means nothing is pending,
	 * and each path that finishes or abandons the request puts it back to -1.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist position of the track the pending request applies to; it is set and cleared
	 * together with pendingPermissionRequest, so both are -1 or both are set.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Last swatch color other than -1 received from onToolbarSwatchReady, painted as the
	 * background of the controls bar.
	 */
	private int toolbarSwatchColor;
	private PlayerType playerType = PlayerType.STREAM;
	@Override
	protected void setContentView()
	{
		setContentView(com.braralio.radio.R.layout.audio_main);
	}
	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read on every start so a preference changed elsewhere takes effect when the activity
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Both flags are checked so that a second onStart before the connection callback arrives
		// does not bind twice; onStop clears both after unbinding.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START action and player type 3 travel with the bind intent; BIND_AUTO_CREATE
			// creates the service if it is not running, and the result arrives in
			// playlistServiceConnection.onServiceConnected.
			Intent intent = new Intent("com.braralio.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound beside the audio service; cacheServiceConnection takes it from there.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		//
		// Register for broadcasts coming from the audio service.
		//

		if (audioServiceReceiver == null)
		{
			// Each receiver is created and registered only while its field is null; onStop
			// unregisters it and nulls the field, so a start/stop cycle registers each receiver
			// once.
			IntentFilter filter = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		//
		// Register for broadcasts from the playlist manager service.
		//

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.braralio.radio.Radio257965.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.braralio.radio.Radio257965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.braralio.radio.Radio257965.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.braralio.radio.Radio257965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.braralio.radio.Radio257965.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// After onStop, audioService still holds the reference from the earlier binding because
		// only onDestroy clears it, so on a restart the controls are refreshed before the new
		// connection callback; on a first start audioService is null and nothing happens.
		syncPlaybackUi();
	}
	/**
	 * A swatchColor of -1 means no color was supplied, so the toolbar theme's title text color
	 * becomes defaultColor; when the theme has no toolbar style, defaultColor keeps its previous
	 * value, starting at 0xdfffffff. The play, pause and stop icons and the title and time texts
	 * are then repainted with it.
	 */
	private void applyToolbarColor(int swatchColor)
	{
		// onCreate calls this with -1, so the first colors come from the theme;
		// onToolbarSwatchReady later passes the title text color, which replaces them unless it is
		// also -1.
		if (swatchColor == -1) {
			int styleRes = ThemeUtils.getThemeResId(this, com.braralio.radio.R.attr.toolbar_theme);
			if (styleRes != 0) {
				swatchColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, styleRes));
				defaultColor = swatchColor;
			}
		}
		else {
			defaultColor = swatchColor;
		}

		// accentColor starts as defaultColor and is tinted from the toolbar style when one exists.
		accentColor = defaultColor;
		int styleRes = ThemeUtils.getThemeResId(this, com.braralio.radio.R.attr.toolbar_theme);
		if (styleRes != 0)
			accentColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, styleRes), defaultColor);

		ImageView playView = (ImageView)findViewById(com.braralio.radio.R.id.play);
		if (playView != null)
			playView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView)findViewById(com.braralio.radio.R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView)findViewById(com.braralio.radio.R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(defaultColor);
		TextView timeView = (TextView)findViewById(com.braralio.radio.R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(defaultColor);
		ImageView stopView = (ImageView)findViewById(com.braralio.radio.R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
	}
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
	{
		// -1 means no swatch was extracted, so the controls keep their background; the title text
		// color is forwarded either way.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(com.braralio.radio.R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
		}

		applyToolbarColor(titleTextColor);
	}
	///////////////////////////////////////////////////////////////////////////
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Both connections cast the binder to ServiceBinder and take the service from its serviceRef,
	 * so the binder returned by the service must be of that type.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iService) {
			// On connect the service first switches to the shared "audio_cache.dat" and then is
			// asked to merge and delete the per-activity "Radio257965_cache.dat"; the two calls
			// run in that order on every connection.
			audioCacheService = (AudioCacheService)((ServiceBinder)iService).serviceRef.get();
			cacheBound = true;

			audioCacheService.changeCache("audio_cache.dat");

			audioCacheService.mergeAndDelete("Radio257965_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared here; onStop is where audioCacheService is set back to null
			// after unbinding.
			cacheBound = false;
			progressListener = null;
		}
	};
	private CacheTask progressListener;

	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
///////////////////////////////////////////////////////////////////////////
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;
	/**
	 * When true, track 0 starts once both the playlist and the service are available; onCreate
	 * sets it false and each consumer clears it after one use.
	 */
	private boolean autoPlayPending;

	private AudioService audioService;
	private boolean serviceBound = false;
	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iService) {
			// Once the service is set, the UI is synced and, if the service is paused on this
			// playlist, the time text starts blinking, before the playlist hand-over below.
			audioService = (AudioService)((ServiceBinder)iService).serviceRef.get();
			serviceBound = true;

			syncPlaybackUi();

			if (audioService != null && isPlayingOwnPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkController != null)
					blinkController.start();
			}

			// If the playlist has not arrived yet, the hand-over and auto-play wait;
			// refreshAdapter performs them when the playlist broadcast comes in with the service
			// already bound.
			if (playlist == null || audioService == null)
				return;

			// Three cases: the service has no playlist, so it receives ours without auto-play; it
			// holds a matching playlist, so this activity adopts the service's instance and
			// rebinds the adapter to it, keeping the service's current index and state; or it
			// plays another playlist, which is left untouched.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() == 0)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			else if (playlist.matches(servicePlaylist))
			{
				playlist = servicePlaylist;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(servicePlaylist);
			}

			// An explicit track from the launching intent wins over autoPlayPending. Example:
			// started with AutoPlayTrack=2, the first connection calls playTrackAt(2) and both
			// requests are cleared so the track is not restarted on later reconnections.
			if (autoPlayTrack >= 0)
    		{
				playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
    		}
			else if (autoPlayPending)
			{
				playTrackAt(0);
				autoPlayPending = false;
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Moves the playlist cursor to position, then sends the service a play intent for that index.
	 * The item is looked up through the adapter, so nothing is sent while the adapter is unset or
	 * the position has no item; recyclerView must already exist, which onCreate ensures.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            // The service is given this playlist before the play intent so that TRACK_INDEX refers
            // to positions in this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);
            startService(playIntent);

            // syncPlaybackUi only writes the title when trackTitleView is null, so clearing it
            // makes the next sync show the new track's now-playing text.
            trackTitleView = null;

            // If the connection was lost, the same play intent doubles as the bind intent and the
            // connection callback performs the sync; otherwise the UI is synced at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                syncPlaybackUi();
        }
	}

	// These members store the status or metadata fields that bound to their
	// controls, so that rotating the activity doesn't clear those fields.
	private String statusText;

	/**
	 * Views are looked up lazily and cached; onStop clears trackTitleView and seekBar so they are
	 * found again after a restart.
	 */
	private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	///////////////////////////////////////////////////////////////////////////
	//
	// Control button handling
	//
	@Override
	public void onClick(View view)
	{
		// Only the controls whose ids are checked below do anything; other ids fall through with
		// no effect.
		if (view == null)
			return;

		int viewId = view.getId();
		if (viewId == com.braralio.radio.R.id.play)
		{
			// Play hands the current playlist to the service and resumes at its current index, or
			// index 0 when there is no playlist; play, pause and stop do nothing while the service
			// is unbound, and their visual result arrives later as a STATE_CHANGED broadcast.
			if (audioService != null)
			{
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svcIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", trackIndex);
                svcIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                startService(svcIntent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
            return;
		}
		if (viewId == com.braralio.radio.R.id.pause)
		{
			if (audioService != null)
			{
				Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(svcIntent);
			}
            return;
		}
		if (viewId == com.braralio.radio.R.id.stop)
		{
			if (audioService != null)
			{
				Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(svcIntent);
			}
			return;
		}
		if (viewId == com.braralio.radio.R.id.prev)
		{
			// When the service is playing this playlist the command goes to the service; otherwise
			// only the local cursor moves and the list is redrawn, without starting playback.
			if (isPlayingOwnPlaylist())
			{
				Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(svcIntent);
	        }
	        else if (playlist != null)
	        {
	        	playlist.previous();

	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
	        }
	        else
	        	Toast.makeText(this, com.braralio.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        return;
		}
		if (viewId == com.braralio.radio.R.id.next)
		{
			// Same split as previous: the service advances when it owns this playlist, otherwise
			// the local playlist advances with reason MANUAL and the rows are redrawn.
			if (isPlayingOwnPlaylist())
			{
				Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(svcIntent);
			}
	        else if (playlist != null)
	        {
	        	playlist.advance(Playlist.AdvanceReason.MANUAL);

	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
	        }
	        else
	        	Toast.makeText(this, com.braralio.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        return;
		}
		if (viewId == com.braralio.radio.R.id.indicator_shuffle)
		{
			// Reads the effective mode, preferences first, and flips it. Example: a stored
			// "SHUFFLE" becomes SEQUENTIAL and shows the shuffle-off toast; any mode other than
			// SEQUENTIAL becomes SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
	        {
	        	shuffleMode = Playlist.ShuffleMode.SHUFFLE;
	        	setShuffleMode(shuffleMode, getString(com.braralio.radio.R.string.audio_shuffle_is_on));
	        }
	        else
	        {
	        	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	        	setShuffleMode(shuffleMode, getString(com.braralio.radio.R.string.audio_shuffle_is_off));
	        }
	        return;
		}
		if (viewId == com.braralio.radio.R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			// The switch maps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF,
			// each with its own toast text.
			switch (repeatMode)
			{
				case ALL_TRACKS: {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(com.braralio.radio.R.string.repeat_is_off));
					break;
				}
				case ONE_TRACK: {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(com.braralio.radio.R.string.repeating_all_songs));
					break;
				}
				case OFF: {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(com.braralio.radio.R.string.repeating_current_song));
					break;
				}
			}
		}
	}

	/**
	 * Starting colors, kept until applyToolbarColor derives theme or swatch colors.
	 */
	private int defaultColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog to fill it and by
	 * onSaveInstanceState to capture its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text shown in dialog 2; they are written to the instance state
	 * and read back in onCreate so the dialog can be rebuilt after a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is meant to be on screen; its OK button and cancel clear it, and
	 * onPrepareDialog leaves the dialog unfilled while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose details dialog 3 is fetching; it is parcelled into the instance state, and a
	 * restored non-null value counts as loading in onCreate.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch, cancelled when dialog 3 is cancelled and in onDestroy; showTrackInfo
	 * clears it when results arrive.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with a stream URL by isNewInfoHtml: when they are equal, dialog 3 skips the station
	 * query and shows empty station info. It is saved and restored under "LastBad7Html".
	 */
	volatile String lastInfoHtml;

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Timer that blinks the time text while playback is paused.
	private boolean blinkVisible = false;
	/**
	 * Each run flips the time view's visibility, producing a blink while paused. It is started
	 * when the service reports Paused on this playlist and stopped on Preparing, Playing and
	 * Stopped, where the view is forced visible so it cannot stay hidden.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			TextView textView = timeCurrentView;
			if (textView != null) {
				textView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// TRACK INFO
	//
	private String describeTrack(AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// The parenthesis is added only when at least one of artist, album or year is
				// present, so a bare title gets no empty "()".
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";

					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", ";
							title += album;
						}
						if (haveYear) {
							title += ", ";
							title += year;
						}
					}
					else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", ";
							title += year;
						}
					}
					else
						title += year;

					title += ")";
				}

				if (item.hasShareableUri())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}

				description = title;
			}
			else
			{
				String urlString = item.uri;
				description = urlString != null && urlString.length() > 0 ? item.uri : "";
			}
		}

		return getString(com.braralio.radio.R.string.listening_to, description);
	}
	/**
	 * Second step of the ringtone flow, after write-settings access is confirmed. Without storage
	 * permission it either explains first through a confirm dialog or asks directly, and the
	 * answer comes to onRequestPermissionsResult; with permission already granted it maps request
	 * codes 1, 2, 3 to ringtone types 1, 2, 4 and clears the pending fields.
	 */
	private void requestStoragePermissionAndSet(final int requestCode, final int itemIndex)
	{
		pendingPermissionRequest = requestCode;
		pendingItemIndex = itemIndex;

	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
	    		!= PackageManager.PERMISSION_GRANTED)
	    {
	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
	        {
		        showConfirmDialog(getString(com.braralio.radio.R.string.file_save_permission_request),
			        new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from the field when OK is tapped; it
								// still equals requestCode unless another request replaced it
								// while the dialog was open.
								ActivityCompat.requestPermissions(Radio257965.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							// Cancel and any other button abandon the request, clearing both
							// pending fields.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
		        new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					}
				});
	        }
	        else
	        {
	            // No explanation needed, request the permission.
				ActivityCompat.requestPermissions(this,
	                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
	                requestCode);
	        }
	    }
	    else {
		    switch (requestCode)
			{
	    		// Example: the alarm menu item arrives as code 0x03 and becomes type 4, the same
	    		// mapping onRequestPermissionsResult uses.
	    		case 0x01: setAsRingtoneOrSound(itemIndex, 1); break;
	    		case 0x02: setAsRingtoneOrSound(itemIndex, 2); break;
	    		case 0x03: setAsRingtoneOrSound(itemIndex, 4); break;
            }

	    	pendingPermissionRequest = -1;
		    pendingItemIndex = -1;
	    }
	}
 	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
        // The index comes from pendingItemIndex because the permission prompt returns only the
        // request code. A denial or an empty grantResults array, which a cancelled prompt can
        // produce, sets nothing.
        switch (requestCode)
		{
            case 1:
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            		setAsRingtoneOrSound(pendingItemIndex, 1);
                break;
            case 2:
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            		setAsRingtoneOrSound(pendingItemIndex, 2);
                break;
            case 3:
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            		setAsRingtoneOrSound(pendingItemIndex, 4);
                break;
            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Cleared after every result, including codes forwarded to super, so a stale index cannot
		// be reused by a later request.
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}
	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, a
	 * non-stream item, and, for type 1 only, a phone radio; each failure shows its toast and
	 * stops. The service then receives the item, the playlist folder and the type, and reports
	 * back through SetRingtoneReceiver.
	 */
	private void setAsRingtoneOrSound(int itemIndex, int ringtoneType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(com.braralio.radio.R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, com.braralio.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
		if (item == null)
		{
			Toast.makeText(this, com.braralio.radio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isStream())
		{
			Toast.makeText(this, getString(com.braralio.radio.R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && ringtoneType == 1)
		{
			Toast.makeText(this, com.braralio.radio.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}
	/**
	 * Type 4 maps to the alarm string, 1 to ringtone and 2 to notification sound; any other value
	 * throws IllegalArgumentException, and the callers here pass only 1, 2 or 4.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameResId;
		if (ringtoneType != 4) {
			switch (ringtoneType) {
				case 1:
					nameResId = com.braralio.radio.R.string.ringtone;
					break;
				case 2:
					nameResId = com.braralio.radio.R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else
			nameResId = com.braralio.radio.R.string.alarm_sound;

		return getString(nameResId);
	}
	private boolean canWriteSettings()
	{
		// From API 23 writing system settings needs the user's grant from a settings screen;
		// earlier versions report true.
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device
		// without a phone radio, returns false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Called with fetch results; the pending task and item are cleared at once and the UI work is
	 * posted to handler, which was created with the activity, so the dialog calls run on that
	 * handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		pendingTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before dialog 2 is shown, so the two never
					// overlap.
					removeDialog(3);

					// With no station info, or the ShoutcastInfo.empty() result compared by
					// reference, the title is the item title alone and the station section stays
					// empty, which hides it in onPrepareDialog.
					if (info == null || info == ShoutcastInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String nl = System.getProperty("line.separator");
						// Example: title "Song" and song title "Jazz FM" give "Song", a blank
						// line, then "Jazz FM".
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;

						// A nonzero status selects the online text; the lines that follow add
						// current and unique listeners, peak, maximum and bitrate, separated by
						// the platform line separator.
						String infoString = getString(info.status != 0 ? com.braralio.radio.R.string.metadata_status_online : com.braralio.radio.R.string.metadata_status_offline);
						infoString += nl;
                        infoString += (getString(com.braralio.radio.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        infoString += nl;
                        infoString += (getString(com.braralio.radio.R.string.metadata_peak_listeners, info.peakListeners));
                        infoString += nl;
                        infoString += (getString(com.braralio.radio.R.string.metadata_max_listeners, info.maxListeners));
                        infoString += nl;
                        infoString += (getString(com.braralio.radio.R.string.metadata_bitrate, info.bitrate));

                        trackInfoShoutcast = infoString;
					}

					// Artist, album and year are blanked here and the scroll position reset, so
					// dialog 2 opens at the top without those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewInfoHtml(item.uri);
				}
			});
		}
	}
	private boolean isNewInfoHtml(String url)
	{
		// A null URL gives false; otherwise true unless it equals lastInfoHtml.
		return url != null && !url.equals(lastInfoHtml);
	}
	private boolean cachedFileExists(String fileUrl)
	{
		// False while the cache service is unbound or the URL is empty; otherwise it checks for
		// the file at the path the service maps the URL to.
		return audioCacheService != null && fileUrl != null && fileUrl.length() > 0
				&& new File(audioCacheService.getFilePath(fileUrl)).exists();
	}
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument; the cancel
		// listener covers back presses and outside taps, so every way of leaving the dialog
		// reaches one of them.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	///////////////////////////////////////////////////////////////////////////
	//
	// Context menu
	//
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		playTrackAt(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Each entry encodes its action in the group id and carries the playlist position as its item
	 * id, which onContextItemSelected reads back; an invalid position produces an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, com.braralio.radio.R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(com.braralio.radio.R.string.audio_context_menu_title);

			// The ringtone entry also needs a phone radio, matching the check in
			// setAsRingtoneOrSound; the allow flags are fields set near the end of the class.
			if (ringtoneAllowed && hasTelephony())
				menu.add(MENU_GROUP_RINGTONE, position, 0, com.braralio.radio.R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(MENU_GROUP_NOTIFICATION, position, 0, com.braralio.radio.R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(MENU_GROUP_ALARM, position, 0, com.braralio.radio.R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(MENU_GROUP_SHARE, position, 0, com.braralio.radio.R.string.audio_context_menu_share);
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item id -1 would mean no position was attached, so such items go to super.
		int listIndex = item.getItemId();
		if (listIndex == -1)
			return super.onContextItemSelected(item);

		boolean handled = false;

		switch (item.getGroupId())
		{
		/////////////////////////////////////////////////////////////////////////////////////////////////////////////
		//
		// Set this track as the ringtone
		//
		case MENU_GROUP_RINGTONE:
			if (ringtoneAllowed)
			{
				// Ringtone, notification and alarm share one flow: if write-settings access is
				// present go straight to the storage-permission step, otherwise ask for settings
				// access first and continue in onActivityResult with request code 50.
				if (canWriteSettings())
					requestStoragePermissionAndSet(0x01, listIndex);
				else
					requestWriteSettingsPermission(0x01, listIndex);

				return true;
			}
			break;
		/////////////////////////////////////////////////////////////////////////////////////////////////////////////
		//
		// Set this track as the notification/message sound
		//
		case MENU_GROUP_NOTIFICATION:
			if (notificationAllowed)
			{
				if (canWriteSettings())
					requestStoragePermissionAndSet(0x02, listIndex);
				else
					requestWriteSettingsPermission(0x02, listIndex);

				return true;
			}
			break;
		/////////////////////////////////////////////////////////////////////////////////////////////////////////////
		//
		// Set this track as the alarm sound
		//
		case MENU_GROUP_ALARM:
			if (alarmAllowed)
			{
				if (canWriteSettings())
					requestStoragePermissionAndSet(0x03, listIndex);
				else
					requestWriteSettingsPermission(0x03, listIndex);

				return true;
			}
			break;
		/////////////////////////////////////////////////////////////////////////////////////////////////////////////
		//
		// Share this track.
		//
		case MENU_GROUP_SHARE:
			if (!shareAllowed)
				break;

			// Without a playlist or item a toast explains why, sendIntent stays null and the case
			// ends in a break.
			Intent sendIntent = null;
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(listIndex);
				if (selectedItem != null)
				{
					String text = describeTrack(selectedItem);
					// The station name stands in when the description comes back empty.
					if (text.length() == 0 )
						text = getString(com.braralio.radio.R.string.listening_to, StationNames.getName(this, appNameResId));

					sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				}
				else
					Toast.makeText(this, com.braralio.radio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, com.braralio.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			if (sendIntent != null) {
				startActivity(sendIntent);
				return true;
			}
			break;
		/////////////////////////////////////////////////////////////////////////////////////////////////////////////
		//
		// Show metadata
		//
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(listIndex);
				if (selectedItem != null)
				{
					boolean isStream = selectedItem.type.isStream();
					// Setting pendingTrackItem before showDialog(3) matters: onPrepareDialog for
					// dialog 3 reads it to choose and start the fetch.
					pendingTrackItem = selectedItem;
					showDialog(3);
				}
			}
			return true;
		/////////////////////////////////////////////////////////////////////////////////////////////////////////////
		//
		// Add track to downloads
		//
		case MENU_GROUP_DOWNLOAD: {
			// Download needs a cacheable, non-stream item. A bound cache service queues it
			// directly; otherwise the DOWNLOAD intent starts the service with AUTOPLAY false.
			if (playlist == null)
				break;
			AudioItem selectedItem = playlist.getItem(listIndex);
			if (selectedItem == null)
				break;
			if (!selectedItem.isCacheable() || selectedItem.type.isStream())
				break;

			if (audioCacheService != null)
			{
				audioCacheService.queueDownload(selectedItem.uri);
				return true;
			}
			else
			{
				Intent intent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.braralio.radio.extra.FROM_URI", selectedItem.uri);
				intent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
				startService(intent);
				return true;
			}
		}
		case MENU_GROUP_CANCEL_DOWNLOAD: {
			// Cancelling needs a bound cache service, since there is no intent fallback.
			if (playlist == null || audioCacheService == null)
				break;
			AudioItem selectedItem = playlist.getItem(listIndex);
			if (selectedItem == null)
				break;

			audioCacheService.cancelDownload(selectedItem.uri);

			return true;
		}
		case MENU_GROUP_DELETE: {
			if (playlist == null)
				break;
			AudioItem selectedItem = playlist.getItem(listIndex);
			if (selectedItem == null)
				break;

			// Deleting goes to the bound service when available, otherwise to a DELETE intent
			// started on the cache service.
			if (audioCacheService != null)
			{
				audioCacheService.deleteCache(selectedItem.uri);
				return true;
			}
			else
			{
				Intent intent = new Intent("com.braralio.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.braralio.radio.extra.FROM_URI", selectedItem.uri);
				startService(intent);
				return true;
			}
		}
		/////////////////////////////////////////////////////////////////////////////////////////////////////////////
		//
		// Play the track...
		//
		case 15:
		// Groups 14 and 15 both play the selected track through playTrackAt.
		case 14: {
			playTrackAt(listIndex);

			buildEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		////////////////////////////////////////////////////
		//
		// Download the track and play it when done
		//
		case 11: {
			// Download-then-play. A PLAY intent for AudioService carries the index, player type,
			// playlist id, manager prefix, optional title and a PendingIntent that reloads the
			// playlist file; it is wrapped in a PendingIntent and handed to the cache service with
			// the download request.
			boolean sentQuery = false;
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(listIndex);
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isStream())
				{
					// PendingIntents that differ only in extras are treated as the same, so each
					// gets a fresh code from IdGenerator to keep earlier ones from being matched
					// and reused.
					int requestCode = IdGenerator.next();

					Playlist aPlaylist = playlist;
					String title = selectedItem.title;

					Intent queryIntent = new Intent(
						"com.braralio.radio.audio.action.PLAY", null, this, AudioService.class);
					queryIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", listIndex);
					queryIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
					if (aPlaylist != null)
						queryIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", aPlaylist.id);
					queryIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio257965_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						queryIntent.putExtra("com.braralio.radio.extra.TITLE", title);

					// Intent that reloads the playlist
					Intent loadIntent = Radio257965_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);
					queryIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent caller = PendingIntent.getService(this, requestCode, queryIntent, 0);
					if (caller != null)
					{
						// The bound service is called directly; otherwise the DOWNLOAD intent
						// carries the URI, AUTOPLAY true and the PendingIntent.
						if (audioCacheService != null)
						{
							audioCacheService.download(selectedItem.uri, false, true, caller);
							sentQuery = true;
						}
						else
						{
							Intent intent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.braralio.radio.extra.FROM_URI", selectedItem.uri);	// Download this...
							intent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);	// and play the selected item...
							intent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", caller);
							startService(intent);
							sentQuery = true;
						}
					}
					else
					{
						Toast.makeText(this, com.braralio.radio.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}

			if (sentQuery) {
				buildEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		///////////////////////////////////////////
		//
		// PAUSE
		//
		case PLAYER_MENU_GROUP_PAUSE:
			// Pause and stop act only when the service plays this playlist and the row is its
			// current track; the intents reuse the service's own action strings.
			if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				return true;
			}
			break;
		//
		// STOP
		//
		case PLAYER_MENU_GROUP_STOP:
			if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				return true;
			}
			break;
		//
		// RESET
		//
		case PLAYER_MENU_GROUP_RESET: {
			// For the current track of this playlist the service is reset and the stored progress
			// for the row's URI set to 0; for any other row only the progress is zeroed, which
			// needs the cache service.
			if (audioService == null || playlist == null)
				break;

			if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				audioService.reset();

				if (audioCacheService != null)
					audioCacheService.setProgress(playlist.getUri(listIndex), 0);
				handled = true;
			}
			else if (audioCacheService != null)
			{
				audioCacheService.setProgress(playlist.getUri(listIndex), 0);
				handled = true;
			}

			if (handled) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					return true;
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}

		// Every case that breaks ends here, so a declined action is still reported as handled;
		// only item id -1 and unknown groups reach super.
		return true;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Options menu.
	//
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(com.braralio.radio.R.menu.radio_list_options_menu, menu);

	    // When sharing is visible the share item is pinned to the toolbar with its icon; otherwise
	    // it is removed from the inflated menu.
	    if (shareMenuVisible) {
	        MenuItem item = menu.findItem(com.braralio.radio.R.id.share);
	        if (item != null)
	        {
    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	            if (item != null)
	    		{
	        	   	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	   	item.setIcon(com.braralio.radio.R.drawable.ic_share_black_24dp);
	    	    }
	         }
	    }
	    else
	        menu.removeItem(com.braralio.radio.R.id.share);

		// The refresh item is kept only for expandable playlists. If showRefreshItem ran before
		// the menu existed, startProgressWhenReady makes the spinner expand now that
		// refreshMenuItem is known.
		if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.braralio.radio.R.id.refresh);
            if (startProgressWhenReady)
		        showRefreshItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(com.braralio.radio.R.id.refresh);
        }

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Preference first, then the playlist, then the service, then SEQUENTIAL. The stored value
		// must be a ShuffleMode constant name, which setShuffleMode writes with name(); valueOf
		// throws IllegalArgumentException for any other string.
		String saved = getPlayerPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}
	private boolean isPlayingOwnPlaylist()
	{
		// True only when the service is bound, a playlist exists and the service's playlist
		// matches it; most UI updates are gated on this.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Both the local and the service playlist get the mode so the setting holds whichever
		// instance plays next, and it is persisted so getPlaylistMode finds it first.
		if (playlist != null)
            playlist.shuffleMode = shuffleMode;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		// Store the setting...
		SharedPreferences mediaPrefs = getPlayerPrefs();
		if (mediaPrefs != null) {
			SharedPreferences.Editor editor = mediaPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the value is on disk before the toast shows.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
        	showToast(message);
	}
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service is told through setRepeatMode, while the local playlist's field is written
		// directly; the value is stored under "REPEAT_MODE" in the same preferences.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Store the setting...
    	SharedPreferences mediaPrefs = getPlayerPrefs();
    	if (mediaPrefs != null) {
    		SharedPreferences.Editor editor = mediaPrefs.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", repeatMode.name());
    			editor.commit();
    		}
    	}

    	if (message != null && message.length() > 0)
    		showToast(message);
	}
	private SharedPreferences getPlayerPrefs()
	{
		// A named preference file, unlike the per-activity getPreferences used for scroll and
		// playback state.
		return getSharedPreferences("com.braralio.radio.AudioActivity", MODE_PRIVATE);
	}
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored as "listIndex" and refreshAdapter scrolls back
			// to it; -1, meaning no row is fully visible, is saved as 0. Player state and current
			// index are added when a playlist exists.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1)
				firstVisiblePosition = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case com.braralio.radio.R.id.share: {
				String title = "";
				// Share text prefers the service's now-playing text, skipped when it is the
				// no_track placeholder, plus the current item's shareable URI; without a track it
				// describes the local current item, and an empty result becomes the station-name
				// text.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.braralio.radio.R.string.no_track)))
						title = getString(com.braralio.radio.R.string.listening_to, trackTitle);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (title.length() > 0)
							title += " ";
						title += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					title = describeTrack(playlist.getCurrentItem());

				if (title.length() == 0)
					title = getString(com.braralio.radio.R.string.listening_to, StationNames.getName(this, appNameResId));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case com.braralio.radio.R.id.shuffle_mode_on: {
				// The shuffle items leave handled false, so super.onOptionsItemSelected is also
				// consulted for them.
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case com.braralio.radio.R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case com.braralio.radio.R.id.repeat_mode_all: {
				// Repeat items act only when a playlist exists.
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case com.braralio.radio.R.id.repeat_mode_off: {
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case com.braralio.radio.R.id.repeat_mode_single: {
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case com.braralio.radio.R.id.stop: {
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			case com.braralio.radio.R.id.refresh: {
				// Save playlist and open status
				savePlaybackState();
				// Refresh the playlist from its source.
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			// This item only shows the no_current_track toast.
			case com.braralio.radio.R.id.goto_current_track: {
				Toast.makeText(this, com.braralio.radio.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

		}

		// True when handled here or by super, otherwise false.
		return handled ? true : super.onOptionsItemSelected(item) ? true : false;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_DELETE = 19;
	private static final int PLAYER_MENU_GROUP_PAUSE = 16;
	private static final int PLAYER_MENU_GROUP_STOP = 17;
	private static final int PLAYER_MENU_GROUP_RESET = 18;

	// Brings the cache state of the playlist's items in line with the files
	// on disk and with the audio service's current track.
	final class CacheSyncTask
		extends AsyncTask<Object,Object,Boolean>
	{
		/**
		 * Must be set before execute, since doInBackground reads the owner's playlist and services
		 * from the background thread.
		 */
		Radio257965 owner;

		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean anyProblemsFound = false;

			// Nothing is checked without a playlist and a bound cache service; the result is
			// whether any cache entry was changed.
			if (ownerPlaylist != null && owner.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// With the audio service bound the loop also corrects playing states; without it,
				// only the downloaded flag and DOWNLOADED state are reconciled.
				if (owner.audioService != null)
				{
					boolean isSameAsPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as
					// currentItem, and isCurrentItem is acted on only together with
					// isSameAsPlaylist.
					AudioItem currentItem = isSameAsPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					// The loop checks isCancelled on each item, so onStop's cancel stops it
					// between items.
					for (int i=0, end= owner.playlist.size(); i<end && !isCancelled(); ++i)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null)
							continue;

						String url = audioItem.uri;
						boolean isCurrentItem = audioItem.matches(currentItem);

						// Read the item from the cache...
						if (owner.audioCacheService.containsItem(url))
						{
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

							if (cacheItem.downloaded)
							{
								// A downloaded flag is cleared when caching is off or the file is
								// gone.
								if (!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName)))
								{
									owner.audioCacheService.setDownloaded(url, false);
									anyProblemsFound = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// If the item was marked as DOWNLOADED, make sure it still is...
								if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName))
									owner.audioCacheService.setDownloaded(url, true);
								else
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

								anyProblemsFound = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Items left QUEUED are queued again when auto-download is on and the
							// item is cacheable and not a stream.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isCacheable() && !audioItem.type.isStream())
									owner.audioCacheService.queueDownload(audioItem.uri);
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!isSameAsPlaylist || !isCurrentItem))
							{
								// The state says this item is playing, but it isn't the current track.
								owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								anyProblemsFound = true;
							}
						}

						// The current track gets STREAMING, PLAYING or PAUSED from the service;
						// when the service is in none of these states the item is left unchanged.
						if (isSameAsPlaylist && isCurrentItem)
						{
							CacheItem.CacheState cacheState;
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming())
									cacheState = CacheItem.CacheState.STREAMING;
								else
									cacheState = CacheItem.CacheState.PLAYING;
							}
							else if (owner.audioService.isPaused())
								cacheState = CacheItem.CacheState.PAUSED;
							else
								continue;

							owner.audioCacheService.setStatus(url, cacheState);
							anyProblemsFound = true;
						}
					}
				}
				else
				{
					for (int i=0, end= owner.playlist.size(); i<end && !isCancelled(); ++i)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null)
							continue;

						String url = audioItem.uri;
						if (!owner.audioCacheService.containsItem(url))
							continue;

						// Read the item from the cache...
						CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

						if (cacheItem.downloaded)
						{
							if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName))
								continue;
							owner.audioCacheService.setDownloaded(url, false);
						}
						else
						{
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								continue;
							// If the item was marked as DOWNLOADED, make sure it still is...
							if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName))
								owner.audioCacheService.setDownloaded(url, true);
							else
								owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
						}
						anyProblemsFound = true;
					}
				}
			}

			return anyProblemsFound;
		}

		@Override
		protected final void onCancelled()
		{
		}
		@Override
		protected final void onPostExecute(Boolean anyProblemsFound)
		{
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && anyProblemsFound && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Show a toast notification to the user.
	//
	private Toast toast = null;
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
	        // One Toast is reused so that rapid taps replace its text instead of queuing several
	        // toasts.
	        if (toast == null) {
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
	        	toast.setText(message);
	        	toast.show();
	        }
		}
	}
	// Hands a newly loaded playlist to the audio service, keeping the current
	// track if the service is already playing the same playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// The caller passes the field playlist itself, so in practice the identity check below
		// compares the service's list with newPlaylist.
		if (audioService != null && newPlaylist != null)
		{
			// A service with no playlist simply receives newPlaylist. One that plays a
			// non-matching playlist causes an early return, leaving the service untouched.
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				if (serviceList != playlist)
				{
					if (!serviceList.matches(newPlaylist))
						return;

                    int currentIndex = serviceList.getCurrentIndex();
                    // The service's index is trusted only if its item equals the service's current
                    // item. Example: the service list says index 3 but its current item is
                    // elsewhere, so the item is searched in newPlaylist by equality, then by URI,
                    // and set only when valid.
                    if (currentIndex == -1 || !serviceList.getItem(currentIndex).matches(audioService.getCurrentItem()))
                    {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null)
                        {
                        	currentIndex = newPlaylist.indexOf(trackItem);
                        	if (currentIndex == -1)
                        		currentIndex = newPlaylist.indexOfUri(trackItem.uri);
                        }
                        else
                        	currentIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
				}

				// The new list takes the service's player state so rows show the right status
				// immediately.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
		}
	}
	private PlaylistManagerReceiver playlistManagerReceiver;
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.braralio.radio.Radio257965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so the match is against the old
				// playlist; a service with no playlist also counts as playing ours.
				boolean isPlayingOurPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// A loaded playlist always starts with repeat OFF and the stored shuffle mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio257965_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Set up the adapter.
					refreshAdapter();

					// The loaded list is saved straight back through the manager, with the scroll
					// position restored by refreshAdapter just before.
					savePlaylist();

					if (isPlayingOurPlaylist) {
						audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
					}

					syncPlaybackUi();

					if (audioService != null && isPlayingOwnPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkController != null)
							blinkController.start();
					}
				}
			}
			else if ("com.braralio.radio.Radio257965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Generate the playlist from scratch...
				expandPlaylist();
			}
			else if ("com.braralio.radio.Radio257965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as LOADED but without a save, since expandPlaylist already asked
				// the manager to save after expanding; the refresh spinner is hidden even if no
				// playlist came back.
				boolean isPlayingOurPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio257965_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Set up the adapter.
					refreshAdapter();

					if (isPlayingOurPlaylist) {
						audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
					}
				}

				hideRefreshItem();
			}
			else if ("com.braralio.radio.Radio257965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.braralio.radio.Radio257965.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status =
					intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
				// The STATUS extra must be a PlaylistStatus constant name; only ERROR_EXPANDING
				// has an effect, hiding the refresh spinner.
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	private SetRingtoneReceiver setRingtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.braralio.radio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Ignore broadcasts unless the service is playing this activity's playlist.
			if (!isPlayingOwnPlaylist())
				return;

			// State changes update the title, buttons, blink timer, seek bar and time text, then
			// redraw the rows so each shows its status.
			if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action))
			{
 				String stateString = intent.getStringExtra("com.braralio.radio.extra.STATE");
 				intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlayerState constant name; valueOf throws for a null
				// or unknown value.
				switch (AudioService.PlayerState.valueOf(stateString))
				{
					case Preparing: {
						// Update the title
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						// Preparing already counts as playing for the buttons, so pause shows
						// while the stream buffers.
						updatePlayPauseButtons(true);

						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Update the display
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}
					case Playing: {
						syncPlaybackUi();
					    updatePlayPauseButtons(true);

					    if (blinkController != null && timeCurrentView != null) {
						    blinkController.stop();
						    timeCurrentView.setVisibility(View.VISIBLE);
					    }

					    break;
					}
					case Paused: {
					    updatePlayPauseButtons(false);

					    if (blinkController != null)
					    	blinkController.start();

					    break;
					}
					case Stopped: {
						// The seek bar may have been dropped in onStop, so Stopped looks it up
						// again before zeroing it.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(com.braralio.radio.R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");

					    updatePlayPauseButtons(false);

					    if (blinkController != null && timeCurrentView != null) {
						    blinkController.stop();
						    timeCurrentView.setVisibility(View.VISIBLE);
					    }

					    // A stopped player blanks the title unless the no_track placeholder is
					    // showing.
					    if (statusText != null && !statusText.equals(getString(com.braralio.radio.R.string.no_track)))
					    	setTrackTitle("");

					    break;
					}
					default: {
						break;
					}
				}

				// Update the list of audio items
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Both branches update the time text; the seek bar moves too when it is known.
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
			// Handle changed now-playing text
			else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track placeholder.
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(com.braralio.radio.R.string.no_track);
				else
				{
					if (audioService != null &&
							audioService.getState() == AudioService.PlayerState.Stopped)
					{
						// If stopped, show blank, unless no_track is already showing.
						if (statusText != null && !statusText.equals(getString(com.braralio.radio.R.string.no_track)))
							trackTitle = "";
					}
				}

				setTrackTitle(trackTitle);
			}
			else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			// Show playback errors in place of the track title
			else if ("com.braralio.radio.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");

				// Errors replace the title and statusText, so the message survives a rotation.
				if (message != null)
					setTrackTitle(message);
			}
		}
	}
	private void setTrackTitle(String useTitle)
	{
		// statusText is recorded even when the view cannot be found, so the text is still saved
		// with the instance state.
		statusText = useTitle;

		// Cache the text view so we don't have to find it later.
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(com.braralio.radio.R.id.track_title);
		if (trackTitleView != null)
	    	trackTitleView.setText(useTitle);
	}
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(com.braralio.radio.R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playing counts only while the service plays this playlist; exactly one of play and pause
		// is then visible.
		isPlaying = isPlaying && isPlayingOwnPlaylist() ? true : false;

		if (playButton == null)
		    playButton = (ImageButton)findViewById(com.braralio.radio.R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
		    pauseButton = (ImageButton)findViewById(com.braralio.radio.R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Set when a bind has been requested but not yet connected, so onStart does not bind again;
	 * cleared in onStop.
	 */
	private boolean bindRequested = false;
	private void syncPlaybackUi()
	{
		// Does nothing unless the service plays this playlist.
		if (audioService != null && isPlayingOwnPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int displayPosition = audioService.getPosition();
				// A position of -1 shows "0:00".
				setTimeText(displayPosition != -1 ? TimeFormatter.format(displayPosition) : "0:00");

				// This will start the next go-round...
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, 1000);
			}
			else
				setTimeText("0:00");

			// Button visibility follows the service's isPlaying, further gated on ownership inside
			// updatePlayPauseButtons.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// OnCreate
	//
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// Created before onStart, which registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.braralio.radio.R.string.Radio257965_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(com.braralio.radio.R.id.music_controls);
		if (controlsStub != null) {
			// With NO_ID as the inflated id, the inflated layout keeps the id from its own root
			// view instead of taking the stub's.
			controlsStub.setLayoutResource(com.braralio.radio.R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null)
				controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(com.braralio.radio.R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(com.braralio.radio.R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(com.braralio.radio.R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The layout must contain this RecyclerView; playTrackAt and the receivers use it without
		// a null check.
		recyclerView = (RecyclerView)findViewById(com.braralio.radio.R.id.recycler);
    	recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		////////////////////////////////////////////////////////////////
		if (appNameResId == -1)
			appNameResId = StationNames.getDefaultId(this);

		boolean loading = false;
		if (icicle != null)
		{
			// loading is true when the info dialog was showing or a fetch was pending; it makes
			// the playlist load below ask for a max age of 0.
			loading = icicle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = loading;
			lastInfoHtml = icicle.getString("LastBad7Html");

			pendingTrackItem = icicle.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				loading = true;

			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

			statusText = icicle.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");

        	needRefreshAction = icicle.getBoolean("NeedRefreshAction");
        	playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

    	Intent intent = getIntent();
    	// Intent extras are read only on first creation, so a rotation does not replay the
    	// auto-play request.
    	if (intent != null && icicle == null)
    	{
    		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

    		intent.getBooleanExtra("fromNotification", false);
    	}

    	autoPlayPending = false;

		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// file, and a fixed one is built here from the resource arrays and shown at once. When it
		// is loading, the flags are recomputed on a fresh start and the spinner shown if it is
		// expanding; the manager's broadcast delivers the playlist.
		if (!Radio257965_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				com.braralio.radio.R.array.Radio257965_track_types, com.braralio.radio.R.array.Radio257965_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours; 0 is passed while the info dialog was showing or
				// loading.
				requestPlaylistLoad(!showingTrackInfo && !loading ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander playlistExpander =
					new Playlist.PlaylistExpander(this);
				playlistExpander.folder = "Radio257965/radio_playlist_974051_650123_257965";
				Playlist.PlaylistExpander trackExpander = playlistExpander
					.addTracks(this, com.braralio.radio.R.array.Radio257965_track_files, com.braralio.radio.R.array.Radio257965_track_titles,
								com.braralio.radio.R.array.Radio257965_track_descriptions, com.braralio.radio.R.array.Radio257965_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();

				refreshAdapter();
			}
        }
        else
        {
        	if (icicle == null)
        		needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
        			com.braralio.radio.R.array.Radio257965_track_types, com.braralio.radio.R.array.Radio257965_track_files);
        	if (Radio257965_PlaylistManager.isExpanding(this))
        		showRefreshItem();
        }

		// Upon interacting with UI controls, delegate volume control adjustment
		// to the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(com.braralio.radio.R.id.contentAdLayout));

		// Handle rotation
        Display display = ((WindowManager)getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
    	// The rotation is stored in displayRotation.
    	if (display != null)
    		displayRotation = display.getRotation();

		// Applied last, once the controls have been inflated and their views can be found.
		applyToolbarColor(-1);
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(com.braralio.radio.R.id.contentAdLayout));
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to the activity an expandable playlist whose status is EXPANDED is expanded
		// again, and one whose status is SAVED is reloaded with a 24-hour max age.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Radio257965_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
				requestPlaylistLoad(86400000L);
		}
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set here and cleared in onPause.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// onDestroy
	//
	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled and the blink stopped; service unbinding already happened in
		// onStop, and only the reference is dropped here.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		if (blinkController != null)
		{
			blinkController.stop();
		}
		audioService = null;

		super.onDestroy();
	}
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Keys must match those read back in onCreate.
        if (pendingTrackItem != null)
        	savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
        	// The scroll offset is read from the live dialog so the description reopens at the
        	// same place.
        	View scrollView = trackInfoView.findViewById(com.braralio.radio.R.id.scrollview);
        	if (scrollView != null) {
	        	trackInfoScrollY = scrollView.getScrollY();
	        	savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the trackTitle
        savedInstanceState.putString("StatusText", statusText);
    }
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Track info dialogs
	//
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Managed dialogs are created once per id until removeDialog, while onPrepareDialog
			// runs before each showing, so dialog 2 is built empty here and filled there.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(com.braralio.radio.R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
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
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(com.braralio.radio.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog so the next showDialog(3)
				// builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Nothing is filled unless the info dialog is meant to be shown and its view exists.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			// The title falls back to track_has_no_title; every other section, with its heading
			// and divider, is shown only when its text is non-empty and hidden otherwise.
			TextView titleText = (TextView)trackInfoView.findViewById(com.braralio.radio.R.id.title_text);
			if (titleText != null)
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(com.braralio.radio.R.string.track_has_no_title));

			View artistHeading = trackInfoView.findViewById(com.braralio.radio.R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(com.braralio.radio.R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(com.braralio.radio.R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(com.braralio.radio.R.id.album_heading);
			View albumLine = trackInfoView.findViewById(com.braralio.radio.R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(com.braralio.radio.R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(com.braralio.radio.R.id.year_heading);
			View yearLine = trackInfoView.findViewById(com.braralio.radio.R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(com.braralio.radio.R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(com.braralio.radio.R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(com.braralio.radio.R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(com.braralio.radio.R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(com.braralio.radio.R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(com.braralio.radio.R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(com.braralio.radio.R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// Restore the scroll position once the dialog is laid out.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.braralio.radio.R.id.scrollview);
					if (scrollView != null) {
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
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		}
		else if (id == 3)
		{
			// Dialog 3 starts one fetch for pendingTrackItem: station info for streams, file
			// metadata for assets, and remote metadata otherwise. Each ends in showTrackInfo or in
			// a callback that removes this dialog and opens dialog 2.
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.type.isStream())
				{
					// A stream whose URL differs from lastInfoHtml gets a station query; otherwise
					// dialog 2 opens with empty station info.
					if (isNewInfoHtml(item.uri))
					{
						pendingTrackItem = item;
						StreamInfoTask.ResultListener shoutcastListener = new Radio257965StreamInfoListener(this, item);
						StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				pendingTrackItem = item;
				TrackInfoCallback metadataListener = new Radio257965TrackInfoCallback(this, item);
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					pendingTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "f" and uri "a.mp3" give "f/a.mp3"; with no folder the
						// uri is used as given.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException error) {
						// If the asset cannot be opened, the pending state is cleared and the
						// fallback is posted.
						error.printStackTrace();
						pendingTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Radio257965TrackInfoFallback(this, item));
						}
						return;
					}
				}

				RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
				pendingTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}

			// With no pending item there is nothing to fetch, so the progress dialog is removed and
			// the failure reported in a later message, after this prepare call has returned.
			if (handler != null) {
				handler.post(new Radio257965TrackInfoErrorToast(this));
			}
		}
	}
///////////////////////////////////////////////////////////////////////
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private void showRefreshItem()
	{
		// The flag is set first and cleared only once the action view has been expanded, so a
		// request is never lost.
		startProgressWhenReady = true;
		if (refreshMenuItem != null) {
			startProgressWhenReady = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
	private void hideRefreshItem()
	{
		startProgressWhenReady = false;
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	}
	///////////////////////////////////////////////////////////////////////////////////////
	private static String buildEventName()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
/////////////////////////////////////////////////////////////////////////////////////
	private void refreshAdapter()
	{
		// The first call creates the adapter, with this activity as its context and its click and
		// context-menu listener; later calls swap in the current playlist. Both then scroll to the
		// row saved by savePlaybackState.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this, playlist, com.braralio.radio.R.layout.audio_list_row_radio257965));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Auto-play starts only if the service is stopped or paused on another playlist. Either
		// way, the request is cleared once a service is bound.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
        	{
				boolean isPlayingThisOne = playlist.matches(audioService.getPlaylist());

				// Start this playlist if the service is stopped, or paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisOne))
					playTrackAt(autoPlayTrack);

				autoPlayTrack = -1;
        	}
			else if (autoPlayPending)
			{
				boolean isPlayingThisOne = playlist.matches(audioService.getPlaylist());

				// Start this playlist if the service is stopped, or paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisOne))
					playTrackAt(0);
			}
			else
				return;
			// Reached after either auto-play branch, so the request is cleared even when the
			// service state kept playback from starting.
			autoPlayPending = false;
		}
	}
	/**
	 * -1 means no request; set from the launching intent's "AutoPlayTrack" on first creation and
	 * consumed by whichever of the connection callback or refreshAdapter first finds both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;
	///////////////////////////////////////////////////////////////////////////////////////
	//
	// EXPAND AND PARSE THE PLAYLIST FROM THE PLAYLIST TEXT RESOURCE
	//
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		// The manager loads the saved file if it is younger than maxAgeMillis; the answer arrives
		// as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
		Intent serviceIntent = new Intent(
			"com.braralio.radio.Radio257965.PlaylistManager.action.LOAD", null, this, Radio257965_PlaylistManager.class);
		serviceIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		serviceIntent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent(
			"com.braralio.radio.Radio257965.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257965_PlaylistManager.class);

		// An expander carrying only folder, source, modes and owner is built and published as the
		// manager's current playlist; the track resource ids travel as extras, and the manager
		// reports PLAYLIST_EXPANDED or ERROR.
		Playlist.PlaylistExpander playlistExpander =
			new Playlist.PlaylistExpander(this);
		playlistExpander.folder = "Radio257965/radio_playlist_974051_650123_257965";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		Radio257965_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		serviceIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", com.braralio.radio.R.array.Radio257965_track_files);
		serviceIntent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", com.braralio.radio.R.array.Radio257965_track_titles);
		serviceIntent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.braralio.radio.R.array.Radio257965_track_descriptions);
		serviceIntent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.braralio.radio.R.array.Radio257965_track_types);
		serviceIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		serviceIntent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		showRefreshItem();
	}
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent(
			"com.braralio.radio.Radio257965.PlaylistManager.action.SAVE", null, this, Radio257965_PlaylistManager.class);
		serviceIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		// The current playlist is published to the manager's shared slot before the SAVE intent,
		// so the service saves this instance.
		Radio257965_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	///////////////////////////////////////////////////////////////////////////////////////////////
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Share items are offered by default; ringtone, notification and alarm items start disabled.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.braralio.radio.R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.braralio.radio.R.string.Radio257965_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	protected void onUserLeaveHint() {
	}
	private boolean retainedInstance;
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int displayRotation = -1;
	@Override
	protected void onPause()
	{
		super.onPause();

		// Scroll position and playback state are stored on each pause, so refreshAdapter can
		// restore them later.
		savePlaybackState();

		retainedInstance = false;
	}
	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio257965_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears the flags so onStart binds again; audioService is kept until onDestroy.
		if (serviceBound)
		{
			unbindService(playlistServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are found again after a restart, and the spinner is
		// collapsed.
		trackTitleView = null;
        seekBar = null;

		hideRefreshItem();
	}
	///////////////////////////////////////////////////////////////////////////////////////
	private final Handler handler = new Handler();
	/**
	 * Each tick reads the position, updates the seek bar and time text, and schedules itself 1000
	 * ms later only while playing, so the loop ends when playback stops; syncPlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int displayPosition = audioService.getPosition();
					if (displayPosition != -1) {
						seekBar.setProgress(displayPosition);
						setTimeText(TimeFormatter.format(displayPosition));
					}
					else {
						seekBar.setProgress(displayPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int displayPosition = audioService.getPosition();
					if (displayPosition != -1)
						setTimeText(TimeFormatter.format(displayPosition));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	private LocalBroadcastManager localBroadcastManager;
	///////////////////////////////////////////////////////////////////////////////////////
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
	{
		// Stores the request, then offers the system write-settings screen for this package; OK
		// opens it with request code 50, and cancel or any other button abandons the request.
		pendingPermissionRequest = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(com.braralio.radio.R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							writeSettingsIntent.setData(Uri.parse("package:com.braralio.radio"));
							startActivityForResult(writeSettingsIntent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingItemIndex = -1;
							break;
						default:
							pendingPermissionRequest = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingItemIndex = -1;
				}
			});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The screen's result code is ignored; canWriteSettings rechecks the grant, and when both
		// pending values are set the flow continues with the storage-permission step.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
					requestStoragePermissionAndSet(pendingPermissionRequest, pendingItemIndex);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	///////////////////////////////////////////////////////////////////////////////////////
	private static final String FILENAME_PLAYLIST = "Radio257965_playlist.json";
}
