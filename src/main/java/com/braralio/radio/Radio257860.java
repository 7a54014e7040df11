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
import android.content.res.AssetManager;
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the transport buttons and is handed to the
 * PlaylistAdapter in refreshTrackList, which is how row taps reach onItemClick and row context
 * menus reach onCreateItemContextMenu.
 */
@SuppressWarnings({"FieldCanBeLocal", "SameParameterValue", "SpellCheckingInspection"})
public class Radio257860 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Returned as the analytics page type and lower-cased by analyticsEventName, so "Radio"
    // becomes "radio_event".
    private static final String ANALYTICS_PAGE_NAME = "Radio";

    // Static, so every instance of this screen shares one checker; isParentReachable asks it
    // whether the "material" parent can be reached.
    private static ParentChecker helper = new ParentChecker();

    private static boolean resumable = true;

    // FILE_PREFIX + PLAYLIST_ID is the playlist's folder in both expandPlaylist and onCreate2; both
    // build paths must use the same folder.
    private static final String FILE_PREFIX = "Radio257860/";
    private static final String PLAYLIST_ID = "radio_playlist_974051_650123_257860";

    // The one file name used for load, expand (which saves after expanding), save and the reload
    // PendingIntent; if these differ, a saved playlist would not be found on the next load.
    private static final String PLAYLIST_FILENAME = "Radio257860_playlist.json";
    // Fetch list that the cache service merges into its cache and then deletes, each time
    // cacheConnection connects.
    private static final String CACHE_FETCH_LIST = "Radio257860_cache.dat";
    // Cache file the cache service is switched to on connect, before the fetch list above is
    // merged into it.
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    // Ids for the managed dialogs; showDialog, onCreateDialog and onPrepareDialog all switch on
    // them, so the two values must stay distinct.
    private static final int DIALOG_INFO_ID = 2;
    private static final int DIALOG_PROGRESS_ID = 3;

    // Builds the event name from the page name; with "Radio" the result is "radio_event".
    private static String analyticsEventName() {
        return ANALYTICS_PAGE_NAME.toLowerCase() + "_event";
    }

    // Set when cacheConnection connects and cleared in onStop or on disconnect; onStart binds the
    // cache service again only while this is false.
    private boolean cacheBound;
    // Holds a stream URI that isNewHtml compares against before fetching stream info; kept across
    // recreation through the saved state. Being volatile, a value written by any thread is seen by
    // the next read on the UI thread.
    volatile String lastBadHtml;
    // Null until cacheConnection connects and reset to null in onStop; each cache action checks it
    // and, where it is null, starts AudioCacheService with an intent instead.
    private AudioCacheService audioCacheService;

    // -1 means no theme chosen yet; onCreate then takes the default from StationNames, and the
    // share actions use it to name the station when there is no track text.
    int themeId = -1;

    // Ringtone request kind (1 ringtone, 2 notification, 3 alarm) kept across the write-settings
    // screen and the permission dialog; -1 means no request is pending.
    private int permRequestCode = -1;
    // Playlist position of the track waiting to become a ringtone; cleared to -1 together with
    // permRequestCode whenever the request finishes or is dropped.
    private int pendingRingtoneTrack = -1;

    // The list this screen shows and plays; it is built in onCreate2, replaced by
    // PlaylistManagerReceiver, or swapped for the service's own instance when the two match on
    // connect.
    private Playlist playlist;
    private PlayerType streamMode = PlayerType.STREAM;
    private CacheTask pendingLoader;
    // Last primary colour from the toolbar swatch, painted onto the music controls background.
    private int toolbarColor;

    // One Toast reused by showToast, so a new message replaces the one on screen instead of
    // queueing behind it.
    private Toast toast = null;

    // Starting text colour; applyToolbarColors keeps it when no toolbar theme attribute is found
    // and no dark colour is given.
    private int textColor = -536870913;
    private int accentColor = -536870913;

    // Set by playerConnection; onDestroy drops it, while onStop leaves it set, so it can outlive
    // the binding.
    private AudioService audioService;
    // Together with serviceBinding this stops onStart from binding again while a connection exists
    // or is under way.
    private boolean serviceBound = false;
    // Set when a bind is started and cleared only in onStop after unbinding.
    private boolean serviceBinding = false;
    // The three receivers are created and registered in onStart and unregistered and nulled in
    // onStop; null means not registered.
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // These flags gate both the context menu entries and the matching handlers in
    // onContextItemSelected; as set here only sharing is offered.
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    // Next visibility for the elapsed-time view; the blink runnable shows it when true, hides it
    // when false, then flips it.
    private boolean blinkOn = false;

    // Found lazily; resetProgress looks up the seek bar, and onStop nulls it so the next use finds
    // the view again.
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Created in onCreate before onCreate2, because refreshTrackList needs both to attach the
    // adapter and restore the scroll position.
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    // Content view of the info dialog, inflated in onCreateDialog and filled in onPrepareDialog.
    View trackInfoView;
    // Scroll offset of the info dialog; saved only while the dialog is showing and reset to 0
    // whenever new info is shown.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // True while the info dialog is meant to be visible; onPrepareDialog fills the dialog only
    // when it is set, and both dialog buttons clear it.
    boolean showingTrackInfo;
    // Null whenever the refresh item is not in the menu; updateRefreshProgress and
    // stopRefreshProgress expand or collapse its action view when it exists.
    private MenuItem refreshMenuItem;

    // Remembers that refresh progress was requested before the menu existed, so
    // onCreateOptionsMenu can start it once the item is there.
    private boolean startProgressWhenReady;

    // Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
    // expandable.
    private boolean needRefreshAction;
    // True when the playlist comes from the playlist manager rather than straight from the
    // resource arrays; onRestart and onStop act only in that case.
    private boolean playlistExpandable;
    // When true, track 0 is played once both the playlist and the service are ready; cleared after
    // use.
    private boolean autoPlayPending;
    private boolean nonConfigRetained;
    // Background info lookup for the progress dialog; cancelled when that dialog is cancelled and
    // in onDestroy.
    TrackInfoTask currentTask;
    // Track whose info is being fetched; it must be set before showDialog(DIALOG_PROGRESS_ID),
    // since onPrepareDialog reads it to start the lookup, and it is saved across recreation.
    AudioItem pendingTrack;
    // Cancelled and dropped in onStop.
    private TrackCacheTask trackCacheTask;
    private TextView titleView;
    // Last text put in the title view, saved and restored across recreation and compared with the
    // no_track string when playback stops.
    private String statusText;
    private int displayRotation = -1;
    // Track index taken from the starting intent's "AutoPlayTrack" extra; -1 means none, and it is
    // reset to -1 once used.
    private int autoPlayTrack = -1;

    // Posts dialog work from the info callbacks back to the thread that created the activity.
    private final Handler handler = new Handler();
    // Callbacks for the AudioService binding; on connect the screen and the service agree on one
    // playlist and any pending autoplay is started.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object comes from the binder's reference, which is why every use below
            // checks it for null.
            ServiceBinder b = (ServiceBinder) service;
            audioService = (AudioService) b.serviceRef.get();
            Radio257860.this.serviceBound = true;
            // Draws the controls straight away, since the service may already be playing this
            // playlist.
            refreshPlaybackUi();
            // update gui if paused:
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // Nothing is exchanged until both sides exist; a playlist built later is handed over
            // by refreshTrackList or PlaylistManagerReceiver instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches ours is adopted, so the screen and the
                // service share one instance and one current index; a non-matching one is left
                // alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no usable playlist yet, so it is given ours without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the intent wins over the generic autoplay; the return
                // keeps track 0 from being started as well.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Radio257860.this.serviceBound = false;
        }
    };
    // Callbacks for the AudioCacheService binding, used for download, delete and progress actions
    // on tracks.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            // The cache file is switched first so that the fetch list is merged into that file and
            // not into whatever cache was active before.
            audioCacheService.changeCache(AUDIO_CACHE_FILE);
            audioCacheService.mergeAndDelete(CACHE_FETCH_LIST);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops pendingLoader.
            cacheBound = false;
            pendingLoader = null;
        }
    };
    // toggles the elapsed time view on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the view, so it alternates visible and hidden at the timer's pace
            // until stopBlinking restores it.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    // Updates elapsed time once a second while the service plays: each run reposts itself after
    // 1000 ms only when isPlaying is still true, so the loop ends by itself on pause or stop.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the elapsed text then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setElapsedText("0:00");
                    }
                    // Reposting on the seek bar's queue keeps the updates on the UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the elapsed text is updated, and the loop reposts on
                    // the time view instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setElapsedText(TimeFormatter.format(position));
                    } else {
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Builds the share text for one item: title, then album, artist and year in brackets, then the
    // URI when it is shareable. For title "Song", album "A", artist "B" and no year the result is
    // "Song (A, B)"; with no title only the URI is used. The text is then formatted into the
    // listening_to string.
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            // The brackets are built only when a title exists; without one the bracketed fields
            // are ignored.
            if ((title != null) && (title.length() > 0)) {
                nowPlayingText = title;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Whichever of album, artist and year are present are joined with ", " in that
                // order, so artist "B" and year "1999" alone give "(B, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // The shareable URI is added after a space so it stays separate from the bracketed
                // part.
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // Without a title the raw URI stands alone, and an empty URI leaves the text
                // empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // The listening_to format wraps whatever was built, including an empty string.
        return getString(R.string.listening_to, nowPlayingText);
    }

    // From API 23 writing system settings needs a separate grant that Settings.System.canWrite
    // reports; earlier releases have no such grant, so true is returned.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Second step of the ringtone flow, after write-settings access is known: it makes sure
    // external storage can be written and then calls setRingtone, asking for the permission first
    // if needed.
    private void checkRingtonePermission(int type, int i) {
        // The request is stored before any dialog, because the dialog buttons and
        // onRequestPermissionsResult run later and need the type and track.
        permRequestCode = type;
        pendingRingtoneTrack = i;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED) {
            // When the user declined before, a confirm dialog explains the request; OK asks again,
            // while the negative button or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The request code is the type itself (1 to 3), which is how
                                    // onRequestPermissionsResult knows which ringtone kind to set.
                                    ActivityCompat.requestPermissions(Radio257860.this, new String[] {
                                            "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        permRequestCode);
                                }
                                break;
                                // Any button other than OK drops the pending request, so a later
                                // permission result finds nothing to do.
                                default: {
                                    permRequestCode = -1;
                                    pendingRingtoneTrack = -1;
                                }
                                break;
                            }
                        }
                    };
                // Back or tapping outside the dialog drops the request as well.
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permRequestCode = -1;
                        pendingRingtoneTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener,
                    listener);
            } else {
                // No explanation is needed, so the system prompt is shown at once with the type as
                // the request code.
                ActivityCompat.requestPermissions(this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        } else {
            // Permission is already held: type 1 sets a ringtone, 2 a notification sound and 3 an
            // alarm sound, as the codes 1, 2 and 4 that getRingtoneTypeName names.
            switch (type) {
                case 1:
                    setRingtone(i, 1);
                    break;
                case 2:
                    setRingtone(i, 2);
                    break;
                case 3:
                    setRingtone(i, 4);
                    break;
            }
            // The request is finished here, so the pending values are cleared.
            permRequestCode = -1;
            pendingRingtoneTrack = -1;
        }
    }

    // Asks the playlist manager to rebuild the playlist from the resource arrays. The expander
    // carries only folder, modes and owner; the arrays travel as resource ids in the intent. The
    // result comes back as a PLAYLIST_EXPANDED broadcast.
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.braralio.radio.Radio257860.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Radio257860_PlaylistManager.class);
        Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
        // Must be the same folder as in onCreate2, since asset paths for track info are built from
        // it.
        expanderBuilder.folder = FILE_PREFIX + PLAYLIST_ID;
        expanderBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        expanderBuilder.shuffleMode = getPlaylistMode();
        expanderBuilder.repeatMode = Playlist.RepeatMode.OFF;
        expanderBuilder.ownerClassName = getClass().getName();
        // The manager's static current playlist is set before the service starts, so the EXPAND
        // action finds it.
        Radio257860_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio257860_track_files);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio257860_track_titles);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio257860_track_descriptions);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio257860_track_types);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the expanded list under PLAYLIST_FILENAME, so the next loadPlaylist
        // can read it without expanding again.
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // updateRefreshProgress runs afterwards to show progress, or to remember it until the menu
        // exists.
        startService(intent);
        updateRefreshProgress();
    }

    // Private preferences file holding PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode
    // and setRepeatMode.
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.braralio.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    // Picks the shuffle mode in order: the saved preference, then the current playlist, then the
    // service, then SEQUENTIAL.
    private Playlist.ShuffleMode getPlaylistMode() {
        String saved = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        // valueOf never returns null and throws IllegalArgumentException for a name that is not a
        // ShuffleMode constant, so mode is null only when nothing was saved.
        Playlist.ShuffleMode mode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    // Maps ringtone codes 1, 2 and 4 to their display names for error toasts; any other code
    // throws IllegalArgumentException.
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case 4:
                stringId = R.string.alarm_sound;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 1:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    // Counts as having phone service unless a TelephonyManager exists and reports PHONE_TYPE_NONE,
    // so a missing manager gives true.
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
        }
        return hasService;
    }

    // True for a non-null URI that differs from lastBadHtml; with lastBadHtml null any non-null
    // value counts, and a URI equal to it makes onPrepareDialog skip the stream lookup.
    private boolean isNewHtml(String html) {
        return (html != null) && (lastBadHtml == null || !html.equals(lastBadHtml));
    }

    // True when the service holds a playlist that matches ours, whether it is playing, paused or
    // stopped; most UI updates depend on this.
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
               playlist != null &&
               playlist.matches(audioService.getPlaylist());
    }

    // Needs the cache service bound and a non-empty path, and then checks that the cached file
    // actually exists on disk.
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
               && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Asks the playlist manager to read the saved playlist if it is no older than maxAge
    // milliseconds; 86400000 is one day. The answer comes back as PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED, and the latter starts expandPlaylist.
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
            "com.braralio.radio.Radio257860.PlaylistManager.action.LOAD", null, this,
            Radio257860_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Handles the transport buttons by view id; most actions reach the service as intents so that
    // it keeps running as a started service.
    private void onClick2(View view) {
        int id = view.getId();
        // Playing hands our playlist to the service first, so the index sent below refers to this
        // list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the play request starts at index 0.
                intent.putExtra("com.braralio.radio.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds our playlist it moves to the previous track; otherwise only
            // the local cursor moves and the list is redrawn to show it.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as for previous: the service advances when it holds our list, otherwise
            // the local playlist advances with a MANUAL reason.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Flips between SEQUENTIAL and SHUFFLE based on the current mode, with a toast naming
            // the new state.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    // Restores saved state, then gets a playlist: when the manager is idle an expandable list is
    // loaded and a plain one is built from the arrays; when the manager is busy, only the flags
    // are set and the result arrives later as a broadcast.
    private void onCreate2(Bundle savedInstanceState) {
        boolean bShowTrackInfo;
        if (savedInstanceState != null) {
            bShowTrackInfo = savedInstanceState.getBoolean(State.SHOWING_TRACK_INFO);
            showingTrackInfo = bShowTrackInfo;
            lastBadHtml = savedInstanceState.getString(State.LAST_BAD_HTML);
            pendingTrack = savedInstanceState.getParcelable(State.GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                // A lookup that was under way before recreation counts as showing track info,
                // which changes the max age passed to loadPlaylist below.
                bShowTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(State.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(State.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(State.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(State.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(State.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(State.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(State.TRACK_INFO_SCROLL_Y, 0);
            // The restored title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString(State.STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(State.START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(State.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(State.PLAYLIST_IS_EXPANDABLE);
        } else {
            bShowTrackInfo = false;
        }

        final Intent intent = getIntent();
        // The autoplay extra is read only on first creation, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of track 0 is switched off here; only an explicit AutoPlayTrack index can start
        // playback on its own.
        autoPlayPending = false;

        // Starting another load while the manager is loading or expanding is avoided; its
        // broadcast will deliver the playlist.
        if (!Radio257860_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio257860_track_types, R.array.Radio257860_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A one-day max age is used normally, and 0 instead when the info dialog is
                // showing or being fetched.
                loadPlaylist(!showingTrackInfo && !bShowTrackInfo ? 86400000L : 0L);
            } else {
                // Not expandable: the playlist is built right here from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
                expanderBuilder.folder = FILE_PREFIX + PLAYLIST_ID;
                expanderBuilder = expanderBuilder
                    .addTracks(this, R.array.Radio257860_track_files, R.array.Radio257860_track_titles,
                        R.array.Radio257860_track_descriptions, R.array.Radio257860_track_types);
                expanderBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                expanderBuilder.shuffleMode = getPlaylistMode();
                expanderBuilder.repeatMode = Playlist.RepeatMode.OFF;
                expanderBuilder.ownerClassName = getClass().getName();
                playlist = expanderBuilder.build();
                refreshTrackList();
            }
        } else {
            // Without saved state the flags are recomputed, since there is no saved copy to read.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio257860_track_types, R.array.Radio257860_track_files);
            }
            // An expansion under way shows refresh progress, or remembers to once the menu exists.
            if (Radio257860_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }
    }

    // Makes index current and asks the service to play it. The track is looked up through the
    // adapter, so nothing happens before an adapter is attached or while the service is unbound.
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the playlist first so the service, which receives this playlist
            // next, starts from the same position.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        }
        if (track != null) {
            if ((audioService != null)) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes refreshPlaybackUi set the title again, since it writes
                // the title only while titleView is null.
                titleView = null;
                // An unbound service is bound with the same play intent; the connection callback
                // then redraws the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    // Negative positions, such as a row no longer in the adapter, are ignored.
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Group ids name the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
    // item id carries the row position, which onContextItemSelected reads back.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257860_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_PAGE_NAME;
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

    // The static helper decides, using the "material" key.
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
    // screen.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With write access now granted, the stored request goes on to the storage check;
                // without it the request is dropped.
                if (permRequestCode != -1 && pendingRingtoneTrack != -1) {
                    checkRingtonePermission(permRequestCode, pendingRingtoneTrack);
                }
            } else {
                permRequestCode = -1;
                pendingRingtoneTrack = -1;
            }
        }

        // The superclass still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            onClick2(view);
        }
    }

    // Runs the action chosen from a row's context menu; the item id is the row position and the
    // group id selects the action.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 is not a row, so such items go to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            case 1:
                // The ringtone kinds first need write-settings access; without it the user is sent
                // to the settings screen and the flow resumes in onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            // Shares the track text as plain text, falling back to the station name when the built
            // text is empty.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String msg = buildNowPlayingText(track);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, StationNames.getName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Setting pendingTrack before showDialog matters: onPrepareDialog reads it to choose
            // and start the info lookup.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isStream();
                        pendingTrack = track;
                        showDialog(DIALOG_PROGRESS_ID);
                    }
                }
                return true;
            // Groups 14 and 15 both play the row directly.
            case 14:
            case 15:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Downloads a cacheable non-stream track and plays it when the download completes, by
            // giving the cache service a PendingIntent for AudioService's play action.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so one
                        // download's play intent does not replace another's.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.braralio.radio.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            // The playlist id, manager prefix and reload PendingIntent let the
                            // service find or reload this playlist when the download finishes.
                            playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio257860_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.braralio.radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio257860_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_FILENAME);
                        // The reload intent reads PLAYLIST_FILENAME, the same file this screen
                        // saves.
                        playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a one-off DOWNLOAD intent with AUTOPLAY set carries the
                            // same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                // start a single download intent:
                                Intent dlIntent = new Intent(
                                    "com.braralio.radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.braralio.radio.extra.FROM_URI", track.uri);
                                dlIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(dlIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Queues a download of a cacheable non-stream track without playing it.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(track.uri);
                        } else {
                            // start a single download intent:
                            Intent dlIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.braralio.radio.extra.FROM_URI", track.uri);
                            dlIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                    }
                }
                return true;
            // Cancelling is done only through a bound cache service.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                }
                return true;
            // Deletes the cached copy, through the bound service or with a one-off DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            String uri = track.uri;
                            audioCacheService.deleteCache(uri);
                        } else {
                            Intent delIntent = new Intent("com.braralio.radio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            delIntent.putExtra("com.braralio.radio.extra.FROM_URI", track.uri);
                            startService(delIntent);
                        }
                    }
                }
                return true;
            // Pause is sent only when the row is the current track of the service's playlist.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;
            // Resets the row's playback progress: for the current track the player is also reset,
            // and for other rows only the cached progress is set to 0.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean codeBlockExecuted = false;
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        codeBlockExecuted = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        codeBlockExecuted = true;
                    }
                    // The list is redrawn only when one of the branches above changed something.
                    if (codeBlockExecuted) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    // Builds the screen in an order that matters: controls and buttons first, then the recycler
    // and layout manager, then onCreate2, which may fill the list at once.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257860_activity_title);
        // The radio controls layout is inflated into the stub; if inflating gives nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        // setHasFixedSize tells the recycler that content changes do not alter its own size.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Only an unset theme takes the default.
        if (themeId == -1) {
            themeId = StationNames.getDefaultId(this);
        }

        // Runs after recycler and layoutManager exist, since building a plain playlist calls
        // refreshTrackList straight away.
        onCreate2(savedInstanceState);

        // Hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, adLayout);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 means no swatch colour yet, so the colours come from the toolbar theme.
        applyToolbarColors(-1);
    }

    // Managed dialogs are built once per id and cached until removeDialog, while onPrepareDialog
    // runs before every showing.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_INFO_ID:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder = builder.setCancelable(true);
                AlertDialog dlg = builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag, so the dialog is not brought back
                            // after recreation.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                result = dlg;
                break;
            case DIALOG_PROGRESS_ID:
                ProgressDialog progressBar = new ProgressDialog(this);
                progressBar.setMessage(getString(R.string.getting_track_info));
                progressBar.setIndeterminate(true);
                progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next request
                        // builds a fresh progress dialog.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
                result = progressBar;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    // Share is shown as an action or removed; refresh stays only when needRefreshAction, and
    // progress asked for before the menu existed starts here.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed expands the new item's action view now.
            if (startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, adLayout);
    }

    // Stops the info lookup and the blink timer and drops the service reference.
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    // Handles the options menu; repeat items need a playlist, and items left unhandled go to the
    // superclass.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int i = item.getItemId();
        if (i == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (i == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (i == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (i == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            handled = false;
        } else if (i == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            handled = false;
        } else if (i == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (i == R.id.refresh) {
            // Scroll position and current track are saved before expanding, because
            // refreshTrackList restores the scroll position from these preferences when the new
            // list arrives.
            savePlaybackState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;
        } else if (i == R.id.share) {
            String msg = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null && title.length() > 0) &&
                    (!title.equals(getString(R.string.no_track)))) {
                    msg = getString(R.string.listening_to, title);
                }
                AudioItem track = audioService.getCurrentItem();
                if (track != null && track.hasShareableUri()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += track.uri;
                }
            } else if (playlist != null) {
                // Without the service, a playlist with no current item (-1) leaves the message
                // empty, so the station name is used.
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, StationNames.getName(this, themeId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            return true;
        }

        // When the item is not handled here, false from the superclass is returned as is; anything
        // else yields true.
        if (!handled) {
            boolean parentResult = super.onOptionsItemSelected(item);
            if (!parentResult) {
                return false;
            }
        }

        return true;
    }

    // Scroll position, player state and current track are stored each time the screen is paused.
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        nonConfigRetained = false;
    }

    // Fills the info dialog from the trackInfo fields, or starts the info lookup for the progress
    // dialog.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_INFO_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title is replaced by the track_has_no_title text.
                        String label = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                       trackInfoTitle : getString(R.string.track_has_no_title);
                        text.setText(label);
                    }

                    // Each optional section has a heading, a divider line and a text; all three
                    // are shown when the value is non-empty and hidden with GONE otherwise, and
                    // the same pattern repeats for album, year, shoutcast and description.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling earlier would be clamped to the old height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the lookup that fits the pending track: stream info for streams, asset
            // metadata for bundled files, or remote metadata otherwise.
            case DIALOG_PROGRESS_ID:
                if (pendingTrack != null) {
                    final AudioItem pendingItem = pendingTrack;
                    if (pendingItem.type.isStream()) {
                        // A stream URI equal to lastBadHtml is not fetched again; the dialog shows
                        // the track with empty stream info.
                        if (isNewHtml(pendingItem.uri)) {
                            pendingTrack = pendingItem;
                            StreamInfoTask.ResultListener callbacks = new Radio257860StreamInfoListener(this, pendingItem);
                            StreamInfoTask streamTask = new StreamInfoTask(callbacks);
                            currentTask = streamTask;
                            streamTask.execute(new String[] { pendingItem.uri });
                        } else {
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrack = pendingItem;
                        TrackInfoCallback callbacks = new Radio257860TrackInfoCallback(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(callbacks);
                            currentTask = infoTask;
                            AssetManager assets = getAssets();
                            String fileName = pendingItem.uri;
                            try {
                                // Asset names are relative to the playlist folder, so folder "X"
                                // and uri "a.mp3" open "X/a.mp3".
                                String dir = (playlist != null) ? playlist.folder : null;
                                if ((dir != null) && !"".equals(dir)) {
                                    fileName = dir + "/" + fileName;
                                }
                                infoTask.execute(new AssetFileDescriptor[] { assets.openFd(fileName) });
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the fallback is posted to the handler instead.
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Radio257860TrackInfoFallback(this, pendingItem));
                                }
                            }
                        } else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(callbacks);
                            currentTask = infoTask;
                            infoTask.execute(new String[] { pendingItem.uri });
                        }
                    }
                } else {
                    // A progress dialog with no pending track, as after a cancelled lookup, posts
                    // an error toast.
                    if (handler != null) {
                        handler.post(new Radio257860TrackInfoErrorToast(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Request codes 1 to 3 come from checkRingtonePermission and map to ringtone codes 1, 2 and 4;
    // an empty grants array, as when the prompt is interrupted, sets nothing.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grants) {
        switch (requestCode) {
            case 1:
                if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneTrack, 1);
                }
                break;
            case 2:
                if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneTrack, 2);
                }
                break;
            case 3:
                if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, perms, grants);
                break;
        }
        // The pending request is cleared on every result, granted or not.
        permRequestCode = -1;
        pendingRingtoneTrack = -1;
    }

    // For an expandable playlist, the manager's stored status decides: EXPANDED expands again and
    // SAVED reloads with a one-day max age.
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio257860_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        nonConfigRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Saves the track info state; the dialog scroll offset is read from the live view and stored
    // only while the dialog is showing, so otherwise restore falls back to 0.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Parcelable, so the pending item survives recreation and onCreate2 can count the lookup
        // as under way.
        if (pendingTrack != null) {
            outState.putParcelable(State.GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(State.LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(State.SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int y = scrollView.getScrollY();
                trackInfoScrollY = y;
                outState.putInt(State.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(State.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(State.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(State.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(State.TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(State.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(State.TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(State.START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(State.NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(State.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(State.STATUS_TEXT, statusText);
    }

    // Binds both services and registers the receivers each time the screen becomes visible.
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // A bind is skipped while a connection exists or one is already under way.
        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.braralio.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the audio service; cacheConnection takes it from there.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null, matching onStop, which unregisters and nulls
        // them.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                "com.braralio.radio.Radio257860.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.braralio.radio.Radio257860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.braralio.radio.Radio257860.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.braralio.radio.Radio257860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.braralio.radio.Radio257860.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService is not cleared in onStop, so after a restart this can redraw from the
        // earlier reference before the new connection arrives.
        refreshPlaybackUi();
    }

    // Saves an expandable playlist unless the manager is already saving or expanding, then
    // releases bindings, receivers and cached views.
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio257860_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (trackCacheTask != null) {
            trackCacheTask.cancel(true);
            trackCacheTask = null;
        }
        // Clearing serviceBinding too lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    // -1 means no primary colour, so only the text colours are updated.
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int darkColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(darkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Called by the info callbacks: it clears the lookup state at once, then on the handler's
    // thread replaces the progress dialog with the filled info dialog.
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_ID);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog because onPrepareDialog fills the dialog
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Fills the trackInfo fields for the info dialog; artist, album and year are cleared, so only
    // title, stream info and description show.
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // Stream info counts only when it is not the ShoutcastInfo.empty() object, compared by
        // identity.
        if (info != null && info != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            // A song title is placed after a blank line, so title "Station" and song "Tune" become
            // "Station", an empty line, then "Tune".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status shows as online, followed by one line each for current and unique
            // listeners, peak, maximum and bitrate.
            shoutcast =
                getString(info.status != 0 ? R.string.metadata_status_online :
                          R.string.metadata_status_offline) +
                eol +
                getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners) +
                eol +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // hands the loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service playlist that is another instance and does not match the new list makes the
        // method return without handing the new list over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service still holds our old instance, its index needs no mapping and
                // only the player state is copied.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is still the service's current
                    // track; otherwise the track is found in the new list by item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !servicePlaylist.getItem(index).matches(
                        audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player state so the UI shows the same state as
                // before.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // First step of the ringtone flow when write-settings access is missing: after OK the system
    // screen for this app opens, and onActivityResult with code 50 continues the request.
    private void requestWriteSettingsPermission(int type, int i) {
        permRequestCode = type;
        pendingRingtoneTrack = i;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent =
                            new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the settings entry for this app directly.
                        intent.setData(Uri.parse("package:com.braralio.radio"));
                        Radio257860.this.startActivityForResult(intent, 50);
                    }
                    break;
                    default: {
                        permRequestCode = -1;
                        pendingRingtoneTrack = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permRequestCode = -1;
                pendingRingtoneTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener,
            listener);
    }

    // Stores the first fully visible row (0 when none is) and, with a playlist, its player state
    // and current index in the activity's own preferences.
    private void savePlaybackState() {
        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        String playerStateName = playlist.playerState.name();
                        editor.putString("playerState", playerStateName);
                        int index = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }
                    // commit writes synchronously, so the values are in place before
                    // refreshTrackList reads listIndex.
                    editor.commit();
                }
            }
        }
    }

    // The manager's static playlist is set before the SAVE action starts so the service saves this
    // list.
    private void savePlaylist() {
        Intent intent =
            new Intent("com.braralio.radio.Radio257860.PlaylistManager.action.SAVE", null, this,
                Radio257860_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio257860_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // The time view is looked up on first use, so callers do not depend on when the layout was
    // inflated.
    private void setElapsedText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    // Applies the repeat mode to the service and the playlist and stores its name as REPEAT_MODE;
    // a null or empty message shows no toast.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    // Checks in order that storage is mounted, a playlist exists, the position is valid, the item
    // is not a stream and, for ringtone code 1, that the device has a phone radio; any failure
    // shows a toast and stops.
    private void setRingtone(int position, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        boolean hasPlaylist = (playlist != null);
        if (hasPlaylist) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                boolean hasTelephony = hasPhoneService();
                if (!hasTelephony && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // The service gets the item, its folder (to locate assets) and the ringtone
                    // code; it reports back through the RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", item);
                    String dir = playlist.folder;
                    intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", dir);
                    intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // The mode is set on both the local and the service playlist, which may be the same object,
    // and is stored as PLAYLIST_MODE so getPlaylistMode finds it first.
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    // statusText is stored before the view lookup, so the saved state keeps the text even when the
    // view does not exist yet.
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // One listener serves both buttons and tells them apart by the which value; dismissing without
    // a button goes to cancelListener.
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener handler,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelListener).create().show();
    }

    // Empty or null messages are ignored.
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // The view is made visible again, since the blinker may have stopped while it was hidden.
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // The seek bar is looked up here if needed, and progress and elapsed text go back to the
    // start.
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedText("0:00");
    }

    // Pause shows only when playing is true and the service holds our playlist; in every other
    // case play shows and pause is hidden.
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing) {
            if (isPlayingCurrentPlaylist()) {
                showPause = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPause) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!showPause) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    // Without a menu item the request is remembered, and onCreateOptionsMenu starts it later.
    private void updateRefreshProgress() {
        boolean collapsed = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            collapsed = false;
        }
        startProgressWhenReady = collapsed;
    }

    // Also drops any remembered request, so a later menu does not start progress.
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Redraws only when the service holds our playlist; the title is written only while titleView
    // is null, which is why playTrack clears it.
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setElapsedText(TimeFormatter.format(position));
                } else {
                    setElapsedText("0:00");
                }
                // The one-second progress loop is started only while playing.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setElapsedText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Attaches or updates the adapter for the current playlist, restores the saved scroll position
    // and starts any pending autoplay.
    private void refreshTrackList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio257860);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            boolean playing = false;
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // a track paused in this same list is not overridden.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                playing = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (playing) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                playing = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (playing) {
                    playTrack(0);
                }
            } else {
                // Without autoplay there is nothing to clear, so the method ends here.
                return;
            }
            autoPlayPending = false;
        }
    }

    // darkColor -1 means no swatch yet: the text colour comes from the toolbar theme, and the
    // play, pause and stop icons and the two texts are tinted with it.
    private void applyToolbarColors(int darkColor) {
        if (darkColor == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                darkColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, attr));
                textColor = darkColor;
            }
        } else {
            textColor = darkColor;
        }
        accentColor = textColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, attr), textColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Supplies the layout that holds the controls stub, recycler and ad area used in onCreate.
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Bundle keys for onSaveInstanceState and onCreate2; each key must be the same on both sides
    // for its value to come back.
    private static class State {
        public static final String LAST_BAD_HTML = "LastBad7Html";
        public static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
        public static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        public static final String START_PROGRESS = "StartProgressWhenActionReady";
        public static final String STATUS_TEXT = "StatusText";
        public static final String GETTING_TRACK_INFO = "GettingTrackInfo";
        public static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        public static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        public static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        public static final String TRACK_INFO_TITLE = "TrackInfoTitle";
        public static final String TRACK_INFO_YEAR = "TrackInfoYear";
        public static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        public static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        public static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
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

    // Takes over playlists produced by the manager: LOADED and EXPANDED replace the shown list,
    // NOT_LOADED starts an expansion, and an expansion error ends the refresh progress.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.braralio.radio.Radio257860.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the list shown until now.
                boolean serviceMatch = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // The manager publishes its result through this static, set before the broadcast
                // goes out.
                Playlist newPlaylist = Radio257860_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A loaded list gets repeat OFF and the saved shuffle mode, whatever it was
                    // stored with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (serviceMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // update gui if paused:
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.braralio.radio.Radio257860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved or too old, so the list is built again from the resources.
                expandPlaylist();
            } else if ("com.braralio.radio.Radio257860.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as for a loaded list, without saving, since expandPlaylist asks
                // the manager to save after expanding; progress ends in any case.
                boolean serviceMatch = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio257860_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (serviceMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.braralio.radio.Radio257860.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.braralio.radio.Radio257860.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                    intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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

    // Keeps the controls in step with the service; broadcasts are ignored unless the service holds
    // our playlist.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.braralio.radio.extra.STATE");
                intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; valueOf throws on null or
                // unknown names.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;
                }
                // The list is redrawn after every state change so each row can show the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position from the extra, 0 when missing, sets both the seek bar and the
                // elapsed text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                } else {
                    int position;
                    position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(position));
                }
            } else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string; while stopped, other text is blanked
                // unless the title already shows no_track.
                String text = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlayerState.Stopped)) {
                        if (statusText != null &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            } else if (!"com.braralio.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.braralio.radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title.
                String error = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Reconciles the cache service's records for every track with the files on disk and with what
    // the service is playing, off the UI thread; it returns whether anything changed so
    // onPostExecute can redraw the list.
    final class TrackCacheTask extends AsyncTask {
        Radio257860 host;

        @Override
        protected Boolean doInBackground(Object[] params) {
            // Fields are read from host on the background thread as they stand when the task runs.
            Playlist hostPlaylist = host.playlist;
            boolean changed = false;
            if (hostPlaylist != null && host.audioCacheService != null) {
                // Cached files count only while caching is enabled, and queued downloads are
                // restarted only while auto-download is enabled.
                boolean useCacheFiles = CacheSettings.isCacheEnabled();
                boolean queuedDownloads = CacheSettings.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    boolean matched = host.playlist.matches(host.audioService.getPlaylist());
                    // The service's current item is used only when it holds a matching playlist;
                    // otherwise AudioItem.empty() is used for the current check.
                    AudioItem item =
                        matched ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    // The loop checks isCancelled each pass, so cancelling in onStop ends it
                    // between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = host.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean current = track.matches(item);
                            // Tracks without a cache record are skipped for the download checks
                            // but can still get a playback state below.
                            if (host.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem =
                                    host.audioCacheService.getCacheItem(uri);
                                // A track marked downloaded whose file is missing, or with caching
                                // off, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean validCache = useCacheFiles
                                        && host.isCachedFileAvailable(cacheItem.fileName);
                                    if (!validCache) {
                                        host.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                           CacheItem.CacheState.DOWNLOADED) {
                                    // State DOWNLOADED with the flag unset is settled by the file:
                                    // present sets the flag, absent resets the state to NONE.
                                    boolean validCache = useCacheFiles
                                        && host.isCachedFileAvailable(cacheItem.fileName);
                                    if (validCache) {
                                        host.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        host.audioCacheService
                                            .setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-stream tracks are
                                // queued with the service again.
                                if (queuedDownloads &&
                                    state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isStream()) {
                                        host.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING))
                                           && (!matched || !current)) {
                                    // A track recorded as playing or streaming that is not the
                                    // service's current track is marked STOPPED.
                                    host.audioCacheService
                                        .setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and keeps its state when neither.
                            if (matched && current) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService
                                            .setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.audioCacheService
                                            .setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }
                                    host.audioCacheService
                                        .setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // no audio service:
                    int count = host.playlist.size();
                    // Without the service only the download flags are reconciled, using the same
                    // rules as above.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = host.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (host.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                // A downloaded track with its file present and caching on is left
                                // as it is.
                                if (cacheItem.downloaded) {
                                    if (useCacheFiles && host.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    host.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    // Records that are neither downloaded nor in state DOWNLOADED
                                    // need no change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCacheFiles && host.isCachedFileAvailable(cacheItem.fileName)) {
                                        host.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        host.audioCacheService
                                            .setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the updates above.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.audioCacheService;
            }

            Boolean changedResult = new Boolean(changed);

            return changedResult;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled, something changed and the
         * recycler still exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && host.recycler != null) {
                RecyclerView.Adapter adapter = host.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
