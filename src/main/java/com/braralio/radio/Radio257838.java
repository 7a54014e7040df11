/*
 * Runs the radio screen: it builds or loads the station playlist, shows it in a list, and mirrors
 * the audio service's playback in the play, pause and stop controls, the title line and the time
 * text. onStart binds an audio service and a cache service and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them, so service events reach this screen only
 * while it is started. Loading, expanding and saving the playlist go through a playlist manager
 * service that answers by broadcast; the receiver then replaces the shared playlist field and
 * hands it to the audio service. Context menu groups lead to a track info dialog, ringtone setting
 * behind permission prompts, sharing, cache downloads and per-track playback commands.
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
import android.support.v7.app.AlertDialog;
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
 * The activity listens to its own control buttons and is passed to PlaylistAdapter as both the
 * item click listener and the context menu listener, so row taps arrive in onItemClick and row
 * menus in onCreateItemContextMenu.
 */
public class Radio257838 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private LocalBroadcastManager broadcastManager;
  private ImageButton playButton, pauseButton, stopButton;
  private SeekBar seekBar;
  private TextView currentTimeView, trackTitleView;
  private String statusText;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private AudioService audioService;
  private AudioCacheService cacheService;
  /**
   * serviceBound turns true only when playerConnection connects, and serviceBinding marks a bind
   * request already sent, so onStart does not bind twice. onStop clears both. retainingConfig is
   * set when a configuration instance is retained and cleared again in onPause.
   */
  private boolean serviceBound = false, serviceBinding = false, retainingConfig;

  private Toast toast = null;
  /**
   * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
   * startProgressWhenReady remembers a refresh animation that was asked for before the menu
   * existed, and autoPlayFirst asks for the first track to play once a playlist and the service
   * are both present.
   */
  private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareContextEnabled = true, shareActionEnabled = true,
      needRefreshAction, autoPlayFirst, playlistExpandable, startProgressWhenReady;

  private MenuItem refreshMenuItem;
  private int toolbarColor, iconColor = 0xdfffffff;

  private boolean blinkOn = false;
  private final Handler handler = new Handler();
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  private static final int REQUEST_CODE_SET_RINGTONE = 1;
  private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;
  /**
   * Holds the pending permission action (request code 1, 2 or 3) and the list position it applies
   * to, between a prompt and its result; -1 means nothing is pending, and denial, cancel and
   * completion reset both.
   */
  private int pendingRequestCode = -1, pendingRingtoneType = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  private boolean cacheBound;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheSyncTask;
  private CacheTask cacheLoader;

  private View trackInfoView;
  /**
   * The track info dialog state is written in onSaveInstanceState and read back in onCreate, so an
   * open dialog shows the same text and scroll position after the activity is recreated.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  /**
   * Compared with a live stream's uri in isDifferentFromLastBad; when they are equal the stream
   * lookup is skipped and the dialog opens with empty stream info.
   */
  volatile String lastBadHtml;
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * Non-null while a track info lookup is pending; onCreate treats a restored value like an open
   * dialog.
   */
  AudioItem trackInfoItem;
  TrackInfoTask infoTask;

  /**
   * List position from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
   * means none, and it is consumed once by playerConnection or updatePlaylistView.
   */
  private int autoPlayTrack = -1;

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio257838_activity_title);

    // The stub is swapped for the radio controls layout; passing -1 as the inflated id leaves the
    // inflated root with the id from its own layout. If inflation yields nothing, the stub is
    // hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if(stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);

      if(stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }

    // Each button is looked up only if not already held and, when found, routes its clicks to
    // onClick.
    if(playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if(playButton != null)
      playButton.setOnClickListener(this);

    if(pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if(pauseButton != null)
      pauseButton.setOnClickListener(this);

    if(stopButton == null)
      stopButton = (ImageButton) findViewById(R.id.stop);

    if(stopButton != null)
      stopButton.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks an unset accent value; it is replaced by StationNames.getDefaultId and later passed
    // to StationNames.getName for the fallback share text.
    if(accentColor == -1)
      accentColor = StationNames.getDefaultId(this);

    boolean restoringTrackInfo;

    // On recreation the dialog flags, lookup item, dialog texts, status text and menu flags come
    // back from the bundle. A saved lookup item also counts as restoring track info, which changes
    // the cache age used below.
    if(savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      if(trackInfoItem != null)
        restoringTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");

      if(statusText != null)
        setTrackTitleText(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();

    if(intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;

    if(! Radio257838_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio257838_track_types, R.array.Radio257838_track_files);

      if(playlistExpandable)
      {
        needRefreshAction = true;
        // Expandable playlists are loaded from the saved JSON file. The age limit is 86400000 ms,
        // that is 24 hours, on a normal start, and 0 while a track info dialog is being restored.
        // The reply comes by broadcast to PlaylistManagerReceiver.
        loadPlaylistFromCache(! showingTrackInfo && ! restoringTrackInfo ? 86400000L : 0L);
      }
      else
      {
        // A fixed playlist is built straight from the resource arrays, without the manager
        // service, and shown at once.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio257838/radio_playlist_974051_650123_257838";

        Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this, R.array.Radio257838_track_files,
            R.array.Radio257838_track_titles, R.array.Radio257838_track_descriptions, R.array.Radio257838_track_types);
        trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        trackExpander.shuffleMode = getPlaylistMode();
        trackExpander.repeatMode = Playlist.RepeatMode.OFF;
        trackExpander.ownerClassName = getClass().getName();

        playlist = trackExpander.build();
        updatePlaylistView();
      }
    }
    else
    {
      // While the manager is busy, the flags are computed only on a fresh start, because a saved
      // bundle already carries them. An expansion in progress restarts the refresh animation; its
      // result still arrives by broadcast.
      if(savedInstanceState == null)
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257838_track_types, R.array.Radio257838_track_files);

      if(Radio257838_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    // Makes the hardware volume keys change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if(defaultDisplay != null)
      lastRotation = defaultDisplay.getRotation();

    // -1 tells applyToolbarColors to take the text colour from the toolbar theme.
    applyToolbarColors(-1);
  }

  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the index is
   * valid, that the track is not a live stream, and that a ringtone is not set on a device without
   * voice calls. The first failure shows a long toast and returns; otherwise SetRingtoneService is
   * started with the item, the playlist folder and the type. getRingtoneTypeName throws for any
   * type other than ringtone, notification or alarm.
   */
  private void setAudioAsRingtone(int trackIndex, int ringtoneType)
  {
    String state = Environment.getExternalStorageState();

    if(! Environment.MEDIA_MOUNTED.equals(state))
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    // Reads the field once so every check and the folder extra refer to the same playlist object.
    Playlist playlist = this.playlist;

    if(playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

    if(audioItem == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if(audioItem.type.isLiveStream())
    {
      String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
      return;
    }

    // If device has no voice call support (e.g. WiFi-only devices), don't allow to set a ringtone

    if(! hasVoiceCallSupport() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
    setRingtoneIntent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
    setRingtoneIntent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    setRingtoneIntent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(setRingtoneIntent);
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // Re-read on each start, so a preference change made elsewhere is seen when the screen comes
    // back.
    streamType = PodcastPreferences.getPlayerType(this);

    if(! serviceBound && ! serviceBinding)
    {
      serviceBinding = true;

      // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates the
      // service if it is not running. The connection arrives later in playerConnection.
      final Intent playerIntent = new Intent("com.braralio.radio.audio.action.START", null, this, AudioService.class);
      playerIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);

      bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is bound beside the audio service; cacheConnection takes it from there.
    if(! cacheBound)
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Register broadcast intent receivers

    IntentFilter intentFilter;

    // Audio player events

    if(audioReceiver == null)
    {
      // Each receiver is created and registered only when its field is null, and onStop nulls the
      // field after unregistering, so a receiver is never registered twice.
      intentFilter = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.braralio.radio.broadcast.ERROR");
      intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();

      if(audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
    }

    // Ringtone events

    if(ringtoneReceiver == null)
    {
      intentFilter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
      intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();

      if(ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    }

    // PlaylistManager events

    if(playlistReceiver == null)
    {
      intentFilter = new IntentFilter("com.braralio.radio.Radio257838.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.braralio.radio.Radio257838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.braralio.radio.Radio257838.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.braralio.radio.Radio257838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.braralio.radio.Radio257838.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      if(playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
    }

    // Uses any service reference still held from an earlier start; until then it does nothing, and
    // playerConnection calls it again once the service is bound.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Save playlist when we can

    if(playlistExpandable)
    {
      // The playlist is saved only when the manager is neither saving nor expanding it.
      if(! Radio257838_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();
    }

    // Cancel any stray cache sync tasks

    if(cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Disconnect from audio service

    if(serviceBound)
    {
      // serviceBinding is cleared too, so the next onStart binds again. The audioService reference
      // itself is kept until onDestroy.
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if(cacheBound)
    {
      // cacheService is dropped here, which makes the cache file checks and the direct cache calls
      // fall back until the service binds again.
      unbindService(cacheConnection);
      cacheBound = false;
      cacheService = null;
    }

    // Unregister broadcast intent receivers

    if(audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if(ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if(playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Clean up interface that'll be restored on start
    trackTitleView = null;
    seekBar = null;

    // Collapses the refresh action view and clears the pending animation flag.
    stopRefreshAnimation();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Check whether we need to expand the playlist

    if(playlistExpandable)
    {
      // On return to the screen, an expandable playlist is refreshed according to the manager's
      // status: EXPANDED expands it again from resources, SAVED reloads the file with the 24-hour
      // age limit, and any other status leaves it alone.
      AdHelper.refresh();

      // Then refresh the playlist if needed

      final PlaylistStatus playlistStatus = Radio257838_PlaylistManager.getStatus(this);

      if(playlistStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if(playlistStatus == PlaylistStatus.SAVED)
        loadPlaylistFromCache(86400000L);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // The lookup item is written only when a lookup is pending; onCreate treats a missing entry as
    // no lookup.
    if(trackInfoItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the open dialog's scroll view; when no dialog is showing, the
    // key is absent and onCreate falls back to 0.
    if(showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if(scrollView != null)
      {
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

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Marks that a configuration instance is being retained; onPause sets the flag back to false.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Polls the service position every 1000 ms and shows it on the seek bar and as formatted time.
   * Each run schedules the next only while the service is playing, so the loop ends on its own
   * after a pause or stop. A position of -1 is shown as 0:00.
   */
  private final Runnable progressUpdater = new Runnable()
  {
    public void run()
    {
      if(audioService != null)
      {
        if(seekBar != null)
        {
          int seekPosition = audioService.getPosition();

          if(seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(getTimeString(seekPosition));
          }
          else
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }

          // Don't continue scheduling runnables if the audio service is not playing

          if(audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
          // With no seek bar held, only the time text is updated and the time view carries the
          // next scheduled run.
          int seekPosition = audioService.getPosition();

          if(seekPosition != -1)
            setCurrentTimeText(getTimeString(seekPosition));
          else
            setCurrentTimeText("0:00");

          if(audioService.isPlaying())
            currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * The second argument holds the list position passed in from onContextItemSelected. If storage
   * write permission is missing, the user either sees an explanation first or the system prompt
   * directly, and the result arrives in onRequestPermissionsResult. If permission is already
   * granted, the ringtone type for actionId is chosen here and the track is set at once.
   */
  private void requestPermissionThenSetAudio(int actionId, int ringtoneType)
  {
    this.pendingRequestCode = actionId;
    this.pendingRingtoneType = ringtoneType;

    if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Show explanation first and request permission later

        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch(which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is the pending action code (1, 2 or 3), which is what
                // onRequestPermissionsResult switches on to pick the ringtone type.
                ActivityCompat.requestPermissions(Radio257838.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio257838.this.pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                Radio257838.this.pendingRequestCode = -1;
                Radio257838.this.pendingRingtoneType = -1;
                break;
            }
          }
        };

        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            Radio257838.this.pendingRequestCode = -1;
            Radio257838.this.pendingRingtoneType = -1;
          }
        };

        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, onClickListener, onCancelListener);

        return;
      }

      // No explanation needed; request the permission

      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, actionId);
    }
    else
    {
      // Permission has already been granted

      switch(actionId)
      {
        // The stored list position becomes setAudioAsRingtone's track index; action 1 maps to a
        // ringtone, 2 to a notification sound and 3 to an alarm sound.
        case REQUEST_CODE_SET_RINGTONE:
          setAudioAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_CODE_SET_NOTIFICATION_SOUND:
          setAudioAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_CODE_SET_ALARM_SOUND:
          setAudioAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      this.pendingRequestCode = -1;
      this.pendingRingtoneType = -1;
    }
  }

  /**
   * Always asks first, and OK opens the system screen for changing system settings for this
   * package. The pending values stay set while that screen is open so onActivityResult can
   * continue; negative or cancel clear them.
   */
  private void requestWriteSettingsThenSetAudio(int actionId, int ringtoneType)
  {
    this.pendingRequestCode = actionId;
    this.pendingRingtoneType = ringtoneType;

    // Allow user a chance to cancel (or back out)

    final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch(which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.braralio.radio"));
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            Radio257838.this.pendingRequestCode = -1;
            Radio257838.this.pendingRingtoneType = -1;
            break;
        }
      }
    };

    final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        Radio257838.this.pendingRequestCode = -1;
        Radio257838.this.pendingRingtoneType = -1;
      }
    };

    final String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, onClickListener, onCancelListener);
  }

  /**
   * An empty result array counts as denied. The pending values are reset after any result,
   * including codes handed on to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch(requestCode)
    {
      case REQUEST_CODE_SET_RINGTONE:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAudioAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_CODE_SET_NOTIFICATION_SOUND:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAudioAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_CODE_SET_ALARM_SOUND:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAudioAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
  {
    // After the settings screen returns, a granted write-settings permission leads on to the
    // storage permission step with the saved action. For example, ringtone on position 4 becomes
    // requestPermissionThenSetAudio(1, 4) and then setAudioAsRingtone(4, TYPE_RINGTONE). If
    // permission was not granted, the pending values are cleared.
    if(requestCode == REQUEST_CODE_WRITE_SETTINGS)
    {
      if(canWriteSettings())
      {
        if(pendingRequestCode != -1 && pendingRingtoneType != -1)
          requestPermissionThenSetAudio(pendingRequestCode, pendingRingtoneType);
      }
      else
      {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, resultData);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio257838_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  /**
   * Lowercases the type and adds an underscore, so the result is always "radio_event".
   */
  private static String getEventName()
  {
    final String activityType = "Radio";
    final String prefix = (activityType != null && activityType.length() > 0) ? (activityType.toLowerCase() + "_") : "";
    return prefix + "event";
  }

  private int lastRotation = -1;

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Broadcasts are ignored unless this screen's playlist matches the service's playlist, so
      // playback started from another playlist does not change these controls.
      if(! isPlaylistPlaying())
        return;

      if("com.braralio.radio.broadcast.STATE_CHANGED".equals(action))
      {
        final String stateString = intent.getStringExtra("com.braralio.radio.extra.STATE");
        intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
        // valueOf needs the extra to be the exact name of a PlayerState constant.
        AudioService.PlayerState stationState = AudioService.PlayerState.valueOf(stateString);

        switch(stationState)
        {
          // Preparing shows the now-playing text, shows the pause button, stops any pause blinking
          // and resets progress to 0:00.
          case Preparing:

            // Show current track text

            if(audioService != null)
              setTrackTitleText(audioService.getNowPlayingText());

            updatePlayPauseButtons(true);

            stopBlinking();

            if(seekBar != null)
              seekBar.setProgress(0);

            setCurrentTimeText("0:00");
            break;

          // Stopped resets progress and shows the play button. The title is cleared unless it
          // already shows the no-track text, which also removes a track name left by an error.
          case Stopped:
            resetProgress();

            updatePlayPauseButtons(false);

            stopBlinking();

            if(statusText != null && ! statusText.equals(getString(R.string.no_track)))
              setTrackTitleText(""); // clear out any track name from an error

            break;

          // Playing refreshes the controls, which also restarts the once-a-second progress loop.
          case Playing:
            refreshPlaybackUi();

            updatePlayPauseButtons(true);

            stopBlinking();

            break;

          // Paused shows the play button and makes the time text blink.
          case Paused:
            updatePlayPauseButtons(false);

            startBlinking();

            break;

          default:
            break;
        }

        // Every state change redraws the rows so the list shows the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if(adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action))
      {
        if(seekBar != null)
        {
          int seekPosition = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(getTimeString(seekPosition));
        }
        else
        {
          int seekPosition = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
          setCurrentTimeText(getTimeString(seekPosition));
        }
      }
      else if("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // An empty or missing text becomes the no-track string. If the service is stopped and the
        // title shows something other than that string, the title is cleared instead of showing
        // the new text.
        String nowPlayingTitle = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");

        if(nowPlayingTitle == null || nowPlayingTitle.length() == 0)
          nowPlayingTitle = getString(R.string.no_track);
        else
          if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
            if(statusText != null && ! statusText.equals(getString(R.string.no_track)))
              nowPlayingTitle = ""; // clear out any error text

        setTrackTitleText(nowPlayingTitle);
      }
      else if("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if("com.braralio.radio.broadcast.ERROR".equals(action))
      {
        // An error message replaces the title line; a broadcast without a message changes nothing.
        String errorMessage = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");

        if(errorMessage != null)
          setTrackTitleText(errorMessage);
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
      String action = intent.getAction();

      if("com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if("com.braralio.radio.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if("com.braralio.radio.Radio257838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // autoPlay is decided before the playlist field is replaced: it is true when the service
        // has no playlist yet or holds one matching the current screen playlist.
        boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        // The loaded playlist is taken from the manager's shared current playlist; repeat is
        // forced to OFF and shuffle comes from getPlaylistMode.
        Playlist streamResults = Radio257838_PlaylistManager.getCurrentPlaylist();

        if(streamResults != null)
        {
          playlist = streamResults;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          updatePlaylistView();

          // The loaded playlist is written back through the manager right away.
          savePlaylist();

          if(autoPlay)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          refreshPlaybackUi();

          // Restores the blinking if the service is paused on this playlist.
          if(audioService != null && isPlaylistPlaying())
          {
            if(audioService.getState() == AudioService.PlayerState.Paused)
              startBlinking();
          }
        }
      }
      else if("com.braralio.radio.Radio257838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // With no usable saved file, the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if("com.braralio.radio.Radio257838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Handled like a load, except nothing is saved here, since the expand request already asks
        // the manager to save afterwards.
        boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist streamResults = Radio257838_PlaylistManager.getCurrentPlaylist();

        if(streamResults != null)
        {
          playlist = streamResults;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          updatePlaylistView();

          if(autoPlay)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The refresh animation stops even when no playlist came back.
        stopRefreshAnimation();
      }
      else if("com.braralio.radio.Radio257838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if("com.braralio.radio.Radio257838.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Only an expansion error stops the refresh animation; load and save errors change nothing
        // on screen.
        String status = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");

        if(status != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

          switch(playlistStatus)
          {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Reconciles the cache service's records for every playlist track with the files on disk and
   * with current playback, off the main thread. It returns true when any record changed, and
   * onPostExecute then redraws the list. Cancellation is checked before each track.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    Radio257838 activity;

    @Override
    protected Boolean doInBackground(Void... unused)
    {
      Playlist playlist = activity.playlist;
      boolean updated = false;

      if(playlist != null && activity.cacheService != null)
      {
        // sdCardAvailable holds CacheSettings.isCacheEnabled() and gates every file check;
        // cacheEnabled holds isAutoDownloadEnabled() and gates re-queuing.
        boolean sdCardAvailable = CacheSettings.isCacheEnabled();
        boolean cacheEnabled = CacheSettings.isAutoDownloadEnabled();

        if(activity.audioService != null)
        {
          // When the service plays a different playlist, an empty item stands in for the current
          // track so no track here counts as current.
          boolean isPlayList = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem currentTrackItem = isPlayList ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();

          for(int itemIndex = 0; itemIndex < trackCount && ! isCancelled(); itemIndex++)
          {
            AudioItem trackItem = activity.playlist.getItem(itemIndex);

            if(trackItem != null)
            {
              String queryFileName = trackItem.uri;
              boolean isCurrentTrack = trackItem.matches(currentTrackItem);

              // If the track's cache state has changed, update it

              if(activity.cacheService.containsItem(queryFileName))
              {
                final CacheItem cacheItem = activity.cacheService.getCacheItem(queryFileName);

                // A track flagged downloaded whose file is gone, or whose file cannot be checked,
                // is marked not downloaded.
                if(cacheItem.downloaded)
                {
                  boolean cachedFileExists = sdCardAvailable && cachedFileExists(activity, cacheItem.fileName);

                  if(! cachedFileExists)
                  {
                    activity.cacheService.setDownloaded(queryFileName, false);
                    updated = true;
                  }
                }
                else
                {
                  // A DOWNLOADED state without the downloaded flag is settled either way: a
                  // present file sets the flag, a missing one resets the state to NONE.
                  if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    if(sdCardAvailable && cachedFileExists(activity, cacheItem.fileName))
                      activity.cacheService.setDownloaded(queryFileName, true);
                    else
                      activity.cacheService.setStatus(queryFileName, CacheItem.CacheState.NONE);

                    updated = true;
                  }
                }

                CacheItem.CacheState cacheState = cacheItem.state;

                // Reads the state captured before the changes above. Queued tracks are queued
                // again only with auto-download on and only for cacheable tracks that are not live
                // streams.
                if(cacheEnabled && cacheState == CacheItem.CacheState.QUEUED)
                {
                  if(trackItem.isCacheable() && ! trackItem.type.isLiveStream())
                    activity.cacheService.queueDownload(trackItem.uri);
                }
                else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                {
                  // A PLAYING or STREAMING state left on a track that is not the one now playing
                  // here becomes STOPPED.
                  if(! isPlayList || ! isCurrentTrack)
                  {
                    activity.cacheService.setStatus(queryFileName, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
              }

              // The current track's state follows the service, STREAMING or PLAYING while playing
              // and PAUSED while paused. This marks the pass as updated whenever playback is
              // active, so the list redraws after every such pass.
              if(isPlayList && isCurrentTrack)
              {
                if(activity.audioService.isPlaying())
                {
                  if(activity.audioService.isStreaming())
                    activity.cacheService.setStatus(queryFileName, CacheItem.CacheState.STREAMING);
                  else
                    activity.cacheService.setStatus(queryFileName, CacheItem.CacheState.PLAYING);

                  updated = true;
                }
                else if(activity.audioService.isPaused())
                {
                  activity.cacheService.setStatus(queryFileName, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the audio service only the file checks run; the continue statements skip
          // tracks whose records already agree, so they do not count as updated.
          int trackCount = activity.playlist.size();

          for(int itemIndex = 0; itemIndex < trackCount && ! isCancelled(); itemIndex++)
          {
            AudioItem trackItem = activity.playlist.getItem(itemIndex);

            if(trackItem != null)
            {
              String queryFileName = trackItem.uri;

              if(activity.cacheService.containsItem(queryFileName))
              {
                final CacheItem cacheItem = activity.cacheService.getCacheItem(queryFileName);

                if(cacheItem.downloaded)
                {
                  boolean cachedFileExists = sdCardAvailable && cachedFileExists(activity, cacheItem.fileName);

                  if(cachedFileExists)
                    continue;

                  activity.cacheService.setDownloaded(queryFileName, false);
                }
                else
                {
                  if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    boolean cachedFileExists = sdCardAvailable && cachedFileExists(activity, cacheItem.fileName);

                    if(cachedFileExists)
                      activity.cacheService.setDownloaded(queryFileName, true);
                    else
                      activity.cacheService.setStatus(queryFileName, CacheItem.CacheState.NONE);
                  }
                  else
                    continue;
                }

                updated = true;
              }
            }
          }
        }
      }
      else
      {
        if(activity.playlist != null)
        {
          AudioCacheService service = activity.cacheService;
        }
      }

      return new Boolean(updated);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
      // The list is redrawn only for a pass that finished without cancellation and changed
      // something.
      if(! isCancelled() && result && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if(adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected void onCancelled()
    {
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    final boolean repopulated = super.onPrepareOptionsMenu(menu);

    return repopulated;
  }

  /**
   * Stores the first fully visible row (0 if none) in this activity's own preferences, plus the
   * playlist's player state and current index. updatePlaylistView scrolls back to that row.
   */
  private void savePlaybackState()
  {
    if(layoutManager != null)
    {
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if(firstVisiblePosition == RecyclerView.NO_POSITION)
        firstVisiblePosition = 0;

      // getPreferences is private to this activity, unlike the shared file used for repeat and
      // shuffle modes.
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if(preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if(editor != null)
        {
          editor.putInt("listIndex", firstVisiblePosition);

          if(playlist != null)
          {
            AudioService.PlayerState playerState = playlist.playerState;
            editor.putString("playerState", playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  private SharedPreferences getPlaybackPreferences()
  {
    return getSharedPreferences("com.braralio.radio.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service and the screen playlist and stores its name under REPEAT_MODE.
   * The toast appears only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
  {
    if(audioService != null)
      audioService.setRepeatMode(repeatMode);

    if(playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }

    // Preserve repeat mode for next time

    SharedPreferences preferences = getPlaybackPreferences();
    if(preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if(editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if(statusMessage != null && statusMessage.length() > 0)
      showToast(statusMessage);
  }

  /**
   * The service's own playlist object is changed directly, so shuffle takes effect on the playing
   * list even when it is not the screen's object. The saved PLAYLIST_MODE is what getPlaylistMode
   * reads first.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage)
  {
    if(playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
    }

    Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if(audioPlaylist != null)
      audioPlaylist.shuffleMode = shuffleMode;

    // Preserve shuffle mode for next time

    SharedPreferences preferences = getPlaybackPreferences();
    if(preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if(editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if(statusMessage != null && statusMessage.length() > 0)
      showToast(statusMessage);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;

    int itemId = item.getItemId();

    switch(itemId)
    {
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        break;
      // The shuffle items leave handled false, so after the mode is set the item is still passed
      // to super.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.share:
      {
        // The share text is built from the service when it is active: the listening-to text for
        // the now-playing title, followed by the current item's uri if it can be shared. Otherwise
        // it comes from the playlist's current item, and if still empty it names the station.
        String message = "";

        if(audioService != null && audioService.isActive())
        {
          String currentText = audioService.getNowPlayingText();
          if(currentText != null && currentText.length() > 0 && ! currentText.equals(getString(R.string.no_track)))
            message = getString(R.string.listening_to, currentText);

          AudioItem currentItem = audioService.getCurrentItem();
          if(currentItem != null && currentItem.hasShareableUri())
          {
            if(message.length() > 0)
              message += " ";

            message += currentItem.uri;
          }
        }
        else
        {
          if(playlist != null && playlist.getCurrentIndex() != -1)
            message = buildNowPlayingText(playlist.getCurrentItem());
        }

        if(message == null || message.length() == 0)
          message = getString(R.string.listening_to, StationNames.getName(this, accentColor));

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);

        break;
      }
      case R.id.stop:
        if(audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

        break;
      case R.id.repeat_mode_single:
        if(playlist != null)
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        else
          handled = false;
        break;
      case R.id.repeat_mode_all:
        if(playlist != null)
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        else
          handled = false;
        break;
      case R.id.repeat_mode_off:
        if(playlist != null)
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        else
          handled = false;
        break;
      default:
        handled = false;
        break;
    }

    if(! handled)
    {
      // Items not handled here return super's result.
      if(super.onOptionsItemSelected(item))
        return true;

      return false;
    }

    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // The list position is saved on every pause, so it is current before the activity can stop.
    savePlaybackState();

    retainingConfig = false;
  }

  /**
   * Seeds the manager's current playlist with one built from the expander settings alone, then
   * asks the manager service to fill it from the resource arrays and save it to
   * Radio257838_playlist.json. The refresh animation runs until PLAYLIST_EXPANDED or an expansion
   * error arrives.
   */
  private void expandPlaylist()
  {
    final Intent intent = new Intent("com.braralio.radio.Radio257838.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257838_PlaylistManager.class);

    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.folder = "Radio257838/radio_playlist_974051_650123_257838";
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = getPlaylistMode();
    playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
    playlistExpander.ownerClassName = getClass().getName();
    Radio257838_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

    intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257838_track_files);
    intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257838_track_titles);
    intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257838_track_descriptions);
    intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257838_track_types);
    intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257838_playlist.json");
    intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    startRefreshAnimation();
  }

  private void savePlaylist()
  {
    final Intent intent = new Intent("com.braralio.radio.Radio257838.PlaylistManager.action.SAVE", null, this, Radio257838_PlaylistManager.class);
    intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257838_playlist.json");
    // The playlist is handed over through the manager's shared current playlist, so it must be set
    // before the service starts working on the intent.
    Radio257838_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Asks the manager to load the saved file only if it is younger than maxAgeMillis; 0 is also
   * passed through as given. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
   * a full expansion.
   */
  private void loadPlaylistFromCache(long maxAgeMillis)
  {
    final Intent intent = new Intent("com.braralio.radio.Radio257838.PlaylistManager.action.LOAD", null, this, Radio257838_PlaylistManager.class);
    intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257838_playlist.json");
    intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // Takes the service object from the binder's reference, then switches the service to the
      // shared audio_cache.dat file and merges this screen's own cache file into it.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      cacheService.changeCache("audio_cache.dat");
      cacheService.mergeAndDelete("Radio257838_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // cacheService is not cleared here; onStop clears it.
      cacheBound = false;
      cacheLoader = null;
    }
  };

  /**
   * With the refresh item present its action view is expanded now; otherwise the request is
   * remembered and onCreateOptionsMenu starts it once the menu is built.
   */
  private void startRefreshAnimation()
  {
    boolean startNeeded = true;

    if(refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startNeeded = false;
    }

    startProgressWhenReady = startNeeded;
  }

  private void stopRefreshAnimation()
  {
    if(refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

    startProgressWhenReady = false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // When sharing is enabled the share item is always shown in the toolbar with the share icon;
    // otherwise it is removed from the menu.
    if(shareActionEnabled)
    {
      final MenuItem shareActionItem = menu.findItem(R.id.share);

      if(shareActionItem != null)
      {
        shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if(shareActionItem != null)
        {
          shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists, and any animation requested before
    // the menu existed is started now; otherwise it is removed and the held reference cleared.
    if(needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if(startProgressWhenReady)
        startRefreshAnimation();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected Dialog onCreateDialog(int dialogId)
  {
    switch(dialogId)
    {
      case DIALOG_PROGRESS:
      {
        // The progress dialog has no range; cancelling it stops the lookup, clears the pending
        // item and removes the dialog, so the next request builds and prepares a fresh one.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if(infoTask != null)
            {
              infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;

              removeDialog(DIALOG_PROGRESS);
            }
          }
        });

        return progressDialog;
      }
      case DIALOG_TRACK_INFO:
      {
        // The inflated view is kept in a field so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset; OK or cancel both mark the dialog as
        // closed.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        };

        final AlertDialog infoDialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
        return infoDialog;
      }
    }

    return super.onCreateDialog(dialogId);
  }

  /**
   * Managed dialogs are prepared again each time they are shown, including after recreation, so
   * this both fills the info dialog and starts the lookup for the progress dialog.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog)
  {
    super.onPrepareDialog(dialogId, dialog);

    switch(dialogId)
    {
      case DIALOG_TRACK_INFO:
      {
        // The info dialog is filled only while it is marked showing and its view exists.
        if(! showingTrackInfo || trackInfoView == null)
          break;

        TextView textView;

        // An empty title falls back to the no-title string. Each later section hides its heading,
        // divider line and text when its value is empty, and shows all three otherwise.
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if(textView != null)
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if(trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if(artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if(artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if(textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if(artistLine != null)
            artistLine.setVisibility(View.GONE);
          if(textView != null)
            textView.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if(albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if(albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if(textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if(albumLine != null)
            albumLine.setVisibility(View.GONE);
          if(textView != null)
            textView.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

        if(trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if(yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if(yearLine != null)
            yearLine.setVisibility(View.VISIBLE);

          if(textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if(yearLine != null)
            yearLine.setVisibility(View.GONE);

          if(textView != null)
            textView.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if(shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if(shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);

          if(textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if(shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);

          if(textView != null)
            textView.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if(trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if(descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if(descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);

          if(textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
              // The scroll is posted so it runs after the dialog has laid out its text; the offset
              // is 0 for fresh info and the saved value after recreation.
              scrollView.post(new Runnable()
              {
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if(descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if(descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);

          if(textView != null)
            textView.setVisibility(View.GONE);
        }

        break;
      }
      case DIALOG_PROGRESS:
      {
        final AudioItem item = trackInfoItem;

        if(item != null)
        {
          // Live streams are looked up with StreamInfoTask unless the uri equals lastBadHtml or is
          // null, in which case the dialog opens with empty stream info.
          if(item.type.isLiveStream())
          {
            if(isDifferentFromLastBad(item.uri))
            {
              trackInfoItem = item;

              StreamInfoTask.ResultListener listener = new TrackMetadataListener(this, item);
              StreamInfoTask task = new StreamInfoTask(listener);
              infoTask = task;
              task.execute(new String[] { item.uri });
            }
            else
            {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          }
          else
          {
            trackInfoItem = item;

            TrackInfoCallback listener = new Radio257838TrackInfoLoadedCallback(this, item);

            // Bundled asset tracks are read through an asset file descriptor; other tracks are
            // looked up remotely from their uri. Both report to the same callback.
            if(item.isAsset())
            {
              AssetInfoTask task = new AssetInfoTask(listener);
              infoTask = task;
              try
              {
                String fileName = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // The asset path is the playlist folder joined to the track uri, for example
                // "Radio257838/radio_playlist_974051_650123_257838/a.mp3" for "a.mp3"; with a null
                // or empty folder the uri is used alone.
                String itemFileName = folder != null && ! "".equals(folder) ? (folder + "/" + fileName) : fileName;

                // openFd throws IOException when the asset cannot be opened, which clears the
                // lookup and falls back below.
                task.execute(new AssetFileDescriptor[] { getAssets().openFd(itemFileName) });
              }
              catch(IOException e)
              {
                e.printStackTrace();

                infoTask = null;
                trackInfoItem = null;

                // The dialog switch is posted so it runs after showDialog has finished with this
                // dialog.
                if(handler != null)
                  handler.post(new Radio257838TrackInfoFallback(this, item));
              }
            }
            else
            {
              RemoteInfoTask task = new RemoteInfoTask(listener);
              infoTask = task;
              task.execute(new String[] { item.uri });
            }
          }
        }
        else
        {
          // With no item to look up, the progress dialog is closed again and a toast says the
          // track info is unavailable.
          if(handler != null)
            handler.post(new Radio257838TrackInfoErrorToast(this));
        }

        break;
      }
    }
  }

  @Override
  protected void onDestroy()
  {
    // Stops any running lookup so it cannot report to a destroyed activity, stops the blink timer
    // and drops the service reference.
    if(infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }

    trackInfoItem = null;

    if (blinker != null)
    {
      blinker.stop();
    }
    audioService = null;

    super.onDestroy();
  }

  /**
   * The text is also kept in statusText, which onSaveInstanceState writes out, and the view is
   * found lazily because onStop drops it.
   */
  private void setTrackTitleText(String statusText)
  {
    this.statusText = statusText;

    if(trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);

    if(trackTitleView != null)
      trackTitleView.setText(statusText);
  }

  /**
   * The time view is found on first use; if the layout has none, the text is simply not shown.
   */
  private void setCurrentTimeText(String currentTimeText)
  {
    if(currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);

    if(currentTimeView != null)
      currentTimeView.setText(currentTimeText);
  }

  private static String getTimeString(int position)
  {
    return TimeFormatter.format(position);
  }

  /**
   * True only with a bound service, a playlist, and a service playlist that matches it; most
   * playback handling here is gated on this.
   */
  boolean isPlaylistPlaying()
  {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Selects the position, gives the playlist to the service with player type 3 and auto-play off,
   * and starts the play action for that index. The item is read from the adapter, so a position
   * the adapter cannot resolve plays nothing.
   */
  private void playTrackAt(int position)
  {
    if(playlist != null)
      playlist.setCurrentIndex(position);

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem playItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

    if(playItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);

      startService(intent);

      // Dropping the cached title view makes refreshPlaybackUi write the new now-playing text,
      // because it sets the title only when no view is held.
      trackTitleView = null;

      // If the service is not bound yet, the play intent is also used to bind; playerConnection
      // then refreshes the controls.
      if(! serviceBound)
      {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Only acts when the service plays this playlist. An active service sets the time from its
   * position, -1 showing as 0:00, and starts the progress loop while playing; an inactive one
   * shows 0:00.
   */
  private void refreshPlaybackUi()
  {
    if(audioService != null && isPlaylistPlaying())
    {
      if(audioService.isActive())
      {
        if(trackTitleView == null)
          setTrackTitleText(audioService.getNowPlayingText());

        int seekPosition = audioService.getPosition();

        if(seekPosition != -1)
          setCurrentTimeText(getTimeString(seekPosition));
        else
          setCurrentTimeText("0:00");

        if(audioService.isPlaying())
        {
          if(currentTimeView != null)
            currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
      else
      {
        setCurrentTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // A true argument counts only when the service plays this playlist; then pause is shown and
    // play hidden, otherwise the reverse.
    final boolean isPlaying = playing && isPlaylistPlaying(); // paranoia

    if(playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if(playButton != null)
      if(isPlaying)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);

    if(pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if(pauseButton != null)
      if(isPlaying)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
  }

  /**
   * -1 marks an unset value; onCreate fills it from StationNames.
   */
  int accentColor = -1;
  private int textColor = 0xdfffffff;

  private void applyToolbarColors(int primaryColorDark)
  {
    // -1 takes the toolbar theme's title text colour; if the theme attribute does not resolve, the
    // previous textColor stays. Any other value is used as the text colour directly.
    if(primaryColorDark == -1)
    {
      int appTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

      if(appTheme != 0)
      {
        int primaryColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, appTheme));

        textColor = primaryColor;
      }
    }
    else
    {
      textColor = primaryColorDark;
    }

    iconColor = textColor;

    int appTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

    if(appTheme != 0)
    {
      iconColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, appTheme), textColor);
    }

    // The text colour tints the play, pause and stop icons (SRC_IN keeps each icon's shape) and
    // colours the title and time texts.
    ImageView playView = (ImageView) findViewById(R.id.play);
    if(playView != null)
      playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if(pauseView != null)
      pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    TextView textView = (TextView) findViewById(R.id.track_title);
    if(textView != null)
      textView.setTextColor(textColor);
    textView = (TextView) findViewById(R.id.time_current);
    if(textView != null)
      textView.setTextColor(textColor);
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if(stopView != null)
      stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int resultColor, int resultColorDark)
  {
    // A -1 result colour leaves the controls background unchanged; the dark colour still goes to
    // applyToolbarColors, where -1 means theme colour.
    if(resultColor != -1)
    {
      toolbarColor = resultColor;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

      if(layout != null)
        layout.setBackgroundColor(toolbarColor);
    }

    applyToolbarColors(resultColorDark);
  }

  @Override
  protected boolean isParentReachable()
  {
    return themeHelper.isReachable(this, "material");
  }

  private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

  @Override
  public String[] getParentClassNamesArray()
  {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Below API 23 there is no separate grant for changing system settings, so writing counts as
   * allowed.
   */
  private boolean canWriteSettings()
  {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    else
      return true;
  }

  /**
   * A missing telephony service counts as voice capable; only PHONE_TYPE_NONE refuses, which
   * blocks ringtones in setAudioAsRingtone and hides the ringtone menu entry.
   */
  private boolean hasVoiceCallSupport()
  {
    final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Maps the three RingtoneManager types to display names; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int typeNameId;

    switch(ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        typeNameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeNameId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        typeNameId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(typeNameId);
  }

  /**
   * A null name returns false, so a live stream with no uri skips the lookup too.
   */
  private boolean isDifferentFromLastBad(String fileName)
  {
    return fileName != null && ! fileName.equals(lastBadHtml);
  }

  /**
   * Reuses one Toast, so a new message replaces the text of the current one instead of queueing
   * another; empty or null text shows nothing.
   */
  private void showToast(String text)
  {
    if(text != null && text.length() > 0)
    {
      if(toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if(toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, clickListener);
    // OK and Cancel share one click listener, which tells them apart by the button value; back or
    // outside touch goes to the cancel listener.
    builder.setNegativeButton(android.R.string.cancel, clickListener);
    builder.setOnCancelListener(cancelListener);
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // Stores the service, refreshes the controls and resumes blinking if it is paused on this
      // playlist.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      refreshPlaybackUi();

      if(audioService != null && isPlaylistPlaying())
      {
        if(audioService.getState() == AudioService.PlayerState.Paused)
          startBlinking();
      }

      if(playlist != null && audioService != null)
      {
        Playlist newList = audioService.getPlaylist();

        // A service without tracks is given this playlist with auto-play off. A service already
        // holding a matching playlist is adopted instead: the field and the adapter switch to the
        // service's object, so both share one current index and state. A different non-empty
        // playlist is left playing.
        if(newList == null || newList.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else
        {
          if(playlist.matches(newList))
          {
            playlist = newList;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Let the adapter know about the data set we have just given it

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if(adapter != null)
              adapter.setPlaylist(newList);
          }
        }

        // A pending list position is played first and cleared; otherwise a pending first-track
        // request plays position 0. Both flags end cleared.
        if(autoPlayTrack >= 0)
        {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        }
        else if(autoPlayFirst)
        {
          playTrackAt(0);
          autoPlayFirst = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      serviceBound = false;
    }
  };

  // Toggles the current time text on and off while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if(currentTimeView != null)
      {
        // blinkOn starts false, so the first tick hides the time text and the next shows it,
        // alternating while the timer runs.
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = ! blinkOn;
      }
    }
  });

  private void startBlinking()
  {
    if(blinker != null)
      blinker.start();
  }

  /**
   * Stops the timer and leaves the time text visible; with no time view held, the timer is left
   * running.
   */
  private void stopBlinking()
  {
    if(blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Finds the seek bar on first use and puts both the bar and the time text back to zero.
   */
  private void resetProgress()
  {
    if(seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);

    if(seekBar != null)
      seekBar.setProgress(0);

    setCurrentTimeText("0:00");
  }

  private void updatePlaylistView()
  {
    if(recyclerView == null)
      return;

    // The adapter is created once with this activity as both listeners; later calls swap in the
    // new playlist, then the list scrolls back to the saved row, 0 by default.
    if(recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257838));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if(adapter != null)
        adapter.setPlaylist(playlist);
    }

    // Restore the list position

    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

    if(preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);

      if(layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }

    // A pending list position plays only if the service is stopped, or paused on a different
    // playlist, because && binds tighter than ||. For example, paused on this playlist does not
    // restart. The position is consumed either way.
    if(playlist != null && audioService != null)
    {
      if(autoPlayTrack >= 0)
      {
        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

        if(audioService.isStopped() || audioService.isPaused() && ! isSamePlaylist)
          playTrackAt(autoPlayTrack);

        autoPlayTrack = -1;
      }
      else
      {
        // Without a first-track request the method ends here, leaving autoPlayFirst unchanged.
        if(! autoPlayFirst)
          return;

        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

        if(audioService.isStopped() || audioService.isPaused() && ! isSamePlaylist)
          playTrackAt(0);
      }

      autoPlayFirst = false;
    }
  }

  /**
   * Returns the saved mode, else the playlist's, else the service's, else SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    // Once setShuffleMode has stored a value, that saved value wins over the playlist and the
    // service. valueOf needs the stored text to be an exact constant name.
    String saved = getPlaybackPreferences().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode shuffleMode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;

    if(shuffleMode == null)
    {
      if(playlist != null)
        return playlist.shuffleMode;

      if(audioService != null)
        return audioService.getShuffleMode();

      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  // Hands the new playlist to the audio service, keeping the current selection where possible
  private void syncServicePlaylist(Playlist newList)
  {
    if(audioService != null && newList != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();

      if(servicePlaylist != null)
      {

        // The check compares against the field, which both callers have already set to newList. If
        // the service holds a different playlist that is also not the same playlist as newList,
        // nothing is handed over.
        if(servicePlaylist != playlist)
        {
          if(! servicePlaylist.matches(newList))
            return;

          // The service's index is kept when its item still matches the service's current item.
          // Otherwise the current item is searched in the new list, first as an item and then by
          // uri; a not-found or invalid index leaves the new list's selection unchanged.
          int newSelectionIndex = servicePlaylist.getCurrentIndex();

          if(newSelectionIndex == -1 || ! servicePlaylist.getItem(newSelectionIndex).matches(audioService.getCurrentItem()))
          {
            AudioItem currentTrack = audioService.getCurrentItem();

            if(currentTrack != null)
            {
              newSelectionIndex = newList.indexOf(currentTrack);

              if(newSelectionIndex == -1)
                newSelectionIndex = newList.indexOfUri(currentTrack.uri);
            }
            else
              newSelectionIndex = -1;
          }

          if(newList.isValidIndex(newSelectionIndex))
            newList.setCurrentIndex(newSelectionIndex);
        }

        // The new list takes the service's current player state, which savePlaybackState later
        // stores.
        newList.playerState = audioService.getState();
      }

      // The list is handed over even when the service had none.
      audioService.setPlaylist(newList);
      audioService.playerType = 3;
    }
  }

  /**
   * Needs a bound cache service and a non-empty file name; the path comes from the service and
   * existence is checked on disk.
   */
  private static boolean cachedFileExists(Radio257838 activity, String fileName)
  {
    return activity.cacheService != null && fileName != null && fileName.length() > 0 && new File(activity.cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Clears the lookup state at once, then posts the dialog swap to the main thread so it can be
   * called from lookup callbacks. The posted step closes the progress dialog, fills the fields,
   * resets the scroll to the top and shows the info dialog.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    infoTask = null;
    trackInfoItem = null;

    if(handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(DIALOG_PROGRESS);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isDifferentFromLastBad(item.uri);
        }
      });
    }
  }

  private void setTrackInfo(AudioItem item, ShoutcastInfo info)
  {
    String shoutcastText;

    // The empty stream info is recognised by identity with ShoutcastInfo.empty(), and null is
    // treated the same way.
    if(info != null && info != ShoutcastInfo.empty())
    {
      String lineSeparator = System.getProperty("line.separator");

      // A song title is added after a blank line, for example "Station", a blank line, then
      // "Song".
      trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

      // The stream section lists online or offline status (any non-zero status counts as online),
      // current and unique listeners, peak, maximum and bitrate, one per line.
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
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }

    trackInfoShoutcast = shoutcastText;
    // Artist, album and year are always cleared, so onPrepareDialog hides those sections for radio
    // tracks.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as a row without an adapter position, are ignored.
    if(position < 0)
      return;

    playTrackAt(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if(playlist != null && playlist.isValidIndex(position))
    {
      AudioItem audioItem = playlist.getItem(position);

      if(audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        // Each entry's menu group selects the action and its item id carries the row position: 6
        // for track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4 share.
        // onContextItemSelected decodes them the same way.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs voice call support, matching the check in
      // setAudioAsRingtone.
      if(ringtoneAllowed && hasVoiceCallSupport())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

      if(notificationAllowed)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

      if(alarmAllowed)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

      if(shareContextEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public void onClick(View view)
  {
    if(view == null)
      return;

    int id = view.getId();

    if(id == R.id.play)
    {
      if(audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Play hands the playlist to the service and starts its current index, or 0 without a
        // playlist, with player type 3.
        intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if(id == R.id.pause)
    {
      if(audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    else if(id == R.id.stop)
    {
      if(audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    else if(id == R.id.prev)
    {
      // Previous and next go through the service when it plays this playlist; otherwise only the
      // playlist's selection moves and the list is redrawn, without starting playback.
      if(isPlaylistPlaying())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if(playlist != null)
      {
        playlist.previous();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if(adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if(id == R.id.next)
    {
      if(isPlaylistPlaying())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if(playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if(adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if(id == R.id.indicator_shuffle)
    {
      // Shuffle toggles from the effective mode returned by getPlaylistMode and shows a toast for
      // the new state.
      if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if(id == R.id.indicator_repeat)
    {
      Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

      switch(repeatMode)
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

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();

    // An item id of -1 carries no row position, so it goes straight to super.
    if(itemId == -1)
      return super.onContextItemSelected(item);

    int groupId = item.getGroupId();

    // Track info stores the item and opens the progress dialog; onPrepareDialog starts the lookup.
    if(groupId == 6)
    {
      if(playlist != null)
      {
        AudioItem audioItem = playlist.getItem(itemId);

        if(audioItem != null)
        {
          audioItem.type.isLiveStream();
          trackInfoItem = audioItem;
          showDialog(DIALOG_PROGRESS);
        }
      }

      return true;
    }

    switch(groupId)
    {
      // The ringtone, notification and alarm groups first send the user to the system settings
      // screen if settings cannot be written, and otherwise go straight to the storage permission
      // step; the item id is the list position.
      case 1:
        if(ringtoneAllowed)
        {
          if(canWriteSettings())
            requestPermissionThenSetAudio(REQUEST_CODE_SET_RINGTONE, itemId);
          else
            requestWriteSettingsThenSetAudio(REQUEST_CODE_SET_RINGTONE, itemId);
        }
        return true;
      case 2:
        if(notificationAllowed)
        {
          if(canWriteSettings())
            requestPermissionThenSetAudio(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
          else
            requestWriteSettingsThenSetAudio(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
        }
        return true;
      case 3:
        if(alarmAllowed)
        {
          if(canWriteSettings())
            requestPermissionThenSetAudio(REQUEST_CODE_SET_ALARM_SOUND, itemId);
          else
            requestWriteSettingsThenSetAudio(REQUEST_CODE_SET_ALARM_SOUND, itemId);
        }
        return true;
      case 4:
        if(shareContextEnabled)
        {
          // A missing item or playlist shows a toast and nothing is sent; an item gives its
          // listening-to text, or the station name if that text is empty.
          Intent intent = null;

          if(playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);

            if(audioItem != null)
            {
              String message = buildNowPlayingText(audioItem);

              if(message.length() == 0)
                message = getString(R.string.listening_to, StationNames.getName(this, accentColor));

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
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

          if(intent != null)
            startActivity(intent);
        }
        return true;
      case 11:
        if(playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);

          if(audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream())
          {
            // Downloads a track and then plays it through a pending play intent. The intent
            // carries the index, playlist id, manager prefix, title and a pending load intent for
            // the saved playlist file. Each pending intent gets a new request code from
            // IdGenerator, so one from an earlier download is not reused in place of this one.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;

            Intent playIntent = new Intent("com.braralio.radio.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);

            if(currentPlaylist != null)
              playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", currentPlaylist.id);

            playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio257838_PlaylistManager.getPrefix());

            if(title != null && ! title.isEmpty())
              playIntent.putExtra("com.braralio.radio.extra.TITLE", title);

            Intent loadIntent = Radio257838_PlaylistManager.createLoadIntent(this, "Radio257838_playlist.json");
            playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

            if(pendingPlayIntent == null)
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            // With the cache service bound, the download is requested directly; otherwise the
            // service is started with the download action and the same auto-play intent.
            if(cacheService != null)
            {
              cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", pendingPlayIntent);
              startService(downloadIntent);
            }

            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      case 12:
        if(playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);

          // Queues a download without playing, again only for cacheable tracks that are not live
          // streams.
          if(audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream())
          {
            if(cacheService != null)
            {
              cacheService.queueDownload(audioItem.uri);
            }
            else
            {
              Intent downloadIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        return true;
      case 13:
        if(playlist != null && cacheService != null)
        {
          // Cancelling needs the cache service bound; there is no intent fallback here.
          AudioItem audioItem = playlist.getItem(itemId);

          if(audioItem != null)
            cacheService.cancelDownload(audioItem.uri);
        }
        return true;
      case 14:
      case 15:
        // Both groups simply play the row.
        playTrackAt(itemId);

        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16:
        // Pause and stop act only when the row is the current track of the playlist the service is
        // playing.
        if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        return true;
      case 17:
        if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return true;
      case 18:
        if(audioService != null && playlist != null)
        {
          boolean cleared = false;

          // For the playing track the service is reset and the cached progress zeroed. For any
          // other track only the cached progress is zeroed, which needs the cache service. The
          // list is redrawn when something was cleared.
          if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.reset();

            if(cacheService != null)
              cacheService.setProgress(playlist.getUri(itemId), 0);

            cleared = true;
          }
          else if(cacheService != null)
          {
            cacheService.setProgress(playlist.getUri(itemId), 0);
            cleared = true;
          }

          if(cleared)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if(adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        return true;
      case 19:
        if(playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);

          if(audioItem != null)
          {
            // Deletes the cached file directly through the bound service, or starts the cache
            // service with the delete action.
            if(cacheService != null)
            {
              cacheService.deleteCache(audioItem.uri);
            }
            else
            {
              Intent deleteIntent = new Intent("com.braralio.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Builds the share text from the track's details and always wraps it in the listening-to string,
   * even for a null track.
   */
  private String buildNowPlayingText(AudioItem track)
  {
    String text = "";

    if(track != null)
    {
      final String title = track.title;
      final String album = track.album;
      final String artist = track.artist;
      final String year = track.year;

      final boolean hasTitle = title != null && title.length() > 0;
      final boolean hasAlbum = album != null && album.length() > 0;
      final boolean hasArtist = artist != null && artist.length() > 0;
      final boolean hasYear = year != null && year.length() > 0;

      // With a title the details follow in parentheses, for example "Song (Album, Artist, 1999)",
      // or "Song (Artist)" with only an artist. A shareable uri is added after a space.
      if(hasTitle)
      {
        text = title;

        if(hasAlbum || hasArtist || hasYear)
        {
          text += " (";

          if(hasAlbum)
          {
            text += album;

            if(hasArtist)
            {
              text += ", " + artist;
            }

            if(hasYear)
              text += ", " + year;
          }
          else if(hasArtist)
          {
            text += artist;

            if(hasYear)
              text += ", " + year;
          }
          else if(hasYear)
          {
            text += year;
          }

          text += ")";
        }

        if(track.hasShareableUri())
          text = (text.length() > 0 ? text + " " : text) + track.uri;
      }
      else if(track.uri != null && track.uri.length() > 0)
      {
        // Without a title, the uri alone is used.
        text = track.uri;
      }
    }

    return getString(R.string.listening_to, text);
  }
}
