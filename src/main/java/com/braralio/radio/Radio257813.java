/*
 * Drives a single radio playlist screen: it shows the tracks of one Playlist in a RecyclerView
 * with play, pause and stop controls, and turns taps and menu choices into explicit intents sent
 * with startService to AudioService, AudioCacheService, SetRingtoneService and
 * Radio257813_PlaylistManager. onStart binds the audio and cache services and registers three
 * local broadcast receivers, and onStop saves an expandable playlist, unbinds and unregisters them
 * again. The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded by the playlist manager and handed back through PlaylistManagerReceiver. Playback state
 * comes back as broadcasts that update the title, time text, seek bar and play/pause buttons, but
 * only while the service's playlist matches the one shown. Track info is fetched by background
 * tasks behind a progress dialog, and its text, the refresh spinner and related flags are kept in
 * the saved-instance Bundle across recreation.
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

import com.braralio.radio.Playlist.AdvanceReason;
import com.braralio.radio.Playlist.PlaylistExpander;
import com.braralio.radio.Playlist.PlaylistSource;
import com.braralio.radio.Playlist.RepeatMode;
import com.braralio.radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio257813
    extends    AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    private static boolean verbose = true;
    /**
     * One checker shared by all instances of this class; isParentReachable asks it whether the
     * parent named "material" can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Station whose name feeds the fallback share text; starts at -1, and onCreate swaps in
     * StationNames.getDefaultId while it is still -1.
     */
    int sourceId = -1;
    /**
     * Which action a pending permission request is for (1 ringtone, 2 notification sound, 3
     * alarm), or -1 when none; it survives the round trip through the system settings screen and
     * the runtime permission dialog, and each outcome resets it.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting on that permission request; set and cleared together
     * with permissionRequestCode, and read by onRequestPermissionsResult to know which track to
     * use.
     */
    private int permissionTrackIndex = -1;
    /**
     * Last swatch color handed to onToolbarSwatchReady; a swatch of -1 is never stored, so the
     * field keeps the previous color.
     */
    private int toolbarSwatchColor;

    /**
     * Local in-process broadcast bus fetched in onCreate; onStart registers the three receivers on
     * it and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Null exactly when not registered; onStart registers a new receiver only while this is null,
     * and onStop unregisters and nulls it, so registration never doubles.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from the binder in audioConnection.onServiceConnected and cleared in onDestroy; most
     * command paths check it for null first, because clicks can arrive before the binding
     * completes.
     */
    private AudioService audioService;
    /**
     * Bound cache service, or null; when null, most cache actions fall back to sending intents to
     * AudioCacheService instead of calling it directly. onStop clears it together with cacheBound.
     */
    private AudioCacheService cacheService;

    /**
     * Transport buttons, found in onCreate after the controls stub is inflated;
     * updatePlayPauseButtons looks them up again if they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Cached lazily by setTimeText; progressBlinker changes its visibility, and progressUpdater
     * and updateNowPlaying post their delayed runs on this view.
     */
    private TextView timeCurrentView;
    /**
     * Cached by setTrackTitle; onStop and playTrack null it, and updateNowPlaying rewrites the
     * title only while it is null, so nulling it makes the next update show the service's now
     * playing text.
     */
    private TextView trackTitleView;

    /**
     * Assigned only when a Stopped state broadcast arrives and the view is found; while it is
     * null, position updates change just the time text. onStop nulls it again.
     */
    private SeekBar seekBar;

    /**
     * Read from PodcastPreferences in onStart; the intents built in this class send their own
     * fixed player type value instead.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single toast reused by showToast, so a new message replaces the text already on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Playlist being shown; replaced by the builder in onCreate, by PlaylistManagerReceiver after
     * a load or expansion, or by the service's own instance when they match on connection. Many
     * handlers fall back to a toast or do nothing when it is null.
     */
    private Playlist playlist;

    /**
     * Color applied to the control icons and texts; applyToolbarColors overwrites this starting
     * value.
     */
    private int accentColor = -536870913;
    /**
     * Derived in applyToolbarColors from the toolbar theme and the accent color; it equals the
     * accent color when no theme resource is found.
     */
    private int tintColor = -536870913;

    /**
     * audioBound is true from onServiceConnected until onStop or a disconnect; audioBinding is
     * true from the bindService call until onStop, and together they stop onStart from binding a
     * second time while a bind is pending.
     */
    private boolean audioBound    = false;
    private boolean audioBinding  = false;
    /**
     * Set by cacheConnection and cleared on disconnect or in onStop; onStart binds the cache
     * service only while it is false.
     */
    private boolean cacheBound;

    /**
     * Feature switches checked both when building the row context menu and again when an entry is
     * chosen; while these are false no ringtone, notification or alarm entry is offered or acted
     * on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * Share switches: shareAllowed gates the per-row share entry and its handler, shareVisible
     * decides whether the toolbar share action is kept in onCreateOptionsMenu.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Phase of the paused-time blink; progressBlinker applies it and then flips it on every tick.
     */
    private boolean timeBlinkVisible = false;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and nulled in onStop, so a running pass stops between items through its
     * isCancelled checks.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created on the thread that constructs the activity, so posted runnables run on the UI
     * thread; used to defer dialog changes out of onPrepareDialog and out of task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Last text passed to setTrackTitle, stored even when the view is missing; saved in the Bundle
     * and compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;

    // Track to play once the service is connected, taken from the launching intent; -1 for none.
    private int autoPlayTrack = -1;

    /**
     * When true, the first track is played once the service connects or the list view is refreshed
     * with a service present; onCreate sets it false, and each use resets it.
     */
    private boolean autoPlayFirst;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * List of tracks; its adapter is a PlaylistAdapter created lazily by refreshPlaylistView, so
     * code that reads getAdapter() must allow null.
     */
    protected RecyclerView              recyclerView;
    protected LinearLayoutManager       layoutManager;

    /**
     * Toolbar refresh item whose action view serves as the spinner; null before the menu is built
     * or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made while refreshItem was null, so onCreateOptionsMenu can
     * start the spinner once the item exists; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the menu; onCreate sets it true for expandable playlists, and it
     * is saved across recreation.
     */
    private boolean needRefresh;

    /**
     * Track info dialog state: whether dialog 2 is on screen, its scroll offset and the texts it
     * shows. All of them are written to the Bundle in onSaveInstanceState and read back in
     * onCreate, so a rotation reopens the same content.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched; non-null means dialog 3 is pending, and it is parcelled
     * into the Bundle so a recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task; cancelled when dialog 3 is cancelled and in onDestroy, and nulled
     * when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose metadata came back empty or null; isNewHtml refuses to query
     * that URI again, and its info dialog is then shown straight away with empty metadata.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist comes from the playlist manager rather than only the built-in arrays;
     * it decides reloading in onRestart and saving in onStop, and is kept in the Bundle.
     */
    private boolean playlistExpandable;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheTask pendingCacheInfo;

    /**
     * Title and type strings returned to the superclass for analytics.
     */
    @Override
    protected String
    getActivityTitleForAnalytics()
    {
        return getString( R.string.Radio257813_activity_title);
    }

    @Override
    protected String
    getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean
    getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of possible parent activities, read from a resource array.
     */
    @Override
    public String []
    getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes);
    }

    @Override
    protected boolean
    isDetailActivity() { return false; }

    @Override
    protected boolean
    isParentReachable()
    {
        return parentChecker.isReachable( this, "material");
    }

    @Override
    protected boolean
    isToolbarEnabled()
    {
        return true;
    }

    /**
     * Resumes the ringtone, notification or alarm flow after the system write-settings screen
     * opened by requestWriteSettingsPermission with request code 50 returns. If the permission is
     * now granted and a request is still pending, it goes on to the storage permission step;
     * otherwise the pending code and track index are cleared so a later result cannot act on them.
     */
    @Override
    protected void
    onActivityResult(
        int     requestCode,
        int     resultCode,
        Intent  data)
    {
        if ( requestCode == 50)
        {
            if ( canWriteSettings())
            {
                if ( permissionRequestCode != -1 &&
                     permissionTrackIndex  != -1)
                {
                    requestSetAudioPermission(
                        permissionRequestCode,
                        permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        // Every result, code 50 included, is still passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void
    onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches taps on the control bar by view id. Play, pause and stop go to the bound service
     * as intents; previous and next go to the service only when it is playing this playlist, and
     * otherwise just move the local selection.
     */
    @Override
    public void
    onClick(View v)
    {
        if ( v != null)
        {
            Intent  intent;

            int id = v.getId();
            if ( id == R.id.play)
            {
                // Nothing happens when the service is not bound yet; the tap is not queued for
                // later.
                if ( audioService != null)
                {
                    // (Re)set the playlist, in case it changed.
                    audioService.setPlaylist( playlist);

                    audioService.playerType = 3;

                    // Create an intent that will contain an
                    // explicit reference to the destination service.
                    intent = new Intent(
                                    audioService.getPlayAction( ),
                                    null,
                                    Radio257813.this,
                                    audioService.getClass( ));
                    // The service starts from the playlist's current index, or index 0 when there
                    // is no playlist; e.g. a selection moved to row 2 with Next while stopped
                    // makes Play start at row 2.
                    intent.putExtra(
                        "com.braralio.radio.extra.TRACK_INDEX",
                        (playlist != null) ?
                            playlist.getCurrentIndex() :
                            0);
                    intent.putExtra(
                        "com.braralio.radio.extra.PLAYER_TYPE",
                        3);

                    // Send an intent to the service, so that it will start.
                    startService( intent);

                    getEventName( );
                    getActivityTitleForAnalytics( );
                }
            }
            else
            if ( id == R.id.pause)
            {
                if ( audioService != null)
                {
                    // Create an intent that will contain an
                    // explicit reference to the destination service.
                    intent = new Intent(
                                    audioService.getPauseAction( ),
                                    null,
                                    Radio257813.this,
                                    audioService.getClass( ));

                    // Send an intent to the service, so that it will pause.
                    startService( intent);
                }
            }
            else
            if ( id == R.id.stop)
            {
                if ( audioService != null)
                {
                    // Create an intent that will contain an
                    // explicit reference to the destination service.
                    intent = new Intent(
                                    audioService.getStopAction( ),
                                    null,
                                    Radio257813.this,
                                    audioService.getClass( ));

                    // Send an intent to the service, so that it will stop.
                    startService( intent);
                }
            }
            else
            if ( id == R.id.prev)
            {
                // isPlayingCurrent is true only with a bound service whose playlist matches this
                // one, which also makes audioService safe to use inside this branch. Otherwise
                // previous only changes the playlist's own current index and redraws the rows,
                // without starting playback.
                if ( isPlayingCurrent())
                {
                    // Create an intent that will contain an
                    // explicit reference to the destination service.
                    intent = new Intent(
                                    audioService.getPreviousAction( ),
                                    null,
                                    Radio257813.this,
                                    audioService.getClass( ));

                    // Send an intent to the service, so that it will go back.
                    startService( intent);
                }
                else
                {
                    if ( playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null)
                        {
                            adapter.notifyDataSetChanged( );
                        }
                    }
                    else
                    {
                        Toast.makeText(
                            Radio257813.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if ( id == R.id.next)
            {
                if ( isPlayingCurrent())
                {
                    // Create an intent that will contain an
                    // explicit reference to the destination service.
                    intent = new Intent(
                                    audioService.getNextAction( ),
                                    null,
                                    Radio257813.this,
                                    audioService.getClass( ));

                    // Send an intent to the service, so that it will advance.
                    startService( intent);
                }
                else
                {
                    // advance is told this is a manual step; the rows are redrawn so they show the
                    // new current index.
                    if ( playlist != null)
                    {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null)
                        {
                            adapter.notifyDataSetChanged( );
                        }
                    }
                    else
                    {
                        Toast.makeText(
                            Radio257813.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if ( id == R.id.indicator_shuffle)
            {
                // Shuffle toggles on the mode found by getPlaylistMode (stored preference first)
                // rather than on any view state, and setPlaylistMode writes the new mode back and
                // shows the toast text.
                if ( getPlaylistMode() == ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(
                        ShuffleMode.SHUFFLE,
                        getString( R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(
                        ShuffleMode.SEQUENTIAL,
                        getString( R.string.audio_shuffle_is_off));
                }
            }
            else
            if ( id == R.id.indicator_repeat)
            {
                switch ( RepeatMode.OFF)
                {
                case OFF:
                    {
                        setRepeatMode(
                            RepeatMode.ONE_TRACK,
                            getString( R.string.repeating_current_song));
                    }
                    break;

                case ONE_TRACK:
                    {
                        setRepeatMode(
                            RepeatMode.ALL_TRACKS,
                            getString( R.string.repeating_all_songs));
                    }
                    break;

                case ALL_TRACKS:
                    {
                        setRepeatMode(
                                RepeatMode.OFF,
                                getString( R.string.repeat_is_off));
                    }
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Handles entries from the row context menu. onCreateItemContextMenu adds each entry with the
     * row position as item id and an action code as group id, so i is the playlist index and the
     * switch on the group picks the action. An item id of -1 goes to the superclass untouched.
     */
    @Override
    public boolean
    onContextItemSelected(MenuItem item)
    {
        int i = item.getItemId();
        if ( i == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch ( item.getGroupId())
        {
        // Deletes the cached copy of the track, directly through the bound cache service or, when
        // unbound, by starting AudioCacheService with a DELETE action and the track URI.
        case 19:
            {
                if ( playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(i);
                    if ( audioItem != null)
                    {
                        if ( cacheService != null)
                        {
                            cacheService.deleteCache( audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                                "com.braralio.radio.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext( ),
                                                AudioCacheService.class);
                            intent.putExtra(
                                "com.braralio.radio.extra.FROM_URI",
                                audioItem.uri);
                            startService( intent);
                        }
                    }
                }
            }
            break;

        // Cancelling a download needs the bound service; without it this entry does nothing.
        case 13:
            {
                if ( playlist != null &&
                     cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(i);
                    if ( audioItem != null)
                    {
                        cacheService.cancelDownload( audioItem.uri);
                    }
                }
            }
            break;

        // Queues a cache download only for cacheable, non-stream items; the fallback intent sets
        // AUTOPLAY false, so the file is only stored.
        case 12:
            {
                if ( playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(i);
                    if ( audioItem != null &&
                         audioItem.isCacheable( ) &&
                         ! audioItem.type.isStream())
                    {
                        if ( cacheService != null)
                        {
                            cacheService.queueDownload( audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                                "com.braralio.radio.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext( ),
                                                AudioCacheService.class);
                            intent.putExtra(
                                "com.braralio.radio.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra(
                                "com.braralio.radio.extra.AUTOPLAY",
                                false);
                            startService( intent);
                        }
                    }
                }
            }
            break;

        // Download-then-play: the play request is wrapped in a PendingIntent and handed to the
        // cache service for later delivery. The play intent carries the track index, player type,
        // playlist id, the playlist manager prefix, the title, and a second PendingIntent for
        // loading the saved playlist file.
        case 11:
            {
                if ( playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(i);
                    if ( audioItem != null &&
                         audioItem.isCacheable( ) &&
                         ! audioItem.type.isStream())
                    {
                        // Download the selected item and then play it.

                        int requestCode = IdGenerator.next();

                        // The request code drawn just above comes from IdGenerator, so each
                        // download-and-play PendingIntent gets its own code; the system would
                        // otherwise hand back the same PendingIntent for an equal intent with the
                        // same code.
                        Playlist currentPlaylist = playlist;
                        String titleToPlay = audioItem.title;

                        // Intent to play the audio item from cache once
                        // it has been downloaded.
                        Intent playIntent = new Intent(
                                                "com.braralio.radio.audio.action.PLAY",
                                                null,
                                                this,
                                                AudioService.class);

                        // Set the track index so that we'll play the correct one.
                        playIntent.putExtra(
                            "com.braralio.radio.extra.TRACK_INDEX",
                            i);

                        playIntent.putExtra(
                            "com.braralio.radio.extra.PLAYER_TYPE",
                            3);

                        if ( currentPlaylist != null)
                        {
                            playIntent.putExtra(
                                "com.braralio.radio.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }

                        // Set the playlist manager prefix so the receiving
                        // service knows the manager to use.
                        playIntent.putExtra(
                            "com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio257813_PlaylistManager.getPrefix( ));

                        // A null or empty title is left out of the intent rather than sent as an
                        // empty extra.
                        if ( titleToPlay != null &&
                             ! titleToPlay.isEmpty( ))
                        {
                            playIntent.putExtra(
                                "com.braralio.radio.extra.TITLE",
                                titleToPlay);
                        }

                        // Set the intent the receiving service will use to
                        // load the playlist.
                        Intent playlistLoadIntent =
                            Radio257813_PlaylistManager.createLoadIntent(
                                this,
                                "Radio257813_playlist.json");
                        // The loader PendingIntent gets a fresh IdGenerator code as well, so it
                        // cannot collide with the play PendingIntent built next.
                        playIntent.putExtra(
                            "com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                playlistLoadIntent,
                                0));

                        // Delivered by the cache service when the download is done.
                        PendingIntent playPendingIntent = PendingIntent.getService(
                                                            this,
                                                            requestCode,
                                                            playIntent,
                                                            0);

                        // If no PendingIntent could be created, the user is told and no download
                        // starts.
                        if ( playPendingIntent == null)
                        {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // With the cache service bound, download is called with the autoplay
                            // PendingIntent; otherwise the same request travels as a DOWNLOAD
                            // intent with AUTOPLAY true and the PendingIntent as an extra.
                            if ( cacheService != null)
                            {
                                cacheService.download(
                                    audioItem.uri,
                                    false,
                                    true,
                                    playPendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                                    "com.braralio.radio.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext( ),
                                                    AudioCacheService.class);
                                intent.putExtra(
                                    "com.braralio.radio.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra(
                                    "com.braralio.radio.extra.AUTOPLAY",
                                    true);
                                intent.putExtra(
                                    "com.braralio.radio.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                                startService( intent);
                            }

                            getEventName( );
                            getActivityTitleForAnalytics( );
                        }
                    }
                }
            }
            break;

        // Rewinds a track by setting its stored cache progress to 0. If the row is the service's
        // current track in this playlist, the service is also told not to auto play and is reset;
        // rows are redrawn only when that case applied or the cache service was bound.
        case 18:
            {
                if ( audioService != null &&
                     playlist != null)
                {
                    boolean didSomething = false;

                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                                             playlist.isCurrentIndex(i);
                    if ( isCurrentTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false);
                        audioService.reset();
                        if ( cacheService != null)
                        {
                            cacheService.setProgress( playlist.getUri( i), 0);
                        }
                        didSomething = true;
                    }
                    else
                    if ( cacheService != null)
                    {
                        cacheService.setProgress( playlist.getUri( i), 0);
                        didSomething = true;
                    }

                    if ( didSomething)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null)
                        {
                            adapter.notifyDataSetChanged( );
                        }
                    }
                }
            }
            break;

        case 16:
            {
                // Pause here, and stop below, act only on the row the service is currently on in
                // this same playlist; for any other row they do nothing.
                boolean matchesCurrentTrack = ((audioService != null) &&
                                               (playlist != null) &&
                                               playlist.matches(audioService.getPlaylist()) &&
                                               playlist.isCurrentIndex(i));
                if ( matchesCurrentTrack)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false);

                    // Create an intent that will contain an
                    // explicit reference to the destination service.
                    Intent intent = new Intent(
                                        audioService.getPauseAction( ),
                                        null,
                                        Radio257813.this,
                                        audioService.getClass( ));

                    // Send an intent to the service, so that it will pause.
                    startService( intent);
                }
            }
            break;

        // Both play entries go through playTrack, exactly like a row tap.
        case 14:
        case 15:
        {
            playTrack(i);

            getEventName( );
            getActivityTitleForAnalytics( );
        }
        break;

        case 17:
            {
                boolean matchesCurrentTrack = ((audioService != null) &&
                                               (playlist != null) &&
                                               playlist.matches(audioService.getPlaylist()) &&
                                               playlist.isCurrentIndex(i));
                // Only stop if pressing stop on the current item.
                if ( matchesCurrentTrack)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false);

                    // Create an intent that will contain an
                    // explicit reference to the destination service.
                    Intent intent = new Intent(
                                        audioService.getStopAction( ),
                                        null,
                                        Radio257813.this,
                                        audioService.getClass( ));

                    // Send an intent to the service, so that it will stop.
                    startService( intent);
                }
            }
            break;

        case 1:
            {
                // Setting a sound needs WRITE_SETTINGS first; if it is already granted the flow
                // moves on to the storage permission, otherwise the user is sent to the system
                // settings screen and onActivityResult continues from there. The notification and
                // alarm cases follow the same path.
                if (ringtoneAllowed)
                {
                    if ( canWriteSettings())
                    {
                        requestSetAudioPermission(
                            1,
                            i);
                    }
                    else
                    {
                        requestWriteSettingsPermission(
                            1,
                            i);
                    }
                }
            }
            break;

        case 2:
            {
                if ( notificationSoundAllowed)
                {
                    if ( canWriteSettings())
                    {
                        requestSetAudioPermission(
                            2,
                            i);
                    }
                    else
                    {
                        requestWriteSettingsPermission(
                            2,
                            i);
                    }
                }
            }
            break;

        case 3:
            {
                if ( alarmSoundAllowed)
                {
                    if ( canWriteSettings())
                    {
                        requestSetAudioPermission(
                            3,
                            i);
                    }
                    else
                    {
                        requestWriteSettingsPermission(
                            3,
                            i);
                    }
                }
            }
            break;

        // Shares a text about the chosen row built by buildNowPlayingText, falling back to the
        // station name when that text is empty; a missing item or playlist only shows a toast.
        case 4:
            {
                if ( shareAllowed)
                {
                    Intent intent = null;

                        if ( playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(i);
                            if ( audioItem != null)
                            {
                                String msg = buildNowPlayingText( audioItem);
                                if ( msg.length() == 0)
                                {
                                    msg = getString(
                                        R.string.listening_to,
                                        StationNames.getName(
                                            this,
                                            sourceId));
                                }
                                intent = new Intent( Intent.ACTION_SEND);
                                intent.setType( "text/plain");
                                intent.putExtra( Intent.EXTRA_TEXT, msg);
                            }
                            else
                            {
                                Toast.makeText(
                                    Radio257813.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                Radio257813.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                    if ( intent != null)
                    {
                        startActivity( intent);
                    }
                }
            }
            break;

        case 6:
            {
                if ( playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(i);
                    if ( audioItem != null)
                    {
                        audioItem.type.isStream();
                        // The chosen item is stored before dialog 3 is shown, because
                        // onPrepareDialog reads trackInfoItem to decide which metadata task to
                        // start.
                        trackInfoItem = audioItem;
                        // Show spinner.
                        showDialog( 3);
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
     * Builds the screen in a fixed order: controls and list first, then saved state, then the
     * playlist, because loadPlaylist and refreshPlaylistView rely on the recycler view and on the
     * restored flags.
     */
    @Override
    public void
    onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance( this);

        setToolbarTitle( R.string.Radio257813_activity_title);

        // The control bar is a ViewStub replaced by the radio_controls layout;
        // setInflatedId(View.NO_ID) lets the inflated root keep its own id, and the play, pause
        // and stop buttons can only be found after this inflate.
        ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId( View.NO_ID );

            View inflated = viewStub.inflate();
            if ( inflated == null)
            {
                viewStub.setVisibility( View.GONE);
            }
        }

        if ( playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if ( pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if ( stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if ( stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById( R.id.recycler);
        // Tells the RecyclerView that adapter changes never alter its own size, so the frequent
        // notifyDataSetChanged calls do not relayout the view itself.
        recyclerView.setHasFixedSize( true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager( this);
        recyclerView.setLayoutManager( layoutManager);

        if ( sourceId == -1)
        {
            sourceId = StationNames.getDefaultId(this);
        }

        boolean trackInfoPending;

        // Restores the dialog, track info, title and refresh flags written by onSaveInstanceState;
        // each key must match the one used there, including "LastBad7Html".
        if ( savedInstanceState != null)
        {
            // Restore any dialog state.

            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore track info data.

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled item means a fetch was still running when the old instance went away;
            // counting it as pending makes the playlist load below pass a maximum age of 0.
            if ( trackInfoItem != null)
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

            // Restore refresh.

            statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null text is pushed back into the title view.
            if ( statusText != null)
            {
                setTrackTitle( statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady");
            needRefresh            = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        else
        {
            trackInfoPending = false;
        }

        // The AutoPlayTrack extra is read only on a fresh start; after recreation the Bundle is
        // present and the track is not played a second time.
        Intent intent = getIntent();
        if ( intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra(
                                       "AutoPlayTrack",
                                        -1);

            intent.getBooleanExtra(
                    "fromNotification",
                    false);
        }

        // Reset on every create, so from here only the AutoPlayTrack extra can trigger automatic
        // playback.
        autoPlayFirst = false;

        // If the playlist manager is already loading, no new request is sent; only the flags are
        // set and the spinner restarted when it is expanding, and the result arrives through
        // PlaylistManagerReceiver.
        if ( ! Radio257813_PlaylistManager.isLoading(this))
        {
            // Expandable playlists are fetched asynchronously by the playlist manager and come
            // back through PlaylistManagerReceiver; fixed playlists are built right here from the
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio257813_track_types,
                R.array.Radio257813_track_files);

            // The maximum age passed to loadPlaylist is 86400000 ms, i.e. 24 hours, in the normal
            // case and 0 while a track info dialog is being restored.
            if ( playlistExpandable)
            {
                needRefresh = T();

                // Don't accept a cached playlist when a track info dialog is being restored.
                loadPlaylist(
                    ( ! showingTrackInfo && ! trackInfoPending) ?
                        86400000L :
                        0L);
            }
            else
            {
                // The fixed playlist carries the asset folder set below, so AssetInfoTask paths
                // and SetRingtoneService can resolve items against playlist.folder.
                PlaylistExpander expander = new PlaylistExpander(this);

                expander.folder = "Radio257813/radio_playlist_974051_650123_257813";

                PlaylistExpander tracks = expander.addTracks(
                    this,
                    R.array.Radio257813_track_files,
                    R.array.Radio257813_track_titles,
                    R.array.Radio257813_track_descriptions,
                    R.array.Radio257813_track_types);

                tracks.source = PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();

                // refreshPlaylistView runs right after build so the adapter exists early;
                // audioService is still null here because binding starts in onStart, so its
                // autoplay part waits for audioConnection.
                playlist = tracks.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // With a load already running, the flags are only set on a fresh start; after
            // recreation the values restored from the Bundle are kept.
            if ( savedInstanceState == null)
            {
                needRefresh = Playlist.isExpandable(
                    this,
                    R.array.Radio257813_track_types,
                    R.array.Radio257813_track_files);

                playlistExpandable = needRefresh;
            }

            if ( Radio257813_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Make volume slider adjust correct stream.
        setVolumeControlStream( AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd( this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService( WINDOW_SERVICE)).getDefaultDisplay();
        if ( d != null)
        {
            rotation = d.getRotation();
        }

        // -1 tells applyToolbarColors to take the title color from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a real color.
        applyToolbarColors( -1);
    }

    private static boolean
    T()
    {
        return true;
    }

    /**
     * Creates dialog 3, an indeterminate progress dialog shown while metadata is fetched, and
     * dialog 2, the track info dialog. Their content is not set here: onPrepareDialog fills it,
     * and for dialog 3 it also starts the fetch.
     */
    @Override
    protected Dialog
    onCreateDialog(int id)
    {
        switch ( id)
        {
        case  3:
            {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the spinner cancels the running task and forgets the item;
                // removeDialog makes the next showDialog(3) create a fresh dialog and prepare it
                // again.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlgInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            }

        case  2:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from( this).inflate( R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder( this)
                            .setCancelable( true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int button)
                                {
                                    // Clearing the flag on OK or cancel keeps onSaveInstanceState
                                    // from reopening the dialog after a rotation.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialogInterface)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
            }

        default:
            break;
        }

        return super.onCreateDialog( id);
    }

    /**
     * Builds the toolbar menu: share is pinned as an always-visible icon when shareVisible, and
     * refresh is kept only when needRefresh, in which case a spinner request made before the menu
     * existed is honored now.
     */
    @Override
    public boolean
    onCreateOptionsMenu( Menu menu)
    {
        // Inflate the menu: this adds items to the action bar if it is present.

        MenuInflater inf = getMenuInflater();
        inf.inflate( R.menu.radio_list_options_menu, menu);

        if ( shareVisible)
        {
            MenuItem item = menu.findItem( R.id.share);
            if ( item != null)
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if ( item != null)
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon( R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem( R.id.share);
        }

        if ( needRefresh)
        {
            refreshItem = menu.findItem( R.id.refresh);

            if ( startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            // Nulling refreshItem makes startRefreshSpinner merely remember a request instead of
            // touching a removed item.
            refreshItem = null;
            menu.removeItem( R.id.refresh);
        }

        return super.onCreateOptionsMenu( inf, menu, false);
    }

    @Override
    public void
    onDelayedAdLoad( )
    {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd( this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops background work and the blink timer before the superclass teardown, and drops
     * audioService so later code sees no service.
     */
    @Override
    protected void
    onDestroy( )
    {
        if ( trackInfoTask != null)
        {
            trackInfoTask.cancel( true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if ( progressBlinker != null)
        {
            progressBlinker.stop();
        }
        audioService = null;

        super.onDestroy( );
    }

    /**
     * Handles the toolbar and overflow items. Items that leave result false, both shuffle items
     * among them, are also passed to the superclass.
     */
    @Override
    public boolean
    onOptionsItemSelected( MenuItem item)
    {
        boolean result = false;
        switch ( item.getItemId())
        {
        // This screen answers "go to current track" with the no_current_track toast in every case.
        case R.id.goto_current_track:
            {
                Toast.makeText(Radio257813.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;

        case R.id.stop:
            {
                if ( audioService != null)
                {
                    // Create an intent that will contain an
                    // explicit reference to the destination service.
                    Intent intent = new Intent(
                                            audioService.getStopAction( ),
                                            null,
                                            Radio257813.this,
                                            audioService.getClass( ));

                    // Send an intent to the service, so that it will stop.
                    startService( intent);
                }

                result = true;
            }
            break;

        case R.id.refresh:
            {
                // Scroll position and playback state are stored first, then the playlist manager
                // is asked to expand the list again and the spinner starts.
                savePlaybackState( );
                expandPlaylist();
                getEventName( );
                getActivityTitleForAnalytics( );
                result = true;
            }
            break;

        case R.id.shuffle_mode_on:
            {
                setPlaylistMode(
                    ShuffleMode.SHUFFLE,
                    null);
            }
            break;

        case R.id.shuffle_mode_off:
            {
                setPlaylistMode(
                    ShuffleMode.SEQUENTIAL,
                    null);
            }
            break;

        case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(
                        RepeatMode.OFF,
                        null);
                    result = true;
                }
            }
            break;

        case R.id.repeat_mode_all:
            {
                if ( playlist != null)
                {
                    setRepeatMode(
                        RepeatMode.ALL_TRACKS,
                        null);
                    result = true;
                }
            }
            break;

        case R.id.repeat_mode_single:
            {
                if ( playlist != null)
                {
                    setRepeatMode(
                        RepeatMode.ONE_TRACK,
                        null);
                    result = true;
                }
            }
            break;

        // Share text is built in this order of preference: the service's now playing text plus a
        // shareable URI of its current item, else the playlist's current item through
        // buildNowPlayingText, else the station name. A now playing text equal to no_track is not
        // used.
        case R.id.share:
            {
                String msg = "";
                if ( audioService != null &&
                     audioService.hasTrack( ))
                {
                    String title = audioService.getNowPlayingText();
                    if ( title != null &&
                         title.length() > 0 &&
                         ! title.equals( getString( R.string.no_track)))
                    {
                        msg = getString( R.string.listening_to, title);
                    }

                    AudioItem  ai = audioService.getCurrentItem();
                    if ( ai != null &&
                         ai.hasShareableUri( ))
                    {
                        if ( msg.length() > 0)
                        {
                            msg += " ";
                        }
                        msg += ai.uri;
                    }
                }
                else
                if ( playlist != null &&
                     playlist.getCurrentIndex() != -1)
                {
                    msg = buildNowPlayingText( playlist.getCurrentItem());
                }
                if ( msg.length() == 0)
                {
                    msg = getString(
                        R.string.listening_to,
                        StationNames.getName(
                            this,
                            sourceId));
                }
                Intent intent = new Intent( Intent.ACTION_SEND);
                intent.setType( "text/plain");
                intent.putExtra( Intent.EXTRA_TEXT, msg);
                startActivity( intent);

                result = true;
            }
            break;

        default:
            break;
        }

        return result ? result : super.onOptionsItemSelected( item);
    }

    @Override
    protected void
    onPause( )
    {
        super.onPause();
        // Saving on every pause stores the scroll position, player state and current track before
        // the activity can be stopped or killed.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs each time they are shown. For dialog 2 it copies the trackInfo strings
     * into the layout, hiding the heading, divider and text of each empty section. For dialog 3 it
     * starts the metadata task that fits the item; results come back through showTrackInfo or the
     * TrackInfoCallback, which remove dialog 3 and show dialog 2.
     */
    @Override
    protected void
    onPrepareDialog(
        int     id,
        Dialog  dialog)
    {
        super.onPrepareDialog(id, dialog);

        if ( id == 2)
        {
            TextView titleTextView;
            TextView contentTextView;

            // Skipped when the dialog is not flagged as showing or its view was never inflated, so
            // old text is left as is.
            if ( showingTrackInfo &&
                 trackInfoView != null)
            {
                titleTextView = (TextView) trackInfoView.findViewById( R.id.title_text);
                if ( titleTextView != null)
                {
                    titleTextView.setText(
                        (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString( R.string.track_has_no_title));
                }

                // Artist, album, year, stream status and description follow the same rule: a null
                // or empty string hides all three views of that section, e.g. a file with no year
                // tag shows no year heading at all.
                View artistHeading = trackInfoView.findViewById( R.id.artist_heading);
                View artistLine = trackInfoView.findViewById( R.id.artist_line);
                contentTextView = (TextView) trackInfoView.findViewById( R.id.artist_text);
                if ( trackInfoArtist != null &&
                     trackInfoArtist.length() > 0)
                {
                    if ( artistHeading != null)
                    {
                        artistHeading.setVisibility( View.VISIBLE);
                    }
                    if ( artistLine != null)
                    {
                        artistLine.setVisibility( View.VISIBLE);
                    }
                    if ( contentTextView != null)
                    {
                        contentTextView.setText( trackInfoArtist);
                        contentTextView.setVisibility( View.VISIBLE);
                    }
                }
                else
                {
                    if ( artistHeading != null)
                    {
                        artistHeading.setVisibility( View.GONE);
                    }
                    if ( artistLine != null)
                    {
                        artistLine.setVisibility( View.GONE);
                    }
                    if ( contentTextView != null)
                    {
                        contentTextView.setVisibility( View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById( R.id.album_heading);
                View albumLine = trackInfoView.findViewById( R.id.album_line);
                contentTextView = (TextView) trackInfoView.findViewById( R.id.album_text);
                if ( trackInfoAlbum != null &&
                     trackInfoAlbum.length() > 0)
                {
                    if ( albumHeading != null)
                    {
                        albumHeading.setVisibility( View.VISIBLE);
                    }
                    if ( albumLine != null)
                    {
                        albumLine.setVisibility( View.VISIBLE);
                    }
                    if ( contentTextView != null)
                    {
                        contentTextView.setText( trackInfoAlbum);
                        contentTextView.setVisibility( View.VISIBLE);
                    }
                }
                else
                {
                    if ( albumHeading != null)
                    {
                        albumHeading.setVisibility( View.GONE);
                    }
                    if ( albumLine != null)
                    {
                        albumLine.setVisibility( View.GONE);
                    }
                    if ( contentTextView != null)
                    {
                        contentTextView.setVisibility( View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById( R.id.year_heading);
                View yearLine = trackInfoView.findViewById( R.id.year_line);
                contentTextView = (TextView) trackInfoView.findViewById( R.id.year_text);
                if ( trackInfoYear != null &&
                     trackInfoYear.length() > 0)
                {
                    if ( yearHeading != null)
                    {
                        yearHeading.setVisibility( View.VISIBLE);
                    }
                    if ( yearLine != null)
                    {
                        yearLine.setVisibility( View.VISIBLE);
                    }
                    if ( contentTextView != null)
                    {
                        contentTextView.setText( trackInfoYear);
                        contentTextView.setVisibility( View.VISIBLE);
                    }
                }
                else
                {
                    if ( yearHeading != null)
                    {
                        yearHeading.setVisibility( View.GONE);
                    }
                    if ( yearLine != null)
                    {
                        yearLine.setVisibility( View.GONE);
                    }
                    if ( contentTextView != null)
                    {
                        contentTextView.setVisibility( View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line);
                contentTextView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text);
                if ( trackInfoShoutcast != null &&
                     trackInfoShoutcast.length() > 0)
                {
                    if ( shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility( View.VISIBLE);
                    }
                    if ( shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility( View.VISIBLE);
                    }
                    if ( contentTextView != null)
                    {
                        contentTextView.setText( trackInfoShoutcast);
                        contentTextView.setVisibility( View.VISIBLE);
                    }
                }
                else
                {
                    if ( shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility( View.GONE);
                    }
                    if ( shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility( View.GONE);
                    }
                    if ( contentTextView != null)
                    {
                        contentTextView.setVisibility( View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById( R.id.description_line);
                contentTextView = (TextView) trackInfoView.findViewById( R.id.description_text);
                if ( trackInfoDescription != null &&
                     trackInfoDescription.length() > 0)
                {
                    if ( descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility( View.VISIBLE);
                    }
                    if ( descriptionLine != null)
                    {
                        descriptionLine.setVisibility( View.VISIBLE);
                    }
                    if ( contentTextView != null)
                    {
                        contentTextView.setText( trackInfoDescription);
                        contentTextView.setVisibility( View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text,
                        // when the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview);
                        if ( scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if ( descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility( View.GONE);
                    }
                    if ( descriptionLine != null)
                    {
                        descriptionLine.setVisibility( View.GONE);
                    }
                    if ( contentTextView != null)
                    {
                        contentTextView.setVisibility( View.GONE);
                    }
                }
            }
        }
        else
        if ( id == 3)
        {
            // The item is copied to a final local so the callbacks keep the same item even after
            // the field is cleared.
            final AudioItem finalItem = trackInfoItem;
            if ( finalItem != null)
            {
                // Streams are queried for ShoutcastInfo, except the URI recorded in lastBadHtml,
                // which goes straight to an info dialog with empty metadata.
                if ( finalItem.type.isStream())
                {
                    String html = finalItem.uri;
                    if ( isNewHtml( html))
                    {
                        // Store the item we're getting info on in case we're recreated.
                        trackInfoItem = finalItem;

                        StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener()
                        {
                            @Override
                            public void onError( String html, int code)
                            {
                                // The empty info that follows the error is handled in onResult.
                            }

                            @Override
                            public void onResult( ShoutcastInfo info)
                            {
                                // Remember a stream without usable metadata so it isn't queried again.
                                if ( info == null ||
                                     info == ShoutcastInfo.empty())
                                {
                                    lastBadHtml = finalItem.uri;
                                }
                                showTrackInfo( finalItem, info);
                            }
                        };

                        // Create the task to get the metadata from the stream.
                        StreamInfoTask streamInfoTask = new StreamInfoTask( callback);
                        // Stored so cancelling dialog 3 or destroying the activity can cancel the
                        // task.
                        trackInfoTask = streamInfoTask;

                        // Execute the metadata retrieval task.
                        streamInfoTask.execute( new String[] { html });
                        return;
                    }

                    showTrackInfo( finalItem, ShoutcastInfo.empty());
                    return;
                }

                // Store the item we're getting info on in case we're recreated.
                trackInfoItem = finalItem;

                // Non-stream items are read for tags; artist, album and year become empty strings
                // when no info comes back, which hides those sections.
                TrackInfoCallback callback = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo( TrackInfo info)
                    {
                        // As the other stations' track-info callbacks: the file's tags fill the
                        // dialog in place of the stream status.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog( 3);
                        trackInfoTitle = finalItem.title;
                        trackInfoArtist = (info != null) ? info.artist : "";
                        trackInfoAlbum = (info != null) ? info.album : "";
                        trackInfoYear = (info != null) ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = finalItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog( 2);
                    }
                };

                // Asset paths are relative to the playlist folder when one is set, e.g. folder
                // "Radio257813/x" and uri "song.mp3" give "Radio257813/x/song.mp3"; with a null or
                // empty folder the uri is used alone.
                if ( finalItem.isAsset())
                {
                    // Create the task to get the metadata from the asset.
                    AssetInfoTask assetInfoTask = new AssetInfoTask( callback);
                    trackInfoTask = assetInfoTask;
                    try
                    {
                        String uri = finalItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = (folder != null && ! "".equals( folder)) ?
                                          folder + "/" + uri :
                                          uri;
                        assetInfoTask.execute( new AssetFileDescriptor[] { getAssets().openFd( path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the dialog still appears with title and
                        // description only; the call is posted so dialog 3 is removed after
                        // onPrepareDialog has returned.
                        e.printStackTrace( );
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if ( handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo( finalItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Create the task to get the metadata from the remote file.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask( callback);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute( new String[] { finalItem.uri });
                return;
            }

            // With no item there is nothing to fetch; dialog 3 is removed on a later turn of the
            // message loop rather than from inside its own prepare call.
            if ( handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog( 3);
                    }
                });
            }
        }
    }

    @Override
    public boolean
    onPrepareOptionsMenu( Menu menu)
    {
        return super.onPrepareOptionsMenu( menu);
    }

    /**
     * Finishes the ringtone flow started by requestSetAudioPermission: codes 1, 2 and 3 map to
     * ringtone, notification and alarm, and permissionTrackIndex says which track. A cancelled
     * request yields empty arrays, which the length check turns into doing nothing.
     */
    @Override
    public void
    onRequestPermissionsResult(
        int             requestCode,
        String[]        permissions,
        int[]           grantResults )
    {
        switch ( requestCode)
        {
        case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission is granted.
                    setAsRingtone(
                        permissionTrackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

        case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission is granted.
                    setAsRingtone(
                        permissionTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

        case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission is granted.
                    setAsRingtone(
                        permissionTrackIndex,
                        RingtoneManager.TYPE_ALARM);
                }
            }
            break;

        default:
            {
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
            }
            break;
        }

        // Pending state is cleared after every result, granted or not, including codes handled by
        // the superclass.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * On return from the background, expandable playlists follow the manager's status: EXPANDED
     * triggers another expansion, SAVED reloads the saved file with the 24-hour limit, and any
     * other status does nothing.
     */
    @Override
    protected void
    onRestart( )
    {
        super.onRestart();

        if (  playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Radio257813_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            if ( status == PlaylistStatus.SAVED)
            {
                loadPlaylist( 86400000L);
            }
        }
    }

    @Override
    protected void
    onRestoreInstanceState( Bundle savedInstanceState)
    {
        super.onRestoreInstanceState( savedInstanceState);
    }

    @Override
    protected void
    onResume( )
    {
        super.onResume();
    }

    @Override
    public Object
    onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state that onCreate restores. The track info scroll offset is
     * read from the live dialog only while it is showing; otherwise the key is absent and onCreate
     * falls back to 0.
     */
    @Override
    public void
    onSaveInstanceState( Bundle state)
    {
        super.onSaveInstanceState( state);

        if ( trackInfoItem != null)
        {
            state.putParcelable(
                "GettingTrackInfo",
                trackInfoItem);
        }

        state.putString(
            "LastBad7Html",
            lastBadHtml);

        // Save dialog state.

        state.putBoolean(
            "ShowingTrackInfo",
            showingTrackInfo);

        // Save dialog scroll pos.

        if ( showingTrackInfo &&
             trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview);
            if ( scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();

                state.putInt(
                    "TrackInfoScrollY",
                    trackInfoScrollY);
            }
        }

        state.putString(
            "TrackInfoTitle",
            trackInfoTitle);
        state.putString(
            "TrackInfoAlbum",
            trackInfoAlbum);
        state.putString(
            "TrackInfoArtist",
            trackInfoArtist);
        state.putString(
            "TrackInfoYear",
            trackInfoYear);
        state.putString(
            "TrackInfoShoutcast",
            trackInfoShoutcast);
        state.putString(
            "TrackInfoDescription",
            trackInfoDescription);

        // Save refresh.

        state.putBoolean(
            "StartProgressWhenActionReady",
            startProgressWhenReady);
        state.putBoolean(
            "NeedRefreshAction",
            needRefresh);
        state.putBoolean(
            "PlaylistIsExpandable",
            playlistExpandable);
        state.putString(
            "StatusText",
            statusText);
    }

    /**
     * Binds both services and registers the three receivers each time the activity becomes
     * visible, then refreshes the now playing bar from whatever service state is already known.
     */
    @Override
    protected void
    onStart( )
    {
        super.onStart( );

        playerType = PodcastPreferences.getPlayerType( this);

        // Bind to the audio service, even if it's not playing.
        if ( ! audioBound &&
             ! audioBinding)
        {
            // Set before bindService so a second onStart before the connection callback does not
            // bind again.
            audioBinding = true;

            Intent intent = new Intent(
                                    "com.braralio.radio.audio.action.START",
                                    null,
                                    this,
                                    AudioService.class);

            intent.putExtra(
                "com.braralio.radio.extra.PLAYER_TYPE",
                3);

            bindService(
                intent,
                audioConnection,
                Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the audio service; cacheConnection takes it from there.
        if ( ! cacheBound)
        {
            bindService( new Intent( this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls all three, so every start registers each one once.
        if ( audioServiceReceiver == null)
        {
            filter = new IntentFilter( "com.braralio.radio.broadcast.STATE_CHANGED");
            filter.addAction( "com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction( "com.braralio.radio.broadcast.POSITION_CHANGED");
            filter.addAction( "com.braralio.radio.broadcast.TRACK_CHANGED");
            filter.addAction( "com.braralio.radio.broadcast.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver( );
            if ( audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(
                    audioServiceReceiver,
                    filter);
            }
        }

        if ( setRingtoneReceiver == null)
        {
            filter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver( );
            if ( setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(
                    setRingtoneReceiver,
                    filter);
            }
        }

        if ( playlistManagerReceiver == null)
        {
            filter = new IntentFilter("com.braralio.radio.Radio257813.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.braralio.radio.Radio257813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.braralio.radio.Radio257813.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.braralio.radio.Radio257813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.braralio.radio.Radio257813.PlaylistManager.broadcast.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver( );
            if ( playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(
                    playlistManagerReceiver,
                    filter);
            }
        }

        // When audioService is still null, updateNowPlaying returns at once; audioConnection calls
        // it again after connecting.
        updateNowPlaying();
    }

    /**
     * Undoes onStart: an expandable playlist is saved unless a save is already under way, the
     * cache sync is cancelled, both services are unbound and the receivers removed.
     */
    @Override
    protected void
    onStop( )
    {
        super.onStop();

        if ( playlistExpandable &&
             ! Radio257813_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if ( cacheSyncTask != null)
        {
            cacheSyncTask.cancel( true);
            cacheSyncTask = null;
        }

        // If the connection has not arrived yet, nothing is unbound here and audioBinding stays
        // true, so the next onStart does not bind again.
        if ( audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        if ( cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if ( audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so setTrackTitle looks its view up again after the next start
        // and the seek bar is found anew on the next Stopped broadcast.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed because the PLAYLIST_EXPANDED broadcast that would stop it can
        // no longer be received.
        stopRefreshSpinner();
    }

    /**
     * Applies a palette color: a swatch other than -1 becomes the control bar background, and the
     * title color is passed on so the icons and texts follow it.
     */
    @Override
    protected void
    onToolbarSwatchReady(
        int swatchColor,
        int titleColor)
    {
        if ( swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if ( controls != null)
            {
                controls.setBackgroundColor( toolbarSwatchColor);
            }
        }

        applyToolbarColors( titleColor);
    }

    /**
     * Overridden with an empty body, so the inherited hook does nothing for this activity.
     */
    @Override
    protected void
    onUserLeaveHint( ) {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public
    class AudioCacheServiceReceiver  extends    BroadcastReceiver
    {
        @Override
        public void
        onReceive(
            Context        context,
            Intent        intent)
        {
        }
    }

    /**
     * Reacts to the audio service's local broadcasts: state changes update buttons, time text and
     * blink, position changes move the seek bar and time, text changes set the title, and errors
     * show their message in the title.
     */
    public
    class AudioServiceReceiver  extends    BroadcastReceiver
    {
        @Override
        public void
        onReceive(
            Context        context,
            Intent        intent)
        {
            String action = intent.getAction( );

            // Ignore broadcasts about a playlist this activity is not showing.

            if ( ! isPlayingCurrent())
            {
                return;
            }

            if ( "com.braralio.radio.broadcast.STATE_CHANGED".equals( action))
            {
                String extra = intent.getStringExtra( "com.braralio.radio.extra.STATE");
                intent.getIntExtra(
                    "com.braralio.radio.extra.PLAYER_TYPE",
                    0);
                // The STATE extra must be the name of a PlayerState constant; valueOf throws on
                // any other string and on null.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf( extra);
                switch ( state)
                {
                // Preparing shows the service's now playing text and the pause button, stops any
                // blink and resets the time to 0:00.
                case Preparing:
                    {
                        if ( audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ( progressBlinker != null &&
                             timeCurrentView != null)
                        {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility( View.VISIBLE);
                        }

                        if ( seekBar != null)
                        {
                            seekBar.setProgress( 0);
                        }
                        setTimeText("0:00");
                    }
                    break;

                // Paused shows the play button and starts blinking the time text.
                case Paused:
                    {
                        updatePlayPauseButtons( false);
                        if ( progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                    }
                    break;

                // Stopped resets position and time, shows the play button, stops the blink and
                // blanks a real title, while the no_track placeholder is left in place.
                case Stopped:
                    {
                        if ( seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById( R.id.seekbar);
                        }
                        if ( seekBar != null)
                        {
                            seekBar.setProgress( 0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons( false);
                        if ( progressBlinker != null &&
                             timeCurrentView != null)
                        {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility( View.VISIBLE);
                        }

                        if ( statusText != null &&
                             ! statusText.equals( getString( R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                // Playing runs updateNowPlaying, which also schedules progressUpdater, then shows
                // the pause button and stops any blink.
                case Playing:
                    {
                        updateNowPlaying( );

                        updatePlayPauseButtons(true);

                        if ( progressBlinker != null &&
                             timeCurrentView != null)
                        {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility( View.VISIBLE);
                        }
                    }
                    break;

                default:
                    break;
                }

                // Rows are redrawn after every state change so their play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ( "com.braralio.radio.broadcast.POSITION_CHANGED".equals( action))
            {
                // SEEK_POSITION is formatted by TimeFormatter for the time text; a missing extra
                // reads as 0.
                if ( seekBar != null)
                {
                    int position = intent.getIntExtra(
                                            "com.braralio.radio.extra.SEEK_POSITION",
                                            0);
                    seekBar.setProgress( position);
                    setTimeText( TimeFormatter.format( position));
                }
                else
                {
                    int position = intent.getIntExtra(
                            "com.braralio.radio.extra.SEEK_POSITION",
                            0);
                    setTimeText( TimeFormatter.format( position));
                }
            }
            else
            if ( "com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action))
            {
                // Get the message. If there isn't one use the default.
                String msg = intent.getStringExtra( "com.braralio.radio.extra.NOW_PLAYING_TEXT");
                // A non-empty text is shown unless the player is stopped while a real title is
                // present, in which case the title is blanked; an empty or missing text shows the
                // no_track string.
                if ( msg != null &&
                     msg.length() != 0)
                {
                    if ( audioService != null &&
                         audioService.getState() == AudioService.PlayerState.Stopped &&
                         statusText != null &&
                         ! statusText.equals( getString( R.string.no_track)))
                    {
                        // The player is stopped, so the title is cleared.
                        msg = "";
                    }
                }
                else
                {
                    msg = getString( R.string.no_track);
                }
                setTrackTitle( msg);
            }
            else
            if ( "com.braralio.radio.broadcast.TRACK_CHANGED".equals( action))
            {
            }
            else
            if ( "com.braralio.radio.broadcast.ERROR".equals( action))
            {
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                String extra = intent.getStringExtra( "com.braralio.radio.extra.ERROR_MESSAGE");
                if ( extra != null)
                {
                    setTrackTitle( extra);
                }
            }
        }
    }

    /**
     * Applies results from Radio257813_PlaylistManager: a loaded or expanded playlist replaces the
     * shown one and is pushed to the service, a failed load falls back to expansion, and an
     * expansion error stops the spinner.
     */
    public
    class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void
        onReceive(
            Context    context,
            Intent    intent)
        {
            String action = intent.getAction();
            if ( "com.braralio.radio.Radio257813.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action))
            {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds one matching the playlist shown up to now.
                boolean playWhenReady = (audioService != null) &&
                                        ((audioService.getPlaylist( ) == null) ||
                                          audioService.getPlaylist().matches(playlist));

                RepeatMode mode = RepeatMode.OFF;
                ShuffleMode sequencing = getPlaylistMode();
                // The manager passes the playlist through its static slot rather than inside the
                // intent.
                Playlist loadedPlaylist = Radio257813_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Repeat is forced off and shuffle taken from getPlaylistMode, so the loaded
                    // file cannot override the stored shuffle choice.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = sequencing;

                    // syncServicePlaylist carries the service's current track and state into the
                    // new playlist before the view is rebuilt.
                    syncServicePlaylist( playlist);

                    refreshPlaylistView();

                    // A loaded playlist is sent straight back to the manager to be saved.
                    savePlaylist();

                    if ( playWhenReady)
                    {
                        audioService.setPlaylist( playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A paused service starts the blink here too, since the loaded playlist may
                    // only now match the service's.
                    if ( audioService != null &&
                         isPlayingCurrent() &&
                         audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if ( progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else
            if ( "com.braralio.radio.Radio257813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action))
            {
                // No saved playlist could be used, so the list is rebuilt by expansion, which also
                // shows the spinner.
                expandPlaylist();
            }
            else
            if ( "com.braralio.radio.Radio257813.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action))
            {
                boolean playWhenReady = (audioService != null) &&
                                        ((audioService.getPlaylist( ) == null) ||
                                          audioService.getPlaylist().matches(playlist));

                RepeatMode mode = RepeatMode.OFF;
                ShuffleMode sequencing = getPlaylistMode();
                Playlist expandedPlaylist = Radio257813_PlaylistManager.getCurrentPlaylist();
                if ( expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = sequencing;

                    syncServicePlaylist( playlist);

                    refreshPlaylistView();

                    if ( playWhenReady)
                    {
                        audioService.setPlaylist( playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            }
            else
            if ( "com.braralio.radio.Radio257813.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action))
            {
            }
            else
            if ( "com.braralio.radio.Radio257813.PlaylistManager.broadcast.ERROR".equals( action))
            {
                String extra = intent.getStringExtra( "com.braralio.radio.PlaylistManager.extra.STATUS");
                if ( extra != null)
                {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING has a
                    // visible effect, stopping the spinner.
                    PlaylistStatus state = PlaylistStatus.valueOf( extra);
                    switch ( state)
                    {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Row taps: a negative position is ignored, any other index goes to playTrack.
     */
    @Override
    public void    onItemClick(int i)
    {
        if ( i < 0)
        {
            return;
        }

        playTrack(i);

        getEventName( );
        getActivityTitleForAnalytics( );
    }

    /**
     * Builds the row menu. Each entry uses the row position as item id and an action code as group
     * id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
     * decodes. Positions the playlist rejects get no entries.
     */
    @Override
    public void
    onCreateItemContextMenu(
        ContextMenu    menuCtx,
        int            position)
    {
        if ( playlist != null &&
             playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if ( item != null)
            {
                menuCtx.setHeaderTitle( item.title);
                menuCtx.add(
                    6,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                menuCtx.setHeaderTitle( R.string.audio_context_menu_title);
            }

            // Add appropriate item based on ringtone feature availability.
            if ( ringtoneAllowed &&
                 hasTelephony())
            {
                // The ringtone entry also needs telephony, though hasTelephony returns true when
                // no TelephonyManager is available.
                menuCtx.add(
                    1,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
            }

            // Add appropriate item based on notification sound
            // feature availability.
            if ( notificationSoundAllowed)
            {
                menuCtx.add(
                    2,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }

            // Add appropriate item based on alarm sound
            // feature availability.
            if ( alarmSoundAllowed)
            {
                menuCtx.add(
                    3,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }

            // Add appropriate item based on share
            // feature availability.
            if ( shareAllowed)
            {
                menuCtx.add(
                    4,
                    position,
                    0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Background task that syncs the cache state of the playlist items
     * with the cached files and the audio service.
     */

    final
    class CacheSyncTask extends AsyncTask
    {
        /**
         * All reads in doInBackground and onPostExecute go through this reference to the
         * activity's playlist, services and list view.
         */
        Radio257813 activity;

        /**
         * Reconciles each playlist item's cache record with the file system and, when the audio
         * service is bound, with playback. The returned Boolean says whether any record changed,
         * so onPostExecute redraws the rows. The loop checks isCancelled before every item, so the
         * cancel in onStop ends it between items.
         */
        @Override
        protected final Object
        doInBackground(Object[] p)
        {
            // Determine whether we need to update the list.
            boolean redisplay = false;

            Playlist currentPlaylist = activity.playlist;
            if ( currentPlaylist != null &&
                 activity.cacheService != null)
            {
                // Settings are read once per pass; with the cache globally disabled, every
                // existence check below treats the file as missing.
                boolean globallyEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload    = CacheSettings.isAutoDownloadEnabled();

                String cacheName;

                if ( activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty() and isCurrentPlaylist is false, so no item gets the
                    // playing-item updates below.
                    AudioItem currentlyLoadedItem =  isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty( );

                    int count = activity.playlist.size();
                    for ( int i = 0 ; i < count && ! isCancelled() ; i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null)
                        {
                            cacheName = item.uri;

                            boolean sameAsCurrentTrack = item.matches(currentlyLoadedItem);

                            if ( activity.cacheService.containsItem( cacheName))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem( cacheName);
                                // A record marked downloaded whose file is gone, or whose file
                                // name is empty, is marked not downloaded.
                                if ( cacheItem.downloaded)
                                {
                                    // Check whether the cache file exists if we're using it.

                                    boolean exists = false;
                                    if ( globallyEnabled &&
                                         activity.cacheService != null &&
                                         cacheItem.fileName != null &&
                                         cacheItem.fileName.length() > 0)
                                    {
                                        String idx = cacheItem.fileName;
                                        File file = new File( activity.cacheService.getFilePath( idx));
                                        exists = (file.exists());
                                    }
                                    if ( ! exists)
                                    {
                                        activity.cacheService.setDownloaded( cacheName, false);
                                        redisplay = true;
                                    }
                                }
                                else
                                {
                                    // A record in state DOWNLOADED without the downloaded flag is
                                    // confirmed when its file exists and reset to NONE otherwise;
                                    // either way the rows are redrawn.
                                    if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // If using the cache, make sure the cache file is valid.

                                        boolean exists = false;
                                        if ( globallyEnabled &&
                                             activity.cacheService != null &&
                                             cacheItem.fileName != null &&
                                             cacheItem.fileName.length() > 0)
                                        {
                                            String idx = cacheItem.fileName;
                                            File file = new File( activity.cacheService.getFilePath( idx));
                                            exists = (file.exists());
                                        }
                                        if ( exists)
                                        {
                                            activity.cacheService.setDownloaded( cacheName, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setStatus(
                                                cacheName,
                                                CacheItem.CacheState.NONE);
                                        }

                                        redisplay = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued records of cacheable non-stream
                                // items are queued again with the service.
                                if ( autoDownload &&
                                     state == CacheItem.CacheState.QUEUED)
                                {
                                    if ( item.isCacheable() &&
                                         ! item.type.isStream())
                                    {
                                        activity.cacheService.queueDownload( item.uri);
                                    }
                                }
                                else
                                if ( state == CacheItem.CacheState.PLAYING ||
                                     state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark left on an item the service is
                                    // not on becomes STOPPED.
                                    if ( ! isCurrentPlaylist ||
                                         ! sameAsCurrentTrack)
                                    {
                                        activity.cacheService.setStatus(
                                            cacheName,
                                            CacheItem.CacheState.STOPPED);
                                        redisplay = true;
                                    }
                                }
                            }

                            // Update the state of the item the audio service is on.

                            if ( isCurrentPlaylist &&
                                 sameAsCurrentTrack)
                            {
                                // The item the service is on gets STREAMING or PLAYING while
                                // playing and PAUSED while paused; any other service state leaves
                                // its record alone.
                                if ( activity.audioService.isPlaying( ))
                                {
                                    CacheItem.CacheState newState = activity.audioService.isStreaming( )
                                                                        ? CacheItem.CacheState.STREAMING
                                                                        : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setStatus( cacheName, newState);
                                    redisplay = true;
                                }
                                else
                                if ( activity.audioService.isPaused( ))
                                {
                                    CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setStatus( cacheName, newState);
                                    redisplay = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; play states are not
                    // touched.
                    int count = activity.playlist.size();
                    for ( int i = 0 ; i < count && ! isCancelled() ; i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null)
                        {
                            cacheName = item.uri;

                            if ( activity.cacheService.containsItem( cacheName))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem( cacheName);
                                if ( cacheItem.downloaded)
                                {
                                    // Check whether the cache file exists if we're using it.

                                    boolean exists = false;
                                    if ( globallyEnabled &&
                                         activity.cacheService != null &&
                                         cacheItem.fileName != null &&
                                         cacheItem.fileName.length() > 0)
                                    {
                                        String idx = cacheItem.fileName;
                                        File file = new File( activity.cacheService.getFilePath( idx));
                                        exists = (file.exists());
                                    }
                                    if ( ! exists)
                                    {
                                        activity.cacheService.setDownloaded( cacheName, false);
                                        redisplay = true;
                                    }
                                }
                                else
                                {
                                    if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // If using the cache, make sure the cache file is valid.

                                        boolean exists = false;
                                        if ( globallyEnabled &&
                                             activity.cacheService != null &&
                                             cacheItem.fileName != null &&
                                             cacheItem.fileName.length() > 0)
                                        {
                                            String idx = cacheItem.fileName;
                                            File file = new File( activity.cacheService.getFilePath( idx));
                                            exists = (file.exists());
                                        }
                                        if ( exists)
                                        {
                                            activity.cacheService.setDownloaded( cacheName, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setStatus(
                                                cacheName,
                                                CacheItem.CacheState.NONE);
                                        }

                                        redisplay = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            if ( activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean( redisplay);
        }

        @Override
        protected final void
        onCancelled() {}

        @Override
        protected final void
        onPostExecute(Object result)
        {
            Boolean redisplay = (Boolean) result;
            // A cancelled task or a false result leaves the list as it is.
            if ( ! isCancelled() &&
                 redisplay &&
                 activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null)
                {
                    adapter.notifyDataSetChanged( );
                }
            }
        }
    }

    public
    class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void
        onReceive(
            Context        context,
            Intent        intent)
        {
            String action = intent.getAction();
            if ( "com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals( action))
            {
            }
            else
            if ( "com.braralio.radio.SetRingtoneService.ERROR".equals( action))
            {
            }
        }
    }

    /**
     * Picks the accent color from the given title color, or from the toolbar theme when titleColor
     * is -1, derives tintColor from the theme, and tints the play, pause and stop icons and the
     * title and time texts with the accent. With -1 and no theme resource, accentColor keeps its
     * previous value.
     */
    private void
    applyToolbarColors(int titleColor)
    {
        // Without a given title color, take it from the toolbar theme.
        if ( titleColor == -1)
        {
            int resId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme);
            if ( resId != 0)
            {
                titleColor = ThemeUtils.getTitleTextColor( ThemeUtils.obtainStyle( this, resId));
                accentColor = titleColor;
            }
        }
        else
        {
            accentColor = titleColor;
        }

        tintColor = accentColor;

        int themeResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme);
        if ( themeResId != 0)
        {
            tintColor = ThemeUtils.getTintColor( ThemeUtils.obtainStyle( this, themeResId), accentColor);
        }

        // Set colors of the controls too.

        ImageView controlPlayIcon = (ImageView) findViewById( R.id.play);
        if ( controlPlayIcon != null)
        {
            controlPlayIcon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView controlPauseIcon = (ImageView) findViewById( R.id.pause);
        if ( controlPauseIcon != null)
        {
            controlPauseIcon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView controlTrackTitle = (TextView) findViewById( R.id.track_title);
        if ( controlTrackTitle != null)
        {
            controlTrackTitle.setTextColor( accentColor);
        }

        TextView controlTimeCurrent = (TextView) findViewById( R.id.time_current);
        if ( controlTimeCurrent != null)
        {
            controlTimeCurrent.setTextColor( accentColor);
        }

        ImageView controlStopIcon = (ImageView) findViewById( R.id.stop);
        if ( controlStopIcon != null)
        {
            controlStopIcon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean
    canWriteSettings()
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Builds the string "radio_event".
     */
    private static String
    getEventName( )
    {
        return "Radio".toLowerCase( ) + "_event";
    }

    /**
     * True when a phone radio is present, and also when the TelephonyManager service is missing.
     */
    private boolean
    hasTelephony( )
    {
        TelephonyManager tm = (TelephonyManager) getSystemService( TELEPHONY_SERVICE);
        return ((tm == null) ||
                 (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Formats a track for sharing: the title, then album, artist and year in parentheses with
     * empty parts left out, then the URI when shareable, all wrapped in the listening_to string.
     * Example: title "Song", empty album, artist "Band", year "1999" gives "Song (Band, 1999)".
     * Without a title the URI alone is used, and a null item puts an empty string into
     * listening_to.
     */
    private String
    buildNowPlayingText( AudioItem audioItem)
    {
        String msg = "";

        // Make sure the text describes what is playing.
        if ( audioItem != null)
        {
            String title = audioItem.title;
            if ( title != null &&
                 title.length() > 0)
            {
                msg = title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean albumEmpty = ( album == null ||
                                        album.length() == 0);
                boolean artistEmpty = ( artist == null ||
                                        artist.length() == 0);
                boolean yearEmpty = ( year == null ||
                                year.length() == 0);

                if ( ! albumEmpty || ! artistEmpty || ! yearEmpty)
                {
                    msg += " (";
                    if ( ! albumEmpty)
                    {
                        msg += album;
                        if ( ! artistEmpty)
                        {
                            msg += ", " + artist;
                        }
                        if ( ! yearEmpty)
                        {
                            msg += ", " + year;
                        }
                    }
                    else
                    if ( ! artistEmpty)
                    {
                        msg += artist;
                        if ( ! yearEmpty)
                        {
                            msg += ", " + year;
                        }
                    }
                    else
                    if ( ! yearEmpty)
                    {
                        msg += year;
                    }
                    msg += ")";
                }

                if ( audioItem.hasShareableUri())
                {
                    if ( msg.length() > 0)
                    {
                        msg += " ";
                    }
                    msg += audioItem.uri;
                }
            }
            else
            {
                // If there's no title, use the stream.
                title = audioItem.uri;
                if ( title != null &&
                     title.length() > 0)
                {
                    msg = audioItem.uri;
                }
            }
        }

        return getString( R.string.listening_to, msg);
    }

    /**
     * Second step of the ringtone flow. It records the request, asks for WRITE_EXTERNAL_STORAGE
     * when missing (through an explanation dialog when Android advises one) and returns, leaving
     * onRequestPermissionsResult to finish. With the permission already held it calls
     * setAsRingtone at once.
     */
    private void
    requestSetAudioPermission(
        int     requestCode,
        int     index)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;

        if ( ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
             PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The explanation dialog requests the permission only on OK; cancel, back or any
                // other button clears the pending request.
                showConfirmDialog(
                    getString( R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch ( which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(
                                                Radio257813.this,
                                                new String[]
                                                {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                        permissionRequestCode);
                                    }
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Codes 1, 2 and 3 select the ringtone, notification and alarm type; any other code only
        // clears the pending state.
        switch ( requestCode)
        {
        case 1:
            {
                setAsRingtone(
                    index,
                    RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            {
                setAsRingtone(
                    index,
                    RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            {
                setAsRingtone(
                    index,
                    RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load Radio257813_playlist.json, passing maxAgeMillis as the
     * allowed age of the saved copy; the outcome is handled by PlaylistManagerReceiver.
     */
    private void
    loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
                                "com.braralio.radio.Radio257813.PlaylistManager.action.LOAD",
                                null,
                                this,
                                Radio257813_PlaylistManager.class);
        intent.putExtra(
            "com.braralio.radio.PlaylistManager.extra.FILENAME",
            "Radio257813_playlist.json");
        intent.putExtra(
            "com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService( intent);
    }

    /**
     * True for a non-null URI other than the one recorded as lacking metadata; with lastBadHtml
     * still null, every non-null URI counts as new.
     */
    private boolean
    isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Plays a row: selects it in the playlist, hands the playlist to the service and sends a play
     * intent with the index. Nothing is sent when the adapter yields no item for that index or the
     * service is not bound.
     */
    private void
    playTrack(int index)
    {
        if ( playlist != null)
        {
            playlist.setCurrentIndex( index);
        }

        AudioItem audioItem = null;
        // The adapter, not the playlist, supplies the item checked below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ( adapter != null)
        {
            audioItem = (AudioItem) adapter.getItem( index);
        }
        if ( audioItem != null &&
             audioService != null)
        {
            // (Re)set the playlist, in case it changed.
            audioService.setPlaylist( playlist);

            audioService.playerType = 3;
            // Auto play is switched off before the explicit play request is sent.
            audioService.setAutoPlay( false);

            // Create an intent that will contain an
            // explicit reference to the destination service.
            Intent intent = new Intent(
                                    audioService.getPlayAction( ),
                                    null,
                                    Radio257813.this,
                                    audioService.getClass( ));

            intent.putExtra(
                "com.braralio.radio.extra.TRACK_INDEX",
                index);

            // Send an intent to the service, so that it will play.
            startService( intent);

            // Nulling the cached title view makes the updateNowPlaying call below rewrite the
            // title with the service's new text.
            trackTitleView = null;

            // If the binding was lost, the same play intent is used to bind again; the display
            // then updates when audioConnection reports the connection.
            if ( ! audioBound)
            {
                audioBinding = true;

                bindService(
                    intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
                return;
            }

            // Update the display at the bottom.
            updateNowPlaying();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String
    getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch ( ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
            }
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
            }
            break;

        case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
            }
            break;

        default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString( resId);
    }

    /**
     * Starts a rebuild of the list by the playlist manager. An empty playlist carrying folder,
     * source, shuffle, repeat and owner is placed in the manager's static slot first; the intent
     * then names the resource arrays and the file to save to afterwards, and the spinner starts
     * until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void
    expandPlaylist()
    {
        Intent intent = new Intent(
                                "com.braralio.radio.Radio257813.PlaylistManager.action.EXPAND",
                                null,
                                getApplicationContext( ),
                                Radio257813_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander( this);

        expander.folder = "Radio257813/radio_playlist_974051_650123_257813";

        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio257813_PlaylistManager.setCurrentPlaylist( expander.build());

        intent.putExtra(
            "com.braralio.radio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio257813_track_files);
        intent.putExtra(
            "com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio257813_track_titles);
        intent.putExtra(
            "com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio257813_track_descriptions);
        intent.putExtra(
            "com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio257813_track_types);
        intent.putExtra(
            "com.braralio.radio.PlaylistManager.extra.FILENAME",
            "Radio257813_playlist.json");
        intent.putExtra(
            "com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService( intent);

        // Display refresh spinner.
        startRefreshSpinner();
    }

    /**
     * Points the adapter at the current playlist, creating it the first time, scrolls to the saved
     * listIndex and, when a service is bound, handles a pending autoplay request.
     */
    private void
    refreshPlaylistView( )
    {
        if ( recyclerView == null)
        {
            return;
        }

        // If the adapter is not set, create the Adapter with the current
        // playlist available.
        // If the adapter is set, change the playlist it will present.

        if ( recyclerView.getAdapter() == null)
        {
            PlaylistAdapter.ItemClickListener    clickListener = this;
            PlaylistAdapter.ContextMenuListener contextMenuListener = this;
            PlaylistAdapter adapter = new PlaylistAdapter(
                            this,
                            clickListener,
                            contextMenuListener,
                            playlist,
                            R.layout.audio_list_row_radio257813);
            recyclerView.setAdapter( adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null)
            {
                adapter.setPlaylist( playlist);
            }
        }

        // Restore the scroll position.
        SharedPreferences pref = getPreferences( Context.MODE_PRIVATE);
        if ( pref != null)
        {
            // listIndex is the first fully visible row stored by savePlaybackState; 0 when never
            // saved.
            int scrollIndex = pref.getInt(
                    "listIndex",
                    0);
            if ( layoutManager != null)
            {
                layoutManager.scrollToPosition( scrollIndex);
            }
        }

        if ( playlist != null &&
             audioService != null)
        {
            if ( autoPlayTrack >= 0)
            {
                boolean alreadyInService = playlist.matches( audioService.getPlaylist());
                // && binds tighter than ||, so playback starts if the service is stopped, or if it
                // is paused on some other playlist; a service paused on this playlist, or playing,
                // is left alone.
                if ( audioService.isStopped() ||
                     audioService.isPaused() && ! alreadyInService)
                {
                    playTrack( autoPlayTrack);
                }

                // The requested track is consumed even when nothing was played, so it never fires
                // twice.
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending request and without autoPlayFirst nothing more happens.
                if ( ! autoPlayFirst)
                {
                    return;
                }

                boolean alreadyInService = playlist.matches( audioService.getPlaylist());
                if ( audioService.isStopped() ||
                     audioService.isPaused() && ! alreadyInService)
                {
                    // Nothing is playing yet: play the first one.
                    playTrack( 0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; separate from getPreferences,
     * which holds this activity's scroll position and player state.
     */
    private SharedPreferences
    getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences(
                                        "com.braralio.radio.AudioActivity",
                                        MODE_PRIVATE);
        return prefs;
    }

    /**
     * Shuffle mode lookup: the stored PLAYLIST_MODE name, else the shown playlist's mode, else the
     * service's, else SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf
     * throw.
     */
    private ShuffleMode
    getPlaylistMode()
    {
        String storedMode = getPrefs().getString( "PLAYLIST_MODE", null);
        ShuffleMode mode = (storedMode != null) ? ShuffleMode.valueOf( storedMode) : null;
        if ( mode == null)
        {
            if ( playlist != null)
            {
                return playlist.shuffleMode;
            }
            if ( audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the list scroll position and the playback state of the playlist.
     */
    private void
    savePlaybackState()
    {
        // Nothing is saved until the layout manager exists.
        if ( layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            if ( index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences pref = getPreferences( Context.MODE_PRIVATE);
            if ( pref != null)
            {
                SharedPreferences.Editor p = pref.edit();
                if ( p != null)
                {
                    p.putInt(
                        "listIndex",
                        index);

                    if ( playlist != null)
                    {
                        p.putString( "playerState", playlist.playerState.name());
                        p.putInt( "currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    p.commit();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static slot, then sends SAVE with the file
     * name; the slot is set before the intent is sent so the manager finds this playlist.
     */
    private void
    savePlaylist()
    {
        Intent playlistSaveIntent = new Intent(
                                            "com.braralio.radio.Radio257813.PlaylistManager.action.SAVE",
                                            null,
                                            this,
                                            Radio257813_PlaylistManager.class);
        playlistSaveIntent.putExtra(
            "com.braralio.radio.PlaylistManager.extra.FILENAME",
            "Radio257813_playlist.json");
        Radio257813_PlaylistManager.setCurrentPlaylist( playlist);
        startService( playlistSaveIntent);
    }

    /**
     * Prepares a new playlist for the service. When the service holds a different instance that
     * matches, the service's current track is located in the new list and selected, and the
     * service's state copied; a non-matching service playlist makes it return without changes.
     * Otherwise the service ends up holding the new playlist.
     */
    private void
    syncServicePlaylist( Playlist newPlaylist)
    {
        if ( audioService != null &&
             newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null)
            {
                // Identity check against the shown playlist: when the service holds that same
                // instance, only the state is copied.
                if ( servicePlaylist != playlist)
                {
                    if ( ! servicePlaylist.matches( newPlaylist))
                    {
                        return;
                    }

                    // Select the service's current track in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it is set and its item still matches
                    // the service's current item; otherwise the current item is looked up in the
                    // new list, first with indexOf and then by URI.
                    if ( index == -1 ||
                         ! servicePlaylist.getItem( index).matches( audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if ( audioItem != null)
                        {
                            index = newPlaylist.indexOf( audioItem);
                            if ( index == -1)
                            {
                                index = newPlaylist.indexOfUri( audioItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's selection as it was.
                    if ( newPlaylist.isValidIndex( index))
                    {
                        newPlaylist.setCurrentIndex( index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist( newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Finishes a stream info fetch: clears the task and item, then on the UI thread removes dialog
     * 3, builds the title and status text from the metadata, and shows dialog 2. Null or empty
     * metadata gives a title-only dialog with an empty status section.
     */
    private void
    showTrackInfo( final AudioItem item, final ShoutcastInfo metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if ( handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( 3);

                    String msg;
                    if ( metadata != null &&
                         metadata != ShoutcastInfo.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        // The stream's song title, when present, is added two lines below the item
                        // title.
                        if ( metadata.getSongTitle().length() > 0)
                        {
                            msg = item.title + newline + newline + metadata.getSongTitle();
                        }
                        else
                        {
                            msg = item.title;
                        }

                        trackInfoTitle = msg;

                        // The status block reads online for a non-zero status and offline for 0,
                        // then current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        msg = "" +
                                ((metadata.status != 0) ?
                                    getString( R.string.metadata_status_online) :
                                    getString( R.string.metadata_status_offline)) +
                                    newline +
                                getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                    newline +
                                getString( R.string.metadata_peak_listeners, metadata.peakListeners) +
                                    newline +
                                getString( R.string.metadata_max_listeners, metadata.maxListeners) +
                                    newline +
                                getString( R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;

                        msg = "";
                    }
                    trackInfoShoutcast = msg;

                    // Stream info has no tags, so artist, album and year are emptied, which hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog( 2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets shuffle on both the shown playlist and the service's, stores it in preferences and
     * toasts msg when non-empty; the menu items pass null and so show no toast.
     */
    private void
    setPlaylistMode(
        ShuffleMode mode,
        String msg)
    {
        if ( playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if ( audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if ( servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if ( prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if ( prefsEdit != null)
            {
                prefsEdit.putString(
                    "PLAYLIST_MODE",
                    mode.name());
                prefsEdit.commit();
            }
        }

        if ( msg != null &&
             msg.length() > 0)
        {
            String message = msg;
            showToast( message);
        }
    }

    /**
     * Works like setPlaylistMode for repeat: the service is told through setRepeatMode, the shown
     * playlist field is set, the name stored under REPEAT_MODE, and a non-empty msg toasted.
     */
    private void
    setRepeatMode(
        RepeatMode mode,
        String msg)
    {
        if ( audioService != null)
        {
            audioService.setRepeatMode( mode);
        }

        if ( playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if ( prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if ( prefsEdit != null)
            {
                prefsEdit.putString(
                    "REPEAT_MODE",
                    mode.name());
                prefsEdit.commit();
            }
        }

        if ( msg != null &&
             msg.length() > 0)
        {
            String message = msg;
            showToast( message);
        }
    }

    /**
     * Self-rescheduling position updater: each run updates the seek bar and time text and posts
     * itself again after 1000 ms while the service is playing, so it stops on its own after a
     * pause or stop. A position of -1 shows 0:00.
     */
    private Runnable            progressUpdater = new Runnable()
                                                  {
                                                      @Override
                                                      public void
                                                      run()
                                                      {
                                                          if ( audioService != null)
                                                          {
                                                              if ( seekBar != null)
                                                              {
                                                                  int pos = audioService.getPosition();
                                                                  if ( pos != -1)
                                                                  {
                                                                      seekBar.setProgress( pos);

                                                                      setTimeText( TimeFormatter.format( pos));
                                                                  }
                                                                  else
                                                                  {
                                                                      seekBar.setProgress( pos);

                                                                      setTimeText("0:00");
                                                                  }

                                                                  if ( audioService.isPlaying())
                                                                  {
                                                                      seekBar.postDelayed(
                                                                          progressUpdater,
                                                                          1000L);
                                                                  }
                                                              }
                                                              else
                                                              {
                                                                  int pos = audioService.getPosition();
                                                                  if ( pos != -1)
                                                                  {
                                                                      setTimeText( TimeFormatter.format( pos));
                                                                  }
                                                                  else
                                                                  {
                                                                      setTimeText("0:00");
                                                                  }

                                                                  // Without a seek bar the next run is posted on the
                                                                  // time view instead.
                                                                  if ( audioService.isPlaying())
                                                                  {
                                                                      timeCurrentView.postDelayed(
                                                                          progressUpdater,
                                                                          1000L);
                                                                  }

                                                              }
                                                          }
                                                      }
                                                  };

    /**
     * Blink timer for the paused time text: each tick shows or hides the time view and flips
     * timeBlinkVisible.
     */
    private BlinkTimer          progressBlinker = new BlinkTimer(
                                                      new Runnable()
                                                      {
                                                          @Override
                                                          public void
                                                          run()
                                                          {
                                                              if ( timeCurrentView != null)
                                                              {
                                                                  timeCurrentView.setVisibility( timeBlinkVisible
                                                                                                    ? View.VISIBLE
                                                                                                    : View.INVISIBLE);
                                                                  timeBlinkVisible = !timeBlinkVisible;
                                                              }
                                                          }
                                                      });

    /**
     * Last step of the ringtone flow: checks external storage, then the item, and starts
     * SetRingtoneService with the item, the playlist folder and the type. A stream, a missing item
     * or playlist, unmounted storage, or a ringtone on a device without telephony ends in a toast
     * instead.
     */
    private void
    setAsRingtone(
        int             index,
        int             ringtoneType)
    {
        boolean    notMounted;

        // notMounted is assigned inside the condition; the branch runs when external storage is
        // mounted.
        if ( ! (notMounted = ! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())))
        {
            if ( playlist != null)
            {
                AudioItem audioItem = null;
                if ( playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem( index);
                }
                if ( audioItem != null)
                {
                    if ( audioItem.type.isStream())
                    {
                        String typeName = getRingtoneTypeName( ringtoneType);
                        Toast.makeText(
                            this,
                            getString( R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if ( ! hasTelephony() &&
                             ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent ringtoneIntent = new Intent(
                                                            this,
                                                            SetRingtoneService.class);
                            ringtoneIntent.putExtra(
                                "com.braralio.radio.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                            ringtoneIntent.putExtra(
                                "com.braralio.radio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            ringtoneIntent.putExtra(
                                "com.braralio.radio.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                            startService( ringtoneIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName( ringtoneType);
            Toast.makeText(
                this,
                getString( R.string.unable_to_set_no_external_storage, typeName),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Explains the WRITE_SETTINGS need in a dialog; OK opens the system screen for this package
     * and the flow resumes in onActivityResult with code 50, while cancel clears the pending
     * request.
     */
    private void
    requestWriteSettingsPermission(
        int     requestCode,
        int     index)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;

        String msg = getString( R.string.write_settings_permission_request);
        showConfirmDialog(
            msg,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void
                onClick(DialogInterface dialog, int which)
                {
                    switch ( which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(
                                                    android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the settings screen directly on this app's
                            // entry.
                            intent.setData(
                                Uri.parse("package:" + "com.braralio.radio"));
                            startActivityForResult(
                                intent,
                                50);

                            // This sequence will resume in onActivityResult.
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void
                onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void
    showConfirmDialog(
        String                              message,
        DialogInterface.OnClickListener     listener,
        DialogInterface.OnCancelListener    cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder( this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Looks up the time view lazily; when it cannot be found the text is dropped.
     */
    private void
    setTimeText(String text)
    {
        if ( timeCurrentView == null)
        {
            timeCurrentView =  (TextView) findViewById(R.id.time_current);
        }
        if ( timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void
    setTrackTitle(String msg)
    {
        // statusText is updated even when the view is missing, so it is still saved and compared
        // later.
        statusText = msg;
        if ( trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null)
        {
            trackTitleView.setText( msg);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void
    showToast( String message)
    {
        if ( message != null)
        {
            if ( message.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(
                                Radio257813.this,
                                "",
                                Toast.LENGTH_SHORT);
                }
                if ( toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise flags the request for
     * onCreateOptionsMenu.
     */
    private void
    startRefreshSpinner()
    {
        boolean startWhenReady;
        if ( refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem);
            startWhenReady = false;
        }
        else
        {
            startWhenReady = true;
        }

        startProgressWhenReady = startWhenReady;
    }

    /**
     * Clears the pending request in every case, even without a menu item.
     */
    private void
    stopRefreshSpinner()
    {
        if ( refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * True only with a bound service whose playlist matches the shown one; broadcast handling and
     * the button state depend on this.
     */
    private boolean
    isPlayingCurrent()
    {
        return audioService != null &&
               playlist != null &&
               playlist.matches(audioService.getPlaylist());
    }

    /**
     * Refreshes title, time and buttons from the service, but only for the playlist the service is
     * on; the title is rewritten only while trackTitleView is null. While playing it schedules
     * progressUpdater after 1000 ms.
     */
    private void
    updateNowPlaying()
    {
        if ( audioService == null ||
             ! isPlayingCurrent())
        {
            return;
        }

        if ( audioService.hasTrack())
        {
            if ( trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            String timeStr;
            // A position of -1 shows 0:00.
            int pos = audioService.getPosition();
            if ( pos != -1)
            {
                timeStr = TimeFormatter.format(pos);
            }
            else
            {
                timeStr = "0:00";
            }
            setTimeText(timeStr);

            if ( audioService.isPlaying())
            {
                if ( timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(
                        progressUpdater,
                        1000L);
                }
            }
        }
        else
        {
            setTimeText("0:00");
        }
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons( isPlaying);
    }

    private void
    updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only while playing this same playlist; otherwise the play button
        // shows, e.g. while the service plays another playlist.
        isPlaying = isPlaying && isPlayingCurrent();
        if ( playButton == null)
        {
            playButton = (ImageButton) findViewById( R.id.play);
        }
        if ( playButton != null)
        {
            if ( isPlaying)
            {
                playButton.setVisibility( View.GONE);
            }
            else
            {
                playButton.setVisibility( View.VISIBLE);
            }
        }

        if ( pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById( R.id.pause);
        }
        if ( pauseButton != null)
        {
            if ( isPlaying)
            {
                pauseButton.setVisibility( View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility( View.GONE);
            }
        }
    }

    // Callbacks.

    private ServiceConnection        cacheConnection = new ServiceConnection()
                                                    {
                                                        // Keeps the bound cache service, then calls
                                                        // changeCache with "audio_cache.dat" and
                                                        // mergeAndDelete with "Radio257813_cache.dat", in
                                                        // that order, on every connection.
                                                        @Override
                                                        public void
                                                        onServiceConnected(
                                                            ComponentName    name,
                                                            IBinder        serviceBinder)
                                                        {
                                                            // The binder must be a ServiceBinder whose
                                                            // serviceRef points at the service; any other binder
                                                            // type fails the cast.
                                                            cacheService = (AudioCacheService)((ServiceBinder) serviceBinder).serviceRef.get();
                                                            cacheBound = true;

                                                            cacheService.changeCache( "audio_cache.dat");
                                                            cacheService.mergeAndDelete( "Radio257813_cache.dat");
                                                        }

                                                        @Override
                                                        public void
                                                        onServiceDisconnected(ComponentName name)
                                                        {
                                                            cacheBound = false;

                                                            // Clear any pending cache request, because
                                                            // the service will no longer know it.

                                                            pendingCacheInfo = null;
                                                        }
                                                    };

    /**
     * Takes over the bound audio service: updates the bar, starts the blink if paused on this
     * playlist, then reconciles playlists and honors a pending autoplay request.
     */
    private ServiceConnection        audioConnection = new ServiceConnection()
                                                    {
                                                        @Override
                                                        public void onServiceConnected(
                                                            ComponentName    name,
                                                            IBinder        serviceBinder)
                                                        {
                                                            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();

                                                            audioBound = true;

                                                            updateNowPlaying();

                                                            // Blink the time while paused.
                                                            if ( audioService != null &&
                                                                 isPlayingCurrent() &&
                                                                 audioService.getState() == AudioService.PlayerState.Paused)
                                                            {
                                                                if ( progressBlinker != null)
                                                                {
                                                                    progressBlinker.start();
                                                                }
                                                            }

                                                            if (    playlist != null &&
                                                                    audioService != null)
                                                            {
                                                                Playlist currentPlaylist = audioService.getPlaylist();
                                                                if ( currentPlaylist != null &&
                                                                     currentPlaylist.size() != 0)
                                                                {
                                                                    // A non-empty service list that matches this one
                                                                    // replaces the local instance, so both share one
                                                                    // object and current index; a non-matching list
                                                                    // leaves both as they are.
                                                                    if ( playlist.matches( currentPlaylist))
                                                                    {
                                                                        // The service's list is the one we show, so use it.
                                                                        playlist = currentPlaylist;
                                                                        audioService.playerType = 3;
                                                                        audioService.setAutoPlay( false);

                                                                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                                                        if ( adapter != null)
                                                                        {
                                                                            adapter.setPlaylist( currentPlaylist);
                                                                        }
                                                                   }
                                                                }
                                                                else
                                                                {
                                                                    // An empty or missing service playlist is replaced
                                                                    // by the shown one.
                                                                    audioService.setPlaylist( playlist);
                                                                    audioService.playerType = 3;
                                                                    audioService.setAutoPlay( false);
                                                                }

                                                                // A track from the launching intent takes priority
                                                                // and is consumed, and autoPlayFirst is cleared with
                                                                // it.
                                                                if ( autoPlayTrack >= 0)
                                                                {
                                                                    // We were asked to play a specific track.
                                                                    playTrack( autoPlayTrack);
                                                                    autoPlayTrack = -1;
                                                                    autoPlayFirst = false;
                                                                    return;
                                                                }

                                                                if ( autoPlayFirst)
                                                                {
                                                                    playTrack( 0);
                                                                    autoPlayFirst = false;
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onServiceDisconnected(ComponentName name)
                                                        {
                                                            audioBound = false;
                                                        }
                                                    };
}
