/*
 * Drives a radio station list screen: it shows a playlist in a RecyclerView, forwards play, pause,
 * stop and track changes to AudioService, and keeps a bottom bar of controls, title and elapsed
 * time in step with that service's local broadcasts. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded, expanded and saved by
 * Radio257959_PlaylistManager, which hands the result back through its static current playlist and
 * a broadcast caught by PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService
 * and registers three receivers, and onStop undoes all of it, so service fields are null-checked
 * throughout. Row context menus lead to track info dialogs (progress dialog, async fetch, then
 * showTrackInfo), cache downloads, and set-as-sound requests that pass through write-settings and
 * storage permission steps held in pendingRequestCode and pendingRequestArg.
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
import android.content.res.TypedArray;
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
 * The activity is its own click listener for the transport buttons and the playlist adapter's
 * item-click and context-menu listener, so a row tap ends in playTrack and a long press in
 * onCreateItemContextMenu, with the row position carried as the menu item id.
 */
public class Radio257959 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean logEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Holds the last swatch colour other than -1 passed to onToolbarSwatchReady, which paints the
     * bottom control bar with it.
     */
    private int toolbarSwatch;

    private static String getEventName() {
        // Lower-cases the fixed word before adding the suffix, so the result is always
        // "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Activity intent keys
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    // Toggle behaviors
    @SuppressWarnings("SameReturnValue")
    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false leaves window colouring to the superclass's default handling for this
        // screen.
        return false;
    }

    // Other constants
    private static final String PLAYLIST_FILENAME = "Radio257959_playlist.json";
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * set-as-sound request held in the pending fields.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Player-type value stamped on the audio service and on its intents every time this activity
     * hands it a playlist or starts playback.
     */
    private static final int PLAYER_TYPE_RADIO = 3;
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); passed as the maximum age of the saved
     * playlist on a normal start and on restart, while 0 is passed when a dialog is being
     * restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // Audio service actions and extras
    private static final String ACTION_AUDIO_START = "com.braralio.radio.audio.action.START";
    private static final String ACTION_AUDIO_PLAY = "com.braralio.radio.audio.action.PLAY";
    private static final String EXTRA_TRACK_INDEX = "com.braralio.radio.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.braralio.radio.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.braralio.radio.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.braralio.radio.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.braralio.radio.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.braralio.radio.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.braralio.radio.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.braralio.radio.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.braralio.radio.extra.ERROR_MESSAGE";
    /**
     * Broadcast actions registered together in onStart under one IntentFilter for
     * AudioServiceReceiver.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.braralio.radio.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.braralio.radio.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.braralio.radio.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.braralio.radio.broadcast.ERROR";

    // Audio cache actions and extras
    private static final String ACTION_DOWNLOAD = "com.braralio.radio.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.braralio.radio.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.braralio.radio.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.braralio.radio.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.braralio.radio.extra.AUTOPLAY_INTENT";

    // Ringtone service actions and extras
    private static final String BROADCAST_RINGTONE_SET = "com.braralio.radio.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.braralio.radio.SetRingtoneService.ERROR";

    // Playlist manager actions and extras
    private static final String ACTION_PLAYLIST_LOAD = "com.braralio.radio.Radio257959.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_SAVE = "com.braralio.radio.Radio257959.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_EXPAND = "com.braralio.radio.Radio257959.PlaylistManager.action.EXPAND";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.braralio.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_STATUS = "com.braralio.radio.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.braralio.radio.Radio257959.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.braralio.radio.Radio257959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.braralio.radio.Radio257959.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.braralio.radio.Radio257959.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.braralio.radio.Radio257959.PlaylistManager.broadcast.ERROR";

    /**
     * Asset folder given to every PlaylistExpander; asset track info later prefixes file names
     * with playlist.folder, and setAsSound passes the folder to the ringtone service.
     */
    private static final String PLAYLIST_PATH = "Radio257959/radio_playlist_974051_650123_257959";

    // State
    int stationId = -1;
    /**
     * Hold the SET_AS_* group and the track index of a set-as-sound request while permission
     * dialogs are open; every decline, cancel or completion resets both to -1, and
     * onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; saved across
     * recreation and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Reused by showToast so repeated shuffle or repeat taps replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyToolbarTheme replaces both during onCreate and again whenever a
     * toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * audioServiceBound is set by the connection callback; bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while the first connection is
     * still pending. onStop clears both.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;

    // Notifications
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null means registered with broadcastManager; onStart creates and registers each, and
     * onStop unregisters and nulls them so the next onStart registers fresh ones.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Manifest-configurable options
    private boolean ringtoneMenuAllowed = false;
    private boolean notificationMenuAllowed = false;
    private boolean alarmMenuAllowed = false;
    private boolean shareMenuAllowed = true;
    private boolean showShareAction = true;

    // Blinking of the elapsed time while paused
    private boolean titleBlinkVisible = false;
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Service bindings
    private AudioService audioService;
    /**
     * Reconciles this activity with the bound AudioService each time a connection is made.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service runs in our own process, so its binder holds a direct reference to it
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;

            // Show current info
            updateNowPlayingUi();

            // Blink the elapsed time if this playlist is paused
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlayerState playerState = audioService.getState();
                    if (playerState == AudioService.PlayerState.Paused) {
                        if (progressBlinker != null) progressBlinker.start();
                    }
                }
            }

            // Keep existing playlist if there is one and we can use it
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // A track requested through the launch intent wins over a pending start of the
                // first track; both are cleared so a later reconnection does not start playback
                // again. When the playlist is still null here, updatePlaylistView handles the
                // request once it loads.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = NO_TRACK;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    // Cache
    private CacheTask pendingCallback;

    /**
     * On connection the cache service is switched to the shared cache file with changeCache and
     * then given this activity's own cache file name through mergeAndDelete, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio257959_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // A disconnect drops any waiting cache callback along with the bound flag.
            pendingCallback = null;
        }
    };

    /**
     * Builds share text for one item: the title, then the non-empty parts of album, artist and
     * year in brackets joined by ", ", then the URI when it is shareable. For title "Song", empty
     * album, artist "Band", year "1999" this gives "Song (Band, 1999)"; with album "LP" it gives
     * "Song (LP, Band, 1999)". An item without a title uses its URI alone, and a null item gives
     * empty text; every result is passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumHasText = (album != null && album.length() > 0);
                boolean artistHasText = (artist != null && artist.length() > 0);
                boolean yearHasText = (year != null && year.length() > 0);

                // The bracket is only opened when at least one of the three parts has text, so a
                // bare title never gets "()".
                if (albumHasText || artistHasText || yearHasText) {
                    title += " (";
                    if (albumHasText) {
                        title += album;
                        if (artistHasText) {
                            title += ", " + artist;
                        }
                        if (yearHasText) {
                            title += ", " + year;
                        }
                    } else if (artistHasText) {
                        title += artist;
                        if (yearHasText) {
                            title += ", " + year;
                        }
                    } else if (yearHasText) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Reads the service position, writes it to the seek bar (when present) and the time text, and
     * reposts itself one second later only while the service is playing, so a pause or stop ends
     * the loop. A position of -1 means none is known and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekTo = audioService.getPosition();
                    if (seekTo != -1) {
                        seekBar.setProgress(seekTo);
                        setTimeText(TimeFormatter.format(seekTo));
                    } else {
                        seekBar.setProgress(seekTo);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int seekTo = audioService.getPosition();
                    if (seekTo != -1) {
                        setTimeText(TimeFormatter.format(seekTo));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Records the request, then either asks for storage permission (showing an explanation dialog
     * first when the system says one is due) or, when already granted, sets the sound at once and
     * clears the pending fields. For example, choosing the alarm entry on row 4 with permission
     * granted calls setAsSound(4, TYPE_ALARM). When a permission request is made, the outcome
     * arrives in onRequestPermissionsResult, which reads the track from pendingRequestArg.
     */
    private void requestWriteStorage(final int requestCode, final int requestArg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending SET_AS_* value doubles as the permission request
                                // code, so onRequestPermissionsResult can tell which sound type
                                // was asked for.
                                ActivityCompat.requestPermissions(Radio257959.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A declined explanation ends the request; clearing both fields
                                // stops onActivityResult from resuming it later.
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The request code selects the RingtoneManager sound type; an unknown code sets
            // nothing but still clears the pending fields.
            switch (requestCode) {
                case SET_AS_RINGTONE:
                    setAsSound(requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION:
                    setAsSound(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM:
                    setAsSound(requestArg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Explains why the system write-settings screen is needed and, on OK, opens it for this
     * package; the answer comes back in onActivityResult with REQUEST_WRITE_SETTINGS, which
     * continues to the storage permission step using the pending fields.
     */
    private void requestWriteSettings(final int requestCode, final int requestArg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The data URI names this application's package so the settings screen
                        // opens on its own entry.
                        intent.setData(Uri.parse("package:com.braralio.radio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    // Context menu group IDs
    private static final int TRACK_INFO = 6;
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION = 2;
    private static final int SET_AS_ALARM = 3;
    private static final int SHARE = 4;
    private static final int PLAY_ITEM = 14;
    private static final int PLAY_SELECTED = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int RESET_ITEM = 18;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int ADD_TO_CACHE = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int REMOVE_FROM_CACHE = 19;
    // Constants
    private static final int NO_TRACK = -1;
    /**
     * Created with the activity, so its posts run on the main thread; callbacks from background
     * info tasks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    // Activity state
    private int displayRotation = -1;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    // Intent inputs
    private int autoPlayTrack = NO_TRACK;

    // Playlist
    private Playlist playlist;
    /**
     * True when the track arrays describe an expandable playlist; then loading, expanding and
     * saving go through the playlist manager service instead of being built in onCreate. Saved
     * across recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Asks the playlist manager service to load the saved playlist file subject to the given
     * maximum age; the outcome arrives in PlaylistManagerReceiver as a loaded or not-loaded
     * broadcast, and not-loaded leads to a full expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD,
                null, this, Radio257959_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Inflated once per creation of the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Texts shown in the track info dialog; showTrackInfo fills them and onSaveInstanceState and
     * onCreate carry them across recreation so the dialog can be rebuilt without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The fetch currently running for the progress dialog; cancelled when that dialog is cancelled
     * and in onDestroy, and nulled by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a value written on another thread is visible to the UI thread; a live
     * stream whose URI equals it skips the stream fetch and shows its title with empty stream
     * info.
     */
    volatile String lastBadHtml;

    /**
     * Receives a fetched result, possibly from a background callback, and posts the dialog work to
     * the main thread. The task and item are cleared first, so a save of instance state after this
     * point does not restart the fetch. With no stream info the dialog shows the item title alone;
     * with info the title gets two line separators and the song title, and a five-line block of
     * status, listeners, peak, maximum and bitrate fills the stream section.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcastText = "";
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String br = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastText = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + br
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + br
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + br
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for radio items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the dialog only
                    // while this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for null and for the URI recorded in lastBadHtml; true for any other URI.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    boolean showingTrackInfo;

    /**
     * Looked up lazily by the helpers below; onStop and playTrack null trackTitleView (and onStop
     * the seek bar) so the next use finds the current views again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton stopButton;

    /**
     * Play hands the current playlist to the service and starts its play action at the playlist's
     * current index (0 without a playlist); pause and stop only forward the matching service
     * action. Previous and next move the service when it is playing this playlist, and otherwise
     * only move the local index and redraw the list.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) return;
        if (v.getId() == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                actionIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                actionIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                startService(actionIntent);
                // Analytics event name and title
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (v.getId() == R.id.pause) {
            if (audioService != null) {
                Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(actionIntent);
            }
        } else if (v.getId() == R.id.stop) {
            if (audioService != null) {
                Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(actionIntent);
            }
        } else if (v.getId() == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent actionIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(actionIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (v.getId() == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent actionIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(actionIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (v.getId() == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle using the saved mode, and toasts the new
            // state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (v.getId() == R.id.indicator_repeat) {
            switch (Playlist.RepeatMode.OFF) {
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

    private static final int MENU_ITEM_GOTO_CURRENT = R.id.goto_current_track;
    private static final int MENU_ITEM_SHARE = R.id.share;
    private static final int MENU_ITEM_STOP = R.id.stop;
    private static final int MENU_ITEM_REPEAT_OFF = R.id.repeat_mode_off;
    private static final int MENU_ITEM_REPEAT_SINGLE = R.id.repeat_mode_single;
    private static final int MENU_ITEM_REPEAT_ALL = R.id.repeat_mode_all;
    private static final int MENU_ITEM_SHUFFLE_OFF = R.id.shuffle_mode_off;
    private static final int MENU_ITEM_SHUFFLE_ON = R.id.shuffle_mode_on;

    /**
     * Stores the first fully visible row (0 when the layout manager reports -1 because no row is
     * fully visible), plus the playlist's player state name and current index, in this activity's
     * private preferences. updatePlaylistView scrolls back to the stored row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that matches this activity's one.
     * Most UI updates from the service are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * progressWhenReady remembers a request to show refresh progress made before the options menu
     * exists, and onCreateOptionsMenu replays it; refreshNeeded decides whether the refresh item
     * stays in the menu at all.
     */
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;

    private boolean canWriteSettings() {
        // From Android 6.0 writing system settings is a special permission checked at run time;
        // older versions grant it at install time, so true is returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Radio257959.this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneService() {
        // A missing telephony manager counts as having phone service; only a reported
        // PHONE_TYPE_NONE returns false, which hides the ringtone entry and blocks setting a
        // ringtone.
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress when the menu is built; otherwise
     * records the request for onCreateOptionsMenu to replay.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh progress and clears any request still waiting for the menu.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // Convenience method to update the UI based on audioService state
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekTo = audioService.getPosition();
                if (seekTo != -1) {
                    setTimeText(TimeFormatter.format(seekTo));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist before the service is
     * started, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Radio257959_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Radio257959_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int playPosition) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (playPosition < 0) return;
        playTrack(playPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries only for a valid row: track info when the item exists, then each enabled sound
     * and share entry; the ringtone entry also needs phone service. Every entry's id is the row
     * position.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add custom settings items if enabled
            if (ringtoneMenuAllowed && hasPhoneService()) menu.add(SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuAllowed) menu.add(SET_AS_NOTIFICATION, position, 0,  R.string.audio_context_menu_notification_sound);
            if (alarmMenuAllowed) menu.add(SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuAllowed) menu.add(SHARE, position, 0,  R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257959_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestWriteStorage(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the row index; each group handles its action and returns true. Only the play
     * cases and a started download-and-play break out of the switch to reach the code after it.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId();
        if (index == NO_TRACK) {
            // A header item was selected, just close the menu
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Records the item and shows the progress dialog; onPrepareDialog for that dialog
                // starts the matching fetch.
                case TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    return true;
                case SET_AS_RINGTONE:
                    // When settings are already writable the flow goes straight to the storage
                    // permission; otherwise the write-settings screen is requested first and the
                    // storage step follows from onActivityResult.
                    if (ringtoneMenuAllowed) {
                        if (canWriteSettings()) {
                            requestWriteStorage(SET_AS_RINGTONE, index);
                        } else {
                            requestWriteSettings(SET_AS_RINGTONE, index);
                        }
                    }
                    return true;
                case SET_AS_NOTIFICATION:
                    if (notificationMenuAllowed) {
                        if (canWriteSettings()) {
                            requestWriteStorage(SET_AS_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(SET_AS_NOTIFICATION, index);
                        }
                    }
                    return true;
                case SET_AS_ALARM:
                    if (alarmMenuAllowed) {
                        if (canWriteSettings()) {
                            requestWriteStorage(SET_AS_ALARM, index);
                        } else {
                            requestWriteSettings(SET_AS_ALARM, index);
                        }
                    }
                    return true;
                case SHARE:
                    // Shares the row's built now-playing text through the system chooser, falling
                    // back to the station name when that text is empty; a missing playlist or item
                    // shows an error toast instead.
                    if (shareMenuAllowed) {
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    return true;
                case PLAY_ITEM:
                case PLAY_SELECTED:
                    playTrack(index);
                    break;
                case PAUSE:
                    // Acts only when the service plays this playlist and the row is its current
                    // track, so pausing another row does nothing.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(actionIntent);
                            return true;
                        }
                    }
                    return true;
                case STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(actionIntent);
                            return true;
                        }
                    }
                    return true;
                // For the current track of the playlist being played, the service is reset; for
                // any row, the cache service's saved position for its URI is set to 0 when that
                // service is bound. The list is redrawn only when something was reset.
                case RESET_ITEM:
                    if (audioService != null && playlist != null) {
                        boolean needToUpdate = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            needToUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            needToUpdate = true;
                        }
                        if (needToUpdate) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // Only cacheable items that are not live streams are queued; without a bound cache
                // service the download is started through an intent with autoplay off.
                case ADD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent iCacheAudio = new Intent(ACTION_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                iCacheAudio.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                iCacheAudio.putExtra(EXTRA_AUTOPLAY, false);
                                startService(iCacheAudio);
                            }
                            return true;
                        }
                    }
                    return true;
                case CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service, since no intent path exists here
                    // for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                // Wraps an AudioService play intent for this row, carrying the track index, player
                // type, playlist id, playlist manager prefix, title and a pending reload of the
                // saved playlist, in a PendingIntent and hands it to the cache service with the
                // download. Each PendingIntent gets its own IdGenerator request code because
                // PendingIntent matching ignores extras, so equal intents with one code would be
                // merged.
                case DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent autoplayIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
                            autoplayIntent.putExtra(EXTRA_TRACK_INDEX, index);
                            autoplayIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                            if (playlist != null) autoplayIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            autoplayIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio257959_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra(EXTRA_TITLE, title);
                            }
                            Intent playlistIntent = Radio257959_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            autoplayIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                            // Without a pending intent the download is not started and an error
                            // toast is shown.
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent iCacheAudio = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                iCacheAudio.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                iCacheAudio.putExtra(EXTRA_AUTOPLAY, true);
                                iCacheAudio.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                                startService(iCacheAudio);
                            }
                            break;
                        }
                    }
                    return true;
                case REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent iRemoveFromCache = new Intent(ACTION_DELETE, null,
                                        getApplicationContext(), AudioCacheService.class);
                                iRemoveFromCache.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(iRemoveFromCache);
                            }
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
    }

    /**
     * Builds the views first, then restores saved dialog and refresh state, then reads the launch
     * intent, and only then chooses how to get the playlist, because the load path depends on the
     * restored values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257959_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (stationId == -1) stationId = StationNames.getDefaultId(this);

        // True while the track info dialog is showing or being prepared
        boolean isRotating = false;
        // Restores the track info dialog texts, the fetch in progress and the refresh flags; keys
        // must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            isRotating = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isRotating;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running also counts as restoring a dialog, which makes the playlist
            // load below use a maximum age of 0.
            if (trackInfoItem != null) isRotating = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The launch intent is read only on a fresh start.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, NO_TRACK);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // When the manager is already loading, no second load is started; the expandable flag is
        // worked out only on a fresh start, and refresh progress is shown if the manager is
        // expanding.
        if (Radio257959_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257959_track_types, R.array.Radio257959_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio257959_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        } else {
            // Expandable playlists are loaded through the manager and arrive later by broadcast;
            // fixed playlists are built here from the four resource arrays with saved shuffle mode
            // and repeat off, and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257959_track_types, R.array.Radio257959_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean showingDialog = showingTrackInfo;
                loadPlaylist(showingDialog || isRotating ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_PATH;
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio257959_track_files,
                        R.array.Radio257959_track_titles,
                        R.array.Radio257959_track_descriptions,
                        R.array.Radio257959_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                updatePlaylistView();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Initialize rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the title colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * The track info dialog keeps its inflated view for onPrepareDialog; OK and cancel clear
     * showingTrackInfo so a later recreation does not reopen it. Cancelling the progress dialog
     * cancels a running fetch and removes the dialog, and clears the item so it is not saved for a
     * restart.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * When sharing is enabled the share item is always shown as an action with its icon, otherwise
     * it is removed; the refresh item is kept only when a refresh is needed, and a progress
     * request made earlier is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) updateRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops the info fetch and the blinker so neither calls back into a destroyed activity,
        // and drops the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items this method does not handle, and those whose case leaves handled false, are passed to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case MENU_ITEM_STOP:
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
                handled = true;
                break;
            case MENU_ITEM_GOTO_CURRENT:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case MENU_ITEM_REPEAT_OFF:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case MENU_ITEM_REPEAT_SINGLE:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case MENU_ITEM_REPEAT_ALL:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case MENU_ITEM_SHUFFLE_OFF:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case MENU_ITEM_SHUFFLE_ON:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Prefers the service's now-playing text unless it is empty or the no_track string,
            // then appends the current item's URI when shareable; without a service track it uses
            // the local current item, and with no text at all the station name.
            case MENU_ITEM_SHARE:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            case MENU_ITEM_REFRESH:
                // The scroll position is saved first so updatePlaylistView can return to it when
                // the expanded playlist arrives.
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item))
                return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here stores the list position and player state each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For track info, each of the artist, album, year, stream and description sections, with its
     * heading and divider, is shown only when its text is non-empty, and the title falls back to
     * track_has_no_title. For the progress dialog, the fetch for trackInfoItem is started here, so
     * it runs each time the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Returns early unless showTrackInfo or a restore set the flag, which keeps a stale
            // dialog from being filled.
            if (!showingTrackInfo || trackInfoView == null) return;
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the dialog's layout pass, when the
                        // scroll view has content to scroll to.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams use a stream info fetch unless their URI equals lastBadHtml, in
                // which case the dialog opens directly with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio257959StreamInfoListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final TrackInfoCallback callback = new Radio257959TrackInfoCallback(this, item);
                    // Asset items are opened from the application's assets; a file descriptor
                    // failure posts the fallback that still shows the item.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // With a folder, "track.mp3" becomes the folder, a slash and
                                // "track.mp3"; an empty or missing folder leaves the name as is.
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) handler.post(new Radio257959TrackInfoFallback(this, item));
                        }
                    } else {
                        // Any other item is fetched from its URI.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Radio257959TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the SET_AS_* group and the track comes from pendingRequestArg; an empty
     * grant array, as after an interrupted request, counts as denial. The pending fields are
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_AS_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_AS_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_AS_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here: a status of EXPANDED leads to a new
        // expansion and SAVED to a load subject to the one-day age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio257959_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload in the background if the saved playlist is older than 24 hours
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the item whose info is being fetched so the fetch restarts after recreation, and the
     * dialog scroll offset only while the dialog is shown. Each key must match the one read in
     * onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            View trackInfo = trackInfoView;
            if (trackInfo != null) {
                View scrollView = trackInfo.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with the START action and player type creates the service if needed;
        // bindRequested keeps a pending bind from being repeated.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;

            Intent actionIntent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            actionIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(actionIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the audio service; cacheServiceConnection takes it from there.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only once per start-stop cycle; onStop
        // unregisters and nulls it.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            intentFilter.addAction(BROADCAST_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // Refreshes the controls right away with any service reference that already exists; the
        // connection callback refreshes again once binding finishes.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Radio257959_PlaylistManager.isSaving(this)) savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds afresh; the cache service
        // reference is dropped with its binding.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling these forces fresh view lookups on the next start, and lets updateNowPlayingUi
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int titleColor) {
        // -1 means no swatch was found, so the bar keeps its colour while the title colour is
        // still applied.
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
            LinearLayout bottombar = (LinearLayout)findViewById(R.id.music_controls);
            if (bottombar != null) {
                bottombar.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarTheme(titleColor);
    }

    /**
     * With -1 the title text colour comes from the toolbar theme attribute, otherwise from the
     * given colour; the tint colour is then derived from the same theme. The title colour is
     * applied to the play, pause and stop icons and to the title and time texts.
     */
    private void applyToolbarTheme(int titleColor) {
        if (titleColor == -1) {
            int apptheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (apptheme != 0) {
                TypedArray colorOnPrimary = ThemeUtils.obtainStyle(this, apptheme);
                this.primaryColor = ThemeUtils.getTitleTextColor(colorOnPrimary);
            }
        } else {
            this.primaryColor = titleColor;
        }

        this.secondaryColor = this.primaryColor;
        int apptheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (apptheme != 0) {
            TypedArray colorOnPrimary = ThemeUtils.obtainStyle(this, apptheme);
            this.secondaryColor = ThemeUtils.getTintColor(colorOnPrimary, this.primaryColor);
        }

        ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView text = (TextView)this.findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        ImageView stopIcon = (ImageView)this.findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records with the files on disk and with what the service is playing, row by
     * row, stopping early when cancelled; the result says whether any record changed, and
     * onPostExecute then redraws the list.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Radio257959 activity;

        @Override
        protected final Object doInBackground(Object... arguments) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When caching is disabled, every file check below is false, so records marked
                // downloaded lose that mark.
                boolean cachingAllowed = CacheSettings.isCacheEnabled();
                boolean downloadingAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean currentPlaylistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = currentPlaylistIsPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean serviceMatch = item.matches(currentAudioItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is missing is unmarked; a
                                // record in the DOWNLOADED state but not marked is marked when its
                                // file exists and reset to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cachingAllowed
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingAllowed
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records are queued again only when automatic downloading
                                // is allowed and the item is cacheable and not a live stream.
                                if (downloadingAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!currentPlaylistIsPlaying || !serviceMatch) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The row the service is on gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused.
                            if (currentPlaylistIsPlaying) {
                                if (serviceMatch) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cachingAllowed
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingAllowed
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Redraws only when the task finished uncancelled and something changed.
            if (!isCancelled() && changed && activity.playlistView != null) {
                // Cached items changed
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the mode to both the local and the service playlist and saves it under the shared
     * preferences; the button path passes a message to toast, the menu path passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode, to the local playlist and to the
     * shared preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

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
     * Keys in the named preferences file from getPrefs, separate from the per-activity file used
     * for list position.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final int MENU_ITEM_REFRESH = R.id.refresh;

    /**
     * A named file rather than the per-activity one, so any code opening the same name reads the
     * same shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.braralio.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; back or
     * touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The saved preference wins, then the local playlist, then the service, then SEQUENTIAL;
     * Enum.valueOf throws IllegalArgumentException for a saved name that is not a constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
        if (savedMode != null) mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Seeds the manager with a playlist carrying folder, source, modes and owner, with no tracks
     * added here, then passes the four resource array ids and asks it to save after expanding. The
     * result comes back as a PLAYLIST_EXPANDED broadcast; refresh progress is shown meanwhile.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND,
                null, getApplicationContext(), Radio257959_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio257959_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257959_track_files);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257959_track_titles);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257959_track_descriptions);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257959_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved row. A pending autoplay starts only when the service is stopped, or paused while
     * holding another playlist: the condition reads isStopped() || (isPaused() && !isloaded).
     * Either way the request is cleared once a service is present.
     */
    private void updatePlaylistView() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257959));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences getPrefs = getPreferences(MODE_PRIVATE);
        if (getPrefs != null) {
            int listIndex = getPrefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isloaded = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isloaded) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = NO_TRACK;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isloaded = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isloaded) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent forIntent) {
            String intentAction = forIntent.getAction();
            if (!BROADCAST_RINGTONE_SET.equals(intentAction)) {
                BROADCAST_RINGTONE_ERROR.equals(intentAction);
            }
        }
    }

    /**
     * Handles the playlist manager's replies to load, expand, save and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent forIntent) {
            String intentAction = forIntent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(intentAction)) {
                boolean forceLoad = false;
                // Worked out before playlist is replaced, so it compares the service with the old
                // list: true when the service has no playlist or holds one matching it.
                if (audioService != null) {
                    forceLoad = (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                }
                // A loaded playlist always starts with repeat off and the saved shuffle mode.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist newPlaylist = Radio257959_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    setCurrentPlaylistFor(playlist);
                    updatePlaylistView();
                    savePlaylist();
                    if (forceLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updateNowPlayingUi();

                    // If audioService is paused, set the progress to blinking
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlayerState playerState = audioService.getState();
                            if (playerState == AudioService.PlayerState.Paused) {
                                if (progressBlinker != null) progressBlinker.start();
                            }
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(intentAction)) {
                // Expand and save playlist
                refreshPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(intentAction)) {
                boolean forceLoad = false;
                if (audioService != null) {
                    forceLoad = (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist newPlaylist = Radio257959_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    setCurrentPlaylistFor(playlist);
                    updatePlaylistView();
                    // No save here, since the expand request asked the manager to save after
                    // expanding.
                    if (forceLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                hideRefreshMenu();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(intentAction)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(intentAction)) {
                // The status name selects the error; only an expansion error hides the refresh
                // progress.
                String result = forIntent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (result != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the current track if the service plays the same playlist
    private void setCurrentPlaylistFor(Playlist newPlaylist) {
        // When the service holds a different instance that does not match, it is left alone and
        // nothing is handed over. For a matching one, its current index is reused unless it is -1
        // or no longer points at the service's current item; then the item is searched in the new
        // list by item and then by URI. For example, an item at index 3 in the old list and index
        // 5 in the new one ends at 5. The service's player state is copied before the list is
        // handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !servicePlaylist.getItem(trackIndex).matches(audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * The item comes through the adapter, so a missing adapter or an index it does not hold plays
     * nothing. The title view is nulled so the next UI update rewrites the title; an unbound
     * service is bound with the same play intent, and the connection callback then refreshes the
     * UI.
     */
    private void playTrack(int trackNumber) {
        if (playlist != null) playlist.setCurrentIndex(trackNumber);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackNumber) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                audioService.setAutoPlay(false);

                Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                actionIntent.putExtra(EXTRA_TRACK_INDEX, trackNumber);
                startService(actionIntent);

                trackTitleView = null;
                if (!audioServiceBound) {
                    bindRequested = true;
                    bindService(actionIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Requires mounted external storage, a playlist and a valid row; live streams are refused, and
     * a ringtone also needs phone service. The item, its folder and the sound type go to
     * SetRingtoneService, which reports through the ringtone broadcasts.
     */
    private void setAsSound(int trackNumber, int trackType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackNumber)) item = playlist.getItem(trackNumber);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(trackType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhoneService() || trackType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", trackType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(trackType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int trackType) {
        int soundTypeResId;
        switch (trackType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + trackType);
        }
        return getString(soundTypeResId);
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent forIntent) {
            String intentAction = forIntent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if (BROADCAST_STATE_CHANGED.equals(intentAction)) {
                String result = forIntent.getStringExtra(EXTRA_STATE);
                forIntent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Preparing and Playing show the pause button and stop the blink; Stopped resets
                // progress and clears the title unless it reads no_track; Paused starts the blink.
                // The list is redrawn afterwards so row states follow.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(result);
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been nulled in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) progressBlinker.start();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if (BROADCAST_POSITION_CHANGED.equals(intentAction)) {
                // The position moves the seek bar when one exists and always updates the elapsed
                // time text.
                if (seekBar != null) {
                    int seekPosition = forIntent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = forIntent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(intentAction)) {
                String result = forIntent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text shows no_track; while stopped, other text is blanked unless the title
                // already reads no_track.
                if (result == null || result.length() == 0) {
                    result = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        result = "";
                }
                setTrackTitle(result);
            } else if (BROADCAST_TRACK_CHANGED.equals(intentAction)) {

            } else if (BROADCAST_ERROR.equals(intentAction)) {
                // An error message replaces the title.
                String result = forIntent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (result != null) setTrackTitle(result);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only while playing this playlist, play
        // otherwise.
        boolean canPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (canPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (canPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(final String titleText) {
        // statusText is stored even when the view is missing, so it survives into
        // onSaveInstanceState.
        statusText = titleText;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(titleText);
    }

    private void setTimeText(String timeText) {
        // Looks the view up on first use; the same view is what the blinker and progress loop act
        // on.
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent forIntent) {
        }
    }
}
