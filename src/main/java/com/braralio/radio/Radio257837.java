/*
 * Shows one radio playlist in a RecyclerView under a bar of play, pause and stop buttons, and
 * drives playback through a bound AudioService and download caching through a bound
 * AudioCacheService. Loading, expanding and saving the playlist are sent to
 * Radio257837_PlaylistManager as service intents, and the results come back as local broadcasts
 * that PlaylistManagerReceiver turns into a new playlist object, which is then handed to the audio
 * service. Player state, position and now-playing text also arrive as local broadcasts, and
 * AudioServiceReceiver applies them to the controls bar only while the service is playing a
 * playlist that matches this one. Services are bound and the three receivers are registered in
 * onStart, then unbound and unregistered in onStop. The per-row context menu leads to track info,
 * fetched by async tasks behind a progress dialog, and to setting a track as ringtone,
 * notification or alarm sound after the write-settings and storage permissions are granted.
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

public class Radio257837 
	extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean debugEnabled = true;
	/**
	 * One checker shared by every instance; isParentReachable asks it whether the parent screen
	 * can be reached for this activity with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Lowercases the prefix at runtime, so the name built is "radio_event".
	 */
	private static String buildEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}
	
	// dialog ids
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog:
	 * TRACK_INFO_DIALOG shows the fetched details, and GETTING_TRACK_INFO_DIALOG is the spinner
	 * shown while a task fetches them.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	// request code used when asking for the write settings permission
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Set only when onToolbarSwatchReady gets a color other than -1, and painted onto the controls
	 * bar there.
	 */
	private int toolbarColor;
	/**
	 * Starts at -1 to mean "not set yet"; onCreate replaces it with
	 * StationNames.getDefaultId(this), and both share paths pass it to StationNames.getName when
	 * they have no track text.
	 */
	int accentColor = -1;
	
	/**
	 * Per-activity cache file; once the cache service connects, its entries are merged into the
	 * shared "audio_cache.dat" and the file is deleted.
	 */
	private static final String CACHE_NAME = "Radio257837_cache.dat";

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Inflated in onCreateDialog for TRACK_INFO_DIALOG, filled in onPrepareDialog, and read in
	 * onSaveInstanceState for the scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text; saved across recreation, restored by a posted
	 * scrollTo, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	
	/**
	 * The list on screen. It is replaced by manager broadcasts or built from resource arrays, and
	 * it may become the very object the audio service holds when the two match.
	 */
	private Playlist playlist;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored, and compared against the no_track string by the receivers.
	 */
	private String statusText;
	/**
	 * playlistExpandable says the playlist comes from the manager and a JSON file rather than
	 * straight from resources; pendingAutoPlay asks for track 0 to start once playlist and service
	 * are both ready.
	 */
	private boolean playlistExpandable, pendingAutoPlay;
	private CacheTask dialogTask;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;

	/**
	 * Ringtone kind (1 ringtone, 2 notification, 3 alarm) waiting on a permission round trip; -1
	 * means nothing is pending.
	 */
	private int requestCode = -1;
	/**
	 * Playlist position paired with requestCode; both are reset to -1 together on every refusal,
	 * cancel or completion.
	 */
	private int requestItem = -1;

	/**
	 * Remembers that the refresh indicator should run but the menu item did not exist yet;
	 * onCreateOptionsMenu reads it and starts the indicator.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether the refresh item stays in the options menu; true for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * The refresh menu item, or null when the menu has not been built or refresh was removed.
	 */
	private MenuItem refreshItem;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * True while the track info dialog is up; both its OK button and cancel clear it, and it is
	 * saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * A URL for which isNewTrackInfo answers false, so a live stream with that URL skips
	 * StreamInfoTask and shows empty Shoutcast info; saved under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * Track whose info is being fetched. It is parcelled into the saved state, and a non-null
	 * value on restore forces the playlist file to be reloaded.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Default colors have 0xdf alpha over white until applyThemeColors overwrites them.
	 */
	private int textColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * A single Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * serviceBound is set by onServiceConnected; serviceBinding is set as soon as bindService is
	 * called, so a second onStart does not bind twice while a connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Created on the thread that builds the activity, so runnables posted to it run on that thread
	 * after the current callback returns.
	 */
	private final Handler handler = new Handler();

    private boolean blinkVisible = false;
    /**
     * While paused, each tick flips the time view between visible and invisible; Preparing,
     * Playing and Stopped stop it and force the view back to visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
    	@Override
        public final void run()
        {
             if (currentTimeView != null)
             {
		        currentTimeView.setVisibility(blinkVisible ?
		            View.VISIBLE : View.INVISIBLE);
		        blinkVisible = !blinkVisible;
             }
        }
    });

	/**
	 * Polls the service position once a second and reposts itself only while the service reports
	 * playing, so the loop ends by itself on pause or stop; a position of -1 means none and shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					
					// Example: a position of 65000 goes to the seek bar as is and to
					// TimeFormatter.format for the text, while -1 resets the text to "0:00".
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					
					// Posting on the seek bar ties the next tick to that view; when the seek bar
					// is missing, the time view carries the loop instead.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					int pos = audioService.getPosition();
					
					if (pos != -1)
					{
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}			
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service object; the null checks below cover a
			// reference that has already been cleared.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			
			serviceBound = true;
			
			// Runs before the playlist is reconciled, so the display reflects the service as it
			// was when the connection came up.
			updateNowPlayingDisplay();

			// Resumes the blinking time view when the activity reconnects to a service that is
			// paused on this playlist.
			if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (progressBlinker != null)
				{
					progressBlinker.start();
				}
			}
			
			if (playlist != null && audioService != null)
			{
                Playlist p = audioService.getPlaylist();
                
                // When the service already holds a non-empty playlist that matches ours, this
                // activity adopts the service's object so both share one current index and state;
                // otherwise the service is given our playlist.
                if (p != null && p.size() != 0)
                {
                	// Check if playlist is equal to current one playing
					if (playlist.matches(p))
					{
						playlist = p;

						// 3 is the player type value that every play intent from this class also
						// carries.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
				        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				        if (adapter != null)
				        {
				            adapter.setPlaylist(p);
				        }
					}
                }
                else
                {
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 3;
            		audioService.setAutoPlay(false);
                }

				// A track index from the launching intent wins over pendingAutoPlay; both are
				// cleared so neither fires again on a later reconnect.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
					return;
				}

				if (pendingAutoPlay)
				{
					playTrack(0);
	                pendingAutoPlay = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;			
		}
	};
    
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
	
	private int rotation = -1;
	private int autoPlayTrack = -1;

	
	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			
			// The switch to the shared cache must come before the merge, so the entries of
			// CACHE_NAME land in "audio_cache.dat" before that file is deleted.
			audioCacheService.changeCache("audio_cache.dat");
			audioCacheService.mergeAndDelete(CACHE_NAME);
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Any cache dialog task is dropped along with the connection.
			cacheBound = false;
			dialogTask = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}

	/**
	 * Registered in onStart for the five manager actions; each result is applied to the activity's
	 * playlist, list and controls.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		public PlaylistManagerReceiver()
		{
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.braralio.radio.Radio257837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{				
				// Decided before the playlist field is replaced, so the service's playlist is
				// compared with the old list: true when the service has none or is already on this
				// list.
				boolean mustPlay = false;
				
				if (audioService != null)
				{
					// See if it has something playing
					Playlist p = audioService.getPlaylist();
					
					// If no playlist or the same playlist, prepare to play a song after loading
					if (p == null || p.matches(playlist))
					{
						mustPlay = true;
					}
				}

				// Loaded playlists always get repeat OFF, while shuffle comes from the stored
				// preference or its fallbacks in getPlaylistMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist p = Radio257837_PlaylistManager.getCurrentPlaylist();
				
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Carries the service's current index and state into the new object first, so
					// the adapter built next shows the right row as current.
					setPlaylistFromManager(playlist);
								
					updateTrackList(); // assign adapter to playlistView
					// Also publishes the loaded list as the manager's current playlist before
					// asking it to save.
					savePlaylistFile();
					
					// This branch hands the playlist to the service and sets its player type; it
					// does not send a play intent.
					if (mustPlay)
					{
						audioService.setPlaylist(playlist);							
						audioService.playerType = 3;
					}

					updateNowPlayingDisplay();

					// Restarts the paused-state blink, since the display was just redrawn for the
					// new list.
					if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
					}
				}
			}
			else if ("com.braralio.radio.Radio257837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved file could be loaded, the list is rebuilt by expanding the
				// resource arrays, which also starts the refresh indicator.
				refreshPlaylistFromManager();
			}
			else if ("com.braralio.radio.Radio257837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED except that nothing is saved here (the EXPAND
				// intent asked the manager to save) and the now-playing display is not redrawn.
				boolean mustPlay = false;
				
				if (audioService != null)
				{
					// See if it has something playing
					Playlist p = audioService.getPlaylist();
					
					// If no playlist or the same playlist, prepare to play a song after loading
					if (p == null || p.matches(playlist))
					{
						mustPlay = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist p = Radio257837_PlaylistManager.getCurrentPlaylist();
				
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					setPlaylistFromManager(playlist);								
					updateTrackList(); // assign adapter to playlistView
					
					if (mustPlay)
					{
						audioService.setPlaylist(playlist);							
						audioService.playerType = 3;
					}
				}
				
				// Runs even when the manager had no playlist, so the indicator never stays
				// spinning after an expand finishes.
				stopRefreshIndicator();
			}
			else if ("com.braralio.radio.Radio257837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Playlist has been saved
			}
			else if ("com.braralio.radio.Radio257837.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
				
				if (status != null)
				{
					// The extra must name a PlaylistStatus constant; valueOf throws
					// IllegalArgumentException on any other string.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
	
					switch (playlistStatus)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
	
					case ERROR_EXPANDING:
						// Only a failed expand has a visible effect: it stops the refresh
						// indicator started by refreshPlaylistFromManager.
						stopRefreshIndicator();
						return;
						
					default:
						return;
					}		
				}
			}
		}
	}
	
    /**
     * Registered in onStart for the two results that saveAudioAsRingtone leads to.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
 
        public SetRingtoneReceiver()
        {
        }
 
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Neither result needs any handling here
            if (!"com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.braralio.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	/**
	 * Applies player broadcasts to the controls bar and redraws the list after each state change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts are dropped while the service is playing some other playlist, so one
			// station's player never repaints another's controls.
			if (!isPlaybackActive())
			{
				return;
			}

			if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.braralio.radio.extra.STATE");
				intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must hold a PlayerState constant name; valueOf throws on null or
				// an unknown name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
				
				switch (playerState)
				{
				case Preparing:
				{					
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Passing true shows the pause button only while isPlaybackActive holds;
					// otherwise play stays visible.
					updatePlayPauseButtons(true);	// Set buttons for playing
				
					if (progressBlinker != null && currentTimeView != null)
					{
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					
					setTimeText("0:00");
					
					break;
				}
				
				case Stopped:
				{					
					// onStop clears seekBar, so it is looked up again before being reset to zero.
					if (seekBar == null)
	                {
	                    seekBar = (SeekBar) findViewById(R.id.seekbar);
	                }

	                if (seekBar != null)
					{
	                    seekBar.setProgress(0);
					}
	                
					setTimeText("0:00");

					updatePlayPauseButtons(false);
					
					if (progressBlinker != null && currentTimeView != null)
					{
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// Clears the title when it holds real track text; it is left alone when null
					// or already the no-track message.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					
					break;
				}

				case Playing:	
					updateNowPlayingDisplay();
					updatePlayPauseButtons(true);
					
					if (progressBlinker != null && currentTimeView != null)
					{
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					break;
					
				case Paused:
				{					
					updatePlayPauseButtons(false);
	
					if (progressBlinker != null)
					{
						// Paused starts the blink, and the next Preparing, Playing or Stopped
						// broadcast stops it.
						progressBlinker.start();
					}
					
					break;
				}
					
				default:
					break;
				}
				
				// Every state change redraws all rows so each row's state display follows the
				// player.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The same value feeds the seek bar and TimeFormatter.format, so both use the
					// service's position units.
					int seekPos = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				}
				else 
				{
					int seekPos = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes the no-track message. Example: the service is Stopped,
				// statusText is a song name and new text arrives, so the title is blanked instead
				// of showing text for a stopped player.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);					
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlayerState.Stopped && !(statusText == null || statusText.equals(getString(R.string.no_track))))
						{
							nowPlaying = "";
						}
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action))
			{
				// Do nothing here, we're using STATE_CHANGED instead
			}
			else if ("com.braralio.radio.broadcast.ERROR".equals(action))
			{
				// A message without text leaves the current title as it is.
				String message = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
				
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
		
	}

	/**
	 * Reconciles the cache service's records for every track with the files on disk and with what
	 * the player is doing, off the main thread; onPostExecute redraws the list only when a record
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Supplies the playlist and both services; the task reads them through this reference
		 * rather than the enclosing instance.
		 */
		Radio257837 owner;
		
	    @Override
	    protected final Object doInBackground(Object... notUsed)
	    {
	    	Playlist current = owner.playlist;
	    	boolean needUpdate = false;
	    			
			// With no playlist or no bound cache service there is nothing to reconcile, and the
			// result is false.
			if (current != null && owner.audioCacheService != null)
			{
	    		boolean cachingAllowed = CacheSettings.isCacheEnabled();
	    		boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

	    		if (owner.audioService != null)
	    		{
		    		// currentTrackIsPlaying means the service's playlist matches this one;
		    		// otherwise AudioItem.empty() stands in, and that is what track.matches
		    		// compares against below.
		    		boolean currentTrackIsPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentTrack = currentTrackIsPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
		    		int playlistSize = owner.playlist.size();
		    		
		    		for (int i = 0; i < playlistSize && !isCancelled(); i++)
		    		{
	        			AudioItem track = owner.playlist.getItem(i);
	
		    			if (track != null)
	        			{
	        				String trackUrl = track.uri;
	        				
	        				boolean currentTrackIsThisTrack = track.matches(currentTrack);
	        				
							if (owner.audioCacheService.containsItem(trackUrl))
	    					{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUrl);
	
								// A record marked downloaded whose file is gone, or any download
								// while caching is disabled, loses its downloaded flag.
								if (cacheItem.downloaded)
								{
									if (!(cachingAllowed && owner.cachedFileExists(owner.audioCacheService.getFilePath(trackUrl))))
									{
										// Clear downloaded status because the file no longer exists on file system
			        					owner.audioCacheService.setDownloaded(trackUrl, false);
										needUpdate = true;
									}
								}
			    				else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
			    				{
	        						if (cachingAllowed && owner.cachedFileExists(owner.audioCacheService.getFilePath(trackUrl)))
	        						{
	        							owner.audioCacheService.setDownloaded(trackUrl, true);
	        						}
	        						else
	        						{
										owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
	        						}
		        					
									needUpdate = true;
			    				}
								
			    				// cacheItem was fetched before the updates above; the state
			    				// checked here is read from that object.
			    				CacheItem.CacheState trackState = cacheItem.state;
	
	        					// With auto download on, queued records are sent to the download
	        					// queue again, except for items that are not cacheable or are live
	        					// streams.
	        					if (autoDownload && trackState == CacheItem.CacheState.QUEUED)
	    						{
	        						if (track.isCacheable() && !track.type.isLiveStream())
	    	    			    	{
	        							owner.audioCacheService.queueDownload(track.uri);
	        	    			    }
	    						}
	        					else if ((trackState == CacheItem.CacheState.PLAYING || trackState == CacheItem.CacheState.STREAMING) && (!currentTrackIsPlaying || !currentTrackIsThisTrack))
	    						{
	    							owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
	    							needUpdate = true;
	    						}
	    					}
		        				
							// Display status for the current track...
							if (currentTrackIsPlaying && currentTrackIsThisTrack)
							{
								// Example: the current track of a matching list while streaming
								// gets STREAMING, while playing a file gets PLAYING, while paused
								// gets PAUSED; a stopped player leaves the record untouched.
								if (owner.audioService.isPlaying())
	        					{
									if (owner.audioService.isStreaming())
									{
	            						owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
									}
									else
									{
		            					owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
									}
									needUpdate = true;
	        					}
	        					else if (owner.audioService.isPaused())
	        					{
	                				owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
									needUpdate = true;
	        					}
							}
	        			}
		    		}
	    		}
	    		else
	    		{
		    		// Without an audio service only the downloaded flag and the DOWNLOADED state
		    		// are reconciled; playing states are not touched.
		    		int playlistSize = owner.playlist.size();

		    		for (int i = 0; i < playlistSize && !isCancelled(); i++)
		    		{
	        			AudioItem track = owner.playlist.getItem(i);

		    			if (track != null)
	        			{
	        				String trackUrl = track.uri;

							if (owner.audioCacheService.containsItem(trackUrl))
	    					{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUrl);

								if (cacheItem.downloaded)
								{
									if (cachingAllowed && owner.cachedFileExists(owner.audioCacheService.getFilePath(trackUrl)))
									{
										// A downloaded record whose file is still there needs no
										// change, so the loop moves on without setting needUpdate.
										continue;
									}
		        					owner.audioCacheService.setDownloaded(trackUrl, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										// Records neither downloaded nor in state DOWNLOADED are
										// left alone.
										continue;
									}

	        						if (cachingAllowed && owner.cachedFileExists(owner.audioCacheService.getFilePath(trackUrl)))
	        						{
	        							owner.audioCacheService.setDownloaded(trackUrl, true);
	        						}
	        						else
	        						{
										owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
	        						}
								}

								needUpdate = true;
	    					}
	        			}
		    		}
	    		}
    		}
			
	    	// Boxed because the task's result type is Object; onPostExecute unboxes it again.
	    	return new Boolean(needUpdate);
	    }

	    @Override
	    protected final void onPostExecute(Object result)
	    {
	    	boolean needUpdate = (Boolean) result;

	    	// A cancelled task or a missing list view skips the redraw.
	    	if (!isCancelled() && needUpdate && owner.playlistView != null)
	    	{
	    		RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
	            if (adapter != null)
	            {
	        		adapter.notifyDataSetChanged();
	            }
	    	}	    	
	    }
	   
	    @Override
	    protected final void onCancelled()
	    {
	    }
		
	}

	@Override
	protected void setContentView()
	{
		// Inflates audio_main; the controls bar is a ViewStub inside it that onCreate inflates.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Names of the parent activities come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    
	/**
	 * -1 means no swatch color, and then the controls bar keeps its background.
	 */
	@Override
    protected void onToolbarSwatchReady(int color, int accentColor)
    {
		if (color != -1)
		{
			toolbarColor = color;
			
			LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsBar != null)
			{
				controlsBar.setBackgroundColor(toolbarColor);			
			}		
		}

    	// The parameter accentColor shadows the field of the same name; the field is not changed
    	// here, and the parameter becomes the text color.
    	applyThemeColors(accentColor);
    }
	
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio257837_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

	/**
	 * Builds the controls and list, restores saved state, then either loads the playlist through
	 * the manager or builds it from resources; services and receivers wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	

		broadcastManager = LocalBroadcastManager.getInstance(this);		
		
		setToolbarTitle(R.string.Radio257837_activity_title);
		
		final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null)
		{
			// With NO_ID as inflated id, the inflated view keeps the id from its own layout rather
			// than taking the stub's id.
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(ViewStub.NO_ID);
			
			if (controlStub.inflate() == null)
			{
				controlStub.setVisibility(View.GONE);
			}
		}
		
        // Set listeners for transport controls
		if (playButton == null)
        {
		    // Each button is looked up once and given this activity as its click listener; a
		    // missing button is skipped.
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

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
		// change.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			// Only an unset (-1) value is replaced.
			accentColor = StationNames.getDefaultId(this);
		}

		boolean statePanelVisible = false;
		
        if (savedInstanceState != null)
        {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null pending item means a track info fetch was in progress when the activity
            // was destroyed.
            if (pendingItem != null)
           	{
            	statePanelVisible = true;
           	}
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
    		// Restores the title text before any service broadcast arrives.
    		if (statusText != null)
    		{
    			setTrackTitle(statusText);
    		}

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
        	// Read only on a fresh start, so recreating the activity does not play the track
        	// again.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }

    	pendingAutoPlay = false;

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist and nothing is started here.
		if (!Radio257837_PlaylistManager.isLoadingOrExpanding(this))
        {        	
    		playlistExpandable = Playlist.isExpandable(this, R.array.Radio257837_track_types, R.array.Radio257837_track_files);

        	if (playlistExpandable)
            {
            	refreshNeeded = true;
            	// Load the playlist file, forcing a reload while track info is being shown
            	long maxAgeMilliSeconds = !showingTrackInfo && !statePanelVisible ? 86400000L : 0L;
                // 86400000 ms is one day. A restore with track info showing or a fetch in progress
                // passes 0 instead.
                loadPlaylistFile(maxAgeMilliSeconds);
            }
            else
            {
            	// Build the playlist from the resources directly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The asset folder is stored on the playlist and later prefixed to asset file
                // names in onPrepareDialog and in the ringtone service intent.
                expander.folder = "Radio257837/radio_playlist_974051_650123_257837";
                Playlist.PlaylistExpander resources = expander.addTracks(this, R.array.Radio257837_track_files, R.array.Radio257837_track_titles, R.array.Radio257837_track_descriptions, R.array.Radio257837_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.ownerClassName = getClass().getName();
				
                // Built here with repeat OFF and the stored shuffle mode, then handed straight to
                // the adapter with no manager round trip.
                playlist = resources.build();
	            updateTrackList();
            }
        }
        else
        {
    		if (savedInstanceState == null)
    		{
	    		// On a fresh start while the manager is busy, only the flags are set; the playlist
	    		// itself comes from the pending broadcast.
	    		playlistExpandable = Playlist.isExpandable(this, R.array.Radio257837_track_types, R.array.Radio257837_track_files);
	        	refreshNeeded = playlistExpandable;
    		}

			if (Radio257837_PlaylistManager.isExpanding(this))
    		{
				// An expand already running shows the indicator at once, or defers it until the
				// menu exists.
				startRefreshIndicator();
    		}
        }
        
        // Volume keys change the music stream while this activity has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
    	LinearLayout adlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    	AdHelper.loadContentAd(this, adlayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// Rotation is recorded once here.
			rotation = display.getRotation();
		}
		
		// -1 asks applyThemeColors to take the title color of the toolbar theme.
		applyThemeColors(-1);
	}
	
	/**
	 * Cancels any info fetch and stops the blinker before the activity goes away; the service is
	 * already unbound by onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }
        audioService = null;

		super.onDestroy();
	}
	
	/**
	 * True only with a service, a playlist and the service's playlist matching ours; most display
	 * updates and the previous and next buttons depend on it.
	 */
	private boolean isPlaybackActive()
	{
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Exactly one of play and pause is visible. Example: playPressed is true but the service is on
	 * another list, so play stays visible and pause is hidden.
	 */
	private void updatePlayPauseButtons(boolean playPressed)
	{			
    	boolean playPauseVisible = playPressed && isPlaybackActive();
    	
    	if (playButton == null)
    	{
        	playButton = (ImageButton) findViewById(R.id.play); 
    	}
        if (playButton != null)
        {
	    	if (playPauseVisible)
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
	        if (playPauseVisible)
	        {
	        	pauseButton.setVisibility(View.VISIBLE);
	        }
	        else
	        {
		    	pauseButton.setVisibility(View.GONE);
	        }
        }
	}
	
	/**
	 * statusText is stored before the view lookup so it is saved even when the layout has no title
	 * view.
	 */
	private void setTrackTitle(String title)
	{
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
	
	/**
	 * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE; scroll position and player
	 * state go to getPreferences(0) instead.
	 */
	private SharedPreferences getStatePreferences()
	{
		return getSharedPreferences("com.braralio.radio.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
    /**
     * Builds share text for one track. Example: title "Song", no album, artist "A" and year "1999"
     * give "Song (A, 1999)", followed by the URI when it is shareable; a track without a title
     * uses its URI; the result is then placed in the listening_to format.
     */
    private String describeNowPlaying(AudioItem track)
    {
        String title = "";
        if (track != null)
        {
            String audioTitle = track.title;
            if (audioTitle != null && audioTitle.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    title = audioTitle + " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }
                else
                {
                    title = audioTitle;
                }

				// The URI is appended only on the branch with a title; the no-title branch already
				// shows it.
				if (track.hasShareableUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += track.uri;
                }
            }
            else
            {
                String url = track.uri;
                if (url != null && url.length() > 0)
                {
                    title = track.uri;
                }
            }
        }

        // Even with a null track the result is the listening_to format with an empty title.
        title = getString(R.string.listening_to, title);

        return title;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read on every start, so a preference change applies after the activity returns.
		streamMode = PodcastPreferences.getPlayerType(this);
				
		// The START intent with player type 3 binds with BIND_AUTO_CREATE, creating the service
		// when needed; onServiceConnected finishes the setup.
		if (!serviceBound && !serviceBinding)
        {
			serviceBinding = true;
            Intent intent = new Intent(
                "com.braralio.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

		// The cache service is bound beside the audio service; cacheConnection takes it from there.
		if (!cacheBound)
		{
			// cacheBound is set by onServiceConnected, so a start that comes before the connection
			// binds again.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when null, and onStop unregisters and nulls
		// it, so every start pairs with exactly one registration.
		if (audioReceiver == null)
		{
	        IntentFilter filter_cache = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
			filter_cache.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter_cache.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
			filter_cache.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
			filter_cache.addAction("com.braralio.radio.broadcast.ERROR");
	        filter_cache.addCategory(Intent.CATEGORY_DEFAULT);
	
	        audioReceiver = new AudioServiceReceiver();
	
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter_cache);
			}		
		}

		if (ringtoneReceiver == null)
		{
	        IntentFilter filter_cache = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
	        filter_cache.addAction("com.braralio.radio.SetRingtoneService.ERROR");
	        filter_cache.addCategory(Intent.CATEGORY_DEFAULT);
	
	        ringtoneReceiver = new SetRingtoneReceiver();
	        
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter_cache);
			}		
		}
		

		if (playlistReceiver == null)
		{
	        IntentFilter filter_cache = new IntentFilter("com.braralio.radio.Radio257837.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter_cache.addAction("com.braralio.radio.Radio257837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter_cache.addAction("com.braralio.radio.Radio257837.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter_cache.addAction("com.braralio.radio.Radio257837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter_cache.addAction("com.braralio.radio.Radio257837.PlaylistManager.broadcast.ERROR");
	        filter_cache.addCategory(Intent.CATEGORY_DEFAULT);
	
	        playlistReceiver = new PlaylistManagerReceiver();
	        
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter_cache);
			}		
		}
		
		// onStop does not clear audioService, so right after a restart this may use the previous
		// reference until onServiceConnected replaces it.
		updateNowPlayingDisplay();
	}
	
	/**
	 * Refreshes title, time text and buttons from the service, and starts the once-a-second
	 * progress loop when the service is playing.
	 */
	private void updateNowPlayingDisplay()
	{
		// Update currently playing track text, position text, and play/pause button icon
		if (audioService != null && isPlaybackActive())
		{
			if (audioService.hasTrack())
	        {
	            // The title is only pushed when the view has not been looked up yet, which is the
	            // case after onStop or playTrack clear it.
	            if (trackTitleView == null)
	            {
	                setTrackTitle(audioService.getNowPlayingText());
	            }

                int position = audioService.getPosition();
                // -1 from the service means no position and is shown as "0:00".
                String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeText);

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
	        }
			else
			{
                setTimeText("0:00");
			}

			// Buttons follow the service's real playing state rather than the last broadcast.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then
	 * releases tasks, bindings and receivers, and drops cached views so they are looked up again
	 * after restart.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();

		if (playlistExpandable && !Radio257837_PlaylistManager.isSavingOrExpanding(this))
		{
		    savePlaylistFile();
		}
		
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound)
        {
            unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
        }
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			// The cache reference is cleared here, while audioService keeps its reference until
			// onDestroy.
			audioCacheService = null;
		}
        
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Forces setTrackTitle and the Stopped handler to look their views up again, since the
		// layout may change before the next start.
		trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
	}

	/**
	 * Stores the first fully visible row (-1 when no row is fully visible becomes 0), plus the
	 * player state name and current index, in the activity's own preferences; commit writes
	 * synchronously.
	 */
	private void savePlaybackState()
    {
		if (layoutManager != null)
		{
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor state = prefs.edit();
                if (state != null)
                {
	                state.putInt("listIndex", listIndex);
	                if (playlist != null)
	                {
	                	state.putString("playerState", playlist.playerState.name());
	                	state.putInt("currentTrack", playlist.getCurrentIndex());
	                }
	                state.commit();
                }
            }
		}
	}
	
	/**
	 * Collapses the action view when the item exists and clears the deferred flag in every case.
	 */
	private void stopRefreshIndicator()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		
		refreshInProgress = false;
	}
	
	private void startRefreshIndicator()
	{
		// Without a menu item yet, remember to start once the menu is built
		if (refreshItem != null)
		{
			// The action view has taken over, so the deferred flag is cleared.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		}
		else
		{
			// onCreateOptionsMenu sees this flag and calls back here once refreshItem exists.
			refreshInProgress = true;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
    	return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat items need a playlist; the shuffle items leave handled false, so the superclass also
	 * receives them after the mode is stored.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
			
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		case R.id.refresh:
			// The scroll position is saved before the expand replaces the list, so updateTrackList
			// can scroll back to it.
			savePlaybackState();
			refreshPlaylistFromManager();
			buildEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
			
		case R.id.share:
		{
            String text = "";

			// Share text prefers the service's now-playing text and URI, then the description of
			// the playlist's current item, then the station name.
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();

                // The no-track message is not shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                	text = getString(R.string.listening_to, title);
                }

                AudioItem track = audioService.getCurrentItem();

				if (track != null && track.hasShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += track.uri;
                }
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = describeNowPlaying(playlist.getCurrentItem());
            }

            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, StationNames.getName(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
			
			handled = true;
	        break;
		}

		case R.id.stop:
			if (audioService != null)
    		{
    			// The stop intent targets the service's concrete class with its own stop action
    			// string.
    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    		}

			handled = true;
	       	break;
	       	
		default:
			break;
		}	
			 	
		if (!handled)
		{
        	if (super.onOptionsItemSelected(item))
        	{
        		return true;
        	}
        	else
        	{
        		return false;
        	}
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Share becomes an always-shown action when enabled; refresh stays only for expandable
	 * playlists, and a deferred refresh indicator is started here once its item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
		{
			MenuItem act = menu.findItem(R.id.share);
	        if (act != null)
	        {
	            act.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (act != null)
		        {
		            act.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            act.setIcon(R.drawable.ic_share_black_24dp);
		        }
	        }
		}
        else
        {
            menu.removeItem(R.id.share);
        }

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			
			if (refreshInProgress)
			{
				startRefreshIndicator();
			}			
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Hands the inflater and menu to the superclass's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Item ids are playlist positions and group ids select the action: onCreateItemContextMenu
	 * adds groups 1 to 4 and 6, and groups 11 to 19 carry cache and playback actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId != -1)
		{
			int groupId = item.getGroupId();

			// Group 6 is track info and is handled after the switch.
			if (groupId != 6)
			{
				Intent shareIntent = null;
				boolean cacheChanged = false;

				// The label lets the inner switch break out of both switches, skipping the
				// analytics calls and ending at the final return true, while a plain break inside
				// the inner switch runs the analytics calls first.
				menuGroups:
				switch (groupId)
				{
				case 1:	// ringtone
					if (ringtoneEnabled)
					{
						// Sound settings need the system write-settings permission first, then
						// storage; the position travels as itemId through both requests.
						if (canWriteSettings())
						{
							ensureStoragePermission(1, itemId);
							return true;
						}
						requestWriteSettingsPermission(1, itemId);
						return true;
					}
					break;

				case 2:	// notification sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							ensureStoragePermission(2, itemId);
							return true;
						}
						requestWriteSettingsPermission(2, itemId);
						return true;
					}
					break;

				case 3:	// alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							ensureStoragePermission(3, itemId);
							return true;
						}
						requestWriteSettingsPermission(3, itemId);
						return true;
					}
					break;

				case 4:	// share
					if (shareEnabled)
					{
						if (playlist != null)
						{
							// itemId is the row position set by menu.add in
							// onCreateItemContextMenu.
							AudioItem selectedTrack = playlist.getItem(itemId);

							if (selectedTrack != null)
							{
				        		String text = describeNowPlaying(selectedTrack);
		                        String shareText = text.length() == 0
		                        		? getString(R.string.listening_to, StationNames.getName(this, accentColor)) : text;

		                        shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

						if (shareIntent != null)
						{
							startActivity(shareIntent);
							return true;
						}
					}
					break;

				default:
					switch (groupId)
					{
					case 11:	// download and play
					{
			            if (playlist != null)
			            {
			            	AudioItem selectedTrack = playlist.getItem(itemId);

			            	if (selectedTrack != null && selectedTrack.isCacheable() && !selectedTrack.type.isLiveStream())
			            	{
		        				// Fresh ids from IdGenerator keep each PendingIntent distinct, so
		        				// an older autoplay or load intent is not reused in its place.
		        				int autoplayEventId = IdGenerator.next();
		    					Playlist autoplayPlaylist = playlist;
		                		String title = selectedTrack.title;

		                		Intent autoplayIntent = new Intent("com.braralio.radio.audio.action.PLAY",
		                        		null, this, AudioService.class);
		                		autoplayIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", itemId);
		                		autoplayIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);

		                		if (autoplayPlaylist != null)
		                		{
		                			autoplayIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", autoplayPlaylist.id);
		                		}

		                		autoplayIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX",
		                				Radio257837_PlaylistManager.getActionPrefix());

								if (title != null && !title.isEmpty())
		    					{
		    						autoplayIntent.putExtra("com.braralio.radio.extra.TITLE", title);
		    					}

		    					// The load intent rides along so the service can reload this
		    					// playlist from its JSON file before playing the downloaded track.
		    					Intent loadIntent = Radio257837_PlaylistManager.createLoadIntent(this, "Radio257837_playlist.json");
		    					autoplayIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
		    							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

		    					PendingIntent autoplayPendingIntent = PendingIntent.getService(this, autoplayEventId, autoplayIntent, 0);

		    					if (autoplayPendingIntent != null)
		    					{
		    						if (audioCacheService != null)
		    						{
		    							// With a bound cache service the download is started
		    							// directly, and the autoplay intent fires when it
		    							// finishes; otherwise the same request goes out as a
		    							// DOWNLOAD intent.
		    							audioCacheService.download(selectedTrack.uri, false, true, autoplayPendingIntent);
		    							break;
		    						}

		           					Intent downloadIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD",
		           					        null, getApplicationContext(), AudioCacheService.class);
		           					downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", selectedTrack.uri);
		           					downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
		           					downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
		           					startService(downloadIntent);
		           					break;
		            			}

		    					// Reached only when PendingIntent.getService returned null.
		    					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		    					return true;
			            	}
			            }
			            break menuGroups;
					}

					case 12:	// queue download
					{
			            if (playlist != null)
			            {
			            	AudioItem selectedTrack = playlist.getItem(itemId);

			            	if (selectedTrack != null && selectedTrack.isCacheable() && !selectedTrack.type.isLiveStream())
			            	{
		                    	if (audioCacheService != null)
		                    	{
		                			audioCacheService.queueDownload(selectedTrack.uri);
		                			return true;
		            			}

		                		Intent downloadIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD",
		                		        null, getApplicationContext(), AudioCacheService.class);
		                		downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", selectedTrack.uri);
		                		downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
		            			startService(downloadIntent);
		            			return true;
			            	}
			            }
			            break menuGroups;
					}

					case 13:	// cancel download
					{
			            // Cancelling needs a bound cache service; there is no intent fallback.
			            if (playlist != null && audioCacheService != null)
			            {
			            	AudioItem selectedTrack = playlist.getItem(itemId);

			            	if (selectedTrack != null)
			            	{
								audioCacheService.cancelDownload(selectedTrack.uri);
								return true;
			            	}
			            }
			            break menuGroups;
					}

					case 14:
					case 15:	// play
						// Plays the row through playTrack, then falls through to the analytics
						// calls.
						playTrack(itemId);
						break;

					case 16:	// pause
			            // Only the row that is the current track of the service's playlist can be
			            // paused; other rows end at the final return true with no effect.
			            if (audioService != null && playlist != null
			            		&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
			            {
		            		audioService.playerType = 3;
		                    audioService.setAutoPlay(false);
		                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
			            }
						break menuGroups;

					case 17:	// stop
			            if (audioService != null && playlist != null
			            		&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
			            {
		            		audioService.playerType = 3;
		                    audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
			            }
						break menuGroups;

					case 18:	// rebuild track cache
			            if (audioService != null && playlist != null)
						{
			                // For the playing track the player is reset before its cached progress
			                // goes to zero; for any other row only the progress is reset.
			                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
			                {
			            		audioService.playerType = 3;
			                    audioService.setAutoPlay(false);
			            		audioService.reset();

			            		if (audioCacheService != null)
			            		{
			            			audioCacheService.setProgress(playlist.getUri(itemId), 0);
			            		}
			            		cacheChanged = true;
			                }
			                else if (audioCacheService != null)
			                {
		                    	audioCacheService.setProgress(playlist.getUri(itemId), 0);
								cacheChanged = true;
			                }

			    			if (cacheChanged)
			    			{
			                    // Returns here only when an adapter exists; otherwise control
			                    // leaves through break menuGroups, which also returns true.
			                    RecyclerView.Adapter adapter = playlistView.getAdapter();
			                    if (adapter != null)
			                    {
			                        adapter.notifyDataSetChanged();
			                        return true;
			                    }
			    			}
			            }
			    		break menuGroups;

					case 19:	// clear track cache
					{
			        	if (playlist != null)
			        	{
			            	AudioItem selectedTrack = playlist.getItem(itemId);

							if (selectedTrack != null)
				        	{
								if (audioCacheService != null)
				            	{
									// A bound cache service deletes directly; otherwise a DELETE
									// intent starts the service to do it.
									audioCacheService.deleteCache(selectedTrack.uri);
									return true;
				        		}

			           			Intent deleteIntent = new Intent("com.braralio.radio.AudioCache.action.DELETE",
			           			        null, getApplicationContext(), AudioCacheService.class);
			           			deleteIntent.putExtra("com.braralio.radio.extra.FROM_URI", selectedTrack.uri);
			           			startService(deleteIntent);
			           			return true;
				    		}
			        	}
						break menuGroups;
					}

					default:
						// Unknown groups go to the superclass.
						return super.onContextItemSelected(item);
					}

					buildEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			else if (playlist != null)
			{
				// Track info
				AudioItem selectedTrack = playlist.getItem(itemId);

				if (selectedTrack != null)
				{
					selectedTrack.type.isLiveStream();
					// onPrepareDialog for GETTING_TRACK_INFO_DIALOG reads pendingItem and starts
					// the fetch.
					pendingItem = selectedTrack;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}

			return true;
		}

		// An item id of -1 is not a playlist row and goes to the superclass.
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// Saving on every pause keeps the list position even when the activity is killed before
		// onStop.
		savePlaybackState();
		
		configChanging = false;
	}

	/**
	 * Only expandable playlists react: an EXPANDED status starts a new expand, and a SAVED status
	 * reloads the file with a one-day age limit.
	 */
	@Override
	protected void onRestart() 
	{	
		super.onRestart();		
		
		if (playlistExpandable)
    	{
			AdHelper.refresh();
			
	        PlaylistStatus status = Radio257837_PlaylistManager.getStatus(this);
	        if (status == PlaylistStatus.EXPANDED)
	        {
	        	refreshPlaylistFromManager();
	        	return;
	        }

	        if (status == PlaylistStatus.SAVED)
	        {
                loadPlaylistFile(86400000L);
	        }
    	}
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change; onPause sets it back to false.
		configChanging = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Each key written here is read back in onCreate under the same name.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
        
        if (pendingItem != null)
        {
        	state.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        state.putString("LastBad7Html", lastBadHtml);
		
    	state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null)
        {
    		// The scroll position is read from the live dialog only while it is showing; otherwise
    		// the last stored value is saved.
    		View view = trackInfoView.findViewById(R.id.scrollview);
	        if (view != null)
	        {
	        	trackInfoScrollY = view.getScrollY();
	        	state.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
        }
    	
    	state.putString("TrackInfoTitle", trackInfoTitle);
    	state.putString("TrackInfoAlbum", trackInfoAlbum);
    	state.putString("TrackInfoArtist", trackInfoArtist);
    	state.putString("TrackInfoYear", trackInfoYear);
    	state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	state.putString("TrackInfoDescription", trackInfoDescription);
		
	    state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    	state.putBoolean("NeedRefreshAction", refreshNeeded);
    	state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	state.putString("StatusText", statusText);
	}

	/**
	 * Transport buttons: play, pause and stop always go to the service when it exists, while
	 * previous and next go to the service only during active playback and otherwise just move the
	 * local index.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view != null)
	    {
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null) 
				{
					// The service is given this playlist before the play intent, so the intent's
					// track index refers to it; without a playlist the index is 0.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", currentTrack);
					playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) 
			{
				if (audioService != null) 
				{				
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
	        }
			else if (id == R.id.stop)
			{
				if (audioService != null) 
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
	        else if (id == R.id.prev) 
			{
	        	if (isPlaybackActive())
	            {
        			Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		            startService(prevIntent);
	        	}
	        	else
	        	{
	        		if (playlist != null)
	        		{
	        			// Without active playback only the local index moves, and the list is
	        			// redrawn to mark the new current row.
	        			playlist.previous();

	        	        RecyclerView.Adapter adapter = playlistView.getAdapter();
	        	        if (adapter != null)
	        	        {
	        	            adapter.notifyDataSetChanged();
	        	        }		
	        		}
	        		else
	        		{
		                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
	        	}
	        }
			else if (id == R.id.next)
			{
            	if (isPlaybackActive())
                {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                	if (playlist != null)
                	{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

					    RecyclerView.Adapter adapter = playlistView.getAdapter();
					    if (adapter != null)
					    {
					        adapter.notifyDataSetChanged();
					    }		
	        		}
	        		else
	        		{
		                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
            	}
			}
			else if (id == R.id.indicator_repeat)
			{
				switch (Playlist.RepeatMode.OFF)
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
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles against the stored mode (or its fallbacks), not against the playlist
				// field directly.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
		            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
		            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
	    }
	}
	
	/**
	 * Fills the track info dialog from the trackInfo fields, or starts the fetch for the progress
	 * dialog.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	
        if (id == TRACK_INFO_DIALOG)
        {
        	if (showingTrackInfo && trackInfoView != null)
  	        {
            	TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
    	        if (title != null)
    	        {
	    	        // An empty or null title shows the track_has_no_title string.
	    	        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
    	        }
    	        
    	        View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
    	        View artistLine = trackInfoView.findViewById(R.id.artist_line);
    	        TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
    	        // Each section (artist, album, year, Shoutcast, description) shows its header,
    	        // divider and text only when its string is non-empty, and hides all three
    	        // otherwise.
    	        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
    	        	if (artistHeader != null)
    	        	{
        	        	artistHeader.setVisibility(View.VISIBLE);  
    	        	}
    	        	if (artistLine != null)
    	        	{
        	            artistLine.setVisibility(View.VISIBLE);
    	        	}
    	        	if (artist != null)
    	        	{
	                    artist.setText(trackInfoArtist);
	                    artist.setVisibility(View.VISIBLE);
    	        	}
                }
                else
                {
    	        	if (artistHeader != null)
    	        	{
                	    artistHeader.setVisibility(View.GONE);
    	        	}               
    	        	if (artistLine != null)
    	        	{
                	    artistLine.setVisibility(View.GONE);
    	        	}
    	        	if (artist != null)
    	        	{
                	    artist.setVisibility(View.GONE);
    	        	}
                }

    	        View albumHeader = trackInfoView.findViewById(R.id.album_heading);
    	        View albumLine = trackInfoView.findViewById(R.id.album_line);
    	        TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
    	        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
    	        	if (albumHeader != null)
    	        	{
        	        	albumHeader.setVisibility(View.VISIBLE);
    	        	}
    	        	if (albumLine != null)
    	        	{
        	            albumLine.setVisibility(View.VISIBLE);
    	        	}
    	        	if (album != null)
    	        	{
	                    album.setText(trackInfoAlbum);
	                    album.setVisibility(View.VISIBLE);
    	        	}
                }
                else
                {
    	        	if (albumHeader != null)
    	        	{
                	    albumHeader.setVisibility(View.GONE);
    	        	}
    	        	if (albumLine != null)
    	        	{
                	    albumLine.setVisibility(View.GONE);
    	        	}
    	        	if (album != null)
    	        	{
                	    album.setVisibility(View.GONE);
    	        	}
                }

    	        View yearHeader = trackInfoView.findViewById(R.id.year_heading);
    	        View yearLine = trackInfoView.findViewById(R.id.year_line);
    	        TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
    	        if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
    	        	if (yearHeader != null)
    	        	{
        	        	yearHeader.setVisibility(View.VISIBLE);
    	        	}
    	        	if (yearLine != null)
    	        	{
        	            yearLine.setVisibility(View.VISIBLE);
    	        	}
    	        	if (year != null)
    	        	{
	                    year.setText(trackInfoYear);
	                    year.setVisibility(View.VISIBLE);
    	        	}
                }
                else
                {
    	        	if (yearHeader != null)
    	        	{
                	    yearHeader.setVisibility(View.GONE);
    	        	}
    	        	if (yearLine != null)
    	        	{
                	    yearLine.setVisibility(View.GONE);
    	        	}
    	        	if (year != null)
    	        	{
                	    year.setVisibility(View.GONE);
    	        	}
                }
    	        
    	        View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
    	        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    	        TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    	        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
    	        	if (shoutcastHeader != null)
    	        	{
        	        	shoutcastHeader.setVisibility(View.VISIBLE);
    	        	}
    	        	if (shoutcastLine != null)
    	        	{
        	            shoutcastLine.setVisibility(View.VISIBLE);
    	        	}
    	        	if (shoutcast != null)
    	        	{
	                    shoutcast.setText(trackInfoShoutcast);
	                    shoutcast.setVisibility(View.VISIBLE);
    	        	}
                }
                else
                {
    	        	if (shoutcastHeader != null)
    	        	{
                	    shoutcastHeader.setVisibility(View.GONE);
    	        	}
    	        	if (shoutcastLine != null)
    	        	{
                	    shoutcastLine.setVisibility(View.GONE);
    	        	}
    	        	if (shoutcast != null)
    	        	{
                	    shoutcast.setVisibility(View.GONE);
    	        	}
                }
    	        
    	        View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
    	        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    	        TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
    	        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
    	        	if (descriptionHeader != null)
    	        	{
        	        	descriptionHeader.setVisibility(View.VISIBLE);
    	        	}
    	        	if (descriptionLine != null)
    	        	{
        	            descriptionLine.setVisibility(View.VISIBLE);
    	        	}
    	        	if (description != null)
    	        	{
	                    description.setText(trackInfoDescription);
	                    description.setVisibility(View.VISIBLE);
	                    
        	            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

        	            // Restore the previous scroll position once laid out
        	            if (scrollView != null)
                        {
        	                // Posted so the scroll runs after the dialog has laid out the text;
        	                // scrolling earlier would be clamped to the height before layout.
        	                scrollView.post(new Runnable()
        	                {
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
    	        	if (descriptionHeader != null)
    	        	{
                	    descriptionHeader.setVisibility(View.GONE);
    	        	}
    	        	if (descriptionLine != null)
    	        	{
                	    descriptionLine.setVisibility(View.GONE);
    	        	}
    	        	if (description != null)
    	        	{
                	    description.setVisibility(View.GONE);
    	        	}
                }
  	        }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG)
        {
        	final AudioItem item = pendingItem;

        	if (item != null)
        	{
            	// Live streams get Shoutcast data from StreamInfoTask, unless isNewTrackInfo
            	// rejects the URL; then the dialog shows with empty stream info.
            	if (item.type.isLiveStream())
				{
            		if (isNewTrackInfo(item.uri))
            		{
            			pendingItem = item;

            			StreamInfoTask.ResultListener streamListener = new Radio257837StreamInfoListener(this, item);

            			StreamInfoTask streamTask = new StreamInfoTask(streamListener);
            			pendingTask = streamTask;
            			streamTask.execute(new String[] { item.uri });
            			return;
            		}

            		showTrackInfo(item, ShoutcastInfo.empty());
            		return;
				}

            	pendingItem = item;

            	TrackInfoCallback listener = new Radio257837TrackInfoCallback(this, item);

				// Asset tracks are read from the APK through an AssetInfoTask; other tracks go to
				// a RemoteInfoTask with their URI.
				if (item.isAsset())
				{								
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					pendingTask = assetTask;

            		try
					{
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "F" and uri "a.mp3" open "F/a.mp3"; a null or empty
						// folder opens "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
				        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
				        return;
					}
            		catch (IOException ex)
					{
            		    ex.printStackTrace();
    		    		// On an IOException the pending state is cleared and a fallback is posted,
    		    		// so the task never starts.
    		    		pendingTask = null;
    		    		pendingItem = null;

    		    		if (handler != null)
    		    		{
            	            handler.post(new Radio257837TrackInfoFallback(this, item));
    	    			}
    		    		return;
					}
				}

        		RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
        		pendingTask = remoteTask;
    	        remoteTask.execute(new String[] { item.uri });
    	        return;
	        }

            // With no pending item, the progress dialog is removed and a toast says the track info
            // is unavailable. The removal is posted so it runs after onPrepareDialog returns.
            if (handler != null)
			{
                // Nothing pending reaches here, for example after recreation with the fetch
                // already finished.
                handler.post(new Radio257837TrackInfoErrorToast(this));
			}
        }
    }

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
				// its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				return new android.support.v7.app.AlertDialog.Builder(this)
				    .setCancelable(true)
		  			.setView(trackInfoView)
		  			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) 
						{
		  					showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
		  					showingTrackInfo = false;
						}
					})
					.create();
			}
			
			case GETTING_TRACK_INFO_DIALOG:
	        {		        	
	        	ProgressDialog progress = new ProgressDialog(this);
	            progress.setMessage(getString(R.string.getting_track_info));
	            progress.setIndeterminate(true);
	            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
	            {
                    @Override
	                public final void onCancel(DialogInterface dialogInterface)
	                {
                        // Only when a task is running is it cancelled and the dialog removed, so
                        // it is created fresh next time.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;                            
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
	                }
	            });
	            
	            return progress;
	        }
			
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Package-private; the info listeners created in onPrepareDialog are given this activity.
	 * Pending state is cleared at once, and the dialog swap is posted to the handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		pendingTask = null;
		pendingItem = null;
		
        if (handler != null)
        {
	        handler.post(new Runnable()
	        {
	        	@Override
	            public final void run()
	            {
    				removeDialog(GETTING_TRACK_INFO_DIALOG);
    				setTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
        	    	showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					// Called after the dialog is shown; its boolean result is not used.
					isNewTrackInfo(item.uri);
	            }
	        });
        }
	}

	/**
	 * ShoutcastInfo.empty() is compared by identity and acts as the "no stream data" marker,
	 * giving a plain title and an empty Shoutcast section.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
	{
		String description;

    	if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
    	{
            String nl = System.getProperty("line.separator");

            if (shoutcastInfo.getSongTitle().length() > 0)
            {
                // Example: title "Station" and song "Tune" give "Station", a blank line, then
                // "Tune".
                trackInfoTitle = item.title + nl + nl + shoutcastInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Any non-zero status counts as online.
            String status = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners));
            String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners));
            String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners));
            String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));

            description = status + nl + currentListeners + nl + peakListeners + nl + maxListeners + nl + bitrate;
    	}
    	else
    	{
    		trackInfoTitle = item.title;
    		description = "";
    	}

    	trackInfoShoutcast = description;
    	// Only title, Shoutcast text and description come from the item here; artist, album and
    	// year are set to empty strings.
    	trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
	}

    /**
     * The same listener serves both buttons; the listeners passed in switch on the button id to
     * tell OK from cancel.
     */
    private void showConfirmDialog(String title, 
			DialogInterface.OnClickListener positive,
			DialogInterface.OnCancelListener onCancellistener)
	{
    	new android.support.v7.app.AlertDialog.Builder(this)
    		.setMessage(title)
    		.setPositiveButton(android.R.string.ok, positive)
    		.setNegativeButton(android.R.string.cancel, positive)
			.setOnCancelListener(onCancellistener)
    		.create()
    		.show();
	}
    
	/**
	 * False for a null URL or for the URL stored in lastBadHtml; true for any other.
	 */
	private boolean isNewTrackInfo(String url) {
		if (url != null && !url.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * False without a bound cache service or with a null or empty path; otherwise the path is
	 * resolved through the cache service and checked on disk.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Negative positions are ignored; the analytics calls follow a play.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item uses the row position as its id, so onContextItemSelected can find the track; the
	 * track info item is added only for a non-null track.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);			
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, since a device without a phone has no
			// ringtone to set.
			if (ringtoneEnabled && isPhoneAvailable())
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

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Stores the pending kind and position, then asks the user before opening the system
	 * write-settings screen for this package; the answer returns to onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int filesResId, final int position)
	{
        this.requestCode = filesResId;
        this.requestItem = position;
		 
		String title = getString(R.string.write_settings_permission_request);
		
		DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int pos)
			{
				 switch (pos)
			    {
			    case DialogInterface.BUTTON_POSITIVE:
			    	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			    	intent.setData(Uri.parse("package:com.braralio.radio"));
			    	startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
			    	break;
			    	
			    case DialogInterface.BUTTON_NEGATIVE:
				default:
	                Radio257837.this.requestCode = -1;
	                Radio257837.this.requestItem = -1;
		    	}
			}
		};
		
		DialogInterface.OnCancelListener onCancellistener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
                Radio257837.this.requestCode = -1;
                Radio257837.this.requestItem = -1;
			}
		};
		
        showConfirmDialog(title, positive, onCancellistener);
	}

    /**
     * Before Android M the permission is granted at install, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
    	boolean hasPermission = true;
    	
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
        	hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    private boolean isPhoneAvailable()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone being available.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
	/**
	 * On return from the settings screen, permission is checked again; when granted, the stored
	 * kind and position continue to the storage check, and otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_REQUEST:
				{
					if (canWriteSettings())
					{
						if (this.requestCode != -1 && this.requestItem != -1)
						{
							ensureStoragePermission(this.requestCode, this.requestItem);
						}
					}
					else
					{
		                this.requestCode = -1;
		                this.requestItem = -1;
					}
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Request codes 1 to 3 are the ringtone kinds passed by ensureStoragePermission; requestItem
	 * is read before the pending state is cleared below for every code.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                saveAudioAsRingtone(requestItem, RingtoneManager.TYPE_RINGTONE);
            }

            break;

        case 2:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                saveAudioAsRingtone(requestItem, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;

        case 3:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                saveAudioAsRingtone(requestItem, RingtoneManager.TYPE_ALARM);
            }

            break;
            
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        this.requestCode = -1;
        this.requestItem = -1;
    }

	/**
	 * With storage already granted, the sound is saved at once; otherwise a rationale dialog or a
	 * direct system request follows, using the ringtone kind as the request code.
	 */
	private void ensureStoragePermission(final int filesResId, final int position)
	{
        this.requestCode = filesResId;
        this.requestItem = position;

    	if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
             	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int pos)
					{
						 switch (pos)
					    {
					    case DialogInterface.BUTTON_POSITIVE:
					    	ActivityCompat.requestPermissions(Radio257837.this,
	                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio257837.this.requestCode);
					    	break;
					    	
					    case DialogInterface.BUTTON_NEGATIVE:
						default:
			                Radio257837.this.requestCode = -1;
			                Radio257837.this.requestItem = -1;
				    	}
					}
				};
				
				DialogInterface.OnCancelListener onCancellistener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
		                Radio257837.this.requestCode = -1;
		                Radio257837.this.requestItem = -1;
					}
				};
				
				String title = getString(R.string.file_save_permission_request);		
                showConfirmDialog(title, dialogClickListener, onCancellistener);
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, filesResId);
            // The grant result arrives in onRequestPermissionsResult, which performs the save.
            return;
        }

        switch (filesResId)
        {
        case 1:
            saveAudioAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            saveAudioAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            saveAudioAsRingtone(position, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        // Cleared only after a direct save; the request branches above keep the values for the
        // callbacks.
        requestCode = -1;
        requestItem = -1;
    }
    
    /**
     * Maps RingtoneManager types to display names and throws for any other type.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
		String name = "";
		
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
    }

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
	 * a phone for the ringtone type only; the first failure shows a toast and stops.
	 */
	private void saveAudioAsRingtone(int currentTrack, int ringtoneType)
    {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem selectedItem = playlist.isValidIndex(currentTrack) ? playlist.getItem(currentTrack) : null;

		if (selectedItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (selectedItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The service saves the sound in the background and reports back by broadcast
		Intent intent = new Intent(this, SetRingtoneService.class);
		// The folder travels with the item so the service can locate asset files.
		intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
		intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
    }

	/**
	 * The parameter shadows the field. When the service holds a different object that matches, the
	 * service's current track is carried into the new list; a non-matching service list stops
	 * everything here.
	 */
	private void setPlaylistFromManager(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist p = audioService.getPlaylist();

			if (p != null)
			{
				if (p != this.playlist)
				{
					if (!p.matches(playlist))
					{
						return;
					}

					// Example: the service is at index 4 but that item differs from its current
					// item, so the item is found in the new list by value and then by URI; -1
					// leaves the new list's index as is.
					int currentIndex = p.getCurrentIndex();

					// If the service's current item is not at that index, look it up in the new playlist
					if (currentIndex == -1 || !p.getItem(currentIndex).matches(audioService.getCurrentItem()))
					{
						AudioItem track = audioService.getCurrentItem();

						if (track != null)
						{
							currentIndex = playlist.indexOf(track);

							if (currentIndex == -1)
							{
								currentIndex = playlist.indexOfUri(track.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					if (playlist.isValidIndex(currentIndex))
					{
						playlist.setCurrentIndex(currentIndex);
					}
				}
				
				// The player state is copied whenever the service has a playlist, including when
				// it is the same object as the field.
				playlist.playerState = audioService.getState();			
			}
			
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The manager applies maxAgeMilliSeconds when loading the file; 0 is passed when a restore
	 * needs a fresh load.
	 */
	private void loadPlaylistFile(long maxAgeMilliSeconds)
	{
        Intent i = new Intent("com.braralio.radio.Radio257837.PlaylistManager.action.LOAD", null, this, Radio257837_PlaylistManager.class);
        i.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257837_playlist.json");
        i.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(i);
	}

	private void savePlaylistFile()
	{
        Intent i = new Intent("com.braralio.radio.Radio257837.PlaylistManager.action.SAVE", null, this, Radio257837_PlaylistManager.class);
        i.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257837_playlist.json");
        // The SAVE intent carries only a file name, so the playlist is first published through the
        // manager's static current playlist.
        Radio257837_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
	}

	/**
	 * Publishes an empty expander result with the folder and modes, then asks the manager to fill
	 * it from the resource arrays and save it; PLAYLIST_EXPANDED or ERROR reports back.
	 */
	private void refreshPlaylistFromManager()
	{
        Intent i = new Intent("com.braralio.radio.Radio257837.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257837_PlaylistManager.class);

       	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
       	expander.folder = "Radio257837/radio_playlist_974051_650123_257837";
       	expander.source = Playlist.PlaylistSource.AUTOMATIC;
       	expander.shuffleMode = getPlaylistMode();
       	expander.repeatMode = Playlist.RepeatMode.OFF;
       	expander.ownerClassName = getClass().getName();
       	
       	Radio257837_PlaylistManager.setCurrentPlaylist(expander.build());
       	i.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257837_track_files);
        i.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257837_track_titles);
        i.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257837_track_descriptions);
        i.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257837_track_types);
        i.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257837_playlist.json");
        // Auto-save the playlist
        i.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        
        startRefreshIndicator();
	}

	/**
	 * The playlist index is set even when nothing plays; playback needs an adapter item at the
	 * index and a service reference.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the view makes updateNowPlayingDisplay push the new now-playing text.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				// Binding with the play intent reconnects to the service; onServiceConnected then
				// redraws the display.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateNowPlayingDisplay();
		}
	}
	
	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * saved row and runs any pending auto play.
	 */
	private void updateTrackList()
	{
		if (playlistView == null)
		{
			return;
		}
		
	    if (playlistView.getAdapter() == null)
        {
	        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
	            R.layout.audio_list_row_radio257837);

            playlistView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
	    
		SharedPreferences state = getPreferences(0);
        if (state != null)
        {
            // The row stored by savePlaybackState, defaulting to the top.
            int listIndex = state.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean thisPlayList = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||: the track plays when the service is stopped, or when it
				// is paused on another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !thisPlayList)
				{
					// Example: with the service paused on this same list the launch request does
					// not play; it is cleared either way.
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				 boolean thisPlayList = playlist.matches(audioService.getPlaylist());
				 if (audioService.isStopped() || audioService.isPaused() && !thisPlayList)
				 {
					 playTrack(0);
				 }
			}
            // Cleared only when a playlist and service exist; otherwise the request waits for
            // onServiceConnected.
            pendingAutoPlay = false;
        }
	}
	
	/**
	 * The stored name wins; valueOf throws on a stored name that is not a constant. Then the
	 * playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String saved = getStatePreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
		
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		 return shuffleMode;
	}
	
	/**
	 * Sets the mode on this playlist and on the service's (often the same object), then stores it
	 * so getPlaylistMode returns it on later loads.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{		
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		
		Playlist pl = null;
		if (audioService != null)
		{
			pl = audioService.getPlaylist();
		}	
		
		if (pl != null)
		{
			pl.shuffleMode = mode;
		}

		SharedPreferences state = getStatePreferences();
        if (state != null)
        {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit(); 
            }
        }
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * The service gets the mode first, then this playlist, then the stored preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		SharedPreferences state = getStatePreferences();
        if (state != null)
        {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit(); 
            }
        }
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Filled by setTrackInfo, read by onPrepareDialog, and saved and restored with the instance
	 * state.
	 */
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	
	@Override
	public void onDelayedAdLoad()
	{
		// The ad is loaded again into the same layout once the superclass signals a delayed load.
		super.onDelayedAdLoad();
		    	
    	LinearLayout adlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adlayout);
	}

	private void applyThemeColors(int color)
	{
		// -1 means: take the text color from the toolbar theme
		if (color == -1)
		{
			// With -1, the text color becomes the toolbar theme's title color; if the theme
			// attribute resolves to 0, textColor keeps its previous value, initially 0xdfffffff.
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, themeId));
				textColor = color;
			}
		}
		else
		{
			textColor = color;
		}

		secondaryColor = textColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			// The secondary color is the theme's tint of textColor, or textColor itself without a
			// theme.
			secondaryColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, themeId), textColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			// SRC_IN replaces each icon's colors with textColor while keeping its alpha shape.
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(textColor);
		}

		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
		{
			time.setTextColor(textColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setTimeText(String text)
	{
		// Looked up lazily, since the progress loop and the receivers call this before or after
		// the view exists.
		if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
		
        if (currentTimeView != null)
        {
        	currentTimeView.setText(text);
        }
	}

}
