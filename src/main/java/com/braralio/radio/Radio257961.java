/*
 * Runs a radio playlist screen. It shows a RecyclerView of AudioItem tracks, binds to AudioService
 * for playback and to AudioCacheService for downloads, and drives both mostly by sending them
 * intents. Playlist contents come from Radio257961_PlaylistManager, which is started with LOAD,
 * EXPAND and SAVE intents and reports back through local broadcasts that PlaylistManagerReceiver
 * handles, while AudioServiceReceiver keeps the title, time, seek bar and buttons in step with the
 * player. When the service's playlist matches the one the activity loaded, the activity adopts the
 * service's Playlist object, so index and state changes land in one shared list. Bindings and
 * receivers are set up in onStart and torn down in onStop. Setting a ringtone, notification or
 * alarm sound passes a write-settings check, then a storage-permission check, before
 * SetRingtoneService is started.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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

public class Radio257961 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Local broadcast channel for all three receivers. It is created in onCreate and must exist
     * before onStart registers the receivers and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Taken from the binder in onServiceConnected. It is not cleared when the connection drops,
     * only in onDestroy, so a non-null value does not by itself mean a live binding; serviceBound
     * tracks that.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. bindPending marks
     * a bindService call whose connection has not arrived yet, and onStart checks both so it does
     * not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioServiceReceiver audioServiceReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Default text colour for the controls until applyThemeColors replaces it with the toolbar
     * theme's title colour or a swatch colour. secondaryColor starts equal and is then derived
     * from it as a theme tint.
     */
    private int textColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Flipped by blinkController on each tick, so currentTimeView alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;

    // Handler for progress UI:
    private final Handler handler = new Handler();

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, either when the service connects or in refreshPlaylistView, and is reset to -1 after
     * use so later refreshes do not start playback again.
     */
    private int autoPlayTrackIndex = -1;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager.
     * It selects loading over direct building in onCreate, and it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Last text passed to setTrackTitle, kept in the saved state. The Stopped handlers compare it
     * with R.string.no_track to decide whether the title should be blanked.
     */
    private String statusText;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int displayRotation = -1;
    private boolean retainingInstance;
    private Radio257961.CacheSyncTask cacheTask;
    private CacheTask serviceTask;
    /**
     * The refresh menu entry. It is null until onCreateOptionsMenu runs and again when the refresh
     * action is removed, so startRefreshAnimation and stopRefreshAnimation check it before
     * touching its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation was asked for before the menu existed. onCreateOptionsMenu
     * starts the animation when it sees the flag, and the flag is saved in the instance state so a
     * recreated activity shows the spinner again.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and restored
     * from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when it is set, and a saved true value makes onCreate load the playlist with maximum
     * age 0.
     */
    boolean showingTrackInfo;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Context-menu group ids. The group selects the action in onContextItemSelected, while the
     * item id carries the playlist position, so one set of ids serves every row.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PLAY_CACHE_ITEM = 11;
    private static final int GROUP_CACHE_ITEM = 12;
    private static final int GROUP_CANCEL_CACHE_ITEM = 13;
    private static final int GROUP_PLAY_AUDIO = 14;
    private static final int GROUP_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE_AUDIO = 16;
    private static final int GROUP_STOP_AUDIO = 17;
    private static final int GROUP_SEEK_TO_BEGINNING = 18;
    private static final int GROUP_UNCACHE_ITEM = 19;

    /**
     * Request codes shared by the runtime permission requests and the write-settings activity
     * result. The three sound codes also select the RingtoneManager type in
     * handleStoragePermission and onRequestPermissionsResult.
     */
    private static final int RQ_SET_RINGTONE = 1;
    private static final int RQ_SET_NOTIFICATION_SOUND = 2;
    private static final int RQ_SET_ALARM_SOUND = 3;
    private static final int RQ_GET_WRITE_SETTINGS_PERMISSION_FOR_RINGTONES = 50;

    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FINDING_TRACK = 3;

    /**
     * Request code and playlist position held while a permission dialog or the settings screen is
     * open. A value of -1 means nothing is pending, and the result handlers reset both values once
     * they have acted.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private static boolean enabled = true;
    /**
     * Resource id of the station name that share texts fall back on when they would otherwise be
     * empty. It stays -1 until onCreate fills it from StationNames.
     */
    int defaultTitleId = -1;
    /**
     * Text for each row of the track info dialog. onPrepareDialog hides any row whose value is
     * null or empty, and every one of these fields survives recreation through
     * onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description. It is captured in onSaveInstanceState and
     * reapplied by a posted scrollTo after the text is set, and showTrackInfo resets it to 0 for a
     * new track.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being looked up. A non-null value in the saved state means a lookup was
     * in progress, which makes onCreate treat track info as pending and reload the playlist at
     * once.
     */
    AudioItem trackInfoItem;
    /**
     * Lookup task that is running. It is cancelled when the progress dialog is dismissed with back
     * or when the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewTrackInfo compares this value with a stream URI. A live stream whose URI equals it
     * skips the network lookup and shows the item's own data with empty shoutcast info.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * One toast is reused, so repeated showToast calls change the text of a single toast instead
     * of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * While playback is paused, each tick flips currentTimeView. The audio receiver stops the
     * timer and forces the view visible on Playing, Stopped and Preparing, and onDestroy stops it
     * as well.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds the share sentence for a track: the title, then any of album, artist and year in
     * brackets joined by commas, then the URI if hasShareableUri allows it. With no title the URI
     * alone is used. For title Song, no album, artist Band and year 1999, the inner text is Song
     * (Band, 1999), which is then placed into R.string.listening_to. A null item passes an empty
     * string to that format.
     */
    private String formatNowPlaying(AudioItem audioItem)
    {
        String nowPlaying = "";
        if(audioItem != null)
        {
            String title = audioItem.title;
            if((title != null) && (title.length() > 0))
            {

                boolean haveExtra;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean albumSet = (album != null) && (album.length() > 0);
                boolean artistSet = (artist != null) && (artist.length() > 0);
                boolean yearSet = (year != null) && (year.length() > 0);
                // Brackets are added only when at least one of the three extras is non-empty, so a
                // bare title never ends with an empty pair of brackets.
                haveExtra = albumSet || artistSet || yearSet;
                if(haveExtra)
                {
                    nowPlaying = title;
                    nowPlaying += " (";
                    if(albumSet)
                    {
                        nowPlaying += album;
                        if(artistSet)
                        {
                            nowPlaying += ", " + artist;
                        }

                        if(yearSet)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if(artistSet)
                    {
                        nowPlaying += artist;
                        if(yearSet)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else
                    {
                        if(yearSet)
                        {
                            nowPlaying += year;
                        }
                    }

                    nowPlaying += ")";
                }
                else
                {
                    nowPlaying = title;
                }

                // The shareable URI follows after a single space. For example, title Song with URI
                // u gives Song u.
                if(audioItem.hasShareableUri())
                {
                    if(nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }

            }
            else
            {
                // Without a title the URI stands in for it. An item with neither a title nor a URI
                // yields an empty argument to the format.
                String source = audioItem.uri;
                if((source != null) && (source.length() > 0))
                {
                    nowPlaying = audioItem.uri;
                }
            }

        }

        String text = getString(R.string.listening_to, nowPlaying);
        return text;
    }

    /**
     * Reconciles the activity with the newly bound AudioService. It refreshes the controls,
     * restarts the pause blink, exchanges playlists between the two sides, and finally runs any
     * auto-play requested by the launch intent.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder)service;
            // audioService may be null after this assignment. Each use below is guarded, and
            // updatePlaybackUi performs its own null check.
            audioService = (AudioService)(binder.serviceRef.get());
            serviceBound = true;
            updatePlaybackUi();

            // If paused, start the blink controller:
            if(audioService != null)
            {
                if(isPlayingPlaylist())
                {
                    if (audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }

            // There are three cases. If the service holds a non-empty playlist equal to ours, ours
            // is swapped for the service's object and the adapter is pointed at it. If the service
            // holds none or an empty one, it receives ours. If it holds a different list, that
            // list is left untouched.
            if(playlist != null)
            {
                if(audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if((servicePlaylist != null) &&
                            (servicePlaylist.size() != 0))
                    {
                        // Use the service playlist if it has the same content:
                        if(playlist.matches(servicePlaylist))
                        {
                            // After this assignment the activity and the service refer to one
                            // Playlist object, so cursor and state changes made through either
                            // reference appear in both.
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        // The service has no playlist yet, so give it ours:
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // Auto-play runs after the playlist exchange so that playTrack installs the
                    // right list. A specific index takes precedence over autoPlayFirst, and both
                    // are cleared so the request runs only once.
                    if(autoPlayTrackIndex >= 0)
                    {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayFirst = false;
                    }
                    else if(autoPlayFirst)
                    {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Keeps audioCacheService for the context menu and the cache sync. On every connect it selects
     * audio_cache.dat before passing the activity-named file to mergeAndDelete, and the two calls
     * always run in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // We've bound to AudioCacheService, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) (binder.serviceRef.get());
            cacheServiceBound = true;

            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio257961_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // serviceTask is dropped together with the connection. audioCacheService itself is
            // cleared in onStop.
            cacheServiceBound = false;
            serviceTask = null;
        }

    };

    // Brings the service playlist in line with a newly loaded playlist:
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service already holds another playlist object, the new one is installed only if
        // it matches. Its cursor is then carried over from the service list: the service's index
        // is kept if it still points at the service's current item; otherwise the current item is
        // searched for in the new list, first as an item and then by URI. Example: the service is
        // at index 4 playing X, item 4 no longer matches X, and X sits at 2 in the new list, so
        // the new list's index becomes 2.
        if((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                // The service's own list object needs no reconciling. Any other list must be the same
                // playlist as the new one before the service's playlist may be replaced.
                if(servicePlaylist != playlist)
                {
                    if(!servicePlaylist.matches(newPlaylist))
                    {
                        // A non-matching service list is left alone, and the service is not
                        // touched either, because nothing below this return runs.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if((index == -1) ||
                            (!servicePlaylist.getItem(index).matches(
                                    audioService.getCurrentItem())))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null)
                        {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Update the playlist with the same playing status as the service playlist:
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service has no playlist, holds this same object, or holds a
            // matching one. In each of these cases the new list is installed with player type 3,
            // the same value the play intents carry.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reacts to the playlist manager's outcomes. A loaded or expanded playlist replaces the
     * activity's list and is pushed to the service and the view. A failed load falls back to
     * expanding from resources, and an expansion error only stops the refresh animation.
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
            if("com.braralio.radio.Radio257961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before playlist is replaced, so it asks whether the service was on the
                // old list or on none. Only in that case is the service pointed at the new list
                // further down.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist)));
                // Loaded lists always get repeat OFF and the shuffle mode taken from
                // getPlaylistMode, so these two modes do not come from the saved file.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio257961_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A loaded list is written straight back through savePlaylist. The expanded
                    // branch below does not do this, because the EXPAND intent already carries
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // If paused, start the blink controller:
                    if(audioService != null)
                    {
                        if(isPlayingPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlayerState.Paused)
                            {
                                if (blinkController != null)
                                {
                                    blinkController.start();
                                }
                            }
                        }
                    }

                }

            }
            else if("com.braralio.radio.Radio257961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so the list is rebuilt from the resource
                // arrays. The finished expansion is handled in the PLAYLIST_EXPANDED branch.
                expandPlaylist();
            }
            else if("com.braralio.radio.Radio257961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio257961_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the refresh spinner stops for every
                // expanded broadcast.
                expandPlaylistFinish();
            }
            else if("com.braralio.radio.Radio257961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.braralio.radio.Radio257961.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
                if(statusText != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not in
                    // PlaylistStatus. Only ERROR_EXPANDING needs action here: it ends the refresh
                    // animation that expandPlaylist started, while load and save errors leave the
                    // UI as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            expandPlaylistFinish();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Second step of the sound-setting flow, after write-settings access. If storage writing is
     * already granted, it maps the request code to a RingtoneManager type and starts
     * SetRingtoneService at once. Otherwise it asks for WRITE_EXTERNAL_STORAGE, through an
     * explanation dialog when the system says a rationale is due. The answer arrives in
     * onRequestPermissionsResult, which reads pendingRequestValue to recover the track position.
     */
    private void handleStoragePermission(int requestCode, int value)
    {
        // Stored before any dialog appears, so the asynchronous answer can recover which sound and
        // which track were asked for.
        pendingRequestCode = requestCode;
        pendingRequestValue = value;
        // Ask user for permission to write to storage, if necessary:
        if(android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Do the permission request here:
                                        ActivityCompat.requestPermissions(Radio257961.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Ignore, but reset pending values:
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission is granted. Proceed.
            int type = -1;
            // Codes other than the three sound requests leave type at -1. In that case nothing is
            // started, but the pending values are still cleared.
            switch(requestCode)
            {
                case RQ_SET_RINGTONE:
                    type =  RingtoneManager.TYPE_RINGTONE;
                    break;
                case RQ_SET_NOTIFICATION_SOUND:
                    type =  RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case RQ_SET_ALARM_SOUND:
                    type =  RingtoneManager.TYPE_ALARM;
                    break;
            }

            if(type != -1)
            {
                startSetRingtoneService(value, type);
            }
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    // Play the selected track by clicking on it:
    @Override
    public void onItemClick(int position)
    {
        // A negative position is ignored; RecyclerView uses -1 when a row has no position.
        if(position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds the long-press menu for one row. Every entry uses its group for the action and
        // the row position as its item id, which onContextItemSelected reads back. An invalid
        // position or a missing playlist leaves the menu empty, and the ringtone entry
        // additionally needs telephony.
        if(playlist != null)
        {
            if(playlist.isValidIndex(position))
            {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);

                    // Track info is offered only when the item exists. The sound and share entries
                    // are added even when the item is null.
                    menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if(ringtoneEnabled && hasTelephony())
                {
                    menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled)
                {
                    menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled)
                {
                    menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position set when the menu was built, so -1 goes straight to
        // the superclass. A known group that breaks out of the switch still reaches the return
        // true after it, so the selection counts as handled even when nothing was done. Unknown
        // groups go to the superclass.
        int position = item.getItemId();
        if(position != -1)
        {
            switch(item.getGroupId())
            {
                case GROUP_RINGTONE:
                    // Each sound group first needs system write-settings access. With that access
                    // the flow moves on to the storage check. Without it, the settings screen is
                    // requested and onActivityResult resumes the request with the pending values.
                    if(ringtoneEnabled)
                    {
                        // Ask user for permission to write settings, if necessary:
                        if (canWriteSettings())
                        {
                            handleStoragePermission(RQ_SET_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RQ_SET_RINGTONE, position);
                        }

                        return true;
                    }
                    break;

                case GROUP_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled)
                    {
                        // Ask user for permission to write settings, if necessary:
                        if (canWriteSettings())
                        {
                            handleStoragePermission(RQ_SET_NOTIFICATION_SOUND, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RQ_SET_NOTIFICATION_SOUND, position);
                        }

                        return true;
                    }
                    break;

                case GROUP_ALARM_SOUND:
                    if (alarmSoundEnabled)
                    {
                        // Ask user for permission to write settings, if necessary:
                        if (canWriteSettings())
                        {
                            handleStoragePermission(RQ_SET_ALARM_SOUND, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RQ_SET_ALARM_SOUND, position);
                        }
                        return true;
                    }
                    break;

                case GROUP_TRACK_INFO:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // The item is stored and the progress dialog is shown. onPrepareDialog
                            // for DIALOG_FINDING_TRACK then starts the lookup for trackInfoItem.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_FINDING_TRACK);
                        }
                    }
                    break;

                case GROUP_SHARE:
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if(audioItem != null)
                            {
                                String nowPlaying = formatNowPlaying(audioItem);

                                // An empty sentence falls back to the station name from
                                // defaultTitleId, placed in the same listening_to format.
                                if(nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to,
                                            StationNames.getName(Radio257961.this,
                                                    defaultTitleId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(Radio257961.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Radio257961.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if(intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                case GROUP_PLAY_CACHE_ITEM:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if((audioItem != null) &&
                                // Require HTTP (we can't cache local assets or live streams)
                                audioItem.isCacheable() && (!audioItem.type.isLiveStream()))
                        {
                            // Request codes come from IdGenerator.next(). PendingIntent.getService
                            // treats two intents that differ only in their extras as the same if
                            // the request code also matches, and with flags 0 it keeps the
                            // existing extras, so a shared code would reuse an older track index.
                            int requestCode = IdGenerator.next();
                            Playlist restoreList = playlist;
                            String title = audioItem.title;

                            // Set up the intent to start the player service, to be used when caching is complete:
                            Intent rootIntent = new Intent("com.braralio.radio.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            // The play-after-download intent carries everything AudioService needs
                            // to resume without this activity: the track index, player type 3,
                            // playlist id, manager prefix, the title if there is one, and a nested
                            // PendingIntent that reloads the saved playlist file.
                            rootIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);
                            rootIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                            if (restoreList != null)
                            {
                                rootIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", restoreList.id);
                            }
                            rootIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257961_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty()))
                            {
                                rootIntent.putExtra("com.braralio.radio.extra.TITLE", title);
                            }

                            Intent reloadPlaylistIntent =
                                    Radio257961_PlaylistManager.createLoadIntent(this, "Radio257961_playlist.json");
                            rootIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            reloadPlaylistIntent,
                                            0));

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    rootIntent,
                                    0);

                            if (pendingIntent != null)
                            {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise a DOWNLOAD intent with AUTOPLAY true and the
                                // same PendingIntent starts the service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    // Start caching service
                                    Intent cacheIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;

                case GROUP_CACHE_ITEM:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if((audioItem != null) &&
                                // Require HTTP (we can't cache local assets or live streams)
                                audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream())
                        {
                            // Queues a plain download with no playback afterwards. The unbound
                            // path sends the same request with AUTOPLAY false.
                            if(audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri);
                                return true;
                            }
                            Intent cacheIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.braralio.radio.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.braralio.radio.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    break;

                case GROUP_CANCEL_CACHE_ITEM:
                    // Cancelling needs the bound cache service. When it is unbound, this case
                    // breaks out and the method still returns true.
                    if((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                case GROUP_PLAY_AUDIO:
                case GROUP_PLAY_TRACK:
                    // The position is the same as the track index, so we can use it:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case GROUP_PAUSE_AUDIO:
                    // Pause, stop and seek-to-start act only on the row that is the current index
                    // of the playlist the service is playing. Other rows break out with nothing
                    // sent.
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }
                    break;

                case GROUP_STOP_AUDIO:
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }
                    break;

                case GROUP_SEEK_TO_BEGINNING:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean handled = false;
                        // For the current row, the player is reset and its cached progress set to
                        // 0. For any other row, only the cached progress is reset, which needs the
                        // cache service. In both cases the list is redrawn so the progress
                        // indicators update.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            handled = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // Reset the cache progress:
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            handled = true;
                        }
                        if (handled)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case GROUP_UNCACHE_ITEM:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // When the cache service is bound, the file is deleted directly.
                            // Otherwise a DELETE intent starts the cache service with the URI.
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteCache(audioItem.uri);
                                return true;
                            }
                            Intent cacheIntent = new Intent("com.braralio.radio.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR outcomes of SetRingtoneService, and
     * unregistered in onStop.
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
            if("com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.braralio.radio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service is playing the
     * activity's own playlist. Broadcasts that arrive while the service holds a different playlist
     * are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingPlaylist())
            {
                if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action))
                {
                    // Update the UI:
                    String stateName = intent.getStringExtra("com.braralio.radio.extra.STATE");
                    intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra or a name that is not a PlayerState makes valueOf
                    // throw.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state)
                    {
                        // Playing refreshes the time and title, shows the pause button, and stops
                        // the pause blink with the time left visible.
                        case Playing:
                            updatePlaybackUi();

                            updatePlayPauseButtons(true);
                            if (blinkController != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows the play button and starts the blink, so the frozen time
                        // flashes.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null)
                            {
                                blinkController.start();
                            }
                            break;
                        // Stopped rewinds the seek bar and the time to zero. The title is blanked
                        // unless it already shows R.string.no_track.
                        case Stopped:
                            // Reset the seekbar:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            {
                                setTrackTitle("");
                            }

                            break;

                        // Preparing shows the service's now-playing text and the pause button
                        // right away, before audio starts, and resets the seek bar and time.
                        case Preparing:
                            if (audioService != null)
                            {
                                // Set the track text at the top of the UI:
                                String nowPlayingText = audioService.getNowPlayingText();
                                setTrackTitle(nowPlayingText);
                            }
                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        break;
                        default:
                            break;
                    }
                    // Every state change redraws the list, so the row indicators follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Update the UI:
                    if (seekBar != null)
                    {
                        // The position extra goes to the seek bar and, formatted by TimeFormatter,
                        // to the time label. Without a seek bar only the label changes.
                        int position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String nowAtText = TimeFormatter.format(position);
                        setCurrentTimeText(nowAtText);
                    }
                    else
                    {
                        int position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                        String nowAtText = TimeFormatter.format(position);
                        setCurrentTimeText(nowAtText);
                    }
                }
                else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes R.string.no_track. A real text is replaced by an empty
                    // one when the player is stopped and the title does not already read no_track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped))
                    {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.braralio.radio.broadcast.ERROR".equals(action))
                {
                    // Error playing the file:
                    String errorText = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
                    // A missing message leaves the title unchanged.
                    if (errorText != null)
                    {
                        setTrackTitle(errorText);
                    }
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    // Brings the cache states of the playlist items up to date
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Compares the playlist with the cache service's records on a background thread and
            // returns whether any record changed. For each cached entry it checks a downloaded
            // flag against the file on disk, turns a DOWNLOADED state into either the flag or
            // NONE, requeues QUEUED items when auto-download is on, and resets stale PLAYING or
            // STREAMING states to STOPPED. When the player service exists, it then writes
            // STREAMING, PLAYING or PAUSED for the item being played. Cancellation is checked
            // before each item.
            boolean playlistNotNull = (playlist != null);
            boolean updated = false;
            if(playlistNotNull && (audioCacheService != null))
            {
                // deleteGhosts follows whether caching is enabled and gates the file check.
                // playlistMode follows whether auto-download is enabled and gates the requeueing
                // of QUEUED items.
                boolean deleteGhosts = CacheSettings.isCacheEnabled();
                boolean playlistMode = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    boolean playing = playlist.matches(audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no row matches as the playing one.
                    AudioItem audioItem = playing ? audioService.getCurrentItem() : AudioItem.empty();

                    int nCacheEntries = playlist.size();
                    for (int i = 0; i < nCacheEntries; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            boolean isPlayingItem = item.matches(audioItem);

                            // Items without a cache record skip the checks below but can still
                            // receive a live play status at the end of the loop.
                            if (audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem =
                                        audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // foundOK needs caching enabled, a file name, and an existing
                                    // file. With caching disabled it is false for every entry, so
                                    // each downloaded flag is cleared.
                                    boolean foundOK =
                                            deleteGhosts && (audioCacheService != null) &&
                                                    (cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0) &&
                                                    (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!foundOK)
                                    {
                                        audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean foundOK =
                                            deleteGhosts && (audioCacheService != null) &&
                                                    (cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0) &&
                                                    (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (foundOK)
                                    {
                                        audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (playlistMode && (status == CacheItem.CacheState.QUEUED))
                                {
                                    // Only HTTP items that are not live streams can be cached:
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) &&
                                        !(playing && isPlayingItem))
                                {
                                    // Reset it to stopped:
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Now update the playing status of the current item:
                            if (!(playing && isPlayingItem))
                            {
                                // Only the service's current item receives a live status. Every
                                // other item keeps what the steps above set.
                                continue;
                            }

                            CacheItem.CacheState playStatus;
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    playStatus = CacheItem.CacheState.STREAMING;

                                }
                                else
                                {
                                    playStatus =
                                            CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (audioService.isPaused())
                            {
                                playStatus =
                                        CacheItem.CacheState.PAUSED;

                            }
                            else
                            {
                                // Not playing or paused:
                                continue;
                            }
                            audioCacheService.setStatus(uri, playStatus);
                            updated = true;
                        }
                    }
                }
                else
                {
                    // Without the player service only the file checks run. No play state or queue
                    // is touched.
                    int nCacheEntries = playlist.size();
                    for (int i = 0; i < nCacheEntries; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem =
                                        audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean foundOK =
                                            deleteGhosts && (audioCacheService != null) &&
                                                    (cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0) &&
                                                    (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!foundOK)
                                    {
                                        audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean foundOK =
                                            deleteGhosts && (audioCacheService != null) &&
                                                    (cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0) &&
                                                    (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (foundOK)
                                    {
                                        audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(playlist != null)
            {
                AudioCacheService cacheService = audioCacheService;
            }
            // Boxed because the AsyncTask is untyped; onPostExecute unboxes it.
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean booleanResult = (Boolean)result;
            // The list is redrawn only when the task was not cancelled, something changed, and the
            // RecyclerView exists.
            if(!isCancelled() && booleanResult && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void playTrack(final int position)
    {
        // Moves the playlist cursor first. Then, if the adapter has an item at that position and
        // the service instance exists, it installs the playlist in the service and sends PLAY with
        // TRACK_INDEX. If the adapter or item is missing nothing is sent, although the cursor has
        // already moved. Example: position 3 sets index 3 and sends TRACK_INDEX 3.
        if(playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currentTrack = (adapter == null) ?
                null : (AudioItem)adapter.getItem(position);
        if(currentTrack != null)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Now start the service:
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes updatePlaybackUi look the view up again and
                // write the service's now-playing text into it.
                trackTitleView = null;
                // If the binding was lost, the same PLAY intent is used to bind again, and
                // onServiceConnected then refreshes the UI. Otherwise the UI is refreshed at once.
                if (!serviceBound)
                {
                    bindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // Applies the mode to both the activity's and the service's playlist, which may be the
        // same object, and stores its name under PLAYLIST_MODE, where getPlaylistMode reads it
        // back. commit writes synchronously, so the next read sees the new value. A null or empty
        // message shows no toast.
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService == null) ? null : audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getActivityPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The mode reaches the service through setRepeatMode rather than through a playlist field.
        // It is also set on the activity's list and stored under REPEAT_MODE in the same
        // preferences file.
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getActivityPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        // OK and Cancel share one listener, which tells them apart by its which argument. A back
        // press goes to the cancel listener instead.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dlg = builder.create();
        dlg.show();
    }

    private void requestWriteSettingsPermission(final int requestCode, int requestValue)
    {
        // Records the request, then on OK opens the system screen for write-settings access with
        // RQ_GET_WRITE_SETTINGS_PERMISSION_FOR_RINGTONES. onActivityResult checks canWriteSettings
        // again and resumes with handleStoragePermission. Cancel or back clears the pending
        // values.
        pendingRequestCode = requestCode;
        pendingRequestValue = requestValue;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system settings to grant the permission:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.braralio.radio"));
                                startActivityForResult(intent, RQ_GET_WRITE_SETTINGS_PERMISSION_FOR_RINGTONES);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Ignore, but reset pending values:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
    }

    private void showToast(String message)
    {
        // Empty or null messages are dropped. The toast is created once with empty text, and its
        // text is replaced on each call.
        if((message != null) && (message.length() > 0))
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Order of precedence: the stored preference, then the activity's list, then the service,
        // then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException. Example: with nothing stored, no playlist, and a service in
        // SHUFFLE, the result is SHUFFLE.
        String storedMode = getActivityPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (storedMode == null) ? null : Playlist.ShuffleMode.valueOf(storedMode);
        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                return playlist.shuffleMode;
            }
            if(audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int trackColor)
    {
        // A barColor of -1 means there is no swatch colour, so the controls keep their background.
        // A trackColor of -1 makes applyThemeColors fall back to the toolbar theme for the text
        // colour.
        if(barColor != -1)
        {
            toolbarColor = barColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(trackColor);
    }

    private void applyThemeColors(int trackColor)
    {
        // With trackColor -1 the toolbar theme's title text colour is used, and if the theme
        // attribute is missing, textColor keeps its previous value. secondaryColor becomes the
        // theme's tint of textColor. The play, pause and stop icons are tinted with SRC_IN so only
        // their shapes take the colour, and the title and time text get it directly.
        if(trackColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                trackColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
                textColor = trackColor;
            }
        }
        else
        {
            textColor = trackColor;
        }

        secondaryColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, toolbarTheme), textColor);
        }

        ImageView playIndicator = (ImageView)findViewById(R.id.play);
        if(playIndicator != null)
        {
            playIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);
        if(pauseIndicator != null)
        {
            pauseIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null)
        {
            trackTitle.setTextColor(textColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null)
        {
            currentTime.setTextColor(textColor);
        }
        ImageView stopIndicator = (ImageView)findViewById(R.id.stop);
        if(stopIndicator != null)
        {
            stopIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getActivityPreferences()
    {
        // A named preferences file, shared by any component that opens the same name, unlike
        // getPreferences, which belongs to this activity alone. It holds PLAYLIST_MODE and
        // REPEAT_MODE.
        return getSharedPreferences("com.braralio.radio.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Updates the seek bar and time label from the service position, then reposts itself
            // after 1000 ms for as long as the service reports playing, so the chain ends on pause
            // or stop. A position of -1 shows 0:00. Without a seek bar, it reposts on
            // currentTimeView instead.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        String nowAtText = TimeFormatter.format(position);
                        setCurrentTimeText(nowAtText);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Queue a new event, to show the time progressing:
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Queue a new event, to show the time progressing:
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private void updatePlaybackUi()
    {
        AudioService service = audioService;
        // Acts only when the service is playing this activity's playlist. An active service
        // refreshes the time, refreshes the title if the title view was cleared, and starts the
        // one-second progress loop while playing; an inactive one shows 0:00. The play/pause pair
        // is set last in both cases.
        if (service != null && isPlayingPlaylist())
        {
            if (service.isActive())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(service.getNowPlayingText());
                }

                int position = service.getPosition();
                String nowAtText;
                if(position == -1)
                {
                    nowAtText = "0:00";
                }
                else
                {
                    nowAtText = TimeFormatter.format(position);
                }
                setCurrentTimeText(nowAtText);

                if (service.isPlaying() && (currentTimeView != null))
                {
                    // Queue a new event, to show the time progressing:
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(service.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button is shown only when the service is playing this list. For any other list
        // the play button stays visible.
        playing = playing && isPlayingPlaylist();
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is kept even when the view is missing, so the text still reaches
        // onSaveInstanceState.
        statusText = title;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }

    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private boolean isPlayingPlaylist()
    {
        // True only when a service instance exists and its playlist matches the activity's. Most
        // UI updates, and the choice between service and local handling for prev and next, depend
        // on it.
        boolean playing = (audioService != null) && (playlist != null) &&
                (playlist.matches(audioService.getPlaylist()));
        return playing;
    }

    private void startSetRingtoneService(int position, int ringtoneType)
    {
        // Checks, in order, for mounted external storage, a playlist, a valid position, an item
        // that is not a live stream, and, for ringtones only, telephony. It shows a toast and
        // stops at the first check that fails; otherwise it passes the item, the playlist folder
        // and the type to SetRingtoneService.
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            if(playlist != null)
            {
                AudioItem audioItem = null;
                if(playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }

                if(audioItem != null)
                {
                    if(audioItem.type.isLiveStream())
                    {
                        // Can't set a ringtone for a live stream
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if(!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeId;
        switch(ringtoneType)
        {

            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types have names. Any other value throws, so
                // callers must pass one of them.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeId);
    }

    private static String getEventName()
    {
        // Yields radio_event: Radio in lower case followed by _event.
        String activity = "Radio";
        String eventName = activity.toLowerCase() + "_event";
        return eventName;
    }

    private void expandPlaylist()
    {
        // Puts a playlist built from the folder, source, modes and owner class, with no tracks
        // added, into the manager's current slot. It then sends EXPAND with the four resource
        // array ids, the JSON file name and SAVE_AFTER_EXPANDING true. The refresh animation runs
        // until expandPlaylistFinish is called from the PLAYLIST_EXPANDED branch or from an ERROR
        // carrying ERROR_EXPANDING.
        Intent intent = new Intent("com.braralio.radio.Radio257961.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio257961_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio257961.this);

        builder.folder = "Radio257961/radio_playlist_974051_650123_257961";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio257961_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257961_track_files);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257961_track_titles);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257961_track_descriptions);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257961_track_types);

        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257961_playlist.json");
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        // The SAVE intent carries only the file name. The playlist itself is handed over through
        // setCurrentPlaylist just before the service is started.
        Intent intent = new Intent("com.braralio.radio.Radio257961.PlaylistManager.action.SAVE",
                null,
                this,
                Radio257961_PlaylistManager.class);

        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257961_playlist.json");
        Radio257961_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    private void expandPlaylistFinish()
    {
        stopRefreshAnimation();
    }

    // Shows the playlist, restores the list position and starts any pending playback
    private void refreshPlaylistView()
    {
        // Creates the adapter on first use and points it at the new list afterwards, scrolls to
        // the saved listIndex, and then handles auto-play. A requested track plays only if the
        // service is stopped, or paused on a different playlist, so a session of this list that is
        // already under way is not restarted. The request is dropped in either case.
        if(recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this, // ItemClickListener
                    this, // ContextMenuListener
                    playlist,
                    R.layout.audio_list_row_radio257961));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences opens this activity's own file, separate from getActivityPreferences;
        // savePlaybackState writes listIndex there.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // Restore the list position:
        if(preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if((playlist != null) && (audioService != null))
        {
            if(autoPlayTrackIndex >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                if(!autoPlayFirst)
                {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private void savePlaybackState()
    {
        // Saves the first fully visible row as listIndex, using 0 when no row is fully visible,
        // together with the playlist's player state and current index. refreshPlaylistView
        // restores the scroll position from listIndex.
        if ((layoutManager != null))
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1)
            {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null)
            {
                // Save the list position:
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", position);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }

            }

        }
    }

    private boolean canWriteSettings()
    {
        // Check for permission:
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Settings.System.canWrite reports the special write-settings grant, which must be
            // given by the user from API 23 onwards.
            boolean canWriteSettings = Settings.System.canWrite(this);
            return canWriteSettings;
        }
        else
        {
            // Lower SDK levels don't need to ask for permission; we get it at install time
            return true;
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; otherwise the phone type must not be NONE:
        return (telephonyManager == null ? true :
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        String[] strings = resources.getStringArray(R.array.activity_000_classes);
        return strings;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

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
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio257961_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and the list, restores saved state, and then obtains a playlist in
        // one of three ways. It asks the manager to load the saved file when the track arrays need
        // expanding, builds the list directly from the arrays when they do not, or, when the
        // manager is already loading, waits for its broadcast. The receivers that deliver that
        // broadcast are registered only in onStart.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257961_activity_title);

        // The controls layout is inflated into the ViewStub at runtime. If inflation returns null,
        // the stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if(controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks in several methods, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(defaultTitleId == -1)
        {
            defaultTitleId = StationNames.getDefaultId(this);
        }

        boolean trackInfoPending;
        if(savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not auto-play
        // again.
        if(intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is already loading, no LOAD is sent and playlist stays null until
        // PlaylistManagerReceiver receives one.
        if(!Radio257961_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257961_track_types,
                    R.array.Radio257961_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Reload the saved playlist if it's older than 1 day, or always when track info is pending:
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            }
            else
            {
                // Arrays that do not need expanding are turned into the playlist right here,
                // without a round trip through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio257961/radio_playlist_974051_650123_257961";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Radio257961_track_files,
                        R.array.Radio257961_track_titles,
                        R.array.Radio257961_track_descriptions,
                        R.array.Radio257961_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if(savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257961_track_types,
                        R.array.Radio257961_track_files);
            }
            if(Radio257961_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the toolbar theme colour until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            // Play, pause and stop go to the service whenever its instance exists. Prev and next
            // go to the service only while it plays this playlist; otherwise they move the local
            // cursor and redraw the list.
            int id = v.getId();
            if (id == R.id.play)
            {
                if(audioService != null)
                {
                    // Play installs this playlist first, so a service holding another list
                    // switches to this one and starts at its current index. With no playlist the
                    // index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Now start the audioService:
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = ( playlist != null ) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", index);
                    intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Previous track:
                        playlist.previous();
                        RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                        if (baseAdapter != null)
                        {
                            baseAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Next track:
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                        if (baseAdapter != null)
                        {
                            baseAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the modes: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL. The current mode is read through getPlaylistMode, so the
                // stored preference counts first.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Now cycle the modes:
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (repeatMode)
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
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == RQ_GET_WRITE_SETTINGS_PERMISSION_FOR_RINGTONES)
        {
            // If permission was granted, continue the pending request; otherwise drop it:
            boolean canWriteSettings = canWriteSettings();
            if(canWriteSettings)
            {
                // Both pending values must still be set. A cancelled dialog clears them in the
                // meantime, and then nothing resumes.
                if((pendingRequestCode != -1) && (pendingRequestValue != -1))
                {
                    handleStoragePermission(pendingRequestCode, pendingRequestValue);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Managed dialogs are created once per id and reused. onPrepareDialog refills them on each
        // showDialog call, and removeDialog discards one so the next show creates it again.
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // Inflate the view
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the rows
                // and the scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK button pressed:
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Back button has closed it:
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_FINDING_TRACK:
                // Indeterminate spinner shown while a lookup runs. Dismissing it with back cancels
                // the task, forgets the item and removes the dialog.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Back button has closed it:
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_FINDING_TRACK);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For DIALOG_TRACK_INFO, each row's heading, divider and text are shown only when the text
        // is non-empty, and a missing title shows a default text. For DIALOG_FINDING_TRACK, the
        // lookup is started here, so each show of the progress dialog starts a lookup for
        // trackInfoItem.
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                if((showingTrackInfo) && (trackInfoView != null))
                {
                    // Set the text fields:
                    TextView textView;
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(textView != null)
                    {
                        if(trackInfoTitle != null && (trackInfoTitle.length() > 0))
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeader =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View line =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        // Show this row:
                        if(artistHeader != null)
                        {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeader != null)
                        {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if(artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader =
                            trackInfoView.findViewById(R.id.album_heading);
                    line =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                            (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && (trackInfoAlbum.length() > 0))
                    {
                        // Show this row:
                        if(albumHeader != null)
                        {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeader != null)
                        {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if(albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader =
                            trackInfoView.findViewById(R.id.year_heading);
                    line =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                            (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && (trackInfoYear.length() > 0))
                    {
                        // Show this row:
                        if(yearHeader != null)
                        {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeader != null)
                        {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if(yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shouterHeader =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    line =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && (trackInfoShoutcast.length() > 0))
                    {
                        // Show this row:
                        if(shouterHeader != null)
                        {
                            shouterHeader.setVisibility(View.VISIBLE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shouterHeader != null)
                        {
                            shouterHeader.setVisibility(View.GONE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if(shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Description is at the end, as it's the longest:
                    View descriptionHeader =
                            trackInfoView.findViewById(R.id.description_heading);
                    line =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && (trackInfoDescription.length() > 0))
                    {
                        // Show this row:
                        if(descriptionHeader != null)
                        {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the layout is done:
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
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
                        if(descriptionHeader != null)
                        {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if(descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            case DIALOG_FINDING_TRACK:
            {
                final AudioItem audioItem = trackInfoItem;
                if(audioItem != null)
                {
                    // Live streams are queried through StreamInfoTask unless their URI equals
                    // lastBadHtml. Other items use AssetInfoTask for bundled assets and
                    // RemoteInfoTask otherwise, and each task reports to a listener built from
                    // this activity and the item.
                    if(audioItem.type.isLiveStream())
                    {
                        // If the stream has not already failed for this item, then look it up:
                        if(isNewTrackInfo(audioItem.uri))
                        {
                            StreamInfoTask.ResultListener shoutcastInfoCallback =
                                    new Radio257961StreamInfoListener(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(shoutcastInfoCallback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        }
                        else
                        {
                            // Show what we have, with a blank shoutcast info object:
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        TrackInfoCallback trackInfoCallback =
                                new Radio257961TrackInfoCallback(this, audioItem);
                        if(audioItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                            trackInfoTask = assetInfoTask;

                            // Asset: start the task with an AssetFileDescriptor
                            try
                            {
                                String fileName = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Assets are stored under the playlist folder: with folder F and
                                // uri a.mp3 the opened path is F/a.mp3, and a null or empty folder
                                // leaves the uri unchanged.
                                if((folder != null) && !("".equals(folder)))
                                {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                                assetInfoTask.execute(descriptor);
                            }
                            catch (IOException e)
                            {
                                // On failure the lookup state is cleared and a fallback is posted
                                // to the handler, so it runs after this prepare call has returned.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if(handler != null)
                                {
                                    handler.post(new Radio257961TrackInfoFallback(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
                            trackInfoTask = remoteInfoTask;
                            // Remote; start the task with a url
                            remoteInfoTask.execute(audioItem.uri);
                        }
                    }
                }
                else
                {
                    if(handler != null)
                    {
                        // Posted rather than called directly, so the dialog is removed and the
                        // failure reported after the current show has finished.
                        handler.post(new Radio257961TrackInfoErrorToast(this));
                    }
                }
                break;
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is pinned to the action bar with its icon when shareAsAction is set, and removed
        // otherwise. The refresh item is kept only when needRefreshAction is set, and a refresh
        // animation that was deferred starts now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction)
        {
            // Set the share icon as an actionbar item:
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            // Remove the item:
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Remove the item:
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int ID = item.getItemId();

        // The repeat entries need a playlist. The shuffle entries set the mode but then break, so
        // the superclass also receives them.
        switch(ID)
        {
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Refresh saves the scroll position first, then rebuilds the playlist from the
            // resources through the manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.share:
                // With an active service, the share text is the service's now-playing title in the
                // listening_to sentence plus any shareable URI. Otherwise it is the playlist's
                // current item passed through formatNowPlaying, and an empty result uses the
                // station name. Example: title Tune and shareable URI u give listening_to with
                // Tune, a space, then u.
                String prefix = "";

                if((audioService != null) && audioService.isActive())
                {
                    String songTitle = audioService.getNowPlayingText();
                    if((songTitle != null) && (songTitle.length() > 0) &&
                            !(songTitle.equals(getString(R.string.no_track))))
                    {
                        prefix =
                                getString(R.string.listening_to, songTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if((audioItem != null) && audioItem.hasShareableUri())
                    {
                        if(prefix.length() > 0)
                        {
                            prefix += " ";
                        }
                        prefix += audioItem.uri;
                    }
                }
                else if(playlist != null)
                {
                    int currentTrack = playlist.getCurrentIndex();
                    if(currentTrack != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        prefix = formatNowPlaying(audioItem);
                    }
                }
                if(prefix.length() == 0)
                {
                    prefix = getString(R.string.listening_to,
                            StationNames.getName(this,
                            defaultTitleId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, prefix);
                startActivity(intent);
                return true;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.stop:
                if(audioService != null)
                {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(audioIntent);
                }
                return true;
            default:
                break;
        }

        // Not handled here; let the superclass handle it.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // The sound cases fall through so that each fixes its own type first. For
        // RQ_SET_NOTIFICATION_SOUND the type is set to NOTIFICATION, the ALARM case is passed with
        // the type already set, and then the grant is checked. Empty grantResults start nothing.
        // The pending values are cleared for every request code, including those passed on to the
        // superclass.
        int type = -1;
        switch(requestCode)
        {
            case RQ_SET_RINGTONE:
                type = RingtoneManager.TYPE_RINGTONE;
                // Fall through ...
            case RQ_SET_NOTIFICATION_SOUND:
                if(type == -1)
                {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                }
                // Fall through ...
            case RQ_SET_ALARM_SOUND:
                if(type == -1)
                {
                    type = RingtoneManager.TYPE_ALARM;
                }
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Set the ringtone:
                    startSetRingtoneService(pendingRequestValue, type);
                }
                break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion, a SAVED status sends LOAD with a one-day maximum age, and any other status
        // changes nothing.
        if(playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Radio257961_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Always refresh the list:
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Refresh the list if it's older than 1 day:
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Binds the player with a START intent carrying player type 3 unless it is already bound
        // or binding. It then binds the cache service, registers the three receivers on the local
        // broadcast manager, and refreshes the controls. Each registration is guarded by its
        // field, which onStop sets back to null, so each start/stop pair registers a receiver
        // once.
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending)
        {
            // Start the (service) Player:
            bindPending = true;
            Intent intent = new Intent("com.braralio.radio.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the audio service; cacheConnection takes it from there.
        if(!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.braralio.radio.Radio257961.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.braralio.radio.Radio257961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.braralio.radio.Radio257961.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.braralio.radio.Radio257961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.braralio.radio.Radio257961.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves an expandable playlist unless a save is already running, cancels the cache sync,
        // unbinds both services and unregisters the receivers, mirroring onStart. The cached title
        // and seek bar views are dropped so they are looked up again, and the refresh animation is
        // stopped.
        if(playlistExpandable)
        {
            if(!Radio257961_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audioService:
        if(serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            // bindPending is cleared along with the binding so the next onStart binds again.
            bindPending = false;
        }
        if(cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // Unregister the receivers:
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The keys match those read in onCreate. The description scroll is read from the live view
        // only while the dialog is showing; otherwise no TrackInfoScrollY entry is written and
        // onCreate reads 0.
        if(trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && (trackInfoView != null))
        {
            // Get the scroll position of the text field of the dialog:
            View scrollViewLayout =
                    trackInfoView.findViewById(R.id.scrollview);
            if((scrollViewLayout != null))
            {
                trackInfoScrollY = scrollViewLayout.getScrollY();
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

    @Override
    protected void onDestroy()
    {
        // Cancel the asynctask, if it's not already done:
        if(trackInfoTask != null)
        {
            // Cancels any running info lookup, and below, the blink timer, before the activity
            // goes away.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkController != null)
        {
            blinkController.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    // Save the current playback state in the onPause() override:
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        // Cleared on every pause, and set again by onRetainCustomNonConfigurationInstance when the
        // system retains state across a configuration change.
        retainingInstance = false;
    }

    private void startRefreshAnimation()
    {
        // Expanding the refresh item's action view shows progress. When the menu has not been
        // created yet, the request is remembered in startProgressWhenReady instead.
        boolean wasReady = false;
        // Null if the menu has not been created yet
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            wasReady = true;
        }
        // Otherwise start it when the menu is created:
        startProgressWhenReady = !wasReady;
    }

    private void stopRefreshAnimation()
    {
        MenuItem refresh = refreshItem;
        if(refresh != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refresh);
        }
        // Also drops a deferred start, so a menu created later shows no spinner.
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean isNewTrackInfo(String newValue)
    {
        // True unless this value is the one whose lookup last failed:
        boolean doFind;
        // Example: with lastBadHtml null, any non-null URI gives true and a null URI gives false;
        // a URI equal to lastBadHtml gives false.
        boolean badHtmlExists = newValue != null;
        if(badHtmlExists)
        {
            doFind = !newValue.equals(lastBadHtml);
        }
        else
        {
            doFind = false;
        }

        return doFind;
    }

    void showTrackInfo(final AudioItem filename, final ShoutcastInfo info)
    {
        // Receives a lookup's result and is also called directly when a stream lookup is skipped.
        // The task and item are cleared at once, and the dialog work is posted to the handler,
        // which was created with the activity on the main thread. The progress dialog is removed
        // before the info dialog is shown, and artist, album and year are blanked for every
        // result, while the description comes from the item.
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_FINDING_TRACK);
                    // Now we can display the track info:

                    String shoutcastInfoText;
                    // The empty marker is compared by reference with ShoutcastInfo.empty(), not by
                    // content.
                    if((info != null) &&
                            (info != ShoutcastInfo.empty()))
                    {
                        String newLine = System.getProperty("line.separator");
                        String trackTitle = info.getSongTitle();
                        // Example: item title Station and song Tune give Station, a blank line,
                        // then Tune. An empty song title leaves just Station.
                        String title = (trackTitle.length() > 0) ?
                                (filename.title + newLine + newLine +
                                        trackTitle) :
                                filename.title;
                        trackInfoTitle = title;

                        int serverStatus = info.status;
                        int current = info.currentListeners;
                        int peak = info.peakListeners;
                        int maximum = info.maxListeners;
                        int unique = info.uniqueListeners;
                        int bitrate = info.bitrate;
                        // Any non-zero server status is shown as online.
                        int statusId = (serverStatus != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline;
                        String statusText = getString(statusId);
                        shoutcastInfoText =
                                statusText + newLine +
                                        getString(R.string.metadata_current_listeners, current, unique) +
                                        newLine +
                                        getString(R.string.metadata_peak_listeners, peak) +
                                        newLine +
                                        getString(R.string.metadata_max_listeners, maximum) +
                                        newLine +
                                        getString(R.string.metadata_bitrate, bitrate);
                    }
                    else
                    {
                        // Track info not retrieved, but still display the window with
                        // the file name or URL:
                        trackInfoTitle = filename.title;
                        shoutcastInfoText = "";
                    }
                    trackInfoShoutcast = shoutcastInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = filename.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(filename.uri);
                }
            });
        }
    }

    private void loadPlaylist(long maxAgeInMillis)
    {
        // Sends LOAD for the saved JSON file with a maximum age in milliseconds. onCreate passes 0
        // when track info is pending and one day otherwise, and PlaylistManagerReceiver handles
        // the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED outcome.
        Intent intent = new Intent("com.braralio.radio.Radio257961.PlaylistManager.action.LOAD",
                null,
                this,
                Radio257961_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257961_playlist.json");

        intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);

        startService(intent);
    }
}
